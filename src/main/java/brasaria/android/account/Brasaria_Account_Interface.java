/*
 * Static entry points for login, registration and account upkeep. Each one checks its input,
 * reports a local failure straight to a callback, and otherwise hands the request to one shared
 * Brasaria_LoginAuthority_Net. Every reply comes back through mLogin_Net_callback, which switches
 * on the request flag and calls the callback that the entry point stored in Brasaria_Statics
 * beforehand. Login-type replies go either to the normal login result or to mImplicitLogon,
 * depending on mLoginFlag. A failed reply drops the shared network object, so the next call
 * rebuilds it with init().
 */
package brasaria.android.account;

import org.json.JSONException;
import org.json.JSONObject;

import brasaria.android.callback.Brasaria_AuthorityCallBack;
import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_Statics;

/**
 * 登录账户接口
 */
public class Brasaria_Account_Interface {

	/**
	 * Shared by every entry point and built on first use. LoginFail sets it back to null.
	 */
	private static Brasaria_LoginAuthority_Net mLoginAuthority_Net = null;

	private static final int Login_Flag = 0;
	private static final int Login_Implicit_Flag = 1;
	/**
	 * Routes results for flags 0, 9 and 10 to either Brasaria_Statics.LoginSuccess/LoginFail or
	 * mImplicitLogon. Each entry point sets it before sending, so the last call made decides where
	 * the reply goes.
	 */
	private static int mLoginFlag = Login_Flag;

	/**
	 * 初始化动作
	 */
	private static void init() {
		// Binds the new network object to mLogin_Net_callback, so every reply it produces lands in
		// the switch at the bottom of this class.
		mLoginAuthority_Net = new Brasaria_LoginAuthority_Net(
				Brasaria_Entry_Model.mActivity, mLogin_Net_callback);
	}

	/**
	 * 登录
	 * 
	 * @param name
	 *            账户名
	 * @param pwd
	 *            密码
	 */
	public static void Brasaria_login(String name, String pwd) {
		// The flag is set before the input checks, so even a call that is rejected below still
		// decides where the next login reply is routed.
		mLoginFlag = Login_Flag;
		if (mLoginAuthority_Net == null) {
			init();
		}
		// Empty name or password fails at once with code 12 through the listener, and no request
		// is sent.
		if (Brasaria_Statics.IsNull(name) || Brasaria_Statics.IsNull(pwd)) {
			Brasaria_Statics.mCallBackListener
					.Brasaria_LoginFail(12);
			return;
		}
		// 账户名和密码只允许单字节字符
		if (name.length() != name.getBytes().length
				|| pwd.length() != pwd.getBytes().length) {
			// Reached when a string's character count differs from its byte count in the platform
			// charset (UTF-8 on Android). For example, "abc" gives 3 and 3 and passes, while a
			// single Chinese character gives 1 and 3 and fails here.
			Brasaria_Statics.mCallBackListener
					.Brasaria_LoginFail(12);
			return;
		}
		mLoginAuthority_Net.Login(name, pwd);
	}

	/**
	 * 隐式登录
	 * 
	 * @param name
	 *            账户名
	 * @param pwd
	 *            密码
	 */
	public static void Brasaria_login_Implicit(String name, String pwd) {
		// Implicit login skips the input checks. Its reply is routed to
		// Brasaria_Statics.mImplicitLogon instead of the normal login result.
		mLoginFlag = Login_Implicit_Flag;
		if (mLoginAuthority_Net == null) {
			init();
		}
		mLoginAuthority_Net.setUseShortToken(true);
		mLoginAuthority_Net.Login(name, pwd);
	}

	/**
	 * 快速登录
	 */
	public static void Brasaria_Quicklogin() {
		mLoginFlag = Login_Flag;
		if (mLoginAuthority_Net == null) {
			init();
		}
		// Quick registration takes no user input and sends an empty string. Its reply is routed
		// like a normal login because the flag was just set to Login_Flag.
		mLoginAuthority_Net.RegistQuick("");
	}

