/*
 * Bridges a Corona Lua app to the static Analytics library and its push-message callbacks. When
 * Lua loads the plugin, invoke registers thirteen named functions under the library name it is
 * given, and each wrapper forwards to a method that reads arguments from the Lua stack and calls
 * one Analytics method. The runtime lifecycle callbacks open the analytics session on start and
 * resume and close it on suspend and exit. init keeps a Lua function in the registry and a task
 * dispatcher, which a foreground push later uses to call that function on the Corona thread.
 * Several methods catch and print argument errors, so bad input from Lua is dropped without a Lua
 * error.
 */
package plugin.gravitum;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ansca.corona.ApplicationContextProvider;
import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.gravitum.core.Analytics;
import com.gravitum.messaging.ILaunchedPushMessageListener;
import com.gravitum.messaging.IReceivedPushMessageListener;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.json.JSONObject;

public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
/**
 * Registry reference to a Lua listener, or REFNIL when none is held; init sets it only when
 * argument 1 is a listener for EVENT_NAME, and onExiting releases it.
 */
private int fListener;

// This corresponds to the event name, e.g. [Lua] event.name
private static final String EVENT_NAME = "plugingravitumevent";
private String publisherId;
private Boolean checkSurveyBB = false;

@SuppressWarnings("unused")
public LuaLoader() {
    fListener = CoronaLua.REFNIL;
    // Registering here is what makes the onStarted, onSuspended, onResumed and onExiting callbacks
    // below reach this object.
    CoronaEnvironment.addRuntimeListener(this);
}

private class InitWrapper implements NamedJavaFunction {
	@Override
	public String getName() {
		return "init";
	}

	@Override
	public int invoke(LuaState L) {
		return init(L);
	}
}

private class ShowWrapper implements NamedJavaFunction {
	@Override
	public String getName() {
		return "show";
	}

	@Override
	public int invoke(LuaState L) {
		return show(L);
	}
}

private class SendEventWrapper implements NamedJavaFunction {
	@Override
	public String getName() {
		return "sendEvent";
	}

	@Override
	public int invoke(LuaState L) {
		return sendEvent(L);
	}
}

private class SendPurchaseEventWrapper implements NamedJavaFunction {
	@Override
	public String getName() {
		return "sendPurchaseEvent";
	}

	@Override
	public int invoke(LuaState L) {
		return sendPurchaseEvent(L);
	}
}

private class StartSessionWrapper implements NamedJavaFunction {
	@Override
	public String getName() {
		return "startSession";
	}

	@Override
	public int invoke(LuaState L) {
		return startSession(L);
	}
}

private class EndSessionWrapper implements NamedJavaFunction {
	@Override
	public String getName() {
		return "endSession";
	}

	@Override
	public int invoke(LuaState L) {
		return endSession(L);
	}
}

private class SetUserIdWrapper implements NamedJavaFunction {
	@Override
	public String getName() {
		return "SetUserId";
	}

	@Override
	public int invoke(LuaState L) {
		return SetUserId(L);
	}
}

private class SetUserNameWrapper implements NamedJavaFunction {
	@Override
	public String getName() {
		return "SetUserName";
	}

	@Override
	public int invoke(LuaState L) {
		return SetUserName(L);
	}
}

private class SetFacebookIdWrapper implements NamedJavaFunction {
	@Override
	public String getName() {
		return "SetFacebookId";
	}

	@Override
	public int invoke(LuaState L) {
		return SetFacebookId(L);
	}
}

private class SetDevicePushTokenWrapper implements NamedJavaFunction {
	@Override
	public String getName() {
		return "SetDevicePushToken";
	}

	@Override
	public int invoke(LuaState L) {
		return SetDevicePushToken(L);
	}
}

private class SetUserGenderWrapper implements NamedJavaFunction {
	@Override
	public String getName() {
		return "SetUserGender";
	}

	@Override
	public int invoke(LuaState L) {
		return SetUserGender(L);
	}
}

private class SetUserBirthdayWrapper implements NamedJavaFunction {
	@Override
	public String getName() {
		return "SetUserBirthday";
	}

	@Override
	public int invoke(LuaState L) {
		return SetUserBirthday(L);
	}
}

private class SetCustomFieldsWrapper implements NamedJavaFunction {
	@Override
	public String getName() {
		return "SetCustomFields";
	}

	@Override
	public int invoke(LuaState L) {
		return SetCustomFields(L);
	}
}

