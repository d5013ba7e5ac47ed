/*
 * A LinearLayout that asks the user to bind an email address to the current account and reports
 * the outcome through BindingEmail_callback, together with the type set by setType. The bind
 * button validates the field, shows a loading dialog and calls BingEmail on a
 * Brasaria_LoginAuthority_Net with the token, user ID and password held in Brasaria_Entry_Model.
 * The network callback closes the loading dialog, then either records the email and reports
 * success or shows an error toast.
 */
package brasaria.android.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.json.JSONObject;

import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_GetResId;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.android.view.Brasaria_Loading;
import brasaria.android.view.Brasaria_Toast;

@SuppressLint("ViewConstructor")
public class Brasaria_Authority_Binding_Email extends LinearLayout implements View.OnClickListener {
	
    private Context mContext;
    
    private BindingEmail_callback mBinding_callback;
    
    /**
     * Value the caller sets through setType and gets back unchanged as the second callback
     * argument; it stays 0 until setType is called.
     */
    private int mType;
    
    /**
     * Flag values passed as the first argument of BindingEmail_callback.callback.
     */
    public static  final int BindEmail_skip = 1; // 绑定邮箱跳过
    
    public static final int BindEmail_Fail = 2; // 绑定邮箱 失败
    
    public static final int BindEmail_Success = 3; // 绑定邮箱 成功
    
	private Brasaria_LoginAuthority_Net mLoginAuthority_Net;
	
	private EditText mEmail; // 邮箱输入
	
	private Button mSkip_btn; // 跳过
	
	private Button mbind_btn; // 绑定邮箱
	
    public Brasaria_Authority_Binding_Email(Context context,BindingEmail_callback callback) {
        super(context);
        mContext = context;
        mBinding_callback = callback;
        init();
    }
    
    /**
     * Inflates the layout into this view itself, so findViewById on the returned root finds the
     * buttons and the field. mLogin_Net_callback can be handed to the network helper here because
     * field initialisers run before the constructor body calls init.
     */
    private void init(){
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(Brasaria_GetResId.GetId(mContext, "brasaria_binding_email_dialog", "layout"), this);
        mLoginAuthority_Net = new Brasaria_LoginAuthority_Net(mContext,mLogin_Net_callback);
        mSkip_btn = (Button)v.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_binding_skip_btn", "id"));
        mSkip_btn.setOnClickListener(this);
        mbind_btn = (Button)v.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_binding_btn", "id"));
        mbind_btn.setOnClickListener(this);
        mEmail = (EditText)v.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_bind_email_editText", "id"));
        mEmail.requestFocus(); 
    }
    
    public void setType(int type){
    	mType = type;
    }
    
    private Brasaria_LoginAuthority_Net.Login_Net_callback mLogin_Net_callback = new Brasaria_LoginAuthority_Net.Login_Net_callback() {
		
		@Override
		public void LoginSuccess(int flag, String token, JSONObject userinfo) {
			Brasaria_Loading.stop_Loading();
			if (flag == Brasaria_LoginAuthority_Net.LOGINFLAG_BingEmail) {
				// Reads the field again when the response arrives, so it stores whatever the field
				// holds at that moment, and only then notifies the caller with BindEmail_Success.
				Brasaria_Entry_Model.getInstance().userInfo.setUserEmail(mEmail.getText().toString());
				mBinding_callback.callback(BindEmail_Success,mType);
			}
		}
		
		@Override
		public void LoginFail(int flag, int code, String msg) {
			Brasaria_Loading.stop_Loading();
			if(flag == Brasaria_LoginAuthority_Net.LOGINFLAG_BingEmail){
				String ErrorMsg = Brasaria_Statics.GetToast_Ucenter(mContext,code);
				Brasaria_Toast.makeText(mContext, ErrorMsg, Toast.LENGTH_SHORT);
			}
		}
	};
    
	
	@Override
	public void onClick(View v) {
		// Skip reports at once, with no network call.
		if (v == mSkip_btn) {
			mBinding_callback.callback(BindEmail_skip,mType);
		}
		else if(v == mbind_btn){
			String email = mEmail.getText().toString();
			// Empty input and malformed input each get their own toast and stop before the loading
			// dialog appears.
			if(Brasaria_Statics.IsNull(email)){
				String str = Brasaria_GetResId.GetString(mContext, "brasaria_binging_email_null");
				Brasaria_Toast.makeText(mContext, str, Toast.LENGTH_SHORT);
				return;
			}
			if (!Brasaria_Statics.isEmail(email)) {
				String str = Brasaria_GetResId.GetString(mContext, "brasaria_binging_email_error");
				Brasaria_Toast.makeText(mContext, str, Toast.LENGTH_SHORT);
				return;
			}
			Brasaria_Loading.show_Loading(mContext, Brasaria_GetResId.GetString(mContext, "brasaria_dialog_binding_email"),false);
			// The result arrives in mLogin_Net_callback, which must stop the loading dialog shown
			// just above.
			mLoginAuthority_Net.BingEmail(Brasaria_Entry_Model.getInstance().userInfo.getUserToken(), Brasaria_Entry_Model.getInstance().userInfo.getUserID(), email, Brasaria_Entry_Model.getInstance().userInfo.getUserPwd());
		}
	}
	
    public interface BindingEmail_callback {
        public void callback(int flag,int type);
    }

}
