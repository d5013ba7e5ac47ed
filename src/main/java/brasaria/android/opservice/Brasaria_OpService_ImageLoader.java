/*
 * Loads a picture from a url into an ImageView. DisplayImage tags the view with the url, and a
 * pool of three threads downloads and decodes the bytes. The bitmap is posted back to the main
 * thread and set only if the view's tag still equals that url. Any failure ends with a log and
 * leaves the view unchanged.
 */
package brasaria.android.opservice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import brasaria.tools.android.logs.Logs;

/**
 * 网络图片加载. Downloads reply pictures off the main thread and sets them on the ImageView if the
 * view still shows the same url.
 */
public class Brasaria_OpService_ImageLoader {
	private static final String Log_Tag = "OpService_ImageLoader";
	private static final int TIMEOUT = 15 * 1000;

	/**
	 * Fixed pool of three workers that this class never shuts down; further requests wait in its
	 * queue.
	 */
	private ExecutorService mExecutor = Executors.newFixedThreadPool(3);
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public Brasaria_OpService_ImageLoader(Context context) {
		// 不需要 Context (可为 null), 保留调用方的形式
	}

	public void DisplayImage(final String url, final ImageView imageView, final int size) {
		if (imageView == null)
			return;
		// The tag is set before the empty-url check, so a reused view given an empty url also
		// ignores any download still pending for its previous url.
		imageView.setTag(url);
		if (url == null || url.length() == 0) {
			Logs.e(Log_Tag, "DisplayImage empty url");
			return;
		}
		mExecutor.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = loadBitmap(url, size);
				if (bitmap == null)
					return;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// 行被复用后不再设置旧图片
						if (url.equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private Bitmap loadBitmap(String url, int size) {
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setInstanceFollowRedirects(true);
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				Logs.e(Log_Tag, "loadBitmap http " + code + " url =" + url);
				return null;
			}
			in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			byte[] data = out.toByteArray();

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// The whole body is buffered because it is decoded twice: first for the size only,
			// then for the pixels.
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				Logs.e(Log_Tag, "loadBitmap cannot decode url =" + url);
				return null;
			}
			// Uses the same power-of-two rule as the gallery preview. Example: 2000x1500 with size
			// 400 gives 2, because 1000x750 stays at least 400 but 1500/4 = 375 does not.
			options.inSampleSize = Brasaria_OpService_Update_Image.calculateSampleSize(options.outWidth, options.outHeight, size);
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (Throwable e) {
			// IOException or OutOfMemoryError: the view is left as it is
			Logs.e(Log_Tag, "loadBitmap url =" + url + " e =" + e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					Logs.e(Log_Tag, "close e =" + e);
				}
			}
			if (conn != null)
				conn.disconnect();
		}
	}
}