	/**
	 * 注册
	 * 
	 * @param name
	 * @param pwd
	 */
	public static void Brasaria_Regist(String name, String pwd) {
		mLoginFlag = Login_Flag;
		if (mLoginAuthority_Net == null) {
			init();
		}
		// Same checks as Brasaria_login, but failures are reported with code 22.
		if (Brasaria_Statics.IsNull(name) || Brasaria_Statics.IsNull(pwd)) {
			Brasaria_Statics.mCallBackListener
					.Brasaria_LoginFail(22);
			return;
		}
		// 账户名和密码只允许单字节字符
		if (name.length() != name.getBytes().length
				|| pwd.length() != pwd.getBytes().length) {
			Brasaria_Statics.mCallBackListener
					.Brasaria_LoginFail(22);
			return;
		}
		mLoginAuthority_Net.Regist("", name, pwd, "");
	}

	/**
	 * 隐式注册实现
	 * 
	 * @param name
	 * @param pwd
	 */
	public static void Brasaria_Regist_Implicit(String name, String pwd) {
		// Like Brasaria_login_Implicit, this skips the empty and single-byte checks that
		// Brasaria_Regist applies.
		mLoginFlag = Login_Implicit_Flag;
		if (mLoginAuthority_Net == null) {
			init();
		}
		mLoginAuthority_Net.setUseShortToken(true);
		mLoginAuthority_Net.Regist("", name, pwd, "");
	}

	// ----------------------------------------------API接口-----------------------------------------------------

	/**
	 * 修改密码
	 * 
	 * @param newUserPwd
	 *            新密码
	 * @param result
	 */
	public static void Brasaria_ChangePwd(String newUserPwd,
			Brasaria_AuthorityCallBack result) {
		// Without a callback the call is dropped silently: nothing is stored and nothing is sent.
		// The other account methods below follow the same pattern.
		if (result == null) {
			return;
		}
		// Stored before validation, so both the local code 31 failure and the later server reply
		// reach this callback. A second call made before the reply arrives replaces it.
		Brasaria_Statics.mChangePwdResult = result;
		if (mLoginAuthority_Net == null) {
			init();
		}
		if (Brasaria_Statics.IsNull(newUserPwd)) {
			Brasaria_Statics.mChangePwdResult
					.Brasaria_Fail(31);
			return;
		}
		// Token and user ID are read from the current user held in Brasaria_Entry_Model when the
		// call is made.
		mLoginAuthority_Net.ChangePassword(
				Brasaria_Entry_Model.getInstance().userInfo.getUserToken(),
				Brasaria_Entry_Model.getInstance().userInfo.getUserID(),
				newUserPwd);
	}

	/**
	 * 绑定邮箱
	 * 
	 * @param email
	 * @param pwd
	 *            密码
	 * @param result
	 */
	public static void Brasaria_BindEmail(String email, String pwd,
			Brasaria_AuthorityCallBack result) {

		if (result == null) {
			return;
		}
		Brasaria_Statics.mBingEmailResult = result;
		if (mLoginAuthority_Net == null) {
			init();
		}
		// Only the email format is checked here, and pwd is passed on as given.
		if (!Brasaria_Statics.isEmail(email)) {
			Brasaria_Statics.mBingEmailResult
					.Brasaria_Fail(42);
			return;
		}
		mLoginAuthority_Net.BingEmail(
				Brasaria_Entry_Model.getInstance().userInfo.getUserToken(),
				Brasaria_Entry_Model.getInstance().userInfo.getUserID(), email,
				pwd);
	}

	/**
	 * 绑定用户名
	 * 
	 * @param userName
	 * @param userPwd
	 * @param result
	 */
	public static void Brasaria_BindAccount(String userName, String userPwd,
			Brasaria_AuthorityCallBack result) {
		if (result == null) {
			return;
		}
		Brasaria_Statics.mBingAccountResult = result;
		if (mLoginAuthority_Net == null) {
			init();
		}
		if (Brasaria_Statics.IsNull(userName) || Brasaria_Statics.IsNull(userPwd)) {
			Brasaria_Statics.mBingAccountResult
					.Brasaria_Fail(42);
			return;
		}
		mLoginAuthority_Net.BindAccount(
				Brasaria_Entry_Model.getInstance().userInfo.getUserToken(),
				userName, userPwd);
	}

