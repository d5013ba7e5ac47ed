/*
 * Shows a full-screen splash image chosen by screen orientation, then launches the game activity
 * named in the app's manifest metadata. onCreate reads the metadata and the drawable; if any step
 * throws or no drawable is found, it calls enterGameActivity at once. Otherwise the image is drawn
 * over a metadata background color, and enterGameActivity runs after a delay. The static
 * mLogoActivity lets a delayed task or closeLogoActivity finish this screen later, whichever comes
 * first.
 */
package brasaria.android.logo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import brasaria.android.pay.Brasaria_GetResId;

public class Brasaria_LogoScreen_Activity extends Activity {
	private Class<?> gameActivityClass = null;
	private RelativeLayout relativeLayout = null;
	private Drawable mDrawable = null;
	private int mColor = -1;
	
	// 此变量 用于渠道获取手动关闭logo页面
	private static Activity mLogoActivity = null;
	
	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mLogoActivity = this;
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must come before setContentView, which is why it sits ahead of
		// building the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 设置游戏常亮
		ApplicationInfo appInfo = null;
		String gameClass = null;
		try {
			appInfo = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA);
			// If the app declares no meta-data, metaData is null and this throws; the catch then
			// leaves both the class and the drawable null, so the app exits through
			// enterGameActivity.
			gameClass = appInfo.metaData.getString("brasaria_class_name");
			mColor = appInfo.metaData.getInt("brasaria_logo_color");

			if (gameClass != null) {
				// A class name that cannot be loaded throws here, which also skips the logo.
				gameActivityClass = Class.forName(gameClass);
			}

			if (IsLANDSCAPE()){
				mDrawable = Brasaria_GetResId.GetDrawable(this, "brasaria_logo_landscape");
			}else{
				mDrawable = Brasaria_GetResId.GetDrawable(this, "brasaria_logo_protrait");
			}
			 
		} catch (Exception e) {
			e.printStackTrace();
			mDrawable = null;
		}

		 // Without an image there is nothing to show, so the game starts with no splash delay.
		 if (mDrawable == null){
			 enterGameActivity();
		 }else{
			relativeLayout = new RelativeLayout(this);
			
			ImageView logoimg = new ImageView(this);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);

			relativeLayout.setLayoutParams(params);
			
			logoimg.setImageDrawable(mDrawable);
			
			// FIT_XY stretches the image to the full screen, ignoring its aspect ratio.
			logoimg.setScaleType(ScaleType.FIT_XY);

			RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			
			logoimg.setLayoutParams(logoParams);
			
			relativeLayout.addView(logoimg);
			relativeLayout.setBackgroundColor(mColor);
			
			setContentView(relativeLayout);
			
			Handler handler = new Handler();
			Runnable runnable = new Runnable() {
				public void run() {
					enterGameActivity();
				}
			};
			// 2000*1+1000 gives 3000 ms of splash before the game starts.
			handler.postDelayed(runnable, 2000*1+1000);	
		 }
	}
	
	/**
	 * Starts the game activity and finishes this screen 15000 ms (5*3000) later unless
	 * closeLogoActivity already did; with no game class it ends the whole process.
	 */
	private void enterGameActivity(){
		if (gameActivityClass != null) {
			Intent intent = new Intent(this, gameActivityClass);
			startActivity(intent);
			
			// 延时关闭logo页面
			Handler handler = new Handler();
			Runnable runnable = new Runnable() {
				
				public void run() {
					if (mLogoActivity != null) {
						mLogoActivity.finish();
						mLogoActivity = null;
					}
				}
			};
			handler.postDelayed(runnable, 5*3000);
			
		} else {
			System.exit(0);
		}
	}
	
	/**
	 * Any orientation that is neither landscape nor portrait falls through to landscape.
	 */
	private boolean IsLANDSCAPE() {// 判断横竖屏
		Configuration cf = getResources().getConfiguration();
		int ori = cf.orientation;
		if (ori == Configuration.ORIENTATION_LANDSCAPE) {
			return true;
		} else if (ori == Configuration.ORIENTATION_PORTRAIT) {
			return false;
		}
		return true;
	}
	
	// 此方法用于关闭渠道获取需要手动关闭的LogoActivity 
	public static void closeLogoActivity() {
		// The null check makes this harmless after the delayed finish in enterGameActivity has
		// already run.
		if (mLogoActivity != null) {
			mLogoActivity.finish();
			mLogoActivity = null;
		}
	}
}
