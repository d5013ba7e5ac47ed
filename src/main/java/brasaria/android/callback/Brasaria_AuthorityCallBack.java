package brasaria.android.callback;

/**
 * SDK权限回调
 *
 */
public interface Brasaria_AuthorityCallBack {
	/**
	 * 申请SDK运行所需权限成功
	 */
	public void Brasaria_Success();

	/**
	 * 申请SDK运行所需权限失败
	 * @param resultcode  异常代码,请查看 -- AUTHORITY_INFO
	 */
	public void Brasaria_Fail(int resultcode);

}
