/*
 * A LinearLayout login form. It signs in with an account and password, starts a quick guest
 * registration, toggles remember-password, opens a forgot-password web page and offers a drop-down
 * of stored accounts. Both network paths go through one Brasaria_LoginAuthority_Net, whose
 * callback closes the loading dialog and then either forwards the token, user info, remember
 * choice and typed password to Login_callback or shows the mapped error. Stored users pre-fill the
 * fields at construction, and the pull-list callback overwrites them when an entry is picked.
 */
package brasaria.android.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import brasaria.android.info.Brasaria_UserInfo;
import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_GetResId;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.android.view.Brasaria_Loading;
import brasaria.android.view.Brasaria_Toast;
import brasaria.tools.android.logs.Logs;

@SuppressLint("ViewConstructor")
public class Brasaria_Authority_Login extends LinearLayout implements View.OnClickListener {

	private Context mContext;
	private View BaseView;

	private Button mQuick_login_btn; // 快速登录按钮
	private Button mLogin_btn; // 登录按钮
	private EditText mAccount_edit;
	private EditText mPwd_edit;
	private RelativeLayout mRemember_layout; // 记住用户密码
	private RelativeLayout mFindpwd_layout; // 忘记密码
	private ImageView mRememberBox;
	private ImageView mPullImag; // 下拉列表

	/**
	 * Starts checked and is flipped by each tap on the remember row; its value at the moment the
	 * network answers is what Login_Success receives.
	 */
	private Boolean isRemember = true;

	private Login_callback mLogin_callback;

	private String mAccount; // 用户账号
	/**
	 * Set only by Login_auth, so a quick registration passes the password from the last login
	 * attempt, or null if there was none.
	 */
	private String mPwd; // 用户密码

	private Brasaria_LoginAuthority_Net mLoginAuthority_Net;
	
	
	private Brasaria_Authority_Webview mWebview;

	public Brasaria_Authority_Login(Context context, Login_callback callback) {
		super(context);
		mContext = context;
		mLogin_callback = callback;
		init();
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		BaseView = inflater.inflate(Brasaria_GetResId.GetId(mContext, "brasaria_login_dialog", "layout"), this);
		mLoginAuthority_Net = new Brasaria_LoginAuthority_Net(mContext, mLogin_Net_callback);
		mAccount_edit = (EditText) BaseView.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_login_editText", "id"));
		mAccount_edit.requestFocus();
		mPwd_edit = (EditText) BaseView.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_login_pwd_editText", "id"));
		// Focus is requested twice; the password field, asked last, ends up with it.
		mPwd_edit.requestFocus();
		mQuick_login_btn = (Button) BaseView.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_login_quick_btn", "id"));
		mLogin_btn = (Button) BaseView.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_login_btn", "id"));

		mRemember_layout = (RelativeLayout) BaseView.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_login_remember_layout", "id"));
		mFindpwd_layout = (RelativeLayout) BaseView.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_login_findpwd_layout", "id"));

		mRememberBox = (ImageView) BaseView.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_login_remember_box", "id"));
		mPullImag = (ImageView) BaseView.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_login_input_pull", "id"));

		mQuick_login_btn.setOnClickListener(this); // 随机账号登录
		mLogin_btn.setOnClickListener(this); // 登录账号
		mRemember_layout.setOnClickListener(this);
		mFindpwd_layout.setOnClickListener(this);
		mPullImag.setOnClickListener(this);
		
		mWebview = new Brasaria_Authority_Webview(mContext,android.R.style.Theme_Black_NoTitleBar_Fullscreen);

		// *** 设置记住密码勾选状态 ***
		mRememberBox.setImageDrawable(mContext.getResources().getDrawable(isRemember ? Brasaria_GetResId.GetId(mContext, "brasaria_checkbox_on", "drawable")
				: Brasaria_GetResId.GetId(mContext, "brasaria_checkbox_off", "drawable")));
		// The first stored user pre-fills the account field; its password is filled in only when
		// its login flag is 1.
		List<Brasaria_UserInfo> mUserList = Brasaria_UserInfo.getUserInfoList(mContext, false, true);
		/**** 获得上次登录的记录 ***/
		if(mUserList != null && mUserList.size() > 0){
			Brasaria_UserInfo mUserInfo = mUserList.get(0);
			mAccount_edit.setText(mUserInfo.getUserName());
			if(mUserInfo.getUserLoginFlag() == 1){
				mPwd_edit.setText(mUserInfo.getUserPwd());
			}
		}
	}

	/*** 设置账号密码信息 ***/
	public void setUserName_Pwd(String name,String pwd){
		if(!Brasaria_Statics.IsNull(name)){
			mAccount_edit.setText(name);
		}
		if(!Brasaria_Statics.IsNull(pwd)){
			mPwd_edit.setText(pwd);
		}
	}
	
