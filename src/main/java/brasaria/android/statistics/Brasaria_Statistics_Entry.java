/*
 * Sends account register and login events to the statistics URL from the init reply. The event is
 * built on the caller's thread from the current user and the local config, then posted as JSON on
 * a new thread; the reply is only logged.
 */
package brasaria.android.statistics;

import org.json.JSONObject;

import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.tools.android.http.Brasaria_Go_Http;
import brasaria.tools.android.logs.Logs;

/**
 * 统计: 账号注册、登录事件发送到初始化返回的统计地址
 */
public class Brasaria_Statistics_Entry {
	/**
	 * Created on first use and never cleared. The class has no state of its own, so any instance
	 * behaves the same.
	 */
	private static Brasaria_Statistics_Entry mInstance;

	public static Brasaria_Statistics_Entry getInstance() {
		if (mInstance == null) {
			mInstance = new Brasaria_Statistics_Entry();
		}
		return mInstance;
	}

	public void sendAccountRegister() {
		sendEvent("account-register");
	}

	public void sendAccountLogin() {
		sendEvent("account-login");
	}

	/**
	 * 在工作线程发送 {key, uid, time, serviceId, channelId}
	 */
	private void sendEvent(String key) {
		// The URL and the event body are read now, on the caller's thread, so the event keeps the
		// uid of the user at call time even if the user changes before the post.
		final String url = Brasaria_Entry_Model.getInstance().netInitData.getStatistics_url();
		final JSONObject json = new JSONObject();
		try {
			json.put("key", key);
			json.put("uid", Brasaria_Entry_Model.getInstance().userInfo.getUserID());
			json.put("time", Brasaria_Statics.getTimeDate());
			json.put("serviceId", Brasaria_Entry_Model.getInstance().localInitData.serviceId);
			json.put("channelId", Brasaria_Entry_Model.getInstance().localInitData.channelId);
		} catch (Exception e) {
			Logs.e("info", "sendEvent is error, e == " + e);
		}
		// A blocking HTTP call cannot run on the main thread, so each event gets its own thread.
		// Unlike the body, the header is built inside run, so its userId and tokenId are read when
		// the request is sent.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// isForm is false, so the body goes out as application/json. A failure comes back
				// as null and is only logged.
				String res = new Brasaria_Go_Http(Brasaria_Entry_Model.mActivity).Get_HttpString(url,
						json.toString(), false, false, Brasaria_Statics.getHeader(), 0);
				Logs.i("info", "Statistics " + json.optString("key") + " res == " + res);
			}
		}).start();
	}
}
