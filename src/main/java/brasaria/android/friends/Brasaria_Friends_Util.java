/*
 * Sends friend, ranking, score and nickname requests to a user-service endpoint and reports each
 * outcome through a two-method callback. Every public method stores the listener it is given,
 * builds a JSON body whose interfaceId selects the server operation, and starts a RequestTask with
 * the URL and that body. The task DES-encrypts the body with Brasaria_Statics.SecretKey, sends it
 * off the main thread, then decrypts the reply and calls ishave or isnothave. getInstance must run
 * first, since it sets the static context and URL that every request uses.
 */
package brasaria.android.friends;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.tools.android.http.Brasaria_Go_Http;
import brasaria.tools.android.logs.Logs;
import brasaria.tools.android.secret.DK_CreateSecret;

public class Brasaria_Friends_Util {
	/**
	 * Single shared instance; getInstance hands out this object and never creates another.
	 */
	private static final Brasaria_Friends_Util INSTANCE = new Brasaria_Friends_Util();
	/**
	 * Static and overwritten on every getInstance call, so all pending and later tasks use the
	 * most recent context for their HTTP client.
	 */
	private static Context mContext = null;
	private static String requestUrl;
	/**
	 * Latest non-null listener; a call that passes null reuses whichever listener an earlier call
	 * stored.
	 */
	private Listener mListener;

	public interface Listener {
		public void ishave(JSONObject result);

		public void isnothave(JSONObject result);
	}

	private Brasaria_Friends_Util() {
	}

	public static Brasaria_Friends_Util getInstance(Context context) {
		mContext = context;
		// Rebuilt on each getInstance call from the user URL that NetInitData.parseToBaseInfo
		// stored, with the fixed path /uMember/userLoginMgr.do appended.
		requestUrl = Brasaria_Entry_Model.getInstance().netInitData.getUser_url() + "/uMember/userLoginMgr.do";
		return INSTANCE;
	}

	/**
	 * 获得好友排行榜列表
	 * 
	 * @param listener
	 * @param userId
	 */
	public synchronized void getFriendsRankListData(Listener listener, String userId) {
		// A null argument does not clear the stored listener.
		if (listener != null)
			mListener = listener;
		// Returns without calling either listener method, so the caller gets no callback when
		// there is no URL.
		if (TextUtils.isEmpty(requestUrl)) {
			Logs.i("info", " initGscUrl is null !!!");
			return;
		}
		Logs.i("info", " initGscUrl==" + requestUrl);
		JSONObject jStr = null;
		try {
			jStr = new JSONObject();
			jStr.put("interfaceId", "3007");
			jStr.put("palmId", userId);
			// RequestTask reads params[0] as the URL and params[1] as the plain JSON body, so the
			// order of this array matters.
			new RequestTask().execute(new String[] { requestUrl, jStr.toString() });
		} catch (JSONException e) {
			e.printStackTrace();
			// A body that cannot be built is reported like a failed request, with a null result.
			mListener.isnothave(null);
		}
	}

	/**
	 * 获得全球排行榜列表数据
	 * 
	 * @param listener
	 * @param palmId
	 * @param rankListId
	 */
	public synchronized void getALLRankListData(Listener listener, String palmId, String rankListId) {
		if (listener != null)
			mListener = listener;
		if (TextUtils.isEmpty(requestUrl)) {
			Logs.i("info", " initGscUrl is null !!!");
			return;
		}
		Logs.i("info", " initGscUrl==" + requestUrl);
		JSONObject jStr = null;
		try {
			jStr = new JSONObject();
			jStr.put("interfaceId", "3008");
			jStr.put("palmId", palmId);
			jStr.put("rankListId", rankListId);
			new RequestTask().execute(new String[] { requestUrl, jStr.toString() });
		} catch (JSONException e) {
			e.printStackTrace();
			mListener.isnothave(null);
		}
	}

	/**
	 * 根据玩家帕鲁米ID搜索用户数据
	 * 
	 * @param listener
	 * @param palmId
	 * @param searchPalmId
	 */
	public synchronized void getFriendData(Listener listener, String palmId, String searchPalmId) {
		if (listener != null)
			mListener = listener;
		if (TextUtils.isEmpty(requestUrl)) {
			Logs.i("info", " initGscUrl is null !!!");
			return;
		}
		Logs.i("info", " initGscUrl==" + requestUrl);
		JSONObject jStr = null;
		try {
			jStr = new JSONObject();
			jStr.put("interfaceId", "3001");
			jStr.put("palmId", palmId);
			jStr.put("searchPalmId", searchPalmId);
			new RequestTask().execute(new String[] { requestUrl, jStr.toString() });
		} catch (JSONException e) {
			e.printStackTrace();
			mListener.isnothave(null);
		}
	}

