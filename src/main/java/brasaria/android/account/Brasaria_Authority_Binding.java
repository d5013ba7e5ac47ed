/*
 * Shows an inline form that binds a mobile number to the current account: the user enters a phone
 * number, requests a verification code, then submits number and code. Both requests go through
 * Brasaria_LoginAuthority_Net, whose results return through mLogin_Net_callback, which closes the
 * loading dialog and either starts the resend countdown or reports the outcome. Results reach the
 * host through Binding_callback as a state plus the type passed to setUserinfo. setUserinfo must
 * be called before either button is used. The countdown keeps its remaining seconds in a static
 * field, so every instance of this view shares one timer state.
 */
package brasaria.android.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import brasaria.android.info.Brasaria_UserInfo;
import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_GetResId;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.android.view.Brasaria_Loading;
import brasaria.android.view.Brasaria_Toast;

@SuppressLint("ViewConstructor")
public class Brasaria_Authority_Binding extends LinearLayout implements View.OnClickListener {

    /**
     * State codes sent as the first argument of Binding_callback.callback; the skip button sends 1
     * and a successful bind sends 3.
     */
    public static final int BindMobile_skip = 1;
    public static final int BindMobile_Fail = 2;
    public static final int BindMobile_Success = 3;
    private Context mContext;
    private Button mSkip_btn;
    private Button mbind_btn;
    private Button mCountdown; // 获取验证码
    private EditText mPhonenum;
    private EditText mVerifynum;
    private Binding_callback mBinding_callback; // 回调
    /**
     * Value stored by setUserinfo and passed back unchanged with every callback, so the receiver
     * can tell which flow opened this view.
     */
    private int mType;

    /**
     * Network helper created in init; every request it makes reports back through
     * mLogin_Net_callback.
     */
    private Brasaria_LoginAuthority_Net mLoginAuthority_Net;
    /**
     * Stays null until setUserinfo runs. The get-code branch checks it for null, but the bind
     * branch reads the token and password from it directly.
     */
    private Brasaria_UserInfo mBrasaria_UserInfo = null;

    public Brasaria_Authority_Binding(Context context, Binding_callback callback) {
        super(context);
        mContext = context;
        mBinding_callback = callback;

        init();
    }


    /**
     * Inflating with this as the root attaches the layout to this LinearLayout, so v is this view
     * and every lookup below searches the inflated children. Resource ids are resolved by name at
     * run time through Brasaria_GetResId.
     */
    private void init() {

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = inflater.inflate(
                Brasaria_GetResId.GetId(mContext, "brasaria_binding_dialog", "layout"), this);

        // Created before the click listeners are set, so it already exists when the first click
        // arrives.
        mLoginAuthority_Net = new Brasaria_LoginAuthority_Net(mContext, mLogin_Net_callback);

        mSkip_btn = (Button) v.findViewById(Brasaria_GetResId.GetId(mContext,
                "brasaria_binding_skip_btn", "id"));
        mSkip_btn.setOnClickListener(this);

        mbind_btn = (Button) v.findViewById(Brasaria_GetResId.GetId(mContext,
                "brasaria_binding_btn", "id"));
        mbind_btn.setOnClickListener(this);

        mPhonenum = (EditText) v.findViewById(Brasaria_GetResId.GetId(mContext,
                "brasaria_bind_phonenum_editText", "id"));
        mPhonenum.requestFocus();

        mVerifynum = (EditText) v.findViewById(Brasaria_GetResId.GetId(mContext,
                "brasaria_bind_verify_editText", "id"));
        // This second requestFocus call runs last, so focus ends in the verification-code field.
        mVerifynum.requestFocus();

        mCountdown = (Button) v.findViewById(Brasaria_GetResId.GetId(mContext,
                "brasaria_get_verifynum", "id"));
        mCountdown.setOnClickListener(this);


    }


    /**
     * Each request opens this loading dialog first, and both callback methods close it before
     * doing anything else.
     */
    private void showLoading(String msg) {
        Brasaria_Loading.show_Loading(mContext, msg, false);

    }

    private void CloseLoading() {
        Brasaria_Loading.stop_Loading();
    }

    public static interface Binding_callback {
        public void callback(int state, int type);
    }