	/*** 游客快速登录 ***/
	public void Login_TouristQuick() {
		Logs.i("info", "Login_Quick ++++++++++");
		showLoading();
		mLoginAuthority_Net.RegistQuick("");
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		if (v == mQuick_login_btn) {
			showLoading();
			mLoginAuthority_Net.RegistQuick("");
		} else if (v == mLogin_btn) {
			Login_auth();
		} 
		else if(v == mRemember_layout){
			isRemember = !isRemember;
			mRememberBox.setImageDrawable(mContext.getResources().getDrawable(isRemember ? Brasaria_GetResId.GetId(mContext,"brasaria_checkbox_on", "drawable") : Brasaria_GetResId.GetId(mContext, "brasaria_checkbox_off", "drawable")));
		}else if (v == mFindpwd_layout) {
			mAccount = mAccount_edit.getText().toString();
			// Rejects accounts whose byte count in the platform's default charset, UTF-8 on
			// Android, differs from their char count, which catches any non-ASCII character: "ab中"
			// is 3 chars but 5 bytes.
			if(mAccount.length() != mAccount.getBytes().length){
			    Brasaria_Toast.makeText(mContext, Brasaria_GetResId.GetString(mContext, "brasaria_tip_account_notchinese_error"), Toast.LENGTH_SHORT);
				return;
			}
			// The account is Base64-encoded, wrapped as a uname field in a JSON object,
			// URI-encoded and passed as the jsonStr query parameter of the forgot-password page
			// under the user_url from the init data.
			String name = Brasaria_Statics.base64encode(mAccount);
			JSONObject jObject = new JSONObject();
			try {
				jObject.put("uname", name);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mWebview.show_webview(Brasaria_Entry_Model.getInstance().netInitData.getUser_url() + "/sdk/forgetPwd.do" + "?jsonStr="
					+ Uri.encode(jObject.toString()));
		}
		else if(v == mPullImag){ // 下拉列表
			// A new pull-list dialog is built on each tap; picking an entry calls mTouch_callback,
			// which overwrites both fields.
			Brasaria_Authority_Account_PullList mPullList = new Brasaria_Authority_Account_PullList(mContext,
					mTouch_callback, Brasaria_GetResId.GetId(mContext, "brasaria_LoginDialog", "style"));
			mPullList.show();
		}
	}

	private Brasaria_Authority_Account_PullList.PullList_Touch_callback mTouch_callback = new Brasaria_Authority_Account_PullList.PullList_Touch_callback() {

		@Override
		public void onTouch(int index, String account, String pwd) {
			Logs.i("info", "========= mTouch_callback ====");
			mAccount_edit.setText(account);
			mPwd_edit.setText(pwd);
		}
	};

	private void showLoading() {
		Brasaria_Loading.show_Loading(mContext, Brasaria_GetResId.GetString(mContext, "brasaria_net_login_loading"),
				false);
	}

	private void CloseLoading() {
		Brasaria_Loading.stop_Loading();
	}

	private Brasaria_LoginAuthority_Net.Login_Net_callback mLogin_Net_callback = new Brasaria_LoginAuthority_Net.Login_Net_callback() {

		@Override
		public void LoginSuccess(int flag, String token, JSONObject userinfo) {
			CloseLoading();
			if (flag == Brasaria_LoginAuthority_Net.LOGINFLAG_Login) {
				mLogin_callback.Login_Success(flag, token, userinfo, isRemember, mPwd);
			} else if (flag == Brasaria_LoginAuthority_Net.LOGINFLAG_Regist_Quick) {
				mLogin_callback.Login_Success(flag, token, userinfo, isRemember, mPwd);
			}
		}

		@Override
		public void LoginFail(int flag, int code, String msg) {
			CloseLoading();
			// The server code is turned into a message before the flag is checked, and the toast
			// appears only for the two login flags.
			String ErrorMsg = Brasaria_Statics.GetToast_Ucenter(mContext,code);
			if (flag == Brasaria_LoginAuthority_Net.LOGINFLAG_Login) {
				Brasaria_Toast.makeText(mContext, ErrorMsg, Toast.LENGTH_SHORT);
			} else if (flag == Brasaria_LoginAuthority_Net.LOGINFLAG_Regist_Quick) {
				Brasaria_Toast.makeText(mContext, ErrorMsg, Toast.LENGTH_SHORT);
			}
		}
	};

	// 登录
	private void Login_auth() {
		// Copies the fields into mAccount and mPwd first, so the success callback can later hand
		// back the same password.
		mPwd = mPwd_edit.getText().toString();
		mAccount = mAccount_edit.getText().toString();
		// Checks run in order: empty account, empty password, then non-ASCII characters in either
		// field. Each stops with its own toast before any request is sent.
		if (Brasaria_Statics.IsNull(mAccount)) {
			Brasaria_Toast.makeText(mContext, Brasaria_GetResId.GetString(mContext, "brasaria_tip_regist_account_error"), Toast.LENGTH_SHORT);
			return;
		}
		if (Brasaria_Statics.IsNull(mPwd)) {
			Brasaria_Toast.makeText(mContext,Brasaria_GetResId.GetString(mContext, "brasaria_tip_regist_pwd_error"), Toast.LENGTH_SHORT);
			return;
		}
		
		if( (mPwd.length() != mPwd.getBytes().length) || (mAccount.length() != mAccount.getBytes().length)){
			Brasaria_Toast.makeText(mContext,Brasaria_GetResId.GetString(mContext, "brasaria_tip_account_notchinese_error"), Toast.LENGTH_SHORT);
			return;
		}
		
		showLoading();
		Logs.i("info", "  mAccount = " + mAccount);
		// The reply arrives in mLogin_Net_callback.
		mLoginAuthority_Net.Login(mAccount, mPwd);
	}

	public interface Login_callback {
		public void Login_Success(int flag, String token, JSONObject userinfo, boolean remember, String pwd);
	}
}
