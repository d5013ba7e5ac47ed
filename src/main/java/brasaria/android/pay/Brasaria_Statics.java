/*
 * Gathers process-wide state that the account, pay and statistics code share: the encryption key,
 * the game's callback slots, and flags for switching accounts and the update dialog. It also holds
 * the input checks used before a request is sent, and the functions that turn SDK results into
 * calls on the game's listener. The SDK config is read from assets on first use. Most methods read
 * Brasaria_Entry_Model.mActivity or mCallBackListener, so init must have set them before these
 * methods run.
 */
package brasaria.android.pay;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Patterns;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import org.json.JSONObject;

import brasaria.android.callback.Brasaria_AuthorityCallBack;
import brasaria.android.callback.Brasaria_CallBackListener;
import brasaria.android.callback.Brasaria_ImplicitLogonCallback;
import brasaria.android.callback.Brasaria_PaymentCallBack;
import brasaria.tools.android.logs.Logs;

/**
 * SDK 公共静态数据、校验规则和结果回调
 */
public class Brasaria_Statics {

	/** 所有加密通讯的 DES 密钥 (取前8字节) */
	public static final String SecretKey = "Br4s@ria_sdk_k3y";
	/** 密钥编号, 随请求以 dk 发送 */
	public static final String SecretDK = "1";

	/** SDK 配置文件 (assets) */
	private static final String CFG_FILE = "brasaria_config.properties";
	/**
	 * Stays null until the first successful load in get_cfg_value, then is kept for the process.
	 */
	private static Properties mCfg = null;

	// ---------------- 回调 ----------------
	public static Brasaria_CallBackListener mCallBackListener;
	public static Brasaria_AuthorityCallBack mChangePwdResult;
	public static Brasaria_AuthorityCallBack mBingEmailResult;
	public static Brasaria_AuthorityCallBack mBingAccountResult;
	public static Brasaria_AuthorityCallBack mGetValidatedResult;
	public static Brasaria_AuthorityCallBack mBingMobileResult;
	public static Brasaria_AuthorityCallBack mRidMobileResult;
	public static Brasaria_AuthorityCallBack mChangeBingMobileResult;
	public static Brasaria_AuthorityCallBack mFindPwdResult;
	/**
	 * The tests assign these two directly before calling the implicit account calls and
	 * Brasaria_GetUserName.
	 */
	public static Brasaria_ImplicitLogonCallback mImplicitLogon;
	public static Brasaria_ImplicitLogonCallback mGetSystemUserName;
	public static Brasaria_PaymentCallBack mChargingResult;

	// ---------------- 状态 ----------------
	/** 注册后绑定方式: "1" 邮箱, 其他为手机 */
	public static String Brasaria_Authority_BindingMode;
	public static boolean IsExecute = false;
	/** 切换账号中: SwitchAccount 打开登录界面后的登录报告为切换账号 */
	public static boolean Brasaria_IsSwitchingAccount = false;
	/** 更新提示框正在显示 */
	public static boolean Brasaria_IsUpdate = false;
	/** 更新提示框关闭后需要登录 */
	public static boolean Brasaria_IsUpdate_Login = false;
	/** 手机信息: p_info_mac, p_info_imei */
	public static HashMap<String, String> mMapPhoneInfo = new HashMap<String, String>();
	/** 机型 */
	public static String Brasaria_Login_remark = Build.MODEL;

	// ---------------- 校验 ----------------
	public static boolean IsNull(String str) {
		// True for both null and "".
		return str == null || str.length() == 0;
	}

	/** 只含数字 */
	public static boolean isNumeric(String str) {
		// Needs at least one digit, so "" is false. Signs, spaces and "555-01" fail.
		return str != null && str.matches("[0-9]+");
	}

	/** 合法的邮箱地址 */
	public static boolean isEmail(String str) {
		return str != null && Patterns.EMAIL_ADDRESS.matcher(str).matches();
	}

	/** 只含字母、数字和下划线 (账号和密码) */
	public static boolean isAccount(String str) {
		return str != null && str.matches("[A-Za-z0-9_]+");
	}

	/** 含有空格 */
	public static boolean isSpaces(String str) {
		// Only the plain space character counts; tabs and other whitespace do not.
		return str != null && str.contains(" ");
	}

