/*
 * Chat screen that re-parents a WebView owned by QKService into its own container and drives the
 * chat page through "javascript:" calls. Text typed in the input box and photos returned by
 * PhotoPickerActivity are both sent through sendMessage. The messageType field is set just before
 * each send or pick, and onActivityResult reads it. The page reports close, connection state,
 * image and URL requests through local broadcasts, and the receiver routes each action to a
 * handler. connectState mirrors those broadcasts and decides whether back closes the page directly
 * or goes through the page's closeEvent. onDestroy unregisters the receiver and detaches the
 * shared WebView if this screen still holds it.
 */
package com.qk.plugin.customservice.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.qk.plugin.customservice.CustomServiceInfo;
import com.qk.plugin.customservice.a.CommonUtil;
import com.qk.plugin.customservice.a.ResUtil;
import com.qk.plugin.customservice.b.EmotionManager;
import com.qk.plugin.customservice.b.EmotionPagerAdapter;
import com.qk.plugin.customservice.customview.EmotionPanelHelper;
import com.qk.plugin.customservice.customview.ScrollWebView;
import com.qk.plugin.customservice.service.QKService;
import com.qk.plugin.photopicker.view.PhotoPickerActivity;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

import java.util.List;

import uk.co.senab.photoview.PhotoView;

/**
 * 聊天的Activity
 * 
 */
public class ChatActivity extends FragmentActivity implements View.OnClickListener, ScrollWebView.OnScrollChangeListener {
	private LinearLayout webContainer;
	
    private LinearLayout connectLayout;
    private RelativeLayout titleLayout;
    private FrameLayout emotionLayout;
    private TextView titleView;
    /**
     * Starts at 3 (failed) until a broadcast or the QKService check in onCreate reports otherwise.
     * handleBack runs the JS close path only when this is 2.
     */
    private int connectState = 3;	// 1正在连接, 2连接成功, 3连接失败
    private EmotionPanelHelper keyboardPanel;
	private CustomServiceInfo userInfo;
    private Button sendButton;
    private EditText inputText;
    private Button backButton;		//关闭按钮
    private ImageView emotionButton;
    private ImageView addButton;
    private Button userDetailButton;
    private RadioGroup tipGroup;
    private RadioButton tipButton;
    private ScrollWebView webView;
	private BroadcastReceiver jsReceiver;
	/**
	 * "1" for text and "2" for images. It is set by sendText or openPhotoPicker before the
	 * matching sendMessage call.
	 */
	private String messageType;
	
	// 传给其它页面的颜色值
	private int currentColor;
	/**
	 * Static, so it reports whether any instance is between onCreate and onDestroy.
	 */
	private static boolean chatActive = false;

	@SuppressLint("HandlerLeak")
	Handler uiHandler = new Handler(){
		public void handleMessage(android.os.Message m){
			switch (m.what) {
				case 1:
					addButton.setVisibility(View.GONE);
					break;
				case 2:
					addButton.setVisibility(View.VISIBLE);
					break;
				default:
					break;
			}
		}
	};
	
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(ResUtil.getLayoutId(this, "qk_cs_activity_chat"));
		chatActive = true;
		
		userInfo = CustomServiceInfo.getInstance(this);
		
		// 从Service得到SDK中的WebView
		webView = QKService.getWebView();
		
		initViews();
		
		// 注册广播接收器
		registerJsReceiver();
		
