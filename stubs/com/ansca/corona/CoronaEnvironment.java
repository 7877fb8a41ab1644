// Stand-in for the Lua engine's CoronaEnvironment (the engine is not served): the current activity
// and the runtime listeners.
package com.ansca.corona;

import java.util.ArrayList;

public class CoronaEnvironment {
	static CoronaActivity activity;
	static final ArrayList<CoronaRuntimeListener> listeners = new ArrayList<CoronaRuntimeListener>();

	public static CoronaActivity getCoronaActivity() {
		return activity;
	}

	public static void addRuntimeListener(CoronaRuntimeListener listener) {
		listeners.add(listener);
	}
}
