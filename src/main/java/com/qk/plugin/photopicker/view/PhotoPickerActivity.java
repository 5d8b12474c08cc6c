/*
 * Lets the user pick photos stored on the device and returns their file paths. On create, it reads
 * every image path from the media store into photos, newest first. The grid shows each as a
 * downscaled thumbnail, and a tap toggles it in selected, which keeps tap order. Send finishes
 * with RESULT_OK and the selected paths in the photo_picker_photo_url extra, even when nothing is
 * selected.
 */
package com.qk.plugin.photopicker.view;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.qk.plugin.customservice.a.ResUtil;

import java.util.ArrayList;

/**
 * 图片选择器：设备上的图片（最新的在前），点击选中/取消，发送按钮返回选中图片的路径
 */
public class PhotoPickerActivity extends Activity {
	private final ArrayList<String> photos = new ArrayList<>();
	/**
	 * Kept in order of selection; turning a photo off and on again moves it to the end.
	 */
	private final ArrayList<String> selected = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResUtil.getLayoutId(this, "qk_pp_activity_photo_picker"));
		// DATA is the file path column, and DATE_ADDED DESC puts the newest first.
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		// A null cursor leaves the grid empty.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Column 0 is DATA, the only column requested.
				photos.add(cursor.getString(0));
			}
			cursor.close();
		}

		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 0, photos) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView image = new ImageView(PhotoPickerActivity.this);
				image.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 300));
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				image.setPadding(12, 12, 12, 12);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Decodes at a quarter of each side, a sixteenth of the pixels. A file that cannot
				// be decoded gives null and an empty cell.
				options.inSampleSize = 4;
				image.setImageBitmap(BitmapFactory.decodeFile(getItem(position), options));
				// 选中的图片有彩色边框
				image.setBackgroundColor(selected.contains(getItem(position)) ? 0xFF1E88E5 : 0);
				return image;
			}
		};
		GridView grid = findViewById(ResUtil.getViewId(this, "gv_photo_picker"));
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String photo = photos.get(position);
				// remove returns true only if the photo was already selected, so a tap deselects
				// it and the next tap adds it back at the end. Taps on 1, 2, 0, 1 leave 2 then 0.
				if (!selected.remove(photo)) {
					selected.add(photo);
				}
				// Redraws the grid so each border follows the selection.
				adapter.notifyDataSetChanged();
			}
		});

		findViewById(ResUtil.getViewId(this, "btn_photo_picker_send")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The paths go back in the order they were selected.
				setResult(RESULT_OK, new Intent().putStringArrayListExtra("photo_picker_photo_url", selected));
				finish();
			}
		});
	}
}
