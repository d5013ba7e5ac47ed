/*
 * Shows an account-and-password login dialog, checks the input locally and passes it to
 * Brasaria_LoginAuthority_Net, whose callback stores the result and reports it through
 * Brasaria_Statics. onCreate must run first: it builds the network helper, binds the views, wires
 * every clickable view to onClick and pre-fills the fields from the first saved user. A login
 * click goes through onClick, Login_auth, showLoading and then the network call, and the answer
 * comes back in mLogin_Net_callback, which closes the loading view. mAccount, mPwd and isRemember
 * are set by user actions and read later by the success callback. Other clicks switch to the
 * register dialog, the saved-account pull list or a password-recovery web page.
 */
package brasaria.android.account;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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

/**
 * 帐号登录
 */
public class Brasaria_Authority_Brasaria_Login extends Dialog implements View.OnClickListener {

    private Context mContext;
    private static final String Log_Tag = "Authority_Binding_Account  ==>";
    private EditText mAccount_edit, mPwd_edit;
    private Button mQuick_Regist_btn, mLogin_btn;
    private RelativeLayout mRemember_layout, mFindpwd_layout;
    /**
     * Copied from the edit fields by Login_auth (mAccount also by the find-password click); the
     * success callback saves mPwd, so it must still hold the submitted value when the answer
     * arrives.
     */
    private String mAccount, mPwd;
    private ImageView mRememberBox, mPullImag;// 自动登录box
    /**
     * Reused on each success: it is cleared, refilled from the server answer, then installed as
     * the model's current user and saved.
     */
    private Brasaria_UserInfo mBrasaria_UserInfo = null;
    private Brasaria_LoginAuthority_Net mLoginAuthority_Net;
    private Brasaria_Authority_Webview mWebview;
    /**
     * Flipped by each tap on the remember row; only while it is true does a successful login set
     * the saved login flag to 1.
     */
    private Boolean isRemember = true;

