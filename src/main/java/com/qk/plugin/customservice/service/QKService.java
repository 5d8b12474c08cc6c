/*
 * Keeps the chat page loaded in a WebView owned by this service. The WebView and last connection
 * state are held in static fields that screens read through getWebView and getConnectState. On
 * create, the service resets the state to 3, builds the WebView on the application context and
 * loads the chat URL. Calls from the page arrive on the bridge named qkcs and become local
 * broadcasts, each with an action and at most one string extra. A connection change updates the
 * stored state before its broadcast goes out.
 */
package com.qk.plugin.customservice.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.webkit.JavascriptInterface;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qk.plugin.customservice.customview.ScrollWebView;
import com.qk.plugin.customservice.view.BaseActivity;

/**
 * 保持聊天页面加载的服务；页面通过 JS 接口 "qkcs" 发出事件，转成 ChatActivity 监听的广播
 */
public class QKService extends Service {
	private static ScrollWebView webView;
	/**
	 * Stays at 3 until the page reports a state, so a screen that checks before any report sees
	 * failed.
	 */
	private static int connectState = 3;	// 1正在连接, 2连接成功, 3连接失败

	public static ScrollWebView getWebView() {
		return webView;
	}

	public static int getConnectState() {
		return connectState;
	}

	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	@Override
	public void onCreate() {
		super.onCreate();
		connectState = 3;
		// The application context lets the WebView live on independently of any one activity.
		webView = new ScrollWebView(getApplicationContext());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new JsBridge(), "qkcs");
		// The empty path asks BaseActivity for the chat page itself, rather than a sub-page such
		// as userDetail.
		webView.loadUrl(BaseActivity.getChatUrl(this, ""));
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started rather than bound; returning null refuses binding.
		return null;
	}

	private void send(String action, String name, String value) {
		// Local broadcasts reach only receivers registered with LocalBroadcastManager in this
		// process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).putExtra(name, value));
	}

	public class JsBridge {
		@JavascriptInterface
		public void closeWindow(String msg) {
			send("QK_CS_JS_CLOSE_WINDOW", "msg", msg);
		}

		@JavascriptInterface
		public void connectStateChanged(String state) {
			// A state that is not a number throws here, before any broadcast is sent.
			connectState = Integer.parseInt(state);
			send("QK_CS_JS_CONNECT_STATE_CHANGED", "state", state);
		}

		@JavascriptInterface
		public void openImage(String url) {
			send("QK_CS_JS_OPEN_IMAGE", "url", url);
		}

		@JavascriptInterface
		public void openUrl(String url) {
			send("QK_CS_JS_OPEN_URL", "url", url);
		}

		@JavascriptInterface
		public void showClickHot() {
			// Sent with no extra, unlike the other events.
			LocalBroadcastManager.getInstance(QKService.this).sendBroadcast(new Intent("QK_CS_JS_SHOW_CLICK_HOT"));
		}
	}
}
