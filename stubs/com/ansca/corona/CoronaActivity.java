// Stand-in for the Lua engine's CoronaActivity (the engine is not served): its creation runs the
// app's main.lua, named by the intent's "main.lua" extra, and its lifecycle reaches the runtime listeners.
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;

import com.naef.jnlua.LuaState;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class CoronaActivity extends Activity {
	private CoronaRuntime runtime;
	private boolean paused;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CoronaEnvironment.activity = this;
		ApplicationContextProvider.context = getApplicationContext();
		runtime = new CoronaRuntime();
		for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
			listener.onLoaded(runtime);
		}
		// The script path comes from an intent extra here, unlike Corona, which runs the main.lua
		// bundled with the app.
		String mainLua = getIntent().getStringExtra("main.lua");
		if (mainLua != null) {
			LuaState L = runtime.getLuaState();
			try {
				L.load(new String(Files.readAllBytes(Paths.get(mainLua)), "UTF-8"), "@" + mainLua);
			} catch (IOException ex) {
				throw new RuntimeException(ex);
			}
			L.call(0, 0);
		}
		for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
			listener.onStarted(runtime);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
		for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
			listener.onSuspended(runtime);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (paused) {
			paused = false;
			for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
				listener.onResumed(runtime);
			}
		}
	}

	// The runtime is unloaded: its listeners are told, then dropped with it.
	@Override
	protected void onDestroy() {
		for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
			listener.onExiting(runtime);
		}
		CoronaEnvironment.listeners.clear();
		CoronaRuntime.runtimes.remove(runtime.getLuaState());
		CoronaEnvironment.activity = null;
		super.onDestroy();
	}
}
