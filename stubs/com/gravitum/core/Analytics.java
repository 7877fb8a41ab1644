// Stand-in for the analytics and push SDK (the maker's own, not served): keeps in memory, and prints
// one line each, what the SDK would send to its server, and hands push messages to its listeners.
package com.gravitum.core;

import android.app.Activity;

import com.gravitum.messaging.ILaunchedPushMessageListener;
import com.gravitum.messaging.IReceivedPushMessageListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Analytics {
	// What would be sent, in order; each entry's first item names it, e.g. {"event", name, data}.
	public static final List<Object[]> sent = new ArrayList<Object[]>();

	private static IReceivedPushMessageListener receivedListener;
	private static ILaunchedPushMessageListener launchListener;
	private static boolean sessionOn;

	private static void send(Object... entry) {
		sent.add(entry);
		System.out.println("Analytics sends " + Arrays.deepToString(entry));
	}

	public static void Init(Activity activity, String appToken, String appSecret, String senderId) {
		send("init", activity, appToken, appSecret, senderId);
	}

	public static void SetReceivedPushListener(IReceivedPushMessageListener listener) {
		receivedListener = listener;
	}

	public static void SetLaunchPushListener(ILaunchedPushMessageListener listener) {
		launchListener = listener;
	}

	public static void SessionStart() {
		if (!sessionOn) {
			sessionOn = true;
			send("session start");
		}
	}

	public static void SessionEnd() {
		if (sessionOn) {
			sessionOn = false;
			send("session end");
		}
	}

	public static void SendEvent(String name) {
		send("event", name);
	}

	public static void SendEvent(String name, Map<String, Object> data) {
		send("event", name, data);
	}

	public static void SendPurchaseEvent(String name, Float amount, String currency) {
		send("purchase", name, amount, currency);
	}

	public static void SetUserId(String id) {
		send("user id", id);
	}

	public static void SetUserName(String name) {
		send("user name", name);
	}

	public static void SetFacebookId(String id) {
		send("facebook id", id);
	}

	public static void SetDevicePushToken(String token) {
		send("push token", token);
	}

	public static void SetUserGender(int gender) {
		send("gender", gender);
	}

	public static void SetUserBirthday(Date birthday) {
		send("birthday", birthday);
	}

	public static void SetCustomFields(Map<String, Object> fields) {
		send("custom fields", fields);
	}

	// The push service's side: a message arrives, in the foreground while a session is on.
	public static void ReceivePushMessage(int id, String title, String subTitle, String message, JSONObject data) {
		receivedListener.onReceived(id, title, subTitle, message, sessionOn, data);
	}

	// The push service's side: a message launched the app.
	public static void LaunchPushMessage(int id, String title, String subTitle, String message, JSONObject data) {
		launchListener.onLaunched(id, title, subTitle, message, data);
	}
}