@Override
public int invoke(LuaState L) {
    NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
            new InitWrapper(),
            new ShowWrapper(),
            new SendEventWrapper(),
            new SendPurchaseEventWrapper(),
            new StartSessionWrapper(),
            new EndSessionWrapper(),
            new SetUserIdWrapper(),
            new SetUserNameWrapper(),
            new SetDevicePushTokenWrapper(),
            new SetFacebookIdWrapper(),
            new SetUserBirthdayWrapper(),
            new SetUserGenderWrapper(),
            new SetCustomFieldsWrapper(),
    };

    // Argument 1 is the library name passed by require; register builds a table of the functions
    // above under that name and leaves it on the stack, which the return of 1 hands back to Lua.
    String libName = L.toString( 1 );
    L.register(libName, luaFunctions);

    return 1;
}

@Override
public void onLoaded(CoronaRuntime runtime) {
}

/**
 * Called when the Corona runtime has started.
 * @param runtime Reference to the CoronaRuntime object that has just been started.
 */
@Override
public void onStarted(CoronaRuntime runtime) {
	Analytics.SessionStart();
}

/**
 * Called when the Corona runtime has been suspended such as after the home
 * button has been pressed.
 * @param runtime Reference to the CoronaRuntime object that has been suspended.
 */
@Override
public void onSuspended(CoronaRuntime runtime) {
	// Suspend closes the session and resume opens a new one, so each trip to the background yields
	// one session end and one session start.
	Analytics.SessionEnd();
}

/**
 * Called when the Corona runtime has been resumed after having been suspended.
 * @param runtime Reference to the CoronaRuntime object that has been resumed.
 */
@Override
public void onResumed(CoronaRuntime runtime) {
	Analytics.SessionStart();
}

/**
 * Called when the Corona runtime is being unloaded.
 * @param runtime Reference to the CoronaRuntime object that is being unloaded.
 */
@Override
public void onExiting(CoronaRuntime runtime) {
	Analytics.SessionEnd();

    // Remove the Lua listener reference.
    CoronaLua.deleteRef(runtime.getLuaState(), fListener);
    // Resetting to REFNIL leaves the field in the same empty state the constructor gives it.
    fListener = CoronaLua.REFNIL;
}

// [Lua] init(apptoken, appsecret, appsenderid, function)
public int init(LuaState L) {
	int listenerIndex = 1;
	// checkString raises a Lua error when an argument is missing or not a string; these three
	// calls sit outside any try, so that error reaches the Lua caller.
	String apptoken = L.checkString(1);
	String appsecret = L.checkString(2);
	String appsenderid = L.checkString(3);

	final int luaFunctionStackIndex = 4;

	// If argument 4 is not a function, init prints the error and returns before any listener or
	// Analytics.Init call, so nothing is set up.
	try {
		L.checkType(luaFunctionStackIndex, LuaType.FUNCTION);
	} catch (Exception ex) {
		ex.printStackTrace();
		return 0;
	}

	// Keep a reference of the Lua function; it is called when a push message arrives while the app is in the foreground.
	L.pushValue(luaFunctionStackIndex);  // Duplicate the Lua function at the given index onto the stack.
	// The registry key stays valid while the Lua state lives, which lets the callback below find
	// the function long after init has returned.
	final int luaFunctionReferenceKey = L.ref(LuaState.REGISTRYINDEX); // Pop function from stack and get a reference to it.

	// The dispatcher is built from this call's LuaState so that later work queued from another
	// thread runs against this runtime.
	final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);

	if (CoronaLua.isListener(L, listenerIndex, EVENT_NAME)) {
		fListener = CoronaLua.newRef(L, listenerIndex);
	}

	Analytics.SetReceivedPushListener(new IReceivedPushMessageListener() {
		@Override
		public void onReceived(final int id, String title, String subTitle, String message, boolean foreground, JSONObject jsonObject) {
			System.out.println("PUSH NOTIFICATION RECEIVED");
			Log.d("Gravitum", "!!!PUSH RECEIVED!!!" + Integer.toString(id) + "|" + title + "|" + message + "|" + Boolean.toString(foreground) + "|" + jsonObject.toString());

			// Only foreground pushes reach Lua; background pushes are just logged above.
			if (foreground) {
				CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						CoronaRuntimeTask task = new CoronaRuntimeTask() {
							@Override
							public void executeUsing(CoronaRuntime runtime) {
								try {
									// Fetch the Lua function stored in the registry.
									LuaState luaState = runtime.getLuaState();
									// Push the stored function, then call(0, 0) pops it with no
									// arguments and discards any results. The reference stays, so
									// every foreground push calls the function.
									luaState.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKey);

									// Call the Corona listener function.
									luaState.call(0, 0);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						};
						// send queues the task for the Corona runtime thread, the only place the
						// LuaState is touched here.
						dispatcher.send(task);
					}
				});
			}
		}
	});

	// Pushes that launch the app are only printed; nothing is passed to Lua for them.
	Analytics.SetLaunchPushListener(new ILaunchedPushMessageListener() {
		@Override
		public  void onLaunched(final int id, String title, String subTitle, String message, JSONObject jsonObject) {
			System.out.println("PUSH NOTIFICATION LAUNCHED");
		}
	});

	ApplicationContextProvider.getApplicationContext();
	CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
	Analytics.Init(activity, apptoken, appsecret,  appsenderid);
	// A session is opened right after Init, in addition to the one onStarted opens.
	Analytics.SessionStart();

	return 0;
}

