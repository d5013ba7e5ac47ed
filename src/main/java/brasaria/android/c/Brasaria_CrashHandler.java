/*
 * Installs itself as the default uncaught-exception handler and turns each crash into a nested
 * JSON report of stack traces plus user, role and device details, posted to the statistics URL on
 * a background thread. A report the server does not accept is written as a file under the app's
 * internal files directory. On each init, a thread waits one minute, re-posts every stored file
 * and deletes the ones the server accepts. init must run before any crash, because it sets the
 * context and both URLs that sending and file handling read. The shared callback chooses between
 * saving a file and deleting one.
 */
package brasaria.android.c;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import brasaria.android.pay.Brasaria_Entry;
import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.tools.android.http.Brasaria_Go_Http;
import brasaria.tools.android.logs.Logs;

/**
* <p>Title: CrashHandler</p>
* <p>Description: 崩溃异常处理类</p>
* 
*/
public class Brasaria_CrashHandler implements Thread.UncaughtExceptionHandler {
	
	/** Debug Log.*/	
	public static final String TAG = "CrashHandler";
	
	//系统默认的UncaughtException处理类 
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	//CrashHandler实例
	private static Brasaria_CrashHandler  instance;
	//程序的Context对象
	private Context mContext;
	
	/**
	 * Gives the readable time part of saved crash file names; the millisecond timestamp that
	 * follows it keeps names apart within the same second.
	 */
	@SuppressLint("SimpleDateFormat")
	private DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * mSUrl is both the endpoint for every report and the device's launch-server URL; mAUrl is
	 * sent only as account.ucenter.url.
	 */
	private String mSUrl,mAUrl;
	
	/** 保证只有一个CrashHandler实例 */
	private Brasaria_CrashHandler() {
		
	}
	
	/**
	* 获取CrashHandler实例 ,单例模式
	*/
	public static Brasaria_CrashHandler getInstance() {
		// Created on the first call; later calls return the same object, so the handler
		// bookkeeping in init applies to one instance.
		if (instance == null) {
			instance = new Brasaria_CrashHandler();
		}
		return instance;
	}
	
