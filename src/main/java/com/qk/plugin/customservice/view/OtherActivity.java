/*
 * Shows one link in its own WebView. The URL comes from the load_url extra, and back simply closes
 * the screen. The page can call endFromOutPage through the qkcs bridge to finish with RESULT_OK
 * and its message in the msg extra. Closing with back sets no result, which a caller that started
 * this for a result sees as cancelled.
 */
package com.qk.plugin.customservice.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.qk.plugin.customservice.a.ResUtil;

/**
 * 显示聊天中打开的链接；页面可通过 JS 接口 "qkcs" 把消息传回聊天
 */
public class OtherActivity extends Activity {
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResUtil.getLayoutId(this, "qk_cs_activity_web"));
		findViewById(ResUtil.getViewId(this, "btn_web_back")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		WebView webView = findViewById(ResUtil.getViewId(this, "wb_web"));
		webView.getSettings().setJavaScriptEnabled(true);
		// The activity itself is the bridge, so the page can call only its @JavascriptInterface
		// method.
		webView.addJavascriptInterface(this, "qkcs");
		webView.loadUrl(getIntent().getStringExtra("load_url"));
	}

	/**
	 * 页面传回的消息，由 ChatActivity 发给聊天页面
	 */
	@JavascriptInterface
	public void endFromOutPage(String msg) {
		setResult(RESULT_OK, new Intent().putExtra("msg", msg));
		// Finishes straight after setting the result, so the caller receives it at once.
		finish();
	}
}