	/**
	 * 获取验证码
	 * 
	 * @param mobile
	 * @param code
	 *            BindMobile、UnBindMobile 或 UpdateBindMobile
	 * @param result
	 */
	private static void Brasaria_GetCodes(String mobile, String code,
			Brasaria_AuthorityCallBack result) {

		// Shared by the three Brasaria_GetCodes_ wrappers. They differ only in the constant from
		// Brasaria_LoginAuthority_Net that they pass as code.
		if (result == null) {
			return;
		}
		Brasaria_Statics.mGetValidatedResult = result;
		if (mLoginAuthority_Net == null) {
			init();
		}
		// The mobile must be non-empty and pass isNumeric, otherwise code 42 goes to the stored
		// callback.
		if (Brasaria_Statics.IsNull(mobile)
				|| !Brasaria_Statics.isNumeric(mobile)) {
			Brasaria_Statics.mGetValidatedResult
					.Brasaria_Fail(42);
			return;
		}
		mLoginAuthority_Net.GetValidatedCodes(
				Brasaria_Entry_Model.getInstance().userInfo.getUserToken(),
				mobile, code);
	}

	/**
	 * 绑定手机时获取验证码
	 * 
	 * @param mobile
	 * @param result
	 */
	public static void Brasaria_GetCodes_BindMobile(String mobile,
			Brasaria_AuthorityCallBack result) {

		Brasaria_GetCodes(mobile, Brasaria_LoginAuthority_Net.BindMobile_GETCODE, result);
	}

	/**
	 * 解绑手机时获取验证码
	 * 
	 * @param mobile
	 * @param result
	 */
	public static void Brasaria_GetCodes_UnBindMobile(String mobile,
			Brasaria_AuthorityCallBack result) {
		Brasaria_GetCodes(mobile, Brasaria_LoginAuthority_Net.UnBindMobile_GETCODE, result);
	}

	/**
	 * 更新已绑定手机时获取验证码
	 * 
	 * @param mobile
	 * @param result
	 */
	public static void Brasaria_GetCodes_UpdateBindMobile(String mobile,
			Brasaria_AuthorityCallBack result) {
		Brasaria_GetCodes(mobile, Brasaria_LoginAuthority_Net.UpdateBindMobile_GETCODE, result);

	}

	/**
	 * 绑定手机
	 * 
	 * @param mobile
	 * @param code
	 * @param userPwd
	 * @param result
	 */
	public static void Brasaria_BingMobile(String mobile, String code,
			String userPwd, Brasaria_AuthorityCallBack result) {

		if (result == null) {
			return;
		}
		Brasaria_Statics.mBingMobileResult = result;
		if (mLoginAuthority_Net == null) {
			init();
		}
		if (Brasaria_Statics.IsNull(mobile)
				|| !Brasaria_Statics.isNumeric(mobile)) {
			Brasaria_Statics.mBingMobileResult
					.Brasaria_Fail(42);
			return;
		}
		// This second check also reports code 42, so the caller cannot tell which field was
		// rejected.
		if (Brasaria_Statics.IsNull(code) || Brasaria_Statics.IsNull(userPwd)) {
			Brasaria_Statics.mBingMobileResult
					.Brasaria_Fail(42);
			return;
		}
		mLoginAuthority_Net.BingMobile(
				Brasaria_Entry_Model.getInstance().userInfo.getUserToken(),
				mobile, code, userPwd);
	}

	/**
	 * 解绑手机
	 * 
	 * @param userPwd
	 * @param code
	 * @param result
	 */
	public static void Brasaria_RidMobile(String userPwd, String code,
			Brasaria_AuthorityCallBack result) {
		if (result == null) {
			return;
		}
		Brasaria_Statics.mRidMobileResult = result;
		if (mLoginAuthority_Net == null) {
			init();
		}
		if (Brasaria_Statics.IsNull(userPwd)) {
			Brasaria_Statics.mRidMobileResult
					.Brasaria_Fail(42);
			return;
		}
		mLoginAuthority_Net.RidMobile(
				Brasaria_Entry_Model.getInstance().userInfo.getUserToken(),
				userPwd, code);
	}

