/*
 * Reads network and device identity for the SDK through one instance tied to the given Context.
 * The device id prefers ANDROID_ID and otherwise falls back to a random id that is kept in shared
 * preferences across runs.
 */
package brasaria.tools.android.phoneinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * 手机信息
 */
public class DK_GetPhoneInfo {

	/**
	 * Replaced whenever a different Context is passed, so it never keeps an earlier Context.
	 */
	private static DK_GetPhoneInfo mInstance;
	private Context mContext;

	private DK_GetPhoneInfo(Context context) {
		mContext = context;
	}

	public static DK_GetPhoneInfo getInstance(Context context) {
		// Compares by identity. Passing the Activity and then the Application context builds a new
		// instance each time they alternate.
		if (mInstance == null || mInstance.mContext != context) {
			mInstance = new DK_GetPhoneInfo(context);
		}
		return mInstance;
	}

	/**
	 * 当前是否使用 Wi-Fi 网络
	 */
	@SuppressWarnings("deprecation")
	public boolean WifiNetIsEnable() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// False when there is no active network, when it is still connecting, or when it is mobile
		// data.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * 设备标识: 系统不再给出 MAC 地址, 用 ANDROID_ID, 没有时用本机保存的随机标识
	 */
	public String getMac() {
		// ANDROID_ID can be null or empty on some devices; only then is the stored id used.
		String id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id != null && id.length() > 0) {
			return id;
		}
		SharedPreferences sp = mContext.getSharedPreferences("brasaria_device", Context.MODE_PRIVATE);
		id = sp.getString("device_id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			// The random id is made once and stored with commit, which writes synchronously, so
			// later calls and later runs return the same value until the app's data is cleared.
			sp.edit().putString("device_id", id).commit();
		}
		return id;
	}

	/**
	 * IMEI, 没有权限或没有电话功能时为空串
	 */
	@SuppressWarnings("deprecation")
	public String getImei() {
		try {
			TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			// A missing READ_PHONE_STATE permission throws SecurityException, and a device without
			// telephony service gives a null manager. The catch turns both into "".
			String imei = tm.getDeviceId();
			return imei == null ? "" : imei;
		} catch (Exception e) {
			return "";
		}
	}
}
