// The start: runs an app's main.lua (-Dmain.lua=FILE, default example/main.lua) in the stand-in
// engine under Robolectric, and does the push service's part. mvn -q test -Dtest=SampleApp
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ansca.corona.CoronaActivity;
import com.gravitum.core.Analytics;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Each numbered step below drives the activity or the push side by hand and then idles the main
 * looper, so queued work runs in a fixed order.
 */
@RunWith(RobolectricTestRunner.class)
public class SampleApp {
	@Test
	public void run() throws Exception {
		// Sends Robolectric's captured Android log output to standard output, next to the printed
		// lines.
		ShadowLog.stream = System.out;
		Intent intent = new Intent().putExtra("main.lua", System.getProperty("main.lua", "example/main.lua"));
		// setup() creates, starts and resumes the activity, so main.lua has run by the next line.
		ActivityController<CoronaActivity> app = Robolectric.buildActivity(CoronaActivity.class, intent).setup();
		// Runs whatever is queued on the main looper so far, such as work main.lua posted.
		shadowOf(getMainLooper()).idle();

		// Delivered while the activity is resumed, so as a foreground message; the idle after it
		// runs what the delivery posted.
		Analytics.ReceivePushMessage(1, "News", "", "A message while the app is in front", new JSONObject("{\"level\":3}"));
		shadowOf(getMainLooper()).idle();
		// Pausing first makes the next message arrive in the background.
		app.pause();
		Analytics.ReceivePushMessage(2, "News", "", "A message in the background", new JSONObject());
		shadowOf(getMainLooper()).idle();
		app.resume();
		Analytics.LaunchPushMessage(3, "News", "", "A message that launched the app", new JSONObject());
		// Finishes the lifecycle, so the runtime listeners get onExiting and the listener list is
		// emptied.
		app.pause().stop().destroy();
	}
}
