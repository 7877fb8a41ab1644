// Stand-in for JNLua's LuaType (not served): the types of Lua values.
package com.naef.jnlua;

public enum LuaType {
	NIL, BOOLEAN, LIGHTUSERDATA, NUMBER, STRING, TABLE, FUNCTION, USERDATA, THREAD;

	// The type's name in Lua, e.g. "table".
	public String displayText() {
		return name().toLowerCase();
	}
}
