/*
 * Declares the three payment results the SDK reports to the game: payment success with a pay ID to
 * verify on the server side, payment failure with an error code and message, and order placed.
 */
package brasaria.android.callback;

public abstract class Brasaria_PaymentCallBack {
	
	/**
	 * SDK联网支付成功后进行回调，payID是校验支付结果的最终方式，请进行服务器端校验而不是客户端校验；payID:计费网关生成的计费点订单号
	 */
	public abstract void Brasaria_PaymentSuccess(int paycode,String paydes,String payID);

	/**
	 * SDK联网支付失败，Brasaria_PayCode错误码，请根据错误提示进行相应的提示
	 */
	public abstract void Brasaria_PaymentFail(int Brasaria_PayCode,String Brasaria_PayMess,String errorid);

	/**
	 * SDK联网支付下单成功后进行回调
	 */
	public abstract void Brasaria_OrderSuccess(int paycode,String messid,String payid);

}
