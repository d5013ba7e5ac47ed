/*
 * Drives Brasaria_Authority's account dialogs under Robolectric against the stub server from
 * Brasaria_Stub_TestCase: saved-account prefill, switching, hiding, Back, logout, the web pages,
 * and the checks each form makes before it sends anything. Every test calls start() first, so
 * init's "InitSuccess" report is consumed before the test reads any later report. register() and
 * registerTab() create accounts through the account dialog's register tab. refuses() types into
 * fields, taps a button, and then requires the expected toast and no new server request. shown()
 * idles the main looper before it reads the latest dialog's views, so views built in posted work
 * exist by then.
 */
package brasaria.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import brasaria.android.Brasaria_Stub_TestCase;
import brasaria.android.info.Brasaria_UserInfo;
import brasaria.android.pay.Brasaria_GetResId;
import brasaria.android.view.brasaria_ViewPage;

/** Brasaria_Authority's session jobs (saved accounts, switch, hide, Back, logout, web pages) and the rules its forms check */
public class Brasaria_Authority_SessionTest extends Brasaria_Stub_TestCase {


	@Test
	public void savedAccountsFillTheFormSwitchShowsItHideClosesItBackReportsFail() throws Exception {
		start();
		// Login with a name and password only prefills the form; the asserts show both fields hold
		// the given values and nothing is sent yet.
		Brasaria_Authority.Login(activity, "given_name", "given_pwd");
		View form = shown();
		assertEquals("given_name", text(form, "brasaria_login_editText"));
		assertEquals("given_pwd", text(form, "brasaria_login_pwd_editText"));
		// Back on the login dialog closes it and reports "LoginFail 11"; last() reads that report
		// without consuming it.
		back(latest());
		assertFalse(latest().isShowing());
		assertEquals("LoginFail 11", last());

		register("first_one", "secret1");
		register("second_one", "secret2");
		// The request and report counts are recorded so the idle below can prove that
		// SwitchAccount sends nothing and reports nothing on its own.
		int sent = server.requests.size(), seen = reported.size();
		Brasaria_Authority.SwitchAccount(activity);
		Dialog account = latest();
		// Four seconds of main-looper time give any delayed task a chance to run; the dialog must
		// still be showing and both counts must be unchanged.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(account.isShowing());
		assertEquals(sent, server.requests.size()); // no auto-login
		assertEquals(seen, reported.size());
		// Of the two saved accounts, the most recently registered one is the one prefilled.
		assertEquals("second_one", text(shown(), "brasaria_login_editText"));

		// The pull button opens the saved-account list as a separate dialog with one row per saved
		// account; row 1 is "first_one", the older account. Picking it closes the list and writes
		// that account's name and password into the account dialog.
		tap(shown(), "brasaria_login_input_pull");
		Dialog pull = latest();
		ListView list = (ListView) view(shown(), "brasaria_pulllistview");
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertFalse(pull.isShowing());
		assertEquals("first_one", text(root(account), "brasaria_login_editText"));
		assertEquals("secret1", text(root(account), "brasaria_login_pwd_editText"));
		// built without a callback, the list shows the same accounts and a pick only closes it
		Dialog bare = new Brasaria_Authority_Account_PullList(activity, Brasaria_GetResId.GetId(activity, "brasaria_LoginDialog", "style"));
		bare.show();
		list = (ListView) view(bare, "brasaria_pulllistview");
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertFalse(bare.isShowing());

		// hideDialog closes the open account dialog from outside, with no tap on the dialog.
		Brasaria_Authority.hideDialog();
		assertFalse(account.isShowing());
		Brasaria_Authority.SwitchAccount(activity);
		// Back from the register tab reports the same "LoginFail 11" as Back from the login tab.
		tap(shown(), "brasaria_regist_title");
		back(latest());
		assertFalse(latest().isShowing());
		assertEquals("LoginFail 11", last());
	}

