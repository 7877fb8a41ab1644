// Stand-in for JNLua's JavaFunction (not served): a Java function that Lua can call.
package com.naef.jnlua;

public interface JavaFunction {
	// Called with the function's own stack, its arguments from index 1; returns how many values
	// on the top of the stack are its results.
	int invoke(LuaState L);
}
