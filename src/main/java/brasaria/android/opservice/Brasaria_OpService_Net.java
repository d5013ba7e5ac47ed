/*
 * Client for a customer-service backend. Each public request method stores the caller's callback
 * in a shared static field and points the shared static URL at one service code via
 * setServiceHttpUrl. It then builds a JSON body and hands the URL and JSON to ExecuteTask.
 * ExecuteTask sends them off the main thread and, back on the main thread, maps the reply's
 * "status" field to Brasaria_Success or Brasaria_Fail. Image upload runs on a plain thread
 * instead: each listed image is downscaled, re-encoded as JPEG, gzipped to a temporary file and
 * posted as a multipart body. getInstance should be called first, because ExecuteTask builds its
 * HTTP client from the stored Context.
 */
package brasaria.android.opservice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

import brasaria.android.callback.Brasaria_OpServiceCallBack;
import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_Statics;
import org.apache.commons.codec.binary.Base64;
import brasaria.tools.android.http.Brasaria_Go_Http;
import brasaria.tools.android.logs.Logs;

public class Brasaria_OpService_Net {
	/**
	 * The one instance carries no state of its own; context, URL and callback are static, so all
	 * callers share them.
	 */
	private static final Brasaria_OpService_Net INSTANCE = new Brasaria_OpService_Net();
	/**
	 * Replaced on every getInstance call, so the most recent caller's context is the one
	 * ExecuteTask passes to Brasaria_Go_Http.
	 */
	private static Context mContext;

	// 访问的url地址
	private static String mHttpUrl;


	// 回调接口
	private static Brasaria_OpServiceCallBack mServiceCallback;

	/**
	 * Each code is appended to the base URL by setServiceHttpUrl; for example SERVICE_ReplyList
	 * yields base + "001018.htm".
	 */
	public static final String SERVICE_Init = "001012";// 当用户打开客服界面时，会调用该接口，获取当前这个用户是否有内容并返回
	public static final String SERVICE_SubmitQuestion = "001014";// 提交问题
	public static final String SERVICE_AddQuestion = "001015";// 我要追问
	public static final String SERVICE_CloseQuestion = "001016";// 结束服务
	public static final String SERVICE_UpImage = "001017";// 上传图片
	public static final String SERVICE_ReplyList = "001018";// 回复列表
	public static final String SERVICE_QuestionList = "001021";// 问题列表
	public static final String SERVICE_GetNewReplyInfo = "001024";// 获取新的提交信息
	
	
	/**
	 * Chunk size for both the gzip copy in compressFile and the copy into the upload body.
	 */
	public static final int BUFFER = 1024;
	/**
	 * Suffix of the gzipped temporary file built by getImageZipPath.
	 */
	public static final String EXT = ".gz";
	/**
	 * Joined to the SD card root returned by Brasaria_Statics.GetSDCardPath to form the temporary
	 * upload folder.
	 */
	public static final String ImagePath ="/DCIM/data/o_our/tempImage/";

	private Brasaria_OpService_Net() {
	}

	/**
	 * Every call overwrites mContext before returning the shared instance.
	 */
	public static Brasaria_OpService_Net getInstance(Context context) {
		mContext = context;

		return INSTANCE;
	}

	
	