	/**
	 * 更新已绑定手机
	 * 
	 * @param mobile
	 * @param code
	 * @param userPwd
	 * @param result
	 */
	public static void Brasaria_ChangeBingMobile(String mobile, String code,
			String userPwd, Brasaria_AuthorityCallBack result) {
		if (result == null) {
			return;
		}
		Brasaria_Statics.mChangeBingMobileResult = result;
		if (mLoginAuthority_Net == null) {
			init();
		}
		if (Brasaria_Statics.IsNull(mobile)
				|| !Brasaria_Statics.isNumeric(mobile)) {
			Brasaria_Statics.mChangeBingMobileResult
					.Brasaria_Fail(42);
			return;
		}
		if (Brasaria_Statics.IsNull(code) || Brasaria_Statics.IsNull(userPwd)) {
			Brasaria_Statics.mChangeBingMobileResult
					.Brasaria_Fail(42);
			return;
		}
		// Arguments go in the order userPwd, code, mobile, which differs from the order this
		// method receives them.
		mLoginAuthority_Net.ChangeBingMobile(
				Brasaria_Entry_Model.getInstance().userInfo.getUserToken(),
				userPwd, code, mobile);
	}

	/**
	 * 找回密码
	 * 
	 * @param username
	 * @param result
	 */
	public static void Brasaria_FindPwd(String username,
			Brasaria_AuthorityCallBack result) {
		if (result == null) {
			return;
		}
		Brasaria_Statics.mFindPwdResult = result;
		if (mLoginAuthority_Net == null) {
			init();
		}
		if (Brasaria_Statics.IsNull(username)) {
			Brasaria_Statics.mFindPwdResult
					.Brasaria_Fail(42);
			return;
		}
		// The current user's token is sent together with the entered username.
		mLoginAuthority_Net.FindPwd(
				Brasaria_Entry_Model.getInstance().userInfo.getUserToken(),
				username);
	}

	/**
	 * 获取默认账户名
	 */
	public static void Brasaria_GetUserName() {
		// Sets the implicit routing flag, although the reply to this request goes to
		// mGetSystemUserName. No method here assigns that callback, so it must be set before this
		// call.
		mLoginFlag = Login_Implicit_Flag;
		if (mLoginAuthority_Net == null) {
			init();
		}
		mLoginAuthority_Net.GetUserName();
	}

