/*
 * Robolectric test that runs the example end to end. It starts Brasaria_Stub_Server from the same
 * brasaria_config.properties asset the SDK reads and builds the launcher activity. It then
 * advances the main looper past the splash and builds whatever activity the splash started, using
 * that intent. The server is stopped in finally, so a failing step does not leave it running.
 */
package brasaria.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import brasaria.android.logo.Brasaria_LogoScreen_Activity;
import brasaria.stubs.Brasaria_Stub_Server;

/**
 * Runs the example (mvn -q test -Dtest=Brasaria_Example_Start): starts the stand-in server, then, as
 * Android would, launches the SDK's launcher activity under Robolectric. After the splash it starts the
 * example game, which initialises the SDK and logs in; this prints which dialog is then showing.
 */
@RunWith(RobolectricTestRunner.class)
public class Brasaria_Example_Start {

	@Test
	public void start() throws Exception {
		Brasaria_Stub_Server server = Brasaria_Stub_Server.forConfig(
				RuntimeEnvironment.getApplication().getAssets().open("brasaria_config.properties")).start();
		try {
			Activity logo = Robolectric.buildActivity(Brasaria_LogoScreen_Activity.class).setup().get();
			System.out.println("[start] showing the splash " + logo.getClass().getName());
			// Advances the main looper's clock by 3000 ms so that delayed work posted by the
			// splash runs. If nothing was started by then, getNextStartedActivity returns null and
			// the next line throws.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
			Intent intent = shadowOf(logo).getNextStartedActivity();
			System.out.println("[start] the splash starts " + intent.getComponent().getClassName());
			Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.setup();
			Dialog dialog = null;
			// Init sends its request on its own thread, so the loop sleeps and drains the main
			// looper up to 500 times, about 10 s in all. It stops at the first dialog that is
			// showing.
			for (int i = 0; i < 500 && (dialog == null || !dialog.isShowing()); i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
				dialog = ShadowDialog.getLatestDialog();
			}
			System.out.println("[start] showing " + (dialog == null ? "no dialog" : dialog.getClass().getName()));
		} finally {
			server.stop();
		}
	}
}
