/*
 * Singleton that drives the customer-service flow. EnterServiceQuestion resets state, builds
 * initUrl from the init data, and opens either a login dialog or the service activity. The submit
 * and reply dialogs are shown at most once at a time through their fields and released through the
 * hide methods. reloadWebView and hideWebview act on the mWebView set by
 * Brasaria_OpService_Activity, on that activity's UI thread. GetNewReplyInfo turns the network
 * answer into result codes 0, 1 or 2.
 */
package brasaria.android.opservice;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONObject;

import brasaria.android.callback.Brasaria_OpServiceCallBack;
import brasaria.android.pay.Brasaria_Entry;
import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_GetResId;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.android.view.Brasaria_Loading;
import brasaria.tools.android.logs.Logs;

public class Brasaria_OpService_Entry {
	private static Brasaria_OpService_Entry mBrasaria_Service_Entry;
	/**
	 * A non-null field blocks a second dialog of that kind; SubmitQuestion and ReplayQuestion only
	 * create one while their field is null.
	 */
	private Brasaria_OpService_Question_Submit mSubmitQuestion = null;
	private Brasaria_OpService_Question_Reply mReplyQuestion = null;
	private Brasaria_OpService_Question_Reply_Add mAddQuestion = null;
	
	// 客服中心http url
	private String initUrl;
	
	/**
	 * Assigned in Brasaria_OpService_Activity.onCreate; it stays null after EnterServiceQuestion
	 * until that activity starts.
	 */
	public Brasaria_OpService_Webview mWebView;
	
	private Brasaria_OpService_Entry(){
	}
	
	/**
	 * Created on the first call; every later call returns the same instance.
	 */
	public static Brasaria_OpService_Entry getInstance(){
		if(mBrasaria_Service_Entry==null)
			mBrasaria_Service_Entry = new Brasaria_OpService_Entry();
		return mBrasaria_Service_Entry;
	}
	
	/**
	 * Static and replaced on every GetNewReplyInfo call, so only the latest caller receives
	 * results.
	 */
	private static BrasariaOpServiceCallBack mOpServiceCallBack;
	
