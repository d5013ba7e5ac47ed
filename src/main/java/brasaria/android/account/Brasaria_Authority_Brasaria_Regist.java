/*
 * Shows a registration dialog that collects an account and a password, checks them locally, and
 * sends them through Brasaria_LoginAuthority_Net.Regist while a loading indicator is shown. The
 * network callback closes the indicator. On success it dismisses the dialog, rebuilds the user
 * record from the returned JSON, installs it in Brasaria_Entry_Model, saves it, and reports the
 * login to Brasaria_Statics. Two Boolean toggles, flipped in onClick, decide whether the form may
 * be submitted and whether the password is shown in clear text. onCreate must run before any click
 * or callback, because it creates the views, the user record and the network helper.
 */
package brasaria.android.account;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import brasaria.android.info.Brasaria_UserInfo;
import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_GetResId;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.android.view.Brasaria_Loading;
import brasaria.android.view.Brasaria_Toast;
import brasaria.tools.android.logs.Logs;

public class Brasaria_Authority_Brasaria_Regist extends Dialog implements
		android.view.View.OnClickListener
{
	private Context mContext;

	private final static String Log_Tag = "Authority_Binding_Account  ==>";

	/**
	 * Starts true. While true, the password field uses the plain text input type, so the
	 * characters stay visible, and a successful registration marks the stored user with login flag
	 * 1.
	 */
	private Boolean isRemember = true;
	/**
	 * Starts true. While it is false, pressing register only shows the read-agreement toast and
	 * sends nothing.
	 */
	private Boolean isAgreement = true;

	private TextView mAgreement_Tip;

	private LinearLayout mAgreement_layout;
	private RelativeLayout mRemember_layout;

	private ImageView mAgreement_img, mRemember_img;

	private EditText mAccount_edit, mPwd_edit;
	private Button mRegist_btn;

	/**
	 * Read from the edit fields on each register press. The success callback copies mPwd into the
	 * stored user record, so mPwd must still hold the submitted password when the response
	 * arrives.
	 */
	private String mAccount, mPwd;

	/**
	 * Replaced by a fresh instance in onCreate. On success it is filled from the response and
	 * becomes the shared Entry_Model user.
	 */
	private Brasaria_UserInfo mBrasaria_UserInfo = null;
	private Brasaria_LoginAuthority_Net mLoginAuthority_Net;

	public Brasaria_Authority_Brasaria_Regist(Context context, int theme)
	{
		super(context, theme);
		mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Logs.i("info", Log_Tag + "onCreate ");
		// Layouts, ids, drawables and strings are resolved by name through Brasaria_GetResId
		// rather than through R constants, so these names must match the resource names exactly.
		setContentView(Brasaria_GetResId.GetId(mContext,
				"brasaria_account_ourpalmregist", "layout"));
		// Touches outside do not close the dialog. Besides a successful registration, the way out
		// is the back key, which dispatchKeyEvent turns into a return to the login dialog.
		setCanceledOnTouchOutside(false);

		mBrasaria_UserInfo = new Brasaria_UserInfo();
		// The callback field is initialised during construction, before onCreate runs, so it is
		// non-null when it is passed here.
		mLoginAuthority_Net = new Brasaria_LoginAuthority_Net(mContext,
				mRegist_Net_callback);

		View v = findViewById(Brasaria_GetResId.GetId(mContext,
				"brasaria_binding_account", "id"));

		mAgreement_Tip = (TextView) v.findViewById(Brasaria_GetResId.GetId(
				mContext, "brasaria_regist_agreement_http", "id"));
		mAgreement_Tip.setOnClickListener(this);

		mAgreement_layout = (LinearLayout) v.findViewById(Brasaria_GetResId
				.GetId(mContext, "brasaria_regist_agreement_layout", "id"));
		mAgreement_layout.setOnClickListener(this);

		mRemember_layout = (RelativeLayout) v.findViewById(Brasaria_GetResId
				.GetId(mContext, "brasaria_regist_remember_layout", "id"));
		mRemember_layout.setOnClickListener(this);

		mAgreement_img = (ImageView) v.findViewById(Brasaria_GetResId.GetId(
				mContext, "brasaria_regist_agreement_box", "id"));

		mRemember_img = (ImageView) v.findViewById(Brasaria_GetResId.GetId(
				mContext, "brasaria_regist_remember_box", "id"));

		// The initial checkbox image follows isRemember. The agreement image keeps whatever the
		// layout defines.
		mRemember_img.setImageDrawable(mContext
				.getResources()
				.getDrawable(
						isRemember ? Brasaria_GetResId.GetId(mContext,
								"brasaria_checkbox_on", "drawable")
								: Brasaria_GetResId.GetId(mContext,
										"brasaria_checkbox_off", "drawable")));

		mAccount_edit = (EditText) v.findViewById(Brasaria_GetResId.GetId(
				mContext, "brasaria_regist_editText", "id"));
		mAccount_edit.requestFocus();

		mPwd_edit = (EditText) v.findViewById(Brasaria_GetResId.GetId(mContext,
				"brasaria_regist_pwd_editText", "id"));
		// With isRemember true the password variation bit is left out, so the text shows in clear.
		// The same expression is applied again on every remember toggle.
		mPwd_edit
				.setInputType(isRemember ? InputType.TYPE_CLASS_TEXT
						: (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
		// This request comes after the account field's request, so the password field ends up with
		// focus.
		mPwd_edit.requestFocus();

		mRegist_btn = (Button) v.findViewById(Brasaria_GetResId.GetId(mContext,
				"brasaria_regist_btn", "id"));
		mRegist_btn.setOnClickListener(this);
	}

	/**
	 * The flag is not checked on success, so any success reported by the helper runs this path. On
	 * failure, only the registration flag shows a message.
	 */
	private Brasaria_LoginAuthority_Net.Login_Net_callback mRegist_Net_callback = new Brasaria_LoginAuthority_Net.Login_Net_callback()
	{

		@Override
		public void LoginSuccess(int flag, String token, JSONObject userinfo)
		{
			// Loading is closed and the dialog dismissed before parsing. As a result, even the
			// JSON failure path below leaves the dialog closed after the success toast has
			// appeared.
			CloseLoading();
			dismiss();

			Brasaria_Toast
					.makeText(
							mContext,
							mContext.getString(Brasaria_GetResId.GetId(mContext,
									"brasaria_net_Regist_success", "string")),
							Toast.LENGTH_SHORT);

			String info = null;
			try
			{
				// Used only to require the nested userInfo object and to pass its text to
				// Statics.LoginSuccess. The record itself is parsed from the whole response.
				info = userinfo.getJSONObject("userInfo").toString();
			} catch (JSONException e)
			{
				e.printStackTrace();
				// If userInfo is missing, failure code 10 is reported and saving is skipped, so
				// Entry_Model keeps its previous user.
				Brasaria_Statics.LoginFail(10);
				return;
			}

			// Clearing first ensures no field from an earlier use of this object survives into the
			// new record.
			mBrasaria_UserInfo.cleanUserInfo();
			mBrasaria_UserInfo.parseToBaseInfo(userinfo);
			mBrasaria_UserInfo.setUserPwd(mPwd);

			// This sets the password on the object Entry_Model currently holds, which is replaced
			// by mBrasaria_UserInfo a few lines later.
			Brasaria_Entry_Model.getInstance().userInfo.setUserPwd(mPwd);
			if (isRemember)
			{
				// Set only when remember is on. Otherwise the flag keeps whatever cleanUserInfo
				// and parseToBaseInfo left in it.
				mBrasaria_UserInfo.setUserLoginFlag(1);
			}
			Brasaria_Entry_Model.getInstance().userInfo = mBrasaria_UserInfo;

			// The object saved here is the same one just installed in Entry_Model, so the stored
			// copy and the in-memory copy start out identical.
			Brasaria_UserInfo.save(mContext, mBrasaria_UserInfo);

			Brasaria_Statics.LoginSuccess(mBrasaria_UserInfo.getUserToken(),
					info);
		}

		@Override
		public void LoginFail(int flag, int code, String msg)
		{
			CloseLoading();
			// Only registration failures get a toast. The dialog stays open so the user can
			// correct the input and press again.
			if (flag == Brasaria_LoginAuthority_Net.LOGINFLAG_Regist)
			{
				// The message is built from the numeric code. The msg text from the callback is
				// not shown.
				String ErrorMsg = Brasaria_Statics.GetToast_Ucenter(mContext,
						code);
				Brasaria_Toast.makeText(mContext, ErrorMsg,
						Toast.LENGTH_SHORT);

			}
		}

	};

	private void showLoading()
	{
		Brasaria_Loading.show_Loading(mContext, Brasaria_GetResId.GetString(
				mContext, "brasaria_net_Regist_loading"), false);
	}

	private void CloseLoading()
	{
		Brasaria_Loading.stop_Loading();
	}

	@Override
	public void onClick(View v)
	{

		// Runs the checks in order and stops at the first failure with its own toast, so at most
		// one message appears per press.
		if (v == mRegist_btn)
		{
			if (isAgreement)
			{
				mPwd = mPwd_edit.getText().toString();
				mAccount = mAccount_edit.getText().toString();

				if (Brasaria_Statics.IsNull(mAccount))
				{
					Brasaria_Toast.makeText(
							mContext,
							Brasaria_GetResId.GetString(mContext,
									"brasaria_regist_tip_null_username"),
							Toast.LENGTH_SHORT);
					return;
				}
				// Counts UTF-16 chars. For example, "abc12" (5) is rejected and "abc123" (6)
				// passes.
				if (mAccount.length() < 6)
				{
					Brasaria_Toast.makeText(
							mContext,
							Brasaria_GetResId.GetString(mContext,
									"brasaria_regist_tip_username_error"),
							Toast.LENGTH_SHORT);
					return;
				}
				if (Brasaria_Statics.IsNull(mPwd))
				{
					Brasaria_Toast.makeText(
							mContext,
							Brasaria_GetResId.GetString(mContext,
									"brasaria_regist_tip_null_pwd"),
							Toast.LENGTH_SHORT);
					return;
				}
				if (mPwd.length() < 6)
				{
					Brasaria_Toast.makeText(
							mContext,
							Brasaria_GetResId.GetString(mContext,
									"brasaria_regist_tip_pwd_error"),
							Toast.LENGTH_SHORT);
					return;
				}
				if (Brasaria_Statics.isSpaces(mAccount))
				{
					Brasaria_Toast.makeText(
							mContext,
							Brasaria_GetResId.GetString(mContext,
									"brasaria_regist_tip_username_spaces"),
							Toast.LENGTH_SHORT);
					return;
				}
				if (Brasaria_Statics.isSpaces(mPwd))
				{
					Brasaria_Toast.makeText(
							mContext,
							Brasaria_GetResId.GetString(mContext,
									"brasaria_regist_tip_pwd_spaces"),
							Toast.LENGTH_SHORT);
					return;
				}
				// The password must pass the same isAccount rule that non-email accounts must pass
				// below.
				if(!Brasaria_Statics.isAccount(mPwd)){
					Brasaria_Toast.makeText(
							mContext,
							Brasaria_GetResId.GetString(mContext,
									"brasaria_regist_tip_pwd_formaterror"),
							Toast.LENGTH_SHORT);
					return;
				}
				// Rejects non-ASCII input. getBytes uses the platform default charset, which is
				// UTF-8 on Android, where a CJK character takes 3 bytes. So "abc123中" has length 7
				// but 9 bytes.
				if (mPwd.length() != mPwd.getBytes().length
						|| mAccount.length() != mAccount.getBytes().length)
				{
					Brasaria_Toast.makeText(mContext,
							Brasaria_GetResId.GetString(mContext, "brasaria_tip_account_notchinese_error"),
							Toast.LENGTH_SHORT);
					return;
				}
				
				if(mAccount.matches("[^@]*@[^@]*")){
					Logs.i("info", "邮箱格式");
					if(!Brasaria_Statics.isEmail(mAccount)){
						Brasaria_Toast.makeText(mContext,
								Brasaria_GetResId.GetString(mContext, "brasaria_regist_tip_username_emailerror"),
								Toast.LENGTH_SHORT);
						return;
					}
				}else{
					Logs.i("info", "不是邮箱格式");
					if(!Brasaria_Statics.isAccount(mAccount)){
						Brasaria_Toast.makeText(mContext,
								Brasaria_GetResId.GetString(mContext, "brasaria_regist_tip_username_formaterror"),
								Toast.LENGTH_SHORT);
						return;
					}
				}

				showLoading();
				// The two empty-string arguments are passed as given. The result arrives through
				// mRegist_Net_callback, which closes the loading indicator shown just above.
				mLoginAuthority_Net.Regist("", mAccount, mPwd, "");

			} else
			{
				Brasaria_Toast.makeText(mContext, mContext.getString(Brasaria_GetResId.GetId(mContext,"brasaria_dialog_regist_readagreement","string")),Toast.LENGTH_SHORT);
			}
		} else if (v == mAgreement_layout)
		{
			// Flipping this to false blocks submission until it is tapped again.
			isAgreement = !isAgreement;
			mAgreement_img
					.setImageDrawable(mContext
							.getResources()
							.getDrawable(
									isAgreement ? Brasaria_GetResId.GetId(
											mContext, "brasaria_checkbox_on",
											"drawable") : Brasaria_GetResId
											.GetId(mContext,
													"brasaria_checkbox_off",
													"drawable")));
		} else if (v == mRemember_layout)
		{
			// Toggling remember also switches password visibility, because the input type is
			// recomputed from the new value.
			isRemember = !isRemember;
			mPwd_edit
					.setInputType(isRemember ? InputType.TYPE_CLASS_TEXT
							: (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
			mRemember_img
					.setImageDrawable(mContext
							.getResources()
							.getDrawable(
									isRemember ? Brasaria_GetResId.GetId(
											mContext, "brasaria_checkbox_on",
											"drawable") : Brasaria_GetResId
											.GetId(mContext,
													"brasaria_checkbox_off",
													"drawable")));

		} else if (v == mAgreement_Tip)
		{
			Brasaria_Authority_Webview mWebview = new Brasaria_Authority_Webview(
					mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			// The agreement page is the user_url from Entry_Model's netInitData with a fixed path
			// appended, so netInitData must be set before this tap.
			mWebview.show_webview(Brasaria_Entry_Model.getInstance().netInitData
					.getUser_url() + "/sdk/toProtocol.do");
		}

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		if (event.getAction() == KeyEvent.ACTION_UP)
		{
			// 按下回退键（回到登陆界面）
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
			{
				// On key up, back closes this dialog and opens a new login dialog, so back returns
				// to login instead of simply cancelling.
				dismiss();
				Brasaria_Authority_Brasaria_Login mLogin = new Brasaria_Authority_Brasaria_Login(
						mContext, Brasaria_GetResId.GetId(mContext,
								"brasaria_LoginDialog", "style"));
				mLogin.show();
				return true;
			}
			// 禁用菜单按钮
			else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU)
			{
				return true;
			}
			// 禁用搜索
			else if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)
			{
				return true;
			}
		}

		// Down and repeat events for back, menu and search are consumed, so the default Dialog
		// handling never sees them. Only the key-up branch above takes action.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				|| event.getAction() == KeyEvent.ACTION_MULTIPLE)
		{
			// 禁用回退键
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
			{
				return true;
			}
			// 禁用菜单键
			else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU)
			{
				return true;
			}
			// 禁用搜索
			else if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)
			{
				return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}

}
