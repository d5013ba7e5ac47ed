package brasaria.android.callback;

/**
 * GiftData arrives as one string carrying all the listed gift fields.
 */
public interface Brasaria_GiftExchangeCallBack {
	/**
	 * 返回激活码成功客户端来领取激活码，相关参数解析定义在结构体 GiftData 中。
	 *礼品名称,礼品编码,礼品范围,礼品生效时间或持续时间,礼品更新时间,礼品类型,礼品描述,server字符串,系列前缀。
	 *@param UserCode 激活码
	 *@param GiftData  礼包数据
	 */
	public void Brasaria_Success(String UserCode, String GiftData);

	/**
	 * 激活码兑换礼包，获取用户的激活码信息时的错误码
	 * @param resultcode  异常代码,声明在 -- GIFT_INFO.
	 */
	public void Brasaria_Fail(int resultcode);

}
