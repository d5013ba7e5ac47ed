/*
 * Encrypts text to uppercase hex and decrypts that hex back, with DES in ECB mode and PKCS5
 * padding. Both directions build their cipher from the same key string through getCipher, and any
 * failure gives null instead of an exception.
 */
package brasaria.tools.android.secret;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES 加解密: 取密钥字符串的前8个字节, 密文为大写十六进制文本
 */
public class DK_CreateSecret {

	private static final String ALGORITHM = "DES/ECB/PKCS5Padding";

	/**
	 * 加密, 失败返回 null
	 */
	public static String EncryptByDESFromStringKey(String data, String key) {
		try {
			// The text is encoded as UTF-8. Padding always adds 1 to 8 bytes, so 13 bytes become
			// 16 and 16 bytes become 24; each output byte then becomes two hex characters.
			byte[] out = getCipher(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : out) {
				sb.append(String.format("%02X", b & 0xFF));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 解密, 输入不是本密钥的密文时返回 null
	 */
	public static String DecryptByDESFromStringKey(String data, String key) {
		try {
			String hex = data.trim();
			// An odd trailing hex digit is dropped. A pair that is not hex throws
			// NumberFormatException, and input whose length is not a whole number of 8-byte blocks
			// fails in doFinal; both are caught and return null.
			byte[] in = new byte[hex.length() / 2];
			for (int i = 0; i < in.length; i++) {
				in[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
			return new String(getCipher(Cipher.DECRYPT_MODE, key).doFinal(in), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	private static Cipher getCipher(int mode, String key) throws Exception {
		// DESKeySpec reads only the first 8 bytes of the key's UTF-8 encoding, so any later
		// characters do not change the key. A key shorter than 8 bytes throws InvalidKeyException.
		Key k = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8")));
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(mode, k);
		return cipher;
	}
}