	@Test
	public void logoutClearsAutoLoginStopsTheHeartbeatAndTheNextLoginShowsTheForm() throws Exception {
		// A heartbeat interval of "1" in the server's init reply makes the first heartbeat arrive
		// within idleUntil's wait.
		server.heartbeatInterval = "1";
		start();
		register("leaving_one", "secret1");
		final String token = server.tokenOf("leaving_one");
		// A heartbeat recorded under this user's token shows that the heartbeat started after the
		// register-as-switch.
		assertTrue(idleUntil(() -> server.heartbeats.containsKey(token)));
		// A login flag of 1 on the saved entry marks auto-login; logout must reset it to 0.
		assertEquals(1, saved().getUserLoginFlag());

		Brasaria_Authority.logout();
		assertEquals("LogoutSuccess", last());
		assertEquals(0, saved().getUserLoginFlag());
		// The beat count is taken just after logout, then three seconds of wall time are idled;
		// any more than one extra beat would mean the heartbeat kept running.
		final int beats = server.heartbeats.get(token);
		final long end = System.currentTimeMillis() + 3000;
		idleUntil(() -> System.currentTimeMillis() > end);
		assertTrue(server.heartbeats.get(token) <= beats + 1); // the one under way may still go out

		// After logout, Login shows the account form prefilled with the last user instead of
		// logging in silently.
		Brasaria_Authority.Login(activity);
		assertTrue(latest() instanceof Brasaria_Authority_Account && latest().isShowing());
		assertEquals("leaving_one", text(shown(), "brasaria_login_editText"));
	}

	@Test
	public void userCenterAgreementAndForgotPasswordOpenTheWebviewOnTheirUrls() throws Exception {
		start();
		register("web_user", "secret1");
		// All three web pages live under the server's base URL plus "/sdk/".
		String base = server.baseUrl() + "/sdk/";
		Brasaria_Authority.UserCenter(activity);
		// The user centre puts the token into a jsonStr query parameter, and its JSON is not
		// percent-encoded.
		assertEquals(base + "index.do?jsonStr={\"tokenId\":\"" + server.tokenOf("web_user") + "\"}", pageUrl());

		Brasaria_Authority.SwitchAccount(activity);
		Dialog account = latest();
		tap(shown(), "brasaria_login_findpwd_layout");
		// Unlike the user-centre URL, this jsonStr is percent-encoded, and the name inside it is
		// encoded as well.
		assertEquals(base + "forgetPwd.do?jsonStr=%7B%22uname%22%3A%22d2ViX3VzZXI%3D%22%7D", pageUrl()); // base64 of web_user
		// Back closes the web dialog and leaves the account dialog open, so its register tab and
		// agreement link can be tapped next.
		back(latest());
		tap(root(account), "brasaria_regist_title");
		tap(root(account), "brasaria_regist_agreement_http");
		// The agreement page takes no query at all.
		assertEquals(base + "toProtocol.do", pageUrl());
	}

	@Test
	public void loginFormsRefuseEmptyAndMultiByteInput() throws Exception {
		start();
		Brasaria_Authority.Login(activity);
		loginFormRules(shown());

		// A loginAndRegistType of 1 in the init reply switches the SDK to its other login flow, so
		// start() runs init again to pick the value up.
		server.loginAndRegistType = 1;
		start();
		Brasaria_Authority.Login(activity);
		// In that flow the account dialog's ex-login button opens
		// Brasaria_Authority_Brasaria_Login, and that form must apply the same rules.
		tap(shown(), "brasaria_login_ex_login");
		assertTrue(latest() instanceof Brasaria_Authority_Brasaria_Login);
		loginFormRules(shown());
	}

	private void loginFormRules(View form) throws Exception {
		String name = "brasaria_login_editText", pwd = "brasaria_login_pwd_editText", login = "brasaria_login_btn";
		// Each call types both fields, so every check starts from a known name and password.
		refuses(form, login, "brasaria_tip_regist_account_error", name, "", pwd, "secret1");
		refuses(form, login, "brasaria_tip_regist_pwd_error", name, "player", pwd, "");
		refuses(form, login, "brasaria_tip_account_notchinese_error", name, "玩家", pwd, "secret1");
		refuses(form, login, "brasaria_tip_account_notchinese_error", name, "player", pwd, "密码");
		// Find-password with a multi-byte name is refused too, and no web page may open (checked
		// on the next line).
		refuses(form, "brasaria_login_findpwd_layout", "brasaria_tip_account_notchinese_error", name, "玩家");
		assertFalse(latest() instanceof Brasaria_Authority_Webview);
	}

