/*
 * Runs an account dialog whose login page, registration page, phone-registration page and two
 * binding pages are switched inside one pager by code, never by swiping. Each page is built with a
 * callback from this class. A callback fills the shared Brasaria_UserInfo and installs it on
 * Brasaria_Entry_Model, then either moves the pager to a binding page or saves the user, hides
 * through Brasaria_Authority and reports success. Text to report after a registration or a tourist
 * account binding is kept in fields, so a later binding callback can send it. Credentials from
 * setUserName_Pwd must arrive before onCreate, and onCreate must run before Login_TouristQuick is
 * called.
 */
package brasaria.android.account;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import brasaria.android.info.Brasaria_UserInfo;
import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_GetResId;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.android.view.Brasaria_Toast;
import brasaria.android.view.brasaria_ViewPage;
import brasaria.tools.android.logs.Logs;

/**
 * Login and registration dialog whose pages sit in a non-swipeable pager. It reports the outcome
 * through Brasaria_Statics.LoginSuccess or LoginFail; a registration is reported only after the
 * binding step is finished or skipped.
 */
public class Brasaria_Authority_Account extends Dialog implements
		View.OnClickListener {
	private Context mContext;
	/**
	 * Entrance types handed to the binding pages and echoed back as the type argument of their
	 * callbacks: 1 after a registration, 2 after a tourist account went through the
	 * binding-account dialog. The callbacks pick their reporting path from this value.
	 */
	private static final int Bind_Entrance_Type_Regist = 1;
	private static final int Bind_Entrance_Type_BindAccount = 2;
	private static final String Log_Tag = "Authority_Login" + " ==>";
	private TextView mTitleLogin, mTitleRegist;
	private View mTitleLoginLine, mTitleRegistLine;
	private RelativeLayout mTitleLoginLay, mTitleRegistLay;
	private Brasaria_Authority_Login mLoginView;
	private Brasaria_Authority_Regist mRegistView;
	private Brasaria_Authority_Binding mBindingView;
	private Brasaria_Authority_Binding_Email mBindingEmail;
	private Brasaria_Authority_Regist_phone mRegistPhone;
	/**
	 * Pages in pager order; read by MyPagerAdapter.destroyItem and by the back key handler to
	 * reach the skip button of the current binding page.
	 */
	private List<View> viewList;
	private brasaria_ViewPage viewPager;
	/**
	 * Pages 1 and 4 both count as register pages for the tabs and the back key; 2 and 3 are the
	 * binding pages.
	 */
	private static final int ViewPage_Login_Index = 0;
	private static final int ViewPage_Regist_Index = 1;
	private static final int ViewPage_BindPhone_Index = 2;
	private static final int ViewPage_BindEmail_Index = 3;
	private static final int ViewPage_Regist_Phone = 4;
	/**
	 * User record shared by all callbacks. Each success path clears and refills this same object
	 * and installs it as Brasaria_Entry_Model's current user, so a binding callback later saves
	 * whatever the registration or login left here.
	 */
	private Brasaria_UserInfo mBrasaria_UserInfo = null;

	public Brasaria_Authority_Account(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}
	
	
	/**
	 * Starts the tourist quick login on the login page after hiding through Brasaria_Authority;
	 * mLoginView is created in onCreate, so the dialog must have been created first.
	 */
	public void Login_TouristQuick() {
		Logs.i("info", "Login_Quick ++++++++++");
		Brasaria_Authority.hideDialog();
		mLoginView.Login_TouristQuick();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logs.i("info", Log_Tag + "onCreate ");
		setContentView(Brasaria_GetResId.GetId(mContext,
				"brasaria_account_login", "layout"));
		// Outside touches are ignored, so the dialog closes only through the flows below or the
		// back key.
		setCanceledOnTouchOutside(false);
		mBrasaria_UserInfo = new Brasaria_UserInfo();
		mLoginView = new Brasaria_Authority_Login(mContext, mLogin_callback);
		// Hands credentials from setUserName_Pwd to the login page, then drops them so they are
		// used for this creation only.
		mLoginView.setUserName_Pwd(UserName, UserPwd);
		UserName = null;
		UserPwd = null;
		mRegistView = new Brasaria_Authority_Regist(mContext, mRegist_callback);
		mBindingView = new Brasaria_Authority_Binding(mContext,
				mBinding_callback);
		mBindingEmail = new Brasaria_Authority_Binding_Email(mContext, mBindingEmail_callback);
		mRegistPhone = new Brasaria_Authority_Regist_phone(mContext, mRegist_Phone_callback);
		mTitleLogin = (TextView) findViewById(Brasaria_GetResId.GetId(mContext,
				"brasaria_login_title_textView", "id"));
		mTitleRegist = (TextView) findViewById(Brasaria_GetResId.GetId(mContext,
				"brasaria_regist_title_textView", "id"));
		mTitleLoginLine = findViewById(Brasaria_GetResId.GetId(mContext,
				"brasaria_login_title_line", "id"));
		mTitleRegistLine = findViewById(Brasaria_GetResId.GetId(mContext,
				"brasaria_regist_title_line", "id"));
		mTitleLoginLay = (RelativeLayout) findViewById(Brasaria_GetResId.GetId(
				mContext, "brasaria_login_title", "id"));
		mTitleRegistLay = (RelativeLayout) findViewById(Brasaria_GetResId.GetId(
				mContext, "brasaria_regist_title", "id"));
		mTitleLoginLay.setOnClickListener(this);
		mTitleRegistLay.setOnClickListener(this);

		viewPager = (brasaria_ViewPage) findViewById(Brasaria_GetResId.GetId(
				mContext, "brasaria_account_viewpage", "id"));
		// The order of the pages must match the ViewPage_*_Index constants: 0 is login, 1 is
		// register, 2 is phone binding, 3 is email binding and 4 is phone registration.
		viewList = new ArrayList<View>();

		// 将要分页显示的View装入数组中
		viewList.add(mLoginView);
		viewList.add(mRegistView);
		viewList.add(mBindingView);
		viewList.add(mBindingEmail);
		viewList.add(mRegistPhone);
		viewPager.setPagingEnabled(false);// 添加此行代码屏蔽掉ViewPager滑动效果
		// 数据适配器
		PagerAdapter mPagerAdapter = new MyPagerAdapter(viewList);

		// 绑定适配器
		viewPager.setAdapter(mPagerAdapter);
		viewPager.setCurrentItem(ViewPage_Login_Index);

		// 绑定监听器
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrollStateChanged(int arg0) {

			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			// Any page other than login, including both binding pages, highlights the register
			// tab.
			public void onPageSelected(int arg0) {
				if (arg0 == ViewPage_Login_Index) {
					Title_show_login();
				} else {
					Title_show_Regist();
				}
			}
		});

	}

	/**
	 * Held only between setUserName_Pwd and onCreate; a call after onCreate stores values that the
	 * login page never receives.
	 */
	private String UserName, UserPwd;

	public void setUserName_Pwd(String name, String pwd) {
		UserName = name;
		UserPwd = pwd;
	}

	/**
	 * JSON text of the userInfo object from the latest registration, reported by the binding
	 * callbacks for the registration entrance; if the response has no userInfo it keeps its
	 * earlier value.
	 */
	private String RegistReq;
	/**
	 * After a normal registration the user is set in memory but neither saved nor reported here.
	 * BindingMode "1" sends the flow to the email binding page, any other value or null to the
	 * phone binding page, and that page's callback finishes it.
	 */
	private Brasaria_Authority_Regist.Regist_callback mRegist_callback = new Brasaria_Authority_Regist.Regist_callback() {

		public void Regist_Success(String token, JSONObject userinfo,
				boolean isRemember, String PassWord) {
			Brasaria_Toast.makeText(
					mContext,
					mContext.getString(Brasaria_GetResId.GetId(mContext,
							"brasaria_net_Regist_success", "string")),
					Toast.LENGTH_SHORT);
			try {
				RegistReq = userinfo.getJSONObject("userInfo").toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mBrasaria_UserInfo.cleanUserInfo();
			mBrasaria_UserInfo.parseToBaseInfo(userinfo);
			mBrasaria_UserInfo.setUserPwd(PassWord);
			Brasaria_Entry_Model.getInstance().userInfo.setUserPwd(PassWord);
			// The remember choice is stored as login flag 1 or 0, in the same way in each success
			// path.
			if (isRemember) {
				mBrasaria_UserInfo.setUserLoginFlag(1);
			} else {
				mBrasaria_UserInfo.setUserLoginFlag(0);
			}
			Brasaria_Entry_Model.getInstance().userInfo = mBrasaria_UserInfo;
			
			// Email binding gets only the entrance type, while phone binding also receives the
			// shared user record.
			if (!Brasaria_Statics.IsNull(Brasaria_Statics.Brasaria_Authority_BindingMode)&&Brasaria_Statics.Brasaria_Authority_BindingMode.equals("1")) {
				mBindingEmail.setType(Bind_Entrance_Type_Regist);
				viewPager.setCurrentItem(ViewPage_BindEmail_Index);
			} else {
				mBindingView.setUserinfo(mBrasaria_UserInfo,
						Bind_Entrance_Type_Regist);
				viewPager.setCurrentItem(ViewPage_BindPhone_Index); // 注册完成直接进入手机绑定界面.
			}
		}
	};

	/**
	 * Phone registration has no binding step. After filling the shared user exactly as a normal
	 * registration does, it hides, saves the user and reports RegistReq at once.
	 */
	private Brasaria_Authority_Regist_phone.Regist_Phone_callback mRegist_Phone_callback = new Brasaria_Authority_Regist_phone.Regist_Phone_callback() {

		public void Regist_Success(String token, JSONObject userinfo,
				boolean isRemember, String PassWord) {
			Brasaria_Toast.makeText(
					mContext,
					mContext.getString(Brasaria_GetResId.GetId(mContext,
							"brasaria_net_Regist_success", "string")),
					Toast.LENGTH_SHORT);
			try {
				RegistReq = userinfo.getJSONObject("userInfo").toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mBrasaria_UserInfo.cleanUserInfo();
			mBrasaria_UserInfo.parseToBaseInfo(userinfo);
			mBrasaria_UserInfo.setUserPwd(PassWord);
			Brasaria_Entry_Model.getInstance().userInfo.setUserPwd(PassWord);
			if (isRemember) {
				mBrasaria_UserInfo.setUserLoginFlag(1);
			} else {
				mBrasaria_UserInfo.setUserLoginFlag(0);
			}
			Brasaria_Entry_Model.getInstance().userInfo = mBrasaria_UserInfo;
			Brasaria_Authority.hideDialog();
			Brasaria_UserInfo.save(mContext, mBrasaria_UserInfo);
			Brasaria_Statics.LoginSuccess(mBrasaria_UserInfo.getUserToken(),
					RegistReq);
			
			
		}
	};
	
	private Brasaria_Authority_Login.Login_callback mLogin_callback = new Brasaria_Authority_Login.Login_callback() {

		public void Login_Success(int flag, String token,
				JSONObject userinfo, boolean isRemember, String PassWord) {
			
			// info and RegistReq_userinfo both take the userInfo sub-object. info is reported now,
			// and RegistReq_userinfo later by a binding callback for the account entrance.
			JSONObject info = null;
			try {
				info = userinfo.getJSONObject("userInfo");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				RegistReq_userinfo = userinfo.getJSONObject("userInfo");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A flag other than these two leaves the dialog open and reports nothing.
			if (flag == Brasaria_LoginAuthority_Net.LOGINFLAG_Login) {
				Brasaria_Toast.makeText(
						mContext,
						mContext.getString(Brasaria_GetResId.GetId(mContext,
								"brasaria_net_login_success", "string")),
						Toast.LENGTH_SHORT);
				Brasaria_Authority.hideDialog();

				mBrasaria_UserInfo.cleanUserInfo();
				mBrasaria_UserInfo.parseToBaseInfo(userinfo);
				mBrasaria_UserInfo.setUserPwd(PassWord);
				Brasaria_Entry_Model.getInstance().userInfo.setUserPwd(PassWord);

				if (isRemember) {
					mBrasaria_UserInfo.setUserLoginFlag(1);
				} else {
					mBrasaria_UserInfo.setUserLoginFlag(0);
				}
				Brasaria_Entry_Model.getInstance().userInfo = mBrasaria_UserInfo;

				Brasaria_UserInfo.save(mContext, mBrasaria_UserInfo);

				// For a normal login the float frame shows the user name; the direct tourist path
				// below shows a tourist tip string instead.
				Brasaria_Authority_FloatFrame.getInstance().Show(
						Brasaria_Entry_Model.mActivity,
						Brasaria_Entry_Model.getInstance().userInfo.getUserName());

				Brasaria_Statics.LoginSuccess(token, info.toString());
			} else if (flag == Brasaria_LoginAuthority_Net.LOGINFLAG_Regist_Quick) {

				// Stays 0 if the id cannot be read, which leads to the direct path below.
				int LoginNum = 0;
				try {
					LoginNum = Brasaria_Account_QuickLogin_Data
							.getLogin_num(info.getString("id"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				mBrasaria_UserInfo.cleanUserInfo();
				mBrasaria_UserInfo.parseToBaseInfo(userinfo);
				// Tourist accounts get user type 1 and a fixed password string rather than one
				// from the caller.
				mBrasaria_UserInfo.setUserType(1); // 游客登陆
				mBrasaria_UserInfo.setUserPwd("123456");
				if (isRemember) {
					mBrasaria_UserInfo.setUserLoginFlag(1);
				} else {
					mBrasaria_UserInfo.setUserLoginFlag(0);
				}
				Brasaria_Entry_Model.getInstance().userInfo = mBrasaria_UserInfo;

				Brasaria_UserInfo.save(mContext, mBrasaria_UserInfo);

				// 界面跳转
				if (LoginNum > 1) {

					// Example: getLogin_num returns 2, so the binding-account dialog opens while
					// this dialog is not hidden, and its callback continues the flow. With 1 or 0
					// the dialog is hidden and success is reported right away.
					Brasaria_Authority_Binding_Account mBinding_Account = new Brasaria_Authority_Binding_Account(
							mContext, mBindingAccount_callback,
							Brasaria_GetResId.GetId(
									mContext,
									"brasaria_LoginDialog",
									"style"));
					Logs.i("info11", " userinfo ==========　" + userinfo.toString());

					mBinding_Account.setUserInfo(token, userinfo);

					mBinding_Account.show();
				} else {

					Brasaria_Authority.hideDialog();

					Brasaria_Authority_FloatFrame.getInstance().Show(
							Brasaria_Entry_Model.mActivity,
							Brasaria_GetResId.GetString(
									Brasaria_Entry_Model.mActivity,
									"brasaria_loginsuccess_tip_tourist"));

					Brasaria_Statics.LoginSuccess(token, info.toString());

				}
			}
		}
	};

	/**
	 * userInfo object to report after a binding through the account entrance; first set at login,
	 * then replaced by the object the binding-account dialog returns.
	 */
	private JSONObject RegistReq_userinfo;

	/**
	 * Runs when the binding-account dialog finishes. It moves this dialog to a binding page with
	 * entrance type 2 and shows it again, choosing email binding when BindingMode is "1", as after
	 * registration.
	 */
	private Brasaria_Authority_Binding_Account.BindingAccount_callback mBindingAccount_callback = new Brasaria_Authority_Binding_Account.BindingAccount_callback() {

		public void callback(JSONObject userinfo) {

			Logs.i("info", "mBindingAccount_callback ex1111  userinfo  == "
					+ userinfo.toString());
			RegistReq_userinfo = userinfo;
			
			if (!Brasaria_Statics.IsNull(Brasaria_Statics.Brasaria_Authority_BindingMode)&&Brasaria_Statics.Brasaria_Authority_BindingMode.equals("1")) {
				Logs.i("info", "mBindingAccount_callback   绑定邮箱 ");
				mBindingEmail.setType(Bind_Entrance_Type_BindAccount);
				viewPager.setCurrentItem(ViewPage_BindEmail_Index);
				show();
			} else {
				Logs.i("info",
						"mBindingAccount_callback   绑定手机号 viewPager = "
								+ viewPager);
				// Phone binding works from mBrasaria_UserInfo as filled by the tourist login, not
				// from the userinfo just received.
				mBindingView.setUserinfo(mBrasaria_UserInfo,
						Bind_Entrance_Type_BindAccount);
				viewPager.setCurrentItem(ViewPage_BindPhone_Index);
				show();
			}
		}
	};

	private Brasaria_Authority_Binding.Binding_callback mBinding_callback = new Brasaria_Authority_Binding.Binding_callback() {

		@Override
		public void callback(int result, int type) {
			// For registrations only skip and success report; any other result just dismisses this
			// dialog without a report.
			if (type == Bind_Entrance_Type_Regist) {
				dismiss();
				if (result == Brasaria_Authority_Binding.BindMobile_skip) {
					Brasaria_Authority.hideDialog();
					Brasaria_UserInfo.save(mContext, mBrasaria_UserInfo);

					Brasaria_Statics.LoginSuccess(
							mBrasaria_UserInfo.getUserToken(), RegistReq);
				} else if (result == Brasaria_Authority_Binding.BindMobile_Success) {
					Brasaria_Authority.hideDialog();
					Brasaria_UserInfo.save(mContext, mBrasaria_UserInfo);
					Brasaria_Statics.LoginSuccess(
							mBrasaria_UserInfo.getUserToken(), RegistReq);
				}
			} else {
				// For the account entrance every result reports success with the current user's
				// token and RegistReq_userinfo, without saving the user here.
				dismiss();

				Brasaria_Authority.hideDialog();

				Brasaria_Authority_FloatFrame.getInstance().Show(
						Brasaria_Entry_Model.mActivity,
						Brasaria_Entry_Model.getInstance().userInfo.getUserName());

				Brasaria_Statics.LoginSuccess(
						Brasaria_Entry_Model.getInstance().userInfo
								.getUserToken(), RegistReq_userinfo.toString());
			}
		}

	};
	//邮箱绑定回调
	private Brasaria_Authority_Binding_Email.BindingEmail_callback mBindingEmail_callback = new Brasaria_Authority_Binding_Email.BindingEmail_callback() {
		
		@Override
		public void callback(int result, int type) {
			// Same rules as the phone binding callback: registrations report RegistReq on skip or
			// success only, and the account entrance reports RegistReq_userinfo for any result.
			if (type == Bind_Entrance_Type_Regist) {
				dismiss();
				if (result == Brasaria_Authority_Binding_Email.BindEmail_skip) {
					Brasaria_Authority.hideDialog();
					Brasaria_UserInfo.save(mContext, mBrasaria_UserInfo);

					Brasaria_Statics.LoginSuccess(
							mBrasaria_UserInfo.getUserToken(), RegistReq);
				} else if (result == Brasaria_Authority_Binding_Email.BindEmail_Success) {
					Brasaria_Authority.hideDialog();
					Brasaria_UserInfo.save(mContext, mBrasaria_UserInfo);
					Brasaria_Statics.LoginSuccess(
							mBrasaria_UserInfo.getUserToken(), RegistReq);
				}
			} else {
				dismiss();

				Brasaria_Authority.hideDialog();

				Brasaria_Authority_FloatFrame.getInstance().Show(
						Brasaria_Entry_Model.mActivity,
						Brasaria_Entry_Model.getInstance().userInfo.getUserName());

				Brasaria_Statics.LoginSuccess(
						Brasaria_Entry_Model.getInstance().userInfo
								.getUserToken(), RegistReq_userinfo.toString());
			}
			
		}
	};

	/**
	 * Highlights the login tab with white text, the login underline colour and the pressed
	 * background, while the register tab gets grey text, the other underline colour and the normal
	 * background.
	 */
	private void Title_show_login() {
		mTitleLogin.setTextColor(mContext.getResources().getColor(
				Brasaria_GetResId.GetId(mContext, "brasaria_color_white",
						"color")));
		mTitleRegist.setTextColor(mContext.getResources().getColor(
				Brasaria_GetResId.GetId(mContext,
						"brasaria_login_titleline_grey", "color")));

		mTitleLoginLine.setBackgroundColor(mContext.getResources().getColor(
				Brasaria_GetResId.GetId(mContext,
						"brasaria_login_button_bg", "color")));
		mTitleRegistLine.setBackgroundColor(mContext.getResources().getColor(
				Brasaria_GetResId.GetId(mContext,
						"brasaria_login_button_bg_quick", "color")));
		mTitleLoginLay.setBackgroundResource(Brasaria_GetResId.GetId(mContext,
				"brasaria_login_title_bg_press", "drawable"));
		mTitleRegistLay.setBackgroundResource(Brasaria_GetResId.GetId(mContext,
				"brasaria_login_title_bg_normal", "drawable"));
	}

	/**
	 * Mirror of Title_show_login, except the register underline turns white instead of taking the
	 * login button colour.
	 */
	private void Title_show_Regist() {
		mTitleLogin.setTextColor(mContext.getResources().getColor(
				Brasaria_GetResId.GetId(mContext,
						"brasaria_login_titleline_grey", "color")));
		mTitleRegist.setTextColor(mContext.getResources().getColor(
				Brasaria_GetResId.GetId(mContext, "brasaria_color_white",
						"color")));

		mTitleLoginLine.setBackgroundColor(mContext.getResources().getColor(
				Brasaria_GetResId.GetId(mContext,
						"brasaria_login_button_bg_quick", "color")));
		mTitleRegistLine.setBackgroundColor(mContext.getResources().getColor(
				Brasaria_GetResId.GetId(mContext, "brasaria_color_white",
						"color")));
		mTitleLoginLay.setBackgroundResource(Brasaria_GetResId.GetId(mContext,
				"brasaria_login_title_bg_normal", "drawable"));
		mTitleRegistLay.setBackgroundResource(Brasaria_GetResId.GetId(mContext,
				"brasaria_login_title_bg_press", "drawable"));
	}

	/**
	 * Tabs move only between login and register pages: the login tab acts from either register
	 * page, the register tab only from the login page. A binding page therefore cannot be left by
	 * tapping a tab.
	 */
	public void onClick(View v) {
		if (v == mTitleLoginLay) {
			if (viewPager.getCurrentItem() == ViewPage_Regist_Index
					|| viewPager.getCurrentItem() == ViewPage_Regist_Phone) {
				Title_show_login();
				viewPager.setCurrentItem(ViewPage_Login_Index);
			}

		} else if (v == mTitleRegistLay) {
			if (viewPager.getCurrentItem() == ViewPage_Login_Index) {
				Title_show_Regist();
				// MobileSwitch "1" registers by phone
				viewPager.setCurrentItem("1".equals(Brasaria_Entry_Model.getInstance().netInitData.getMobileSwitch())
						? ViewPage_Regist_Phone : ViewPage_Regist_Index);
			}
		}

	}

	/**
	 * Adapter over a fixed list of page views; each page view is also its own key object, which is
	 * why isViewFromObject compares identity.
	 */
	public class MyPagerAdapter extends PagerAdapter {
		public List<View> mListViews;

		public MyPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;// 构造方法，参数是我们的页卡，这样比较方便。
		}

		public int getCount() {
			return mListViews.size();// 返回页卡的数量
		}

		/**
		 * Inserts the page view into the pager and returns that same view as the key for this
		 * position.
		 */
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(mListViews.get(arg1), 0);// 添加页卡
			return mListViews.get(arg1);
		}

		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		/**
		 * Removes by index from the dialog's viewList, which is the same list handed to this
		 * adapter in onCreate.
		 */
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(viewList.get(position));
		}
	}

	/**
	 * Search and menu are swallowed for every action handled here.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back acts once, on key up. On the login or register pages it reports failure code 11. On
		// a binding page it skips the binding, which still counts as a successful login.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				// hideDialog runs before the page is checked, whatever page is current.
				Brasaria_Authority.hideDialog();

				if (viewPager.getCurrentItem() == ViewPage_Login_Index
						|| viewPager.getCurrentItem() == ViewPage_Regist_Index
						|| viewPager.getCurrentItem() == ViewPage_Regist_Phone) {
					Brasaria_Statics.LoginFail(11);
				} else if (viewPager.getCurrentItem() == ViewPage_BindPhone_Index||viewPager.getCurrentItem() == ViewPage_BindEmail_Index) {
					// Back skips the binding: the page's callback reports for its entrance type and closes the dialog
					viewList.get(viewPager.getCurrentItem()).findViewById(Brasaria_GetResId.GetId(mContext,
							"brasaria_binding_skip_btn", "id")).performClick();
				}
				// Back is consumed even when the current page matches none of the checks above.
				return true;
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {

				return true;
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
				return true;
			}
		}

		// Down and repeat events for these keys are consumed, so only the up event above acts and
		// the default Dialog back handling never runs.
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
		// Every other key goes to normal Dialog handling.
		return super.dispatchKeyEvent(event);
	}
}
