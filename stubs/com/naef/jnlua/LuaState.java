// Stand-in for JNLua's LuaState (not served): a Lua state whose stack, registry and calls hand on
// to the LuaJ interpreter.
package com.naef.jnlua;

import java.util.ArrayList;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

public class LuaState {
	public static final int REGISTRYINDEX = -10000;

	/**
	 * The standard libraries are open from the start here, while a new JNLua LuaState opens none
	 * until openLibs is called.
	 */
	private final Globals globals = JsePlatform.standardGlobals();
	private final LuaTable registry = new LuaTable();
	// The stack of the Java function that runs now, or of the caller outside any.
	private ArrayList<LuaValue> stack = new ArrayList<LuaValue>();

	private LuaValue value(int index) {
		int i = index > 0 ? index - 1 : stack.size() + index;
		return i >= 0 && i < stack.size() ? stack.get(i) : LuaValue.NIL;
	}

	private LuaValue table(int index) {
		return index == REGISTRYINDEX ? registry : value(index);
	}

	private void push(LuaValue value) {
		stack.add(value);
	}

	private LuaValue popValue() {
		return stack.remove(stack.size() - 1);
	}

	public int getTop() {
		return stack.size();
	}

	public void pop(int count) {
		for (int i = 0; i < count; i++) {
			popValue();
		}
	}

	public void pushNil() {
		push(LuaValue.NIL);
	}

	public void pushValue(int index) {
		push(value(index));
	}

	public void pushJavaFunction(final JavaFunction function) {
		push(new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				ArrayList<LuaValue> caller = stack;
				stack = new ArrayList<LuaValue>();
				for (int i = 1; i <= args.narg(); i++) {
					push(args.arg(i));
				}
				try {
					int count = function.invoke(LuaState.this);
					return LuaValue.varargsOf(stack.subList(stack.size() - count, stack.size()).toArray(new LuaValue[count]));
				} finally {
					stack = caller;
				}
			}
		});
	}

	public LuaType type(int index) {
		return LuaType.valueOf(value(index).typename().toUpperCase());
	}

	public String toString(int index) {
		return value(index).isstring() ? value(index).tojstring() : null;
	}

	public double toNumber(int index) {
		return value(index).todouble();
	}

	public int toInteger(int index) {
		return value(index).toint();
	}

	public boolean toBoolean(int index) {
		return value(index).toboolean();
	}

	public String checkString(int index) {
		return value(index).checkjstring();
	}

	public double checkNumber(int index) {
		return value(index).checkdouble();
	}

	public void checkType(int index, LuaType type) {
		if (type(index) != type) {
			throw new LuaError("bad argument #" + index + " (" + type.displayText() + " expected, got " + type(index).displayText() + ")");
		}
	}

	public void getField(int index, String key) {
		push(value(index).get(key));
	}

	public void rawGet(int index, int key) {
		push(table(index).rawget(key));
	}

	// Pops the value on the top and stores it under a free integer key of the table; nil gives -1.
	public int ref(int index) {
		LuaTable table = table(index).checktable();
		LuaValue value = popValue();
		if (value.isnil()) {
			return -1;
		}
		int key = 1;
		while (!table.rawget(key).isnil()) {
			key++;
		}
		table.rawset(key, value);
		return key;
	}

	public void unref(int index, int reference) {
		if (reference >= 0) {
			table(index).rawset(reference, LuaValue.NIL);
		}
	}

	// Pops a key and pushes the next key and value of the table; false, with nothing pushed, at the end.
	public boolean next(int index) {
		LuaTable table = value(index).checktable();
		Varargs next = table.next(popValue());
		if (next.arg1().isnil()) {
			return false;
		}
		push(next.arg1());
		push(next.arg(2));
		return true;
	}

	// Pops the function and its arguments, calls it and pushes nresults of its results.
	public void call(int nargs, int nresults) {
		// Lua errors leave here as LuaJ's LuaError, not as JNLua's LuaRuntimeException, and a
		// negative nresults such as MULTRET pushes no results instead of all of them.
		LuaValue[] args = new LuaValue[nargs];
		for (int i = nargs - 1; i >= 0; i--) {
			args[i] = popValue();
		}
		Varargs results = popValue().invoke(args);
		for (int i = 1; i <= nresults; i++) {
			push(results.arg(i));
		}
	}

	public void load(String chunk, String chunkName) {
		// A syntax error is thrown as LuaJ's LuaError, where JNLua throws LuaSyntaxException.
		push(globals.load(chunk, chunkName));
	}

	// Makes a table of the functions, the module's value for require, and leaves it on the stack.
	public void register(String moduleName, NamedJavaFunction[] functions) {
		LuaTable module = new LuaTable();
		for (NamedJavaFunction function : functions) {
			pushJavaFunction(function);
			module.set(function.getName(), popValue());
		}
		globals.get("package").get("loaded").set(moduleName, module);
		push(module);
	}
}