    /**
     * The flag tells which request finished: the code request or the bind request.
     */
    private Brasaria_LoginAuthority_Net.Login_Net_callback mLogin_Net_callback = new Brasaria_LoginAuthority_Net.Login_Net_callback() {

        @Override
        public void LoginSuccess(int flag, String token, JSONObject userinfo) {
            CloseLoading();

            // 103: 获取验证码, 104: 绑定手机
            if (flag == Brasaria_LoginAuthority_Net.LOGINFLAG_ValidatedCodes) {
                // Starts the countdown on the button. Its first run shows 60 and leaves time at
                // 59, which makes onClick ignore further code requests.
                handler.post(runnable);

                Brasaria_Toast.makeText(
                        mContext,
                        mContext.getString(Brasaria_GetResId.GetId(mContext,
                                "brasaria_dialog_getverifycode_toast_ok", "string")),
                        Toast.LENGTH_SHORT);

            } else if (flag == Brasaria_LoginAuthority_Net.LOGINFLAG_BingMobile) {
                // Before notifying the host, the bound phone number is written into the shared
                // user info through setUserEmail.
                Brasaria_Entry_Model.getInstance().userInfo.setUserEmail(mPhonenum.getText()
                        .toString());
                mBinding_callback.callback(BindMobile_Success, mType);
            }

        }

        @Override
        public void LoginFail(int flag, int code, String msg) {
            CloseLoading();
            // The toast text is looked up from the numeric code alone, and both flags show it the
            // same way.
            String ErrorMsg = Brasaria_Statics.GetToast_Ucenter(mContext, code);
            if (flag == Brasaria_LoginAuthority_Net.LOGINFLAG_ValidatedCodes) {
                Brasaria_Toast.makeText(mContext, ErrorMsg,
                        Toast.LENGTH_SHORT);
            } else if (flag == Brasaria_LoginAuthority_Net.LOGINFLAG_BingMobile) {
                Brasaria_Toast.makeText(mContext, ErrorMsg,
                        Toast.LENGTH_SHORT);
            }

        }
    };

    /**
     * Must be called before either button is used: the bind branch dereferences UserInfo, and type
     * is echoed in every callback.
     */
    public void setUserinfo(Brasaria_UserInfo UserInfo, int type) {
        mBrasaria_UserInfo = UserInfo;
        this.mType = type;
    }

