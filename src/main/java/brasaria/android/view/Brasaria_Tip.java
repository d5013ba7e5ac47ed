/*
 * Modal message dialog with the app icon, a message, a confirm button and an optional cancel
 * button. Each button dismisses the dialog first and then calls its listener method. Null button
 * texts keep the layout's text, and hidecancel removes the cancel button. With outside touches off
 * and the key filter below, only the buttons can close it.
 */
package brasaria.android.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import brasaria.android.pay.Brasaria_GetResId;
import brasaria.tools.android.logs.Logs;

public class Brasaria_Tip extends Dialog {
	public interface OnTipClickListener {
        void onClickConfirm();
        void onClickCancel();
    }
	
	/**
	 * Null keeps the text from the layout.
	 */
	private String mConfirmText = null;
	private String mCancelText = null;
	private String mTipText;
	/**
	 * Must be non-null; both button handlers call it without a check.
	 */
	private OnTipClickListener mOnTipClickListener = null;
	private boolean mHideCancel = false;
	private Context mContext = null;

	/**
	 * confirm and cancel may be null; tiptext is shown as the message.
	 */
	public Brasaria_Tip(Context context, boolean hidecancel, String confirm, String cancel, String tiptext, OnTipClickListener ClickListener) {
		super(context, Brasaria_GetResId.GetId(context, "brasaria_dialog_style_notitle", "style"));
		this.mContext = context;
		this.mHideCancel = hidecancel;
		this.mConfirmText = confirm;
		this.mCancelText = cancel;
		this.mTipText = tiptext;
		this.mOnTipClickListener = ClickListener;
		setCanceledOnTouchOutside(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(Brasaria_GetResId.GetId(mContext, "brasaria_tip", "layout"));
        
        ImageView img = (ImageView)findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_tip_title_img", "id"));
        img.setBackgroundResource(mContext.getApplicationInfo().icon);
        Button confirm = (Button)findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_tip_confirm_btn", "id"));
        if(mConfirmText != null){
        	confirm.setText(mConfirmText);
        }
        confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog is gone before the listener runs.
				Brasaria_Tip.this.dismiss();
				Brasaria_Tip.this.mOnTipClickListener.onClickConfirm();
				
			}
		});
        Button cancel = (Button)findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_tip_cancel_btn", "id"));
        if(mCancelText!=null) {
            cancel.setText(mCancelText);
        }
        cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Brasaria_Tip.this.dismiss();
				Brasaria_Tip.this.mOnTipClickListener.onClickCancel();
			}
		});
        
        // The cancel listener is still attached, but the button is GONE and can't be clicked.
        if(mHideCancel == true){
        	cancel.setVisibility(View.GONE);
        }
        
        TextView view = (TextView)findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_tip_msg", "id"));
        view.setText(mTipText);
	}
	
	// swallow back, search and menu keys so the tip can only be closed by its buttons
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Every key is logged, including the swallowed ones.
		Logs.i("info", "dispatchKeyEvent, KEYCODE == " + event.getKeyCode());
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			return true;
		}else if(event.getKeyCode() == KeyEvent.KEYCODE_SEARCH){
			return true;
		}else if(event.getKeyCode() == KeyEvent.KEYCODE_MENU){
			return true;
		}else{
			// All other keys get normal dialog handling.
			return super.dispatchKeyEvent(event);
		}
	}
}
