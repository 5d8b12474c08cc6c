/*
 * Keeps process-wide session values in static fields. These are a channel code that the game sets,
 * which starts empty, and a session id fixed when the class loads.
 */
package com.qk.plugin.customservice.a;

import java.util.UUID;

public class SessionUtil {
	private static String channelCode = "";
	// 每个应用进程一个会话 ID
	private static final String sessionId = UUID.randomUUID().toString().replace("-", "");

	public static String getChannelCode() {
		return channelCode;
	}

	/** 游戏设置的渠道号 */
	public static void setChannelCode(String code) {
		channelCode = code;
	}

	/**
	 * A random UUID with its four dashes removed, giving 32 hex characters. It is the same for
	 * every call in this process.
	 */
	public static String getSessionId() {
		return sessionId;
	}

	public static String formatProductCode(String code) {
		// Null becomes empty, and surrounding spaces are removed, so " P100 " gives P100.
		return code == null ? "" : code.trim();
	}
}
