/*
 * Base activity for pages that show the chat service inside a WebView. Subclasses supply the
 * layout, the WebView and a URL path. onCreate sets the layout, then registers a connectivity
 * receiver, then loads the page. getChatUrl builds the query string from session, device and user
 * data and appends a signature computed over that exact string. If the network is down at start,
 * pageLoaded stays false, and the receiver retries the load once connectivity returns. The
 * receiver is unregistered in onDestroy.
 */
package com.qk.plugin.customservice.view;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.qk.plugin.customservice.CustomServiceInfo;
import com.qk.plugin.customservice.CustomServiceManager;
import com.qk.plugin.customservice.a.CommonUtil;
import com.qk.plugin.customservice.a.PluginConfig;
import com.qk.plugin.customservice.a.ResUtil;
import com.qk.plugin.customservice.a.SessionUtil;
import com.qk.plugin.customservice.a.SignUtil;
import com.qk.plugin.photopicker.utils.ImageUtil;

/**
 *
 * Chat 页面 和其他承载 Ui 的基类
 * 用来处理共同的逻辑
 *
 */
@SuppressLint("SetJavaScriptEnabled")
public abstract class BaseActivity extends FragmentActivity {
    /**
     * Supplied by the subclass through getWebView during initData, so it is null until onCreate
     * has run.
     */
    private WebView webView;
    /**
     * Set only after loadUrl has been issued. NetworkReceiver reads it so that a reconnect never
     * reloads a page that is already loading or loaded.
     */
    private boolean pageLoaded = false;
	private static String platform = "android";

