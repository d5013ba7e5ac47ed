/*
 * Tests the Login_ex flow. With loginAndRegistType 1, Login and SwitchAccount open
 * Brasaria_Authority_Login_ex, whose tourist button logs in at once and whose login button opens
 * Brasaria_Authority_Brasaria_Login. From there the quick button opens
 * Brasaria_Authority_Brasaria_Regist, and Back returns. Each test starts after InitSuccess has
 * been consumed, then checks reports through nextReport, the saved account list, and the passwords
 * and tokens the server stores.
 */
package brasaria.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import brasaria.android.Brasaria_Stub_TestCase;
import brasaria.android.callback.Brasaria_CallBackListener;
import brasaria.android.info.Brasaria_UserInfo;
import brasaria.android.pay.Brasaria_Statics;

/** The Login_ex variant of the login UI (init reply's initLoginAndRegistType not 0) */
public class Brasaria_Authority_Login_exTest extends Brasaria_Stub_TestCase {

	@Before
	public void initLoginEx() throws Exception {
		server.loginAndRegistType = 1;
		init();
		// Consumes InitSuccess so that each test's first nextReport is its own login.
		assertEquals("InitSuccess", nextReport());
	}

	@Test
	public void touristButtonLogsInAsTourist() throws Exception {
		Brasaria_Authority.Login(activity);
		Dialog ex = latest();
		assertTrue(ex instanceof Brasaria_Authority_Login_ex);
		tap(ex, "brasaria_login_ex_quick");
		String report = nextReport();
		Brasaria_UserInfo saved = savedAccount();
		assertEquals("LoginSuccess " + saved.getUserID(), report);
		assertFalse(ex.isShowing());
		assertEquals(1, saved.getUserType());
		// A tourist is saved with userType 1 and loginFlag 1.
		assertEquals(1, saved.getUserLoginFlag());
	}

	@Test
	public void accountLoginAndItsRegisterDialogWithBackBetweenThem() throws Exception {
		Brasaria_Authority.Login(activity);
		tap(latest(), "brasaria_login_ex_login");
		Dialog login = latest();
		assertTrue(login instanceof Brasaria_Authority_Brasaria_Login);
		tap(login, "brasaria_login_quick_btn");
		Dialog regist = latest();
		assertTrue(regist instanceof Brasaria_Authority_Brasaria_Regist);
		assertFalse(login.isShowing());
		// Back on the register dialog closes it and shows a login dialog again, which is read anew
		// through latest().
		back(regist);
		assertFalse(regist.isShowing());
		login = latest();
		assertTrue(login instanceof Brasaria_Authority_Brasaria_Login && login.isShowing());

		tap(login, "brasaria_login_quick_btn");
		regist = latest();
		type(regist, "brasaria_regist_editText", "player_ex");
		type(regist, "brasaria_regist_pwd_editText", "secret1");
		tap(regist, "brasaria_regist_btn");
		assertLoggedIn(nextReport());
		assertEquals("secret1", server.passwordOf("player_ex"));
		assertFalse(regist.isShowing());

		// the next account login offers the saved account and logs it in
		Brasaria_Authority.SwitchAccount(activity);
		tap(latest(), "brasaria_login_ex_login");
		login = latest();
		// The login dialog is prefilled with the saved account's name and password.
		assertEquals("player_ex", text(login, "brasaria_login_editText"));
		assertEquals("secret1", text(login, "brasaria_login_pwd_editText"));
		tap(login, "brasaria_login_btn");
		assertEquals("SwitchingAccount " + savedAccount().getUserID(), nextReport());
		assertEquals(server.tokenOf("player_ex"), savedAccount().getUserToken());
	}

	@Test
	public void failuresToastTheServerCodeAndBackReportsLoginFail() throws Exception {
		Brasaria_Authority.Login(activity);
		tap(latest(), "brasaria_login_ex_login");
		Dialog login = latest();
		type(login, "brasaria_login_editText", "nobody_here");
		type(login, "brasaria_login_pwd_editText", "secret1");
		final int toasts = ShadowToast.shownToastCount();
		tap(login, "brasaria_login_btn");
		assertTrue(idleUntil(() -> ShadowToast.shownToastCount() > toasts));
		assertEquals(Brasaria_Statics.GetToast_Ucenter(activity, 1001), ShadowToast.getTextOfLatestToast());
		assertTrue(login.isShowing());

		// Clears earlier reports so the two Back presses can be compared as an exact list, each
		// giving LoginFail 11.
		reported.clear();
		back(login);
		assertFalse(login.isShowing());
		Brasaria_Authority.SwitchAccount(activity);
		Dialog ex = latest();
		back(ex);
		assertFalse(ex.isShowing());
		assertEquals("[LoginFail 11, LoginFail 11]", reported.toString());
	}

