/*
 * Reads and writes plug-in values in one private preferences file. Each getInstance call builds a
 * new wrapper over that same file, so no value lives in the object itself.
 */
package com.qk.plugin.customservice.a;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PluginConfig {
	private final SharedPreferences prefs;

	private PluginConfig(Context context) {
		prefs = context.getSharedPreferences("qk_cs_plugin_config", Context.MODE_PRIVATE);
	}

	public static PluginConfig getInstance(Context context) {
		return new PluginConfig(context);
	}

	/** 设备唯一 ID：第一次生成后保存 */
	public String getDeviceId() {
		String deviceId = prefs.getString("deviceId", null);
		// The first call on a device creates a random UUID and saves it. Every later call reads
		// that same value back until the app's data is cleared.
		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString();
			prefs.edit().putString("deviceId", deviceId).apply();
		}
		return deviceId;
	}
}
