/*
 * Offers the same registration form as an embeddable LinearLayout instead of a dialog. init
 * inflates the layout into this view, wires the agreement, remember and register controls, and
 * creates the network helper. Pressing register checks the input in order and calls
 * Brasaria_LoginAuthority_Net.Regist while a loading indicator is shown. Nothing is stored here on
 * success. Instead, the token, the response JSON, a remember value and the password go to the
 * Regist_callback supplied at construction.
 */
package brasaria.android.account;

import android.annotation.SuppressLint;
import android.content.Context;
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

/**
 * The only constructor takes a callback rather than the standard (Context, AttributeSet) pair, so
 * this view can be created only in code, not inflated from XML.
 */
@SuppressLint("ViewConstructor")
public class Brasaria_Authority_Regist extends LinearLayout implements
		android.view.View.OnClickListener
{
	private Context mContext;
	/**
	 * Called without a null check on success, so callers must pass a non-null callback.
	 */
	private Regist_callback mRegist_callback;
	private Boolean isRemember = true;
	private Boolean isAgreement = true;
	
	private TextView mAgreement_Tip;
	private LinearLayout mAgreement_layout;
	private RelativeLayout mRemember_layout;
	
	private ImageView mAgreement_img, mRemember_img;
	
	private EditText mAccount_edit, mPwd_edit;
	private Button mRegist_btn;
	private String mAccount, mPwd;
	private Brasaria_LoginAuthority_Net mLoginAuthority_Net;

	public Brasaria_Authority_Regist(Context context,Regist_callback callback)
	{
		super(context);
		mContext= context;
		mRegist_callback = callback;
		// init runs inside the constructor, so every widget is wired before the view is added to a
		// parent.
		init();
	}
	
	
	
	public void init()
	{
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as the root attaches the inflated layout as a child and returns the root,
		// so v is this view itself.
		View v = inflater.inflate(Brasaria_GetResId.GetId(mContext,
				"brasaria_regist_dialog", "layout"), this);
		
		// mLogin_Net_callback is a field initialiser, which runs before the constructor body, so
		// it is already set when init uses it.
		mLoginAuthority_Net = new Brasaria_LoginAuthority_Net(mContext,mLogin_Net_callback);
		
		mAgreement_Tip = (TextView)v.findViewById(Brasaria_GetResId.GetId
				(mContext, "brasaria_regist_agreement_http", "id"));
		mAgreement_Tip.setOnClickListener(this);
		mAgreement_layout = (LinearLayout) v.findViewById(Brasaria_GetResId.GetId(
				mContext, "brasaria_regist_agreement_layout", "id"));
		mAgreement_layout.setOnClickListener(this);
		
		mRemember_layout = (RelativeLayout) v.findViewById(Brasaria_GetResId.GetId(
				mContext, "brasaria_regist_remember_layout", "id"));
		mRemember_layout.setOnClickListener(this);
		
		mAgreement_img = (ImageView)v.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_regist_agreement_box", "id"));
		
		mRemember_img = (ImageView)v.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_regist_remember_box", "id"));
		
		mRemember_img.setImageDrawable(mContext.getResources().getDrawable
				(isRemember?Brasaria_GetResId.GetId(mContext, "brasaria_checkbox_on", "drawable")
						:Brasaria_GetResId.GetId(mContext, "brasaria_checkbox_off", "drawable")));
		
		mAccount_edit = (EditText)v.findViewById(Brasaria_GetResId.GetId(mContext,"brasaria_regist_editText","id"));
		mAccount_edit.requestFocus();
		
		mPwd_edit = (EditText)v.findViewById(Brasaria_GetResId.GetId(mContext,"brasaria_regist_pwd_editText","id"));
		// With isRemember true the password shows in clear text. The same expression runs again on
		// every remember toggle.
		mPwd_edit.setInputType(isRemember?InputType.TYPE_CLASS_TEXT
				:(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD));
		// This request comes after the account field's request, so focus ends on the password
		// field.
		mPwd_edit.requestFocus();
		
		mRegist_btn = (Button)v.findViewById(Brasaria_GetResId.GetId(mContext,"brasaria_regist_btn","id"));
		mRegist_btn.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v)
	{
		
		// The checks stop at the first failure with one toast. Their order differs from the dialog
		// form: account spaces are checked before length, the non-ASCII check comes before the
		// password checks, and there is no email branch, so every account must pass isAccount.
		if(v==mRegist_btn){
			if(isAgreement)
			{
				mPwd = mPwd_edit.getText().toString();
				mAccount = mAccount_edit.getText().toString();
				
				if(Brasaria_Statics.IsNull(mAccount))
				{
					Brasaria_Toast
							.makeText(
									mContext,
									Brasaria_GetResId.GetString(mContext,
											"brasaria_regist_tip_null_username"),
									Toast.LENGTH_SHORT);
					return;
				}
				if(Brasaria_Statics.isSpaces(mAccount)){
					Brasaria_Toast
							.makeText(
									mContext,
									Brasaria_GetResId.GetString(mContext,
											"brasaria_regist_tip_username_spaces"),
									Toast.LENGTH_SHORT);
					return;
				}
				// Counts UTF-16 chars. For example, "abc12" (5) is rejected and "abc123" (6)
				// passes.
				if (mAccount.length() < 6)
				{
					Brasaria_Toast
							.makeText(
									mContext,
									Brasaria_GetResId.GetString(mContext,
											"brasaria_regist_tip_username_error"),
									Toast.LENGTH_SHORT);
					return;
				}
				if(!Brasaria_Statics.isAccount(mAccount)){
					Brasaria_Toast
							.makeText(
									mContext,
									Brasaria_GetResId.GetString(mContext,
											"brasaria_regist_tip_username_formaterror"),
									Toast.LENGTH_SHORT);
					return;
				}
				// getBytes uses the platform default charset, which is UTF-8 on Android. So
				// "abc123中" has length 7 but 9 bytes and is rejected as non-ASCII.
				if(mPwd.length() != mPwd.getBytes().length
						|| mAccount.length() != mAccount.getBytes().length) {
					Brasaria_Toast.makeText(mContext,
							Brasaria_GetResId.GetString(mContext, "brasaria_tip_account_notchinese_error"),
							Toast.LENGTH_SHORT);
					return ;
				}
				
				if (Brasaria_Statics.IsNull(mPwd))
				{
					Brasaria_Toast
							.makeText(
									mContext,
									Brasaria_GetResId.GetString(mContext,
											"brasaria_regist_tip_null_pwd"),
									Toast.LENGTH_SHORT);
					return;
				}
				if (mPwd.length() < 6)
				{
					Brasaria_Toast
							.makeText(
									mContext,
									Brasaria_GetResId.GetString(mContext,
											"brasaria_regist_tip_pwd_error"),
									Toast.LENGTH_SHORT);
					return;
				}
				if (Brasaria_Statics.isSpaces(mPwd))
				{
					Brasaria_Toast
							.makeText(
									mContext,
									Brasaria_GetResId.GetString(mContext,
											"brasaria_regist_tip_pwd_spaces"),
									Toast.LENGTH_SHORT);
					return;
				}
				// The password must satisfy the same isAccount rule as the account.
				if(!Brasaria_Statics.isAccount(mPwd)){
					Brasaria_Toast
							.makeText(
									mContext,
									Brasaria_GetResId.GetString(mContext,
											"brasaria_regist_tip_pwd_formaterror"),
									Toast.LENGTH_SHORT);
					return;
				}
				showLoading();
				// The result comes back through mLogin_Net_callback, which closes the loading
				// indicator shown just above.
				mLoginAuthority_Net.Regist("", mAccount, mPwd, "");
				
			}else
			{
				Brasaria_Toast.makeText
				(mContext, 
						mContext.getString(Brasaria_GetResId.GetId(mContext, "brasaria_dialog_regist_readagreement", "string")),
						Toast.LENGTH_SHORT);
			}
		}else if(v == mAgreement_layout)
		{
			isAgreement = !isAgreement;
			mAgreement_img.setImageDrawable(mContext.getResources().getDrawable
					(isAgreement?Brasaria_GetResId.GetId(mContext, "brasaria_checkbox_on", "drawable")
							:Brasaria_GetResId.GetId(mContext, "brasaria_checkbox_off", "drawable")));
		}else if(v == mRemember_layout){
			// Flipping remember also switches the password between clear and hidden input.
			isRemember = !isRemember;
			mPwd_edit.setInputType(isRemember?InputType.TYPE_CLASS_TEXT
					:(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD));
			mRemember_img.setImageDrawable(mContext.getResources().getDrawable
					(isRemember?Brasaria_GetResId.GetId(mContext, "brasaria_checkbox_on", "drawable")
							:Brasaria_GetResId.GetId(mContext, "brasaria_checkbox_off", "drawable")));
			
		}else if(v == mAgreement_Tip){
			Brasaria_Authority_Webview mWebview = new Brasaria_Authority_Webview
					(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			// The agreement URL is the user_url from Entry_Model's netInitData with a fixed path
			// appended, so netInitData must be set before this tap.
			mWebview.show_webview(Brasaria_Entry_Model.getInstance().netInitData.getUser_url()+"/sdk/toProtocol.do");
		}
	}
	
	private void showLoading()
	{
		Brasaria_Loading.show_Loading(mContext, Brasaria_GetResId.GetString(
				mContext, "brasaria_net_Regist_loading"), false);
	}

	private void CloseLoading()
	{
		Brasaria_Loading.stop_Loading();
	}
	
	/**
	 * Both branches close the loading indicator first, whatever the flag. Only registration
	 * results are acted on after that.
	 */
	private Brasaria_LoginAuthority_Net.Login_Net_callback mLogin_Net_callback = new Brasaria_LoginAuthority_Net.Login_Net_callback()
	{

		@Override
		public void LoginSuccess(int flag, String token, JSONObject userinfo)
		{
			CloseLoading();
			if(flag == Brasaria_LoginAuthority_Net.LOGINFLAG_Regist){
				// The remember argument is the constant true rather than isRemember. mPwd is the
				// password captured on the last register press.
				mRegist_callback.Regist_Success(token, userinfo,true,mPwd);
			}
		}
		
		@Override
		public void LoginFail(int flag, int code, String msg)
		{
			CloseLoading();
			// Failure shows a toast built from the code, and the view stays in place so the user
			// can retry.
			if(flag == Brasaria_LoginAuthority_Net.LOGINFLAG_Regist){
				String ErrorMsg = Brasaria_Statics.GetToast_Ucenter(mContext, code);
				Brasaria_Toast.makeText(mContext,ErrorMsg,Toast.LENGTH_SHORT);
			}
		}
	};
	
	
	/**
	 * Implemented by whoever owns this view. It is called only after a successful registration,
	 * with the server token, the whole response JSON and the submitted password.
	 */
	public interface Regist_callback{
		public void Regist_Success(String token, JSONObject userinfo,
				boolean isremember, String pwd);
	}
}