	/**
	 * 初始化
	 * @param context
	 */
	public void init(Context context) {
		
		// Needed later by the HTTP client and by getCrashLogDir, so nothing else works before
		// init.
		mContext = context;
		// Keep the old handler before replacing it, so crashes can still be passed on to it. A
		// second init keeps the first one's, so the handler never passes crashes on to itself.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();//获取系统默认的UncaughtException处理器
			Thread.setDefaultUncaughtExceptionHandler(this);//设置该CrashHandler为程序的默认处理器
		}
		mSUrl = Brasaria_Statics.get_cfg_value("initStatisticsUrl");
		Log.i(TAG, "mSUrl == "+ mSUrl);
		mAUrl = Brasaria_Statics.get_cfg_value("initUserUrl")+"/uMember/userLoginMgr.do";
		Log.i(TAG, "mAUrl == "+ mAUrl);
		// 发送上一次的崩溃日志
		reSendLogs();
	}
	
	/**
	 * 当UncaughtException发生时会转入该函数来处理
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// handleException returns false for every non-null throwable, so the previous handler
		// always gets the crash after the report is queued. If there was no previous handler, the
		// short-circuit skips handleException and nothing is reported.
		if (mDefaultHandler != null && !handleException(ex)) {
		//如果用户没有处理则让系统默认的异常处理器来处理
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
	
	/**
	 * 自定义错误处理,收集错误信息发送到服务器
	 * @param ex
	 * @return true:如果处理了该异常信息;否则返回false.
	 */
	private boolean handleException(Throwable ex) {
		if (ex == null) {
			return false;
		}
		// 发送崩溃日志
		sendCatchInfo(ex);
		try {
			// Gives the sending thread up to three seconds before control passes on; a report
			// still in flight after that is neither sent nor saved.
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 发送出错信息给服务器
	 * @param ex Throwable
	 */
	private void sendCatchInfo(Throwable ex) {
		StringBuffer sb = new StringBuffer();
		Writer writer = new StringWriter();
		PrintWriter pw = new PrintWriter(writer);
		// Each cause in the chain is printed in full after the top-level trace.
		ex.printStackTrace(pw);
		Throwable cause = ex.getCause();
		// 循环着把所有的异常信息写入writer中
		while (cause != null) {
			cause.printStackTrace(pw);// 将出错信息写入pw
			cause = cause.getCause();
		}
		pw.close();// 记得关闭
		String result = writer.toString();
		sb.append(result);
		// Build data string
		final String logs = sb.toString();
		Log.i(TAG, "-------------------------------------------------");
		Log.i(TAG, logs);
		Log.i(TAG, "-------------------------------------------------");
		
		JSONObject json = new JSONObject();
		JSONObject jsonall = new JSONObject();
		try {
			json.put("time", Brasaria_Statics.getTimeDate());
			json.put("uid", nullToEmpty(Brasaria_Entry_Model.getInstance().userInfo.getUserID()));
			json.put("logicDeployNodeCode", nullToEmpty(Brasaria_Entry_Model.getInstance().mGameInfo.getGameServerId()));
			json.put("roleId", nullToEmpty(Brasaria_Entry_Model.getInstance().mGameInfo.getRoleId()));
			json.put("roleName", nullToEmpty(Brasaria_Entry_Model.getInstance().mGameInfo.getRoleName()));
			json.put("triggerService", Brasaria_Entry_Model.getInstance().localInitData.serviceId);
			json.put("triggerChannel", Brasaria_Entry_Model.getInstance().localInitData.channelId);
			json.put("triggerLocale", Brasaria_Entry_Model.getInstance().localInitData.localeId);
			// Any frame or message text containing the SDK package marks the crash as the SDK's;
			// everything else is attributed to the game.
			if(logs != null && logs.contains("brasaria.android."))
				json.put("code", "brasaria_AndroidSDK");
			else
				json.put("code", "brasaria_AndroidGame");
			// getMessage may be null, and org.json drops a key put with null, so "message" is then
			// absent.
			json.put("message", ex.getMessage());
			json.put("detail", logs);
			// The inner record travels as a string under "val"; sendLogs parses this whole object
			// back, and the same text is what a failed send saves to a file.
			jsonall.put("id", "110");
			jsonall.put("key", "sdk-crash");
			jsonall.put("val", json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Set to run on work thread
		final String logs_json = jsonall.toString();
		// The crash may be on the main thread, where Android forbids network calls, so the post
		// runs on its own thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				sendLogs(logs_json,mCrashCallBack,false,null);
			}
		}).start();
	}
	
	/**
	 * 发送错误日志
	 * @param logs String
	 * @param callback CrashCallBack
	 * @param resend boolean The resend flag
	 * @param delfilename File The file delete name
	 */
	private void sendLogs(String logs,CrashCallBack callback,boolean resend,File delfilename) {
		JSONObject jStatisticsData = null;
		try{
			jStatisticsData = new JSONObject();
			JSONArray jlogsarray = new JSONArray();
			// Saved file contents that don't parse throw here, and an empty object is then sent.
			// Because that path is a resend, a failure neither saves nor deletes the file.
			JSONObject jlogs = new JSONObject(logs);
			jlogsarray.put(jlogs);
			JSONObject jAccountObject = new JSONObject();
			JSONObject jRoleObject = new JSONObject();
			jStatisticsData.put("device", getDeviceObject());
			jAccountObject.put("accountName", nullToEmpty(Brasaria_Entry_Model.getInstance().userInfo.getUserName()));
			JSONObject jUcenter = new JSONObject();
			jUcenter.put("url", mAUrl);
			jAccountObject.put("ucenter", jUcenter);
			jAccountObject.put("uid", nullToEmpty(Brasaria_Entry_Model.getInstance().userInfo.getUserID()));
			jStatisticsData.put("account", jAccountObject);
			jRoleObject.put("logicDeployNodeCode", nullToEmpty(Brasaria_Entry_Model.getInstance().mGameInfo.getGameServerId()));
			jRoleObject.put("roleId", nullToEmpty(Brasaria_Entry_Model.getInstance().mGameInfo.getRoleId()));
			jRoleObject.put("roleName", nullToEmpty(Brasaria_Entry_Model.getInstance().mGameInfo.getRoleName()));
			jStatisticsData.put("role", jRoleObject);
			jStatisticsData.put("specAttr", "");
			jStatisticsData.put("logs", jlogsarray);
			jStatisticsData.put("pagesize", 20);
			jStatisticsData.put("period", "300");
			jStatisticsData.put("time", Brasaria_Statics.getTimeDate());
			jStatisticsData.put("type", "0");
			jStatisticsData.put("version", "1.0");
			jStatisticsData.put("signKey", Brasaria_Statics.base64encode(Brasaria_Entry.getInstance(Brasaria_Entry_Model.mActivity).brasaria_jni.GetKeystore(Brasaria_Entry_Model.mActivity)));
		}catch(JSONException e){
			e.printStackTrace();
			Logs.e("info", "JSONException e = " + e);
		}
		String res = sendHttpRequest(jStatisticsData.toString());
		// Success is judged only by both markers appearing in the reply; null or any other text
		// counts as failure.
		if(res != null && res.contains("logConfigs") && res.contains("validLogs")){
			callback.CallBack(true,null,resend,delfilename);
		}else{
			// Only failures carry the log text, because the callback needs it to write a file.
			callback.CallBack(false,logs,resend,delfilename);
		}
		
	}
	
	/**
	 * 获取Device对象信息
	 * @return JSONObject The Device object
	 */
	private JSONObject getDeviceObject() {
		JSONObject jDeviceObject = new JSONObject();
		try {
			JSONObject jSdkInfo = new JSONObject();
			jDeviceObject.put("deviceUniqueId", "");
			jDeviceObject.put("idfa", "");
			jDeviceObject.put("imei", nullToEmpty(Brasaria_Statics.mMapPhoneInfo.get("p_info_imei")));
			JSONObject jLaunchServer = new JSONObject();
			jLaunchServer.put("url", mSUrl);
			jDeviceObject.put("lauchServer", jLaunchServer);
			jDeviceObject.put("mac", nullToEmpty(Brasaria_Statics.mMapPhoneInfo.get("p_info_mac")));
			jDeviceObject.put("openuuid", "");
			jSdkInfo.put("platform", Brasaria_Entry_Model.getInstance().localInitData.deviceGroupId);
			jSdkInfo.put("locale", Brasaria_Entry_Model.getInstance().localInitData.localeId);
			jDeviceObject.put("sdkInfo", jSdkInfo);
		} catch (JSONException e) {
			e.printStackTrace();
			Logs.e("info", "JSONException e = " + e);
		}
		return jDeviceObject;
	}
	
	/**
	 * Any exception is swallowed and yields null, which sendLogs treats as a failed send.
	 */
	private String sendHttpRequest(String mreq){
		String res = null;
		Brasaria_Go_Http go_http = null;
		try{
			Log.i(TAG,"sendHttpRequest, req == "+ mreq);
			go_http = new Brasaria_Go_Http(mContext);
			res = go_http.Get_HttpString(mSUrl, mreq,false,false,Brasaria_Statics.getHeader(),0);
		}catch(Exception e){
			e.printStackTrace();
		}
		Log.i(TAG,"sendHttpRequest, res == "+ res);
		return res;
		
	}
	
	/**
	 * 重新发送日志文件,在初始化时会执行，主要目的就是读出日志文件，然后发送到服务器端。
	 */
	private void reSendLogs() {
		new Thread(new Runnable() {
		public void run() {
			try {
				// Wait one minute before resending
				Thread.sleep(60 * 1000);
				// Open file and read content
				File dirFile = getCrashLogDir();
				if(!dirFile.exists()){
					dirFile.mkdirs();
				}
				// Get all the log files
				File[] logFiles = dirFile.listFiles();
				// listFiles returns null when the directory can't be read, which is treated the
				// same as having no files.
				if (logFiles == null || logFiles.length <= 0) {
				return;
				}
				// Loop the log files to send
				int fileCount = logFiles.length;
				// Files go out one after another on this thread. An exception on any file ends the
				// loop, and the remaining files wait for the next init.
				for (int i = 0; i < fileCount; i++) {
					// Read the content
					FileInputStream fis = new FileInputStream(logFiles[i]);
					byte[] buf = new byte[1024];
					ByteArrayOutputStream content = new ByteArrayOutputStream();
					int len;
					while ((len = fis.read(buf)) != -1) {	
						content.write(buf, 0, len);
						buf = new byte[1024];// 重新生成，避免和上次读取的数据重复
					}
					fis.close();
					// Send to server
					sendLogs(content.toString(),mCrashCallBack,true,logFiles[i]);
					Thread.sleep(100);
					}
				} catch (Exception e) {
				e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * 回调,用来检测是否发生错误日志存储本地未发送的文件
	 */
	private CrashCallBack mCrashCallBack = new CrashCallBack() {
		
		@Override
		public void CallBack(boolean success, String logs, boolean resend, File delfilename) {
			
			// Success on a resend deletes the file; failure of a fresh report saves it; a fresh
			// success or a failed resend does nothing, so that file stays for the next start.
			if (success) {
				if(resend && delfilename != null){
					//删除文件
					delfilename.delete();
				}
			} else {
				if (!resend && logs != null) {
					// Save to SD card
					try {
						long timestamp = System.currentTimeMillis();
						String time = formatter.format(new Date());
						// Produces names shaped like crash-<formatted time>-<millis>.log.
						String fileName = "crash-" + time + "-" + timestamp + ".log";
						File dir = getCrashLogDir();
						if (!dir.exists()) { 
							dir.mkdirs();
						}
						
						File logFile = new File(dir, fileName);
						FileOutputStream fos = new FileOutputStream(logFile);
						// Writes the inner record text, which reSendLogs later reads back and
						// passes to sendLogs.
						fos.write(logs.getBytes());
						fos.close();
						Log.i(TAG, "CrashFilePath = " + logFile.getAbsolutePath()  );
					} catch (Exception e) {
						Log.e(TAG, "an error occured while writing file...", e);
					}
				}
			}
		}
	};
	
	/**
	 * 提供给外部调用的回调接口
	 */
	public interface CrashCallBack {
		public void CallBack(boolean success, String logs, boolean resend, File delfilename);
	}
	
	private File getCrashLogDir() {
		// Saving and resending both depend on this one path under the internal files directory,
		// and it needs the context set by init.
		return new File(mContext.getFilesDir(), "carshLogFile");
	}
	
	/**
	 * Keeps every user and role key present in the JSON, since putting null would drop the key.
	 */
	private String nullToEmpty(String arg){
		if(arg == null)
			return "";
		else
			return arg;
	}
}
