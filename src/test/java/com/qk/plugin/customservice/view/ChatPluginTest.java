/*
 * Checks the chat plug-in end to end under Robolectric. Before each test, ChatExample.start opens
 * the chat, and the test keeps the service's WebView and its qkcs bridge so it can act as the chat
 * page. Calling bridge methods plays page events, and the WebView's last loaded URL shows what the
 * screen sent to the page. Local broadcasts and delayed work reach the screen only when the main
 * looper is idled, so most steps end with idle. Screens the chat starts are built from their
 * recorded intents with next, and their results are fed back with returnToChat.
 */
package com.qk.plugin.customservice.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.qk.plugin.customservice.ChatExample;
import com.qk.plugin.customservice.a.CommonUtil;
import com.qk.plugin.customservice.a.ResUtil;
import com.qk.plugin.customservice.service.QKService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;

import uk.co.senab.photoview.PhotoView;

/** Each task of the plug-in from the README's start (ChatExample.start); the test plays the chat page through QKService's bridge. */
@RunWith(RobolectricTestRunner.class)
public class ChatPluginTest {
	private ChatActivity chat;
	private WebView webView;
	private QKService.JsBridge page;

	@Before
	public void start() {
		chat = ChatExample.start();
		webView = QKService.getWebView();
		// The object QKService registered under qkcs, so calling it plays the chat page.
		page = (QKService.JsBridge) shadowOf(webView).getJavascriptInterface("qkcs");
	}

	/**
	 * Finds views by resource name in any activity, the same way the plug-in does.
	 */
	private static <T extends View> T view(Activity activity, String name) {
		return activity.findViewById(ResUtil.getViewId(activity, name));
	}

	private <T extends View> T view(String name) {
		return view(chat, name);
	}

	private static String lastUrl(WebView webView) {
		return shadowOf(webView).getLastLoadedUrl();
	}

