/*
 * Hosts the customer-service web view. onCreate publishes itself in a static field, builds the web
 * view into Brasaria_OpService_Entry's mWebView, sets the service URL to the init page and shows
 * it. If the web view is missing or anything throws, the loading indicator is stopped and the
 * activity closes. Activity results go to Brasaria_OpService_Update_Image.
 */
package brasaria.android.opservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import brasaria.android.pay.Brasaria_GetResId;
import brasaria.android.view.Brasaria_Loading;

public class Brasaria_OpService_Activity extends Activity{
	public static Brasaria_OpService_Activity mOpService_Activity = null;
	
	public static Brasaria_OpService_Activity getOpServiceActivity(){
		return mOpService_Activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must be set first: the entry singleton and the large-image dialog use this static field
		// as their context and UI thread.
		mOpService_Activity = this;
		try{
			Brasaria_OpService_Entry.getInstance().mWebView = new Brasaria_OpService_Webview(mOpService_Activity,Brasaria_GetResId.GetId(mOpService_Activity, "brasaria_service_webview_style", "style"));
			Brasaria_OpService_Net.getInstance(mOpService_Activity).setServiceHttpUrl(Brasaria_OpService_Net.SERVICE_Init);
			if(Brasaria_OpService_Entry.getInstance().mWebView!=null)
				Brasaria_OpService_Entry.getInstance().mWebView.show_webview(Brasaria_OpService_Net.getInstance(mOpService_Activity).getServiceHttpUrl());
			else{
				Brasaria_Loading.stop_Loading();
				mOpService_Activity.finish();
			}
		}catch (Exception e){
			e.printStackTrace();
			Brasaria_Loading.stop_Loading();
			mOpService_Activity.finish();
		}
	}

	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
        return super.onKeyDown(keyCode, event); 
    }
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// super is not called; every result is forwarded to the image helper.
		Brasaria_OpService_Update_Image.getInstance().serviceActivityResult(requestCode, resultCode, data);
	}
}
