/*
 * Encodes text as Base64 that can sit inside a URL.
 */
package com.qk.plugin.photopicker.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class ImageUtil {
	/** URL 安全、不换行的 Base64 */
	public static String toBase64(String text) {
		// Null and empty text both give an empty result.
		if (TextUtils.isEmpty(text)) {
			return "";
		}
		// URL_SAFE uses - and _ in place of + and /. The = padding stays, which is why the icon
		// URL in the test ends in %3D%3D.
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
	}
}
