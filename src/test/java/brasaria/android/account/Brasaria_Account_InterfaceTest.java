/*
 * Drives every public call of Brasaria_Account_Interface as a game would and checks three things:
 * the report the game gets, what Brasaria_Stub_Server received and stored, and the SDK state that
 * follows. The helpers make a call and wait for exactly one new report. Input checks are tested by
 * showing that the server's request count did not change. The heartbeat tests time the beats the
 * server counted.
 */
package brasaria.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;

import brasaria.android.Brasaria_Stub_TestCase;
import brasaria.android.callback.Brasaria_AuthorityCallBack;
import brasaria.android.callback.Brasaria_CallBackListener;
import brasaria.android.callback.Brasaria_ImplicitLogonCallback;
import brasaria.android.pay.Brasaria_Entry;
import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_Statics;

/**
 * Each test starts from the clean state of the base class, so users registered in one test do not
 * exist in the next.
 */
public class Brasaria_Account_InterfaceTest extends Brasaria_Stub_TestCase {
	/** the token of the game's last Brasaria_LoginSuccess */
	private String token;

	/** the game's callback of the account calls */
	private final Brasaria_AuthorityCallBack result = new Brasaria_AuthorityCallBack() {
		// Records results of the account calls that take a callback in the same reported list, so
		// their order can be checked against the listener's reports.
		public void Brasaria_Success() { reported.add("Success"); }
		public void Brasaria_Fail(int code) { reported.add("Fail " + code); }
	};


