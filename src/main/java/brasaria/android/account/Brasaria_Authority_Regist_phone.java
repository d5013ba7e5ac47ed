/*
 * Builds a phone-number registration form as a LinearLayout and runs it through three steps that
 * share one main button. Tapping the code button checks for an 11-digit number and asks
 * Brasaria_LoginAuthority_Net for an SMS code. On success, the callback stores the returned phone
 * token, starts a 60-step resend countdown and sets the main button to verify the 6-digit code
 * typed into the password field. A successful verification makes UpdateUI switch the form to
 * password entry, and the main button then submits the registration with the stored token. Every
 * network result comes back through mLogin_Net_callback, which closes the loading dialog and
 * advances Regist_btn_type.
 */
package brasaria.android.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_GetResId;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.android.view.Brasaria_Loading;
import brasaria.android.view.Brasaria_Toast;
import brasaria.tools.android.logs.Logs;

@SuppressLint("ViewConstructor")
public class Brasaria_Authority_Regist_phone extends LinearLayout implements View.OnClickListener {


	private Context mContext;

	/**
	 * Receives the token, user info and password once a registration request succeeds.
	 */
	private Regist_Phone_callback mRegist_callback;

	private TextView mTitleTip;

	private TextView mPwdText;

	private ImageView mTitleTipImage;
	// 用户协议
	private TextView mAgreement_Tip;
	private ImageView mAgreement_img;
	private LinearLayout mAgreement_layout;
	/**
	 * Starts true, so the agreement counts as accepted until its row is tapped; onClick_Regist
	 * refuses to submit while it is false.
	 */
	private Boolean isAgreement = true;
	// 记住密码
	private RelativeLayout mRemember_layout;
	private ImageView mRemember_img;
	private Boolean isRemember = true;

	private EditText mAccount_edit;
	private EditText mPwd_edit;


	private Button mRegist_btn;
	//获取验证码的按钮
	private Button mButtonVerifynum;


	private final int Regist_btn_type_Verify = 1;
	private final int Regist_btn_type_Regist = 2;
	
	
	/**
	 * Picks what the main button does: Verify sends the entered code and Regist submits the
	 * account. The initial 0 matches neither, so the first tap switches the form straight to
	 * password entry.
	 */
	private int Regist_btn_type = 0;

	private ImageView mPwdImage;

	
	private String mAccount;
	private String mPwd;

	/**
	 * Set only by the code-request success callback, then passed to both the verify and register
	 * requests.
	 */
	private String Phone_Token;

	private Brasaria_LoginAuthority_Net mLoginAuthority_Net;
	
	public interface Regist_Phone_callback {

		public void Regist_Success(String token, JSONObject userinfo, boolean isremember, String pwd);
	}
	// 创建一个构造方法
	public Brasaria_Authority_Regist_phone(Context context, Regist_Phone_callback callback) {
		super(context);
		mContext = context;
		mRegist_callback = callback;
		// Field initializers have already run at this point, so mLogin_Net_callback, handler and
		// runnable exist when init hands the callback to the network helper.
		init();
	}