// [Lua] show()
public int show(LuaState L) {
	CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
	// Without an activity there is nothing to build the WebView on, so the call does nothing.
	if (activity == null) {
		return 0;
	}

	activity.runOnUiThread(new Runnable() {
		@Override
		public void run() {
			// The activity is fetched again because it may be gone by the time the posted Runnable
			// runs on the UI thread.
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) {
				return;
			}

			WebView webView = new WebView(activity);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Returning false lets the WebView load every URL itself instead of handing it
					// to the host app.
					return false;
				}
			});
		}
	});

	return 0;
}

public int SetUserBirthday(LuaState L) {
	try {
		// Arguments are day, month from 1 to 12 and year, in that order; the casts drop any
		// fraction, so 3.9 becomes 3.
		int dd = (int)L.checkNumber(1);
		int MM = (int)L.checkNumber(2);
		int yyyy = (int)L.checkNumber(3);
		// This fixed date only sets up the calendar; the set call below replaces year, month and
		// day.
		Calendar birth = new GregorianCalendar(2013,10,28);
		// MM counts from 1 and Calendar months from 0, so (28, 11, 2013) gives 28 November 2013. The
		// calendar is lenient, so day 31 of month 2 rolls into March. The time of day stays at
		// midnight, as set by the constructor.
		birth.set(yyyy, MM - 1, dd);
		Analytics.SetUserBirthday(new Date(birth.getTimeInMillis()));
	} catch (Exception ex){
		ex.printStackTrace();
	}

	return 0;
}

public int SetCustomFields(LuaState luaState) {
	try {
		// The table must be argument 1; checkType throws otherwise, and the catch below drops the
		// call.
		final int luaTableStackIndex = 1;
		luaState.checkType(luaTableStackIndex, LuaType.TABLE);
		HashMap<String, Object> data = new HashMap<String, Object>();

		System.out.println("printTable()");
		System.out.println("{");
		// pushNil starts the traversal: each next pushes a key and value, and pop(1) at the end of
		// the loop removes the value so the key stays for the next call.
		luaState.pushNil();
		while (luaState.next(luaTableStackIndex)) {
			String keyName = null;
			// Only string and number keys are kept; entries under any other key type are skipped.
			LuaType luaType = luaState.type(-2);
			switch (luaType) {
				case STRING: {
					keyName = luaState.toString(-2);
					break;
				}
				case NUMBER: {
					// toInteger reads the number key without the in-place conversion that toString
					// does in Lua, which would break next; key 3 is stored as "3".
					keyName = Integer.toString(luaState.toInteger(-2));
					break;
				}
			}
			if (keyName != null) {
				String valueString;
				luaType = luaState.type(-1);
				switch (luaType) {
					case STRING:
						valueString = luaState.toString(-1);
						break;
					case NUMBER:
						// Every value in this map is a string, so the number 5 is stored as "5.0"
						// rather than as a number.
						valueString = Double.toString(luaState.toNumber(-1));
						break;
					case BOOLEAN:
						valueString = Boolean.toString(luaState.toBoolean(-1));
						break;
					default:
						// Tables, functions and other types are recorded by their type's display
						// text, not their contents.
						valueString = luaType.displayText();
						break;
				}
				if (valueString == null) {
					valueString = "";
				}

				System.out.println("   [" + keyName + "] = " + valueString);
				data.put(keyName, valueString);
			}
			luaState.pop(1);
		}
		System.out.println("}");

		Analytics.SetCustomFields(data);
	} catch (Exception ex){
		ex.printStackTrace();
	}

	return 0;
}

