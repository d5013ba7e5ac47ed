/*
 * Drives the login UI end to end under Robolectric. Each test calls init() and consumes its
 * report, then opens Brasaria_Authority.Login or SwitchAccount, types into and taps views by
 * resource name, and checks the listener's reports, toasts, the saved user list and the requests
 * the server recorded. All tests share the index `read` into the base class's `reported` list.
 * next() must be called once per expected report, in order, or later assertions read the wrong
 * entry. idleFor moves the main looper clock past delayed steps such as the auto-login wait and
 * tip closes, while idleUntil waits on results that depend on a network reply.
 */
package brasaria.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManagerGlobal;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import brasaria.android.Brasaria_Stub_TestCase;
import brasaria.android.info.Brasaria_UserInfo;
import brasaria.android.pay.Brasaria_Statics;

/** The login UI as a game opens it and a player uses it, against the stand-in server */
public class Brasaria_AuthorityTest extends Brasaria_Stub_TestCase {
	/**
	 * View names shared by the register tab, the phone-registration page and the tourist binding
	 * dialog. All three use the same ids for the name or phone field, the password or code field
	 * and the register button.
	 */
	private static final String NAME = "brasaria_regist_editText", PWD = "brasaria_regist_pwd_editText", REGIST = "brasaria_regist_btn";
	/** A character outside the BMP: more bytes than chars in any default charset */
	private static final String MULTI = "\uD840\uDC00";
	/**
	 * Count of `reported` entries already consumed by next(). assertLoggedIn and the auto-login
	 * timing check compare against it.
	 */
	private int read;


	@Test
	public void loginFormLogsInOrToastsTheServersCode() throws Exception {
		// With loginAndRegistType 1 the init reply makes Login open Brasaria_Authority_Login_ex.
		// hideDialog closes it so that a second init with type 0 can show the tabbed account
		// dialog.
		server.loginAndRegistType = 1;
		init();
		next();
		Brasaria_Authority.Login(activity);
		assertTrue(latest() instanceof Brasaria_Authority_Login_ex);
		Brasaria_Authority.hideDialog();

		server.loginAndRegistType = 0;
		init();
		next();
		// Registers the account through the SDK's own network class, so the form below has an
		// existing user to log in.
		addUser("player1", "secret1");
		Dialog d = showLogin();
		assertEquals(str("brasaria_label_login") + str("brasaria_label_regist"),
				text(d, "brasaria_login_title_textView") + text(d, "brasaria_regist_title_textView"));
		View form = page(d, Brasaria_Authority_Login.class);
		type(form, "brasaria_login_editText", "player1");
		type(form, "brasaria_login_pwd_editText", "wrong1");
		// A wrong password keeps the dialog open and toasts the text GetToast_Ucenter gives for
		// code 1001.
		assertToast(Brasaria_Statics.GetToast_Ucenter(activity, 1001), form, "brasaria_login_btn");
		assertTrue(d.isShowing());

		type(form, "brasaria_login_pwd_editText", "secret1");
		assertToast(str("brasaria_net_login_success"), form, "brasaria_login_btn");
		assertLoggedIn("player1");
		// After an account login the saved record keeps the typed password and login flag 1.
		assertEquals("secret1 1", saved().getUserPwd() + " " + saved().getUserLoginFlag());
		assertNotNull(window(String.format(str("brasaria_loginsuccess_tip"), "player1")));
		assertFalse(d.isShowing());
		// the game's activity ends before the tip's delayed close, and its teardown removes the tip
		WindowManagerGlobal.getInstance().closeAll(activity.getWindow().getDecorView().getWindowToken(), "Activity", "Activity");
		// Lets the tip's delayed close run after its window was already removed.
		idleFor(2000);
	}