	public void EnterServiceQuestion(){//进入客服中心
		// Clearing these lets a new session open fresh dialogs even if an earlier one was never
		// released.
		mSubmitQuestion = null;
		mReplyQuestion = null;
		mWebView = null;
		
		setInitUrl();
		
		// Without a user ID, a login prompt is shown instead of the service activity. Both are
		// posted to the game activity's UI thread, so this method can be called from any thread.
		if(Brasaria_Statics.IsNull(Brasaria_Entry_Model.getInstance().userInfo.getUserID())){
			Brasaria_Entry_Model.mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new Brasaria_OpService_Login_Dialog(Brasaria_Entry_Model.mActivity, Brasaria_GetResId.GetId(Brasaria_Entry_Model.mActivity, "brasaria_service_question_style", "style")).show();
				}
			});
		}else{
			Brasaria_Entry_Model.mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(Brasaria_Entry_Model.mActivity,Brasaria_OpService_Activity.class);
					Brasaria_Entry_Model.mActivity.startActivity(intent);
				}
			});
		}
	}
	
	/**
	 * Reports 0 when myStatus is "0", 1 for any other myStatus, and 2 when the request fails or
	 * myStatus cannot be read.
	 */
	public void GetNewReplyInfo(BrasariaOpServiceCallBack iOpServiceInterface){//获取新回复
		mOpServiceCallBack = iOpServiceInterface;
		
		setInitUrl();
		
		Brasaria_OpService_Net.getInstance(Brasaria_OpService_Activity.mOpService_Activity).getNewReplyInfo(new Brasaria_OpServiceCallBack() {
			@Override
			public void Brasaria_Fail(JSONObject paramJSONObject) {
				mOpServiceCallBack.Brasaria_OpServiceResult(2);
			}

			@Override
			public void Brasaria_Success(JSONObject paramJSONObject) {
				try{
					String ret = paramJSONObject.getString("myStatus");
					if(ret.equals("0"))//无新回复
						mOpServiceCallBack.Brasaria_OpServiceResult(0);
					else//有新回复
						mOpServiceCallBack.Brasaria_OpServiceResult(1);
				}catch(Exception e){
					//服务器异常
					mOpServiceCallBack.Brasaria_OpServiceResult(2);
				}
			}
			
		});
	}
	
	public void SubmitQuestion(Context context,String reloadUrl){//提交问题
		// While a submit dialog is held, further calls do nothing until hideSubmitDialog or
		// EnterServiceQuestion clears the field.
		if(mSubmitQuestion==null){
			mSubmitQuestion = new Brasaria_OpService_Question_Submit(context,Brasaria_GetResId.GetId(context, "brasaria_service_question_style", "style"),reloadUrl);
			mSubmitQuestion.show();
		}
	}
	
	public void ReplayQuestion(Context context,String qid,int qStatus,String reloadUrl){//回复问题
		if(mReplyQuestion == null){
			mReplyQuestion = new Brasaria_OpService_Question_Reply(context,Brasaria_GetResId.GetId(context, "brasaria_service_question_style", "style"),qid,qStatus,reloadUrl);
			mReplyQuestion.show();
		}
	}
	
	public void AddQuestion(Context context,String qid,String reloadUrl){//增加问题
		// Unlike submit and reply, this always builds a new dialog and overwrites the previous
		// reference.
		mAddQuestion = new Brasaria_OpService_Question_Reply_Add(context,Brasaria_GetResId.GetId(context, "brasaria_service_question_style", "style"),qid,reloadUrl);
		mAddQuestion.show();
	}
	
	public void hideSubmitDialog(){
		if(mSubmitQuestion!=null){
			// The field is cleared only if the dialog is still showing; one closed another way
			// keeps blocking SubmitQuestion until EnterServiceQuestion resets it.
			if(mSubmitQuestion.isShowing()){
				mSubmitQuestion.dismiss();
				mSubmitQuestion = null;
			}
		}
	}
	
	public void hideReplyDialog(){
		if(mReplyQuestion!=null){
			if(mReplyQuestion.isShowing()){
				mReplyQuestion.dismiss();
				mReplyQuestion = null;
			}
		}
	}
	
	public void hideAddDialog(){
		if(mAddQuestion!=null){
			if(mAddQuestion.isShowing()){
				mAddQuestion.dismiss();
				mAddQuestion = null;
			}
		}
	}
	
	public void reloadWebView(final String reloadUrl){
		// Needs the service activity to exist, since its UI thread runs the reload.
		Brasaria_OpService_Activity.mOpService_Activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
			    try{
						Logs.i("info", "reloadWebView enter");
						
						mWebView.show_webview(reloadUrl);
				}
				catch(Exception e){
					// Any failure, such as mWebView still being null, stops the loading indicator
					// and closes the service activity.
					e.printStackTrace();
					Logs.e("info", "reloadWebView Exception="+e);
					Brasaria_Loading.stop_Loading();
		        	if(Brasaria_OpService_Activity.mOpService_Activity!=null)
		        		Brasaria_OpService_Activity.mOpService_Activity.finish();
				}
			}
		});
	}
	
	public void hideWebview(){
		Brasaria_OpService_Activity.mOpService_Activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try{
					Logs.i("info", "hideWebview enter");
					mWebView.hide();
				}
				catch(Exception e)
				{
					Logs.e("info", "hideWebview Exception="+e);
					Brasaria_Loading.stop_Loading();
		        	if(Brasaria_OpService_Activity.mOpService_Activity!=null)
		        		Brasaria_OpService_Activity.mOpService_Activity.finish();
				}
			}
		});
	}
	
	/**
	 * Intentionally empty; the service activity sends its results to the image helper instead.
	 */
	public void serviceActivityResult(int requestCode, int resultCode, Intent data) { 
		
	}
	
	public String getInitUrl() {
		return initUrl;
	}

	private void setInitUrl() {
		
		String gscUrl = Brasaria_Entry_Model.getInstance().localInitData.gscUrl;
		
		if(TextUtils.isEmpty(gscUrl)) {
			initUrl = "";
			return;
		}
		
		// 主机和端口, 有无路径、何种协议都一样
		String tempInitUrl = Uri.parse(gscUrl).getEncodedAuthority();
		Logs.i("info", "service tempInitUrl =" + tempInitUrl);
		
		// Locale "05" selects the customerservice path instead of cbfront.
		if(Brasaria_Entry.getInstance(Brasaria_Entry_Model.mActivity).getLocaleId().equals("05"))
			this.initUrl = "http://" + tempInitUrl + "/customerservice/sdk/";
		else
			this.initUrl = "http://" + tempInitUrl + "/cbfront/sdk/";
	}

	
	/**
	 * Receives the 0/1/2 codes produced by GetNewReplyInfo.
	 */
	public interface BrasariaOpServiceCallBack {
        
		public abstract void Brasaria_OpServiceResult(int result);

    }
}
