/*
 * Exercises UpdateManager.checkUpdate against the server's /update answer. Setup inits, has the
 * server offer 2.0 to a game at 1.0, and puts the device on Wi-Fi. Tests then change minVersion,
 * latestVersion or the network before calling offer(), which waits for the request and for a new
 * dialog. The static flag Brasaria_IsUpdate is true while an offer is open and cleared when it
 * closes, and login waits on it. The exit callback only records UpdateExit, so reported shows when
 * the game was told to quit.
 */
package brasaria.android.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import brasaria.android.Brasaria_Stub_TestCase;
import brasaria.android.account.Brasaria_Authority_Account;
import brasaria.android.pay.Brasaria_Entry;
import brasaria.android.pay.Brasaria_GetResId;
import brasaria.android.pay.Brasaria_Statics;

public class UpdateManagerTest extends Brasaria_Stub_TestCase {

	private final UpdateManager.UpdateCallback exit = () -> reported.add("UpdateExit");

	@Before
	public void initWithAnUpdate() throws Exception {
		init();
		assertEquals("InitSuccess", nextReport());
		reported.clear();
		server.latestVersion = "2.0"; // the game is 1.0
		server.updateDescription = "<b>New maps</b>";
		server.updateFileSize = "12MB";
		wifi(true);
	}

	private void wifi(boolean on) {
		// The active network's type decides whether Update now asks for a confirm before starting
		// the download.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, on ? ConnectivityManager.TYPE_WIFI
						: ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The game's check; waits for its request to be answered */
	private void check() throws Exception {
		// Counting requests first lets the wait see this check's own request even after earlier
		// checks were answered.
		int asked = server.requests.size();
		new UpdateManager(activity, exit).checkUpdate(server.baseUrl() + "/update");
		assertTrue(idleUntil(() -> server.requests.size() > asked));
	}

	/** The game's check, and the update dialog it shows */
	private Dialog offer() throws Exception {
		// Comparing counts, not just taking the latest dialog, keeps an older offer from passing
		// as the new one.
		int shown = ShadowDialog.getShownDialogs().size();
		check();
		assertTrue(idleUntil(() -> ShadowDialog.getShownDialogs().size() > shown));
		assertTrue(Brasaria_Statics.Brasaria_IsUpdate);
		return ShadowDialog.getLatestDialog();
	}

	private void assertDownloadStarted() {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The download is opened as a VIEW intent on the server's /download URL.
		assertEquals(server.baseUrl() + "/download", intent.getDataString());
	}

	@Test
	public void optionalUpdateShowsTheOfferAndLaterClosesIt() throws Exception {
		Dialog d = offer();
		assertTrue(d.isShowing());
		assertEquals("Version 2.0, size 12MB", ((TextView) view(d, "version_size")).getText().toString());
		// The description's HTML tags are rendered away, and trim drops the whitespace around the
		// text.
		assertEquals("New maps", ((TextView) view(d, "toast_text")).getText().toString().trim());
		assertEquals(View.VISIBLE, view(d, "never_toast").getVisibility());

		view(d, "update_later").performClick();
		assertFalse(d.isShowing());
		// Later clears the update flag, and it neither starts the download nor calls the exit
		// callback.
		assertFalse(Brasaria_Statics.Brasaria_IsUpdate);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(reported.isEmpty());
	}

	@Test
	public void doNotShowAgainSkipsThatVersionOnly() throws Exception {
		Dialog d = offer();
		((CheckBox) view(d, "never_toast")).setChecked(true);
		view(d, "update_later").performClick();

		// With 2.0 skipped, this check still asks the server but shows no dialog. Raising the
		// latest version to 2.1 makes the next check offer again, for two shown dialogs in all.
		check();
		server.latestVersion = "2.1";
		d = offer();
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		assertEquals("Version 2.1, size 12MB", ((TextView) view(d, "version_size")).getText().toString());
	}

	@Test
	public void nowOpensTheDownloadAfterAConfirmOffWifi() throws Exception {
		Dialog d = offer();
		view(d, "update_now").performClick();
		assertFalse(d.isShowing());
		assertDownloadStarted();

		// Off Wi-Fi, Update now first shows an AlertDialog. Its negative button keeps the offer
		// open and starts nothing; its positive button closes the offer and starts the download.
		wifi(false);
		d = offer();
		view(d, "update_now").performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(d.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());

		view(d, "update_now").performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button's effects are seen only after the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());
		assertDownloadStarted();
	}

	@Test
	public void forcedUpdateOffersNowOrExitAndBothEndTheGame() throws Exception {
		// A minimum version above the game's 1.0 forces the update: Later becomes an exit button
		// and the don't-show-again box is hidden.
		server.minVersion = "1.5";
		Dialog d = offer();
		assertEquals(Brasaria_GetResId.GetString(activity, "brasaria_update_exit"),
				((TextView) view(d, "update_later")).getText().toString());
		assertEquals(View.GONE, view(d, "never_toast").getVisibility());

		view(d, "update_later").performClick();
		assertEquals("[UpdateExit]", reported.toString());
		assertNull(shadowOf(activity).getNextStartedActivity());

		wifi(false); // no confirm: a forced download starts at once
		view(d, "update_now").performClick();
		assertDownloadStarted();
		// The forced offer stays open after Exit, so Update now can still be pressed, and it also
		// calls the exit callback.
		assertEquals("[UpdateExit, UpdateExit]", reported.toString());
	}

	@Test
	public void otherCodeShowsNothing() throws Exception {
		// A latest version equal to the game's shows no dialog, yet the check still clears the
		// flag set here beforehand.
		server.latestVersion = "1.0";
		Brasaria_Statics.Brasaria_IsUpdate = true;
		new UpdateManager(activity, exit).checkUpdate(server.baseUrl() + "/update");
		assertTrue(idleUntil(() -> !Brasaria_Statics.Brasaria_IsUpdate));
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	@Test
	public void loginWaitsForTheUpdateDialogToClose() throws Exception {
		Dialog d = offer();
		// Login during an open offer shows nothing new. Only after Later closes the offer does the
		// account dialog appear, with the login-wait flag false.
		Brasaria_Entry.getInstance(activity).Brasaria_Login();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(d, ShadowDialog.getLatestDialog());

		view(d, "update_later").performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof Brasaria_Authority_Account);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(Brasaria_Statics.Brasaria_IsUpdate_Login);
	}
}
