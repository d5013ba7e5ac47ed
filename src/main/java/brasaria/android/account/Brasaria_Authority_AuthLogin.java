/*
 * Starts an automatic login for the first saved account and gives the user a few seconds to cancel
 * it in favour of manual login. Login sends tourist accounts to the quick tourist flow, and other
 * accounts only when their login flag is 1. Both paths show a loading view plus a floating
 * "switch" banner, then act after a delay posted to a Handler. Tapping the banner sets isSwitch,
 * stops the network helper, closes both views and opens manual login. The delayed tourist step and
 * both network callbacks check isSwitch, so results that arrive after a switch are ignored.
 */
package brasaria.android.account;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import brasaria.android.info.Brasaria_UserInfo;
import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_GetResId;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.android.view.Brasaria_Toast;
import brasaria.tools.android.logs.Logs;

public class Brasaria_Authority_AuthLogin {
	/**
	 * Delay in milliseconds (3000) between showing the loading view and banner and going on with
	 * the login, which is the window in which a banner tap can switch.
	 */
	private  final int Wait_time=3000;
	/**
	 * Holds the password that was sent, so the success callback can store it on the account.
	 */
	private String newPwd;
	private Brasaria_LoginAuthority_Net mLoginAuthority_Net = null;
	private WindowManager mWindowManager;
	private LayoutParams mLayoutParams;
	private LinearLayout mLinearLayout;
	private AnimationSet mAnimationSet;// 动画集	
	private boolean isSwitch=false;

	public void Login() {
		// Reset at each start so a switch made during an earlier attempt does not block this one.
		isSwitch = false;
		List<Brasaria_UserInfo> mUserList = Brasaria_UserInfo.getUserInfoList(Brasaria_Entry_Model.mActivity, false, false);
		// Only the first entry is used; a null or empty list leaves the method without showing
		// anything.
		if (mUserList != null && mUserList.size() > 0) {
			Brasaria_UserInfo mUserInfo = mUserList.get(0);
			if (mUserInfo.getUserType() == 1) {
				Login_TouristAuth();
			} else {
				// Non-tourist accounts whose login flag is not 1 are not logged in automatically,
				// and nothing is shown for them.
				if (mUserInfo.getUserLoginFlag() == 1) {
					Login_auth(mUserInfo.getUserName(),mUserInfo.getUserPwd());
				}
			}
		}
	}
	