	@Test
	public void savedAccountLogsInAfterTheWaitUnlessTheOverlayIsTapped() throws Exception {
		init();
		next();
		addUser("player2", "secret2");
		View form = page(showLogin(), Brasaria_Authority_Login.class);
		type(form, "brasaria_login_editText", "player2");
		type(form, "brasaria_login_pwd_editText", "secret2");
		tap(form, "brasaria_login_btn");
		// Keeps this manual login's report to compare with the later automatic one for the same
		// saved account.
		String id = next();

		String overlay = str("brasaria_account_swittch_name_tip");
		// With a saved account, Login shows a waiting dialog naming it plus a separate overlay
		// window, and the saved account then logs in by itself once the wait ends.
		Brasaria_Authority.Login(activity);
		assertEquals("player2", text(latest(), "brasaria_username"));
		assertNotNull(window(overlay));
		idleFor(2900);
		// AsyncTasks run one after another: once this one is done, nothing is left of an earlier one
		addUser("player3", "secret3");
		// No new report at 2900 ms shows the auto-login has not fired early. The next 100 ms,
		// reaching 3000, brings the same report as before.
		assertEquals(read, reported.size());
		idleFor(100);
		assertEquals(id, next());
		assertNull(window(overlay));

		// tapping the overlay opens the form; the auto-login's request still goes out but reports nothing
		Brasaria_Authority.Login(activity);
		window(overlay).performClick();
		Dialog d = latest();
		assertTrue(d instanceof Brasaria_Authority_Account);
		assertNull(window(overlay));
		// Waiting past 3000 ms lets the tapped-away auto-login's reply arrive, so the next report
		// can only come from player3's form login.
		idleFor(3000);
		form = page(d, Brasaria_Authority_Login.class);
		type(form, "brasaria_login_editText", "player3");
		type(form, "brasaria_login_pwd_editText", "secret3");
		tap(form, "brasaria_login_btn");
		assertLoggedIn("player3");

		// a saved tourist goes to the tourist login; the second one on this device offers the binding
		Brasaria_Authority.SwitchAccount(activity);
		// The quick button logs in a tourist, saved with userType 1, which the next Login resumes
		// with the tourist loading label.
		tap(page(latest(), Brasaria_Authority_Login.class), "brasaria_login_quick_btn");
		next();
		assertEquals(1, saved().getUserType());
		Brasaria_Authority.Login(activity);
		assertEquals(str("brasaria_dialog_loading_tip_tourist"), text(latest(), "brasaria_username"));
		idleFor(3000);
		assertTrue(idleUntil(() -> latest() instanceof Brasaria_Authority_Binding_Account));
	}

	@Test
	public void registerTabLeadsToBindingThatReportsTheLogin() throws Exception {
		init();
		next();
		Dialog d = register(showLogin(), "newbie1");
		// Registering from the register tab moves the pager to index 2, the phone binding page.
		// Its skip button reports LoginSuccess for the new account.
		assertEquals(2, shownPage(d));
		tap(page(d, Brasaria_Authority_Binding.class), "brasaria_binding_skip_btn");
		assertLoggedIn("newbie1");
		assertFalse(d.isShowing());

		// bind with the code the stand-in sent
		Brasaria_Authority.SwitchAccount(activity);
		View bind = page(register(latest(), "newbie2"), Brasaria_Authority_Binding.class);
		type(bind, "brasaria_bind_phonenum_editText", "13800000001");
		assertToast(str("brasaria_dialog_getverifycode_toast_ok"), bind, "brasaria_get_verifynum");
		// server.smsCode gives the code the server issued for that number, so the verify field
		// gets a matching one.
		type(bind, "brasaria_bind_verify_editText", server.smsCode("13800000001"));
		tap(bind, "brasaria_binding_btn");
		// After SwitchAccount the report starts with "SwitchingAccount " instead of "LoginSuccess
		// ".
		assertLoggedIn("SwitchingAccount ", "newbie2");

		Brasaria_Authority.SwitchAccount(activity);
		d = register(latest(), "newbie3");
		// Back, sent as a down then up key event on the binding page, still reports the switch to
		// newbie3 rather than a failure.
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertLoggedIn("SwitchingAccount ", "newbie3");

		// With bindingMode "1" the page shown after registering is the email binding, pager index
		// 3, and its button also completes the switch.
		server.bindingMode = "1";
		Brasaria_Authority.SwitchAccount(activity);
		d = register(latest(), "newbie4");
		assertEquals(3, shownPage(d));
		View email = page(d, Brasaria_Authority_Binding_Email.class);
		type(email, "brasaria_bind_email_editText", "newbie4@example.com");
		tap(email, "brasaria_binding_btn");
		assertLoggedIn("SwitchingAccount ", "newbie4");
	}

