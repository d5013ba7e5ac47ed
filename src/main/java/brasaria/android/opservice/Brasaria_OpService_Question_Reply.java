/*
 * Shows the replies to one question in a dialog. Creating it starts a network request for the
 * replies and then shows a loading indicator. On success it builds the layout, appends each reply
 * object to mReplyList, hands the list to the adapter and scrolls to the last entry. Several exits
 * end the same way: a failed request, a parse error, the back key, the back image and a tap
 * outside all clear cached image data and reload the web view with the URL given at construction.
 * The two buttons either start a new question for the same id or open the evaluation dialog.
 */
package brasaria.android.opservice;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import brasaria.android.callback.Brasaria_OpServiceCallBack;
import brasaria.android.pay.Brasaria_GetResId;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.android.view.Brasaria_Loading;
import brasaria.tools.android.logs.Logs;

/**
 * The dialog is its own click listener for the back image and both buttons, and the list's item
 * listener.
 */
public class Brasaria_OpService_Question_Reply extends Dialog implements 
	android.view.View.OnClickListener, AdapterView.OnItemClickListener 
{

	private Context mContext; 
	private Button mReply_no_btn,mReply_yes_btn;
	private ImageView mReply_back;
	private String mQid,mReloadUrl;
	private LinearLayout mReply_btn_layout;
	/**
	 * Only the value 3 changes anything: initReplyList then hides the divider, the prompt text and
	 * the button row.
	 */
	private int qStatus = 0;
	
	/**
	 * qid picks the replies to fetch and is passed on to both follow-up dialogs. url is what the
	 * web view is reloaded with whenever this dialog closes.
	 */
	public Brasaria_OpService_Question_Reply(Context context, int theme,String qid,int qstatus,String url) {
		super(context, theme);
		mQid = qid;
		mContext = context;
		qStatus = qstatus;
		mReloadUrl = url;
	}

	/**
	 * Filled only by the success callback and given to the adapter by reference, so the adapter
	 * reads this same list.
	 */
	private List<JSONObject> mReplyList = new ArrayList<JSONObject>();
	private ListView mReplyListView;;
	private Brasaria_OpService_Question_Reply_Adapter mMyAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setCanceledOnTouchOutside(true);
		// A tap outside closes it as the back button does.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Brasaria_OpService_Update_Image.getInstance().clearImageData();
				Brasaria_OpService_Entry.getInstance().reloadWebView(mReloadUrl);
			}
		});
		// No content view is set here. The layout is only inflated in initReplyList, once the
		// reply list has arrived.
		getReplyList();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// On key-up, back closes the dialog through the entry object, then clears images and
		// reloads. Menu and search are swallowed with no action.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				
				Brasaria_OpService_Entry.getInstance().hideReplyDialog();
				Brasaria_OpService_Update_Image.getInstance().clearImageData();
				Brasaria_OpService_Entry.getInstance().reloadWebView(mReloadUrl);
				return true;
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
				return true;
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {

				return true;
			}
		}

		// Consuming down and multiple as well keeps the Dialog's own back handling from cancelling
		// alongside the key-up handler.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				|| event.getAction() == KeyEvent.ACTION_MULTIPLE) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				return true;
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
				return true;
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {

				return true;
			}

		}
		return super.dispatchKeyEvent(event);
	}	
	
	@Override
	public void onClick(View v) {
		if (v == mReply_back) {
			//close question reply
			Brasaria_OpService_Entry.getInstance().hideReplyDialog();
			Brasaria_OpService_Update_Image.getInstance().clearImageData();
			
			Brasaria_OpService_Entry.getInstance().reloadWebView(mReloadUrl);
			
		}
		else if (v == mReply_no_btn) {
			//reload add new question
			Brasaria_OpService_Entry.getInstance().AddQuestion(Brasaria_OpService_Activity.mOpService_Activity, mQid,mReloadUrl);
			
		}
		else if (v == mReply_yes_btn) {
			
			//show question evaluate
			Brasaria_OpService_Question_Reply_Evaluate reply_evl = 
					new Brasaria_OpService_Question_Reply_Evaluate(Brasaria_OpService_Activity.mOpService_Activity,
							Brasaria_GetResId.GetId(Brasaria_OpService_Activity.mOpService_Activity, "brasaria_service_question_style", "style"),mQid,mReloadUrl);
			// Nothing here closes this dialog, so the evaluation dialog opens on top of it.
			reply_evl.show();
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {

	}
	
    private void initReplyList() 
    {

	  	// This must run before any findViewById below, since the views only exist once this layout
	  	// is inflated. It is called from the success callback, so the dialog has no content until
	  	// the replies arrive.
	  	setContentView(Brasaria_GetResId.GetId(mContext, "brasaria_service_reply", "layout"));

		mReply_back = (ImageView) this.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_service_reply_back", "id"));
		
		View BaseView = this.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_service_binding_reply", "id"));
		
		// The buttons, divider, describe text and list are looked up under the binding view, while
		// the back image and the button row are looked up in the dialog's whole content.
		mReply_no_btn = (Button) BaseView.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_service_reply_no_btn", "id"));
		mReply_yes_btn = (Button) BaseView.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_service_reply_yes_btn", "id"));
		mReply_back.setOnClickListener(this);
		mReply_no_btn.setOnClickListener(this);
		mReply_yes_btn.setOnClickListener(this);
	    
		mReply_btn_layout = (LinearLayout) findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_reply_btn_layout", "id"));	

		// In landscape the button row gets 60dp side margins. requestLayout is needed because the
		// existing params object is changed in place rather than set again.
		if (Brasaria_Statics.IsLANDSCAPE())
		{
			ViewGroup.MarginLayoutParams paramLayout =
				       (ViewGroup.MarginLayoutParams) mReply_btn_layout.getLayoutParams();
			
			int leftMargin = dip2px(Brasaria_OpService_Activity.mOpService_Activity, 60.0f);
			int rightMargin = dip2px(Brasaria_OpService_Activity.mOpService_Activity, 60.0f);
			
			paramLayout.leftMargin = leftMargin;
			paramLayout.rightMargin = rightMargin;
			mReply_btn_layout.requestLayout();	
		}
	
		 if (qStatus == 3)
		 {
				ImageView spiner_line = (ImageView) BaseView.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_reply_spiner_line", "id"));
				TextView reply_describe_text = (TextView) BaseView.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_reply_describe_text", "id"));
				LinearLayout btn_layout = (LinearLayout) BaseView.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_reply_btn_layout", "id"));

				spiner_line.setVisibility(View.GONE);
				reply_describe_text.setVisibility(View.GONE);
				btn_layout.setVisibility(View.GONE);		
		 }
		 
		mReplyListView = (ListView) BaseView.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_reply_spiner_listview", "id"));
		// Always-scroll keeps the list pinned to the bottom as items are added, in line with
		// selecting the last item after loading.
		mReplyListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		mReplyListView.setOnItemClickListener(this);
		
		mMyAdapter = new Brasaria_OpService_Question_Reply_Adapter(mContext);

		//for hide Brasaria_OpService_Activity webview
		Brasaria_OpService_Entry.getInstance().hideWebview();	
	}	

	
	private void getReplyList() {

		// The request is started first and the loading indicator shown after it. Both callbacks
		// close the indicator before doing anything else.
		Brasaria_OpService_Net.getInstance(Brasaria_OpService_Activity.mOpService_Activity).getReplyList(mQid, new Brasaria_OpServiceCallBack() {
			public void Brasaria_Success(JSONObject obj) {
				CloseLoading();
				 try {
					 initReplyList();
					 
					 	// The key is read exactly as "repalyList". If it is absent, getJSONArray
					 	// throws and the catch below closes the dialog.
					 	JSONArray mQAry = obj.getJSONArray("repalyList");
			    		final int size = mQAry.length();

			    		Logs.i("info","question reply size =" + size);
			    
			    		// With zero replies nothing is added and no adapter is set, so the dialog
			    		// stays open with an empty list.
			    		if (size > 0)
			    		{
							JSONObject mJsonItem = null;
	
							for (int i = 0; i < size; i++) {
								mJsonItem = mQAry.getJSONObject(i);
	
								mReplyList.add(mJsonItem);
							}
					
							mMyAdapter.refreshData(mReplyList,size);
							mReplyListView.setAdapter(mMyAdapter);
							//set auto display last item date flow listview
				    		mReplyListView.setSelection(size - 1);
				    		
				    		return;
			    		}
				    
				 } catch (Exception e) {
		    			// Any exception in this block, including one from initReplyList, ends the
		    			// dialog the same way as a failed request.
		    			Logs.e("info", "question reply e ="+e);
		    			
		    			// can't find question reply detail
		    			Brasaria_OpService_Entry.getInstance().hideReplyDialog();
		    			Brasaria_OpService_Update_Image.getInstance().clearImageData();
		    			Brasaria_OpService_Entry.getInstance().reloadWebView(mReloadUrl);
				 }
			}

			public void Brasaria_Fail(JSONObject obj) {
				CloseLoading();
				
				// can't find question reply detail
		    	Brasaria_OpService_Entry.getInstance().hideReplyDialog();
				Brasaria_OpService_Update_Image.getInstance().clearImageData();
		    	Brasaria_OpService_Entry.getInstance().reloadWebView(mReloadUrl);	
		    	
			}
		});
		
		showLoading();
	}

	private void showLoading() {
		Brasaria_Loading.show_Loading(mContext,
				Brasaria_GetResId.GetString(mContext, "brasaria_tip_loading"),
				false);
	}

	private void CloseLoading() {
		Brasaria_Loading.stop_Loading();
	}

	/**
	 * Converts dp to pixels, rounding to the nearest pixel. At density 1.33, 60dp gives 60 × 1.33
	 * = 79.8; adding 0.5 gives 80.3, which the cast truncates to 80.
	 */
	private int dip2px(Context context, float dpValue) {  
		float scale = context.getResources().getDisplayMetrics().density;  
		return (int) (dpValue * scale + 0.5f);  
	}
}
