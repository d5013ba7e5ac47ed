/*
 * Drives the payment dialog after a real init and quick login. pay() opens Brasaria_GW_ShowDialog
 * and digs out its WebView and that WebView's client. The tests then fake page loads by calling
 * onPageFinished or onReceivedError on the client, passing the loaded URL plus a suffix. The
 * dialog picks its result from the page and event parameters of that URL and hands it to
 * payResult. Setup must run init, then login, then clear reported, so each test sees only payment
 * reports.
 */
package brasaria.android.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import brasaria.android.Brasaria_Stub_TestCase;
import brasaria.android.account.Brasaria_Account_Interface;
import brasaria.android.callback.Brasaria_PaymentCallBack;
import brasaria.android.info.ChargeInfo;
import brasaria.android.pay.gw.Brasaria_GW_ShowDialog;
import brasaria.tools.android.secret.DK_CreateSecret;

public class Brasaria_GW_ShowDialogTest extends Brasaria_Stub_TestCase {

	/**
	 * Each callback flattens its arguments into one string so whole results can be compared; for
	 * example, success 101 for order o1 and prop p1 becomes "PaymentSuccess 101 o1 p1".
	 */
	private final Brasaria_PaymentCallBack payResult = new Brasaria_PaymentCallBack() {
		public void Brasaria_PaymentSuccess(int code, String orderId, String propId) { reported.add("PaymentSuccess " + code + " " + orderId + " " + propId); }
		public void Brasaria_PaymentFail(int code, String orderId, String propId) { reported.add("PaymentFail " + code + " " + orderId + " " + propId); }
		public void Brasaria_OrderSuccess(int code, String orderId, String propId) { reported.add("OrderSuccess " + code + " " + orderId + " " + propId); }
	};
	private Brasaria_GW_ShowDialog dialog;
	private WebView webView;
	private WebViewClient page;

	@Before
	public void initAndLogIn() throws Exception {
		init();
		assertEquals("InitSuccess", nextReport());
		Brasaria_Account_Interface.Brasaria_Quicklogin();
		assertTrue(nextReport().startsWith("LoginSuccess"));
		reported.clear();
	}

	/** The game pays for prop p1 with its order o1; keeps the dialog, its WebView and the page's client */
	private void pay() {
		Brasaria_Entry.getInstance(activity).Brasaria_Pay(new ChargeInfo("p1", "o1"), payResult);
		dialog = (Brasaria_GW_ShowDialog) ShadowDialog.getLatestDialog();
		// The WebView is the first child of the first child of the content frame, so this cast
		// depends on the dialog's view layout.
		webView = (WebView) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		page = shadowOf(webView).getWebViewClient();
	}

	/** Pays, lets the billing page finish loading at url + suffix, and returns what the game then receives */
	private String payAndFinish(String suffix) throws Exception {
		pay();
		reported.clear();
		// Appending the suffix to the last loaded URL mimics the billing page moving to a result
		// page while keeping the charge's query parameters.
		page.onPageFinished(webView, shadowOf(webView).getLastLoadedUrl() + suffix);
		// This waits for the first report, and the dialog must already be closed by then.
		idleUntil(() -> !reported.isEmpty());
		assertFalse(dialog.isShowing());
		// Joining with commas turns a single result into a plain string, and any extra report
		// shows up in the comparison.
		return String.join(",", reported);
	}

	@Test
	public void payOpensTheBillingPageOfTheChargeAndBackReportsTheOrder() throws Exception {
		pay();
		assertTrue(dialog.isShowing());
		// The billing URL carries the prop, the order and the logged-in user's token, in that
		// order.
		assertEquals(server.baseUrl() + "/billing?propId=p1&orderId=o1&tokenId="
				+ Brasaria_Entry_Model.getInstance().userInfo.getUserToken(), shadowOf(webView).getLastLoadedUrl());
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(dialog.isShowing());
		assertEquals("[OrderSuccess 104 o1 p1]", reported.toString());
	}

	@Test
	public void eachPageClosesWithItsResult() throws Exception {
		// Each call opens a fresh dialog, and event=close ends it. The page name picks the code:
		// success gives 101, fail 102, index 103, and ordersuccess or any other page 104.
		assertEquals("PaymentSuccess 101 o1 p1", payAndFinish("&page=success&event=close"));
		assertEquals("PaymentFail 102 o1 p1", payAndFinish("&page=fail&event=close"));
		assertEquals("PaymentFail 103 o1 p1", payAndFinish("&page=index&event=close"));
		assertEquals("OrderSuccess 104 o1 p1", payAndFinish("&page=ordersuccess&event=close"));
		assertEquals("OrderSuccess 104 o1 p1", payAndFinish("&page=other&event=close"));

		// Back closes with the result of the last page loaded
		pay();
		// Without event=close the page only records its result, and the dialog stays open until
		// Back.
		page.onPageFinished(webView, shadowOf(webView).getLastLoadedUrl() + "&page=success");
		assertTrue(dialog.isShowing());
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(dialog.isShowing());
		assertEquals("PaymentSuccess 101 o1 p1", reported.get(reported.size() - 1));

		// a load error closes the dialog, shows its description and fails with 300
		pay();
		reported.clear();
		// The description text, not the -2 code, is what the toast later shows, while the game
		// gets 300.
		page.onReceivedError(webView, -2, "host lookup failed", shadowOf(webView).getLastLoadedUrl());
		// Running pending main-looper work makes the close and the report visible to the
		// assertions below.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals("[PaymentFail 300 o1 p1]", reported.toString());
		assertTrue(idleUntil(() -> "host lookup failed".equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void dataPageDecryptsThePayloadAndFailsWithoutAPayDriver() throws Exception {
		// the billing page's pay link, as the stand-in serves it for this charge
		pay();
		// Fetches the billing page's HTML from the server to find its pay link, whose data payload
		// is uppercase hex.
		String html = new Scanner(new URL(shadowOf(webView).getLastLoadedUrl()).openStream(), "UTF-8").useDelimiter("\\A").next();
		Matcher link = Pattern.compile("href=\"([^\"]*#&data=[0-9A-F]+)\"").matcher(html);
		assertTrue(html, link.find());
		// The first dialog is dismissed by hand because payAndFinish opens its own.
		dialog.dismiss();
		// Only the fragment from #&data= onward is kept, so it can be appended to a fresh billing
		// URL.
		String data = link.group(1).substring(link.group(1).indexOf("#&data="));
		// The payload decrypts, but with no pay driver to take it the result is 107, and the
		// disabled-charge-type toast is shown.
		assertEquals("PaymentFail 107 o1 p1", payAndFinish(data));
		assertTrue(idleUntil(() -> Brasaria_GetResId.GetString(activity, "brasaria_tip_gw_chargtype_disable")
				.equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// payloads that do not parse
		String unread = Brasaria_GetResId.GetString(activity, "brasaria_tip_prasecharginfoerror");
		// A payload encrypted with the SDK's own key but holding only a driverid does not parse,
		// which gives 106 and the parse-error toast; text that is not hex at all also ends in 106.
		assertEquals("PaymentFail 106 o1 p1", payAndFinish("#&data="
				+ DK_CreateSecret.EncryptByDESFromStringKey("{\"driverid\":\"1\"}", Brasaria_Statics.SecretKey)));
		assertTrue(idleUntil(() -> unread.equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("PaymentFail 106 o1 p1", payAndFinish("#&data=NOT-OURS"));
	}
}