	@Test
	public void phoneRegistrationSendsVerifiesAndRegisters() throws Exception {
		Dialog d = phoneRegistration();
		// With mobileSwitch "1" the register tab lands on pager index 4, the phone registration
		// page.
		assertEquals(4, shownPage(d));
		View p = page(d, Brasaria_Authority_Regist_phone.class);
		type(p, NAME, "13800000002");
		tap(p, "brasaria_get_verifynum");
		// Waits until the code has been issued and the latest dialog, shown while the request ran,
		// has closed.
		assertTrue(idleUntil(() -> server.smsCode("13800000002") != null && !latest().isShowing()));
		type(p, PWD, server.smsCode("13800000002"));
		tap(p, REGIST);
		// A correct code reveals the agreement layout. This is the second step, where the same two
		// fields take the account name and password.
		assertTrue(idleUntil(() -> view(p, "brasaria_regist_agreement_layout").getVisibility() == View.VISIBLE));

		type(p, NAME, "phoneuser1");
		type(p, PWD, "secret4");
		assertToast(str("brasaria_net_Regist_success"), p, REGIST);
		assertLoggedIn("phoneuser1");
		assertEquals("secret4", saved().getUserPwd());
		assertFalse(d.isShowing());
		// the registration carried the token its code was verified with
		assertEquals(request("0027", null).getString("tokenId"), request("0003", "9").getString("tokenId"));
	}

	@Test
	public void touristQuickLoginThenBindingOffer() throws Exception {
		init();
		next();
		Dialog d = showLogin();
		tap(page(d, Brasaria_Authority_Login.class), "brasaria_login_quick_btn");
		String tourist = next();
		// A tourist login reports LoginSuccess with the saved tourist's ID.
		assertEquals(tourist, "LoginSuccess " + saved().getUserID());
		// The success tip uses the tourist label in place of a user name.
		assertNotNull(window(String.format(str("brasaria_loginsuccess_tip"), str("brasaria_loginsuccess_tip_tourist"))));
		assertFalse(d.isShowing());

		// the second tourist login on this device: skip the binding
		Brasaria_Authority.Login_TouristQuick(activity);
		assertTrue(idleUntil(() -> latest() instanceof Brasaria_Authority_Binding_Account));
		Dialog offer = latest();
		// Skipping the binding offer reports the same tourist login again and closes the offer.
		tap(offer, "brasaria_regist_skip_btn");
		assertEquals(tourist, next());
		assertFalse(offer.isShowing());

		// bind a name: then the phone-binding page, whose skip reports the login
		Brasaria_Authority.Login_TouristQuick(activity);
		// The `latest() != offer` check waits for a new offer dialog, not the closed one from
		// before.
		assertTrue(idleUntil(() -> latest() instanceof Brasaria_Authority_Binding_Account && latest() != offer));
		Dialog bind = latest();
		type(bind, NAME, "tourist1");
		type(bind, PWD, "secret5");
		tap(bind, REGIST);
		assertTrue(idleUntil(() -> !bind.isShowing() && latest() instanceof Brasaria_Authority_Account));
		assertEquals(2, shownPage(latest()));
		tap(page(latest(), Brasaria_Authority_Binding.class), "brasaria_binding_skip_btn");
		assertEquals(tourist, next());
		// Binding turns the saved tourist into a named account with userType 0, and the server
		// stores the chosen password.
		assertEquals("tourist1 0", saved().getUserName() + " " + saved().getUserType());
		assertEquals("secret5", server.passwordOf("tourist1"));
	}

