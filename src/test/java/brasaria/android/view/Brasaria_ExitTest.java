/*
 * Checks the exit dialog and the generic tip dialog after init has reported success. Buttons are
 * found by resource name through Brasaria_GetResId. Channel events can be seen only as Robolectric
 * log lines under the tag "info", which channelGot scans. The reported list shows whether the game
 * received ExitGame.
 */
package brasaria.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import brasaria.android.Brasaria_Stub_TestCase;
import brasaria.android.pay.Brasaria_GetResId;

public class Brasaria_ExitTest extends Brasaria_Stub_TestCase {

	private Button button(Dialog dialog, String id) {
		return (Button) dialog.findViewById(Brasaria_GetResId.GetId(activity, id, "id"));
	}

	/** The channel hook (a stand-in) only logs its events */
	private boolean channelGot(String event) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("info")) {
			// The match is on the whole message text, so a change in the hook's log wording breaks
			// these checks.
			if (item.msg.equals("Channel_Spreads event == " + event)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void exitCancelOnlyClosesConfirmCallsTheChannelAndExitsTheGame() throws Exception {
		init();
		assertEquals("InitSuccess", nextReport());
		Brasaria_Exit exit = new Brasaria_Exit(activity, 0);
		exit.show();

		button(exit, "brasaria_exit_cancel_btn").performClick();
		assertFalse(exit.isShowing());
		assertFalse(channelGot("ExitConfirm"));
		// Cancel only dismisses: there is no channel event and no report beyond the init one.
		assertEquals("[InitSuccess]", reported.toString());

		exit.show();
		// Confirm both notifies the channel hook and reports ExitGame to the game.
		button(exit, "brasaria_exit_confirm_btn").performClick();
		assertFalse(exit.isShowing());
		assertTrue(channelGot("ExitConfirm"));
		assertEquals("[InitSuccess, ExitGame]", reported.toString());
	}

	@Test
	public void tipButtonsCloseItAndCallItsListenerBackDoesNot() throws Exception {
		init();
		assertEquals("InitSuccess", nextReport());
		final List<String> clicks = new ArrayList<String>();
		// The labels are passed confirm first, then cancel, then the message, as the assertions
		// below check.
		Brasaria_Tip tip = new Brasaria_Tip(activity, false, "Retry", "Later", "The network is slow", new Brasaria_Tip.OnTipClickListener() {
			public void onClickConfirm() { clicks.add("confirm"); }
			public void onClickCancel() { clicks.add("cancel"); }
		});
		tip.show();
		assertEquals(View.VISIBLE, button(tip, "brasaria_tip_cancel_btn").getVisibility());
		assertEquals("Later", button(tip, "brasaria_tip_cancel_btn").getText().toString());
		assertEquals("Retry", button(tip, "brasaria_tip_confirm_btn").getText().toString());

		// Back (a tracked key-up, which a dialog takes as Back) does not close it
		View decor = tip.getWindow().getDecorView();
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		decor.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, KeyEvent.FLAG_TRACKING));
		// The tip ignores Back: it stays open and calls neither listener method.
		assertTrue(tip.isShowing());
		assertTrue(clicks.isEmpty());

		button(tip, "brasaria_tip_cancel_btn").performClick();
		assertFalse(tip.isShowing());
		// The same tip can be shown again after a button has closed it.
		tip.show();
		button(tip, "brasaria_tip_confirm_btn").performClick();
		assertFalse(tip.isShowing());
		assertEquals("[cancel, confirm]", clicks.toString());
		// The tip's buttons reach only its own listener, and nothing is reported to the game.
		assertEquals("[InitSuccess]", reported.toString());
	}
}
