/*
 * Builds the follow-up reply dialog, checks that it has text or at least one image, and sends it
 * in two steps. The text is Base64-encoded and submitted with the image count. Then, if any images
 * are held, they are uploaded under the qId, childId and index that the server returns. The
 * screenshot rows only mirror the image list kept in Brasaria_OpService_Update_Image, so each add
 * or delete re-reads that count before changing which rows are visible. Success and failure both
 * end in closeAddQuestionDialog and a reload of mReloadUrl.
 */
package brasaria.android.opservice;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import brasaria.android.callback.Brasaria_OpServiceCallBack;
import brasaria.android.pay.Brasaria_GetResId;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.android.view.Brasaria_Loading;
import brasaria.android.view.Brasaria_Toast;
import org.apache.commons.codec.binary.Base64;
import brasaria.tools.android.logs.Logs;

/**
 * Dialog for adding a follow-up to question mQId: free text plus up to two screenshots, which are
 * held in the shared Brasaria_OpService_Update_Image singleton rather than in this dialog. Every
 * way out of the dialog clears that image data, and mReloadUrl is reloaded after a submit.
 */
public class Brasaria_OpService_Question_Reply_Add extends Dialog implements View.OnClickListener{
	private static final String Log_Tag = "Question_Add ==>";
	private Context mContext;
	private ImageView mCloseDialog;
	private Button mUpdate_Image_btn;
	private Button mSubmit_Question_btn;
	private EditText mDescribeText;
	private String mQId;
	private String mReloadUrl;
	
