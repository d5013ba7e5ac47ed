package brasaria.android.account;

import org.json.JSONObject;

import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.tools.android.http.Brasaria_Go_Http;
import brasaria.tools.android.logs.Logs;

/**
 * Runnable that sleeps for the current interval, then sends the user token to the heartbeat URL.
 * The server's reply sets the next interval, and the loop runs until run is false or a newer
 * thread has taken its place.
 */
public class Brasaria_Account_HeartBeat implements Runnable {
	private int count = 0;
	private volatile Thread mThread = null;
	private String mUrl;
	private String mTime;
	private boolean run = false;

	public void run() {
		while (run && mThread == Thread.currentThread()) {
			Logs.i("info", "Brasaria_Account_HeartBeat run...");
			try {

				// A missing or "0" interval ends the loop. This covers both the configured start
				// value and any interval the server returns.
				if (Brasaria_Statics.IsNull(mTime) || mTime.equals("0")) {
					Logs.i("info",
							"Brasaria_Account_HeartBeat stopHeartbeat, time is 0");
					run = false;
					break;
				}
				// The interval is in seconds, so "30" sleeps 30,000 ms. A non-numeric value throws
				// NumberFormatException, and the catch below stops the loop.
				Thread.sleep(1000 * Integer.parseInt(mTime));

				String data = null;
				JSONObject j = new JSONObject();
				j.put("tokenId", Brasaria_Entry_Model.getInstance().userInfo
						.getUserToken());
				if (j.length() > 0) {
					data = j.toString();
				} else {
					Logs.i("info",
							"Brasaria_Account_HeartBeat run fail, json length = 0, maybe tokenId is null");
					run = false;
					break;
				}
				if (!Brasaria_Statics.IsNull(data)) {
					Brasaria_Go_Http go = new Brasaria_Go_Http(
							Brasaria_Entry_Model.mActivity);
					String res = go.Get_HttpString(mUrl, "jsonStr=" + data,
							false, true, Brasaria_Statics.getHeader(), 0);
					Logs.i("info", "Brasaria_Account_HeartBeat res == " + res);
					// 服务器返回下一次心跳的间隔（秒）
					try {
						JSONObject j_res = new JSONObject(res);
						// If the reply is not JSON or has no "interval", the previous interval is
						// kept and the loop goes on.
						mTime = j_res.getString("interval");
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Logs.i("info",
							"Brasaria_Account_HeartBeat run fail, maybe JSONObject tostring is error");
					run = false;
					break;
				}
				count++;
				Logs.i("info", "Brasaria_Account_HeartBeat count = " + count);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Logs.i("info",
						"Brasaria_Account_HeartBeat is error, e = " + e);
				run = false;
			} catch (Exception e) {
				Logs.i("info",
						"Brasaria_Account_HeartBeat is error, e = " + e);
				run = false;
			}
		}
	}

	/**
	 * 开始心跳
	 */
	public void startHeartbeat() {
		// Set before the thread check, so a call while a thread runs keeps that loop running.
		run = true;
		// 心跳线程在运行,直接返回
		if (mThread != null && mThread.isAlive()) {
			return;
		}
		try {
			mUrl = Brasaria_Entry_Model.getInstance().netInitData
					.getHeartbeat_url();
			mTime = Brasaria_Entry_Model.getInstance().netInitData
					.getHeartbeat_time();
			mThread = new Thread(this);
			mThread.start();
			Logs.i("info", "Brasaria_Account_HeartBeat startHeartbeat...");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 中止心跳
	 */
	public void stopHeartbeat() {
		Logs.i("info", "Brasaria_Account_HeartBeat stopHeartbeat...");
		run = false;
		// Clearing mThread lets the next startHeartbeat create a new thread. The old thread only
		// sees that at its next loop test, after finishing any sleep or request in progress, and
		// then ends even if a new thread has started.
		mThread = null;
	}

}
