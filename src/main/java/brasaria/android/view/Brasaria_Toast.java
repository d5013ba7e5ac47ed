package brasaria.android.view;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

import brasaria.android.pay.Brasaria_Entry_Model;

public class Brasaria_Toast {
	public static Context mContext;
	public static String mText;
	public static int mDuration;
	public static boolean showToast = true;
	
	public static void makeText(Context con, String text, int duration){
		if(showToast == true){
			mContext = con;
			mText = text;
			mDuration = duration;
			
			Thread mThread = new Thread(run);
			mThread.start();
		}
	}
	
	public static void makeText_ex(String text, int duration){
		if(showToast == true){
			mContext = Brasaria_Entry_Model.mActivity;
			mText = text;
			mDuration = duration;
			
			Thread mThread = new Thread(run);
			mThread.start();
		}
	}
	
	// shows the toast on a worker thread with its own looper
	private static Runnable run = new Runnable(){

		@Override
		public void run() {
			Looper.prepare();
			Toast.makeText(mContext, mText, mDuration).show();
			Looper.loop();
		}
    	    
    };
}
