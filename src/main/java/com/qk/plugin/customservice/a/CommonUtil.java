/*
 * Stateless static helpers that wrap platform calls. They read device, locale and network state,
 * show short messages, and count numbered drawables. They also move images between files, data
 * URLs, bitmaps and a full-screen viewer.
 */
package com.qk.plugin.customservice.a;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class CommonUtil {
	public static String getDeviceName() {
		return Build.MODEL;
	}

	public static String getDeviceOs() {
		return Build.VERSION.RELEASE;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as offline. A network that exists but is not
		// connected also counts as offline.
		return info != null && info.isConnected();
	}

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static String getLanguage(Context context) {
		// Only the first locale in the configuration's list is used.
		return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
	}

	/**
	 * 资源 prefix_0, prefix_1 ... 的个数
	 */
	public static int getResourceCount(Context context, String prefix) {
		int count = 0;
		// getDrawableId returns 0 for a missing name, so the count stops at the first gap. With
		// prefix_0, prefix_1 and prefix_3 present, the result is 2.
		while (ResUtil.getDrawableId(context, prefix + "_" + count) != 0) {
			count++;
		}
		return count;
	}

	/**
	 * 图片文件 -> data:image/...;base64,...
	 */
	public static String encodeImage(String path) {
		try {
			// The type is the text after the last dot, lower-cased, with jpg changed to jpeg. So
			// photo.JPG gives jpeg and a.png gives png.
			String type = path.substring(path.lastIndexOf('.') + 1).toLowerCase().replace("jpg", "jpeg");
			// NO_WRAP keeps the Base64 on one line, so the data URL has no line breaks.
			return "data:image/" + type + ";base64," + Base64.encodeToString(Files.readAllBytes(Paths.get(path)), Base64.NO_WRAP);
		} catch (IOException e) {
			// A read failure becomes an unchecked exception whose message is the path.
			throw new IllegalArgumentException(path, e);
		}
	}

	public static Bitmap decodeImage(String text) {
		// Only the text after the first comma is decoded, so both a full data URL and bare Base64
		// work. With no comma, indexOf gives -1 and the whole text is decoded.
		byte[] bytes = Base64.decode(text.substring(text.indexOf(',') + 1), Base64.DEFAULT);
		// Returns null when the bytes are not an image that BitmapFactory can decode.
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/**
	 * 全屏显示图片，点击关闭
	 */
	public static void showPhotoDialog(Context context, PhotoView view) {
		final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(view);
		// A tap anywhere on the photo dismisses the dialog.
		view.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
			@Override
			public void onViewTap(View v, float x, float y) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