	@Test
	public void loginExRegisterRefusesBadInputAndTakesAnEmailName() throws Exception {
		server.loginAndRegistType = 1;
		start();
		Brasaria_Authority.Login(activity);
		tap(shown(), "brasaria_login_ex_login");
		tap(shown(), "brasaria_login_quick_btn");
		View form = shown();
		String name = "brasaria_regist_editText", pwd = "brasaria_regist_pwd_editText", regist = "brasaria_regist_btn";
		// The agreement box starts ticked: the first tap clears it so registering asks the player
		// to read the agreement, and the second tap ticks it again.
		tap(form, "brasaria_regist_agreement_layout");
		refuses(form, regist, "brasaria_dialog_regist_readagreement", name, "player", pwd, "secret1");
		tap(form, "brasaria_regist_agreement_layout");
		// refuses() types only the fields it is given, so values typed earlier stay in place and
		// each line changes just one field.
		refuses(form, regist, "brasaria_regist_tip_null_username", name, "");
		// A five-character name is refused, while a six-character one ("player") passes the length
		// check.
		refuses(form, regist, "brasaria_regist_tip_username_error", name, "abcde");
		refuses(form, regist, "brasaria_regist_tip_null_pwd", name, "player", pwd, "");
		refuses(form, regist, "brasaria_regist_tip_pwd_error", pwd, "abcde");
		// Spaces get their own tips, one for the name and one for the password, and these are
		// separate from the format tips.
		refuses(form, regist, "brasaria_regist_tip_username_spaces", name, "pla yer", pwd, "secret1");
		refuses(form, regist, "brasaria_regist_tip_pwd_spaces", name, "player", pwd, "sec ret1");
		refuses(form, regist, "brasaria_regist_tip_pwd_formaterror", pwd, "secret-1");
		refuses(form, regist, "brasaria_tip_account_notchinese_error", name, "玩家player", pwd, "secret1");
		refuses(form, regist, "brasaria_regist_tip_username_emailerror", name, "player@mail");
		refuses(form, regist, "brasaria_regist_tip_username_formaterror", name, "player-1");
		type(form, name, "player@mail.example");
		tap(form, regist);
		// A successful registration logs in at once, and the server stores the typed password
		// under the e-mail name.
		assertTrue(nextReport().startsWith("LoginSuccess"));
		assertEquals("secret1", server.passwordOf("player@mail.example"));
	}

	@Test
	public void bindingAccountRefusesBadInput() throws Exception {
		start();
		Brasaria_Authority.Login(activity);
		// The quick button creates a guest account and logs it in; nextReport consumes that login
		// report.
		tap(shown(), "brasaria_login_quick_btn");
		nextReport();
		Brasaria_Authority.SwitchAccount(activity);
		// For a logged-in guest, the switch dialog's quick button leads to
		// Brasaria_Authority_Binding_Account after asynchronous work, hence the wait.
		tap(shown(), "brasaria_login_quick_btn");
		assertTrue(idleUntil(() -> latest() instanceof Brasaria_Authority_Binding_Account));
		View form = shown();
		String name = "brasaria_regist_editText", pwd = "brasaria_regist_pwd_editText", bind = "brasaria_regist_btn";
		tap(form, "brasaria_regist_agreement_layout");
		refuses(form, bind, "brasaria_dialog_regist_readagreement", name, "player", pwd, "secret1");
		tap(form, "brasaria_regist_agreement_layout");
		// The binding form uses the login form's empty-name tip, not the register form's.
		refuses(form, bind, "brasaria_tip_regist_account_error", name, "");
		refuses(form, bind, "brasaria_regist_tip_username_error", name, "abcde");
		// Here a name with a space gets the format tip instead of the spaces tip.
		refuses(form, bind, "brasaria_regist_tip_username_formaterror", name, "pla yer");
		// Multi-byte characters in the password get the not-Chinese tip.
		refuses(form, bind, "brasaria_tip_account_notchinese_error", name, "player", pwd, "密码secret");
		refuses(form, bind, "brasaria_tip_regist_pwd_error", pwd, "");
		refuses(form, bind, "brasaria_regist_tip_pwd_error", pwd, "abcde");
		refuses(form, bind, "brasaria_regist_tip_pwd_formaterror", pwd, "secret-1");
	}

