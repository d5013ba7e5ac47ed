package brasaria.android.callback;

import org.json.JSONObject;

/**
 * Both outcomes deliver their data as a JSONObject.
 */
public interface Brasaria_OpServiceCallBack {
	/**
	 * 获取用户的信息成功
	 * @param mData JSONObject
	 */
	public void Brasaria_Success(JSONObject mData);
	/**
	 * 获取用户的信息失败
	 * @param returnResult JSONObject
	 */
	public void Brasaria_Fail(JSONObject returnResult);
	
}