	/****************************************************************************************************************************
	 * 
	 * 用户提交问题
	 */
	public void toSubmitQuestion(String categoryId ,String detail ,String phoneNum ,String eMail,String imageNum,Brasaria_OpServiceCallBack callBack) {
		// A null callback makes the call a no-op: no URL change, no request and no notification.
		if (callBack!=null) {
			mServiceCallback = callBack;
			// The URL is set first so that mHttpUrl already names this service when it is read for
			// execute below.
			setServiceHttpUrl(Brasaria_OpService_Net.SERVICE_SubmitQuestion);
			JSONObject jStr = null;
			try {
				jStr = new JSONObject();
				jStr.put("categoryId", categoryId);
				jStr.put("detail", detail);
				jStr.put("mobile", phoneNum);
				jStr.put("email", eMail);
				jStr.put("pNum", imageNum);
				// The role name is sent Base64-encoded from its default-charset bytes; a null role
				// name throws here and ends in Brasaria_Fail(null).
				String roleName =new String(Base64.encodeBase64(Brasaria_Entry_Model.getInstance().mGameInfo.getRoleName().getBytes()));
				// Removes any CR or LF so the encoded value stays one unbroken string inside the
				// JSON.
				roleName = roleName.replaceAll("\r|\n", "");
				jStr.put("roleName", roleName);
				
				// The URL becomes arg0[0] and the JSON text arg0[1] in ExecuteTask.doInBackground.
				new ExecuteTask().execute(new String[] { mHttpUrl, jStr.toString() });
			} catch (Exception e) {
				e.printStackTrace();
				if (mServiceCallback != null)
					mServiceCallback.Brasaria_Fail(null);
			}
		}else {
			return;
		}
	}
	
	
	
	/****************************************************************************************************************************
	 * 
	 * 我要追问
	 */
	public void toSubmitAddQuestion(String qId ,String detail ,String imageNum,Brasaria_OpServiceCallBack callBack) {
		if (callBack!=null) {
			mServiceCallback = callBack;
			setServiceHttpUrl(Brasaria_OpService_Net.SERVICE_AddQuestion);
			JSONObject jStr = null;
			try {
				jStr = new JSONObject();
				jStr.put("qId", qId);
				jStr.put("detail", detail);
				// Sent as the fixed value "1" for every follow-up question.
				jStr.put("replayType", "1");
				jStr.put("pNum", imageNum);
				new ExecuteTask().execute(new String[] { mHttpUrl, jStr.toString() });
			} catch (Exception e) {
				e.printStackTrace();
				if (mServiceCallback != null)
					mServiceCallback.Brasaria_Fail(null);
			}
		}else {
			return;
		}
	}

	
	
	/****************************************************************************************************************************
	 * 
	 * 上传图片（QID_CHILDID_INDEX.JPG）
	 */
	public void toUpdateImage(final String qId ,final String childId,final String index,Brasaria_OpServiceCallBack callBack) {
		if (callBack!=null) {
			mServiceCallback = callBack;
			try {
				// One parameter map serves every file in the batch, so all uploads carry the same
				// qId, childId and index.
				final Map<String, String> params = new HashMap<String, String>();
				params.put("qId", qId);
				params.put("childId", childId);
				params.put("index", index);
				
				// The list of local image paths is read later on the worker thread; an empty list
				// uploads nothing and calls no callback.
				final List<String> imageNameList = Brasaria_OpService_Update_Image.getInstance().getUpdateImgName();
				setServiceHttpUrl(Brasaria_OpService_Net.SERVICE_UpImage);
				final String upImageUrl = mHttpUrl;
			
			
				// The uploads run one after another on a single new thread, so the callback is
				// invoked on that thread rather than on the main thread as with ExecuteTask.
				new Thread(new Runnable() {
					@Override
					public void run() {
						int size = imageNameList.size();
						
						Logs.i("info", "toUpdateImage size =" + size);
						if (size > 0) {
							for (int i = 0; i < size; i++) {
								String imagePath = imageNameList.get(i);
								String imageType = getImageType(imagePath);// 图片类型
								// With qId "12", childId "3" and second path "/x/a.png", the name
								// is "12_3_2.png"; the number comes from the list position, not
								// from the index argument.
								String imageName = qId + "_" + childId + "_"
										+ Integer.toString(i + 1) + "." + imageType;// 图片名称

								Logs.i("info", "updateimage imagename="
										+ imageName);
								// Each upload gets this call's URL and callback, which requests
								// started meanwhile don't change. Only the first upload of the
								// batch is given the callback, so only it notifies the caller.
								postImageFile(params, imageName, new File(imagePath), upImageUrl, i == 0 ? callBack : null);// 上传
							}
						}
					}
				}).start();
			} catch (Exception e) {
				if (mServiceCallback != null)
					mServiceCallback.Brasaria_Fail(null);
			}
		}else {
			return;
		}
	}
	
