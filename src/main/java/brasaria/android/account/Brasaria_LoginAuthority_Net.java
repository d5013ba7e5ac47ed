/*
 * Sends account requests to one user-center endpoint and reports each outcome through
 * Login_Net_callback. The requests cover login, registration, quick registration, SMS codes, phone
 * binding and unbinding, email or account binding, password change and recovery, and username
 * lookup. Every public action runs in the same order: set mFlag, check Url with IsUrl, validate
 * arguments (failing at once through the callback), set the fallback message, build a JSON body,
 * then start a fresh ExecuteTask. The task runs GetData in the background to encrypt, post and
 * decrypt, then passes the reply to Response, which picks success or failure by the flag the task
 * captured. mFlag and message are instance state that each new call overwrites.
 */
package brasaria.android.account;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_GetResId;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.android.sdkjni.brasaria_android_SdkJni;
import brasaria.android.statistics.Brasaria_Statistics_Entry;
import brasaria.tools.android.http.Brasaria_Go_Http;
import brasaria.tools.android.logs.Logs;
import brasaria.tools.android.secret.DK_CreateSecret;

/******************************************
 * 上网验证类
 * 
 * 
 */
public class Brasaria_LoginAuthority_Net {

	/** 操作类型接口标示 */
	private static final String interfaceId = "0003";

	/** 手机绑定非登录验证码 */
	public static final String BindMobile_GETCODE = "BindMobile";

	/** 解绑手机非登录验证码 */
	public static final String UnBindMobile_GETCODE = "UnBindMobile";

	/** 更换绑定手机非登录验证码 */
	public static final String UpdateBindMobile_GETCODE = "UpdateBindMobile";

	/** 手机注册验证码 */
	public static final String Regist_Phone_GETCODE = "mobileReg";

	/** -------------登录或注册相关flag-------------- */
	/** 登录 */
	public static final int LOGINFLAG_Login = 0;
	/** 注册 */
	public static final int LOGINFLAG_Regist = 9;
	/** 快速注册 */
	public static final int LOGINFLAG_Regist_Quick = 10;

	/** 修改密码 */
	public static final int LOGINFLAG_ChangePWD = 100;
	/** 游客绑定邮件地址 */
	public static final int LOGINFLAG_BingEmail = 101;
	/** 游客绑定已有帐号 */
	public static final int LOGINFLAG_BingAccount = 102;
	/** 获取验证码 获取码时候需要输入手机号 */
	public static final int LOGINFLAG_ValidatedCodes = 103;
	/** 游客绑定手机号 */
	public static final int LOGINFLAG_BingMobile = 104;
	/** 解绑手机号 */
	public static final int LOGINFLAG_RidMobile = 105;
	/** 更换绑定的手机号码 */
	public static final int LOGINFLAG_ChangeBing = 106;
	/** 找回密码功能 */
	public static final int LOGINFLAG_FindPwd = 107;
	/** 根据tokenId自动获取用户名 */
	public static final int LOGINFLAG_GetUserName = 108;
	/** 校验验证码 */
	public static final int LOGINFLAG_Verify_PhoneCode = 109;

	private Context mContext;
	private ExecuteTask mTask;
	private String Url;
	/**
	 * Flag of the most recent action; IsUrl, the validation failures and every newly built
	 * ExecuteTask read it, so each action assigns it before anything else.
	 */
	private int mFlag;
	private Login_Net_callback mCallback;

	/**
	 * Fallback text set by each action; Response replaces it with the server's desc and passes it
	 * to LoginFail when the reply carries a numeric reset code.
	 */
	private String message;

	/** 标记是否停止请求 */
	private boolean Net_stop = false;
	/** 标记是否使用短token */
	private boolean UseShortToken = false;

	/**
	 * Read in onPostExecute when a task finishes, not when it starts, so setting true also
	 * silences requests already in flight: their callbacks are never invoked.
	 */
	public void setNetStop(boolean net_stop) {
		Net_stop = net_stop;
	}

	/**
	 * 标记下次请求是否get短token 默认是不打开的
	 * 
	 * @param isUse
	 */
	public void setUseShortToken(boolean isUse) {
		// Only getHead reads this, so it affects Login, Regist and RegistQuick alone; it stays set
		// for every later request until cleared.
		UseShortToken = isUse;
	}

