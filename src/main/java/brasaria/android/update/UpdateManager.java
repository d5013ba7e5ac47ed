/*
 * Asks a server for a newer build on a background thread, decrypts and parses its JSON reply and,
 * when the reply's code calls for an update, posts to the handler's thread to show a dialog
 * offering it. The dialog's buttons lead to opening the update URL with a view intent, to exiting
 * through the callback for a forced update, or to closing the dialog. For an optional update the
 * user may tick a box so the same version name is not offered again; that name is kept in default
 * shared preferences. The shared flags Brasaria_IsUpdate and Brasaria_IsUpdate_Login in
 * Brasaria_Statics are set and cleared along the way. onDestroy should be called when the host
 * goes away so a shown dialog is dismissed.
 */
package brasaria.android.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.json.JSONObject;

import brasaria.android.pay.Brasaria_Entry;
import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_GetResId;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.tools.android.http.Brasaria_Go_Http;
import brasaria.tools.android.logs.Logs;
import brasaria.tools.android.phoneinfo.DK_GetPhoneInfo;
import brasaria.tools.android.secret.DK_CreateSecret;

public class UpdateManager {
	
	/**
	 * Used for resource lookups, preferences, building dialogs and starting the URL activity, so
	 * it must be able to host dialogs.
	 */
	private Context mContext;
	
    /**
     * Called only on the forced path, whether the user accepts or declines, so the host can close
     * itself.
     */
    public interface UpdateCallback {
        void exit();
    }
    
    /**
     * May be null; every call site checks it before calling exit.
     */
    private UpdateCallback mUpdateCallback;
	
	public UpdateManager(Context context, UpdateCallback callback) {
		mContext = context;
		mUpdateCallback = callback;
	}
	
    /**
     * Bound to the looper of the thread that builds the manager; checkUpdate shows its dialog
     * through this handler, so the manager must be built on the main thread.
     */
    private Handler mHandler = new Handler();
	
	/**
	 * Holds the fields of one server reply. It is filled on the worker thread and handed to the
	 * dialog.
	 */
	@SuppressWarnings("unused")
    private class UpdateInfo {
        public boolean forceUpdate;
        public String updateUrl;
        public String htmlData;
        public String newVersionName;
        public String fileSize;
    }
	
	/**
	 * Returns at once; the request, decryption and parsing run on a new thread. Any failure there
	 * (a bad reply, a missing key, decrypted text that is not JSON) is caught and only printed, so
	 * no dialog appears.
	 */
	public void checkUpdate(String url){
	    new Thread(){
	        @Override
	        public void run() {
		        // The request body comes from the shared entry model; its arguments are passed on
		        // as they stand.
		        String body = Brasaria_Entry_Model.getInstance().getRequestParams(1, null);
		
		        Brasaria_Go_Http http = new Brasaria_Go_Http(mContext);
		        String response = http.Get_HttpString(url, body, false, true, Brasaria_Statics.getHeader(),0);
		        
		        // The reply is decrypted before parsing; if the result is not valid JSON, the
		        // JSONObject constructor throws and control lands in the catch.
		        String desResponse = DK_CreateSecret.DecryptByDESFromStringKey(response, Brasaria_Statics.SecretKey);
		        try{
		        	Logs.i("info", "checkUpdate desResponse:"+desResponse);  
		            JSONObject jObject = new JSONObject(desResponse);  
		            // getString throws if a key is missing. Any status other than "0" logs and
		            // stops without touching Brasaria_IsUpdate.
		            String status = jObject.getString("status");
		            boolean isSuccess = "0".equals(status);
		            if(isSuccess == false){
		            	Logs.e("info", "check update error,status:"+status);
		            	return;
		            }
		            // All five fields are read before the code is checked, so a no-update reply
		            // that lacks, say, fileSize ends in the catch instead of clearing
		            // Brasaria_IsUpdate.
		            String updateCode = jObject.getString("code");
		            final String updateUrl = jObject.getString("url");
		            final String htmlData = jObject.getString("description");
		            final String newVersionName = jObject.getString("version");
		            final String fileSize = jObject.getString("fileSize");
		            // code "2": optional update, "1": forced update, anything else: no update
		            final boolean forceUpdate;
		            if("2".equals(updateCode)) {
		                forceUpdate = false;
		            } else if("1".equals(updateCode)){
		            	forceUpdate = true;
		            } else {
		                // Only the no-update branch clears the flag here; showUpdateDialog sets it
		                // on the other paths.
		                Brasaria_Statics.Brasaria_IsUpdate = false;
		                return;
		            }
		                
		            Logs.i("info", "check update,forceUpdate:"+forceUpdate);
		            
		            // The values are gathered into one final holder so the posted Runnable can
		            // carry them to the handler's thread.
		            final UpdateInfo info = new UpdateInfo();
		            info.forceUpdate = forceUpdate;
		            info.updateUrl = updateUrl;
		            info.htmlData = htmlData;
		            info.newVersionName = newVersionName;
		            info.fileSize = fileSize;
		            // A dialog must be built on a looper thread, so the work moves to mHandler's
		            // thread.
		            mHandler.post(new Runnable(){
		                @Override
		                public void run() {
		                    showUpdateDialog(info);
		                }
		            });
		        }catch (Exception e) {  
		            e.printStackTrace();  
		        }
	        }
	    }.start();
	}

