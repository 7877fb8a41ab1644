// Stand-in for the Lua engine's CoronaRuntime (the engine is not served): owns the LuaState, whose
// require loads a Java plug-in as class <name>.LuaLoader.
package com.ansca.corona;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.util.HashMap;

public class CoronaRuntime {
	static final HashMap<LuaState, CoronaRuntime> runtimes = new HashMap<LuaState, CoronaRuntime>();

	private final LuaState luaState = new LuaState();

	CoronaRuntime() {
		runtimes.put(luaState, this);
		luaState.load("table.insert(package.searchers, ...)", "=searcher");
		luaState.pushJavaFunction(new JavaFunction() {
			@Override
			public int invoke(LuaState L) {
				String name = L.checkString(1);
				try {
					L.pushJavaFunction((JavaFunction) Class.forName(name + ".LuaLoader").newInstance());
				} catch (ClassNotFoundException ex) {
					// No result: require goes on to the next searcher.
					return 0;
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
				return 1;
			}
		});
		luaState.call(1, 0);
	}

	public LuaState getLuaState() {
		return luaState;
	}
}
