package brasaria.android.callback;

/**
 * Game-side listener for SDK init, login, account switch, logout and exit. Each failure method
 * reports an int result code.
 */
public interface Brasaria_CallBackListener {
	/**
	 * SDK初始化成功
	 */
	public void Brasaria_InitSuccess();

	/**
	 * SDK 初始化失败
	 * @param resultcode  异常代码, 请查看 -- INIT_INFO.
	 */
	public void Brasaria_InitFail(int resultcode);

	/**
	 * 登录成功，返回appuserid和token
	 * @param appuserid
	 * @param token
	 */
	public void Brasaria_LoginSuccess(String appuserid,String token);

	/**
	 * 切换账号成功，返回appuserid和token
	 * @param isSwitchingAccount
	 * @param appuserid
	 * @param token
	 */
	public void Brasaria_SwitchingAccount(boolean isSwitchingAccount,String appuserid,String token);

	/**
	 * 登录失败
	 * @param resultcode  异常代码,请查看 -- LOGIN_INFO
	 */
	public void Brasaria_LoginFail(int resultcode);

	/**
	 * 注销成功
	 */
	public void Brasaria_LogoutSuccess();

	/**
	 * 注销失败
	 * @param resultcode  异常代码,请查看 -- LOGOUT_INFO
	 */
	public void Brasaria_LogoutFail(int resultcode);

	/**
	 * 退出游戏
	 */
	public void Brasaria_ExitGame();

}
