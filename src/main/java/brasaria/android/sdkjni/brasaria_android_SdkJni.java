/*
 * Gives the two operations that the SDK's native bridge exposes, done here in Java. One is the MD5
 * fingerprint of the app's signing certificate; the other decrypts with the SDK key and turns any
 * failure into an empty string instead of null.
 */
package brasaria.android.sdkjni;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

import brasaria.android.pay.Brasaria_Statics;
import brasaria.tools.android.secret.DK_CreateSecret;

/**
 * JNI 桥: 本地库不在工程中, 这里用 Java 实现同样的两个方法
 */
public class brasaria_android_SdkJni {

	/**
	 * 应用签名证书的 MD5 (大写十六进制), 取不到时为空串
	 */
	@SuppressWarnings("deprecation")
	public String GetKeystore(Context context) {
		try {
			Signature[] signs = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES).signatures;
			// Without a signature there is nothing to hash. The caller gets "", the same as on any
			// exception below.
			if (signs == null || signs.length == 0) {
				return "";
			}
			// Only the first signature is hashed. The 16-byte digest becomes 32 uppercase hex
			// characters, and & 0xFF prints byte -1 as FF.
			byte[] digest = MessageDigest.getInstance("MD5").digest(signs[0].toByteArray());
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02X", b & 0xFF));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 用 SDK 密钥解密; 不是本密钥的密文时返回空串 (计费页的调用方直接按 JSON 解析结果)
	 */
	public String DecryptByDESFromKey(String data) {
		String res = DK_CreateSecret.DecryptByDESFromStringKey(data, Brasaria_Statics.SecretKey);
		// Wrong key, bad hex and bad padding all come back from DecryptByDESFromStringKey as null,
		// and here as "".
		return res == null ? "" : res;
	}
}
