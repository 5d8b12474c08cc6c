/*
 * Runs the game's side of opening the chat under Robolectric and prints what appears. start fills
 * the shared player info and channel code, turns on connect debug, then starts and creates
 * QKService so its WebView exists. Only then does it start and set up ChatActivity, because the
 * chat screen shows the service's WebView. run prints whether the chat is active, the visible view
 * tree, and the URL the service's WebView loaded.
 */
package com.qk.plugin.customservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qk.plugin.customservice.a.SessionUtil;
import com.qk.plugin.customservice.service.QKService;
import com.qk.plugin.customservice.view.ChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start under Robolectric: the game's part, then what the chat screen shows and the URL the
 * chat page loaded. The chat server is not rebuilt: the WebView loads nothing here.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatExample {
	/** What a game does to open the chat; the tests start from here too. */
	public static ChatActivity start() {
		Application game = RuntimeEnvironment.getApplication();
		CustomServiceInfo info = CustomServiceInfo.getInstance(game);
		// The spaces are kept here; the user detail URL later shows P100 without them.
		info.setProductCode(" P100 ");
		info.setUid("10001");
		info.setUsername("player");
		info.setRoleId("r1");
		// Contains a space and an &, so their percent-encoding can be checked in the URL.
		info.setRoleName("Sir K&K");
		info.setRoleServer("s1");
		info.setRoleParty("Guild");
		info.setRoleBalance("50");
		info.setVipLevel("3");
		info.setIconUrl("https://example.com/icon.png");
		SessionUtil.setChannelCode("demo");
		CustomServiceManager.getInstance().setConnectDebug(true);

		game.startService(new Intent(game, QKService.class));
		// Under Robolectric, startService only records the intent. buildService with create runs
		// onCreate, which makes the WebView.
		Robolectric.buildService(QKService.class, shadowOf(game).getNextStartedService()).create();
		game.startActivity(new Intent(game, ChatActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		// setup runs create, start, resume and makes the activity visible, so the screen is laid
		// out before it is returned.
		return Robolectric.buildActivity(ChatActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
	}

	@Test
	public void run() {
		ChatActivity chat = start();
		System.out.println("chat open: " + ChatActivity.isActive());
		print(chat.findViewById(android.R.id.content), "");
		System.out.println("chat page loaded: " + shadowOf(QKService.getWebView()).getLastLoadedUrl());
	}

	private static void print(View view, String indent) {
		// Views without an id print an empty name.
		String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + " " + id + text + (view.isShown() ? "" : " (hidden)"));
		// A hidden view is still printed, marked hidden, but its children are not.
		for (int i = 0; view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			print(((ViewGroup) view).getChildAt(i), indent + "  ");
		}
	}
}
