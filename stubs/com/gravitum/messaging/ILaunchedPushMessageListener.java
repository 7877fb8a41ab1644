// Stand-in for the analytics SDK's push listener (the maker's own, not served): told of a push message that launched the app.
package com.gravitum.messaging;

import org.json.JSONObject;

public interface ILaunchedPushMessageListener {
	void onLaunched(int id, String title, String subTitle, String message, JSONObject jsonObject);
}