	/** The game's init, its listener also keeping the token of a login */
	private void start() throws InterruptedException {
		// A dynamic proxy sits in front of the recording listener: it copies the token, which is
		// the second argument of Brasaria_LoginSuccess, and forwards every call unchanged.
		Brasaria_Entry.getInstance(activity).Brasaria_Init(activity, (Brasaria_CallBackListener) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { Brasaria_CallBackListener.class }, (p, m, a) -> {
					if (m.getName().equals("Brasaria_LoginSuccess")) token = (String) a[1];
					return m.invoke(listener, a);
				}));
		// Every test first waits for init, because the account calls depend on the init reply,
		// including the statistics URL and the heartbeat interval.
		assertEquals("InitSuccess", nextReport());
	}

	/** Makes the call as the game does and returns what the SDK reports for it */
	private String report(Runnable call) throws InterruptedException {
		// The count is taken before the call, so only a report caused by this call is returned. On
		// timeout the result is null.
		final int seen = reported.size();
		call.run();
		idleUntil(() -> reported.size() > seen);
		return reported.size() > seen ? reported.get(seen) : null;
	}

	private String regist(String name, String pwd) throws InterruptedException {
		// A successful registration logs the new user in, so the report must name the id the SDK
		// now holds.
		String r = report(() -> Brasaria_Account_Interface.Brasaria_Regist(name, pwd));
		assertEquals("LoginSuccess " + userId(), r);
		return userId();
	}

	private static String userId() { return Brasaria_Entry_Model.getInstance().userInfo.getUserID(); }

	/**
	 * The most recent request the server received, decoded as JSON.
	 */
	private JSONObject lastRequest() { return server.requests.get(server.requests.size() - 1); }

	/** Waits for the statistics event of that user */
	private boolean received(String key, String uid) throws InterruptedException {
		return idleUntil(() -> {
			// A copy of the list is scanned because the server may add events from its own thread
			// while the test is reading.
			for (JSONObject s : new ArrayList<JSONObject>(server.statistics)) {
				if (key.equals(s.optString("key")) && uid.equals(s.optString("uid"))) return true;
			}
			return false;
		});
	}

	/**
	 * A callback that records the given key from the success JSON, or the failure code, under the
	 * given label.
	 */
	private Brasaria_ImplicitLogonCallback implicit(final String name, final String key) {
		return new Brasaria_ImplicitLogonCallback() {
			public void Brasaria_Success(JSONObject info) { reported.add(name + " " + info.optString(key)); }
			public void Brasaria_Fail(int code) { reported.add(name + " fail " + code); }
		};
	}

	@Test
	public void registAndLoginReportTheUserAndSendTheirEvents() throws Exception {
		start();
		String id = regist("amy", "pw1");
		// The server stores the password as it was sent, and the game's token is the one the
		// server issued.
		assertEquals("pw1", server.passwordOf("amy"));
		assertEquals(server.tokenOf("amy"), token);
		assertTrue(received("account-register", id));
		// A second registration of the same name fails with 1002 and is reported through the login
		// failure callback.
		assertEquals("LoginFail 1002", report(() -> Brasaria_Account_Interface.Brasaria_Regist("amy", "pw2")));

		assertEquals("LoginSuccess " + id, report(() -> Brasaria_Account_Interface.Brasaria_login("amy", "pw1")));
		assertEquals(server.tokenOf("amy"), token);
		assertEquals(token, Brasaria_Entry_Model.getInstance().userInfo.getUserToken());
		// The login event carries the same id as the registration event, so statistics link both
		// to one user.
		assertTrue(received("account-login", id));
		// A wrong password gives 1001.
		assertEquals("LoginFail 1001", report(() -> Brasaria_Account_Interface.Brasaria_login("amy", "pw2")));
	}

	@Test
	public void emptyOrMultiByteNameOrPasswordFailsWithoutARequest() throws Exception {
		start();
		// Each call below must fail in the SDK's own checks, so the request count stays at this
		// value.
		int sent = server.requests.size();
		assertEquals("LoginFail 12", report(() -> Brasaria_Account_Interface.Brasaria_login("", "pw")));
		assertEquals("LoginFail 12", report(() -> Brasaria_Account_Interface.Brasaria_login("am\u00e9", "pw")));
		assertEquals("LoginFail 12", report(() -> Brasaria_Account_Interface.Brasaria_login("amy", "\u5bc6\u7801")));
		// Registration fails with 22 where login fails with 12, both for an empty field and for a
		// non-ASCII name.
		assertEquals("LoginFail 22", report(() -> Brasaria_Account_Interface.Brasaria_Regist("amy", "")));
		assertEquals("LoginFail 22", report(() -> Brasaria_Account_Interface.Brasaria_Regist("\u540d\u5b57", "pw")));
		assertEquals(sent, server.requests.size());
	}

	@Test
	public void implicitRegistAndLoginGoToTheGamesImplicitCallbackWithAShortToken() throws Exception {
		start();
		Brasaria_Statics.mImplicitLogon = implicit("Implicit", "id");
		String r = report(() -> Brasaria_Account_Interface.Brasaria_Regist_Implicit("bob", "pw"));
		assertEquals("Implicit " + userId(), r);
		assertEquals("pw", server.passwordOf("bob"));
		// The implicit calls ask for a SHORT token type, as this request field shows.
		assertEquals("SHORT", lastRequest().getString("tokenType"));
		// Logging in again returns the same id as the registration.
		assertEquals(r, report(() -> Brasaria_Account_Interface.Brasaria_login_Implicit("bob", "pw")));
		assertEquals("SHORT", lastRequest().getString("tokenType"));
		assertEquals("Implicit fail 1001", report(() -> Brasaria_Account_Interface.Brasaria_login_Implicit("bob", "x")));
		// No report contains "Login", so the implicit calls never reach the game's login
		// callbacks.
		assertFalse(reported.toString().contains("Login"));
	}

	@Test
	public void quickloginKeepsOneTouristPerDeviceAndCountsItsLogins() throws Exception {
		start();
		String r = report(Brasaria_Account_Interface::Brasaria_Quicklogin);
		String id = userId();
		assertEquals("LoginSuccess " + id, r);
		// The quick-login count is kept per tourist id and starts at 1 on the first login.
		assertEquals(1, Brasaria_Account_QuickLogin_Data.getLogin_num(id));
		assertTrue(received("account-register", id));
		// A second quick login on the same device gives the same tourist id, and the count goes to
		// 2.
		assertEquals(r, report(Brasaria_Account_Interface::Brasaria_Quicklogin));
		assertEquals(2, Brasaria_Account_QuickLogin_Data.getLogin_num(id));
		// The first quick login sends a register event and the second sends a login event.
		assertTrue(received("account-login", id));
	}

	@Test
	public void loginStartsTheHeartbeatAtTheInitIntervalThenTheRepliedOne() throws Exception {
		// The init reply gives 3, and the server changes to 1 after login, so the first beat
		// follows the init interval and the next follows the interval from the heartbeat reply.
		server.heartbeatInterval = "3";
		start();
		regist("cal", "pw");
		server.heartbeatInterval = "1";
		long loggedIn = System.nanoTime();
		assertTrue(idleUntil(() -> server.heartbeats.containsKey(token)));
		long first = System.nanoTime();
		assertTrue(idleUntil(() -> server.heartbeats.get(token) == 2));
		// At least 2500 ms, which leaves slack below the 3-second init interval.
		assertTrue((first - loggedIn) / 1000000 >= 2500);
		// The second beat comes well before 2000 ms after the first, which shows the 1-second
		// interval from the reply was used.
		assertTrue((System.nanoTime() - first) / 1000000 < 2000);
	}

	@Test
	public void heartbeatRestartedWhileItsThreadSleepsKeepsOneLoop() throws Exception {
		server.heartbeatInterval = "1";
		start();
		regist("cid", "pw");
		final Brasaria_Account_HeartBeat beat = Brasaria_Entry_Model.getInstance().mBrasaria_Account_HeartBeat;
		assertTrue(idleUntil(() -> server.heartbeats.containsKey(token)));
		// Restarting while the thread sleeps must not leave the old loop running next to a new
		// one.
		beat.stopHeartbeat();
		beat.startHeartbeat();
		final int before = server.heartbeats.get(token);
		final long end = System.currentTimeMillis() + 3200;
		idleUntil(() -> System.currentTimeMillis() > end);
		// Over 3.2 seconds at one beat a second, one loop adds at most four beats; two loops would
		// add about twice that.
		assertTrue(server.heartbeats.get(token) - before <= 4); // the one under way, then one a second
	}

	@Test
	public void changePwdThenTheNewPasswordLogsIn() throws Exception {
		start();
		String id = regist("dan", "old");
		// A password change reports Success, after which only the new password logs in.
		assertEquals("Success", report(() -> Brasaria_Account_Interface.Brasaria_ChangePwd("new", result)));
		assertEquals("LoginFail 1001", report(() -> Brasaria_Account_Interface.Brasaria_login("dan", "old")));
		assertEquals("LoginSuccess " + id, report(() -> Brasaria_Account_Interface.Brasaria_login("dan", "new")));
		// An empty new password fails with 31.
		assertEquals("Fail 31", report(() -> Brasaria_Account_Interface.Brasaria_ChangePwd("", result)));
	}

	@Test
	public void bindEmailSendsAValidAddressAndRefusesAnInvalidOne() throws Exception {
		start();
		regist("eve", "pw");
		assertEquals("Success", report(() -> Brasaria_Account_Interface.Brasaria_BindEmail("eve@example.com", "pw", result)));
		// The address is sent in the request as userInfo.email.
		assertEquals("eve@example.com", lastRequest().getJSONObject("userInfo").getString("email"));
		// A wrong password gives 1001 from the server.
		assertEquals("Fail 1001", report(() -> Brasaria_Account_Interface.Brasaria_BindEmail("eve@example.org", "x", result)));
		int sent = server.requests.size();
		// A malformed address fails with 42 before any request is sent.
		assertEquals("Fail 42", report(() -> Brasaria_Account_Interface.Brasaria_BindEmail("eve.example.com", "pw", result)));
		assertEquals(sent, server.requests.size());
	}

	@Test
	public void touristBindsAnAccountThatThenLogsIn() throws Exception {
		start();
		report(Brasaria_Account_Interface::Brasaria_Quicklogin);
		String id = userId();
		assertEquals("Success", report(() -> Brasaria_Account_Interface.Brasaria_BindAccount("fay", "pw", result)));
		// After the bind, the SDK keeps the binding mode that the server replied with.
		assertEquals(server.bindingMode, Brasaria_Statics.Brasaria_Authority_BindingMode);
		// The bound name and password log in to the same tourist id.
		assertEquals("LoginSuccess " + id, report(() -> Brasaria_Account_Interface.Brasaria_login("fay", "pw")));
		// An empty name fails with 42.
		assertEquals("Fail 42", report(() -> Brasaria_Account_Interface.Brasaria_BindAccount("", "pw", result)));
	}

	@Test
	public void smsCodesBindUnbindAndChangeTheMobile() throws Exception {
		start();
		regist("gus", "pw");
		assertEquals("Success", report(() -> Brasaria_Account_Interface.Brasaria_GetCodes_BindMobile("5550001", result)));
		assertEquals("BindMobile", lastRequest().getString("action"));
		String code = server.smsCode("5550001");
		// This picks a code that cannot match: 000000 unless the real code is 000000, in which
		// case it uses 000001.
		String wrong = code.equals("000000") ? "000001" : "000000";
		// A wrong SMS code gives 1004.
		assertEquals("Fail 1004", report(() -> Brasaria_Account_Interface.Brasaria_BingMobile("5550001", wrong, "pw", result)));
		assertEquals("Success", report(() -> Brasaria_Account_Interface.Brasaria_BingMobile("5550001", code, "pw", result)));

		assertEquals("Success", report(() -> Brasaria_Account_Interface.Brasaria_GetCodes_UnBindMobile("5550001", result)));
		assertEquals("UnBindMobile", lastRequest().getString("action"));
		// Each step reads the code the server last sent to that number, so the unbind uses a new
		// code and not the bind's.
		assertEquals("Success", report(() -> Brasaria_Account_Interface.Brasaria_RidMobile("pw", server.smsCode("5550001"), result)));

		assertEquals("Success", report(() -> Brasaria_Account_Interface.Brasaria_GetCodes_UpdateBindMobile("5550002", result)));
		assertEquals("UpdateBindMobile", lastRequest().getString("action"));
		assertEquals("Success", report(() -> Brasaria_Account_Interface.Brasaria_ChangeBingMobile("5550002",
				server.smsCode("5550002"), "pw", result)));
		// A change of number sends the new number as userInfo.newMobile.
		assertEquals("5550002", lastRequest().getJSONObject("userInfo").getString("newMobile"));

		int sent = server.requests.size();
		// "555-01" has a dash and fails with 42 before any request is sent.
		assertEquals("Fail 42", report(() -> Brasaria_Account_Interface.Brasaria_GetCodes_BindMobile("555-01", result)));
		assertEquals(sent, server.requests.size());
	}

	@Test
	public void findPwdSendsThePasswordOnlyToABoundAccount() throws Exception {
		start();
		regist("hal", "pw");
		// Finding the password fails with 1007 while the account has no binding, and succeeds once
		// an email is bound.
		assertEquals("Fail 1007", report(() -> Brasaria_Account_Interface.Brasaria_FindPwd("hal", result)));
		report(() -> Brasaria_Account_Interface.Brasaria_BindEmail("hal@example.com", "pw", result));
		assertEquals("Success", report(() -> Brasaria_Account_Interface.Brasaria_FindPwd("hal", result)));
		// An unknown account gives 1006.
		assertEquals("Fail 1006", report(() -> Brasaria_Account_Interface.Brasaria_FindPwd("nobody", result)));
	}

	@Test
	public void getUserNameHandsTheGameAFreeName() throws Exception {
		start();
		Brasaria_Statics.mGetSystemUserName = implicit("UserName", "userName");
		String r = report(Brasaria_Account_Interface::Brasaria_GetUserName);
		// The name is non-empty and not registered yet, and registering it must then succeed.
		assertTrue(r, r.startsWith("UserName ") && r.length() > "UserName ".length());
		String name = r.substring("UserName ".length());
		assertNull(server.passwordOf(name));
		regist(name, "pw");
	}

	@Test
	public void aNullCallbackDoesNothing() throws Exception {
		start();
		regist("ivy", "pw");
		int sent = server.requests.size();
		// None of these calls is given a callback, and none of them may send a request.
		Brasaria_Account_Interface.Brasaria_ChangePwd("new", null);
		Brasaria_Account_Interface.Brasaria_BindEmail("ivy@example.com", "pw", null);
		Brasaria_Account_Interface.Brasaria_BindAccount("ivy2", "pw", null);
		Brasaria_Account_Interface.Brasaria_GetCodes_BindMobile("5550001", null);
		Brasaria_Account_Interface.Brasaria_GetCodes_UnBindMobile("5550001", null);
		Brasaria_Account_Interface.Brasaria_GetCodes_UpdateBindMobile("5550001", null);
		Brasaria_Account_Interface.Brasaria_BingMobile("5550001", "123456", "pw", null);
		Brasaria_Account_Interface.Brasaria_RidMobile("pw", "123456", null);
		Brasaria_Account_Interface.Brasaria_ChangeBingMobile("5550001", "123456", "pw", null);
		Brasaria_Account_Interface.Brasaria_FindPwd("ivy", null);
		// the requests go out one after another: a call with a callback reports first and sends alone
		assertEquals("Fail 1007", report(() -> Brasaria_Account_Interface.Brasaria_FindPwd("ivy", result)));
		// Exactly one request was sent, the last FindPwd, so none of the calls without a callback
		// reached the server.
		assertEquals(sent + 1, server.requests.size());
	}
}