	// ---------------- 结果 ----------------
	/**
	 * 登录成功, 通知游戏用户id和token (切换账号时为切换账号成功)
	 *
	 * @param userInfo 用户信息 JSON, 其中 id 为用户id
	 */
	public static void LoginSuccess(String token, String userInfo) {
		String id = "";
		try {
			// If userInfo is not JSON or has no "id", id stays "" and the game is still told of
			// the login, with an empty id.
			id = new JSONObject(userInfo).getString("id");
		} catch (Exception e) {
			Logs.e("info", "LoginSuccess userInfo is error, e == " + e);
		}
		// The flag is cleared before the callback, so a login reported later counts as a plain
		// login unless SwitchAccount sets the flag again.
		if (Brasaria_IsSwitchingAccount) {
			Brasaria_IsSwitchingAccount = false;
			mCallBackListener.Brasaria_SwitchingAccount(true, id, token);
		} else {
			mCallBackListener.Brasaria_LoginSuccess(id, token);
		}
	}

	public static void LoginFail(int code) {
		// A failure also ends a switch, so the next successful login is reported as a normal
		// login.
		Brasaria_IsSwitchingAccount = false;
		mCallBackListener.Brasaria_LoginFail(code);
	}

	/** 注销: 停止心跳并通知游戏 */
	public static void LogoutSuccess() {
		Brasaria_Entry_Model.getInstance().mBrasaria_Account_HeartBeat.stopHeartbeat();
		mCallBackListener.Brasaria_LogoutSuccess();
	}

	public static void exitGame() {
		mCallBackListener.Brasaria_ExitGame();
	}

	public static void PaymentFail(int code) {
		// Needs mChargeInfo, which is set when a payment starts. The game gets back the order and
		// prop ids of that charge.
		mChargingResult.Brasaria_PaymentFail(code,
				Brasaria_Entry_Model.getInstance().mChargeInfo.getOrderId(),
				Brasaria_Entry_Model.getInstance().mChargeInfo.getPropId());
	}

	/**
	 * 用户中心结果码对应的提示: 字符串 brasaria_ucenter_code_<码> (负数为 _n<码>), 没有时为通用提示
	 */
	public static String GetToast_Ucenter(Context context, int code) {
		// Negative codes get an "n" prefix because resource names cannot contain "-". For example,
		// -3 gives brasaria_ucenter_code_n3 and 1001 gives brasaria_ucenter_code_1001.
		String name = "brasaria_ucenter_code_" + (code < 0 ? "n" + (-code) : String.valueOf(code));
		if (Brasaria_GetResId.GetId(context, name, "string") != 0) {
			return Brasaria_GetResId.GetString(context, name);
		}
		// The fallback string takes the code through String.format. For example, 1234 with no
		// string of its own is formatted into brasaria_ucenter_code_other.
		return String.format(Brasaria_GetResId.GetString(context, "brasaria_ucenter_code_other"), code);
	}

	// ---------------- 工具 ----------------
	/** 请求头: 字符集, 以及登录用户的 id 和 token (客服等据此识别用户) */
	public static HashMap<String, String> getHeader() {
		HashMap<String, String> header = new HashMap<String, String>();
		header.put("Accept-Charset", "UTF-8");
		// Reads the current user each time it is called, so a header built before login and one
		// built after can carry different ids.
		header.put("userId", Brasaria_Entry_Model.getInstance().userInfo.getUserID());
		header.put("tokenId", Brasaria_Entry_Model.getInstance().userInfo.getUserToken());
		return header;
	}

	/**
	 * assets 中的 SDK 配置项, 只读一次
	 */
	public static synchronized String get_cfg_value(String key) {
		// Synchronized, so two threads reading the config at the same time load the file only
		// once.
		if (mCfg == null) {
			try {
				InputStream is = Brasaria_Entry_Model.mActivity.getAssets().open(CFG_FILE);
				Properties cfg = new Properties();
				cfg.load(is);
				is.close();
				mCfg = cfg;
			} catch (Exception e) {
				Logs.e("info", "get_cfg_value is error, e == " + e);
				// mCfg stays null on failure, so every later call tries to read the file again and
				// returns null until a read succeeds.
				return null;
			}
		}
		return mCfg.getProperty(key);
	}

	public static String getTimeDate() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** 游戏界面是否横屏 */
	public static boolean IsLANDSCAPE() {
		// Only a true landscape orientation counts. Portrait and undefined both give false.
		return Brasaria_Entry_Model.mActivity.getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_LANDSCAPE;
	}

	/** 外部存储路径, 未挂载时为 null */
	@SuppressWarnings("deprecation")
	public static String GetSDCardPath() {
		// Any state other than MEDIA_MOUNTED, including read-only, gives null.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return Environment.getExternalStorageDirectory().getPath();
		}
		return null;
	}

	public static String base64encode(String str) {
		// NO_WRAP keeps the result on one line, with no newline added every 76 characters.
		return Base64.encodeToString(str.getBytes(), Base64.NO_WRAP);
	}
}