	/****************************************************************************************************************************
	 * 
	 * 获取回复列表
	 */
	public void getReplyList(String qId,Brasaria_OpServiceCallBack callBack) {
		if (callBack!=null) {
			mServiceCallback = callBack;
			setServiceHttpUrl(Brasaria_OpService_Net.SERVICE_ReplyList);
			JSONObject jStr = null;
			try {
				jStr = new JSONObject();
				jStr.put("qId", qId);
				new ExecuteTask().execute(new String[] { mHttpUrl, jStr.toString() });
			} catch (Exception e) {
				e.printStackTrace();
				if (mServiceCallback != null)
					mServiceCallback.Brasaria_Fail(null);
			}
		}else {
			return;
		}
	}
	
	/****************************************************************************************************************************
	 * 
	 * 用户提交服务评价接口
	 */
	public void submitQuestionEvaluate(String qId,String valuateStars,Brasaria_OpServiceCallBack callBack) {
		if (callBack!=null) {
			mServiceCallback = callBack;
			setServiceHttpUrl(Brasaria_OpService_Net.SERVICE_CloseQuestion);
			JSONObject jStr = null;
			try {
				jStr = new JSONObject();
				jStr.put("qId", qId);
				jStr.put("valuateStars", valuateStars);
				new ExecuteTask().execute(new String[] { mHttpUrl, jStr.toString() });
			} catch (Exception e) {
				e.printStackTrace();
				if (mServiceCallback != null)
					mServiceCallback.Brasaria_Fail(null);
			}
		}else {
			return;
		}
	}
	
	/****************************************************************************************************************************
	 * 
	 * 获取问题列表
	 */
	public void getQuestionlist(Brasaria_OpServiceCallBack callBack) {
		if (callBack!=null) {
			mServiceCallback = callBack;
			setServiceHttpUrl(Brasaria_OpService_Net.SERVICE_QuestionList);
			JSONObject jStr = null;
			try {
				jStr = new JSONObject();
				// No fields are added, so the body is the empty object "{}".
				new ExecuteTask().execute(new String[] { mHttpUrl, jStr.toString() });
			} catch (Exception e) {
				e.printStackTrace();
				if (mServiceCallback != null)
					mServiceCallback.Brasaria_Fail(null);
			}
		}else {
			return;
		}
	}
	
	
	
//********************* 客服回复消息 *************************************
	/****************************************************************************************************************************
	 * 
	 * 向服务器申请 获取新提交信息
	 */
	public void getNewReplyInfo(final Brasaria_OpServiceCallBack callBack) {
		if (callBack!=null) {
			mServiceCallback = callBack;
			setServiceHttpUrl(Brasaria_OpService_Net.SERVICE_GetNewReplyInfo);
			JSONObject jStr = null;
			try {
				jStr = new JSONObject();
				// Like getQuestionlist, this sends an empty JSON object.
				new ExecuteTask().execute(new String[] { mHttpUrl, jStr.toString() });
			} catch (Exception e) {
				e.printStackTrace();
				if (mServiceCallback != null)
					mServiceCallback.Brasaria_Fail(null);
			}
		}else {
			return;
		}
	}
	
	
/*****************************************************************************************************************************
 * GET url
 * @return
 */
	public String getServiceHttpUrl () {
		return mHttpUrl;
	}
	
	/**
	 * Builds base URL + code + ".htm"; each request method calls this before reading mHttpUrl.
	 */
	public void setServiceHttpUrl(String serviceFlag) {
		mHttpUrl = Brasaria_OpService_Entry.getInstance().getInitUrl() + serviceFlag +".htm";
	}
	
	
	/***************************************************************************************************************************
	 * 执行网络交互
	 * 
	 * 
	 */
	private static class ExecuteTask extends AsyncTask<String, Void, String> {
		// 发起本次请求时的回调, 后来的请求不会改变它
		private final Brasaria_OpServiceCallBack mServiceCallback = Brasaria_OpService_Net.mServiceCallback;

