// Stand-in for the Lua engine's CoronaRuntimeTask (the engine is not served): work to run on the runtime's thread.
package com.ansca.corona;

public interface CoronaRuntimeTask {
	void executeUsing(CoronaRuntime runtime);
}
