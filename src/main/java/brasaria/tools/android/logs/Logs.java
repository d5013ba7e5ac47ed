/*
 * Thin wrappers over android.util.Log that accept a null message.
 */
package brasaria.tools.android.logs;

import android.util.Log;

/**
 * 日志输出, 转到 android.util.Log
 */
public class Logs {

	public static void i(String tag, String msg) {
		// String.valueOf turns a null message into "null". Log itself throws on a null message.
		Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}
}