	public void init() {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root attaches the layout's children to this LinearLayout, so
		// view.findViewById searches the form itself; ids are resolved by resource name at run
		// time through Brasaria_GetResId.
		View view = inflater.inflate(Brasaria_GetResId.GetId(mContext,"brasaria_regist_phone_dialog", "layout"), this);
		mLoginAuthority_Net = new Brasaria_LoginAuthority_Net(mContext, mLogin_Net_callback);

		mAgreement_Tip = (TextView) view.findViewById(Brasaria_GetResId.GetId(mContext,"brasaria_regist_agreement_http", "id"));
		mAgreement_Tip.setOnClickListener(this);



		mAgreement_layout = (LinearLayout) view
				.findViewById(Brasaria_GetResId.GetId(mContext,"brasaria_regist_agreement_layout", "id"));
		mAgreement_layout.setOnClickListener(this);

		mRemember_layout = (RelativeLayout) view
				.findViewById(Brasaria_GetResId.GetId(mContext,"brasaria_regist_remember_layout",
						"id"));
		mRemember_layout.setOnClickListener(this);

		mAgreement_img = (ImageView) view
				.findViewById(Brasaria_GetResId.GetId(mContext,"brasaria_regist_agreement_box",
						"id"));

		mRemember_img = (ImageView) view
				.findViewById(Brasaria_GetResId.GetId(mContext,"brasaria_regist_remember_box",
						"id"));
		mRemember_img.setImageDrawable(mContext
				.getResources().getDrawable(
						isRemember ? Brasaria_GetResId.GetId(mContext,"brasaria_checkbox_on",
								"drawable") : Brasaria_GetResId.GetId(mContext,
								"brasaria_checkbox_off", "drawable")));

		
		mAccount_edit = (EditText) view.findViewById(Brasaria_GetResId.GetId(mContext,"brasaria_regist_editText",
				"id"));
		mAccount_edit.requestFocus();
		
		mPwd_edit = (EditText) view.findViewById(Brasaria_GetResId.GetId(mContext,"brasaria_regist_pwd_editText",
				"id"));
		// With "remember" on, the password stays visible.
		mPwd_edit.setInputType(isRemember ? InputType.TYPE_CLASS_TEXT
				: (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
		mPwd_edit.requestFocus();


		mRegist_btn = (Button) view.findViewById(Brasaria_GetResId.GetId(mContext,"brasaria_regist_btn", "id"));
		mRegist_btn.setOnClickListener(this);

		
		mPwdImage = (ImageView) view.findViewById(Brasaria_GetResId.GetId(mContext,"brasaria_regist_pwdimg", "id"));
		mPwdText = (TextView) view.findViewById(Brasaria_GetResId.GetId(mContext,"brasaria_regist_pwd", "id"));


		mTitleTip = (TextView) view.findViewById(Brasaria_GetResId.GetId(mContext,"brasaria_regist_phone_tip", "id"));
		mTitleTipImage = (ImageView) view.findViewById(Brasaria_GetResId.GetId(mContext,"brasaria_regist_phone_tip_image", "id"));

		
	
		mRegist_btn.setBackgroundDrawable(Brasaria_GetResId.GetDrawable(mContext, "brasaria_button_black_background"));

		
		mButtonVerifynum = (Button) view.findViewById(Brasaria_GetResId.GetId(mContext,"brasaria_get_verifynum", "id"));
		mButtonVerifynum.setOnClickListener(this);
	}




	@Override
	public void onClick(View v) {
		// The main button's action depends on Regist_btn_type, which the network callbacks advance
		// after each step succeeds.
		if (v == mRegist_btn) {
			if(Regist_btn_type == Regist_btn_type_Regist)
				onClick_Regist();
			else if(Regist_btn_type == Regist_btn_type_Verify)
			{
				onClick_Verify();
			}
			else
			{
				Regist_btn_type = Regist_btn_type_Regist;
				UpdateUI(Regist_btn_type);
			}
		} else if (v == mAgreement_layout) {
			isAgreement = !isAgreement; 
			mAgreement_img
					.setImageDrawable(
							mContext.getResources()
									.getDrawable(
											isAgreement ? Brasaria_GetResId.GetId(
													mContext,
													"brasaria_checkbox_on",
													"drawable")
													: Brasaria_GetResId.GetId(
															mContext,
															"brasaria_checkbox_off",
															"drawable")));
		}  else if (v == mRemember_layout) {
			// Toggling remember also switches the password field between plain and masked input,
			// the same rule init applies.
			isRemember = !isRemember;
			mPwd_edit.setInputType(isRemember ? InputType.TYPE_CLASS_TEXT
					: (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
			mRemember_img
					.setImageDrawable(
							mContext.getResources()
									.getDrawable(
											isRemember ? Brasaria_GetResId.GetId(
													mContext,
													"brasaria_checkbox_on",
													"drawable")
													: Brasaria_GetResId.GetId(
															mContext,
															"brasaria_checkbox_off",
															"drawable")));
		} else if (v == mAgreement_Tip) {
			//用户协议网页
			Brasaria_Authority_Webview mWebview = new Brasaria_Authority_Webview(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			// Opens the agreement page in a full-screen web dialog; the address is built from the
			// user URL held in Brasaria_Entry_Model's init data.
			mWebview.show_webview(Brasaria_Entry_Model.getInstance().netInitData.getUser_url()+"/sdk/toProtocol.do");

		}else if(v == mButtonVerifynum){
			// time is static, so its value is shared by every instance of this form. Any value
			// other than 60 means a countdown or the short lock after a failed request is running,
			// and the tap is ignored.
			if(time != 60){
				return;
			}
			String phonenumber =mAccount_edit.getText().toString();
			if(Brasaria_Statics.IsNull(phonenumber)){
				Brasaria_Toast.makeText(mContext, mContext.getString(Brasaria_GetResId.GetId(mContext, "brasaria_binging_phonenum_null", "string")), Toast.LENGTH_SHORT);
				return;
			}
			// The number must be exactly 11 characters that isNumeric accepts: "12345678901"
			// passes, while "1234567890" (10 digits) is rejected.
			if(!Brasaria_Statics.isNumeric(phonenumber) || phonenumber.length() != 11){
				Brasaria_Toast.makeText(mContext, mContext.getString(Brasaria_GetResId.GetId(mContext, "brasaria_binging_phonenum_error", "string")), Toast.LENGTH_SHORT);
				return;
			}
			Brasaria_Loading.show_Loading(mContext,  mContext.getString(Brasaria_GetResId.GetId(mContext, "brasaria_dialog_binding_sendcodeing", "string")),false);
			mLoginAuthority_Net.GetValidatedCodes("",phonenumber, Brasaria_LoginAuthority_Net.Regist_Phone_GETCODE);
			// The code button's background changes while a request or countdown is pending; the
			// countdown restores the orange one when it ends.
			mButtonVerifynum.setBackgroundDrawable(Brasaria_GetResId.GetDrawable(mContext, "brasaria_button_black_background"));

		}

	}
	

	/**
	 * Takes a string resource name, not the text itself; CloseLoading dismisses the same dialog.
	 */
	private void showLoading(String msg) {

		Brasaria_Loading.show_Loading(mContext,
				Brasaria_GetResId.GetString(mContext, msg), false);
	}

	private void CloseLoading() {

		Brasaria_Loading.stop_Loading();
	}

	private Brasaria_LoginAuthority_Net.Login_Net_callback mLogin_Net_callback = new Brasaria_LoginAuthority_Net.Login_Net_callback() {

		@Override
		public void LoginSuccess(int resultflag, String token,  JSONObject userinfo) {
			// Both callbacks close the loading dialog first, whichever request ended.
			CloseLoading();
			 if (resultflag == Brasaria_LoginAuthority_Net.LOGINFLAG_Regist) {
					// Forwards the password captured in onClick_Regist; the remember argument
					// passed here is the constant true.
					mRegist_callback.Regist_Success(token, userinfo, true,mPwd);	
				}  
			 else if(resultflag == Brasaria_LoginAuthority_Net.LOGINFLAG_ValidatedCodes){
				 // Starts the resend countdown. Its first tick comes at once, so a second tap is ignored.
				 handler.post(runnable);
				 // The stored token goes with the later verify and register requests, and the main
				 // button now routes to onClick_Verify.
				 Phone_Token = token;
				 Logs.i("info", " LOGINFLAG_ValidatedCodes  Phone_Token received");
				 Regist_btn_type = Regist_btn_type_Verify;
				 mRegist_btn.setBackgroundDrawable(Brasaria_GetResId.GetDrawable(mContext, "brasaria_button_green_background"));
			 }
			 else if(resultflag == Brasaria_LoginAuthority_Net.LOGINFLAG_Verify_PhoneCode){

				 // Once the code is verified, the password field is repurposed for the account
				 // password.
				 Regist_btn_type = Regist_btn_type_Regist;
				 UpdateUI(Regist_btn_type);
				 
			 }
		}

		@Override
		public void LoginFail(int resultflag, int errorcode, String ErrorMsg) {
			CloseLoading();
			// The incoming message is replaced by text looked up from the error code, so the
			// network layer's ErrorMsg is not shown.
			ErrorMsg = Brasaria_Statics
					.GetToast_Ucenter(mContext, errorcode);
			 if (resultflag == Brasaria_LoginAuthority_Net.LOGINFLAG_Regist) {
				 Brasaria_Toast.makeText(mContext , ErrorMsg, Toast.LENGTH_SHORT);	
			}  else if(resultflag == Brasaria_LoginAuthority_Net.LOGINFLAG_ValidatedCodes){
				 // Above 100 the code button is locked briefly. With time = 2, the first tick
				 // shows 2 and leaves 1, and the second shows 1 and leaves 0, so after about two
				 // seconds time is back to 60. Otherwise time stays 60 and the button is usable at
				 // once.
				 if(errorcode > 100){
					 	time = 2;
						 handler.postDelayed(runnable, 1000);
				 }

				 Brasaria_Toast.makeText(mContext , ErrorMsg, Toast.LENGTH_SHORT);
				 // Re-enables the number field after a failed code request.
				 mAccount_edit.setEnabled(true);
				 
			 }
			 else if(resultflag == Brasaria_LoginAuthority_Net.LOGINFLAG_Verify_PhoneCode){
				 Brasaria_Toast.makeText(mContext , ErrorMsg, Toast.LENGTH_SHORT);
				 
			 }
		}
	};

	private static int time = 60;
	/**
	 * Created without a looper argument, it binds to the looper of the thread that constructs this
	 * view, so countdown ticks run there and can update the buttons.
	 */
	private Handler handler = new Handler();

	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// Each tick shows the current value and then decrements it. From 60 the ticks show 60,
			// 59 … 1, one second apart. After showing 1, time is 0, so it resets to 60, restores
			// the send-code label and orange background, and stops reposting.
			String strTimer = String.format(Brasaria_GetResId.GetString(mContext, "brasaria_account_waitphonenum"), time--);
			mButtonVerifynum.setText(strTimer);
			if(time == 0){
				time = 60;
				handler.removeCallbacks(runnable);
				mButtonVerifynum.setText(Brasaria_GetResId.GetString(mContext, "brasaria_dialog_binding_sendcode"));
				mButtonVerifynum.setBackgroundDrawable(Brasaria_GetResId.GetDrawable(mContext, "brasaria_button_orange_background"));
			}else{
				handler.postDelayed(runnable, 1000);
			}
		}
		
	};

	/**
	 * Acts only for the Regist type; any other value leaves the form unchanged. It clears the
	 * password field, restores its label and hint, shows the remember and agreement rows, and
	 * hides the tip and the code button.
	 */
	private void UpdateUI(int Type) {
		if(Type == Regist_btn_type_Regist)
		{
             mPwdImage.setImageDrawable(Brasaria_GetResId.GetDrawable(mContext, "brasaria_login_input_pwdimag"));
			 mPwdText.setText(Brasaria_GetResId.GetString(mContext, "brasaria_dialog_pwd_string"));
			 mPwd_edit.setText("");
			 mPwd_edit.setHint(Brasaria_GetResId.GetString(mContext, "brasaria_dialog_pwd_hint_string"));

			 mRemember_layout.setVisibility(View.VISIBLE);
			 mTitleTip.setVisibility(View.GONE);
			 mTitleTipImage.setVisibility(View.GONE);
			 mAgreement_layout.setVisibility(View.VISIBLE);
			 mAgreement_Tip.setVisibility(View.VISIBLE);
			 mRegist_btn.setText(Brasaria_GetResId.GetString(mContext, "brasaria_dialog_regist_button"));
		     mButtonVerifynum.setVisibility(View.GONE);
		}
	}
	/**
	 * Checks run in order and stop at the first failure with a toast. They reject an empty
	 * account, an empty password, a password under 6 characters, spaces in either field, a
	 * password isAccount rejects, and multi-byte characters.
	 */
	private void onClick_Regist() {
		if (isAgreement) {
			mPwd = mPwd_edit.getText().toString();
			mAccount = mAccount_edit.getText().toString();

			if (Brasaria_Statics.IsNull(mAccount)) {
				Brasaria_Toast.makeText(
						mContext,
						Brasaria_GetResId.GetString(mContext, "brasaria_regist_tip_null_username"), Toast.LENGTH_SHORT);
				return;
			} else {

				if (Brasaria_Statics.IsNull(mPwd)) {
					Brasaria_Toast.makeText(mContext, Brasaria_GetResId.GetString(
							mContext, "brasaria_regist_tip_null_pwd"), Toast.LENGTH_SHORT);
					return;
				} else {
					if (mPwd.length() < 6) {
						Brasaria_Toast.makeText(
								mContext,
								Brasaria_GetResId.GetString(mContext,
										"brasaria_regist_tip_pwd_error"), Toast.LENGTH_SHORT);
						return;
					}
				}
			}
			if (Brasaria_Statics.isSpaces(mAccount)) {
				Brasaria_Toast.makeText(
						mContext,
						Brasaria_GetResId.GetString(mContext,
								"brasaria_regist_tip_username_spaces"), Toast.LENGTH_SHORT);
				return;
			}
			if (Brasaria_Statics.isSpaces(mPwd)) {
				Brasaria_Toast.makeText(mContext,
						Brasaria_GetResId.GetString(mContext, "brasaria_regist_tip_pwd_spaces"), Toast.LENGTH_SHORT);
				return;
			}
			if (!Brasaria_Statics.isAccount(mPwd)) {
				Brasaria_Toast.makeText(
						mContext,
						Brasaria_GetResId.GetString(mContext,
								"brasaria_regist_tip_pwd_formaterror"), Toast.LENGTH_SHORT);
				return;
			}
			// A string's length equals its default-charset byte count only when every character
			// encodes to one byte. With Android's UTF-8 default, "ab中" has length 3 but 5 bytes
			// and is rejected.
			if (mPwd.length() != mPwd.getBytes().length || mAccount.length() != mAccount.getBytes().length) {
				Brasaria_Toast.makeText(
						mContext,
						Brasaria_GetResId.GetString(mContext,
								"brasaria_tip_account_notchinese_error"), Toast.LENGTH_SHORT);
				return;
			}
			//调用注册方法
			showLoading("brasaria_net_Regist_loading");
			// The reply arrives in mLogin_Net_callback with the LOGINFLAG_Regist flag.
			mLoginAuthority_Net.Regist(Phone_Token, mAccount,mPwd, "");
		} else {
			
			Brasaria_Toast.makeText(
					mContext,
					mContext.getString(Brasaria_GetResId.GetId(mContext, "brasaria_dialog_regist_readagreement", "string")), Toast.LENGTH_SHORT);
		}
		
	}

	/**
	 * The SMS code is read from the password field, which holds it until UpdateUI repurposes that
	 * field.
	 */
	private void onClick_Verify(){

		String phonenumber =mAccount_edit.getText().toString();
		String Verifynum = mPwd_edit.getText().toString();

		if(Brasaria_Statics.IsNull(phonenumber)){
			Brasaria_Toast.makeText(mContext, mContext.getString(Brasaria_GetResId.GetId(mContext, "brasaria_binging_phonenum_null", "string")), Toast.LENGTH_SHORT);
			return;
		}
		if(Brasaria_Statics.IsNull(Verifynum)){
			Brasaria_Toast.makeText(mContext, mContext.getString(Brasaria_GetResId.GetId(mContext, "brasaria_binging_verify_null", "string")), Toast.LENGTH_SHORT);
			return;
		}
		// The code must be exactly six characters that isNumeric accepts: "123456" passes, "12345"
		// does not.
		if(!Brasaria_Statics.isNumeric(Verifynum) || Verifynum.length() != 6){
			Brasaria_Toast.makeText(mContext, mContext.getString(Brasaria_GetResId.GetId(mContext, "brasaria_binging_verify_error", "string")), Toast.LENGTH_SHORT);
			return;
		}
		showLoading("brasaria_dialog_regist_phone_verifying");
		// The reply arrives with the LOGINFLAG_Verify_PhoneCode flag; success moves the form to
		// password entry.
		mLoginAuthority_Net.Verify_PhoneCode(Phone_Token, phonenumber,Verifynum,Brasaria_LoginAuthority_Net.Regist_Phone_GETCODE);
	}

	
	

}
