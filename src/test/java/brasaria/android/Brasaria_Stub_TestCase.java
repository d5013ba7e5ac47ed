/*
 * Base class for tests that run the real SDK on Robolectric against Brasaria_Stub_Server. Before
 * each test it resets the SDK's static state, starts the server from the same config asset the SDK
 * reads, and makes a game Activity. Game callbacks are added to reported as short strings, and the
 * tests wait for them by idling the main looper. The view helpers act as a player does, finding
 * widgets by resource name through Brasaria_GetResId.
 */
package brasaria.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import brasaria.android.account.Brasaria_Account_HeartBeat;
import brasaria.android.account.Brasaria_Account_Interface;
import brasaria.android.account.Brasaria_Authority;
import brasaria.android.account.Brasaria_Authority_Binding;
import brasaria.android.account.Brasaria_Authority_FloatFrame;
import brasaria.android.account.Brasaria_Authority_LoadingView;
import brasaria.android.account.Brasaria_Authority_Regist_phone;
import brasaria.android.callback.Brasaria_CallBackListener;
import brasaria.android.info.Brasaria_UserInfo;
import brasaria.android.opservice.Brasaria_OpService_Activity;
import brasaria.android.pay.Brasaria_Entry;
import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_GetResId;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.android.view.Brasaria_Loading;
import brasaria.stubs.Brasaria_Stub_Server;

/**
 * Base of the tests that run the SDK against the stand-in server: starts it at the port of the SDK
 * config, gives a game activity, and a game listener that records what the SDK reports.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Brasaria_Stub_TestCase {
	/**
	 * A new server for each test, started in startServer and stopped in stopServer.
	 */
	protected Brasaria_Stub_Server server;
	protected Activity activity;
	/** what the game's listener received, e.g. "InitSuccess", "InitFail 1001" */
	protected final List<String> reported = new ArrayList<String>();

	/**
	 * Each callback adds one string, so a test can compare the whole order of reports. Login and
	 * switch reports include the user id but not the token.
	 */
	protected final Brasaria_CallBackListener listener = new Brasaria_CallBackListener() {
		public void Brasaria_InitSuccess() { reported.add("InitSuccess"); }
		public void Brasaria_InitFail(int code) { reported.add("InitFail " + code); }
		public void Brasaria_LoginSuccess(String id, String token) { reported.add("LoginSuccess " + id); }
		public void Brasaria_SwitchingAccount(boolean switching, String id, String token) { reported.add("SwitchingAccount " + id); }
		public void Brasaria_LoginFail(int code) { reported.add("LoginFail " + code); }
		public void Brasaria_LogoutSuccess() { reported.add("LogoutSuccess"); }
		public void Brasaria_LogoutFail(int code) { reported.add("LogoutFail " + code); }
		public void Brasaria_ExitGame() { reported.add("ExitGame"); }
	};

	@Before
	public void startServer() throws Exception {
		// the SDK's plain statics outlive a test: the user, the heartbeat, the shared request object,
		// the send-code countdowns, the update flags, and the last test's dialogs and windows
		Brasaria_Entry_Model model = Brasaria_Entry_Model.getInstance();
		// The old heartbeat is stopped before it is replaced; otherwise its loop would keep
		// beating into the next test with a user that no longer exists.
		model.mBrasaria_Account_HeartBeat.stopHeartbeat();
		model.mBrasaria_Account_HeartBeat = new Brasaria_Account_HeartBeat();
		model.userInfo = new Brasaria_UserInfo();
		// Private statics are cleared by reflection, so nothing in the SDK has to open them up for
		// tests.
		setStatic(Brasaria_Account_Interface.class, "mLoginAuthority_Net", null);
		// Sets the send-code countdown back to 60, so a countdown left by a previous test does not
		// carry into this one.
		setStatic(Brasaria_Authority_Regist_phone.class, "time", 60);
		setStatic(Brasaria_Authority_Binding.class, "time", 60);
		Brasaria_Statics.Brasaria_IsUpdate = false;
		Brasaria_Statics.Brasaria_IsUpdate_Login = false;
		Brasaria_Statics.Brasaria_IsSwitchingAccount = false;
		setStatic(Brasaria_Authority.class, "mLogin_Dialog", null);
		setStatic(Brasaria_Authority.class, "mLogin_Dialog_ex", null);
		setStatic(Brasaria_Authority_LoadingView.class, "mDialog", null);
		setStatic(Brasaria_Loading.class, "mDialog", null);
		setStatic(Brasaria_Authority_FloatFrame.class, "mBrasaria_ShowFloatFrame", null);
		Brasaria_OpService_Activity.mOpService_Activity = null;
		// Built from the same brasaria_config.properties the SDK reads, so the SDK's requests
		// reach this server.
		server = Brasaria_Stub_Server.forConfig(
				RuntimeEnvironment.getApplication().getAssets().open("brasaria_config.properties")).start();
		// setup() takes the Activity through create, start and resume, so dialogs can be shown on
		// it.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopServer() {
		server.stop();
		// Stopped again after the server is down, because a test's login may have started a new
		// heartbeat.
		Brasaria_Entry_Model.getInstance().mBrasaria_Account_HeartBeat.stopHeartbeat();
	}

	/**
	 * setAccessible lets the test write private fields. A null target is used because the fields
	 * are static.
	 */
	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** The game's init, as a game calls it */
	protected void init() {
		Brasaria_Entry.getInstance(activity).Brasaria_Init(activity, listener);
	}

	/** Runs the main looper until done holds (the SDK's requests run on their own threads), ten seconds at most */
	protected boolean idleUntil(BooleanSupplier done) throws InterruptedException {
		// 500 rounds of 20 ms give the ten-second limit. Idling runs the main-thread posts that
		// the SDK's worker threads make, then done is checked again.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	/** Waits for the listener's next report and returns it */
	protected String nextReport() throws InterruptedException {
		final int seen = reported.size();
		idleUntil(() -> reported.size() > seen);
		// Returns null on timeout, so an assertEquals on the result shows that nothing was
		// reported.
		return reported.size() > seen ? reported.get(seen) : null;
	}

	// ---- the player's hands: names are the full resource names, e.g. "brasaria_login_btn" ----

	/** The dialog shown last */
	protected Dialog latest() {
		return ShadowDialog.getLatestDialog();
	}

	/** The view of that id name in a dialog or a view */
	protected View view(Object in, String name) {
		// Looks the id up by name in the test app's resources, then searches in the dialog or view
		// that was passed in.
		int id = Brasaria_GetResId.GetId(activity, name, "id");
		return in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((View) in).findViewById(id);
	}

	/** Taps the view of that id name */
	protected void tap(Object in, String name) {
		view(in, name).performClick();
	}

	/** Types the text into the field of that id name */
	protected void type(Object in, String name, String text) {
		((EditText) view(in, name)).setText(text);
	}

	/** The text the view of that id name shows */
	protected String text(Object in, String name) {
		return ((TextView) view(in, name)).getText().toString();
	}

	/** Presses and releases Back on the dialog */
	protected void back(Dialog d) {
		// Sends a down and then an up event, because a dialog acts on Back only when the key is
		// released after a tracked press.
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** The string of that name */
	protected String str(String name) {
		return Brasaria_GetResId.GetString(activity, name);
	}
}
