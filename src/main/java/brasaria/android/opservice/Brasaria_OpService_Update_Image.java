/*
 * Singleton that collects up to two gallery images. updateGameImage stores the callback and starts
 * the gallery pick from the service activity. That activity's result is forwarded to
 * serviceActivityResult, which resolves the picked uri to a file path, appends it and reports it.
 * The kept paths can then be copied, removed by index, previewed or cleared, and
 * calculateSampleSize is also used by the image loader.
 */
package brasaria.android.opservice;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import brasaria.android.callback.Brasaria_OpServiceCallBack;
import brasaria.tools.android.logs.Logs;

/**
 * 上传截图. Picks screenshots from the gallery through the service activity and keeps at most two
 * file paths until they are uploaded or cleared.
 */
public class Brasaria_OpService_Update_Image {
	private static final String Log_Tag = "OpService_Update_Image";
	/** onActivityResult request code of the gallery pick */
	public static final int REQUEST_PICK_IMAGE = 0x5101;
	/** 最多两张图片 */
	public static final int MAX_IMAGE_COUNT = 2;

	private static Brasaria_OpService_Update_Image mInstance = null;

	/**
	 * Shared by every caller through the singleton and kept in picking order, so its positions
	 * match those passed to displayLargeImage and delUpdateImgName.
	 */
	private List<String> mImagePathList = new ArrayList<String>();
	private Brasaria_OpServiceCallBack mCallback;

	private Brasaria_OpService_Update_Image() {
	}

	public static synchronized Brasaria_OpService_Update_Image getInstance() {
		if (mInstance == null) {
			mInstance = new Brasaria_OpService_Update_Image();
		}
		return mInstance;
	}

	/**
	 * Opens the gallery. The result arrives in serviceActivityResult.
	 */
	public void updateGameImage(Brasaria_OpServiceCallBack callback) {
		mCallback = callback;
		// Checked before the gallery opens: when two paths are already kept, the callback gets an
		// error result and no picker is shown.
		if (mImagePathList.size() >= MAX_IMAGE_COUNT) {
			Logs.i(Log_Tag, "updateGameImage already " + mImagePathList.size() + " images");
			failWithMessage("too many images");
			return;
		}
		try {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// Relies on the service activity's static field; if it is null, the call throws and is
			// reported as no gallery.
			Brasaria_OpService_Activity.mOpService_Activity.startActivityForResult(intent, REQUEST_PICK_IMAGE);
		} catch (Exception e) {
			// e.g. no gallery app installed
			Logs.e(Log_Tag, "updateGameImage e =" + e);
			failWithMessage("no gallery");
		}
	}

	public void serviceActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_PICK_IMAGE) {
			return;
		}
		Brasaria_OpServiceCallBack callback = mCallback;
		// A cancel sends Brasaria_Fail with a null result, while the other failures carry an error
		// message.
		if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
			// 用户取消, no toast
			if (callback != null)
				callback.Brasaria_Fail(null);
			return;
		}
		String path = getPathFromUri(data.getData());
		Logs.i(Log_Tag, "serviceActivityResult path =" + path);
		if (path == null || path.length() == 0) {
			failWithMessage("path not found");
			return;
		}
		// No count check happens here; the limit of two is applied in updateGameImage before the
		// picker opens.
		mImagePathList.add(path);
		if (callback != null) {
			JSONObject result = new JSONObject();
			try {
				result.put("path", path);
			} catch (JSONException e) {
				Logs.e(Log_Tag, "serviceActivityResult e =" + e);
			}
			callback.Brasaria_Success(result);
		}
	}

	/**
	 * Returns a copy of the kept paths, so an upload thread is not affected by a later clear.
	 */
	public List<String> getUpdateImgName() {
		return new ArrayList<String>(mImagePathList);
	}

	public int getUpdateImageCount() {
		return mImagePathList.size();
	}

	public void delUpdateImgName(int index) {
		if (index >= 0 && index < mImagePathList.size()) {
			mImagePathList.remove(index);
		}
	}

	public void clearImageData() {
		mImagePathList.clear();
	}

	/**
	 * Shows the pos-th kept picture scaled down to about size px.
	 */
	public void displayLargeImage(ImageView view, int pos, int size) {
		if (view == null || pos < 0 || pos >= mImagePathList.size()) {
			return;
		}
		String path = mImagePathList.get(pos);
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				Logs.e(Log_Tag, "displayLargeImage cannot decode " + path);
				return;
			}
			options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, size);
			options.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeFile(path, options);
			if (bitmap != null) {
				view.setImageBitmap(bitmap);
			}
		} catch (OutOfMemoryError e) {
			Logs.e(Log_Tag, "displayLargeImage OOM " + path);
		}
	}

	/**
	 * Largest power of two that keeps both sides at least size px.
	 */
	static int calculateSampleSize(int width, int height, int size) {
		int sample = 1;
		if (size <= 0)
			return sample;
		// Doubles while halving once more would still keep both sides at least size. Example:
		// 1000x800 with size 300: 500x400 passes and 250x200 fails, so the result is 2.
		while (width / (sample * 2) >= size && height / (sample * 2) >= size) {
			sample *= 2;
		}
		return sample;
	}

	private String getPathFromUri(Uri uri) {
		// A file uri already holds the path. Other uris are looked up through the content
		// resolver's DATA column, which needs the service activity.
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		Activity activity = Brasaria_OpService_Activity.mOpService_Activity;
		if (activity == null) {
			return null;
		}
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = activity.getContentResolver().query(uri, proj, null, null, null);
			// An empty cursor or a missing DATA column falls through to null, which the caller
			// reports as path not found.
			if (cursor != null && cursor.moveToFirst()) {
				int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				if (column >= 0) {
					return cursor.getString(column);
				}
			}
		} catch (Exception e) {
			Logs.e(Log_Tag, "getPathFromUri e =" + e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	/**
	 * Does nothing when no callback is set; otherwise the reply carries the message under the key
	 * error.
	 */
	private void failWithMessage(String msg) {
		if (mCallback == null)
			return;
		JSONObject result = new JSONObject();
		try {
			result.put("error", msg);
		} catch (JSONException e) {
			Logs.e(Log_Tag, "failWithMessage e =" + e);
		}
		mCallback.Brasaria_Fail(result);
	}
}