	/******************************************
	 * @param context
	 * @param callback
	 *            请求结果回调
	 ******************************************/
	public Brasaria_LoginAuthority_Net(Context context, Login_Net_callback callback) {
		mCallback = callback;
		mContext = context;
		// Built once from the model's user URL at construction; later changes to that model value
		// are not seen by this instance.
		Url = Brasaria_Entry_Model.getInstance().netInitData.getUser_url()+ "/uMember/userLoginMgr.do";

	}

	/**
	 * LoginSuccess gets the flag, the tokenId read from the reply (null for flags whose branch
	 * does not read it) and the whole reply object; LoginFail gets the flag, either the server
	 * reset code or a local code such as -2, -3, 12, 32, 42 or 43, and display text.
	 */
	public interface Login_Net_callback {
		void LoginSuccess(int flag, String token, JSONObject data);

		void LoginFail(int flag, int resultCode, String info);
	}

	/*
	 * 获取头部参数
	 */
	private JSONObject getHead(int loginFlag, String Token) {
		// Builds the shared header for Login, Regist and RegistQuick: the constant interfaceId,
		// the flag as a string, the given token, the ids from localInitData and a signKey from the
		// native call; on JSONException the partly filled object is still returned and sent.
		JSONObject baseInfo = new JSONObject();

		try {

			/** 操作类型接口标示 */
			baseInfo.put("interfaceId", interfaceId);

			/** 登录标示 */
			baseInfo.put("loginFlag", String.valueOf(loginFlag));
			/** 登录后tokenId */
			baseInfo.put("tokenId", Token);
			/** 游戏key */
			baseInfo.put("gameKey", "");
			/** 渠道商id */
			baseInfo.put("serviceId", Brasaria_Entry_Model.getInstance().localInitData.serviceId);
			/** 渠道Id */
			baseInfo.put("channelId", Brasaria_Entry_Model.getInstance().localInitData.channelId);
			/** 区域Id */
			baseInfo.put("localeId", Brasaria_Entry_Model.getInstance().localInitData.localeId);
			/** 设备组Id */
			baseInfo.put("deviceGroupId", Brasaria_Entry_Model.getInstance().localInitData.deviceGroupId);

			baseInfo.put("signKey", new brasaria_android_SdkJni().GetKeystore(mContext));

			// tokenType is added only while UseShortToken is set; otherwise the key is absent, not
			// empty.
			if (UseShortToken) {
				baseInfo.put("tokenType", "SHORT");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return baseInfo;
	}

	/***
	 * userCenterUrl 不能为空
	 */
	private boolean IsUrl() {

		// On failure this reports -2 with the current mFlag, which is why every action assigns
		// mFlag before calling it.
		if (Url != null && Url != "") {

			return true;
		} else {
			mCallback.LoginFail(mFlag, -2, mContext.getString(Brasaria_GetResId.GetId(mContext, "brasaria_net_usercenterurl_error", "string")));
			return false;
		}
	}

	/**
	 * 使用用户名密码登录
	 */
	public void Login(String UserName, String Password) {

		// Flag first, so a missing URL or bad argument is reported under LOGINFLAG_Login.
		mFlag = LOGINFLAG_Login;
		if (!IsUrl()) {
			return;
		}
		// Null or empty name fails locally with code 12 and no request is sent; the password check
		// below follows the same rule.
		if (UserName == null || UserName.length() <= 0) {
			mCallback.LoginFail(mFlag, 12, mContext.getString(Brasaria_GetResId.GetId(mContext, "brasaria_tip_regist_account_error", "string")));
			return;
		}

		if (Password == null || Password.length() <= 0) {
			mCallback.LoginFail(mFlag, 12, mContext.getString(Brasaria_GetResId.GetId(mContext, "brasaria_tip_regist_pwd_error", "string")));
			return;
		}

		message = mContext.getString(Brasaria_GetResId.GetId(mContext, "brasaria_dialog_login_login_fail", "string"));

		// A login carries an empty tokenId in the header.
		JSONObject data = getHead(mFlag, "");
		try {
			JSONObject userInfo = new JSONObject();
			// 用户名
			userInfo.put("userName", UserName);
			// mac 地址
			userInfo.put("mac", Brasaria_Statics.mMapPhoneInfo.get("p_info_mac"));
			// 用户密码
			userInfo.put("userPwd", Password);
			// 手机号
			userInfo.put("mobile", "");
			// 邮箱
			userInfo.put("email", "");
			// 机型
			userInfo.put("remark", Brasaria_Statics.Brasaria_Login_remark);
			// IDFA and deviceUniqueID are always sent as empty strings here and in the other
			// actions.
			userInfo.put("IDFA", "");
			userInfo.put("deviceUniqueID", "");
			// 添加用户信息
			data.put("userInfo", userInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// A new task per call because an AsyncTask instance can execute only once; mTask keeps
		// just the latest one.
		mTask = new ExecuteTask();
		mTask.execute(data.toString());

	}

	/**
	 * 使用用户名密码注册 或者 注册引导
	 * 
	 */
	public void Regist(String Token, String UserName, String Password, String Email) {
		// Token goes into the header's tokenId unchecked; Email is placed in userInfo as given,
		// even when null or empty.
		mFlag = LOGINFLAG_Regist;
		if (!IsUrl()) {
			return;
		}
		if (UserName == null || UserName.length() <= 0) {
			mCallback.LoginFail(mFlag, 12, mContext.getString(Brasaria_GetResId.GetId(mContext, "brasaria_tip_regist_account_error", "string")));
			return;
		}

		if (Password == null || Password.length() <= 0) {
			mCallback.LoginFail(mFlag, 12, mContext.getString(Brasaria_GetResId.GetId(mContext, "brasaria_tip_regist_pwd_error", "string")));
			return;
		}

		message = mContext.getString(Brasaria_GetResId.GetId(mContext, "brasaria_dialog_regist_error", "string"));

		JSONObject data = getHead(mFlag, Token);

		try {
			JSONObject userInfo = new JSONObject();
			// 用户名
			userInfo.put("userName", UserName);
			// mac 地址
			userInfo.put("mac", Brasaria_Statics.mMapPhoneInfo.get("p_info_mac"));
			// 密码
			userInfo.put("userPwd", Password);
			// 手机号
			userInfo.put("mobile", "");
			// 邮箱
			userInfo.put("email", Email);
			userInfo.put("IDFA", "");
			// 机型
			userInfo.put("remark", Brasaria_Statics.Brasaria_Login_remark);
			// 设备唯一码
			userInfo.put("deviceUniqueID", "");

			// 添加用户信息
			data.put("userInfo", userInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mTask = new ExecuteTask();
		mTask.execute(data.toString());

	}

	/***
	 * 使用设备码注册 (快速注册)
	 */
	public void RegistQuick(String deviceUniqueID) {
		// No argument check: the device id is sent as userName with an empty password; on success
		// Response stores the returned user id through save_Loginnum and blanks userName.
		mFlag = LOGINFLAG_Regist_Quick;
		if (!IsUrl()) {
			return;
		}

		message = Brasaria_GetResId.GetString(mContext, "brasaria_net_Regist_fail");

		JSONObject data = getHead(mFlag, "");
		try {
			JSONObject userInfo = new JSONObject();

			userInfo.put("userName", deviceUniqueID);

			// mac 地址
			userInfo.put("mac", Brasaria_Statics.mMapPhoneInfo.get("p_info_mac"));
			// 用户密码
			userInfo.put("userPwd", "");
			// 手机号
			userInfo.put("mobile", "");
			// 邮箱
			userInfo.put("email", "");
			userInfo.put("remark", Brasaria_Statics.Brasaria_Login_remark);
			userInfo.put("IDFA", "");
			userInfo.put("deviceUniqueID", "");
			// 添加用户信息
			data.put("userInfo", userInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mTask = new ExecuteTask();
		mTask.execute(data.toString());

	}

	/**
	 * 获取验证码 根据不同使用场景设置不同的参数 (游客绑定手机号,更换绑定手机号,解绑手机号)
	 * 
	 * @param mTokenID
	 * @param Mobile
	 * @param action
	 */
	public void GetValidatedCodes(String mTokenID, String Mobile, String action) {

		// Builds its body without getHead, so none of the channel ids, signKey or tokenType are
		// sent; action appears both at top level and inside userInfo. On success Response reads
		// tokenId from the reply.
		mFlag = LOGINFLAG_ValidatedCodes;
		if (!IsUrl()) {
			return;
		}

		// Only the mobile number is checked; an empty one fails with code 42.
		if (Mobile == null || Mobile.length() <= 0) {
			mCallback.LoginFail(mFlag, 42, Brasaria_GetResId.GetString(mContext, "brasaria_binging_phonenum_hint"));
			return;
		}

		message = Brasaria_GetResId.GetString(mContext, "brasaria_dialog_binding_sendcodeerror");

		JSONObject data = new JSONObject();
		try {

			// 操作类型接口标示
			data.put("interfaceId", "0007");
			// 登录成功后返回的tokenId
			data.put("tokenId", mTokenID);
			// 区分使用场景
			data.put("action", action);

			JSONObject userInfo = new JSONObject();
			// 短信获取模式
			userInfo.put("action", action);
			// 手机号码
			userInfo.put("mobile", Mobile);

			userInfo.put("deviceUniqueID", "");

			userInfo.put("IDFA", "");

			userInfo.put("mac", Brasaria_Statics.mMapPhoneInfo.get("p_info_mac"));
			// 添加用户信息
			data.put("userInfo", userInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mTask = new ExecuteTask();
		mTask.execute(data.toString());

	}

	/**
	 * * 用户手机绑定帐号
	 * 
	 * @param mtokenId
	 * @param mobilePhone
	 * @param smsCode
	 * @param password
	 */
	public void BingMobile(String mtokenId, String mobilePhone, String smsCode, String password) {

		// All four arguments must be non-null and non-empty or the call fails with code 42 and
		// nothing is sent.
		mFlag = LOGINFLAG_BingMobile;
		if (!IsUrl()) {
			return;
		}

		if (mtokenId == null || mtokenId.length() <= 0 || mobilePhone == null || mobilePhone.length() <= 0 || smsCode == null || smsCode.length() <= 0 || password == null || password.length() <= 0) {
			mCallback.LoginFail(mFlag, 42, Brasaria_GetResId.GetString(mContext, "brasaria_dialog_binding_binderror_1"));
			return;
		}
		message = Brasaria_GetResId.GetString(mContext, "brasaria_dialog_binding_binderror");

		JSONObject data = new JSONObject();
		try {
			// 操作类型接口标示
			data.put("interfaceId", "0008");
			// 登录成功后返回的tokenId
			data.put("tokenId", mtokenId);

			JSONObject userInfo = new JSONObject();
			// 手机号
			userInfo.put("mobile", mobilePhone);
			// 手机号短信验证码
			userInfo.put("code", smsCode);
			// 用户登录密码
			userInfo.put("password", password);

			userInfo.put("deviceUniqueID", "");

			userInfo.put("IDFA", "");
			userInfo.put("mac", Brasaria_Statics.mMapPhoneInfo.get("p_info_mac"));
			// 添加用户信息
			data.put("userInfo", userInfo);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		mTask = new ExecuteTask();
		mTask.execute(data.toString());

	}

	/**
	 * 帐号绑定邮箱
	 * 
	 * @param mtokenID
	 * @param userId
	 * @param email
	 * @param pwd
	 */
	public void BingEmail(String mtokenID, String userId, String email, String pwd) {
		// Requires non-empty token, userId and email; action is always "0".
		mFlag = LOGINFLAG_BingEmail;
		if (!IsUrl()) {
			return;
		}

		if (mtokenID == null || mtokenID.length() <= 0 || userId == null || userId.length() <= 0 || email == null || email.length() <= 0) {
			mCallback.LoginFail(mFlag, 42, Brasaria_GetResId.GetString(mContext, "brasaria_tip_paramserror"));
			return;
		}
		message = Brasaria_GetResId.GetString(mContext, "brasaria_tip_paramserror");

		JSONObject data = new JSONObject();
		try {
			// 操作类型接口标示
			data.put("interfaceId", "0021");

			// 登录成功返回的tokenId
			data.put("tokenId", mtokenID);

			// 操作类型
			data.put("action", "0");

			JSONObject userInfo = new JSONObject();
			// EMail地址
			userInfo.put("email", email);
			// 用户ID
			userInfo.put("uId", userId);
			// 密码
			userInfo.put("password", pwd);

			userInfo.put("deviceUniqueID", "");

			userInfo.put("IDFA", "");
			userInfo.put("mac", Brasaria_Statics.mMapPhoneInfo.get("p_info_mac"));
			// 添加用户信息
			data.put("userInfo", userInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mTask = new ExecuteTask();
		mTask.execute(data.toString());

	}

	/** 修改密码 */

	public void ChangePassword(String mTokenID, String userID, String newPWD) {

		// Validation failure here reports code 32, unlike the 42 or 43 used by the other
		// token-based actions.
		mFlag = LOGINFLAG_ChangePWD;
		if (!IsUrl()) {
			return;
		}

		if (mTokenID == null || mTokenID.length() <= 0 || userID == null || userID.length() <= 0 || newPWD == null || newPWD.length() <= 0) {
			mCallback.LoginFail(mFlag, 32, Brasaria_GetResId.GetString(mContext, "brasaria_tip_paramserror"));
			return;
		}
		message = Brasaria_GetResId.GetString(mContext, "brasaria_tip_paramserror");

		JSONObject data = new JSONObject();
		try {
			// 操作类型接口标示
			data.put("interfaceId", "0004");

			// 登录成功返回的tokenId
			data.put("tokenId", mTokenID);

			JSONObject userInfo = new JSONObject();
			// 用户新密码
			userInfo.put("newUserPwd", newPWD);
			// 用户ID
			userInfo.put("uId", userID);

			// 设备唯一明文标识
			userInfo.put("deviceUniqueID", "");

			// 设备Apple唯一明文标识
			userInfo.put("IDFA", "");

			userInfo.put("mac", Brasaria_Statics.mMapPhoneInfo.get("p_info_mac"));
			// 添加用户信息
			data.put("userInfo", userInfo);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		mTask = new ExecuteTask();
		mTask.execute(data.toString());

	}

	/**
	 * 游客绑定已有帐号
	 * 
	 * @param mTokenID
	 * @param UserName
	 * @param Pwd
	 */
	public void BindAccount(String mTokenID, String UserName, String Pwd) {

		// On success Response copies the reply's bindingMode into Brasaria_Statics.
		mFlag = LOGINFLAG_BingAccount;
		if (!IsUrl()) {
			return;
		}

		if (mTokenID == null || mTokenID.length() <= 0 || UserName == null || UserName.length() <= 0 || Pwd == null || Pwd.length() <= 0) {
			mCallback.LoginFail(mFlag, 42, Brasaria_GetResId.GetString(mContext, "brasaria_tip_paramserror"));
			return;
		}
		message = Brasaria_GetResId.GetString(mContext, "brasaria_tip_paramserror");

		JSONObject data = new JSONObject();
		try {
			// 操作类型接口标示
			data.put("interfaceId", "0006");

			// 登录成功返回的tokenId
			data.put("tokenId", mTokenID);

			JSONObject userInfo = new JSONObject();
			// 用户名
			userInfo.put("username", UserName);
			// 密码
			userInfo.put("password", Pwd);
			// 设备唯一明文标识
			userInfo.put("deviceUniqueID", "");

			// 设备Apple唯一明文标识
			userInfo.put("IDFA", "");
			userInfo.put("mac", Brasaria_Statics.mMapPhoneInfo.get("p_info_mac"));
			// 添加用户信息
			data.put("userInfo", userInfo);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		mTask = new ExecuteTask();
		mTask.execute(data.toString());

	}

	/** 解绑手机号 */
	public void RidMobile(String mtokenId, String password, String smsCode) {

		// Validation covers the token and password, failing with code 43.
		mFlag = LOGINFLAG_RidMobile;
		if (!IsUrl()) {
			return;
		}

		if (mtokenId == null || mtokenId.length() <= 0 || password == null || password.length() <= 0) {
			mCallback.LoginFail(mFlag, 43, Brasaria_GetResId.GetString(mContext, "brasaria_tip_paramserror"));
			return;
		}
		message = Brasaria_GetResId.GetString(mContext, "brasaria_tip_paramserror");

		JSONObject data = new JSONObject();
		try {
			// 操作类型接口标示
			data.put("interfaceId", "0009");
			// 登录成功后返回的tokenId
			data.put("tokenId", mtokenId);

			JSONObject userInfo = new JSONObject();

			// 用户登录密码
			userInfo.put("password", password);
			// 手机短信验证码
			userInfo.put("code", smsCode);

			userInfo.put("deviceUniqueID", "");

			userInfo.put("IDFA", "");
			userInfo.put("mac", Brasaria_Statics.mMapPhoneInfo.get("p_info_mac"));
			// 添加用户信息
			data.put("userInfo", userInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mTask = new ExecuteTask();
		mTask.execute(data.toString());

	}

	/**
	 * 更换绑定手机号码
	 * 
	 * @param mTokenID
	 * @param pwd
	 * @param code
	 * @param newMobile
	 */
	public void ChangeBingMobile(String mTokenID, String pwd, String code, String newMobile) {

		mFlag = LOGINFLAG_ChangeBing;
		if (!IsUrl()) {
			return;
		}

		// Each argument goes through Brasaria_Statics.IsNull; any hit fails with code 43 before a
		// body is built.
		if (Brasaria_Statics.IsNull(mTokenID) || Brasaria_Statics.IsNull(pwd) || Brasaria_Statics.IsNull(code) || Brasaria_Statics.IsNull(newMobile)) {
			mCallback.LoginFail(mFlag, 43, Brasaria_GetResId.GetString(mContext, "brasaria_tip_paramserror"));
			return;
		}
		message = Brasaria_GetResId.GetString(mContext, "brasaria_tip_paramserror");

		JSONObject data = new JSONObject();
		try {
			// 操作类型接口标示
			data.put("interfaceId", "0010");
			// 登录成功后返回的tokenId
			data.put("tokenId", mTokenID);

			JSONObject userInfo = new JSONObject();

			// 更换后绑定手机号码
			userInfo.put("newMobile", newMobile);
			// 手机短信验证码
			userInfo.put("code", code);
			// 用户登录密码
			userInfo.put("password", pwd);

			userInfo.put("deviceUniqueID", "");

			userInfo.put("IDFA", "");
			userInfo.put("mac", Brasaria_Statics.mMapPhoneInfo.get("p_info_mac"));
			// 添加用户信息
			data.put("userInfo", userInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mTask = new ExecuteTask();
		mTask.execute(data.toString());

	}

	/**
	 * 校验验证码
	 * 
	 * @param mTokenID
	 * @param Mobile
	 * @param code
	 */
	public void Verify_PhoneCode(String mTokenID, String Mobile, String code, String action) {

		// The code is sent at top level as smsCode with the caller's action, while the mobile
		// number sits inside userInfo; action itself is passed through unchecked.
		mFlag = LOGINFLAG_Verify_PhoneCode;
		if (!IsUrl()) {
			return;
		}

		if (mTokenID == null || mTokenID.length() <= 0 || Mobile == null || Mobile.length() <= 0 || code == null || code.length() <= 0) {
			mCallback.LoginFail(mFlag, 42, Brasaria_GetResId.GetString(mContext, "brasaria_tip_paramserror"));
			return;
		}
		message = Brasaria_GetResId.GetString(mContext, "brasaria_tip_paramserror");

		JSONObject data = new JSONObject();
		try {
			// 操作类型接口标示
			data.put("interfaceId", "0027");
			// 登录成功后返回的tokenId
			data.put("tokenId", mTokenID);

			data.put("action", action);

			data.put("smsCode", code);

			JSONObject userInfo = new JSONObject();
			// 手机号码
			userInfo.put("mobile", Mobile);

			userInfo.put("deviceUniqueID", "");

			userInfo.put("IDFA", "");

			userInfo.put("mac", Brasaria_Statics.mMapPhoneInfo.get("p_info_mac"));
			// 添加用户信息
			data.put("userInfo", userInfo);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		mTask = new ExecuteTask();
		mTask.execute(data.toString());

	}

	/**
	 * 找回密码
	 * 
	 * @param tokenId
	 * @param username
	 */
	public void FindPwd(String tokenId, String username) {
		// The body holds only interfaceId, tokenId and a userInfo with the account name and device
		// fields.
		mFlag = LOGINFLAG_FindPwd;
		if (!IsUrl()) {
			return;
		}

		if (Brasaria_Statics.IsNull(tokenId) || Brasaria_Statics.IsNull(username)) {
			mCallback.LoginFail(mFlag, 43, Brasaria_GetResId.GetString(mContext, "brasaria_tip_paramserror"));
			return;
		}
		message = Brasaria_GetResId.GetString(mContext, "brasaria_tip_paramserror");

		JSONObject data = new JSONObject();
		try {
			// 操作类型接口标示
			data.put("interfaceId", "0011");
			// 登录成功后返回的tokenId
			data.put("tokenId", tokenId);

			JSONObject userInfo = new JSONObject();

			// 登陆帐号
			userInfo.put("username", username);

			userInfo.put("deviceUniqueID", "");

			userInfo.put("IDFA", "");
			userInfo.put("mac", Brasaria_Statics.mMapPhoneInfo.get("p_info_mac"));
			// 添加用户信息
			data.put("userInfo", userInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mTask = new ExecuteTask();
		mTask.execute(data.toString());

	}

	/**
	 * 获取用户名
	 */
	public void GetUserName() {
		// Takes no arguments and sends a body holding only interfaceId; no tokenId is read from
		// the reply, so LoginSuccess receives null for it.
		mFlag = LOGINFLAG_GetUserName;
		if (!IsUrl()) {
			return;
		}
		message = Brasaria_GetResId.GetString(mContext, "brasaria_tip_paramserror");

		JSONObject data = new JSONObject();
		try {
			// 操作类型接口标示
			data.put("interfaceId", "0023");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mTask = new ExecuteTask();
		mTask.execute(data.toString());

	}

	/***
	 * <p>
	 * Title: Response
	 * </p>
	 * <p>
	 * Description: 请求response 解析 公共接口
	 * </p>
	 */
	private void Response(String responses, int Flag) {

		JSONObject member = null;
		String mStatus = null;
		String mReset = null;
		String mTokenId = null;
		String mLoginType = null;
		JSONObject userInfo = null;

		// A null result covers network errors, decryption failures, cancellation and empty replies
		// alike, all reported as -3.
		if (responses == null || responses.length() <= 0) {
			mCallback.LoginFail(Flag, -3, Brasaria_GetResId.GetString(mContext, "brasaria_http_error_nodata"));
			return;
		}

		try {
			// Fields are read in order, so a missing key stops parsing there and leaves later
			// values null: a reply without desc leaves status and reset null and ends as -3 below.
			member = new JSONObject(responses);
			message = member.getString("desc");
			mStatus = member.getString("status");
			mReset = member.getString("reset");
			// Success means status "0" together with reset "1000"; any other pair goes to
			// LoginFail.
			if ("0".equals(mStatus) && "1000".equals(mReset)) {

				// If userInfo is missing, the JSONException leaves it null and the check below
				// turns the reply into a -3 failure. If only loginType or bindingMode is missing,
				// the login still succeeds but skips statistics and keeps the old bindingMode.
				if (Flag == LOGINFLAG_Login || Flag == LOGINFLAG_Regist || Flag == LOGINFLAG_Regist_Quick) {
					mTokenId = member.getString("tokenId");
					userInfo = member.getJSONObject("userInfo");
					mLoginType = member.getString("loginType");
					Brasaria_Statics.Brasaria_Authority_BindingMode = member.getString("bindingMode");

				} else if (LOGINFLAG_BingAccount == Flag) {
					Brasaria_Statics.Brasaria_Authority_BindingMode = member.getString("bindingMode");

				} else if (LOGINFLAG_ValidatedCodes == Flag) {

					// 手机注册 (登录对话框的注册页) 用这个 tokenId 校验验证码和注册
					mTokenId = member.getString("tokenId");

				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Decided again outside the try so that a parsing exception in the success branch still
		// reaches a callback.
		if ("0".equals(mStatus) && "1000".equals(mReset)) {
			if (Flag == LOGINFLAG_Regist || Flag == LOGINFLAG_Login || Flag == LOGINFLAG_Regist_Quick) {
				// 没有用户信息的登录应答不算成功
				if (userInfo == null) {
					mCallback.LoginFail(Flag, -3, Brasaria_GetResId.GetString(mContext, "brasaria_http_error_nodata"));
					return;
				}

				// Model update and heartbeat start happen before the callback, so the caller
				// already sees the logged-in state in LoginSuccess.
				Brasaria_Entry_Model.getInstance().userInfo.parseToBaseInfo(member);
				Brasaria_Entry_Model.getInstance().mBrasaria_Account_HeartBeat.startHeartbeat();

				// 注册或者游客登陆
				if ("1".equals(mLoginType) || "2".equals(mLoginType)) {
					Brasaria_Statistics_Entry.getInstance().sendAccountRegister();
				} else if ("11".equals(mLoginType) || "10".equals(mLoginType)) {
					Brasaria_Statistics_Entry.getInstance().sendAccountLogin();
				}

				if (Flag == LOGINFLAG_Regist_Quick) {
					try {
						// Runs after parseToBaseInfo and before LoginSuccess; since userInfo is
						// the object nested in member, the callback sees an empty userName.
						Brasaria_Account_QuickLogin_Data.save_Loginnum(userInfo.getString("id"));
						userInfo.put("userName", "");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				mCallback.LoginSuccess(Flag, mTokenId, member);
			} else {
				// Other flags need no fields beyond status and reset; mTokenId is non-null only
				// for LOGINFLAG_ValidatedCodes here.
				mCallback.LoginSuccess(Flag, mTokenId, member);
			}

		} else {

			try {
				// Example: status "1", reset "2005" gives LoginFail(flag, 2005, desc); a missing
				// or non-numeric reset such as "abc" falls to the catch and reports -3.
				mCallback.LoginFail(Flag, Integer.parseInt(mReset), message);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				mCallback.LoginFail(Flag, -3, Brasaria_GetResId.GetString(mContext, "brasaria_http_error_nodata"));
			}

		}

	}

	/***
	 * <p>
	 * Title: GetData
	 * </p>
	 * <p>
	 * Description: 请求数据
	 * </P>
	 * jsonStr
	 */
	private String GetData(String jsonStr) {

		// Encrypts the request with DES using SecretKey, sends it as the jsonStr parameter
		// alongside dk, and decrypts the reply with the same key; any exception returns null,
		// which Response reports as -3.
		String Result = null;
		Brasaria_Go_Http go_http = null;

		try {
			go_http = new Brasaria_Go_Http(mContext);
			// 加密
			String jsonStr_key = DK_CreateSecret.EncryptByDESFromStringKey(jsonStr, Brasaria_Statics.SecretKey);
			// 请求内容含密码, 只记录长度
			Logs.i("info", "GetData DecryptByDESFromStringKey  req length = " + (jsonStr == null ? 0 : jsonStr.length()));

			// 发送请求
			String res = go_http.Get_HttpString(Url, "jsonStr=" + jsonStr_key + "&dk=" + Brasaria_Statics.SecretDK, false, true, Brasaria_Statics.getHeader(), 0);

			if (res != null) {

				Result = DK_CreateSecret.DecryptByDESFromStringKey(res, Brasaria_Statics.SecretKey);
			}

			// 响应内容含tokenId, 只记录长度
			Logs.i("info", "GetData DecryptByDESFromStringKey  res length = " + (Result == null ? 0 : Result.length()));

		} catch (Exception e) {
			e.printStackTrace();
		}

		return Result;
	}

	/******************************************
	 * ExecuteTask 联网
	 * 
	 * 
	 ******************************************/
	private class ExecuteTask extends AsyncTask<String, Void, String> {
		// 发起本次请求时的标志, 后来的请求不会改变它
		private final int mFlag = Brasaria_LoginAuthority_Net.this.mFlag;

		/**
		 * Runs GetData on the AsyncTask worker thread, so the network call never blocks the
		 * caller.
		 */
		@Override
		protected String doInBackground(String... params) {

			return GetData(params[0]);
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Runs on the main thread; a cancelled task's result is treated as absent and so reported
		 * as -3, unless Net_stop suppresses delivery.
		 */
		@Override
		protected void onPostExecute(String result) {
			if (isCancelled()) {
				result = null;
			}

			// When stopped, the reply is dropped without any callback, so callers must not wait
			// for one.
			if (!Net_stop) {
				Response(result, mFlag);
			}

		}

	}

}
