/*
 * Keeps at most one modal loading dialog in a static field. show_Loading dismisses any dialog
 * already held, builds a new one with an animated image and tip text, and shows it; stop_Loading
 * dismisses it and forgets it. Because the field is static, a stop from any caller closes the
 * dialog opened by any other.
 */
package brasaria.android.account;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import brasaria.android.pay.Brasaria_GetResId;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.tools.android.logs.Logs;

public class Brasaria_Authority_LoadingView {


	private static Dialog mDialog = null;
	//创建一个加载页面
	private static Dialog createLoadingDialog(Context context, String tip,boolean cancelable) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(Brasaria_GetResId.GetId(context, "brasaria_account_loading", "layout"), null);
		LinearLayout layout=(LinearLayout)v.findViewById(Brasaria_GetResId.GetId(context, "brasaria_account_loading", "id"));
		ImageView loadingImage = (ImageView)v.findViewById(Brasaria_GetResId.GetId(context, "brasaria_loadingimg", "id"));
		TextView tipTextView = (TextView)v.findViewById(Brasaria_GetResId.GetId(context, "brasaria_username", "id"));

		Animation loadingAnimation =AnimationUtils.loadAnimation(context, Brasaria_GetResId.GetId(context, "brasaria_loading_anim", "anim"));
		loadingImage.startAnimation(loadingAnimation);
		tipTextView.setText(tip);
		Dialog loadingDialog = new Dialog(context, Brasaria_GetResId.GetId(context, "brasaria_account_loading_style", "style")); // 创建自定义样式dialog
		// Width is a fraction of the screen width, with integer division first: on a screen 1080
		// pixels wide, landscape gives 1080/10*5 = 540 and portrait gives 1080/10*8 = 864.
		DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();
        int w=dm.widthPixels;  
        int h=dm.heightPixels;  
		Window win = loadingDialog.getWindow();
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		// A new LayoutParams starts at y = 0, so this lifts the dialog by an eighth of the screen
		// height, e.g. -240 on a screen 1920 pixels high.
		params.y -= (h/8);//设置y坐标
		if(Brasaria_Statics.IsLANDSCAPE()){
			params.width = w/10*5;
		}
		else{
			params.width = w/10*8;
		}
		win.setAttributes(params);
		loadingDialog.setCancelable(cancelable);// 是否可以用“返回键”取消
		// The content view gets the same computed width, so the layout matches the window.
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(params.width, WindowManager.LayoutParams.WRAP_CONTENT));// 设置布局
		return loadingDialog;
	}
	
	public static void show_Loading(Context con,String tip,boolean cancelable){
		// Dismissing first means a second call cannot leave the earlier dialog on screen with no
		// reference left to close it.
		if(mDialog!=null){
			mDialog.dismiss();
			mDialog = null;
		}
		Logs.i("info", "tip == " + tip + ", con == " + con);
		mDialog = createLoadingDialog(con, tip,cancelable);
		mDialog.show();
	}
	
	public static void stop_Loading(){
		if(mDialog!=null){
			mDialog.dismiss();
			mDialog = null;
		}
	}
}
