package brasaria.android.callback;

import org.json.JSONObject;

/**
 * 隐式登录回调
 *
 */
public interface Brasaria_ImplicitLogonCallback{
	
	/**
	 * 用户的游戏信息返回成功，包括对应渠道用户的登录需要的参数信息
	 * @param info 游戏信息
	 */
	public void Brasaria_Success(JSONObject info);
	
	/**
	 * 用户的游戏信息返回失败
	 * @param resultcode 异常代码,声明在 -- IMPLICITLOGON_INFO
	 */
	public void Brasaria_Fail(int resultcode);
	
}
