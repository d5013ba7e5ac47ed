/*
 * Dialog that shows one image filling the screen, apart from 10 dp top and bottom margins. The
 * position given to the constructor is passed to
 * Brasaria_OpService_Update_Image.displayLargeImage, which fills the ImageView. Its views use the
 * service activity as context, so that activity must exist when the dialog is created.
 */
package brasaria.android.opservice;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import brasaria.tools.android.logs.Logs;

public class Brasaria_OpService_Display_Large_Image extends Dialog {
	int mPos;
	public Brasaria_OpService_Display_Large_Image(Context context, int theme,int pos) {
		super(context, theme);
		mPos = pos;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(Brasaria_OpService_Activity.mOpService_Activity);
		ImageView imageView = new ImageView(Brasaria_OpService_Activity.mOpService_Activity);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		
		// Both margins are 10 dp converted to pixels for the current screen density.
		int topMargin = dip2px(Brasaria_OpService_Activity.mOpService_Activity,10);
		int bottomMargin = dip2px(Brasaria_OpService_Activity.mOpService_Activity,10);
		params.setMargins(0, topMargin, 0, bottomMargin);
		
		layout.setLayoutParams(params);
		Logs.i("info", "Display_Large_Image onCreate mPos ="+mPos);
		// 显示图片
    	imageView.setScaleType(ScaleType.FIT_XY);
    	LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
    	imageView.setLayoutParams(imageParams);
    	// The position picks the image, and 512 is passed through unchanged to the helper.
    	Brasaria_OpService_Update_Image.getInstance().displayLargeImage(imageView, mPos, 512);
    	
    	layout.addView(imageView);
		setContentView(layout);
	}
	/**
	 * Converts dp to pixels, rounding to nearest: at density 1.5, 10 dp gives 10*1.5+0.5 = 15.5,
	 * truncated to 15 px.
	 */
	private int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density; 
		return (int) (dpValue * scale + 0.5f);
	}
}