	/**
	 * Runs on the handler's thread. A forced update always shows. An optional one is skipped when
	 * its version name equals the stored opt-out: a stored "1.2" with a reply of "1.2" returns
	 * here, while a reply of "1.3" shows the dialog. Brasaria_IsUpdate becomes true only when a
	 * dialog is about to show.
	 */
	private void showUpdateDialog(UpdateInfo updateInfo) {
		Logs.d("info", "start showUpdateDialog");
		if(!updateInfo.forceUpdate) {
	        String lastNotToastVersion = getNotToastVersion();
	        if(lastNotToastVersion!=null&&lastNotToastVersion.equals(updateInfo.newVersionName)) {
	            Logs.e("info", "lastNotToastVersion:"+lastNotToastVersion+" newversion:"+updateInfo.newVersionName);
	            return;
	        }
	    }
        Brasaria_Statics.Brasaria_IsUpdate = true;
		mUpdateDialog = new UpdateDialog(mContext);
		mUpdateDialog.setUpdateInfo(updateInfo).show();
	}
	/**
	 * Kept so onDestroy can dismiss the dialog that is showing.
	 */
	private UpdateDialog mUpdateDialog;
	/**
	 * Dialog runs onCreate on the first show, and onCreate reads mUpdateInfo, so setUpdateInfo
	 * must come before show.
	 */
	private class UpdateDialog extends Dialog implements View.OnClickListener {
		private UpdateInfo mUpdateInfo;
        private CheckBox mNeverToastCheckBox;
		
		public UpdateDialog(Context context) {
			super(context, Brasaria_GetResId.GetId(context, "brasaria_dialog_style_notitle", "style"));
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(Brasaria_GetResId.GetId(mContext, "brasaria_update_dialog", "layout"));
			mNeverToastCheckBox =(CheckBox) findViewById(Brasaria_GetResId.GetId(mContext, "never_toast", "id"));
			TextView toastText = (TextView) findViewById(Brasaria_GetResId.GetId(mContext, "toast_text", "id"));
			toastText.setText(Html.fromHtml(mUpdateInfo.htmlData));
			findViewById(Brasaria_GetResId.GetId(mContext, "update_now", "id")).setOnClickListener(this);
			Button cancelButton = (Button) findViewById(Brasaria_GetResId.GetId(mContext, "update_later", "id"));
			cancelButton.setOnClickListener(this);
			// On a forced update the cancel button becomes an exit button and the opt-out box is
			// hidden; the forced paths never read the box.
			if(mUpdateInfo.forceUpdate) {
                cancelButton.setText(Brasaria_GetResId.GetId(mContext, "brasaria_update_exit", "string"));
                cancelButton.setBackgroundResource(Brasaria_GetResId.GetId(mContext, "brasaria_button_black_background", "drawable"));
                mNeverToastCheckBox.setVisibility(View.GONE);
            }
			TextView versionSizeText = (TextView) findViewById(Brasaria_GetResId.GetId(mContext, "version_size", "id"));
			// The format string gets the version name first and the file size second.
			versionSizeText.setText(mContext.getString(Brasaria_GetResId.GetId(mContext, "brasaria_update_version_size", "string"), mUpdateInfo.newVersionName, mUpdateInfo.fileSize));
			// The back key and outside touches no longer close it, so only the two buttons end it.
			setCancelable(false);
		}
		
