/*
 * Public entry to the SDK, used as a lazily created singleton. Brasaria_Init must run first. It
 * stores the game's activity and listener in Brasaria_Entry_Model and Brasaria_Statics, fills
 * LocalInitData from the config and sends the init request on a new thread. The decrypted reply is
 * then handled on the main thread in initResult. Brasaria_Login and Brasaria_Pay use the stored
 * activity, and Brasaria_Pay also needs the billing url from the init reply and the logged-in
 * user's token.
 */
package brasaria.android.pay;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import brasaria.android.account.Brasaria_Authority;
import brasaria.android.c.Brasaria_CrashHandler;
import brasaria.android.callback.Brasaria_CallBackListener;
import brasaria.android.callback.Brasaria_PaymentCallBack;
import brasaria.android.info.ChargeInfo;
import brasaria.android.info.LocalInitData;
import brasaria.android.info.NetInitData;
import brasaria.android.pay.gw.Brasaria_GW_ShowDialog;
import brasaria.android.sdkjni.brasaria_android_SdkJni;
import brasaria.android.view.Brasaria_Tip;
import brasaria.tools.android.http.Brasaria_Go_Http;
import brasaria.tools.android.logs.Logs;
import brasaria.tools.android.phoneinfo.DK_GetPhoneInfo;
import brasaria.tools.android.secret.DK_CreateSecret;

/**
 * SDK 入口
 */
public class Brasaria_Entry {

	private static Brasaria_Entry mInstance;
	public brasaria_android_SdkJni brasaria_jni = new brasaria_android_SdkJni();

	private Brasaria_Entry() {
	}

	/**
	 * 游戏的 Activity 在初始化时设置, 这里的 context 不替换它
	 */
	public static Brasaria_Entry getInstance(Context context) {
		// The context is ignored: the first call creates the instance and later calls return it,
		// without locking.
		if (mInstance == null) {
			mInstance = new Brasaria_Entry();
		}
		return mInstance;
	}

	/**
	 * 初始化: 保存游戏的 Activity 和回调, 读取 SDK 配置, 在工作线程发送初始化请求,
	 * 回到主线程后通知游戏 (成功, 失败码, 或显示服务器的退出提示)
	 */
	public void Brasaria_Init(Activity activity, Brasaria_CallBackListener listener) {
		Brasaria_Entry_Model.mActivity = activity;
		Brasaria_Statics.mCallBackListener = listener;
		LocalInitData local = new LocalInitData();
		local.serviceId = Brasaria_Statics.get_cfg_value("serviceId");
		local.channelId = Brasaria_Statics.get_cfg_value("channelId");
		local.localeId = Brasaria_Statics.get_cfg_value("localeId");
		local.deviceGroupId = Brasaria_Statics.get_cfg_value("deviceGroupId");
		local.gscUrl = Brasaria_Statics.get_cfg_value("gscUrl");
		Brasaria_Entry_Model.getInstance().localInitData = local;
		DK_GetPhoneInfo phoneInfo = DK_GetPhoneInfo.getInstance(activity);
		Brasaria_Statics.mMapPhoneInfo.put("p_info_mac", phoneInfo.getMac());
		Brasaria_Statics.mMapPhoneInfo.put("p_info_imei", phoneInfo.getImei());
		Brasaria_CrashHandler.getInstance().init(activity);

		final String url = Brasaria_Statics.get_cfg_value("initUrl");
		// The url and the request body are read here, before the worker thread starts.
		final String body = Brasaria_Entry_Model.getInstance().getRequestParams(0, null);
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				String res = new Brasaria_Go_Http(Brasaria_Entry_Model.mActivity).Get_HttpString(url, body, false, true,
						Brasaria_Statics.getHeader(), 0);
				// A null reply skips decryption and reaches initResult as null.
				final String response = res == null ? null : DK_CreateSecret.DecryptByDESFromStringKey(res, Brasaria_Statics.SecretKey);
				Logs.i("info", "Brasaria_Init response == " + response);
				// The handler is bound to the main looper, so initResult and every listener call
				// it makes run on the main thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						initResult(response);
					}
				});
			}
		}.start();
	}

	/** 初始化结果: 退出提示, 成功, 或失败 (服务器的 reset 码, 没有应答时 -3) */
	private void initResult(String response) {
		NetInitData data = new NetInitData();
		// Even a null or unparsable reply stores a fresh NetInitData in the model, so later reads
		// find an object.
		boolean parsed = response != null && data.parseToBaseInfo(response);
		Brasaria_Entry_Model.getInstance().netInitData = data;
		// The exit tip takes precedence: when it is requested, neither success nor failure is
		// reported, and confirming exits the game.
		if (data.getTipExitGame()) {
			new Brasaria_Tip(Brasaria_Entry_Model.mActivity, true, null, null, data.getTipExitGameText(),
					new Brasaria_Tip.OnTipClickListener() {
						@Override
						public void onClickConfirm() {
							Brasaria_Statics.exitGame();
						}

						@Override
						public void onClickCancel() {
						}
					}).show();
		} else if (parsed) {
			Brasaria_Statics.mCallBackListener.Brasaria_InitSuccess();
		} else {
			int code = -3;
			try {
				// Example: a reply that fails to parse but has reset "7" reports 7. A null reply
				// makes new JSONObject throw, so the code stays -3.
				code = Integer.parseInt(new JSONObject(response).getString("reset"));
			} catch (Exception e) {
				Logs.e("info", "Brasaria_Init response is error, e == " + e);
			}
			Brasaria_Statics.mCallBackListener.Brasaria_InitFail(code);
		}
	}

	/** 区域id, "05" 的客服使用邮箱 */
	public String getLocaleId() {
		return Brasaria_Entry_Model.getInstance().localInitData.localeId;
	}

	/**
	 * 登录; 更新提示框显示时, 等它关闭后再登录
	 */
	public void Brasaria_Login() {
		// While the update prompt is up, the request is only recorded in Brasaria_IsUpdate_Login
		// and login is not started here.
		if (Brasaria_Statics.Brasaria_IsUpdate) {
			Brasaria_Statics.Brasaria_IsUpdate_Login = true;
			return;
		}
		Brasaria_Authority.Login(Brasaria_Entry_Model.mActivity);
	}

	/**
	 * 支付: 保存计费信息和回调, 在计费地址上打开计费页 (计费点, 订单号, 用户 token)
	 */
	public void Brasaria_Pay(ChargeInfo chargeInfo, Brasaria_PaymentCallBack callBack) {
		Brasaria_Entry_Model model = Brasaria_Entry_Model.getInstance();
		model.mChargeInfo = chargeInfo;
		Brasaria_Statics.mChargingResult = callBack;
		// Reads netInitData from the init reply and the token from the model's userInfo, so this
		// relies on init having completed. Each value is URL-encoded before it is appended to the
		// billing url.
		new Brasaria_GW_ShowDialog(Brasaria_Entry_Model.mActivity) {}.showDialog(model.netInitData.getBilling_Url()
				+ "?propId=" + Uri.encode(chargeInfo.getPropId()) + "&orderId=" + Uri.encode(chargeInfo.getOrderId())
				+ "&tokenId=" + Uri.encode(model.userInfo.getUserToken()));
	}
}