		/**
		 * Runs on a worker thread; when the JSON is present it is sent as the single parameter
		 * "jsonStr=<json>", with the headers from getHeader.
		 */
		@Override
		protected String doInBackground(String... arg0) {
			try {
				Brasaria_Go_Http http = new Brasaria_Go_Http(mContext);
				Logs.i("info", "doInBackground res=" + arg0[1]);
				// Whether "jsonStr=" is added or an empty parameter string is sent is decided by
				// Brasaria_Statics.IsNull.
				if (!Brasaria_Statics.IsNull(arg0[1]))
					return http.Get_HttpString(arg0[0], "jsonStr=" + arg0[1],
							false, true, getHeader(), 0);
				else
					return http.Get_HttpString(arg0[0], "", false, true,
							getHeader(), 0);
			} catch (Exception e) {
			}
			// Any exception yields "". onPostExecute then fails to parse it and reports
			// Brasaria_Fail(null).
			return "";
		}

		/**
		 * Runs on the main thread, so callbacks from ExecuteTask can touch the UI.
		 */
		@Override
		protected void onPostExecute(String result) {
			JSONObject jStr = null;
			try {
				// A null result cannot be parsed, so it goes straight to Brasaria_Fail(null).
				if (result != null) {
					Logs.i("info", "onPostExecute res=" + result);

					jStr = new JSONObject(result);
					// JSONObject.get throws when "status" is missing, so such a response reaches
					// the catch and fails with null. The status must be the string "0"; a numeric
					// 0 is not equal to "0" and goes to Brasaria_Fail.
					if (jStr.get("status") != null
							&& jStr.get("status").equals("0")) {
						// Both the "1" branch and any other status pass the parsed reply to
						// Brasaria_Fail, so the caller can still read the server's fields.
						if (mServiceCallback != null)
							mServiceCallback.Brasaria_Success(jStr);
					} else if (jStr.get("status") != null
							&& jStr.get("status").equals("1")) {
						if (mServiceCallback != null)
							mServiceCallback.Brasaria_Fail(jStr);
					} else {
						if (mServiceCallback != null)
							mServiceCallback.Brasaria_Fail(jStr);
					}
				} else {
					if (mServiceCallback != null)
						mServiceCallback.Brasaria_Fail(null);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (mServiceCallback != null)
					mServiceCallback.Brasaria_Fail(null);
			} finally {
				jStr = null;
			}
		}
	}
	
	/***
	 * 添加头部信息
	 * 
	 * @return
	 */
	public static HashMap<String, String> getHeader() {
		// Both the ExecuteTask path and postImageFile take their extra request headers from here.
		return Brasaria_Statics.getHeader();
	}
	
	
	
//*************************************************** 上传图片   ******************************************************************************

	/*************************************************************************************************
	 * 获取文件后缀类型
	 * 
	 * 
	 */
	private  String getImageType(String imageName) {
		// Takes the text after the last dot, so "a.b.jpg" gives "jpg"; a path with no dot is
		// returned whole, because lastIndexOf gives -1.
		String ret = "";
		ret = imageName.substring(imageName.lastIndexOf(".") + 1);
		Logs.i("info", "getImageType =" + ret);
		return ret;
	}

	
	
