/*
 * Checks the SDK's init handshake against the test server. init() sends a request, and the outcome
 * comes back as a string in the reported list, which nextReport() reads. A successful answer is
 * copied into the model singleton's NetInitData. Each test changes the server's fields before
 * calling init(), so the same call ends in success, a refused answer, an unreachable host or an
 * exit tip.
 */
package brasaria.android.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import brasaria.android.Brasaria_Stub_TestCase;
import brasaria.android.info.NetInitData;
import brasaria.android.view.Brasaria_Tip;

public class Brasaria_EntryTest extends Brasaria_Stub_TestCase {

	@Test
	public void initAgainstTheServerFillsNetInitDataAndReportsSuccess() throws Exception {
		init();
		assertEquals("InitSuccess", nextReport());

		// This is read after InitSuccess was reported, so its fields hold the server's answer to
		// the init() just above.
		NetInitData data = Brasaria_Entry_Model.getInstance().netInitData;
		assertEquals(server.baseUrl(), data.getUser_url());
		assertEquals(server.baseUrl() + "/heartbeat", data.getHeartbeat_url());
		assertEquals(server.heartbeatInterval, data.getHeartbeat_time());
		assertEquals(server.mobileSwitch, data.getMobileSwitch());
		// the request carried the config's ids and the app's version
		JSONObject request = server.requests.get(server.requests.size() - 1);
		assertEquals("1", request.getString("serviceId"));
		assertEquals("01", request.getString("localeId"));
		assertEquals("1.0", request.getString("gameVersion"));
		assertEquals("0", request.getString("type"));
		// Init must also leave a MAC entry in the static phone-info map that IsNull does not flag.
		assertFalse(Brasaria_Statics.IsNull(Brasaria_Statics.mMapPhoneInfo.get("p_info_mac")));
	}

	@Test
	public void initRefusedOrUnreachableReportsFail() throws Exception {
		// With no accepted service ids, the server turns down the config's id "1", and the test
		// expects that refusal to surface as InitFail 1001.
		server.serviceIds.clear();
		init();
		assertEquals("InitFail 1001", nextReport());

		// Once the server is stopped the request cannot connect, and the same InitFail report
		// carries -3 instead.
		server.stop();
		init();
		assertEquals("InitFail -3", nextReport());
	}

	@Test
	public void exitTipShowsTheServerTextAndItsConfirmExitsTheGame() throws Exception {
		server.exitTip = "Closed for maintenance until 18:00";
		init();
		// The tip appears only after the answer is handled, so the test idles until the latest
		// dialog is a Brasaria_Tip instead of checking at once.
		assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() instanceof Brasaria_Tip));
		Brasaria_Tip tip = (Brasaria_Tip) ShadowDialog.getLatestDialog();
		assertTrue(tip.isShowing());
		assertEquals(server.exitTip, ((TextView) tip.findViewById(
				Brasaria_GetResId.GetId(activity, "brasaria_tip_msg", "id"))).getText().toString());
		assertEquals(View.GONE, tip.findViewById(
				Brasaria_GetResId.GetId(activity, "brasaria_tip_cancel_btn", "id")).getVisibility());
		// While the exit tip is up, init reports nothing; the only report comes from its confirm
		// button.
		assertTrue(reported.isEmpty());

		tip.findViewById(Brasaria_GetResId.GetId(activity, "brasaria_tip_confirm_btn", "id")).performClick();
		assertEquals("[ExitGame]", reported.toString());
		assertFalse(tip.isShowing());
	}
}