	private void Login_auth(final String username , final String pwd){
		if (Brasaria_Statics.IsNull(username)) {//帐号是空
			Brasaria_Toast.makeText(Brasaria_Entry_Model.mActivity,Brasaria_GetResId.GetString(Brasaria_Entry_Model.mActivity, "brasaria_tip_regist_account_error"), Toast.LENGTH_SHORT);
			return;
		}
		if (Brasaria_Statics.IsNull(pwd)) {//密码是空
			Brasaria_Toast.makeText(Brasaria_Entry_Model.mActivity,Brasaria_GetResId.GetString(Brasaria_Entry_Model.mActivity, "brasaria_tip_regist_pwd_error"), Toast.LENGTH_SHORT);
			return;
		}
		// A string passes only when each character encodes to one byte: "abc" gives 3 == 3, while
		// a name containing a non-ASCII character has more bytes than characters and gets the
		// error toast.
		if(pwd.length() == pwd.getBytes().length&&username.length() == username.getBytes().length){	
			// The network helper is created lazily and then reused; the banner tap reaches the
			// same instance to stop it.
			if (mLoginAuthority_Net == null) {
				mLoginAuthority_Net = new Brasaria_LoginAuthority_Net(Brasaria_Entry_Model.mActivity, mLogin_Net_callback);
			}
			Brasaria_Authority_LoadingView.show_Loading(Brasaria_Entry_Model.mActivity, username, false);
			show_switch(Brasaria_Entry_Model.mActivity);
			// Unlike the tourist path, this runnable does not check isSwitch; after a tap it
			// relies on setNetStop and the isSwitch checks in the callbacks. new Handler() binds
			// to the calling thread's Looper, so this must run on a thread that has one.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Logs.i("info", "  mAccount = " +username);
					newPwd=pwd;
					mLoginAuthority_Net.Login(username, pwd);
				}
			}, Wait_time);
		}else{
			Brasaria_Toast.makeText(Brasaria_Entry_Model.mActivity, Brasaria_GetResId.GetString(Brasaria_Entry_Model.mActivity, "brasaria_tip_account_notchinese_error"), Toast.LENGTH_SHORT);
		}
	}

	private void Login_TouristAuth() {
		Brasaria_Authority_LoadingView.show_Loading(Brasaria_Entry_Model.mActivity,Brasaria_GetResId.GetString(Brasaria_Entry_Model.mActivity,"brasaria_dialog_loading_tip_tourist"), false);
		show_switch(Brasaria_Entry_Model.mActivity);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// If the banner was tapped during the wait, the loading view is already closed and
				// manual login is open, so nothing more is done.
				if(!isSwitch){
					Close_loading();
					Brasaria_Authority.Login_TouristQuick(Brasaria_Entry_Model.mActivity);	
				}
			}
		}, Wait_time);
	}

	/**
	 * Both results are dropped once isSwitch is true. A failure closes the views, shows a toast
	 * and opens manual login with no prefilled name or password.
	 */
	private Brasaria_LoginAuthority_Net.Login_Net_callback mLogin_Net_callback = new Brasaria_LoginAuthority_Net.Login_Net_callback() {

		@Override
		public void LoginFail(int flag, int code, String msg) {
			if(!isSwitch){
				Close_loading();
				Brasaria_Toast.makeText(Brasaria_Entry_Model.mActivity, Brasaria_GetResId.GetString(Brasaria_Entry_Model.mActivity, "brasaria_net_login_fail"),Toast.LENGTH_SHORT);
				Brasaria_Authority.Login_NoQuick(Brasaria_Entry_Model.mActivity,null,null);
			}
		}

		@Override
		public void LoginSuccess(int flag, String token, JSONObject userinfo) {
			if(!isSwitch){
				Close_loading();
				JSONObject info=null;
				try{
					// The nested "userInfo" object of the response is what gets passed on as a
					// string, together with the token, to Brasaria_Statics.LoginSuccess.
					info=userinfo.getJSONObject("userInfo");
				} catch (JSONException e){
					e.printStackTrace();
				}
				// Only a plain-login flag updates the stored account: the sent password is saved
				// and the login flag is set to 1, so the next Login call logs in automatically
				// again, and then the floating frame is shown.
				if (flag == Brasaria_LoginAuthority_Net.LOGINFLAG_Login) {
					Brasaria_Toast.makeText(Brasaria_Entry_Model.mActivity,Brasaria_Entry_Model.mActivity.getString(Brasaria_GetResId.GetId(Brasaria_Entry_Model.mActivity,"brasaria_net_login_success", "string")),Toast.LENGTH_SHORT);
					Brasaria_Entry_Model.getInstance().userInfo.setUserPwd(newPwd);
					Brasaria_Entry_Model.getInstance().userInfo.setUserLoginFlag(1);
					Brasaria_UserInfo.save(Brasaria_Entry_Model.mActivity, Brasaria_Entry_Model.getInstance().userInfo);
					Brasaria_Authority_FloatFrame.getInstance().Show(Brasaria_Entry_Model.mActivity,Brasaria_Entry_Model.getInstance().userInfo.getUserName());
					Brasaria_Statics.LoginSuccess(token, info.toString());
				}

			}
		}
	};

	/**
	 * Used on every exit path so the spinner and the banner are always removed together.
	 */
	private void Close_loading() {
		Brasaria_Authority_LoadingView.stop_Loading();
		Close_switch();
	}
	
	private void show_switch(final Context context) {
		// Removes any banner from an earlier call first, so repeated starts never leave two
		// attached.
		Close_switch();
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		mAnimationSet = new AnimationSet(true);
		AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);	
		alphaAnimation.setDuration(1500);
		alphaAnimation.setStartOffset(0);
		mAnimationSet.addAnimation(alphaAnimation);
		mAnimationSet.setFillBefore(false);
		mAnimationSet.setFillAfter(true);
		mLinearLayout = new LinearLayout(context);
		mLinearLayout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mLinearLayout.setBackgroundResource(Brasaria_GetResId.GetId(context, "brasaria_authlogin_swittch", "drawable"));
		mLinearLayout.setVisibility(View.VISIBLE);
		mLinearLayout.setGravity(Gravity.CENTER_VERTICAL);
		// 加载logo图片
		ImageView logoimg = new ImageView(context);
		LinearLayout.MarginLayoutParams mp_img = new MarginLayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		mp_img.setMargins(10, 5, 10, 5);
		LinearLayout.LayoutParams rllayout_imgview = new LinearLayout.LayoutParams(mp_img);
		logoimg.setLayoutParams(rllayout_imgview);
		logoimg.setImageDrawable(Brasaria_GetResId.GetDrawable(context,"brasaria_account_switch"));
		logoimg.setScaleType(ScaleType.MATRIX);
		logoimg.setId(10);
		mLinearLayout.addView(logoimg);
		// 加载textview
		final TextView mTextView = new TextView(context);
		LinearLayout.MarginLayoutParams mp_text = new MarginLayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams rllayout_textview = new LinearLayout.LayoutParams(mp_text);
		mTextView.setLayoutParams(rllayout_textview);
		mTextView.setText(Brasaria_GetResId.GetString(context,"brasaria_account_swittch_name_tip"));
		mTextView.setTextColor(context.getResources().getColor(Brasaria_GetResId.GetId(context,"brasaria_color_white", "color")));
		mLinearLayout.addView(mTextView);
		//点击的效果
		mLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isSwitch is set before stopping the request, so the callbacks and the pending
				// tourist step see the switch and do nothing.
				isSwitch=true;
				if(mLoginAuthority_Net!=null){
					mLoginAuthority_Net.setNetStop(true);
				}
				Close_loading();
				Brasaria_Authority.Login_NoQuick(context, null, null);
			}
		});
		// An application-level window that is not focusable, so key input still goes to the
		// activity; it sits at the top right, 50 pixels down from the top.
		mLayoutParams = new LayoutParams();
		mLayoutParams.type = LayoutParams.TYPE_APPLICATION;
		mLayoutParams.height = LayoutParams.WRAP_CONTENT;
		mLayoutParams.width = LayoutParams.WRAP_CONTENT;
		mLayoutParams.format = PixelFormat.RGBA_8888;
		mLayoutParams.alpha = 1.0f; // 设置透明度
		mLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT; // 右上角显示
		mLayoutParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE;
		mLayoutParams.y = 50;
		mWindowManager.addView(mLinearLayout, mLayoutParams);
	}

	public void Close_switch() {
		// removeView throws IllegalArgumentException if the view is no longer attached, and that
		// is ignored here. Both fields are then cleared, so later calls do nothing.
		if (mWindowManager != null&&mLinearLayout!=null) {
			try {
				mWindowManager.removeView(mLinearLayout);
			} catch (IllegalArgumentException e) {
				// 界面销毁时已随之移除
			}
			mLinearLayout = null;
			mWindowManager = null;
		}
	}	
	
	/**
	 * Divides by the screen density and adds 0.5 to round before truncating: 100 px at density 1.5
	 * gives 66.67 + 0.5 = 67.17, so 67 dip.
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}
}