	/*************************************************************************************************
	 * 上传图片
	 * 
	 * 
	 */
	private static void postImageFile(Map<String, String> params, String fileName,
			 File file, String httpUrl, Brasaria_OpServiceCallBack callBack) {
		// The same boundary text must appear in the Content-Type header, the part header and the
		// closing delimiter, or the server cannot split the body.
		String BOUNDARY = "itcast"; // 分界线，标识符
		// boundary就是request头和上传文件内容的分隔符
		String PREFIX = "--";
		String LINEND = "\r\n";
		String MULTIPART_FORM_DATA = "multipart/form-data";
		String CHARSET = "UTF-8";
		String imageZipPath = "";
		
		try {
			JSONObject jStr = new JSONObject();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				jStr.put(entry.getKey(), entry.getValue());
			}
			// The parameters travel as URL-encoded JSON in the query string, not in the multipart body.
			String postUrl = httpUrl + "?jsonStr=" + URLEncoder.encode(jStr.toString(), "UTF-8");
			Logs.i("info", "postImageFile url  == " + postUrl);
			URL url = new URL(postUrl);

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Only a read timeout is set; no connect timeout is configured here.
			conn.setReadTimeout(30000 /* milliseconds */);
			
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("connection", "keep-alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", MULTIPART_FORM_DATA
					+ ";boundary=" + BOUNDARY);
			
			// These headers are applied after Content-Type, so a header with the same key would
			// replace it.
			HashMap<String, String> mapheader = getHeader();
			if (mapheader != null && mapheader.size() > 0) {
				Set<String> set = mapheader.keySet();
				Iterator<String> iterator = set.iterator();
				while (iterator.hasNext()) {
					String key = iterator.next();
					conn.setRequestProperty(key, mapheader.get(key));
				}
			}

			// Opening the output stream starts the connection, so every request property must be
			// set before this point.
			DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());

			// 发送文件数据
			StringBuilder sb1 = new StringBuilder();
			sb1.append(PREFIX);
			sb1.append(BOUNDARY);
			sb1.append(LINEND);
			
			sb1.append("Content-Disposition: form-data; name=\"uploadFile\"; "
					+ "filename=\"" + fileName + "\"" + LINEND);
			sb1.append("Content-Type: application/octet-stream; charset="
					+ CHARSET + LINEND);
			sb1.append(LINEND);
			// Writes the part header; the file bytes follow directly after its blank line.
			outStream.write(sb1.toString().getBytes()); // 写第一段字符,换行符合并

			// 开始发送文件流 （需要压缩）
			
			// 压缩文件path
			imageZipPath = getImageZipPath(file, fileName);
			compressFile(file, imageZipPath);
			
