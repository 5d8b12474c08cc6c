/*
 * Shows the user detail page inside BaseActivity, which takes the layout, the WebView and the URL
 * path from the three overrides. The layout is the shared web layout, whose back button closes the
 * screen.
 */
package com.qk.plugin.customservice.view;

import android.view.View;
import android.webkit.WebView;

import com.qk.plugin.customservice.a.ResUtil;

/**
 * 用户详情页面
 */
public class UserDetailActivity extends BaseActivity {
	private WebView webView;

	@Override
	protected View getLayoutView() {
		View layout = getLayoutInflater().inflate(ResUtil.getLayoutId(this, "qk_cs_activity_web"), null);
		// The WebView is found during inflation, so getWebView returns null until getLayoutView
		// has run.
		webView = layout.findViewById(ResUtil.getViewId(this, "wb_web"));
		layout.findViewById(ResUtil.getViewId(this, "btn_web_back")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		return layout;
	}

	@Override
	protected WebView getWebView() {
		return webView;
	}

	@Override
	protected String getUrlPath() {
		// Appended to the chat base address to make the userDetail page URL.
		return "userDetail";
	}
}