	@Test
	public void backOnTheBindingPageAfterTheAutomaticGuestsBindOfferReportsTheBoundAccountAndCloses() throws Exception {
		init();
		next();
		tap(page(showLogin(), Brasaria_Authority_Login.class), "brasaria_login_quick_btn");
		String tourist = next();
		Brasaria_Authority.Login(activity); // the saved guest logs in by itself: the second time offers the binding
		idleFor(3000);
		assertTrue(idleUntil(() -> latest() instanceof Brasaria_Authority_Binding_Account));
		Dialog bind = latest();
		type(bind, NAME, "tourist2");
		type(bind, PWD, "secret6");
		tap(bind, REGIST);
		assertTrue(idleUntil(() -> !bind.isShowing() && latest() instanceof Brasaria_Authority_Account));
		Dialog d = latest();
		// Back on the binding page reports the guest's original login and closes the account
		// dialog.
		back(d);
		assertEquals(tourist, next());
		assertFalse(d.isShowing());
	}

	@Test
	public void registeringAfterAGuestSessionMakesTheNewAccountTheCurrentUser() throws Exception {
		init();
		next();
		tap(page(showLogin(), Brasaria_Authority_Login.class), "brasaria_login_quick_btn");
		next();
		Brasaria_Authority.SwitchAccount(activity);
		tap(page(register(latest(), "heron_marsh"), Brasaria_Authority_Binding.class), "brasaria_binding_skip_btn");
		assertLoggedIn("SwitchingAccount ", "heron_marsh");
		// the next login logs it in by itself and saves it as it is, not as the guest
		Brasaria_Authority.Login(activity);
		idleFor(3000);
		assertLoggedIn("heron_marsh");
		// The account is saved as registered, with userType 0 and the "secret3" password that
		// register() types, not with the guest's type 1.
		assertEquals("0 secret3", saved().getUserType() + " " + saved().getUserPwd());
	}

	// ---- rules the register pages check before sending: {name or phone, password or code, message} ----

	@Test
	public void registerTabRules() throws Exception {
		init();
		next();
		Dialog d = showLogin();
		tap(d, "brasaria_regist_title");
		View r = page(d, Brasaria_Authority_Regist.class);
		// Each row is {name, password, toast key} and breaks one rule while the other field is
		// valid. The rows run in order on the same form.
		assertRules(r, REGIST, new String[][] { { "", "secret1", "brasaria_regist_tip_null_username" },
				{ "new bie1", "secret1", "brasaria_regist_tip_username_spaces" },
				{ "newb", "secret1", "brasaria_regist_tip_username_error" },
				{ "new-bie1", "secret1", "brasaria_regist_tip_username_formaterror" },
				{ "newbie1", MULTI + "secret", "brasaria_tip_account_notchinese_error" },
				{ "newbie1", "", "brasaria_regist_tip_null_pwd" }, { "newbie1", "sec", "brasaria_regist_tip_pwd_error" },
				{ "newbie1", "sec ret1", "brasaria_regist_tip_pwd_spaces" },
				{ "newbie1", "sec-ret1", "brasaria_regist_tip_pwd_formaterror" } });
		// Tapping the agreement layout toggles the agreement, so valid input now gets the
		// read-agreement toast.
		tap(r, "brasaria_regist_agreement_layout");
		assertRules(r, REGIST, new String[][] { { "newbie1", "secret1", "brasaria_dialog_regist_readagreement" } });
		// None of the refused rows sent a registration request, interface 0003 with loginFlag 9.
		assertNull(request("0003", "9"));
	}

	@Test
	public void refusedCodeRequestLeavesThePhoneNumberOpenToCorrect() throws Exception {
		Dialog d = phoneRegistration();
		View p = page(d, Brasaria_Authority_Regist_phone.class);
		// With the server stopped, the code request fails with the text for code -3, and the phone
		// field stays enabled for editing.
		server.stop();
		type(p, NAME, "13800000005");
		assertToast(Brasaria_Statics.GetToast_Ucenter(activity, -3), p, "brasaria_get_verifynum");
		assertTrue(view(p, NAME).isEnabled());
	}

