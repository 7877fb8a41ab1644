// Stand-in for the Lua engine's CoronaRuntimeTaskDispatcher (the engine is not served): runs tasks
// later on the runtime's thread, which here is the main looper.
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

import com.naef.jnlua.LuaState;

public class CoronaRuntimeTaskDispatcher {
	private final LuaState luaState;

	public CoronaRuntimeTaskDispatcher(LuaState L) {
		luaState = L;
	}

	public void send(final CoronaRuntimeTask task) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				task.executeUsing(CoronaRuntime.runtimes.get(luaState));
			}
		});
	}
}
