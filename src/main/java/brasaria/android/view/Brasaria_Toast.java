/*
 * Shows toasts from any thread by posting to the main looper, unless the global showToast switch
 * is off. makeText_ex uses the entry model's activity as its context. The last call's values are
 * kept in the public static fields.
 */
package brasaria.android.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import brasaria.android.pay.Brasaria_Entry_Model;

public class Brasaria_Toast {
	public static Context mContext;
	public static String mText;
	public static int mDuration;
	/**
	 * Setting this to false silences every later call of both methods.
	 */
	public static boolean showToast = true;
	
	public static void makeText(Context con, String text, int duration){
		if(showToast == true){
			mContext = con;
			mText = text;
			mDuration = duration;
			
			// The posted task uses the values captured for this call, not the static fields, so a
			// later call can't change a toast that is still pending.
			new Handler(Looper.getMainLooper()).post(toastTask(mContext, text, duration));
		}
	}
	
	public static void makeText_ex(String text, int duration){
		if(showToast == true){
			mContext = Brasaria_Entry_Model.mActivity;
			mText = text;
			mDuration = duration;
			
			new Handler(Looper.getMainLooper()).post(toastTask(mContext, text, duration));
		}
	}
	
	// shows the toast on the main thread, with this call's values
	private static Runnable toastTask(final Context con, final String text, final int duration){
		return new Runnable(){

			@Override
			public void run() {
				Toast.makeText(con, text, duration).show();
			}
		};
	}
}
