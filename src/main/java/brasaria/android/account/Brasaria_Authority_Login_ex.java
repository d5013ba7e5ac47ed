/*
 * Shows the first login choice: a guest quick login or a switch to the account login dialog. The
 * quick path, from the button or from Login_TouristQuick, hides the dialog, shows a loading view
 * and asks Brasaria_LoginAuthority_Net for a quick registration, and the answer arrives in
 * mLogin_Net_callback. A successful quick registration is saved as the current user, then either
 * reported at once or, when the login count for that id exceeds one, handed to a binding dialog
 * whose callback reports it instead. onCreate must run before either quick path, since it creates
 * the network helper.
 */
package brasaria.android.account;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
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

public class Brasaria_Authority_Login_ex extends Dialog implements View.OnClickListener {

    private Context mContext;
    private static final String Log_Tag = "Brasaria_Authority_Login_ex ==>";

    private Button mQuickLogin;
    private Button mLogin;
    /**
     * Filled by a successful quick registration and read again by mBindingAccount_callback for its
     * token.
     */
    private Brasaria_UserInfo mBrasaria_UserInfo = null;
    private Brasaria_LoginAuthority_Net mLoginAuthority_Net;

    public Brasaria_Authority_Login_ex(Context context, int theme) {
        super(context, theme);
        this.mContext = context;
    }

    /**
     * Same steps as the quick-login button; it uses mLoginAuthority_Net, which only exists once
     * onCreate has run.
     */
    public void Login_TouristQuick() {
        Logs.i("info", "Login_Quick ++++++++++");
        Brasaria_Authority.hideDialog();
        this.showLoading();
        mLoginAuthority_Net.RegistQuick("");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logs.i("info", "Brasaria_Authority_Login_ex ==>onCreate ");
        setContentView(Brasaria_GetResId.GetId(mContext, "brasaria_account_login_ex", "layout"));
        this.setCanceledOnTouchOutside(false);
        mBrasaria_UserInfo = new Brasaria_UserInfo();
        mLoginAuthority_Net = new Brasaria_LoginAuthority_Net(mContext, mLogin_Net_callback);
        mQuickLogin = ((Button) findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_login_ex_quick", "id")));
        mQuickLogin.setOnClickListener(this);

        mLogin = ((Button) findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_login_ex_login", "id")));
        mLogin.setOnClickListener(this);
    }

    private Brasaria_LoginAuthority_Net.Login_Net_callback mLogin_Net_callback = new Brasaria_LoginAuthority_Net.Login_Net_callback() {
        @Override
        public void LoginSuccess(int flag, String token, JSONObject userinfo) {
            // Only quick-registration answers are handled here; a success with any other flag does
            // nothing.
            if (flag == Brasaria_LoginAuthority_Net.LOGINFLAG_Regist_Quick) {
                JSONObject info = null;
                try {
                    info = userinfo.getJSONObject("userInfo");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Stays 0 if the id cannot be read, which leads to the immediate-success branch.
                int LoginNum = 0;
                try {
                    LoginNum = Brasaria_Account_QuickLogin_Data.getLogin_num(info.getString("id"));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                // The user is stored with type 1 and login flag 1 before the branch, so it is
                // saved whether or not binding follows.
                mBrasaria_UserInfo.cleanUserInfo();
                mBrasaria_UserInfo.parseToBaseInfo(userinfo);
                mBrasaria_UserInfo.setUserType(1);
                mBrasaria_UserInfo.setUserLoginFlag(1);
                mBrasaria_UserInfo.setUserPwd("123456");
                Brasaria_Entry_Model.getInstance().userInfo = mBrasaria_UserInfo;
                Brasaria_UserInfo.save(mContext, mBrasaria_UserInfo);
                Brasaria_Loading.stop_Loading();

                // For example, a count of 2 opens the binding dialog with the token and the full
                // answer, and success is then reported from mBindingAccount_callback; a count of 0
                // or 1 reports success here after showing the guest tip.
                if (LoginNum > 1) {
                    Brasaria_Authority_Binding_Account mBinding_Account = new Brasaria_Authority_Binding_Account(
                            mContext,
                            mBindingAccount_callback,
                            Brasaria_GetResId.GetId(mContext, "brasaria_LoginDialog", "style"));
                    mBinding_Account.setUserInfo(token, userinfo);
                    mBinding_Account.show();
                }
                else {
                    Brasaria_Authority.hideDialog();
                    Brasaria_Authority_FloatFrame.getInstance().Show(Brasaria_Entry_Model.mActivity,
                            Brasaria_GetResId.GetString(Brasaria_Entry_Model.mActivity, "brasaria_loginsuccess_tip_tourist"));
                    Brasaria_Statics.LoginSuccess(token, info.toString());
                }
            }
        }

        @Override
        public void LoginFail(int flag, int error, String msg) {
            // Every failure closes the loading view and hides the dialog, but only a
            // quick-registration failure shows a message.
            Brasaria_Loading.stop_Loading();
            Brasaria_Authority.hideDialog();
            String ErrorMsg = Brasaria_Statics.GetToast_Ucenter(mContext, error);
            if (flag == Brasaria_LoginAuthority_Net.LOGINFLAG_Regist_Quick) {
                Brasaria_Toast.makeText(mContext, ErrorMsg, Toast.LENGTH_SHORT);
            }
        }
    };

    /**
     * Reports the user info returned by the binding dialog, paired with the token saved from the
     * quick registration.
     */
    private Brasaria_Authority_Binding_Account.BindingAccount_callback mBindingAccount_callback = new Brasaria_Authority_Binding_Account.BindingAccount_callback() {
        @Override
        public void callback(JSONObject userInfo) {
            Brasaria_Loading.stop_Loading();
            Logs.i("info", "mBindingAccount_callback   " + "");
            Brasaria_Authority.hideDialog();
            // the binding has already renamed this user (the current one), so it keeps its token
            Brasaria_Statics.LoginSuccess(mBrasaria_UserInfo.getUserToken(), userInfo.toString());
        }
    };

    /**
     * Same key handling as the account dialog, except that the back key-up goes through
     * Brasaria_Authority.hideDialog before reporting code 11.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                Brasaria_Authority.hideDialog();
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

    @Override
    public void onClick(View v) {
        if (v == mQuickLogin) // 游客快速登录
        {
            Logs.i("info", "Login_Quick ++++++++++");
            Brasaria_Authority.hideDialog();
            this.showLoading();
            mLoginAuthority_Net.RegistQuick("");
        } else if (v == mLogin) // 账号登录
        {
            // Hands over to the account login dialog, which then handles the rest of the login and
            // reports its result.
            Brasaria_Authority.hideDialog();
            Brasaria_Authority_Brasaria_Login loginDialog = new Brasaria_Authority_Brasaria_Login(mContext,
                    Brasaria_GetResId.GetId(mContext, "brasaria_LoginDialog", "style"));
            loginDialog.show();
        }
    }

    private void showLoading() {
        Brasaria_Loading.show_Loading(mContext,
                Brasaria_GetResId.GetString(mContext, "brasaria_net_login_loading"), false);
    }
}
