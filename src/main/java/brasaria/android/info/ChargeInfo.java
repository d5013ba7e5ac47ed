/*
 * Immutable pair of the prop id and the game's order id, which Brasaria_Pay encodes into the
 * billing page url.
 */
package brasaria.android.info;

/**
 * 计费信息, 由游戏在支付时传入
 */
public class ChargeInfo {
	private String propId;//计费点(道具)id
	private String orderId;//游戏订单号

	public ChargeInfo(String propId, String orderId) {
		this.propId = propId;
		this.orderId = orderId;
	}

	public String getPropId() {
		return propId;
	}

	public String getOrderId() {
		return orderId;
	}
}