	@Test
	public void bindingPagesRefuseBadPhoneCodeAndEmail() throws Exception {
		start();
		// registerTab returns on the binding page; find locates the phone-binding view inside the
		// dialog's views.
		Dialog account = registerTab("phone_user", "secret1");
		View page = find(root(account), Brasaria_Authority_Binding.class);
		String phone = "brasaria_bind_phonenum_editText", code = "brasaria_bind_verify_editText", bind = "brasaria_binding_btn";
		refuses(page, bind, "brasaria_binging_phonenum_null", phone, "", code, "123456");
		// Asking for a code with an empty phone number is refused in the same way as binding.
		refuses(page, "brasaria_get_verifynum", "brasaria_binging_phonenum_null");
		// The number must be eleven digits starting with 1: ten digits, a trailing letter and a
		// leading 2 are all refused.
		refuses(page, bind, "brasaria_binging_phonenum_error", phone, "1380013800");
		refuses(page, bind, "brasaria_binging_phonenum_error", phone, "1380013800a");
		refuses(page, bind, "brasaria_binging_phonenum_error", phone, "23800138000");
		refuses(page, "brasaria_get_verifynum", "brasaria_binging_phonenum_error");
		refuses(page, bind, "brasaria_binging_verify_null", phone, "13800138000", code, "");
		// The code must be six digits: five digits, or five digits plus a letter, are refused.
		refuses(page, bind, "brasaria_binging_verify_error", code, "12345");
		refuses(page, bind, "brasaria_binging_verify_error", code, "12345a");
		// Back skips the binding; nextReport consumes the report that follows.
		back(account);
		nextReport();

		// A bindingMode of "1" makes the next account's binding page ask for an e-mail address
		// instead of a phone number.
		server.bindingMode = "1";
		page = find(root(registerTab("mail_user", "secret1")), Brasaria_Authority_Binding_Email.class);
		refuses(page, bind, "brasaria_binging_email_null", "brasaria_bind_email_editText", "");
		refuses(page, bind, "brasaria_binging_email_error", "brasaria_bind_email_editText", "mail_user@example");
	}

	// ---- the game's and the player's hands ----

	private void start() throws Exception {
		init();
		assertEquals("InitSuccess", nextReport());
	}

	private String last() {
		// The newest report, read without consuming it, so later nextReport calls are unaffected.
		return reported.get(reported.size() - 1);
	}

	/** Registers on the account dialog's register tab; returns the dialog, then on its binding page */
	private Dialog registerTab(String name, String pwd) throws Exception {
		Brasaria_Authority.SwitchAccount(activity);
		final Dialog d = latest();
		tap(shown(), "brasaria_regist_title");
		type(shown(), "brasaria_regist_editText", name);
		type(shown(), "brasaria_regist_pwd_editText", pwd);
		tap(shown(), "brasaria_regist_btn");
		// The pager's pages run from login (0) and register (1) onward, so a current item above 1
		// means registration succeeded and the binding page is showing.
		assertTrue(idleUntil(() -> ((brasaria_ViewPage) view(root(d), "brasaria_account_viewpage")).getCurrentItem() > 1));
		return d;
	}

	/** Registers and skips the binding with Back: the account is saved and logged in, as a switch */
	private void register(String name, String pwd) throws Exception {
		back(registerTab(name, pwd));
		// Skipping the binding reports "SwitchingAccount" followed by the user id stored in the
		// saved entry.
		assertEquals("SwitchingAccount " + saved().getUserID(), last());
	}

	/** Types the values into the fields (id, text, …) and taps the button: it must toast that string and send nothing */
	private void refuses(View root, String button, String toast, String... fields) throws Exception {
		// fields alternates id and text: index i is a view id and index i + 1 is the text typed
		// into it.
		for (int i = 0; i < fields.length; i += 2) type(root, fields[i], fields[i + 1]);
		final int sent = server.requests.size(), toasts = ShadowToast.shownToastCount();
		tap(root, button);
		// The toast can arrive after posted work runs, so the test waits for the count to grow;
		// the assert message names the expected string id.
		assertTrue(toast, idleUntil(() -> ShadowToast.shownToastCount() > toasts));
		assertEquals(str(toast), ShadowToast.getTextOfLatestToast());
		assertEquals(sent, server.requests.size());
	}

	/** The latest dialog's views, laid out (the account dialog's pager makes its pages then) */
	private View shown() {
		shadowOf(Looper.getMainLooper()).idle();
		return root(latest());
	}

	private static View root(Dialog d) {
		return d.getWindow().getDecorView();
	}

	private Brasaria_UserInfo saved() {
		// Entry 0 of the saved user list is treated as the account just used, both for its id and
		// for its login flag.
		return Brasaria_UserInfo.getUserInfoList(activity, false, false).get(0);
	}

	private String pageUrl() {
		assertTrue(latest() instanceof Brasaria_Authority_Webview && latest().isShowing());
		// The page dialog must be showing; the URL is the one its WebView last loaded, read
		// through Robolectric's shadow.
		return shadowOf(find(shown(), WebView.class)).getLastLoadedUrl();
	}

	/**
	 * Searches depth-first in child order and returns the first view of that class, or null if
	 * there is none.
	 */
	private static <T> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), type);
			if (t != null) return t;
		}
		return null;
	}
}
