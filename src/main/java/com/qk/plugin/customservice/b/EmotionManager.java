/*
 * Types emotions into one bound input field, through a single instance shared by the process.
 * bindEditText must run before input. input either deletes backward from the cursor or writes the
 * code text [ems_N] over the selection. The code carries an image span, so the field shows the
 * picture while its text stays the plain code.
 */
package com.qk.plugin.customservice.b;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;

import com.qk.plugin.customservice.a.ResUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 把表情输入到绑定的输入框：表情 N 是文字 [ems_N]，显示为它的图片；ems_0 是删除键
 */
public class EmotionManager {
	private static final EmotionManager instance = new EmotionManager();
	/**
	 * Matches an emotion code only at the very end of the text it is given.
	 */
	private static final Pattern LAST_EMOTION = Pattern.compile("\\[ems_\\d+\\]$");
	private EditText editText;

	public static EmotionManager getInstance() {
		return instance;
	}

	public void bindEditText(EditText editText) {
		this.editText = editText;
	}

	public void input(int emotion) {
		Editable text = editText.getText();
		int start = editText.getSelectionStart();
		int end = editText.getSelectionEnd();
		if (emotion == 0) {
			// 删除光标前的表情或字符
			if (start > 0) {
				// Only text before the cursor is searched, so a code just before the cursor is
				// removed whole. With a[ems_3] and the cursor at 8, this deletes 1 to 8 and leaves
				// a. With no code there, one character is deleted.
				Matcher m = LAST_EMOTION.matcher(text.subSequence(0, start));
				text.delete(m.find() ? m.start() : start - 1, start);
			}
			return;
		}
		String name = "ems_" + emotion;
		Drawable drawable = editText.getResources().getDrawable(ResUtil.getDrawableId(editText.getContext(), name));
		// The picture is sized to the text height so it sits in line with the letters.
		int size = (int) editText.getTextSize();
		drawable.setBounds(0, 0, size, size);
		SpannableString emotionText = new SpannableString("[" + name + "]");
		emotionText.setSpan(new ImageSpan(drawable), 0, emotionText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Replaces any selected text. With no selection, start equals end and this is a plain
		// insert.
		text.replace(start, end, emotionText);
	}
}
