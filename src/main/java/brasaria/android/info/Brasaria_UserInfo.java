/*
 * Holds the logged-in user's fields in memory and keeps a list of accounts as one JSON array in a
 * private SharedPreferences file. save rewrites the whole array with the given account first,
 * followed by every other stored account, and drops any older entry with the same id.
 * getUserInfoList reads the array back in that order. toJson and the reader use the same keys, so
 * a field added to one must be added to the other.
 */
package brasaria.android.info;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import brasaria.android.pay.Brasaria_Statics;
import brasaria.tools.android.logs.Logs;

/**
 * 登录用户信息, 以及本机保存的账号列表 (最近登录的在前)
 */
public class Brasaria_UserInfo {
	private static final String PREF_FILE = "brasaria_userinfo";
	private static final String PREF_KEY = "userlist";

	private String userID = "";
	private String userName = "";
	private String userPwd = "";
	private String userToken = "";
	private String userEmail = "";
	private int userType = 0;//1 游客
	private int userLoginFlag = 0;//1 下次自动登录

	public String getUserID() {
		return userID;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String name) {
		userName = name;
	}
	public String getUserPwd() {
		return userPwd;
	}
	public void setUserPwd(String pwd) {
		userPwd = pwd;
	}
	public String getUserToken() {
		return userToken;
	}
	public int getUserType() {
		return userType;
	}
	public void setUserType(int type) {
		userType = type;
	}
	public int getUserLoginFlag() {
		return userLoginFlag;
	}
	public void setUserLoginFlag(int flag) {
		userLoginFlag = flag;
	}
	public void setUserEmail(String email) {
		userEmail = email;
	}

	public void cleanUserInfo() {
		userID = "";
		userName = "";
		userPwd = "";
		userToken = "";
		userEmail = "";
		userType = 0;
		userLoginFlag = 0;
	}

	/**
	 * 解析用户中心的应答 (tokenId, userInfo{id, userName}); 也接受单独的 userInfo 对象
	 */
	public void parseToBaseInfo(JSONObject member) {
		JSONObject info = member.optJSONObject("userInfo");
		if (info == null) {
			info = member;
		}
		// tokenId is replaced only when the key is present, so parsing a bare userInfo object
		// keeps the current token.
		if (member.has("tokenId")) {
			userToken = member.optString("tokenId");
		}
		// A missing id or userName keeps its old value, because the fallback passed to optString
		// is the current field.
		userID = info.optString("id", userID);
		userName = info.optString("userName", userName);
	}

	/**
	 * 保存账号, 同一id只保留一条, 放在最前
	 */
	public static void save(Context context, Brasaria_UserInfo info) {
		// Reads the stored list unfiltered, so accounts without a name are kept. Example: with [A,
		// B, C] stored, saving B writes [B, A, C].
		List<Brasaria_UserInfo> list = getUserInfoList(context, false, false);
		JSONArray array = new JSONArray();
		try {
			array.put(info.toJson());
			for (Brasaria_UserInfo u : list) {
				if (!u.userID.equals(info.userID)) {
					array.put(u.toJson());
				}
			}
		} catch (JSONException e) {
			Logs.e("info", "Brasaria_UserInfo save is error, e == " + e);
		}
		// commit writes synchronously on the calling thread and replaces the whole previous list.
		getPref(context).edit().putString(PREF_KEY, array.toString()).commit();
	}

	/**
	 * 保存的账号, 最近登录的在前
	 *
	 * @param reserved 保留, 调用方均传 false
	 * @param hasName  为 true 时不含没有用户名的账号 (游客)
	 */
	public static List<Brasaria_UserInfo> getUserInfoList(Context context, boolean reserved, boolean hasName) {
		List<Brasaria_UserInfo> list = new ArrayList<Brasaria_UserInfo>();
		try {
			// A missing key reads as an empty array. If the stored value cannot be parsed, the
			// method returns the accounts read before the error, which is none if the array itself
			// fails.
			JSONArray array = new JSONArray(getPref(context).getString(PREF_KEY, "[]"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject j = array.getJSONObject(i);
				Brasaria_UserInfo u = new Brasaria_UserInfo();
				u.userID = j.optString("id");
				u.userName = j.optString("userName");
				u.userPwd = j.optString("userPwd");
				u.userToken = j.optString("tokenId");
				u.userEmail = j.optString("email");
				u.userType = j.optInt("userType");
				u.userLoginFlag = j.optInt("loginFlag");
				// With hasName false every account is kept; with true, entries whose userName
				// Brasaria_Statics.IsNull accepts are skipped.
				if (!hasName || !Brasaria_Statics.IsNull(u.userName)) {
					list.add(u);
				}
			}
		} catch (JSONException e) {
			Logs.e("info", "getUserInfoList is error, e == " + e);
		}
		return list;
	}

	private JSONObject toJson() throws JSONException {
		JSONObject j = new JSONObject();
		j.put("id", userID);
		j.put("userName", userName);
		j.put("userPwd", userPwd);
		j.put("tokenId", userToken);
		j.put("email", userEmail);
		j.put("userType", userType);
		j.put("loginFlag", userLoginFlag);
		return j;
	}

	private static SharedPreferences getPref(Context context) {
		return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
	}
}
