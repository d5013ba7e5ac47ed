/*
 * Keeps at most one app-wide loading dialog. show_Loading dismisses any current one, then builds a
 * new dialog with an animated image and an optional message. stop_Loading dismisses it. Both
 * methods are synchronized on the class, so they never overlap. Like any Dialog, they must be
 * called on the main thread.
 */
package brasaria.android.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import brasaria.android.pay.Brasaria_GetResId;
import brasaria.tools.android.logs.Logs;

public class Brasaria_Loading {
	/**
	 * The one tracked dialog, or null when none is showing.
	 */
	private static Dialog mDialog = null;
	
	/**
	 * The animation starts before the dialog is shown. A null msg hides the message view instead
	 * of showing empty text. Only the inner LinearLayout found in the inflated view becomes the
	 * content, stretched to fill the dialog.
	 */
	private static Dialog createLoadingDialog(Context context, String msg, boolean cancelable) {

		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(Brasaria_GetResId.GetId(context, "brasaria_loading", "layout"), null);// 得到加载view
		// The view id has the same name as the layout resource, but a different resource type, so
		// the lookups differ.
		LinearLayout layout = (LinearLayout) v.findViewById(Brasaria_GetResId.GetId(context, "brasaria_loading", "id"));// 加载布局
		ImageView loadingImage = (ImageView) v.findViewById(Brasaria_GetResId.GetId(context, "brasaria_loadingimg", "id"));
		TextView tipTextView = (TextView) v.findViewById(Brasaria_GetResId.GetId(context, "brasaria_loadingmsg", "id"));// 提示文字
		// 加载动画
		Animation loadingAnimation = AnimationUtils.loadAnimation(context,
				Brasaria_GetResId.GetId(context, "brasaria_loading_anim", "anim"));
		
		// 使用ImageView显示动画
		loadingImage.startAnimation(loadingAnimation);
		if(msg == null){
			tipTextView.setVisibility(View.GONE);
		}else{
			tipTextView.setText(msg); // 设置加载信息
		}

		Dialog loadingDialog = new Dialog(context, Brasaria_GetResId.GetId(context, "brasaria_loading_style", "style"));// 创建自定义样式dialog
		loadingDialog.setCancelable(cancelable);// 是否可以用“返回键”取消
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
		return loadingDialog;
	}

	public static synchronized void show_Loading(Context context, String msg, boolean cancelable){
		// A dialog that is still showing is replaced, not stacked.
		if(mDialog != null){
			mDialog.dismiss();
			mDialog = null;
		}
		Logs.i("info", "msg == " + msg + ", con == " + context);
		mDialog = createLoadingDialog(context, msg, cancelable);
		mDialog.show();
	}
	
	/**
	 * Does nothing when no dialog is showing, so extra calls do no harm.
	 */
	public static synchronized void stop_Loading(){
		if(mDialog != null){
			mDialog.dismiss();
			mDialog = null;
		}
	}
}
