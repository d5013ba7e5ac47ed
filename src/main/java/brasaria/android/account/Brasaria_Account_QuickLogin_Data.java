/*
 * Keeps, in the private SharedPreferences file "account", one user ID and how many times it was
 * counted. Only one ID is remembered, so saving a different ID replaces it and restarts its count
 * at 1.
 */
package brasaria.android.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_Statics;

public class Brasaria_Account_QuickLogin_Data {

	/**
	 * 保存账号登录次数的数据
	 */
	private static final String Account_Key = "account";
	private static final String Account_ID_Key = "account_id";
	private static final String Account_Num_Key = "account_num";

	/**
	 * 更新账号登录的次数
	 * 
	 * @param userid
	 */
	public static void save_Loginnum(String userid) {
		SharedPreferences sp = Brasaria_Entry_Model.mActivity
				.getSharedPreferences(Account_Key, Context.MODE_PRIVATE);
		// Reads the stored count first. For example, with "u1" stored at 3, saving "u1" writes 4,
		// while saving "u2" writes "u2" with 1.
		int loginNum = getLogin_num(userid);
		Editor editor = sp.edit();
		if (loginNum > -1) {
			editor.putString(Account_ID_Key, userid);
			editor.putInt(Account_Num_Key, (loginNum + 1));
		} else {
			editor.putString(Account_ID_Key, userid);
			editor.putInt(Account_Num_Key, 1);
		}
		editor.commit();
	}

	/**
	 * 获取账号登录的次数，返回-1表示账号不匹配
	 * 
	 * @param userid
	 * @return
	 */
	public static int getLogin_num(String userid) {
		SharedPreferences sp = Brasaria_Entry_Model.mActivity
				.getSharedPreferences(Account_Key, Context.MODE_PRIVATE);
		String storedId = sp.getString(Account_ID_Key, "");
		// Nothing stored yet is treated the same as a different user and returns -1.
		if (Brasaria_Statics.IsNull(storedId)) {
			return -1;
		}
		if (storedId.equals(userid)) {
			return sp.getInt(Account_Num_Key, 0);
		} else {
			return -1;
		}
	}

}