	/**
	 * 向好友发送添加好友请求
	 * 
	 * @param listener
	 * @param palmId
	 * @param friendPalmId
	 */
	public synchronized void getaddFriend(Listener listener, String palmId, String friendPalmId) {
		if (listener != null)
			mListener = listener;
		if (TextUtils.isEmpty(requestUrl)) {
			Logs.i("info", " initGscUrl is null !!!");
			return;
		}
		Logs.i("info", " initGscUrl==" + requestUrl);
		JSONObject jStr = null;
		try {
			jStr = new JSONObject();
			jStr.put("interfaceId", "3003");
			jStr.put("palmId", palmId);
			jStr.put("friendPalmId", friendPalmId);
			new RequestTask().execute(new String[] { requestUrl, jStr.toString() });
		} catch (JSONException e) {
			e.printStackTrace();
			mListener.isnothave(null);
		}
	}

	/**
	 * 获得好友请求信息列表
	 * 
	 * @param listener
	 * @param palmId
	 */
	public synchronized void getAddFriendinfo(Listener listener, String palmId) {
		if (listener != null)
			mListener = listener;
		if (TextUtils.isEmpty(requestUrl)) {
			Logs.i("info", " initGscUrl is null !!!");
			return;
		}
		Logs.i("info", " initGscUrl==" + requestUrl);
		JSONObject jStr = null;
		try {
			jStr = new JSONObject();
			jStr.put("interfaceId", "3004");
			jStr.put("palmId", palmId);
			new RequestTask().execute(new String[] { requestUrl, jStr.toString() });
		} catch (JSONException e) {
			e.printStackTrace();
			mListener.isnothave(null);
		}
	}

	/**
	 * 答复好友
	 * 
	 * @param listener
	 * @param palmId
	 * @param messageId
	 * @param result
	 */
	public synchronized void getReplyAddFriend(Listener listener, String palmId, String messageId, boolean result) {
		if (listener != null)
			mListener = listener;
		if (TextUtils.isEmpty(requestUrl)) {
			Logs.i("info", " initGscUrl is null !!!");
			return;
		}
		Logs.i("info", " initGscUrl==" + requestUrl);
		JSONObject jStr = null;
		try {
			jStr = new JSONObject();
			jStr.put("interfaceId", "3005");
			jStr.put("palmId", palmId);
			jStr.put("messageId", messageId);
			// The boolean is sent as the string "1" for true and "0" for false.
			if (result)
				jStr.put("result", "1");
			else
				jStr.put("result", "0");
			new RequestTask().execute(new String[] { requestUrl, jStr.toString() });
		} catch (JSONException e) {
			e.printStackTrace();
			mListener.isnothave(null);
		}
	}

	/**
	 * 获得回复列表
	 * 
	 * @param listener
	 * @param palmId
	 */
	public synchronized void getReplyResult(Listener listener, String palmId) {
		if (listener != null)
			mListener = listener;
		if (TextUtils.isEmpty(requestUrl)) {
			Logs.i("info", " initGscUrl is null !!!");
			return;
		}
		Logs.i("info", " initGscUrl==" + requestUrl);
		JSONObject jStr = null;
		try {
			jStr = new JSONObject();
			jStr.put("interfaceId", "3006");
			jStr.put("palmId", palmId);
			new RequestTask().execute(new String[] { requestUrl, jStr.toString() });
		} catch (JSONException e) {
			e.printStackTrace();
			mListener.isnothave(null);
		}
	}

	/**
	 * 好友推荐
	 * 
	 * @param listener
	 * @param palmId
	 */
	public synchronized void friendRecommended(Listener listener, String palmId) {
		if (listener != null)
			mListener = listener;
		if (TextUtils.isEmpty(requestUrl)) {
			Logs.i("info", " initGscUrl is null !!!");
			return;
		}
		Logs.i("info", " initGscUrl==" + requestUrl);
		JSONObject jStr = null;
		try {
			jStr = new JSONObject();
			jStr.put("interfaceId", "3009");
			jStr.put("palmId", palmId);
			new RequestTask().execute(new String[] { requestUrl, jStr.toString() });
		} catch (JSONException e) {
			e.printStackTrace();
			mListener.isnothave(null);
		}
	}

