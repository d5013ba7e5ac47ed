/*
 * Exit confirmation dialog that shows the app's icon. Confirm reports "ExitConfirm" to the channel
 * manager, dismisses, then calls Brasaria_Statics.exitGame, in that order; cancel only dismisses.
 */
package brasaria.android.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import brasaria.android.channels.Brasaria_Channels_Manage;
import brasaria.android.pay.Brasaria_GetResId;
import brasaria.android.pay.Brasaria_Statics;

public class Brasaria_Exit extends Dialog{
	private Context mContext;

	/**
	 * The theme argument is not used; the style is always looked up by name. Outside touches don't
	 * close the dialog, but the back key still can, since cancelable is left at its default.
	 */
	public Brasaria_Exit(Context context, int theme) {
		super(context, Brasaria_GetResId.GetId(context, "brasaria_dialog_style_notitle", "style"));
		this.mContext = context;
		setCanceledOnTouchOutside(false); 
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(Brasaria_GetResId.GetId(mContext, "brasaria_exit", "layout"));
        
        ImageView img = (ImageView)findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_exit_title_img", "id"));
        // The image comes from the application's launcher icon, so no extra drawable is needed.
        img.setBackgroundResource(mContext.getApplicationInfo().icon);
        Button confirm = (Button)findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_exit_confirm_btn", "id"));
        confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Brasaria_Channels_Manage.getInstance().Channel_Spreads("ExitConfirm");
				Brasaria_Exit.this.dismiss();
				Brasaria_Statics.exitGame();
			}
		});
        Button cancel = (Button)findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_exit_cancel_btn", "id"));
        cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Brasaria_Exit.this.dismiss();
			}
		});
	}
	
}
