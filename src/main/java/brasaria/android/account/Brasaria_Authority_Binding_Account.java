/*
 * A dialog that lets a guest login bind a username and password to its token. onCreate builds the
 * form and the checkbox states. onClick validates the entries and calls BindAccount, and
 * mLogin_Net_callback then saves the new credentials and hands the nested user info back through
 * BindingAccount_callback. Skipping, or pressing back, instead hides the authority dialog, shows
 * the guest-login tip and completes a login with the token and user info kept from setUserInfo.
 * Because of that, setUserInfo must run before the user can skip, press back or submit.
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

public class Brasaria_Authority_Binding_Account extends Dialog implements
        View.OnClickListener {
    private static final String Log_Tag = "Authority_Binding_Account  ==>";
    private Context mContext;

    /**
     * Despite the name, this flag controls whether the password is readable: true shows it as
     * plain text, false masks it. It starts as true.
     */
    private Boolean isRemember = true; // 记住密码,默认记住
    /**
     * The register button submits only while this is true; otherwise it shows a read-the-agreement
     * toast.
     */
    private Boolean isAgreement = true; // 用户协议

    private TextView mAgreement_Tip; // 注册用户协议
    private LinearLayout mAgreement_layout;
    private RelativeLayout mRemember_layout;

    private ImageView mAgreement_img; // 用户协议图片
    private ImageView mRemember_img; // 记住密码图片

    private EditText mAccount_edit; // 账号
    private EditText mPwd_edit; // 密码
    private Button mRegist_btn; // 注册
    private Button mBindSkip; // 跳过
    /**
     * Filled from the edit fields on submit and reused by the success callback to save credentials
     * and set userName.
     */
    private String mAccount; // 用户名
    private String mPwd; // 密码

    private TextView mTextTitle; // 标题栏

    private Brasaria_LoginAuthority_Net mLoginAuthority_Net;
    private BindingAccount_callback mBindingAccount_callback; // 回调
    /**
     * The token comes from setUserInfo and is sent with BindAccount and to
     * Brasaria_Statics.LoginSuccess.
     */
    private String mToken;
    /**
     * The nested "userInfo" object from the JSON given to setUserInfo. It is passed on when
     * skipping or pressing back, and sent with userName added after a successful bind.
     */
    private JSONObject mTemUserInfo;
    private JSONObject mUserInfo;

    public static final int  BindAccount_Success = 3;

    public Brasaria_Authority_Binding_Account(Context context,
                                             BindingAccount_callback callback, int theme) {
        super(context, theme);
        this.mContext = context;
        mBindingAccount_callback = callback;

    }

    /**
     * Expects the JSON to contain a "userInfo" object. On a JSONException the stack trace is
     * printed and mTemUserInfo keeps its previous value.
     */
    public void setUserInfo(String token, JSONObject info) {
        mToken = token;
        mUserInfo = info;
        try {
            Logs.i("info", Log_Tag + " info =＝＝＝＝ 　" + info.toString());
            mTemUserInfo = mUserInfo.getJSONObject("userInfo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 回调函数，绑定成功后传回用户信息
     */
    public interface BindingAccount_callback {
        public void callback(JSONObject userInfo);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logs.i("info", "Authority_Binding_Account  ==>onCreate ");
        setContentView(Brasaria_GetResId.GetId(mContext,
                "brasaria_binding_account", "layout"));

        // Only touches outside the dialog are blocked here; the back key is handled in
        // dispatchKeyEvent.
        setCanceledOnTouchOutside(false);

        mLoginAuthority_Net = new Brasaria_LoginAuthority_Net(mContext,
                mLogin_Net_callback);

        // Looks up the layout's root view by id, and every child control except the title is found
        // beneath it.
        View v = this.findViewById(Brasaria_GetResId.GetId(mContext,
                "brasaria_binding_account", "id"));
        mAgreement_Tip = (TextView) v.findViewById(Brasaria_GetResId.GetId(mContext,
                "brasaria_regist_agreement_http", "id"));
        mAgreement_Tip.setOnClickListener(this);

        mAgreement_layout = (LinearLayout) v.findViewById(Brasaria_GetResId.GetId(
                mContext, "brasaria_regist_agreement_layout", "id"));
        mAgreement_layout.setOnClickListener(this);

        mRemember_layout = (RelativeLayout) v.findViewById(Brasaria_GetResId
                .GetId(mContext, "brasaria_regist_remember_layout", "id"));
        mRemember_layout.setOnClickListener(this);

        mAgreement_img = (ImageView) v.findViewById(Brasaria_GetResId.GetId(
                mContext, "brasaria_regist_agreement_box", "id"));
        mRemember_img = (ImageView) v.findViewById(Brasaria_GetResId.GetId(
                mContext, "brasaria_regist_remember_box", "id"));

        mAccount_edit = (EditText) v.findViewById(Brasaria_GetResId.GetId(
                mContext, "brasaria_regist_editText", "id"));
        mAccount_edit.requestFocus();
        mPwd_edit = (EditText) v.findViewById(Brasaria_GetResId.GetId(mContext,
                "brasaria_regist_pwd_editText", "id"));
        // This second requestFocus call runs last, so focus starts in the password field.
        mPwd_edit.requestFocus();

        mRegist_btn = (Button) v.findViewById(Brasaria_GetResId.GetId(mContext,
                "brasaria_regist_btn", "id"));

        // When the login-and-register type from the init data is 0, the button reads as a plain
        // bind; any other value switches both the button text and the title to their alternate
        // strings.
        if (Brasaria_Entry_Model.getInstance().netInitData
                .getInitLoginAndRegistType() == 0) {
            mRegist_btn.setText(Brasaria_GetResId.GetString(mContext,
                    "brasaria_dialog_binding_now"));
        } else {
                mRegist_btn.setText(Brasaria_GetResId.GetString(mContext,
                        "brasaria_dialog_binding_now_regist"));
        }
        mRegist_btn.setOnClickListener(this);

        mBindSkip = (Button) v.findViewById(Brasaria_GetResId.GetId(mContext,
                "brasaria_regist_skip_btn", "id"));
        mBindSkip.setOnClickListener(this);
        // The skip button is made visible in every case, so a user can always continue as a guest.
        mBindSkip.setVisibility(View.VISIBLE);

        mTextTitle = (TextView) findViewById(Brasaria_GetResId.GetId(mContext,
                "brasaria_login_title_textView", "id"));
        if (Brasaria_Entry_Model.getInstance().netInitData.getInitLoginAndRegistType() != 0) {
            mTextTitle.setText(Brasaria_GetResId.GetString(
                    mContext, "brasaria_dialog_bind_title_ex"));
        }


        // 显示密码,记住密码
        mPwd_edit.setInputType(isRemember ? InputType.TYPE_CLASS_TEXT
                : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
        // Sets both checkbox images to match the initial flag values, so the screen and the flags
        // agree before the first click.
        mRemember_img
                .setImageDrawable(mContext
                        .getResources()
                        .getDrawable(
                                isRemember ? Brasaria_GetResId.GetId(mContext,
                                        "brasaria_checkbox_on", "drawable")
                                        : Brasaria_GetResId.GetId(mContext,
                                        "brasaria_checkbox_off",
                                        "drawable")));
        mAgreement_img.setImageDrawable(mContext
                .getResources()
                .getDrawable(
                        isAgreement ? Brasaria_GetResId.GetId(mContext,
                                "brasaria_checkbox_on", "drawable")
                                : Brasaria_GetResId.GetId(mContext,
                                "brasaria_checkbox_off", "drawable")));
    }

    @Override
    public void onClick(View v) {
        // Submits only when the agreement is checked. The first failing check shows its toast and
        // returns.
        if (v == mRegist_btn) {
            if (isAgreement) {
                // 绑定
                // 验证格式
                mPwd = mPwd_edit.getText().toString();
                mAccount = mAccount_edit.getText().toString();

                // Account checks run in order: not empty, at least 6 characters, accepted by
                // isAccount. After that comes the byte-length check on both fields, then the
                // password checks in the same pattern.
                if (Brasaria_Statics.IsNull(mAccount)) {
                    String err = Brasaria_GetResId.GetString(mContext,
                            "brasaria_tip_regist_account_error");
                    Brasaria_Toast.makeText(mContext, err, Toast.LENGTH_SHORT);
                    return;
                }
                if (mAccount.length() < 6) {
                    String err = Brasaria_GetResId.GetString(mContext,
                            "brasaria_regist_tip_username_error");
                    Brasaria_Toast.makeText(mContext, err, Toast.LENGTH_SHORT);
                    return;
                }

                else if (!Brasaria_Statics.isAccount(mAccount)) {
                    Brasaria_Toast.makeText(
                            mContext,
                            Brasaria_GetResId.GetString(mContext,
                                    "brasaria_regist_tip_username_formaterror"),
                            Toast.LENGTH_SHORT);
                    return;
                } else if (mPwd.length() != mPwd.getBytes().length
                        || mAccount.length() != mAccount.getBytes().length) {
                    // Reached when either value has more bytes than characters under the platform
                    // default charset, meaning it holds non-ASCII characters. For example,
                    // "josé12" has 6 characters but 7 bytes in UTF-8.
                    Brasaria_Toast.makeText(mContext, Brasaria_GetResId
                                    .GetString(mContext,
                                            "brasaria_tip_account_notchinese_error"),
                            Toast.LENGTH_SHORT);
                    return;
                }else if (Brasaria_Statics.IsNull(mPwd)) {
                    String err = Brasaria_GetResId.GetString(mContext,
                            "brasaria_tip_regist_pwd_error");
                    Brasaria_Toast.makeText(mContext, err, Toast.LENGTH_SHORT);
                    return;
                }

                if (mPwd.length() < 6) {
                    String err = Brasaria_GetResId.GetString(mContext,
                            "brasaria_regist_tip_pwd_error");
                    Brasaria_Toast.makeText(mContext, err, Toast.LENGTH_SHORT);
                    return;
                }

                else if (!Brasaria_Statics.isAccount(mPwd)) {
                    Brasaria_Toast.makeText(mContext,
                            Brasaria_GetResId.GetString(mContext,
                                    "brasaria_regist_tip_pwd_formaterror"),
                            Toast.LENGTH_SHORT);
                    return;
                }
                showLoading();
                // The result arrives in mLogin_Net_callback, which closes the loading dialog
                // opened on the line above.
                mLoginAuthority_Net.BindAccount(mToken, mAccount, mPwd);

            } else {
                Brasaria_Toast
                        .makeText(
                                mContext,
                                mContext.getString(Brasaria_GetResId.GetId(
                                        mContext,
                                        "brasaria_dialog_regist_readagreement",
                                        "string")), Toast.LENGTH_SHORT);
            }

        } else if (v == mBindSkip) {
            // Skipping ends binding as a guest: it hides the authority dialog, closes this one,
            // shows the guest tip on the entry activity and completes the login with the stored
            // token and user info.
            Brasaria_Authority.hideDialog();
            this.dismiss();

            Brasaria_Authority_FloatFrame.getInstance().Show(Brasaria_Entry_Model.mActivity, Brasaria_GetResId.GetString(Brasaria_Entry_Model.mActivity, "brasaria_loginsuccess_tip_tourist"));
            Brasaria_Statics.LoginSuccess(mToken, mTemUserInfo.toString());

        } else if (v == mAgreement_layout) {
            // Flips the agreement flag and redraws its checkbox, so the submit branch sees the new
            // value on the next click.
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
        } else if (v == mRemember_layout) {
            // Switches the password field between plain and masked input, and its checkbox image,
            // at the same time.
            isRemember = !isRemember;
            mPwd_edit.setInputType(isRemember ? InputType.TYPE_CLASS_TEXT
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
        } else if (v == mAgreement_Tip) {
            // Opens the agreement page in a full-screen web view, built from the user URL in the
            // init data plus a fixed path.
            Brasaria_Authority_Webview mWebview = new Brasaria_Authority_Webview(
                    mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            mWebview.show_webview(Brasaria_Entry_Model.getInstance().netInitData
                    .getUser_url()
                    + "/sdk/toProtocol.do");
        }

    }

    /**
     * Shown before BindAccount. Both callback methods close it before anything else runs.
     */
    private void showLoading() {
        Brasaria_Loading.show_Loading(
                mContext,
                Brasaria_GetResId.GetString(mContext,
                        "brasaria_net_Regist_loading"), false);
    }

    private void CloseLoading() {
        Brasaria_Loading.stop_Loading();
    }

    private Brasaria_LoginAuthority_Net.Login_Net_callback mLogin_Net_callback = new Brasaria_LoginAuthority_Net.Login_Net_callback() {

        @Override
        public void LoginSuccess(int flag, String token, JSONObject userinfo) {
            CloseLoading();
            // The dialog is dismissed before the credentials are saved and the host is notified.
            // The token and userinfo arguments are not read; the values come from this dialog's
            // own fields.
            dismiss();

            SaveNewUserinfo();
            try {
                // Adds the chosen account name to the nested user info, so the host receives it
                // with the rest of that object.
                mTemUserInfo.put("userName", mAccount);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Logs.i("info",
                    Log_Tag + " mLogin_Net_callback =＝＝＝＝ 　"
                            + mTemUserInfo.toString());
                mBindingAccount_callback.callback(mTemUserInfo);

        }

        @Override
        public void LoginFail(int flag, int code, String msg) {
            CloseLoading();

            // The toast text comes from the numeric code, and the dialog stays open so the user
            // can correct the entries and retry.
            String ErrorMsg = Brasaria_Statics.GetToast_Ucenter(mContext, code);
            Brasaria_Toast.makeText(mContext, ErrorMsg, Toast.LENGTH_SHORT);

        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // A back key release behaves like the skip button. Search and menu releases are consumed
        // and do nothing.
        if (event.getAction() == KeyEvent.ACTION_UP) {

            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                Brasaria_Authority.hideDialog();
                this.dismiss();
                Brasaria_Authority_FloatFrame.getInstance().Show(Brasaria_Entry_Model.mActivity, Brasaria_GetResId.GetString(Brasaria_Entry_Model.mActivity, "brasaria_loginsuccess_tip_tourist"));
                Brasaria_Statics.LoginSuccess(mToken, mTemUserInfo.toString());
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                return true;
            }
        }
        // The down and multiple events of these keys are consumed too, so the dialog's default key
        // handling never sees them and back never cancels the dialog on its own.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                || event.getAction() == KeyEvent.ACTION_MULTIPLE) {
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

    /**
     * Marks the user as type 0 with login flag 1, stores the new name and password in the shared
     * user info, then persists it through Brasaria_UserInfo.save.
     */
    private void SaveNewUserinfo() {
        Brasaria_Entry_Model.getInstance().userInfo.setUserType(0);
        Brasaria_Entry_Model.getInstance().userInfo.setUserLoginFlag(1);
        Brasaria_Entry_Model.getInstance().userInfo.setUserName(mAccount);
        Brasaria_Entry_Model.getInstance().userInfo.setUserPwd(mPwd);
        Brasaria_UserInfo.save(mContext, Brasaria_Entry_Model.getInstance().userInfo);
    }
}