	    /**
	     * Returns the dialog so the call can be chained into show().
	     */
	    public Dialog setUpdateInfo(UpdateInfo updateInfo) {
	        mUpdateInfo = updateInfo;
	        return this;
	    }
	    
	    /**
	     * Valid only after onCreate, because the checkbox is looked up there.
	     */
	    public boolean isSelectedNotToast() {
	        return mNeverToastCheckBox.isChecked();
	    }
	    
	    /**
	     * Forced: opens the URL and calls exit, and the dialog stays up. Optional without Wi-Fi:
	     * asks again in a second dialog, with this one left open behind it. Optional on Wi-Fi:
	     * saves the opt-out if ticked, opens the URL, closes the dialog and resumes any pending
	     * login.
	     */
	    public void confirmUpdate() {
	    	if(mUpdateInfo.forceUpdate) {
	            startDownload(mUpdateInfo.updateUrl);
	            if(mUpdateCallback!=null) {
	                mUpdateCallback.exit();
	            }
	    	} else if(!isUsingWifi()){
	    		// The checkbox state is read now and passed on, so the confirm dialog uses the
	    		// choice made before it opened.
	    		showConfirmNetworkDialog(mUpdateInfo, isSelectedNotToast());
	    	} else {
	    		if(isSelectedNotToast()){
	    			setNotToastVersion(mUpdateInfo.newVersionName);
	    		}
	            startDownload(mUpdateInfo.updateUrl);
	            dismiss();
	            // The pending-login flag is cleared before use, so login starts once and only
	            // after the dialog is gone.
	            if(Brasaria_Statics.Brasaria_IsUpdate_Login) {
	                Brasaria_Statics.Brasaria_IsUpdate_Login = false;
	                Brasaria_Entry.getInstance(Brasaria_Entry_Model.mActivity).Brasaria_Login();
	            }
	    	}
	    }
	
