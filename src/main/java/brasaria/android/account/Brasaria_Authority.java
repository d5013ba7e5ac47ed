/*
 * Decides how a login starts: silent authentication, a login dialog, or the alternative dialog.
 * The choice depends on the first saved user record and the server's init setting for login type.
 * Whichever dialog was opened is kept in a static field so that hideDialog can dismiss it and
 * reset Brasaria_Statics.IsExecute. Logout clears the saved login flag so that the next
 * Login(Context) shows a form instead of logging in silently.
 */
package brasaria.android.account;

import android.content.Context;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import brasaria.android.info.Brasaria_UserInfo;
import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_GetResId;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.tools.android.logs.Logs;

/**
 * 登录界面及登出接口
 */
public class Brasaria_Authority {

	private static Brasaria_Authority_Account mLogin_Dialog;
	private static Brasaria_Authority_Login_ex mLogin_Dialog_ex;

	/**
	 * 登录
	 * 
	 * @param context
	 */
	public static void Login(Context context) {

		List<Brasaria_UserInfo> mUserList = Brasaria_UserInfo.getUserInfoList(
				context, false, false);
		// A first record with login flag 1 always goes to silent login. Otherwise its saved name
		// and password prefill the form, except for user type 1, which gets an empty form.
		if (mUserList != null && mUserList.size() > 0) {
			Brasaria_UserInfo mUserInfo = mUserList.get(0);
			if (mUserInfo.getUserType() != 1) {
				if (mUserInfo.getUserLoginFlag() == 1) {
					Login_Quick(context);
				} else {
					Login_NoQuick(
							context,
							mUserInfo.getUserName(),
							mUserInfo.getUserPwd());
				}
			} else {
				if (mUserInfo.getUserLoginFlag() == 1) {
					Login_Quick(context);
				} else {
					Login_NoQuick(context, null, null);
				}
			}
		} else {
			Login_NoQuick(context, null, null);
		}
	}

	/**
	 * 登录弹出界面
	 * 
	 * @param context
	 * @param name
	 * @param pwd
	 */
	public static void Login_NoQuick(Context context, String name, String pwd) {
		Logs.i("info", "Brasaria_Authority_Account ++++++++++");
		// Any non-zero init type shows the alternative dialog, and name and pwd are not used on
		// that path.
		if (Brasaria_Entry_Model.getInstance().netInitData
				.getInitLoginAndRegistType() != 0) {
			mLogin_Dialog_ex = new Brasaria_Authority_Login_ex(
					context,
					Brasaria_GetResId.GetId(context, "brasaria_LoginDialog",
							"style"));
			mLogin_Dialog_ex.show();
		} else {
			Login_Dialog(context, name, pwd);
		}
	}

	/**
	 * 游客快速登录界面
	 * 
	 * @param context
	 */
	public static void Login_TouristQuick(Context context) {
		Logs.i("info", "Login_TouristQuick ++++++++++");
		// Same type split as Login_NoQuick, but the classic dialog is chosen on 0, and each dialog
		// then starts tourist login itself.
		if (Brasaria_Entry_Model.getInstance().netInitData
				.getInitLoginAndRegistType() == 0) {
			mLogin_Dialog = new Brasaria_Authority_Account(
					context,
					Brasaria_GetResId.GetId(context, "brasaria_LoginDialog",
							"style"));
			mLogin_Dialog.show();
			mLogin_Dialog.Login_TouristQuick();
		} else {
			mLogin_Dialog_ex = new Brasaria_Authority_Login_ex(
					context,
					Brasaria_GetResId.GetId(context, "brasaria_LoginDialog",
							"style"));
			mLogin_Dialog_ex.show();
			mLogin_Dialog_ex.Login_TouristQuick();
		}
	}

