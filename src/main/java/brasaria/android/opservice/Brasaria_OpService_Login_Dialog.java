/*
 * Dialog shown by EnterServiceQuestion when there is no user ID. Its layout and button are found
 * by resource name, and it closes either on a tap outside or when that one button is pressed.
 */
package brasaria.android.opservice;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import brasaria.android.pay.Brasaria_GetResId;
import brasaria.tools.android.logs.Logs;

public class Brasaria_OpService_Login_Dialog extends Dialog implements android.view.View.OnClickListener{
	private Context mContext = null;
	  private static final String Log_Tag = "Service_Login ==>" ;
	 
	  public Brasaria_OpService_Login_Dialog(Context context,int theme) {
		  super(context, theme);
		  mContext = context;
	  }
	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
		  Logs.i("info", Log_Tag +"onCreate");
		  setContentView(Brasaria_GetResId.GetId(mContext, "brasaria_service_login_dialog", "layout"));
		  this.setCanceledOnTouchOutside(true);
		  // The button id must exist in the named layout, or the listener cannot be attached.
		  mClose_btn  = (Button) findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_service_login_btn", "id"));
		  mClose_btn.setOnClickListener(this);
	  }
	  
	  private Button mClose_btn = null;
	  
	  @Override
	  public void onClick(View v)
	  {
	    // The listener is only set on this button, and the check keeps other views from dismissing
	    // the dialog.
	    if (v == mClose_btn)
	    {
	      dismiss();
	    }
	  }
}
