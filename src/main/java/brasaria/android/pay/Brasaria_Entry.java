package brasaria.android.pay;

import android.content.Context;

import brasaria.android.account.Brasaria_Authority;
import brasaria.android.sdkjni.brasaria_android_SdkJni;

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
		if (mInstance == null) {
			mInstance = new Brasaria_Entry();
		}
		return mInstance;
	}

	/** 区域id, "05" 的客服使用邮箱 */
	public String getLocaleId() {
		return Brasaria_Entry_Model.getInstance().localInitData.localeId;
	}

	/**
	 * 登录; 更新提示框显示时, 等它关闭后再登录
	 */
	public void Brasaria_Login() {
		if (Brasaria_Statics.Brasaria_IsUpdate) {
			Brasaria_Statics.Brasaria_IsUpdate_Login = true;
			return;
		}
		Brasaria_Authority.Login(Brasaria_Entry_Model.mActivity);
	}
}