    public Brasaria_Authority_Brasaria_Login(Context context, int theme) {
        super(context, theme);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logs.i("info", "Authority_Binding_Account  ==>onCreate ");
        setContentView(Brasaria_GetResId.GetId(mContext, "brasaria_account_ourpalmlogin", "layout"));
        this.setCanceledOnTouchOutside(false);
        mBrasaria_UserInfo = new Brasaria_UserInfo();
        // Must exist before any click can reach Login_auth, which calls it; its results come back
        // on mLogin_Net_callback.
        mLoginAuthority_Net = new Brasaria_LoginAuthority_Net(mContext, mLogin_Net_callback);
        // All controls are looked up inside this container view rather than in the whole dialog.
        View BaseView = findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_binding_account", "id"));
        mAccount_edit = ((EditText) BaseView.findViewById(Brasaria_GetResId.GetId(mContext,
                "brasaria_login_editText", "id")));
        mAccount_edit.requestFocus();
        mPwd_edit = ((EditText) BaseView.findViewById(Brasaria_GetResId
                .GetId(mContext, "brasaria_login_pwd_editText", "id")));
        mPwd_edit.requestFocus();
        // 快速注册按钮-----------------------------------------------------------------------------
        mQuick_Regist_btn = ((Button) BaseView.findViewById(Brasaria_GetResId.GetId(mContext,
                "brasaria_login_quick_btn", "id")));
        mQuick_Regist_btn.setText(Brasaria_GetResId.GetString(mContext, "brasaria_dialog_quick_regist_btn"));
        // 登录
        mLogin_btn = ((Button) BaseView.findViewById(Brasaria_GetResId
                .GetId(mContext, "brasaria_login_btn", "id")));
        // 自动登录-----------------------------------------------------------------------------
        mRemember_layout = ((RelativeLayout) BaseView.findViewById(Brasaria_GetResId.GetId(mContext,
                "brasaria_login_remember_layout", "id")));
        // 忘记密码-----------------------------------------------------------------------------
        mFindpwd_layout = ((RelativeLayout) BaseView.findViewById(Brasaria_GetResId.GetId(mContext,
                "brasaria_login_findpwd_layout", "id")));
        // 自动登录Box,Box选中与未选中状态-----------------------------------------------------------
        mRememberBox = ((ImageView) BaseView.findViewById(Brasaria_GetResId
                .GetId(mContext, "brasaria_login_remember_box", "id")));
        mPullImag = ((ImageView) BaseView.findViewById(Brasaria_GetResId.GetId(mContext,
                "brasaria_login_input_pull", "id")));
        mQuick_Regist_btn.setOnClickListener(this);
        mLogin_btn.setOnClickListener(this);
        mRemember_layout.setOnClickListener(this);
        mFindpwd_layout.setOnClickListener(this);
        mPullImag.setOnClickListener(this);
        // Built once here and reused by every find-password click.
        mWebview = new Brasaria_Authority_Webview(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // Only the first entry pre-fills both fields; a null or empty list leaves them blank.
        List<Brasaria_UserInfo> mUserList = Brasaria_UserInfo.getUserInfoList(mContext, false, true);
        if (mUserList != null && mUserList.size() > 0) {
            Brasaria_UserInfo mUserInfo = mUserList.get(0);
            mAccount_edit.setText(mUserInfo.getUserName());
            mPwd_edit.setText(mUserInfo.getUserPwd());
        }
    }

    private Brasaria_LoginAuthority_Net.Login_Net_callback mLogin_Net_callback = new Brasaria_LoginAuthority_Net.Login_Net_callback() {
        @Override
        public void LoginSuccess(int flag, String token, JSONObject userinfo) {
            // The loading view is closed and the dialog dismissed before the answer is parsed, so
            // even a malformed answer leaves no dialog on screen.
            CloseLoading();
            dismiss();
            Brasaria_Toast.makeText(mContext, mContext.getString(Brasaria_GetResId.GetId(mContext,
                    "brasaria_net_login_success", "string")), Toast.LENGTH_SHORT);
            String info = null;
            // If the answer has no userInfo object, the failure is reported with code 10 and
            // nothing is stored or saved.
            try {
                info = userinfo.getJSONObject("userInfo").toString();
            } catch (JSONException e) {
                e.printStackTrace();
                Brasaria_Statics.LoginFail(10);
                return;
            }
            mBrasaria_UserInfo.cleanUserInfo();
            mBrasaria_UserInfo.parseToBaseInfo(userinfo);
            // The password comes from the submitted mPwd, not from the server answer; it is also
            // written into the model's previous user object just before that object is replaced
            // below.
            mBrasaria_UserInfo.setUserPwd(mPwd);
            Brasaria_Entry_Model.getInstance().userInfo.setUserPwd(mPwd);
            if (isRemember) {
                mBrasaria_UserInfo.setUserLoginFlag(1);
            }
            Brasaria_Entry_Model.getInstance().userInfo = mBrasaria_UserInfo;
            Brasaria_UserInfo.save(mContext, mBrasaria_UserInfo);
            // The token passed on comes from the parsed user info, not from this callback's token
            // argument.
            Brasaria_Statics.LoginSuccess(mBrasaria_UserInfo.getUserToken(), info);
        }

        @Override
        public void LoginFail(int flag, int error, String msg) {
            CloseLoading();
            // Only the error code chooses the message; msg is not shown.
            String ErrorMsg = Brasaria_Statics.GetToast_Ucenter(mContext, error);
            Brasaria_Toast.makeText(mContext, ErrorMsg, Toast.LENGTH_SHORT);
        }
    };

    /**
     * Back, search and menu are swallowed on key down and repeat, so only the key-up of back acts:
     * it dismisses the dialog and reports a failure with code 11. All other keys get the default
     * handling, so typing still works.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                this.dismiss();
                Brasaria_Statics.LoginFail(11);
                return true;
            }
            else if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
                return true;
            }
            else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                return true;
            }
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.ACTION_MULTIPLE) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public void onClick(View v) {
        if (v == mQuick_Regist_btn) {
            // This dialog closes before the register dialog opens, so only one is on screen.
            this.dismiss();
            Brasaria_Authority_Brasaria_Regist mRegistDialog = new Brasaria_Authority_Brasaria_Regist(mContext,
                    Brasaria_GetResId.GetId(mContext, "brasaria_LoginDialog", "style"));
            mRegistDialog.show();
        } else if (v == mLogin_btn) {
            Login_auth();
        } else if (v == mRemember_layout) {
            isRemember = !isRemember;
            mRememberBox.setImageDrawable(mContext.getResources().getDrawable(
                    isRemember ? Brasaria_GetResId.GetId(mContext, "brasaria_checkbox_on", "drawable")
                            : Brasaria_GetResId.GetId(mContext, "brasaria_checkbox_off", "drawable")));
        }
        else if (v == mFindpwd_layout)
        {
            mAccount = mAccount_edit.getText().toString();
            // Any non-ASCII character makes the UTF-8 byte count exceed the character count: "ab"
            // gives 2 and 2, but "aé" gives 2 characters and 3 bytes, so a warning is shown and
            // the recovery page is not opened.
            if (mAccount.length() != mAccount.getBytes().length)
            {
                Brasaria_Toast.makeText(mContext, Brasaria_GetResId.GetString(mContext, "brasaria_tip_account_notchinese_error"), Toast.LENGTH_SHORT);
                return;
            }
            // The account is base64-encoded, wrapped as a JSON object under "uname", then
            // URL-encoded so the JSON can travel as the jsonStr query value appended to the
            // server's user URL.
            String name = Brasaria_Statics.base64encode(mAccount);
            JSONObject jObject = new JSONObject();
            try {
                jObject.put("uname", name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mWebview.show_webview(Brasaria_Entry_Model.getInstance().netInitData.getUser_url() + "/sdk/forgetPwd.do?jsonStr="
                    + Uri.encode(jObject.toString()));
        } else if (v == mPullImag) {
            // A new pull list is built on each tap; choosing an entry calls mTouch_callback.
            Brasaria_Authority_Account_PullList mPullList = new Brasaria_Authority_Account_PullList(mContext,
                    mTouch_callback,
                    Brasaria_GetResId.GetId(mContext, "brasaria_LoginDialog", "style"));
            mPullList.show();
        }

    }

    private Brasaria_Authority_Account_PullList.PullList_Touch_callback mTouch_callback = new Brasaria_Authority_Account_PullList.PullList_Touch_callback() {
        @Override
        public void onTouch(int position, String account, String pwd) {
            Logs.i("info", "========= mTouch_callback mPwd ====" + "******");
            mAccount_edit.setText(account);
            mPwd_edit.setText(pwd);
        }
    };

    /**
     * 登录认证
     */
    private void Login_auth() {
        // Both fields are re-read on every attempt, so the success callback saves the password
        // that was actually sent.
        mPwd = mPwd_edit.getText().toString();
        mAccount = mAccount_edit.getText().toString();

        // Checks run in order and only the first failure is shown: empty account, empty password,
        // then non-ASCII text in either field, using the same length-against-byte-count test as
        // the find-password path.
        if (Brasaria_Statics.IsNull(mAccount)) {
            Brasaria_Toast.makeText(mContext,
                    Brasaria_GetResId.GetString(mContext, "brasaria_tip_regist_account_error"), Toast.LENGTH_SHORT);
        }
        else if (Brasaria_Statics.IsNull(mPwd)) {
            Brasaria_Toast.makeText(mContext,
                    Brasaria_GetResId.GetString(mContext, "brasaria_tip_regist_pwd_error"), Toast.LENGTH_SHORT);
        }
        else if (mPwd.length() != mPwd.getBytes().length
                || mAccount.length() != mAccount.getBytes().length) {
            Brasaria_Toast.makeText(mContext,
                    Brasaria_GetResId.GetString(mContext, "brasaria_tip_account_notchinese_error"),
                    Toast.LENGTH_SHORT);
        }
        else {
            // The loading view is shown before the request and closed by either callback.
            this.showLoading();
            Logs.i("info", "  mAccount = " + mAccount + " + mPwd = " + "******");
            mLoginAuthority_Net.Login(mAccount, mPwd);
        }
    }

    private void showLoading() {
        Brasaria_Loading.show_Loading(mContext,
                Brasaria_GetResId.GetString(mContext, "brasaria_net_login_loading"), false);
    }

    private void CloseLoading() {
        Brasaria_Loading.stop_Loading();
    }
}