	/**
	 * Score and categoryId travel as strings, so any formatting of the number is left to the
	 * caller.
	 */
	public synchronized void uploadscore(Listener listener, String palmId, String score, String categoryId) {
		if (listener != null)
			mListener = listener;
		if (TextUtils.isEmpty(requestUrl)) {
			Logs.i("info", " initGscUrl is null !!!");
			return;
		}
		Logs.i("info", " initGscUrl==" + requestUrl);
		JSONObject jStr = null;
		try {
			jStr = new JSONObject();
			jStr.put("interfaceId", "3002");
			jStr.put("palmId", palmId);
			jStr.put("score", score);
			jStr.put("categoryId", categoryId);
			new RequestTask().execute(new String[] { requestUrl, jStr.toString() });
		} catch (JSONException e) {
			e.printStackTrace();
			mListener.isnothave(null);
		}
	}

	/**
	 * Identifies the user by tokenId rather than palmId, and uses an interfaceId outside the 300x
	 * range of the other calls.
	 */
	public synchronized void updateNickName(Listener listener, String tokenId, String nickName) {
		if (listener != null)
			mListener = listener;
		if (TextUtils.isEmpty(requestUrl)) {
			Logs.i("info", " initGscUrl is null !!!");
			return;
		}
		Logs.i("info", " initGscUrl==" + requestUrl);
		JSONObject jStr = null;
		try {
			jStr = new JSONObject();
			jStr.put("interfaceId", "0037");
			jStr.put("tokenId", tokenId);
			jStr.put("nickName", nickName);
			new RequestTask().execute(new String[] { requestUrl, jStr.toString() });
		} catch (JSONException e) {
			e.printStackTrace();
			mListener.isnothave(null);
		}
	}

	/**
	 * The only request here that carries no user id, just the rankListId.
	 */
	public synchronized void gethuojiang(Listener listener, String rankListId) {
		if (listener != null)
			mListener = listener;
		if (TextUtils.isEmpty(requestUrl)) {
			Logs.i("info", " initGscUrl is null !!!");
			return;
		}
		Logs.i("info", " initGscUrl==" + requestUrl);
		JSONObject jStr = null;
		try {
			jStr = new JSONObject();
			jStr.put("interfaceId", "3010");
			jStr.put("rankListId", rankListId);
			new RequestTask().execute(new String[] { requestUrl, jStr.toString() });
		} catch (JSONException e) {
			e.printStackTrace();
			mListener.isnothave(null);
		}
	}

	/**
	 * One task per request; each instance can run once, which is why every method creates a new
	 * one.
	 */
	private class RequestTask extends AsyncTask<String, Void, String> {
		// the listener of the call that started this task, kept from later calls
		private final Listener mListener = Brasaria_Friends_Util.this.mListener;

		@Override
		protected String doInBackground(String... params) {
			try {
				Brasaria_Go_Http http = new Brasaria_Go_Http(mContext);
				Logs.i("info", "res=" + params[1]);
				// The body is encrypted before sending; the server reply is expected in the same
				// encrypted form and is decrypted in onPostExecute.
				String jsonStr = DK_CreateSecret.EncryptByDESFromStringKey(params[1], Brasaria_Statics.SecretKey);
				// The encrypted body goes in the jsonStr parameter and Brasaria_Statics.SecretDK
				// in dk, joined as jsonStr=...&dk=....
				return http.Get_HttpString(params[0], "jsonStr=" + jsonStr + "&dk=" + Brasaria_Statics.SecretDK,
						false, true, Brasaria_Statics.getHeader(), 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// With no listener captured, the response is dropped silently.
			if (mListener == null)
				return;
			String res = null;
			JSONObject jStr = null;
			try {
				Logs.i("info", "result=" + result + "");
				if (result != null) {
					res = DK_CreateSecret.DecryptByDESFromStringKey(result, Brasaria_Statics.SecretKey);
					Logs.i("info", "res=" + res);
					jStr = new JSONObject(res);
					// Success requires status "0" and reset "1000". For example, status "0" with
					// reset "1001" falls through to the last branch and calls isnothave with the
					// parsed object. A missing status or reset key makes get throw, which the
					// catch below reports as isnothave(null).
					if (jStr.get("status") != null && jStr.get("status").equals("0")
							&& jStr.get("reset").equals("1000")) {
						mListener.ishave(jStr);
					} else if (jStr.get("status") != null && jStr.get("status").equals("1")) {
						mListener.isnothave(jStr);
					} else {
						mListener.isnothave(jStr);
					}
				} else {
					// No response from doInBackground, from a network error or exception, reaches
					// the listener as isnothave(null).
					mListener.isnothave(null);
				}
			} catch (Exception e) {
				e.printStackTrace();
				mListener.isnothave(null);
			} finally {
				res = null;
				jStr = null;
			}

		}
	}
}