	/**
	 * Holds the Base64 form of the typed text; it is set in submitAddQuestion and read in
	 * doSubmitAddQuestion.
	 */
	private String mQuestionDescribe;
	/**
	 * mAddedQId, mChildId and mIndex come from the submit reply and tell the image upload where to
	 * attach; all three are "" if the reply lacks any of them.
	 */
	private String mAddedQId;
	private String mChildId;
	private String mIndex;
	private LinearLayout mUpImageLayout1;
	private LinearLayout mUpImageLayout2;
	private LinearLayout mScreenshotLayout;
	private ImageView mDelImageView1;
	private ImageView mDelImageView2;
	private ImageView mUpImageIcon1;
	private ImageView mUpImageIcon2;
	public Brasaria_OpService_Question_Reply_Add(Context context ,int theme,String qid ,String reloadUrl){
		super(context,theme);
		mContext = context;
		mQId = qid;
		mReloadUrl = reloadUrl;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logs.i("info", Log_Tag+"onCreate");
		
		setContentView(Brasaria_GetResId.GetId(mContext, "brasaria_service_reply_add_question", "layout"));
		setCanceledOnTouchOutside(true);
		mCloseDialog = (ImageView) findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_service_add_question_close", "id"));
		mUpdate_Image_btn = (Button) findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_add_question_up_screenshot_btn", "id"));
		mSubmit_Question_btn = (Button) findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_add_question_submit_btn", "id"));
		mDescribeText = (EditText) findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_service_add_question_edittext", "id"));
		mUpImageLayout1 = (LinearLayout)findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_reply_upimage_layout1", "id"));
		mUpImageLayout2 = (LinearLayout)findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_reply_upimage_layout2", "id"));
		mScreenshotLayout = (LinearLayout)findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_add_question_up_screenshot_layout", "id"));
		mDelImageView1 = (ImageView)findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_reply_del_image1_title", "id"));
		mDelImageView2 = (ImageView)findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_reply_del_image2_title", "id"));
		mUpImageIcon1 =  (ImageView)findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_reply_image1_icon", "id"));
		mUpImageIcon2 =  (ImageView)findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_reply_image2_icon", "id"));
		

		mCloseDialog.setOnClickListener(this);
		mUpdate_Image_btn.setOnClickListener(this);
		mSubmit_Question_btn.setOnClickListener(this);
		mDelImageView1.setOnClickListener(this);
		mDelImageView2.setOnClickListener(this);
		mUpImageIcon1.setOnClickListener(this);
		mUpImageIcon2.setOnClickListener(this);
		// Clearing here means leftover images held by the shared singleton cannot show up in this
		// dialog's count or get uploaded with this reply.
		Brasaria_OpService_Update_Image.getInstance().clearImageData();
	}


	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is acted on only at key-up, and the down and repeat events are consumed below, so
		// the Dialog's own back handling never runs; closing goes through Entry and also clears
		// the images. Menu and Search are swallowed in both phases, and every other key falls
		// through to super.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
				Brasaria_OpService_Entry.getInstance().hideAddDialog();
				Brasaria_OpService_Update_Image.getInstance().clearImageData();
				return true;
			}else if(event.getKeyCode() == KeyEvent.KEYCODE_MENU){
				return true;
			}else if(event.getKeyCode() == KeyEvent.KEYCODE_SEARCH){
				return true;
			}
		}else if(event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.ACTION_MULTIPLE){
			if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
				return true;
			}else if(event.getKeyCode() == KeyEvent.KEYCODE_MENU){
				return true;
			}else if(event.getKeyCode() == KeyEvent.KEYCODE_SEARCH){
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public void onClick(View v) {
		if(v == mCloseDialog){
			Brasaria_OpService_Entry.getInstance().hideAddDialog();
			Brasaria_OpService_Update_Image.getInstance().clearImageData();
		}else if(v == mUpdate_Image_btn){
			Brasaria_OpService_Update_Image.getInstance().updateGameImage(new Brasaria_OpServiceCallBack(){

				@Override
				public void Brasaria_Success(JSONObject result) {
					// The new image is the last one, so the count picks its slot: with one image
					// it goes in row 1 from index 0, and with two it goes in row 2 from index 1.
					// Any other count changes no row.
					int count = Brasaria_OpService_Update_Image.getInstance().getUpdateImageCount();
					if(count > 0){
						mScreenshotLayout.setVisibility(View.VISIBLE);
					}
					if(count == 1){
						mUpImageLayout1.setVisibility(View.VISIBLE);
						Brasaria_OpService_Update_Image.getInstance().displayLargeImage(mUpImageIcon1, 
								0, 32);
					}else if(count == 2){
						mUpImageLayout2.setVisibility(View.VISIBLE);
						Brasaria_OpService_Update_Image.getInstance().displayLargeImage(mUpImageIcon2, 
								1, 32);
					}
				}

				@Override
				public void Brasaria_Fail(JSONObject result) {
					// A failure with a null result shows nothing.
					if(result!=null){
						Brasaria_Toast.makeText(mContext, Brasaria_GetResId.GetString(mContext, 
								"brasaria_service_update_error_message"), 
								Toast.LENGTH_SHORT);
					}
				}
				
			});
		}else if(v == mSubmit_Question_btn){
			submitAddQuestion();
		}else if(v == mDelImageView1){
			// Deleting index 0 shifts the second image, if any, down to index 0. For example, with
			// images A and B, deleting A leaves a count of 1, so B is redrawn in row 1 and row 2
			// is hidden. With no image left, the whole screenshot area is hidden.
			Brasaria_OpService_Update_Image.getInstance().delUpdateImgName(0);
			int count = Brasaria_OpService_Update_Image.getInstance().getUpdateImageCount();
			if(count == 1){
				mUpImageLayout1.setVisibility(View.VISIBLE);
				Brasaria_OpService_Update_Image.getInstance().displayLargeImage(mUpImageIcon1, 0, 64);
				mUpImageLayout2.setVisibility(View.GONE);
			}else {
				mUpImageLayout1.setVisibility(View.GONE);
				mUpImageLayout2.setVisibility(View.GONE);
				mScreenshotLayout.setVisibility(View.GONE);
			}
		}else if (v == mDelImageView2){
			// With one image left it sits at index 0, so that index is removed; otherwise row 2
			// holds index 1.
			int count = Brasaria_OpService_Update_Image.getInstance().getUpdateImageCount();
			if(count == 1){
				Brasaria_OpService_Update_Image.getInstance().delUpdateImgName(0);
			}else{
				Brasaria_OpService_Update_Image.getInstance().delUpdateImgName(1);
			}
			mUpImageLayout2.setVisibility(View.GONE);
		}else if(v == mUpImageIcon1){
			// The large-image dialog is built on the static activity and not on mContext; the last
			// argument is the image index to show.
			Brasaria_OpService_Display_Large_Image mDispPopWin = new Brasaria_OpService_Display_Large_Image(Brasaria_OpService_Activity.mOpService_Activity,
					Brasaria_GetResId.GetId(Brasaria_OpService_Activity.mOpService_Activity,"brasaria_service_question_style", "style"),0);
			mDispPopWin.show();
		}else if(v == mUpImageIcon2){
			// As in the delete case, a count of 1 means row 2's image is at index 0, not index 1.
			int count = Brasaria_OpService_Update_Image.getInstance().getUpdateImageCount();
			if(count == 1){
				Brasaria_OpService_Display_Large_Image mDispPopWin = new Brasaria_OpService_Display_Large_Image(Brasaria_OpService_Activity.mOpService_Activity,
						Brasaria_GetResId.GetId(Brasaria_OpService_Activity.mOpService_Activity,"brasaria_service_question_style", "style"),0);
				mDispPopWin.show();
			}else{
				Brasaria_OpService_Display_Large_Image mDispPopWin = new Brasaria_OpService_Display_Large_Image(Brasaria_OpService_Activity.mOpService_Activity,
						Brasaria_GetResId.GetId(Brasaria_OpService_Activity.mOpService_Activity,"brasaria_service_question_style", "style"),1);
				mDispPopWin.show();
			}
		}
	}
	
	private void submitAddQuestion(){
		// getBytes uses the platform default charset, and the text travels as Base64.
		String describeDetail =  new String(Base64.encodeBase64(mDescribeText.getText().toString().getBytes()));
		// Removes any line breaks so that the encoded value goes as one unbroken line.
		describeDetail = describeDetail.replaceAll("\r|\n", "");
		mQuestionDescribe = describeDetail;
		// The submit is refused only when both the encoded text is null or empty, as judged by
		// IsNull, and no image is held; either one alone is enough to send.
		if(Brasaria_Statics.IsNull(mQuestionDescribe) && Brasaria_OpService_Update_Image.getInstance().getUpdateImageCount() == 0){
			Brasaria_Toast.makeText(mContext, Brasaria_GetResId.GetString(mContext, 
					"brasaria_service_add_formaterror"), 
					Toast.LENGTH_SHORT);
		}else{
			doSubmitAddQuestion();
		}
	}
	
	private void doSubmitAddQuestion(){
		// The server is told how many images to expect as a decimal string, such as "2".
		String imageNum =  Integer.toString(Brasaria_OpService_Update_Image.getInstance().getUpdateImageCount());
		Brasaria_OpService_Net.getInstance(mContext).toSubmitAddQuestion(mQId ,mQuestionDescribe ,
				imageNum, new Brasaria_OpServiceCallBack(){
			@Override
			public void Brasaria_Success(JSONObject result) {
				Logs.i("info", "toSubmitQuestion success");
				// If getString throws for any of the three keys, all three are reset to "",
				// including any already read.
				try {
					mAddedQId = result.getString("qId");
					mChildId = result.getString("childId");
					mIndex = result.getString("index");
				}catch (Exception e) {
					mAddedQId = "";
					mChildId = "";
					mIndex = "";
				}
				// The upload start, the close and the reload run on the activity's UI thread
				// because this callback's thread is not shown to be the UI thread.
				Brasaria_OpService_Activity.mOpService_Activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Logs.i("info", "doSubmitAddQuestion qid ="+mAddedQId+" childId ="+mChildId+" index ="+mIndex);
						if(Brasaria_OpService_Update_Image.getInstance().getUpdateImageCount() > 0){
							// The upload is only started here; the dialog closes and the page
							// reloads at once without waiting for it, so an upload failure can
							// only show a toast afterwards.
							Brasaria_OpService_Net.getInstance(mContext).toUpdateImage(mAddedQId, mChildId, mIndex, 
									new Brasaria_OpServiceCallBack(){
								@Override
								public void Brasaria_Success(JSONObject result) {
									Logs.i("info", "postImageFile Brasaria_Success");
								}
								@Override
								public void Brasaria_Fail(JSONObject result) {
									Logs.i("info", "postImageFile Brasaria_Fail");
									if(result!=null){
										try {
											// getString throws JSONException when "reset" is
											// absent, so no toast appears in that case; the value
											// fills the placeholder in the error string.
											String reset = result.getString("reset");
											if(reset != null){
												Brasaria_Toast.makeText(mContext, String.format(Brasaria_GetResId.GetString(Brasaria_OpService_Activity.mOpService_Activity, 
														"brasaria_service_netlink_error_message"), reset), Toast.LENGTH_SHORT);
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
							});
							closeAddQuestionDialog();
							Brasaria_OpService_Entry.getInstance().reloadWebView(mReloadUrl);
						}else{
							closeAddQuestionDialog();
							//重新加载url
							Brasaria_OpService_Entry.getInstance().reloadWebView(mReloadUrl);
						}
					}
				});
				// This toast is raised from the callback thread, outside the runnable, and may
				// show before the dialog closes.
				Brasaria_Toast.makeText(mContext, Brasaria_GetResId.GetString(Brasaria_OpService_Activity.mOpService_Activity, 
						"brasaria_service_question_submit_msg"), Toast.LENGTH_LONG);
			}

			@Override
			public void Brasaria_Fail(JSONObject result) {
				Logs.i("info", "toSubmitQuestion fail");
				if(result!=null){
					try {
						// The "reset" value is formatted into the network error message; if it is
						// missing, only a stack trace is printed.
						String reset = result.getString("reset");
						if(reset != null){
							Brasaria_Toast.makeText(mContext, String.format(Brasaria_GetResId.GetString(Brasaria_OpService_Activity.mOpService_Activity, 
									"brasaria_service_netlink_error_message"), reset), Toast.LENGTH_SHORT);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// A failed submit still closes the dialogs and reloads, so the user sees the page
				// state again.
				closeAddQuestionDialog();
				//重新加载url
				Brasaria_OpService_Entry.getInstance().reloadWebView(mReloadUrl);
			}
			
		});
		// The spinner is shown after the request call returns, and closeAddQuestionDialog stops it
		// on either outcome.
		showLoading();
	}
	
	private void closeAddQuestionDialog(){
		// The order matters: stop the spinner, drop the shared images so the next dialog starts
		// empty, then hide both the add and reply dialogs through Entry.
		CloseLoading();
		Brasaria_OpService_Update_Image.getInstance().clearImageData();
		Brasaria_OpService_Entry.getInstance().hideAddDialog();
		Brasaria_OpService_Entry.getInstance().hideReplyDialog();
	}
	
	private void showLoading(){
		Brasaria_Loading.show_Loading(mContext, Brasaria_GetResId.GetString(mContext, "brasaria_tip_loading"),false);
	}
	private void CloseLoading(){
		Brasaria_Loading.stop_Loading();
	}
}