    @Override
    public void onClick(View v) {
        // Skip reports state 1 right away, with no network call.
        if (v == mSkip_btn) {
            mBinding_callback.callback(BindMobile_skip, mType);
        } else if (v == mbind_btn) {
            String phone = mPhonenum.getText().toString();
            String Verifynum = mVerifynum.getText().toString();
            // Phone checks run in order: not empty, numeric per isNumeric, exactly 11 characters,
            // then the regex requiring a leading 1 followed by ten digits. For example,
            // "12345678901" passes every step, while "22345678901" passes the numeric and length
            // checks but fails the regex.
            if (Brasaria_Statics.IsNull(phone)) {
                Brasaria_Toast.makeText(
                        mContext,
                        mContext.getString(Brasaria_GetResId.GetId(mContext,
                                "brasaria_binging_phonenum_null", "string")),
                        Toast.LENGTH_SHORT);
                return;
            }

            if (Brasaria_Statics.isNumeric(phone)) {
                if (phone.length() == 11) {

                } else {
                    Brasaria_Toast.makeText(
                            mContext,
                            mContext.getString(Brasaria_GetResId.GetId(mContext,
                                    "brasaria_binging_phonenum_error", "string")),
                            Toast.LENGTH_SHORT);
                    return;
                }
            } else {
                Brasaria_Toast.makeText(
                        mContext,
                        mContext.getString(Brasaria_GetResId.GetId(mContext,
                                "brasaria_binging_phonenum_error", "string")),
                        Toast.LENGTH_SHORT);
                return;
            }

            String pattern = "^[1]\\d{10}$";// 正则匹配规则，
            Matcher phoneMatcher = Pattern.compile(pattern).matcher(phone);
            if (!phoneMatcher.matches()) {
                Brasaria_Toast.makeText(
                        mContext,
                        mContext.getString(Brasaria_GetResId.GetId(mContext,
                                "brasaria_binging_phonenum_error", "string")),
                        Toast.LENGTH_SHORT);
                return;
            }

            // The code must be non-empty, numeric per isNumeric and exactly six characters, so
            // "123456" passes and "12345" gets the verify-error toast.
            if (Brasaria_Statics.IsNull(Verifynum)) {
                Brasaria_Toast.makeText(
                        mContext,
                        mContext.getString(Brasaria_GetResId.GetId(mContext,
                                "brasaria_binging_verify_null", "string")),
                        Toast.LENGTH_SHORT);
                return;
            }

            if (Brasaria_Statics.isNumeric(Verifynum)) {
                if (Verifynum.length() == 6) {

                } else {
                    Brasaria_Toast.makeText(
                            mContext,
                            mContext.getString(Brasaria_GetResId.GetId(mContext,
                                    "brasaria_binging_verify_error", "string")),
                            Toast.LENGTH_SHORT);
                    return;
                }
            } else {
                Brasaria_Toast.makeText(
                        mContext,
                        mContext.getString(Brasaria_GetResId.GetId(mContext,
                                "brasaria_binging_verify_error", "string")),
                        Toast.LENGTH_SHORT);
                return;
            }

            showLoading(mContext.getString(Brasaria_GetResId.GetId(mContext,
                    "brasaria_dialog_binding_binding", "string")));
            // Sends the token, the number and the code together with the password stored in the
            // user info.
            mLoginAuthority_Net.BingMobile(mBrasaria_UserInfo.getUserToken(), phone, Verifynum,
                    mBrasaria_UserInfo.getUserPwd());
        } else if (v == mCountdown) {

            // time equals 60 only while no countdown is running. Because the field is static, a
            // countdown started by any instance blocks new code requests here.
            if (time != 60)
                return;

            if (mBrasaria_UserInfo == null) {
                Brasaria_Toast.makeText(
                        mContext,
                        mContext.getString(Brasaria_GetResId.GetId(mContext,
                                "brasaria_dialog_regist_error_1", "string")),
                        Toast.LENGTH_SHORT);
                return;
            }

            // The phone number goes through the same checks as in the bind branch before a code is
            // requested.
            String phone = mPhonenum.getText().toString();

            if (Brasaria_Statics.IsNull(phone)) {
                Brasaria_Toast.makeText(
                        mContext,
                        mContext.getString(Brasaria_GetResId.GetId(mContext,
                                "brasaria_binging_phonenum_null", "string")),
                        Toast.LENGTH_SHORT);
                return;
            }

            if (Brasaria_Statics.isNumeric(phone)) {
                if (phone.length() == 11) {

                } else {
                    Brasaria_Toast.makeText(
                            mContext,
                            mContext.getString(Brasaria_GetResId.GetId(mContext,
                                    "brasaria_binging_phonenum_error", "string")),
                            Toast.LENGTH_SHORT);
                    return;
                }
            } else {
                Brasaria_Toast.makeText(
                        mContext,
                        mContext.getString(Brasaria_GetResId.GetId(mContext,
                                "brasaria_binging_phonenum_error", "string")),
                        Toast.LENGTH_SHORT);
                return;
            }

            String pattern = "^[1]\\d{10}$";// 正则匹配规则，
            Matcher phoneMatcher = Pattern.compile(pattern).matcher(phone);
            if (!phoneMatcher.matches()) {
                Brasaria_Toast.makeText(
                        mContext,
                        mContext.getString(Brasaria_GetResId.GetId(mContext,
                                "brasaria_binging_phonenum_error", "string")),
                        Toast.LENGTH_SHORT);
                return;
            }

            showLoading(mContext.getString(Brasaria_GetResId.GetId(mContext,
                    "brasaria_dialog_binding_sendcodeing", "string")));
            // BindMobile_GETCODE tells the helper which purpose the requested code serves.
            mLoginAuthority_Net.GetValidatedCodes(mBrasaria_UserInfo.getUserToken(), phone,
                    Brasaria_LoginAuthority_Net.BindMobile_GETCODE);
        }
    }

    /**
     * A Handler made with no arguments uses the looper of the thread that constructed this view,
     * so the runnable posts to that thread.
     */
    private Handler handler = new Handler();
    /**
     * Static, so it is shared by all instances and survives this view; it is reset to 60 only when
     * a countdown finishes.
     */
    private static int time = 60; // 剩余的时间

    /**
     * 每隔一秒更新一次按钮的文字，刷新
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Shows the current value, then decrements it. Starting at 60, the ticks show 60, 59 …
            // 1; after 1 is shown, time reaches 0, so it is reset to 60 and the button text is
            // restored, which gives 60 one-second ticks.
            mCountdown.setText(String.format(Brasaria_GetResId.GetString(mContext,
                    "brasaria_account_waitphonenum"), time--));
            if (time == 0) {
                time = 60;// 重置
                handler.removeCallbacks(runnable);
                mCountdown.setText(Brasaria_GetResId.GetString(mContext, "brasaria_dialog_binding_sendcode"));
            } else
                handler.postDelayed(runnable, 1000);
        }
    };
}