	    /**
	     * Confirm does the same as the Wi-Fi branch of confirmUpdate. Cancel does nothing, which
	     * leaves the update dialog open so the user can choose again.
	     */
	    private void showConfirmNetworkDialog(final UpdateInfo updateInfo, final boolean isSelectedNotToast) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	        builder.setTitle(Brasaria_GetResId.GetString(mContext, "brasaria_dialog_update_title"));
	        builder.setMessage(Brasaria_GetResId.GetString(mContext, "brasaria_update_tip_newworktype"));
	        builder.setPositiveButton(Brasaria_GetResId.GetString(mContext, "brasaria_dialog_confirm"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // This reads the update dialog's mUpdateInfo; the caller passes that same
                    // object as updateInfo.
                    if(isSelectedNotToast){
                        setNotToastVersion(mUpdateInfo.newVersionName);
                    }
                    startDownload(mUpdateInfo.updateUrl);
                    // This dismiss belongs to the enclosing update dialog. The alert's own button
                    // closes the alert.
                    dismiss();
                    if(Brasaria_Statics.Brasaria_IsUpdate_Login) {
                        Brasaria_Statics.Brasaria_IsUpdate_Login = false;
                        Brasaria_Entry.getInstance(Brasaria_Entry_Model.mActivity).Brasaria_Login();
                    }
                }
            });
	        builder.setNegativeButton(Brasaria_GetResId.GetString(mContext, "brasaria_dialog_cancel"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
	        // swallow back, menu and search keys while the dialog is shown
	        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    switch(keyCode){
                        case KeyEvent.KEYCODE_MENU:
                            return true;
                        case KeyEvent.KEYCODE_SEARCH:
                            return true;
                        case KeyEvent.KEYCODE_BACK:
                            return true;
                    }
                    return false;
                }
            });
	        // Together with the key listener above, this means only the two buttons can close the
	        // alert.
	        builder.setCancelable(false);
	        builder.show();
	    }
	    
	    /**
	     * Forced: calls exit and leaves the dialog up. Optional: saves the opt-out if ticked,
	     * closes the dialog and resumes any pending login, as confirmUpdate does.
	     */
	    public void cancelUpdate() {
	        if(mUpdateInfo.forceUpdate) {
	            if(mUpdateCallback!=null) {
	                mUpdateCallback.exit();
                }
            } else {
                if(isSelectedNotToast()) {
                    setNotToastVersion(mUpdateInfo.newVersionName);
                }
                dismiss();
                if(Brasaria_Statics.Brasaria_IsUpdate_Login) {
                    Brasaria_Statics.Brasaria_IsUpdate_Login = false;
                    Brasaria_Entry.getInstance(Brasaria_Entry_Model.mActivity).Brasaria_Login();
                }
            }
	    }
	    
		/**
		 * Brasaria_IsUpdate is cleared on every click before the branch runs, so it stays false
		 * even when the network confirm is later cancelled. Button ids are looked up by name again
		 * on each click.
		 */
		public void onClick(View v) {
			Logs.i("info", "update dialog width:"+findViewById(Brasaria_GetResId.GetId(mContext, "update_title", "id")).getWidth());
			Brasaria_Statics.Brasaria_IsUpdate = false;
			if(v.getId() == Brasaria_GetResId.GetId(mContext, "update_later", "id")){
				cancelUpdate();
			} else if(v.getId() == Brasaria_GetResId.GetId(mContext, "update_now", "id")){
				confirmUpdate();
			}
		}
	    
	}
	
	/**
	 * Asks about Wi-Fi through the entry model's activity, not through mContext.
	 */
	private boolean isUsingWifi() {
	    return DK_GetPhoneInfo.getInstance(Brasaria_Entry_Model.mActivity).WifiNetIsEnable();
	}
	
	/**
	 * Hands the URL to whatever activity handles ACTION_VIEW for it; nothing is downloaded in this
	 * class. startActivity throws ActivityNotFoundException if no activity matches.
	 */
	private void startDownload(String url) {
	    Uri uri = Uri.parse(url);
        Intent intent = new Intent( Intent.ACTION_VIEW , uri);
        mContext.startActivity(intent);
	}
	
	/**
	 * The key holds at most one opted-out version name; a later opt-out overwrites it.
	 */
	private final String PREF_NOT_TOAST_VERSION = "brasaria_not_toast_version";
	private void setNotToastVersion(String versionName) {
		// commit writes synchronously, so the opt-out is stored before the dialog closes.
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(PREF_NOT_TOAST_VERSION, versionName).commit();
	}
	private String getNotToastVersion() {
	    // Returns null when nothing is stored, which showUpdateDialog treats as no opt-out.
	    return PreferenceManager.getDefaultSharedPreferences(mContext).getString(PREF_NOT_TOAST_VERSION, null);
	}
	
	/**
	 * Dismisses and drops the current dialog; after the first call, further calls do nothing.
	 */
	public void onDestroy() {
        if(mUpdateDialog!=null) {
            mUpdateDialog.dismiss();
            mUpdateDialog = null;
        }
    }
	
	
}