public int SetUserGender(LuaState L) {
	try {
		String gender = L.checkString(1);

		// Matching ignores case, so "MALE" gives 1 and "Female" gives 2; any other string sends
		// nothing.
		if (gender.equalsIgnoreCase("male")){
			Analytics.SetUserGender(1);
		}else if (gender.equalsIgnoreCase("female")){
			Analytics.SetUserGender(2);
		}
	} catch (Exception ex){
		ex.printStackTrace();
	}

	return 0;
}

public int SetDevicePushToken(LuaState L) {
	try {
		String token = L.checkString(1);
		Analytics.SetDevicePushToken(token);
	} catch (Exception ex){
		ex.printStackTrace();
	}

	return 0;
}

public int SetFacebookId(LuaState L) {
	try {
		String facebookId = L.checkString(1);
		Analytics.SetFacebookId(facebookId);
	} catch (Exception ex){
		ex.printStackTrace();
	}

	return 0;
}

public int SetUserName(LuaState L) {
	try {
		String userName = L.checkString(1);
		Analytics.SetUserName(userName);
	} catch (Exception ex){
		ex.printStackTrace();
	}

	return 0;
}

public int SetUserId(LuaState L) {
	try {
		String userId = L.checkString(1);
		Analytics.SetUserId(userId);
	} catch (Exception ex){
		ex.printStackTrace();
	}

	return 0;
}

public int endSession(LuaState L) {
	CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
	// With no activity the session call is skipped and nothing is reported to Lua.
	if (activity == null) {
		return 0;
	}

	Analytics.SessionEnd();

	return 0;
}

public int startSession(LuaState L) {
	CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
	if (activity == null) {
		return 0;
	}

	Analytics.SessionStart();

	return 0;
}

public int sendPurchaseEvent(LuaState L) {
	int nargs = L.getTop();
	// Exactly three arguments are required; with any other count the call does nothing.
	if (nargs == 3) {
		try {
			String eventText = L.checkString(1);
			// The number is narrowed to float, so a price such as 0.99 is passed as the nearest
			// float value.
			Float eventNum = (float)L.checkNumber(2);
			String eventText2 = L.checkString(3);
			Analytics.SendPurchaseEvent(eventText, eventNum, eventText2);
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}

	return 0;
}

public int sendEvent(LuaState luaState) {
	try {
		// One argument sends a bare event; with any other count argument 2 must be a table, so
		// sendEvent("x", nil) throws in checkType and is dropped by the catch.
		if (luaState.getTop() == 1) {
			// Event without data
			String eventText = luaState.checkString(1);
			Analytics.SendEvent(eventText);
		}else{
			final int luaTableStackIndex = 2;
			luaState.checkType(luaTableStackIndex, LuaType.TABLE);
			String eventText = luaState.checkString(1);
			HashMap<String, Object> data = new HashMap<String, Object>();

			System.out.println("printTable()");
			System.out.println("{");
			luaState.pushNil();
			while (luaState.next(luaTableStackIndex)) {
				String keyName = null;
				LuaType luaType = luaState.type(-2);
				switch (luaType) {
					case STRING: {
						keyName = luaState.toString(-2);
						break;
					}
					case NUMBER: {
						keyName = Integer.toString(luaState.toInteger(-2));
						break;
					}
				}
				if (keyName != null) {
					String valueString;
					luaType = luaState.type(-1);
					switch (luaType) {
						case STRING:
							valueString = luaState.toString(-1);
							data.put(keyName, valueString);
							break;
						case NUMBER:
							valueString = Double.toString(luaState.toNumber(-1));
							// Unlike SetCustomFields, numbers go in as Double and booleans as
							// Boolean; only strings and other types' display text go in as
							// strings.
							data.put(keyName, luaState.toNumber(-1));
							break;
						case BOOLEAN:
							valueString = Boolean.toString(luaState.toBoolean(-1));
							data.put(keyName, luaState.toBoolean(-1));
							break;
						default:
							valueString = luaType.displayText();
							data.put(keyName, valueString);
							break;
					}
					if (valueString == null) {
						valueString = "";
					}

					// valueString is kept only for this printed line; the map already holds the
					// typed value.
					System.out.println("   [" + keyName + "] = " + valueString);
				}
				luaState.pop(1);
			}
			System.out.println("}");

			Analytics.SendEvent(eventText, data);
		}
	} catch (Exception ex){
		ex.printStackTrace();
	}

	return 0;
}
}
