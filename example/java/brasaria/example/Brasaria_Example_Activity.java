/*
 * Example game activity that drives the SDK through its callbacks. onCreate hands this activity to
 * Brasaria_Init both as the host activity and as the listener, and the SDK reports back through
 * the methods below. Login is requested only from Brasaria_InitSuccess, so it never starts before
 * init has succeeded. Every callback only prints its arguments, except exit, which also closes the
 * activity.
 */
package brasaria.example;

import android.app.Activity;
import android.os.Bundle;

import brasaria.android.callback.Brasaria_CallBackListener;
import brasaria.android.pay.Brasaria_Entry;

/**
 * The example game's activity, outside the SDK's sources: the manifest's brasaria_class_name names it,
 * so Brasaria_LogoScreen_Activity starts it after the splash. It initialises the SDK, logs in once the
 * init succeeds, and prints what the SDK reports.
 */
public class Brasaria_Example_Activity extends Activity implements Brasaria_CallBackListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same object is passed twice: once as the activity the SDK keeps and once as the
		// listener it reports to.
		Brasaria_Entry.getInstance(this).Brasaria_Init(this, this);
	}

	private void print(String msg) {
		System.out.println("[game] " + msg);
	}

	public void Brasaria_InitSuccess() {
		print("Brasaria_InitSuccess");
		Brasaria_Entry.getInstance(this).Brasaria_Login();
	}

	public void Brasaria_InitFail(int resultcode) {
		print("Brasaria_InitFail " + resultcode);
	}

	public void Brasaria_LoginSuccess(String appuserid, String token) {
		print("Brasaria_LoginSuccess " + appuserid + " " + token);
	}

	public void Brasaria_SwitchingAccount(boolean isSwitchingAccount, String appuserid, String token) {
		print("Brasaria_SwitchingAccount " + isSwitchingAccount + " " + appuserid + " " + token);
	}

	public void Brasaria_LoginFail(int resultcode) {
		print("Brasaria_LoginFail " + resultcode);
	}

	public void Brasaria_LogoutSuccess() {
		print("Brasaria_LogoutSuccess");
	}

	public void Brasaria_LogoutFail(int resultcode) {
		print("Brasaria_LogoutFail " + resultcode);
	}

	public void Brasaria_ExitGame() {
		print("Brasaria_ExitGame");
		finish();
	}
}