	@Test
	public void phoneRegistrationRules() throws Exception {
		Dialog d = phoneRegistration();
		View p = page(d, Brasaria_Authority_Regist_phone.class);
		assertRules(p, "brasaria_get_verifynum", new String[][] { { "", "", "brasaria_binging_phonenum_null" },
				{ "1380000000a", "", "brasaria_binging_phonenum_error" } });
		// Invalid numbers are refused locally, so no code request (interface 0007) went out.
		assertNull(request("0007", null));

		type(p, NAME, "13800000003");
		tap(p, "brasaria_get_verifynum");
		assertTrue(idleUntil(() -> server.smsCode("13800000003") != null && !latest().isShowing()));
		String sent = server.smsCode("13800000003");
		assertRules(p, REGIST, new String[][] { { "13800000003", "", "brasaria_binging_verify_null" },
				{ "13800000003", "12345", "brasaria_binging_verify_error" } });
		// Empty and five-digit codes are refused locally as well, so no verify request (interface
		// 0027) was sent.
		assertNull(request("0027", null));
		// Picks a six-digit code that surely differs from the sent one, so the server answers
		// 1004.
		type(p, PWD, sent.equals("111111") ? "222222" : "111111");
		assertToast(Brasaria_Statics.GetToast_Ucenter(activity, 1004), p, REGIST);

		type(p, PWD, sent);
		tap(p, REGIST);
		assertTrue(idleUntil(() -> view(p, "brasaria_regist_agreement_layout").getVisibility() == View.VISIBLE));
		// Rules of the second step, checked with the same two fields after the code was accepted.
		assertRules(p, REGIST, new String[][] { { "", "secret1", "brasaria_regist_tip_null_username" },
				{ "phoneuser2", "", "brasaria_regist_tip_null_pwd" }, { "phoneuser2", "sec", "brasaria_regist_tip_pwd_error" },
				{ "phone user2", "secret1", "brasaria_regist_tip_username_spaces" },
				{ "phoneuser2", "sec ret1", "brasaria_regist_tip_pwd_spaces" },
				{ "phoneuser2", "sec-ret1", "brasaria_regist_tip_pwd_formaterror" },
				{ MULTI + "phone", "secret1", "brasaria_tip_account_notchinese_error" } });
		tap(p, "brasaria_regist_agreement_layout");
		assertRules(p, REGIST, new String[][] { { "phoneuser2", "secret1", "brasaria_dialog_regist_readagreement" } });
		assertNull(request("0003", "9"));
	}

	// ---- helpers ----


	private void idleFor(long ms) {
		// Advances the main looper's clock by ms and runs every task due by then, e.g. delayed
		// closes and the auto-login wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Taps the view and waits for the toast it makes */
	private void assertToast(String expected, Object in, String name) throws InterruptedException {
		// Takes the toast count first, so an earlier toast with the same text cannot satisfy the
		// check.
		int shown = ShadowToast.shownToastCount();
		tap(in, name);
		assertTrue(expected, idleUntil(() -> ShadowToast.shownToastCount() > shown));
		assertEquals(expected, ShadowToast.getTextOfLatestToast());
	}

	private void assertRules(View form, String button, String[][] rules) throws InterruptedException {
		// For each row, fills the form's NAME and PWD fields and expects the toast of that string
		// key from the button.
		for (String[] rule : rules) {
			type(form, NAME, rule[0]);
			type(form, PWD, rule[1]);
			assertToast(str(rule[2]), form, button);
		}
	}

	/** The listener's next report not yet read, waiting for it */
	private String next() throws InterruptedException {
		// Waits for a report past `read`. If none arrives, it returns null without advancing
		// `read`.
		idleUntil(() -> reported.size() > read);
		return read < reported.size() ? reported.get(read++) : null;
	}

	/** The next report is the login of the account saved last, of that name */
	private void assertLoggedIn(String name) throws InterruptedException {
		assertLoggedIn("LoginSuccess ", name);
	}

	/** The same, reported as that kind: "LoginSuccess " or, after SwitchAccount, "SwitchingAccount " */
	private void assertLoggedIn(String kind, String name) throws InterruptedException {
		String report = next();
		// The report must carry the ID of the first saved user, and that user must have the given
		// name.
		assertEquals(kind + saved().getUserID(), report);
		assertEquals(name, saved().getUserName());
	}

	private Brasaria_UserInfo saved() {
		// The first entry of the saved user list, which these tests treat as the account saved
		// last.
		return Brasaria_UserInfo.getUserInfoList(activity, false, false).get(0);
	}

	/** With MobileSwitch "1", the register tab of the account dialog: phone registration */
	private Dialog phoneRegistration() throws InterruptedException {
		server.mobileSwitch = "1";
		init();
		next();
		Dialog d = showLogin();
		tap(d, "brasaria_regist_title");
		return d;
	}

	/** Login(Context) with nothing saved: the account dialog */
	private Dialog showLogin() {
		Brasaria_Authority.Login(activity);
		assertTrue(latest() instanceof Brasaria_Authority_Account && latest().isShowing());
		return latest();
	}

	/** The account dialog's page of that kind */
	private <T extends View> T page(Dialog d, Class<T> kind) {
		// Runs pending main-looper work first so the pager has built its pages, then searches the
		// pager's children and fails when none is of that class.
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = (ViewPager) view(d, "brasaria_account_viewpage");
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (kind.isInstance(pager.getChildAt(i))) {
				return kind.cast(pager.getChildAt(i));
			}
		}
		throw new AssertionError("no page " + kind.getSimpleName());
	}

