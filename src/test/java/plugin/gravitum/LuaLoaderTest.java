/*
 * Each test writes a main.lua into a fresh temporary folder, starts a CoronaActivity on it, and
 * takes the LuaState from the onLoaded callback. It then runs more Lua through run() and checks
 * the entries in the static Analytics.sent list. start() must come first in every test, because
 * run() needs L and the helpers read a list that start() emptied. Work the plug-in posts to the
 * main looper only runs once a test idles the looper.
 */
package plugin.gravitum;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.gravitum.core.Analytics;
import com.naef.jnlua.LuaState;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// Lua calls the plug-in through the stand-in engine as an app would; the tests read what reached Analytics.
@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
	/**
	 * Puts the plug-in in the global g, so later chunks passed to run() can use it.
	 */
	private static final String REQUIRE = "g = require 'plugin.gravitum'\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ActivityController<CoronaActivity> app;
	/**
	 * Set in onLoaded, before main.lua runs, and still set after the activity is destroyed, so a
	 * test can run Lua with no activity.
	 */
	private LuaState L;

	// Creates the activity, which runs mainLua as the app's main.lua.
	private void start(String mainLua) throws Exception {
		File file = folder.newFile("main.lua");
		Files.write(file.toPath(), mainLua.getBytes("UTF-8"));
		// The list is static and outlives each test, so it is emptied before main.lua can add to
		// it.
		Analytics.sent.clear();
		// The listener must be added before the activity is built, because onCreate calls onLoaded
		// only on listeners already in the list.
		CoronaEnvironment.addRuntimeListener(new CoronaRuntimeListener() {
			@Override
			public void onLoaded(CoronaRuntime runtime) {
				L = runtime.getLuaState();
			}

			@Override
			public void onStarted(CoronaRuntime runtime) {
			}

			@Override
			public void onSuspended(CoronaRuntime runtime) {
			}

			@Override
			public void onResumed(CoronaRuntime runtime) {
			}

			@Override
			public void onExiting(CoronaRuntime runtime) {
			}
		});
		// An error raised by main.lua, such as a failed assert, surfaces from setup() and fails
		// the test.
		app = Robolectric.buildActivity(CoronaActivity.class, new Intent().putExtra("main.lua", file.getPath())).setup();
	}

	// The engine unloads the runtime, so no listener or session outlives the test.
	@After
	public void destroy() {
		// Some tests have already destroyed the activity, which clears the current one, so it is
		// destroyed only once.
		if (CoronaEnvironment.getCoronaActivity() != null) {
			app.destroy();
		}
	}

	// Runs more Lua later, as an app's event handler would.
	private void run(String lua) {
		// A Lua error raised by the chunk propagates out of call and fails the test; the name
		// "=test" labels its messages.
		L.load(lua, "=test");
		L.call(0, 0);
	}

	// What was sent, each entry as text.
	private static List<String> sent() {
		List<String> sent = new ArrayList<String>();
		for (Object[] entry : Analytics.sent) {
			// deepToString prints an entry by content, e.g. "[event, level_start]", so whole lists
			// compare as text.
			sent.add(Arrays.deepToString(entry));
		}
		return sent;
	}

	private static Object[] last() {
		// Throws if nothing was sent.
		return Analytics.sent.get(Analytics.sent.size() - 1);
	}

	@Test
	public void requireGivesAllFunctions() throws Exception {
		start(REQUIRE + "for _, name in ipairs{'init', 'show', 'sendEvent', 'sendPurchaseEvent', 'startSession', 'endSession',"
				+ " 'SetUserId', 'SetUserName', 'SetFacebookId', 'SetDevicePushToken', 'SetUserGender', 'SetUserBirthday',"
				+ " 'SetCustomFields'} do assert(type(g[name]) == 'function', name) end");
	}

	@Test
	public void initHandsOnKeysAndStartsSession() throws Exception {
		start("");
		// main.lua is empty, so init's entry is the first one and session start the second.
		run(REQUIRE + "g.init('token', 'secret', 'sender', function() end)");
		// subList(1, 5) drops the entry's name, "init", leaving activity, token, secret and sender
		// in the order passed.
		assertEquals(Arrays.asList(CoronaEnvironment.getCoronaActivity(), "token", "secret", "sender"), Arrays.asList(Analytics.sent.get(0)).subList(1, 5));
		assertEquals("[session start]", sent().get(1));
	}

	@Test
	public void initErrors() throws Exception {
		start("");
		// A table as the token must raise, which pcall catches.
		run(REQUIRE + "assert(not pcall(g.init, {}, 's', 'x', function() end))");
		// Without a listener, init must neither raise nor send anything.
		run("g.init('t', 's', 'x')");
		assertEquals(Arrays.asList(), sent());
	}

	@Test
	public void sessionsFromLua() throws Exception {
		start(REQUIRE);
		// The expected session end shows that a session is already on after start(REQUIRE).
		run("g.endSession()");
		assertEquals("[session end]", Arrays.deepToString(last()));
		run("g.startSession()");
		assertEquals("[session start]", Arrays.deepToString(last()));
	}

	@Test
	public void withoutActivityNothingHappens() throws Exception {
		start(REQUIRE);
		// Destroying clears the current activity while L stays usable.
		app.pause().stop().destroy();
		// Drops the session end that destroying sent.
		Analytics.sent.clear();
		run("g.startSession() g.show()");
		assertEquals(Arrays.asList(), sent());
	}

	@Test
	public void lifecycleStartsAndEndsSessions() throws Exception {
		start(REQUIRE);
		app.pause();
		app.resume();
		app.destroy();
		// start(REQUIRE) gives the first start, pause the end, resume a new start and destroy the
		// last end.
		assertEquals(Arrays.asList("[session start]", "[session end]", "[session start]", "[session end]"), sent());
	}

	@Test
	public void eventsAndPurchases() throws Exception {
		start(REQUIRE);
		Analytics.sent.clear();
		// Only the first call is expected to send: sendEvent with no name and a purchase with no
		// currency send nothing.
		run("g.sendEvent('level_start') g.sendEvent() g.sendPurchaseEvent('gems', 4.99)");
		assertEquals(Arrays.asList("[event, level_start]"), sent());
		run("g.sendEvent('level_end', {level = 3, won = true, hero = 'knight'})");
		// The table arrives as a Map whose Lua numbers are Doubles, so level is 3.0.
		Map<?, ?> data = (Map<?, ?>) last()[2];
		assertEquals(3.0, data.get("level"));
		assertEquals(true, data.get("won"));
		assertEquals("knight", data.get("hero"));
		run("g.sendPurchaseEvent('gems', 4.99, 'USD')");
		// The amount is expected as the Float 4.99f, not the Double that Lua passes.
		assertEquals(Arrays.asList("purchase", "gems", 4.99f, "USD"), Arrays.asList(last()));
	}

	@Test
	public void userProfile() throws Exception {
		start(REQUIRE);
		Analytics.sent.clear();
		run("g.SetUserId('u1') g.SetUserName('Ann') g.SetFacebookId('fb1') g.SetDevicePushToken('pt1')"
				+ " g.SetUserGender('Male') g.SetUserGender('female') g.SetUserGender('other')"
				+ " g.SetCustomFields({vip = true, coins = 5, clan = 'red'})");
		// 'Male' gives 1 and 'female' 2, 'other' sends nothing, and the custom field coins arrives
		// as 5.0.
		assertEquals(Arrays.asList("[user id, u1]", "[user name, Ann]", "[facebook id, fb1]", "[push token, pt1]",
				"[gender, 1]", "[gender, 2]", "[custom fields, {coins=5.0, clan=red, vip=true}]"), sent());
	}

	@Test
	public void birthdayMonthCountsFromOne() throws Exception {
		start(REQUIRE);
		run("g.SetUserBirthday(28, 11, 2013)");
		// Lua's month 11 is November, which GregorianCalendar numbers 10.
		assertEquals(new GregorianCalendar(2013, 10, 28).getTime(), last()[1]);
		run("g.SetUserBirthday(31, 2, 2013)");
		// The day is not checked: 31 February 2013 runs 3 days past that February's 28, so it
		// becomes 3 March, calendar month 2.
		assertEquals(new GregorianCalendar(2013, 2, 3).getTime(), last()[1]);
	}

	@Test
	public void foregroundPushesCallListenerEveryTime() throws Exception {
		// The listener is set in main.lua, so both foreground messages must reach it.
		start(REQUIRE + "g.init('t', 's', 'x', function() g.sendEvent('push') end)");
		Analytics.sent.clear();
		Analytics.ReceivePushMessage(1, "a", "", "one", new JSONObject());
		Analytics.ReceivePushMessage(2, "b", "", "two", new JSONObject());
		// Runs what the deliveries posted to the main looper before anything is checked.
		shadowOf(getMainLooper()).idle();
		app.pause();
		// The pause ended the session, so this message arrives as a background one and is expected
		// not to reach the listener.
		Analytics.ReceivePushMessage(3, "c", "", "background", new JSONObject());
		shadowOf(getMainLooper()).idle();
		assertEquals(Arrays.asList("[event, push]", "[event, push]", "[session end]"), sent());
	}

	// show() and the web view it builds on the UI thread raise nothing.
	@Test
	public void showBuildsWebView() throws Exception {
		start(REQUIRE);
		run("g.show()");
		// Runs the UI-thread work that show() posted, so an error while building the web view
		// surfaces inside the test.
		shadowOf(getMainLooper()).idle();
	}
}
