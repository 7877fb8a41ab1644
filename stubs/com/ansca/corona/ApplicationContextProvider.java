// Stand-in for the Lua engine's ApplicationContextProvider (the engine is not served): the app's context.
package com.ansca.corona;

import android.content.Context;

public class ApplicationContextProvider {
	static Context context;

	public static Context getApplicationContext() {
		return context;
	}
}
