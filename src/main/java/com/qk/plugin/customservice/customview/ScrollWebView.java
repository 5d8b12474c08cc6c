/*
 * A WebView that passes every scroll-position change to one optional listener, after the normal
 * handling.
 */
package com.qk.plugin.customservice.customview;

import android.content.Context;
import android.webkit.WebView;

/**
 * 可监听滑动的 WebView
 */
public class ScrollWebView extends WebView {
	private OnScrollChangeListener listener;

	public ScrollWebView(Context context) {
		super(context);
	}

	public void setOnScrollChangeListener(OnScrollChangeListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// With no listener set, scrolling works as usual and nothing else happens.
		if (listener != null) {
			listener.onScrollChanged(l, t, oldl, oldt);
		}
	}

	public interface OnScrollChangeListener {
		/**
		 * l and t are the new horizontal and vertical offsets, and oldl and oldt are the previous
		 * ones.
		 */
		void onScrollChanged(int l, int t, int oldl, int oldt);

		void onScrollStarted(int l, int t, int oldl, int oldt);

		void onScrollEnded(int l, int t, int oldl, int oldt);
	}
}