	private BaseActivity.NetworkReceiver networkReceiver = null;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getLayoutView runs first because subclasses may look up their WebView in this layout.
		// initData needs that WebView before loadChatPage uses it.
		setContentView(getLayoutView());
        initData();
        loadChatPage();
	}
	
	private void initData() {
		webView = getWebView();
        
        // 当网络状态变化时(断网重连)，尝试再检查一下网络是否畅通、是否能加载页面
        if (networkReceiver == null) {
            // The receiver is registered here and unregistered in onDestroy, so each
            // create/destroy pair registers it once.
            networkReceiver = new NetworkReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, filter);
	}

	/**
	 * 带签名的页面 Url（QKService 的聊天页面用空路径）
	 * @param urlPath 追加到基础 Url 后的路径
	 */
	public static String getChatUrl(Context context, String urlPath) {
        // Every parameter is appended before the sign is computed. Reordering or adding an append
        // changes the signed text.
        StringBuilder urlBuilder = new StringBuilder();	//用来拼接请求的 Url
        // For the empty path used by the chat page this is ".../im/android". The replace below
        // turns it into ".../im/" before the "?".
        String baseUrl = "https://chat.service.example/im/android" + urlPath;

		//获取用户信息
		CustomServiceInfo userInfo = CustomServiceInfo.getInstance(context);

		// Default product code. The manifest meta-data below overrides it when present.
		String channelCode = SessionUtil.getChannelCode();
		String productCode = SessionUtil.formatProductCode(userInfo.getProductCode());

		//-------------------------------------------
		try {
			//如果 AndroidManifest 中配置了 productCode，则加载本地的 productCode
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if(appInfo != null && appInfo.metaData != null){
				String pc = appInfo.metaData.getString("com.qk.plugin.customservice.productCode");

				if(!TextUtils.isEmpty(pc)){
					//去掉前两位字符
					productCode = pc.substring(2, pc.length());
					Log.e("qk.cs.baseAct", "productCode comes from androidManifest.xml " + productCode);
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		//-------------------------------------------

		String sessionId = SessionUtil.getSessionId();
        String deviceName = CommonUtil.getDeviceName();
        String deviceOs = CommonUtil.getDeviceOs();
        
        // 设备唯一 ID
        String deviceId = PluginConfig.getInstance(context).getDeviceId();

		//console 是否输出连接调试
		boolean connectDebug = CustomServiceManager.getInstance().isConnectDebug();

	        //sign = md5(参数串 + "&" + 签名密钥)
			String iconUrl = ImageUtil.toBase64(userInfo.getIconUrl());
	        // replace acts on every "/android" in the string, including any inside urlPath.
	        urlBuilder.append(baseUrl.replace("/android", "/"))
	        	.append("?").append("channelCode=" + channelCode)
	        	.append(connectDebug ? "&connectDebug=1" : "")			//连接Debug
				.append("&deviceId=" + deviceId)						//设备唯一 ID
	        	.append("&deviceName=" + Uri.encode(deviceName))
	        	.append("&deviceOs=" + deviceOs)
				.append("&lang=" + CommonUtil.getLanguage(context))  		//语言
				.append("&platform=" + platform)
				.append("&productCode=" + productCode)
	        	.append("&pushType=" + 2)      		    				//推送类型
	        	.append("&sessionId=" + sessionId)
				.append("&uid=" + userInfo.getUid())					//uid
				.append("&userRoleBalance=" + userInfo.getRoleBalance())	//角色余额
				.append("&userRoleId=" + userInfo.getRoleId())			//roleId
				.append("&userRoleName=" + Uri.encode(userInfo.getRoleName()))		//roleName
				.append("&userRoleParty=" + Uri.encode(userInfo.getRoleParty()))	//角色拥有Party
				.append("&userRoleServer=" + Uri.encode(userInfo.getRoleServer()))	//角色所在Server
				.append("&userVipLevel=" + userInfo.getVipLevel())		//用户的 VIP 等级
				.append("&username=" + Uri.encode(userInfo.getUsername()))			//username
				.append("&iconUrl=" + Uri.encode(iconUrl));							//头像



	        String tempUrl = urlBuilder.toString();				//这个 Url 要进行对 getParams 进行一次提取再用来签名验证
	        // Everything after the first "?" is taken, which is the full parameter string, then
	        // "&" and the key are joined to it. The sign parameter is appended afterwards, so it
	        // is not part of the text it signs.
	        String sign = SignUtil.sign(tempUrl.substring(tempUrl.indexOf("?") + 1) + "&" + "YOUR_SIGN_KEY");
	        String loadUrl = urlBuilder.append("&sign=" + sign).toString();

			Log.e("tag", "iconUrl orgin===" + userInfo.getIconUrl());
			Log.e("tag", "iconUrl base64===" + iconUrl);
	        Log.d("qk.cs.baseAct", loadUrl);
	        return loadUrl;
	}
	
	/**
	 * 加载ChatUi中的 Url
	 */
	private void loadChatPage() {
	    // When offline, only a toast is shown and pageLoaded stays false, leaving NetworkReceiver
	    // to retry.
	    if (!CommonUtil.isNetworkAvailable(this)) {
	        CommonUtil.showToast(this, getString(ResUtil.getStringId(this, "qk_cs_network_unavailable")));
	    } else {
	        webView.getSettings().setJavaScriptEnabled(true);		//这个 webView 允许执行 js 代码
	        webView.getSettings().setLoadsImagesAutomatically(true);	//webView 加载后显示图片

			//使用 WebView 加载这个 Url
	        webView.loadUrl(getChatUrl(this, getUrlPath()));
	        pageLoaded = true;
	    }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(networkReceiver);
	}
	
	protected abstract WebView getWebView();

	/**
	 * 追加到基础 Url 后的路径
	 * @return path 地址
	 */
	protected abstract String getUrlPath();

	protected abstract View getLayoutView();
	
	/**
     * 网络监听广播（尝试重连加载页面）
     */
    class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A CONNECTIVITY_ACTION broadcast can also report a loss of connection, so
            // availability is checked again here before retrying.
            if (CommonUtil.isNetworkAvailable(context)) {
                // 网络可用时，也只有在未加载页面时(之前断网导致进入此Activity)
                if (!pageLoaded) {
                    BaseActivity.this.loadChatPage();
                }
            }
        }
    }
}