	/**
	 * 显示登录界面
	 * 
	 * @param context
	 * @param name
	 * @param pwd
	 */
	public static void Login_Dialog(Context context, String name, String pwd) {
		Logs.i("info", "Brasaria_Authority_Account ++++++++++");
		mLogin_Dialog = new Brasaria_Authority_Account(context,
				Brasaria_GetResId.GetId(context, "brasaria_LoginDialog", "style"));
		mLogin_Dialog.setUserName_Pwd(name, pwd);
		mLogin_Dialog.show();
	}

	/**
	 * 使用指定账户名和密码登录
	 * 
	 * @param context
	 * @param name
	 * @param pwd
	 */
	public static void Login(Context context, String name, String pwd) {

		// 获取账户
		List<Brasaria_UserInfo> mUserList = Brasaria_UserInfo.getUserInfoList(
				context, false, true);
		if (mUserList != null && mUserList.size() > 0) {
			Brasaria_UserInfo mUserInfo = mUserList.get(0);
			if (mUserInfo.getUserLoginFlag() == 1) {
				Login_Quick(context);
			} else {
				Login_NoQuick(context, name, pwd);
			}
		} else {
			Login_NoQuick(context, name, pwd);
		}
	}

	/**
	 * 登录验证
	 * 
	 * @param context
	 */
	private static void Login_Quick(Context context) {
		Logs.i("info", "Login_Quick ++++++++++");
		Brasaria_Authority_AuthLogin auth = new Brasaria_Authority_AuthLogin();
		auth.Login();
	}

	/**
	 * 个人中心网页
	 * 
	 * @param context
	 */
	public static void UserCenter(Context context) {
		Brasaria_Authority_Webview mWebview = new Brasaria_Authority_Webview(
				context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		JSONObject jObject = new JSONObject();
		try {
			// With a null token the object stays empty and the URL ends in jsonStr={}. Otherwise
			// it looks like .../sdk/index.do?jsonStr={"tokenId":"abc"}.
			jObject.put("tokenId", Brasaria_Entry_Model.getInstance().userInfo
					.getUserToken());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = Brasaria_Entry_Model.getInstance().netInitData
				.getUser_url()
				+ "/sdk/index.do"
				+ "?jsonStr="
				+ jObject.toString();
		mWebview.show_webview(url);
	}

	/**
	 * 关闭正在显示的登录界面
	 */
	public static void hideDialog() {
		// At most one dialog is closed per call, checking the classic one first. IsExecute is
		// reset only when a dialog was actually showing.
		if (mLogin_Dialog != null && mLogin_Dialog.isShowing()) {
			mLogin_Dialog.dismiss();
			mLogin_Dialog = null;
			Brasaria_Statics.IsExecute = false;
			Logs.i("info", "mLogin_Dialog is closed!");
		} else if (mLogin_Dialog_ex != null && mLogin_Dialog_ex.isShowing()) {
			mLogin_Dialog_ex.dismiss();
			mLogin_Dialog_ex = null;
			Brasaria_Statics.IsExecute = false;
			Logs.i("info", "mLogin_Dialog_ex is closed");
		}
	}

	/**
	 * 切换账号时，直接显示登录界面而不自动登录
	 * 
	 * @param context
	 */
	public static void SwitchAccount(Context context) {
		// Goes straight to the form with no prefill, skipping the saved-user and silent-login
		// checks in Login(Context).
		Brasaria_Statics.Brasaria_IsSwitchingAccount = true;
		Login_NoQuick(context, null, null);
	}

	/**
	 * 登出
	 */
	public static void logout() {
		// Only a user with an ID gets login flag 0 saved, which stops silent login next time.
		// LogoutSuccess is reported in either case.
		if (!Brasaria_Statics.IsNull(Brasaria_Entry_Model.getInstance().userInfo
				.getUserID())) {
			Brasaria_Entry_Model.getInstance().userInfo.setUserLoginFlag(0);
			Brasaria_UserInfo.save(Brasaria_Entry_Model.mActivity,
					Brasaria_Entry_Model.getInstance().userInfo);
		}
		Brasaria_Statics.LogoutSuccess();
	}

}