	@Test
	public void secondTouristLoginBindsANameThroughBindingAccount() throws Exception {
		Brasaria_Authority.Login(activity);
		tap(latest(), "brasaria_login_ex_quick");
		nextReport();
		String id = savedAccount().getUserID();
		// the game's listener, also keeping the token it is given
		final List<String> tokens = new ArrayList<String>();
		// Wraps the listener in a proxy that records the third argument of
		// Brasaria_SwitchingAccount, the token. It forwards every call to the base listener, so
		// reports still arrive.
		Brasaria_Statics.mCallBackListener = (Brasaria_CallBackListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { Brasaria_CallBackListener.class }, (proxy, m, args) -> {
					if (m.getName().equals("Brasaria_SwitchingAccount")) tokens.add((String) args[2]);
					return m.invoke(listener, args);
				});
		Brasaria_Authority.SwitchAccount(activity);
		tap(latest(), "brasaria_login_ex_quick");
		assertTrue(idleUntil(() -> latest() instanceof Brasaria_Authority_Binding_Account));
		Dialog bind = latest();
		type(bind, "brasaria_regist_editText", "named_guest");
		type(bind, "brasaria_regist_pwd_editText", "secret1");
		tap(bind, "brasaria_regist_btn");
		assertEquals("SwitchingAccount " + id, nextReport());
		// Exactly one switch was reported, carrying the token the server issued for the bound
		// name.
		assertEquals("[" + server.tokenOf("named_guest") + "]", tokens.toString());
		assertFalse(bind.isShowing());
		assertEquals("secret1", server.passwordOf("named_guest"));
		assertEquals("named_guest", savedAccount().getUserName());
		// The guest is now saved as a named account of type 0.
		assertEquals(0, savedAccount().getUserType());
	}

	@Test
	public void switchAccountReportsTheSwitchOnceAndTheGuestBecomesTheCurrentUser() throws Exception {
		Brasaria_Authority.Login(activity);
		tap(latest(), "brasaria_login_ex_login");
		tap(latest(), "brasaria_login_quick_btn");
		type(latest(), "brasaria_regist_editText", "player_sw");
		type(latest(), "brasaria_regist_pwd_editText", "secret1");
		tap(latest(), "brasaria_regist_btn");
		assertLoggedIn(nextReport());

		Brasaria_Authority.SwitchAccount(activity);
		tap(latest(), "brasaria_login_ex_quick");
		String report = nextReport();
		assertEquals("SwitchingAccount " + savedAccount().getUserID(), report);
		Brasaria_Authority.logout();
		// After logout the first saved entry is the guest, type 1 with password "123456".
		assertEquals("1 123456", savedAccount().getUserType() + " " + savedAccount().getUserPwd());

		// a switch left with Back ends there: the next login is not one
		Brasaria_Authority.SwitchAccount(activity);
		back(latest());
		// Back on a switch reports LoginFail 11.
		assertEquals("LoginFail 11", reported.get(reported.size() - 1));
		Brasaria_Authority.Login(activity);
		tap(latest(), "brasaria_login_ex_login");
		assertEquals("player_sw", text(latest(), "brasaria_login_editText"));
		// This login reports LoginSuccess rather than SwitchingAccount, so the abandoned switch
		// left no pending state.
		tap(latest(), "brasaria_login_btn");
		assertLoggedIn(nextReport());
	}

	// ---- the player's hands ----

	private void assertLoggedIn(String report) {
		// A LoginSuccess report must carry the ID of the first saved account.
		assertEquals("LoginSuccess " + savedAccount().getUserID(), report);
	}

	private Brasaria_UserInfo savedAccount() {
		return Brasaria_UserInfo.getUserInfoList(activity, false, false).get(0);
	}
}