	/**
	 * 回调
	 */
	public static Brasaria_LoginAuthority_Net.Login_Net_callback mLogin_Net_callback = new Brasaria_LoginAuthority_Net.Login_Net_callback() {

		// 登录、注册成功
		@Override
		public void LoginSuccess(int flag, String token, JSONObject userinfo) {
			// flag identifies which kind of request produced this reply. Each branch calls the
			// callback that the matching entry point stored.
			switch (flag) {
			case Brasaria_LoginAuthority_Net.LOGINFLAG_Login:
			case Brasaria_LoginAuthority_Net.LOGINFLAG_Regist:
			case Brasaria_LoginAuthority_Net.LOGINFLAG_Regist_Quick:
				JSONObject info = null;
				try {
					// Login, register and quick-register replies carry the user data under
					// "userInfo", and only that inner object is passed on.
					info = userinfo.getJSONObject("userInfo");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// mLoginFlag holds the value set by the most recent entry point that assigns it.
				if (mLoginFlag == Login_Flag) {
					Brasaria_Statics.LoginSuccess(token, info.toString());
				} else {
					Brasaria_Statics.mImplicitLogon.Brasaria_Success(info);
				}
				break;

			// 修改密码
			case Brasaria_LoginAuthority_Net.LOGINFLAG_ChangePWD:
				Brasaria_Statics.mChangePwdResult.Brasaria_Success();
				break;

			// 绑定邮箱
			case Brasaria_LoginAuthority_Net.LOGINFLAG_BingEmail:
				Brasaria_Statics.mBingEmailResult.Brasaria_Success();
				break;

			// 绑定用户名
			case Brasaria_LoginAuthority_Net.LOGINFLAG_BingAccount:
				Brasaria_Statics.mBingAccountResult.Brasaria_Success();
				break;

			// 获取验证码
			case Brasaria_LoginAuthority_Net.LOGINFLAG_ValidatedCodes:
				Brasaria_Statics.mGetValidatedResult.Brasaria_Success();
				break;

			// 绑定手机
			case Brasaria_LoginAuthority_Net.LOGINFLAG_BingMobile:
				Brasaria_Statics.mBingMobileResult.Brasaria_Success();
				break;

			// 解绑手机
			case Brasaria_LoginAuthority_Net.LOGINFLAG_RidMobile:
				Brasaria_Statics.mRidMobileResult.Brasaria_Success();
				break;

			// 更新绑定手机
			case Brasaria_LoginAuthority_Net.LOGINFLAG_ChangeBing:
				Brasaria_Statics.mChangeBingMobileResult.Brasaria_Success();
				break;

			// 找回密码
			case Brasaria_LoginAuthority_Net.LOGINFLAG_FindPwd:
				Brasaria_Statics.mFindPwdResult.Brasaria_Success();
				break;

			// 获取默认账号
			case Brasaria_LoginAuthority_Net.LOGINFLAG_GetUserName:
				// This branch passes the whole reply object rather than its "userInfo" part.
				Brasaria_Statics.mGetSystemUserName.Brasaria_Success(userinfo);
				break;

			default:
				break;
			}
		}

		// 登录、注册失败
		@Override
		public void LoginFail(int flag, int code, String msg) {
			// Cleared before the failure is reported, so a callback that immediately retries gets
			// a fresh instance through init().
			mLoginAuthority_Net = null;
			switch (flag) {
			// 登录、注册
			case Brasaria_LoginAuthority_Net.LOGINFLAG_Login:
			case Brasaria_LoginAuthority_Net.LOGINFLAG_Regist:
			case Brasaria_LoginAuthority_Net.LOGINFLAG_Regist_Quick:
				if (mLoginFlag == Login_Flag) {
					Brasaria_Statics.LoginFail(code);
				} else {
					Brasaria_Statics.mImplicitLogon.Brasaria_Fail(code);
				}
				break;

			// 修改密码
			case Brasaria_LoginAuthority_Net.LOGINFLAG_ChangePWD:
				Brasaria_Statics.mChangePwdResult.Brasaria_Fail(code);
				break;

			// 绑定邮箱
			case Brasaria_LoginAuthority_Net.LOGINFLAG_BingEmail:
				Brasaria_Statics.mBingEmailResult.Brasaria_Fail(code);
				break;

			// 绑定用户名
			case Brasaria_LoginAuthority_Net.LOGINFLAG_BingAccount:
				Brasaria_Statics.mBingAccountResult.Brasaria_Fail(code);
				break;

			// 获取验证码
			case Brasaria_LoginAuthority_Net.LOGINFLAG_ValidatedCodes:
				Brasaria_Statics.mGetValidatedResult.Brasaria_Fail(code);
				break;

			// 绑定手机
			case Brasaria_LoginAuthority_Net.LOGINFLAG_BingMobile:
				Brasaria_Statics.mBingMobileResult.Brasaria_Fail(code);
				break;

			// 解绑手机
			case Brasaria_LoginAuthority_Net.LOGINFLAG_RidMobile:
				Brasaria_Statics.mRidMobileResult.Brasaria_Fail(code);
				break;

			// 更新绑定手机
			case Brasaria_LoginAuthority_Net.LOGINFLAG_ChangeBing:
				Brasaria_Statics.mChangeBingMobileResult.Brasaria_Fail(code);
				break;

			// 找回密码
			case Brasaria_LoginAuthority_Net.LOGINFLAG_FindPwd:
				Brasaria_Statics.mFindPwdResult.Brasaria_Fail(code);
				break;

			// 获取默认账号
			case Brasaria_LoginAuthority_Net.LOGINFLAG_GetUserName:
				Brasaria_Statics.mGetSystemUserName.Brasaria_Fail(code);
				break;

			default:
				break;
			}
		}
	};

}
