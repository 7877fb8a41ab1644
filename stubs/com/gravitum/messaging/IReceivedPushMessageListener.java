// Stand-in for the analytics SDK's push listener (the maker's own, not served): told of an arriving push message.
package com.gravitum.messaging;

import org.json.JSONObject;

public interface IReceivedPushMessageListener {
	void onReceived(int id, String title, String subTitle, String message, boolean foreground, JSONObject jsonObject);
}
