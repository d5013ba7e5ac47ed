/*
 * Shows a five-level rating picker in a grid and sends the chosen level for question mQId. The
 * labels come from string resources named in levelNames, and the adapter is told which index is
 * selected, so it can fill stars up to it. A tap updates the adapter selection, the caption and
 * mValuateStarsLevel together. Submit shows a spinner and ends in closeQuestionDialog on success
 * or failure, which reloads mReloadUrl.
 */
package brasaria.android.opservice;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import brasaria.android.callback.Brasaria_OpServiceCallBack;
import brasaria.android.pay.Brasaria_GetResId;
import brasaria.android.view.Brasaria_Loading;
import brasaria.android.view.Brasaria_Toast;
import brasaria.tools.android.logs.Logs;

public class Brasaria_OpService_Question_Reply_Evaluate extends Dialog implements View.OnClickListener{
	private static final String Log_Tag = "Reply_Evaluate ==>";
	private Context mContext;
	private TextView mEvaluateContent;
	private Button mSubmit_btn;
	private List<String> mEvaluateList = new ArrayList<String>();
	private Brasaria_OpService_Question_Reply_Evaluate_Adapter mEvaluateAdapter;
	private GridView mGridView;
	/**
	 * The default of 5 matches the initial selected index 4 passed to refreshData, so an untouched
	 * submit sends "5".
	 */
	private int mValuateStarsLevel = 5;
	private String mQId;
	private String mReloadUrl;
	/**
	 * Index i gives the label for level i + 1; the grid positions follow this order.
	 */
	private String[] levelNames = { "brasaria_service_evaluate_level_1", "brasaria_service_evaluate_level_2","brasaria_service_evaluate_level_3"
			,"brasaria_service_evaluate_level_4","brasaria_service_evaluate_level_5"};
	
	public Brasaria_OpService_Question_Reply_Evaluate(Context context ,int theme,String qid ,String reloadUrl){
		super(context,theme);
		mQId = qid;
		mContext = context;
		mReloadUrl = reloadUrl;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logs.i("info", Log_Tag+"onCreate");
		
		setContentView(Brasaria_GetResId.GetId(mContext, "brasaria_service_reply_evaluate", "layout"));
		setCanceledOnTouchOutside(true);
		mEvaluateContent = (TextView) findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_service_evaluate_content_text", "id"));
		mSubmit_btn = (Button) findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_service_evaluate_submit_btn", "id"));
		mGridView = (GridView) findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_service_evaluate_gridview", "id"));
		
		mEvaluateAdapter = new Brasaria_OpService_Question_Reply_Evaluate_Adapter(mContext);
		mGridView.setAdapter(mEvaluateAdapter);
		// 加载	资源
		int size = levelNames.length;
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				mEvaluateList.add(Brasaria_GetResId.GetString(mContext, levelNames[i]));
			}
			// Index 4 selects the fifth item, so all five stars show as selected at first.
			mEvaluateAdapter.refreshData(mEvaluateList, 4);
		}
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The adapter only stores the index, so notifyDataSetChanged is needed to redraw
				// the stars.
				mEvaluateAdapter.setItemId(position);
				mEvaluateAdapter.notifyDataSetChanged();
				
				mEvaluateContent.setText(Brasaria_GetResId.GetString(mContext, levelNames[position]));
				// Positions are 0-based and levels 1-based; tapping position 2 sends "3".
				mValuateStarsLevel = position +1;
				Logs.i("info","in listener position="+position+" id="+id);
			}
		});
		
		mSubmit_btn.setOnClickListener(this);
	}

	/**
	 * Only mSubmit_btn uses this listener, so any click submits the current level as a decimal
	 * string.
	 */
	@Override
	public void onClick(View v) {
		// submitQuestionEvaluate
		Brasaria_OpService_Net.getInstance(Brasaria_OpService_Activity.mOpService_Activity).submitQuestionEvaluate
		(mQId,Integer.toString(mValuateStarsLevel),new Brasaria_OpServiceCallBack(){

			@Override
			public void Brasaria_Success(JSONObject result) {
				Logs.i("info", "submitQuestionEvaluate Success");
				closeQuestionDialog();
			}

			@Override
			public void Brasaria_Fail(JSONObject result) {
				Logs.i("info", "submitQuestionEvaluate fail");
				if(result!=null){
					try {
						// getString throws JSONException when "reset" is missing, so the toast is
						// skipped and only a stack trace is printed.
						String reset = result.getString("reset");
						if(reset != null){
							Brasaria_Toast.makeText(mContext, String.format(Brasaria_GetResId.GetString(Brasaria_OpService_Activity.mOpService_Activity, 
									"brasaria_service_netlink_error_message"), reset), Toast.LENGTH_SHORT);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// A failed submit still closes and reloads, just as success does.
				closeQuestionDialog();
			}
			
		});
		showLoading();
	}
	
	/**
	 * Unlike the add dialog, this one dismisses itself directly, and it also hides the reply
	 * dialog through Entry before the reload.
	 */
	private void closeQuestionDialog(){
		CloseLoading();
		dismiss();
		Brasaria_OpService_Entry.getInstance().hideReplyDialog();
		//do a reload of the webview 
		Brasaria_OpService_Entry.getInstance().reloadWebView(mReloadUrl);
	}
	
	private void showLoading(){
		Brasaria_Loading.show_Loading(mContext, Brasaria_GetResId.GetString(mContext, "brasaria_tip_loading"),false);
	}
	private void CloseLoading(){
		Brasaria_Loading.stop_Loading();
	}
}
