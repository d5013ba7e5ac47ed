/*
 * Holds the SDK's shared state in one instance that every class reaches through getInstance: the
 * game Activity, the logged-in user, the init reply, the local config values, the heartbeat, the
 * game info and the current charge. getRequestParams builds the encrypted form body for the init
 * and update-check requests from the local config values and the app's version name.
 */
package brasaria.android.pay;

import android.app.Activity;

import org.json.JSONObject;

import brasaria.android.account.Brasaria_Account_HeartBeat;
import brasaria.android.info.Brasaria_UserInfo;
import brasaria.android.info.ChargeInfo;
import brasaria.android.info.GameInfo;
import brasaria.android.info.LocalInitData;
import brasaria.android.info.NetInitData;
import brasaria.tools.android.logs.Logs;
import brasaria.tools.android.secret.DK_CreateSecret;

/**
 * SDK 共享数据 (单例)
 */
public class Brasaria_Entry_Model {

	/** 游戏的 Activity, 初始化时设置 */
	public static Activity mActivity;
	/**
	 * Set on the first getInstance call and never reset, so all callers read and write the same
	 * fields.
	 */
	private static Brasaria_Entry_Model mInstance;

	/** 当前登录用户 */
	public Brasaria_UserInfo userInfo = new Brasaria_UserInfo();
	/** 初始化请求返回的参数 */
	public NetInitData netInitData = new NetInitData();
	/** SDK 配置中的参数 */
	public LocalInitData localInitData = new LocalInitData();
	public Brasaria_Account_HeartBeat mBrasaria_Account_HeartBeat = new Brasaria_Account_HeartBeat();
	public GameInfo mGameInfo = new GameInfo();
	/** 当前计费信息, 支付时设置 */
	public ChargeInfo mChargeInfo;

	/**
	 * Private, so getInstance is the only way to get an instance.
	 */
	private Brasaria_Entry_Model() {
	}

	/**
	 * The instance lives for the whole process. The tests reset its state by swapping fields such
	 * as userInfo on it, not by making a new one.
	 */
	public static Brasaria_Entry_Model getInstance() {
		if (mInstance == null) {
			mInstance = new Brasaria_Entry_Model();
		}
		return mInstance;
	}

	/**
	 * 初始化、更新检查的请求内容: jsonStr=加密的(本地参数, 游戏版本, 请求类型)&dk=密钥编号
	 *
	 * @param type  请求类型 (0 初始化, 1 更新检查)
	 * @param extra 保留, 调用方均传 null
	 */
	public String getRequestParams(int type, JSONObject extra) {
		JSONObject json = new JSONObject();
		try {
			json.put("serviceId", localInitData.serviceId);
			json.put("channelId", localInitData.channelId);
			json.put("localeId", localInitData.localeId);
			json.put("deviceGroupId", localInitData.deviceGroupId);
			// Needs mActivity to be set first. If it is null or the package lookup fails, the
			// exception is logged and the body is still built from the keys already put, without
			// gameVersion and type.
			json.put("gameVersion", mActivity.getPackageManager()
					.getPackageInfo(mActivity.getPackageName(), 0).versionName);
			json.put("type", String.valueOf(type));
		} catch (Exception e) {
			Logs.e("info", "getRequestParams is error, e == " + e);
		}
		// The encrypted JSON is sent as uppercase hex, so the value needs no URL escaping. For
		// example, a 45-byte JSON text pads to 48 bytes, which gives 96 hex characters.
		return "jsonStr=" + DK_CreateSecret.EncryptByDESFromStringKey(json.toString(), Brasaria_Statics.SecretKey)
				+ "&dk=" + Brasaria_Statics.SecretDK;
	}
}
