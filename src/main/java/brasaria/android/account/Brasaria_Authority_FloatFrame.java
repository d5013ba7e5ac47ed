/*
 * Shows a short-lived floating banner at the top of an activity window, with a logo and a
 * formatted login-success message naming the user. getInstance hands out one shared object whose
 * window manager and root layout fields track the banner currently on screen. Show always calls
 * Close first, so at most one banner is attached; it then schedules a delayed Close and adds a
 * freshly built view tree. Close detaches that view and clears both fields, so further calls do
 * nothing.
 */
package brasaria.android.account;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import brasaria.android.pay.Brasaria_GetResId;

public class Brasaria_Authority_FloatFrame {

	private WindowManager mWindowManager;
	private RelativeLayout mRelativeLayout;
	private WindowManager.LayoutParams mLayoutParams;
	private AnimationSet mAnimationSet;
	/**
	 * Created by getInstance on first use and reused afterwards.
	 */
	private static Brasaria_Authority_FloatFrame mBrasaria_ShowFloatFrame;
	/**
	 * Serves both as the logo ImageView's id, which the text view's RIGHT_OF rule points to, and
	 * as the window's y offset in pixels.
	 */
	private static final int FloatFrame_TOP = 10; //偏移高度
	
	public static Brasaria_Authority_FloatFrame getInstance(){
		if(mBrasaria_ShowFloatFrame == null){
			mBrasaria_ShowFloatFrame = new Brasaria_Authority_FloatFrame();
		}
		return mBrasaria_ShowFloatFrame;
	}
	
	/**
	 * Public entry point; the banner closes itself after 2 seconds.
	 */
	public void Show(final Activity context,String UserName){
		Show(context, 2, UserName);
	}
	
	/**
	 * times is a delay in seconds: 2 posts Close 2 * 1000 = 2000 ms later, and 0 or less leaves
	 * the banner up until Close is called.
	 */
	private void Show(final Activity context,  int times,String userName) {
		Close();
		if (times > 0) {
			// new Handler() binds to the calling thread's Looper, so Show must run on a thread
			// that has one, normally the UI thread.
			Handler handle = new Handler();
			handle.postDelayed(new Runnable() {

				@Override
				public void run() {
					Close();
				}
			}, times * 1000);

		}
		mWindowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		mAnimationSet = new AnimationSet(true);
		// 实例化透明度动画(两个参数分别表示：透明开始,不透明结束)
		AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
		// 设置动画持续时间
		alphaAnimation.setDuration(1500);
		alphaAnimation.setStartOffset(0);
		mAnimationSet.addAnimation(alphaAnimation);

		mAnimationSet.setFillBefore(false); // 动画执行前不保留状态
		mAnimationSet.setFillAfter(true); // 动画执行后保留状态

		mRelativeLayout = new RelativeLayout(context);
		mRelativeLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mRelativeLayout.setBackgroundResource(Brasaria_GetResId.GetId(context, "brasaria_loginsuccess_tip", "drawable"));
		mRelativeLayout.setVisibility(View.VISIBLE);
		
		ImageView logoimg = new ImageView(context);
		logoimg.setId(FloatFrame_TOP);
		ViewGroup.MarginLayoutParams mp_img = new ViewGroup.MarginLayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mp_img.setMargins(10, 0, 10, 0);
		RelativeLayout.LayoutParams rllayout_imgview = new RelativeLayout.LayoutParams(mp_img);
		rllayout_imgview.addRule(RelativeLayout.ALIGN_PARENT_LEFT); // 左对齐
		rllayout_imgview.addRule(RelativeLayout.CENTER_IN_PARENT);   // 父布局居中
		logoimg.setLayoutParams(rllayout_imgview);
		logoimg.setImageDrawable(Brasaria_GetResId.GetDrawable(context, "brasaria_logo"));
		mRelativeLayout.addView(logoimg);
		
		TextView mTextView = new TextView(context);
		ViewGroup.MarginLayoutParams mp = new ViewGroup.MarginLayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mp.setMargins(10, 0, 10, 0);
		RelativeLayout.LayoutParams rllayout_textview = new RelativeLayout.LayoutParams(mp);
		
		rllayout_textview.addRule(RelativeLayout.CENTER_VERTICAL);
		// Places the text to the right of the logo by referring to the logo's id; both views are
		// centred vertically in the parent.
		rllayout_textview.addRule(RelativeLayout.RIGHT_OF, FloatFrame_TOP);
		
		mTextView.setTextColor(Color.WHITE);
		mTextView.setTextSize(15);
		mTextView.setLayoutParams(rllayout_textview);
		mTextView.setGravity(Gravity.CENTER);
		String tip_tem = Brasaria_GetResId.GetString(context, "brasaria_loginsuccess_tip");
		// The string resource is a format template, and userName fills its placeholder.
		String tip = String.format(tip_tem, userName);
		mTextView.setText(tip);
		mRelativeLayout.addView(mTextView);

		mLayoutParams = new WindowManager.LayoutParams();
		// 窗口的类型
		mLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;

		// 窗口的高
		mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// 窗口的宽
		mLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		mLayoutParams.format = PixelFormat.RGBA_8888;
		mLayoutParams.alpha = 0.90f;
		// Anchored at top centre, so y = 10 moves the banner 10 pixels down from the top edge.
		mLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		mLayoutParams.y = FloatFrame_TOP;
		// Not focusable and not touch-modal, so key input stays with the activity and touches
		// outside the banner pass through to it.
		mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		// 添加到窗口
		mWindowManager.addView(mRelativeLayout, mLayoutParams);
	
	}

	/***
	 * 关闭浮窗
	 */
	public void Close() {
		// Show sets both fields and Close clears both, so a second Close, including the delayed
		// one, does nothing.
		if (mWindowManager != null && mRelativeLayout != null) {
			try {
				mWindowManager.removeView(mRelativeLayout);
			} catch (IllegalArgumentException e) {
				// 界面销毁时已随之移除
			}
			mRelativeLayout = null;
			mWindowManager = null;
		}
	}
	

}
