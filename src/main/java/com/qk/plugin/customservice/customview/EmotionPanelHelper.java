/*
 * Swaps the emotion panel and the soft keyboard under one button while the content area keeps its
 * size. Set the panel, content view, input field and button with the chained setters on an object
 * from with, then call build. build needs all four to be set. Each tap pins the content view at
 * its current height and swaps panel and keyboard. It frees the height 200 ms later, so the window
 * resizing while the keyboard appears or leaves does not stretch or squash the content meanwhile.
 */
package com.qk.plugin.customservice.customview;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * 表情面板和软键盘的切换；切换时内容 View 保持高度，不跳动
 */
public class EmotionPanelHelper {
	private InputMethodManager imm;
	private View emotionLayout;
	private View contentView;
	private EditText editText;
	private View emotionButton;

	/**
	 * Only the input method manager is taken from the activity; the activity itself is not kept.
	 */
	public static EmotionPanelHelper with(Activity activity) {
		EmotionPanelHelper helper = new EmotionPanelHelper();
		helper.imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		return helper;
	}

	public EmotionPanelHelper setEmotionLayout(View emotionLayout) {
		this.emotionLayout = emotionLayout;
		return this;
	}

	public EmotionPanelHelper bindContentView(View contentView) {
		this.contentView = contentView;
		return this;
	}

	public EmotionPanelHelper bindEditText(EditText editText) {
		this.editText = editText;
		return this;
	}

	public EmotionPanelHelper bindEmotionButton(View emotionButton) {
		this.emotionButton = emotionButton;
		return this;
	}

	public EmotionPanelHelper build() {
		// Replaces any click listener already on the button.
		emotionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pinning comes before the swap so that the keyboard's resize cannot change the
				// content height mid-swap.
				lockContentHeight();
				if (emotionLayout.getVisibility() == View.VISIBLE) {
					emotionLayout.setVisibility(View.GONE);
					// Focus comes first because showSoftInput acts on a focused view.
					editText.requestFocus();
					imm.showSoftInput(editText, 0);
				} else {
					// The keyboard goes away before the panel appears, so the two are not shown
					// together.
					imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
					emotionLayout.setVisibility(View.VISIBLE);
				}
				unlockContentHeightDelayed();
			}
		});
		return this;
	}

	/**
	 * 隐藏显示中的表情面板
	 * @return 面板原来是否显示
	 */
	public boolean hideEmotionPanel() {
		// Changes only the panel's visibility; the keyboard is left as it is.
		if (emotionLayout.getVisibility() == View.VISIBLE) {
			emotionLayout.setVisibility(View.GONE);
			return true;
		}
		return false;
	}

	private void lockContentHeight() {
		// Copies the measured height into the layout params, so later window resizes leave the
		// view's height unchanged.
		contentView.getLayoutParams().height = contentView.getHeight();
		contentView.requestLayout();
	}

	private void unlockContentHeightDelayed() {
		// Runs on the UI thread 200 ms later. A second tap within that time schedules another
		// unlock, and each unlock just sets MATCH_PARENT again.
		contentView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// MATCH_PARENT is restored, so the content view fills its parent whenever it is
				// not pinned.
				contentView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
				contentView.requestLayout();
			}
		}, 200);
	}
}