	private static void idle(long millis) {
		// Runs main-looper tasks due within the given time, such as broadcasts and postDelayed
		// work. 0 runs only what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Plays the page reporting a connection state, then lets the screen react.
	 */
	private void connect(String state) {
		page.connectStateChanged(state);
		idle(0);
	}

	private Activity next(Class<? extends Activity> type) {
		// Takes the next intent the chat started, checks its target class, and builds that screen
		// with setup so its onCreate has run.
		Intent intent = shadowOf(chat).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands what the page returned back to the chat. */
	private void returnToChat(Activity page) {
		// Delivers the screen's start intent, result code and result data to the chat, as the
		// system would on return.
		shadowOf(chat).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
	}

	private int userDetailIcon() {
		// Gives the drawable resource the user detail button's background was made from.
		return shadowOf(view("btn_chat_user_detail").getBackground()).getCreatedFromResId();
	}

	private static PhotoView shownPhoto() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The dialog's content holds only the PhotoView that was passed to showPhotoDialog.
		return (PhotoView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void opensChatWithTheServiceWebView() {
		// The service's WebView now sits inside the chat layout's rl_wb_chat container.
		assertSame(view("rl_wb_chat"), webView.getParent());
		// The query starts with the channel code set by the game and connectDebug=1 from the
		// manager flag.
		assertTrue(lastUrl(webView).startsWith("https://chat.service.example/im/?channelCode=demo&connectDebug=1&"));
		assertTrue(ChatActivity.isActive());
		// onDestroy clears the active flag.
		chat.onDestroy();
		assertFalse(ChatActivity.isActive());
	}

	@Test
	public void sendsTextButNoBlank() {
		EditText input = view("edit_text");
		TextView send = view("btn_send");
		input.setText("say \"hi\"");
		// The send button is white while the field has text.
		assertEquals(0xFFFFFFFF, send.getCurrentTextColor());
		send.performClick();
		// Quotes are escaped inside the JavaScript string, and '1' marks a text message.
		String sent = "javascript:sendMessage(\"say \\\"hi\\\"\",'1',1);";
		assertEquals(sent, lastUrl(webView));
		assertEquals(0xFF9E9E9E, send.getCurrentTextColor());
		// Text of only spaces counts as blank, so no new call is made and the last URL stays the
		// same.
		input.setText("   ");
		send.performClick();
		assertEquals(sent, lastUrl(webView));
	}

	@Test
	public void emotionPanelSwapsWithKeyboardTypesEmotionsAndHidesOnScrollUp() {
		View panel = view("emotion_layout");
		View button = view("img_reply_layout_emotion");
		EditText input = view("edit_text");
		InputMethodManager imm = chat.getSystemService(InputMethodManager.class);
		// The first tap shows the panel and hides the keyboard.
		button.performClick();
		// 300 ms passes EmotionPanelHelper's 200 ms unlock delay.
		idle(300);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertFalse(shadowOf(imm).isSoftInputVisible());

		ViewPager pager = view("pager");
		RadioGroup dots = view("rg_reply_layout");
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(2, dots.getChildCount());
		GridView page0 = (GridView) chat.getSupportFragmentManager().getFragments().get(0).getView();
		// 20 emotions plus the delete key.
		assertEquals(21, page0.getCount());
		input.setText("a");
		input.setSelection(1);
		// Position 2 on page 0 is emotion 3, inserted after the a at the cursor.
		page0.performItemClick(null, 2, 2);
		assertEquals("a[ems_3]", input.getText().toString());
		// The code text carries exactly one image span.
		assertEquals(1, input.getText().getSpans(0, 8, ImageSpan.class).length);
		// Position 20 is the delete key, and it removes the whole [ems_3] code at once.
		page0.performItemClick(null, 20, 20);
		assertEquals("a", input.getText().toString());
		// Deleting again removes the a, leaving the field empty. Position 0 then types [ems_1].
		page0.performItemClick(null, 20, 20);
		page0.performItemClick(null, 0, 0);
		pager.setCurrentItem(1);
		// The checked dot follows the page, and its id equals the page index.
		assertEquals(1, dots.getCheckedRadioButtonId());

		// A second tap hides the panel and brings the keyboard back.
		button.performClick();
		assertEquals(View.GONE, panel.getVisibility());
		assertTrue(shadowOf(imm).isSoftInputVisible());
		// Reopens the panel so that back closes it rather than finishing the chat.
		button.performClick();
		chat.onBackPressed();
		assertEquals(View.GONE, panel.getVisibility());
		assertFalse(chat.isFinishing());

		button.performClick();
		// Scrolling down leaves the panel open; scrolling back up to a smaller offset hides it.
		webView.scrollTo(0, 300);
		assertEquals(View.VISIBLE, panel.getVisibility());
		webView.scrollTo(0, 100);
		assertEquals(View.GONE, panel.getVisibility());
		// The emotion goes out as its code text, typed as text.
		view("btn_send").performClick();
		assertEquals("javascript:sendMessage(\"[ems_1]\",'1',1);", lastUrl(webView));
	}

	@Test
	public void sendsPickedPhotosOnceReadStorageIsGranted() throws Exception {
		View add = view("img_reply_layout_add");
		// The add button stays hidden until read-storage permission is granted.
		assertEquals(View.GONE, add.getVisibility());
		// Request code 1 with result 0, PERMISSION_GRANTED, shows the add button.
		chat.onRequestPermissionsResult(1, new String[] { "android.permission.READ_EXTERNAL_STORAGE" }, new int[] { 0 });
		assertEquals(View.VISIBLE, add.getVisibility());
		// The picture button starts the picker for a result with request code 201.
		view("btn_replay_layout_pic").performClick();
		assertEquals(201, shadowOf(chat).peekNextStartedActivityForResult().requestCode);
		Activity picker = next(com.qk.plugin.photopicker.view.PhotoPickerActivity.class);
		// Sending with nothing selected sends no message to the page.
		view(picker, "btn_photo_picker_send").performClick();
		returnToChat(picker);
		assertFalse(lastUrl(webView).startsWith("javascript:"));

		for (String name : new String[] { "a.png", "b.jpg", "c.jpg" }) {
			ContentValues photo = new ContentValues();
			photo.put(MediaStore.Images.Media.DISPLAY_NAME, name);
			// The picker reads these three images' paths back from the media store.
			chat.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
		}
		add.performClick();
		picker = next(com.qk.plugin.photopicker.view.PhotoPickerActivity.class);
		GridView grid = view(picker, "gv_photo_picker");
		assertEquals(3, grid.getCount());
		// Taps on 1, 2, 0, 1 leave photos 2 then 0 selected, because the second tap on 1 removes
		// it.
		for (int position : new int[] { 1, 2, 0, 1 }) {
			grid.performItemClick(null, position, position);
			// Each tapped path gets a small file so it can be read and encoded; the file's first
			// byte is its position.
			File file = new File((String) grid.getItemAtPosition(position));
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), new byte[] { (byte) position, 4, 5 });
		}
		view(picker, "btn_photo_picker_send").performClick();
		returnToChat(picker);
		// The expected call is for position 0, the last photo in the selection. Its type follows
		// that file's extension, the way encodeImage derives it.
		String type = grid.getItemAtPosition(0).toString().endsWith("png") ? "png" : "jpeg";
		// Images go as data URLs typed '2', with / escaped as \/ in the JavaScript string.
		assertEquals("javascript:sendMessage(\"data:image\\/" + type + ";base64,AAQF\",'2',1);", lastUrl(webView));
	}

	@Test
	public void pageEventsReachTheChatScreen() {
		TextView title = view("txt_chat_title");
		// State 1, connecting, hides the title and shows the connecting bar.
		connect("1");
		assertEquals(View.GONE, title.getVisibility());
		assertEquals(View.VISIBLE, view("ll_chat_connect").getVisibility());
		// State 2 shows Connected, which changes back to the normal title after a second.
		connect("2");
		assertEquals("Connected", title.getText().toString());
		idle(1000);
		assertEquals("Customer Service", title.getText().toString());
		// State 3 shows Not connected and leaves it there.
		connect("3");
		assertEquals("Not connected", title.getText().toString());

		// An image given as a URL shows the qk_cs_default_pic drawable in the full-screen viewer.
		page.openImage("http://localhost/pic.png");
		idle(0);
		PhotoView photo = shownPhoto();
		assertEquals(ResUtil.getDrawableId(chat, "qk_cs_default_pic"), shadowOf(photo.getDrawable()).getCreatedFromResId());
		// Tapping the photo dismisses the viewer.
		photo.getOnViewTapListener().onViewTap(photo, 1, 1);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// A data URL is decoded into a bitmap; ems_1.png is 32 pixels wide.
		page.openImage(CommonUtil.encodeImage("src/main/res/drawable/ems_1.png"));
		idle(0);
		assertEquals(32, ((BitmapDrawable) shownPhoto().getDrawable()).getBitmap().getWidth());

		// The hint event switches the user detail button to its highlighted drawable.
		page.showClickHot();
		idle(0);
		assertEquals(ResUtil.getDrawableId(chat, "qk_cs_contacts_click_hot"), userDetailIcon());
		// openUrl starts OtherActivity with that address.
		page.openUrl("https://example.com/faq");
		idle(0);
		assertEquals("https://example.com/faq", lastUrl(view(next(OtherActivity.class), "wb_web")));
		// A global broadcast with the close action is ignored; only the local one sent by the
		// bridge closes the chat.
		chat.sendBroadcast(new Intent("QK_CS_JS_CLOSE_WINDOW"));
		idle(0);
		assertFalse(chat.isFinishing());
		page.closeWindow("bye");
		idle(0);
		assertTrue(chat.isFinishing());
	}

	@Test
	public void followedLinkOpensOtherPageWhoseMessageComesBack() {
		// A link followed in the chat page does not load there. Instead the chat starts
		// OtherActivity for a result with request code 202.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/order");
		Intent intent = shadowOf(chat).peekNextStartedActivityForResult().intent;
		assertEquals(202, shadowOf(chat).peekNextStartedActivityForResult().requestCode);
		Activity other = next(OtherActivity.class);
		WebView otherView = view(other, "wb_web");
		assertEquals("https://example.com/order", lastUrl(otherView));
		((OtherActivity) shadowOf(otherView).getJavascriptInterface("qkcs")).endFromOutPage("paid");
		assertTrue(other.isFinishing());
		// The other page's message reaches the chat page as an endFromOutPage call with the text
		// quoted.
		returnToChat(other);
		assertEquals("javascript:endFromOutPage(\"paid\")", lastUrl(webView));

		// Rebuilds the same screen from the saved intent to check the back button.
		other = Robolectric.buildActivity(OtherActivity.class, intent).setup().get();
		view(other, "btn_web_back").performClick();
		assertTrue(other.isFinishing());
		// Back sets no result, so no new call reaches the chat page.
		returnToChat(other);
		assertEquals("javascript:endFromOutPage(\"paid\")", lastUrl(webView));
	}

	@Test
	public void userDetailLoadsItsSignedPageWithTheManifestsProductCodeFirst() throws Exception {
		// Opening user detail also puts the plain, unhighlighted icon back.
		view("btn_chat_user_detail").performClick();
		assertEquals(ResUtil.getDrawableId(chat, "qk_cs_contacts"), userDetailIcon());
		String url = lastUrl(view(next(UserDetailActivity.class), "wb_web"));
		// The detail URL shares the chat base and the start of the query.
		assertTrue(url, url.startsWith("https://chat.service.example/im/userDetail?channelCode=demo&connectDebug=1&"));
		assertTrue(url, url.contains("&productCode=P100&pushType=2&") && url.contains("&uid=10001&"));
		// Values are percent-encoded. The icon URL is URL-safe Base64 first, so its = padding
		// shows as %3D.
		assertTrue(url, url.contains("&userRoleName=Sir%20K%26K&") && url.contains("&iconUrl=aHR0cHM6Ly9leGFtcGxlLmNvbS9pY29uLnBuZw%3D%3D&"));
		// The signed text is everything after the ? up to &sign=.
		String query = url.substring(url.indexOf('?') + 1, url.indexOf("&sign="));
		// Recomputes the MD5 of that text with the key joined after an &, and expects it as 32 hex
		// digits at the end of the URL.
		byte[] md5 = MessageDigest.getInstance("MD5").digest((query + "&YOUR_SIGN_KEY").getBytes("UTF-8"));
		assertTrue(url, url.endsWith("&sign=" + String.format("%032x", new BigInteger(1, md5))));

		// A product code in the app's manifest metadata takes priority over the one the game set.
		Bundle metaData = new Bundle();
		metaData.putString("com.qk.plugin.customservice.productCode", "QKP900");
		shadowOf(chat.getPackageManager()).getInternalMutablePackageInfo(chat.getPackageName()).applicationInfo.metaData = metaData;
		view("btn_chat_user_detail").performClick();
		// The manifest value QKP900 appears in the URL as P900.
		assertTrue(lastUrl(view(next(UserDetailActivity.class), "wb_web")).contains("&productCode=P900&"));
	}

	@Test
	public void offlineUserDetailToastsThenLoadsWhenTheNetworkIsBack() {
		ConnectivityManager cm = chat.getSystemService(ConnectivityManager.class);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network, isNetworkAvailable returns false.
		shadowOf(cm).setActiveNetworkInfo(null);
		view("btn_chat_user_detail").performClick();
		WebView detail = view(next(UserDetailActivity.class), "wb_web");
		// While offline, the detail screen shows a toast and loads nothing.
		assertEquals("Network unavailable", ShadowToast.getTextOfLatestToast());
		assertNull(lastUrl(detail));
		shadowOf(cm).setActiveNetworkInfo(online);
		// A connectivity broadcast, once the network is back, makes the detail screen load its
		// page.
		chat.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(0);
		assertTrue(lastUrl(detail).startsWith("https://chat.service.example/im/userDetail?"));
	}

	@Test
	public void backClosesChatWhenNotConnectedElseAsksThePage() {
		connect("2");
		// While connected, back asks the page to close after a delay instead of finishing the
		// chat.
		view("btn_chat_back").performClick();
		// 249 ms is one short of the delay; the next millisecond runs it.
		idle(249);
		assertFalse(lastUrl(webView).startsWith("javascript:"));
		idle(1);
		assertEquals("javascript:closeEvent()", lastUrl(webView));
		assertFalse(chat.isFinishing());
		connect("3");
		// Once the connection has failed, back finishes the chat at once.
		chat.onBackPressed();
		assertTrue(chat.isFinishing());
	}
}