			InputStream is = new FileInputStream(imageZipPath);
			Logs.i("info", "postImageFile getResponseCode InputStream len =" + is.available());
			byte[] buffer = new byte[BUFFER];
			int len = 0;
			while ((len = is.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
			is.close();
			
			// The temporary gzip file is removed as soon as its bytes are copied, before the
			// response is read.
			File f = new File(imageZipPath);
			if (f.exists())
				f.delete();
			
			outStream.write(LINEND.getBytes());

			// 请求结束标志
			byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINEND).getBytes();// 有字符“--”为开始和结尾的标识
			outStream.write(end_data);
			outStream.flush();
			Logs.i("info", "postImageFile getResponseCode");
			// Blocks until the server has answered.
			int res = conn.getResponseCode();
			Logs.i("info", "postImageFile code  == " + res);
			
			// HttpURLConnection throws here for 4xx and 5xx codes, so those cases end in the catch
			// with Brasaria_Fail(null).
			InputStream in = conn.getInputStream();
			if (res == HttpURLConnection.HTTP_OK) {
				int ch;
				StringBuilder sb2 = new StringBuilder();
				// Each byte becomes one char, so the reply is read as single-byte text before it
				// is parsed as JSON.
				while ((ch = in.read()) != -1) {
					sb2.append((char)ch);
				}
				Logs.i("info", "postImageFile respon =" + sb2.toString());
				String result = sb2.toString();
				boolean ret = false;
				if (result != null) {
					Logs.i("info", "postImageFile res=" + result);
					jStr = new JSONObject(result);
					// The same status rule as onPostExecute applies: only the string "0" counts as
					// success, and a missing "status" throws into the catch.
					if (jStr.get("status") != null
							&& jStr.get("status").equals("0")) {
						ret = true;
					} else if (jStr.get("status") != null
							&& jStr.get("status").equals("1")) {
						ret = false;
					} else {
						ret = false;
					}
				} else {
					ret = false;
				}

				if (!ret) {
					if (callBack != null) {
						callBack.Brasaria_Fail(null);
					}
				} else {
					if (callBack != null) {
						callBack.Brasaria_Success(jStr);
					}
				}
			} else {
				if (callBack != null) {
					callBack.Brasaria_Fail(null);
				}
			}
			outStream.close();
			conn.disconnect();
		} catch (Exception e) {
			Logs.i("info", "postImageFile e  == " + e);
			
			File f = new File(imageZipPath);
			if (f.exists())
				f.delete();
			
			if (callBack != null) {
				callBack.Brasaria_Fail(null);
			}
		}
	}
	
	
	/**************************************************************************************************
	 * 压缩图片
	 * 
	 * @throws Exception
	 * 
	 */
	private static void compressFile(File file,String gzipPath) throws Exception {
		// Reads the re-encoded JPEG from memory, not the raw file, and writes it through gzip to
		// gzipPath.
		InputStream inis = getImageInputStream(file.getPath());
		FileOutputStream fos = new FileOutputStream(gzipPath);
		GZIPOutputStream gos = new GZIPOutputStream(fos);
		byte[] data = new byte[BUFFER];
		int count;
		while ((count = inis.read(data, 0, BUFFER)) != -1) {
			gos.write(data, 0, count);
		}
		// The gzip stream is closed before the file stream so that its trailer is written into the
		// file.
		gos.flush();
		gos.close();
		fos.flush();
		fos.close();
	}
	
	
	/**
	 * Two-pass decode: the first pass reads only the dimensions, and the second decodes a
	 * subsampled bitmap of the size chosen from them.
	 */
	private static InputStream getImageInputStream(String filePath) throws Exception {
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath,options);
		options.inSampleSize = calculateInSampleSize(options,480,800);
		options.inJustDecodeBounds = false;
		// If the file cannot be decoded, bm is null and compress throws; the exception reaches
		// postImageFile's catch.
		Bitmap bm = BitmapFactory.decodeFile(filePath,options);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int quality = 100;
		bm.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		// Re-encodes at a quality 5 lower until the JPEG is at most 200 KB (integer KB, so up to
		// 200*1024+1023 bytes passes); for example 100, 95, 90 and so on.
		while ((baos.toByteArray().length / 1024) > 200) {
			baos.reset();// 重置
			quality -= 5;// 压缩比例
			bm.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		}
		byte[] b = baos.toByteArray();
		Logs.i("info", "op getImageInputStream size =" + b.length / 1024
				+ ", quality =" + quality);
		return new ByteArrayInputStream(b);
	}
	
	/**
	 * Picks the smaller of the rounded height and width ratios against 480x800. A 3000-wide,
	 * 4000-high image gives round(8.33)=8 and round(6.25)=6, so it returns 6; an image within both
	 * limits returns 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight){
		int height = options.outHeight;
		int width = options.outWidth;
		
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			int heightRatio = Math.round((float) height / (float) reqHeight);
			int widthRatio = Math.round((float) width / (float) reqWidth);
			inSampleSize = heightRatio<widthRatio?heightRatio:widthRatio;
		}
		return inSampleSize;
	}
	
	/**
	 * Returns SD root + ImagePath + fileName + ".gz", for example
	 * "<sd>/DCIM/data/o_our/tempImage/12_3_1.jpg.gz", and creates the folder if it is missing.
	 */
	private static String getImageZipPath(File file,String fileName) {
		String ret = "";
		String SDCardPath = Brasaria_Statics.GetSDCardPath();
		if (SDCardPath != null) {
			try {
				String DataFilePath = SDCardPath + ImagePath;
				File f = new File(DataFilePath);
				if (!f.exists()) {
					Logs.i("info", "create DataFilePath");
					f.mkdirs();
				}

				ret = DataFilePath + fileName + EXT;
			} catch (Exception e) {
				Logs.i("info", "SaveDataToSD is err,e == " + e);
				// If building the folder path throws, the gzip is written next to the source image
				// instead.
				ret = file.getPath() + EXT;
			}
		}
		return ret;
	}
}
