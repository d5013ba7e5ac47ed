/*
 * Sends one POST with a JSON or form body and optional headers, and returns the reply text. Every
 * failure, including any status other than 200, comes back as null after logging. The call blocks
 * for up to the timeouts, so callers run it off the main thread.
 */
package brasaria.tools.android.http;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import brasaria.tools.android.logs.Logs;

/**
 * HTTP POST 请求
 */
public class Brasaria_Go_Http {

	/**
	 * In milliseconds. It applies to the connect and the read separately, so one call can wait
	 * about 30 seconds.
	 */
	private static final int TIME_OUT = 15000;

	public Brasaria_Go_Http(Context context) {
		// 不需要 Context (可为 null), 保留调用方的形式
	}

	/**
	 * POST body 到 url, 返回应答文本; 任何失败返回 null
	 *
	 * @param isForm body 为 jsonStr=... 表单时为 true, 原始 JSON 时为 false
	 * reserved / reservedNum 保留, 调用方均传 false / 0
	 */
	public String Get_HttpString(String url, String body, boolean reserved, boolean isForm,
			HashMap<String, String> header, int reservedNum) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIME_OUT);
			conn.setReadTimeout(TIME_OUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", isForm
					? "application/x-www-form-urlencoded; charset=UTF-8"
					: "application/json; charset=UTF-8");
			// The headers are set after Content-Type, so a header map with its own Content-Type
			// replaces the one chosen above.
			if (header != null) {
				for (Map.Entry<String, String> entry : header.entrySet()) {
					conn.setRequestProperty(entry.getKey(), entry.getValue());
				}
			}
			OutputStream os = conn.getOutputStream();
			// A null body sends an empty body and does not throw.
			os.write((body == null ? "" : body).getBytes("UTF-8"));
			os.close();
			// Only 200 counts as success. Other 2xx codes such as 204 also return null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Logs.e("info", "Get_HttpString code == " + conn.getResponseCode() + ", url == " + url);
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			// Reads the reply in 1024-byte chunks until end of stream. It is decoded as UTF-8 only
			// once it is complete, so a multi-byte character split across chunks is not broken.
			while ((len = is.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			is.close();
			return bos.toString("UTF-8");
		} catch (Exception e) {
			Logs.e("info", "Get_HttpString is error, e == " + e);
			return null;
		} finally {
			// Runs on success, on a non-200 status and on any exception, so the connection is
			// always released.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
