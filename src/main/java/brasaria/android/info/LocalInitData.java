/*
 * Plain holder that Brasaria_Init fills from the SDK config keys of the same names.
 */
package brasaria.android.info;

/**
 * 本地初始化参数, 初始化时从 SDK 配置读入
 */
public class LocalInitData {
	public String serviceId;//渠道商id
	public String channelId;//渠道id
	public String localeId;//区域id
	public String deviceGroupId;//设备组id
	public String gscUrl;//客服中心地址
}