		// 如果当前网络可用，则设置Url监听
		if (CommonUtil.isNetworkAvailable(this)) {
			// Installed only when the network is available at creation. Every navigation the page
			// starts is then routed to OtherActivity under request code 202 instead of loading in
			// place.
			webView.setWebViewClient(new WebViewClient() {
	        	@Override
	        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        		openOtherPage(url);
	        		return true;
	        	}
	        });
		}
		
		// 当前如果已经是连接成功，则直接更新连接状态
		if (QKService.getConnectState() == 2) {
			handleConnectState("2");
		}
	}

	/**
	 * 注册JS交互广播接收器
	 */
	private void registerJsReceiver() {
		jsReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// The actions are tested independently rather than with else-if, but each
				// broadcast carries a single action, so one branch runs.
				if ("QK_CS_JS_CLOSE_WINDOW".equals(action)) {
					String msg = intent.getStringExtra("msg");
					closeWindow(msg);
				}
				
				if ("QK_CS_JS_CONNECT_STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("state");
					handleConnectState(state);
				}
				
				if ("QK_CS_JS_OPEN_IMAGE".equals(action)) {
					String url = intent.getStringExtra("url");
					showImage(url);
				}
				
				if ("QK_CS_JS_OPEN_URL".equals(action)) {
					String url = intent.getStringExtra("url");
					openUrl(url);
				}
				
				if ("QK_CS_JS_SHOW_CLICK_HOT".equals(action)) {
					userDetailButton.setBackgroundResource(ResUtil.getDrawableId(ChatActivity.this, "qk_cs_contacts_click_hot"));
				}

			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("QK_CS_JS_CLOSE_WINDOW");
		filter.addAction("QK_CS_JS_CONNECT_STATE_CHANGED");
		filter.addAction("QK_CS_JS_OPEN_IMAGE");
		filter.addAction("QK_CS_JS_OPEN_URL");
		filter.addAction("QK_CS_JS_SHOW_CLICK_HOT");
		LocalBroadcastManager.getInstance(this).registerReceiver(jsReceiver, filter);
	}
	
	/**
	 * 取消广播接收器的注册
	 */
	private void unregisterJsReceiver() {
		try {
			if (jsReceiver != null) {
				LocalBroadcastManager.getInstance(this).unregisterReceiver(jsReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 跳转到其它的Activity
	 */
	private void openOtherPage(String url) {
		Intent intent = new Intent(this, OtherActivity.class);
		intent.putExtra("load_url", url);
		startActivityForResult(intent, 202);
		overridePendingTransition(ResUtil.getAnimId(this, "qk_cs_in_from_right"), ResUtil.getAnimId(this, "qk_cs_remain"));
	}

	/**
	 * 初始化布局组件（Activity本身的）
	 */
	private void initViews() {
		titleLayout = findViewById(ResUtil.getViewId(this, "rl_chat_title"));
		emotionLayout = findViewById(ResUtil.getViewId(this, "emotion_layout"));
		// Scroll callbacks drive onScrollChanged, which hides the keyboard and emotion panel.
		webView.setOnScrollChangeListener(this);
		
		// 初始化输入框、表情按钮、发送按钮
		inputText = findViewById(ResUtil.getViewId(this, "edit_text"));
		inputText.addTextChangedListener(new SendButtonWatcher());
		emotionButton = findViewById(ResUtil.getViewId(this, "img_reply_layout_emotion"));

		addButton = findViewById(ResUtil.getViewId(this, "img_reply_layout_add"));
		
		//6.0   android 动态权限  未添加过返回 -1 ，添加过返回 0
		try {
			// A result of PERMISSION_GRANTED leaves the add button visible. Otherwise it is hidden
			// until onRequestPermissionsResult reports a grant.
			boolean denied = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
			if(denied){
				addButton.setVisibility(View.GONE);
				ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
			}
		}catch (Exception e){
			// If the check or request throws, the add button stays hidden and is never requested
			// again on this screen.
			addButton.setVisibility(View.GONE);
		}

		addButton.setOnClickListener(this);
		
		sendButton = findViewById(ResUtil.getViewId(this, "btn_send"));
		sendButton.setOnClickListener(this);
		
		// 设置表情键盘面板
		keyboardPanel = EmotionPanelHelper.with(this)
								.setEmotionLayout(emotionLayout)
								.bindContentView(webView)
								.bindEditText(inputText)
								.bindEmotionButton(emotionButton)
								.build();
		
		// 初始化表情面板的ViewPager
		initEmotionPager();
		
		// 绑定图片选择器按钮
		bindPicButton();
		
		// 初始化标题、用户详情按钮、返回按钮、WebView的布局参数
		titleView = findViewById(ResUtil.getViewId(this, "txt_chat_title"));
		connectLayout = findViewById(ResUtil.getViewId(this, "ll_chat_connect"));
		userDetailButton = findViewById(ResUtil.getViewId(this, "btn_chat_user_detail"));
		userDetailButton.setOnClickListener(this);
		backButton = findViewById(ResUtil.getViewId(this, "btn_chat_back"));
		backButton.setOnClickListener(this);
		webContainer = findViewById(ResUtil.getViewId(this, "rl_wb_chat"));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// The shared WebView may still be attached to a previous screen's container. A view with a
		// parent cannot be added again, so it is removed first.
		if (webView.getParent() != null) {
			((LinearLayout) webView.getParent()).removeView(webView);
		}
		webContainer.addView(webView, lp);
	}
	
	/**
	 * 初始化表情面板
	 */
	private void initEmotionPager() {
		/**准备要添加的表情view*/
		int emotionCount = CommonUtil.getResourceCount(this, "ems") - 1;
		// 每页20个表情
		int pageCount = emotionCount % 20 == 0 ? 
				emotionCount / 20 : (emotionCount / 20 + 1);
		
		EmotionPagerAdapter emotionPagerAdapter = new EmotionPagerAdapter(this.getSupportFragmentManager(), pageCount);
		ViewPager emotionPager = findViewById(ResUtil.getViewId(this, "pager"));
		emotionPager.setAdapter(emotionPagerAdapter);
		emotionPager.setCurrentItem(0);
		// 绑定表情输入框
		EmotionManager.getInstance().bindEditText(findViewById(ResUtil.getViewId(this, "edit_text")));
		// 初始化表情页面的点指示器
		initTips(pageCount, emotionPager);
	}
	
	/**
	 * 绑定聊天回复布局的【图片】按钮
	 */
	private void bindPicButton() {
		Button picButton = findViewById(ResUtil.getViewId(this, "btn_replay_layout_pic"));
		picButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openPhotoPicker();
			}
		});
	}
	
	/**
	 * 初始化点指示器
	 */
	private void initTips(int pageCount, final ViewPager emotionPager) {
		tipGroup = findViewById(ResUtil.getViewId(this, "rg_reply_layout"));
		
		for (int i = 0; i < pageCount; i++) {
		    // 新建小圆点
		    tipButton = new RadioButton(this);
		    // 宽高
		    RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(30, 30);
		    // 间距
		    params.setMargins(10, 0, 10, 0);
		    tipButton.setLayoutParams(params);
		    // The id equals the page index so that tipGroup.check(position) in onPageSelected
		    // selects the matching dot.
		    tipButton.setId(i);
		    // 去掉默认原点
		    tipButton.setButtonDrawable(getResources().getDrawable(ResUtil.getColorId(this, "qk_cs_transparent")));
		    // 设置选择器
		    tipButton.setBackgroundResource(ResUtil.getDrawableId(this, "qk_cs_emotion_tip_points_selector"));
		    // 点不能点击
		    tipButton.setClickable(false);
		    
		    // 设置默认选中
		    if (i == 0) {
		    	tipButton.setChecked(true);
			} else {
				tipButton.setChecked(false);
			}
		    // 加入到父容器线性容器
		    tipGroup.addView(tipButton);
		}
		
		// Only onPageSelected is used; it keeps the checked dot in step with the visible page.
		emotionPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageSelected(int position) {
				tipGroup.check(position);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (webView != null) {
			webView.onResume();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (webView != null) {
			webView.onPause();
		}
	}
	
	@Override
	public void onBackPressed() {
		// If hideEmotionPanel returns true, the press ends there. Otherwise the back handling
		// decided by connectState runs.
		if (keyboardPanel.hideEmotionPanel()) {
			return;
		} else {
			handleBack();
		}
	}
	
	/**
	 * 点了返回键
	 */
	private void handleBack() {
		// Only while connected does the page get a chance to handle closing through closeEvent. In
		// any other state the activity finishes at once.
		if (connectState == 2) {
			if (webView != null) {
				// 隐藏键盘、表情面板
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
				emotionLayout.setVisibility(View.GONE);
				
				// 延时250毫秒，给键盘回缩时间
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// JS回调关闭聊天窗口
						webView.loadUrl("javascript:closeEvent()");
					}
				}, 250);
			}
		} else {
		    finish();
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == ResUtil.getViewId(this, "btn_chat_back")) {
			handleBack();
			
		} else if (v.getId() == ResUtil.getViewId(this, "btn_send")) {
			sendText();
			
		} else if (v.getId() == ResUtil.getViewId(this, "img_reply_layout_add")) {
			openPhotoPicker();
		} else if (v.getId() == ResUtil.getViewId(this, "btn_chat_user_detail")) {
			// Resets the button from the "hot" drawable set by the QK_CS_JS_SHOW_CLICK_HOT
			// broadcast back to the normal one.
			userDetailButton.setBackgroundResource(ResUtil.getDrawableId(ChatActivity.this, "qk_cs_contacts"));
			Intent intent = new Intent(ChatActivity.this, UserDetailActivity.class);
			intent.putExtra("currentColor", currentColor);
			startActivity(intent);
			overridePendingTransition(ResUtil.getAnimId(this, "qk_cs_in_from_right"), ResUtil.getAnimId(this, "qk_cs_remain"));
		}
	}
	
	/**
	 * 打开图片选择器（从相册、拍照）
	 */
	private void openPhotoPicker() {
		messageType = "2";
		Intent intent = new Intent(ChatActivity.this, PhotoPickerActivity.class);
		intent.putExtra("currentColor", currentColor);
		startActivityForResult(intent, 201);
		overridePendingTransition(ResUtil.getAnimId(this, "qk_cs_in_from_bottom"), ResUtil.getAnimId(this, "qk_cs_remain"));
	}
	
	/**
	 * 发送文字消息到远程服务器
	 */
	private void sendText() {
		messageType = "1";
		String text = inputText.getText().toString();
		// Text that is empty or only whitespace is neither sent nor cleared from the box.
		if (!TextUtils.isEmpty(text.trim())) {
			inputText.setText("");
			// 转义成 JS 字符串字面量，避免引号等字符破坏脚本
			webView.loadUrl("javascript:sendMessage(" + JSONObject.quote(text) + ",'" + messageType + "',1);");
			keyboardPanel.hideEmotionPanel();
		}
	}

	/**
	 * EditText文本框的监听器；作用：根据输入框是否为空切换发送按钮的样式
	 */
	class SendButtonWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Reads the box's current text rather than s; both reflect the same change, so either
			// drives the button style.
			if (TextUtils.isEmpty(inputText.getText().toString())) {
				sendButton.setBackgroundResource(ResUtil.getDrawableId(ChatActivity.this, "qk_cs_shape_button_reply_button_unclickable"));
				sendButton.setTextColor(getResources().getColor(ResUtil.getColorId(ChatActivity.this, "qk_cs_reply_button_text_disable")));
			} else {
				sendButton.setBackgroundResource(ResUtil.getDrawableId(ChatActivity.this, "qk_cs_shape_button_reply_button_clickable"));
				sendButton.setTextColor(getResources().getColor(ResUtil.getColorId(ChatActivity.this, "qk_cs_light_white")));
			}
		}
		
		@Override
		public void afterTextChanged(Editable s) {}
	}
	
	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		// Fires when t does not grow, which covers scrolling toward the top as well as purely
		// horizontal scrolls.
		if ((t - oldt) <= 0) {
			// 向上滑动时隐藏键盘和表情面板
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
			emotionLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 发送图片消息（从Activity回调而来）
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 201 comes from openPhotoPicker. Each returned path is passed through
		// CommonUtil.encodeImage and sent as its own sendMessage call, in list order.
		if(resultCode == Activity.RESULT_OK && requestCode == 201) {
			if (data != null) {
				// 选中的图片URL列表
	        	List<String> photoPaths = data.getStringArrayListExtra("photo_picker_photo_url");

	        	// 调用JS通知有信息发送给服务端
	        	for (String rawUrl : photoPaths) {
					String url = CommonUtil.encodeImage(rawUrl);
	        		webView.loadUrl("javascript:sendMessage(" + JSONObject.quote(url) + ",'" + messageType + "',1);");
	        	}
	        }
		} else if(resultCode == Activity.RESULT_OK && requestCode == 202) {
			// 如果是打开另一个Activity、给平台传递过来了消息, 则发送给JS并显示到聊天界面
			webView.loadUrl("javascript:endFromOutPage(" + JSONObject.quote(data.getStringExtra("msg")) + ")");
			webView.scrollTo(0, (webView.getHeight() + webView.getScrollY()));
		}
	}

	/**
	 * 处理连接状态事件
	 * 
	 * @param state 1正在连接, 2连接成功, 3连接失败
	 */
	private void handleConnectState(String state) {
		// Integer.valueOf throws on a null or non-numeric state. Numbers other than 1 to 3 match
		// no case and change nothing.
		switch (Integer.valueOf(state)) {
			case 1:
				connectState = 1;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						titleView.setVisibility(View.GONE);
						connectLayout.setVisibility(View.VISIBLE);
					}
				});
				break;
			case 2:
				connectState = 2;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						titleView.setText(getResources().getString(ResUtil.getStringId(ChatActivity.this, "qk_cs_connect_success")));
						titleView.setVisibility(View.VISIBLE);
						connectLayout.setVisibility(View.GONE);
						// 1秒后还原标题文字
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								// This is the setText(int) overload, so the title goes back to the
								// qk_cs_title string one second after the success text appears.
								titleView.setText(ResUtil.getStringId(ChatActivity.this, "qk_cs_title"));
							}
						}, 1000);
					}
				});
				break;
			case 3:
				connectState = 3;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						titleView.setText(getResources().getString(ResUtil.getStringId(ChatActivity.this, "qk_cs_connect_fail")));
						titleView.setVisibility(View.VISIBLE);
						connectLayout.setVisibility(View.GONE);
					}
				});
				break;
		}
	}

	/**
	 * 显示图片：网络图片通过加载库显示，否则解码本地数据显示
	 */
	private void showImage(final String url) {
		if (url != null && url.length() > 0) {
			final PhotoView photoView = new PhotoView(this);
			// Any URL containing "http" is loaded by Picasso with a placeholder. Anything else is
			// treated as encoded image data and decoded by CommonUtil.decodeImage before the
			// dialog is shown.
			if (url.contains("http")) {			// 直接显示图片URL
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Picasso.with(ChatActivity.this)
								.load(url)
								.placeholder(ResUtil.getDrawableId(ChatActivity.this, "qk_cs_default_pic"))
								.into(photoView);
						CommonUtil.showPhotoDialog(ChatActivity.this, photoView);
					}
				});
			} else {							// 显示本地解码的图片
				photoView.setImageBitmap(CommonUtil.decodeImage(url));
				CommonUtil.showPhotoDialog(ChatActivity.this, photoView);
			}
		} else {
			Log.e("qk.cs", "img url is empty");
		}
	}
	
	/**
	 * 关闭聊天页面
	 */
	private void closeWindow(String msg) {
		// msg is not used; the broadcast only triggers finish.
		finish();
	}

	/**
	 * 在WebView中显示平台发送过来的URL
	 */
	private void openUrl(final String url) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				openOtherPage(url);
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared here so that isActive reports false once this instance is destroyed.
		chatActive = false;
		unregisterJsReceiver();
		// Another screen may already have taken the shared WebView. Listeners are cleared and the
		// view removed only if this container still holds it.
		if (webView.getParent() == webContainer) {
			webView.setOnScrollChangeListener((ScrollWebView.OnScrollChangeListener) null);
			webView.setWebViewClient(null);
			webContainer.removeView(webView);
		}
	}
	
	/**
	 * 判断客服对话页面是否处于活动状态
	 * @return true表示处于活动状态
	 */
	public static boolean isActive() {
		return chatActive;
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		//权限请求回调
		Message message = new Message();
		// requestCode is not checked; only the first grant result decides whether the add button
		// is shown (what 2) or hidden (what 1).
		if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
			Log.e("qk.cs", "Request Permission Successed");
			message.what = 2;
			uiHandler.handleMessage(message);
		}else{
			Log.e("qk.cs", "Request Permission Failed, Please Open Setting");
			message.what = 1;
			uiHandler.handleMessage(message);
		}
	}


	@Override
	public void onScrollStarted(int l, int t, int oldl, int oldt) {

	}

	@Override
	public void onScrollEnded(int l, int t, int oldl, int oldt) {

	}
}
