/*
 * Holds plug-in-wide settings in one eagerly created instance. Its only setting is the
 * connect-debug flag, which starts as false.
 */
package com.qk.plugin.customservice;

/**
 * 插件的全局设置
 */
public class CustomServiceManager {
	private static final CustomServiceManager instance = new CustomServiceManager();
	private boolean connectDebug = false;

	public static CustomServiceManager getInstance() {
		return instance;
	}

	public boolean isConnectDebug() {
		return connectDebug;
	}

	/** console 是否输出连接调试 */
	public void setConnectDebug(boolean connectDebug) {
		this.connectDebug = connectDebug;
	}
}
