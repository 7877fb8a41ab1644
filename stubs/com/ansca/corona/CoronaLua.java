// Stand-in for the Lua engine's CoronaLua (the engine is not served): references to Lua values and listener checks.
package com.ansca.corona;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;

public class CoronaLua {
	public static final int REFNIL = -1;

	public static int newRef(LuaState L, int index) {
		L.pushValue(index);
		return L.ref(LuaState.REGISTRYINDEX);
	}

	public static void deleteRef(LuaState L, int ref) {
		L.unref(LuaState.REGISTRYINDEX, ref);
	}

	// A listener is a function, or a table with a function under the event's name.
	public static boolean isListener(LuaState L, int index, String eventName) {
		if (L.type(index) != LuaType.TABLE) {
			return L.type(index) == LuaType.FUNCTION;
		}
		L.getField(index, eventName);
		boolean listener = L.type(-1) == LuaType.FUNCTION;
		L.pop(1);
		return listener;
	}
}