	private int shownPage(Dialog d) {
		// The pager's current index: 2 is phone binding, 3 email binding and 4 phone registration
		// in these tests.
		return ((ViewPager) view(d, "brasaria_account_viewpage")).getCurrentItem();
	}

	/** The window that is not a dialog (float frame, overlay) showing that text, or null */
	private View window(String text) {
		// Looks at every view the shadow window manager holds and skips those that are the decor
		// view of a shown dialog, so only overlays and tips are found.
		ShadowWindowManagerImpl wm = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
		for (View w : wm.getViews()) {
			ArrayList<View> found = new ArrayList<View>();
			w.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
			if (!found.isEmpty() && ShadowDialog.getShownDialogs().stream().noneMatch(x -> x.getWindow().getDecorView() == w)) {
				return w;
			}
		}
		return null;
	}

	/** The register tab: name and password typed, register tapped */
	private Dialog register(Dialog d, String name) throws InterruptedException {
		tap(d, "brasaria_regist_title");
		View r = page(d, Brasaria_Authority_Regist.class);
		type(r, NAME, name);
		type(r, PWD, "secret3");
		assertToast(str("brasaria_net_Regist_success"), r, REGIST);
		return d;
	}

	/** A user on the stand-in, registered over the SDK's own request */
	private void addUser(String name, String pwd) throws InterruptedException {
		final List<Integer> done = new ArrayList<Integer>();
		// Calls Regist with empty first and last arguments. The callback records the flag on
		// success or the code on failure, and only flag 9 passes.
		new Brasaria_LoginAuthority_Net(activity, new Brasaria_LoginAuthority_Net.Login_Net_callback() {
			public void LoginSuccess(int flag, String token, JSONObject data) { done.add(flag); }
			public void LoginFail(int flag, int code, String info) { done.add(code); }
		}).Regist("", name, pwd, "");
		assertTrue(idleUntil(() -> !done.isEmpty()));
		assertEquals(Integer.valueOf(9), done.get(0));
	}

	/** The last user-centre request of that interface (and loginFlag), or null */
	private JSONObject request(String iface, String loginFlag) {
		JSONObject last = null;
		// Scans under the list's lock and keeps the last match, so a later request of the same
		// interface wins; a null loginFlag matches any.
		synchronized (server.requests) {
			for (JSONObject r : server.requests) {
				if (iface.equals(r.optString("interfaceId")) && (loginFlag == null || loginFlag.equals(r.optString("loginFlag")))) {
					last = r;
				}
			}
		}
		return last;
	}
}
