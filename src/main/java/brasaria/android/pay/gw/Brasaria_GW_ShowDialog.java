/*
 * Shows a full-screen dialog holding a WebView that loads a payment page with request headers from
 * Brasaria_Statics, then watches each finished page to decide what happens next. When a finished
 * URL contains "#&data=", a message to mHandler runs Pay, which decrypts the payload after that
 * marker, reads "driverid" to pick a payment class by name and calls its Pay method reflectively
 * with the "data" object and this dialog. When a finished URL contains "event=close", or the user
 * releases Back, the dialog is dismissed and SendResult turns the URL into a result callback. Load
 * errors go through the same Handler and are reported as failure 300. The fields mUrl, IsCharging
 * and IsThirdPay carry state between the WebView callbacks, key handling and Pay.
 */
package brasaria.android.pay.gw;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

import brasaria.android.pay.Brasaria_Entry;
import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_GetResId;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.android.view.Brasaria_Loading;
import brasaria.android.view.Brasaria_Toast;
import brasaria.tools.android.logs.Logs;

public class Brasaria_GW_ShowDialog extends Dialog
{
	private static final String Tag = "gw_dialog";
	
	private Context mContext;
	private WebView mWebView;
	/**
	 * Last URL given to onPageFinished; Pay reads the payload from it and Back passes it to
	 * SendResult. It starts empty, so pressing Back before any page finishes falls to SendResult's
	 * last branch and reports 104.
	 */
	private String mUrl;
	/**
	 * Pay tests these with contains against the decrypted driverid, in the order declared here, so
	 * the first id found inside it chooses the payment class.
	 */
	public final static String DRIVERID_ALIPAY_SDK = "2103910000140134";
	public final static String DRIVERID_SMS = "2104310001110000";
	public final static String DRIVERID_WXPAY = "2105440000140000";
	/**
	 * Set when Pay starts and never cleared in this class, so one dialog runs at most one payment
	 * attempt even if the data URL finishes loading again.
	 */
	private boolean IsCharging;
	/**
	 * Set once the payment method has been invoked; after that dispatchKeyEvent consumes every
	 * key, so Back can no longer close the dialog or send a result.
	 */
	private boolean IsThirdPay;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Logs.i( Tag, "Brasaria_GW_ShowDialog is oncreate!!!" );
	}
	
	protected Brasaria_GW_ShowDialog(Context context)
	{
		// A theme with no title bar, so the page fills the whole window.
		super(context, android.R.style.Theme_Black_NoTitleBar);
		mContext = context;
		mUrl = "";
		IsCharging = false;
		IsThirdPay = false;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		Logs.i( Tag, "dispatchKeyEvent, KEYCODE == "+ event.getKeyCode() );
		if( true == IsThirdPay )
		{
			Logs.i( "info", "in third sdk ui, return" );
			return true;
		}
		
    	// Back acts only on release; its down and repeat events below are consumed, so one press
    	// closes the dialog once. Menu and Search are consumed in both phases.
    	if( event.getAction() == KeyEvent.ACTION_UP )
    	{
	    	if( event.getKeyCode() == KeyEvent.KEYCODE_BACK )
	    	{
				// Dismiss first, then report the last loaded URL, so a cancelled page such as one
				// with "page=index" reports failure 103.
				closeDialog();
				SendResult( mUrl );
	    		return true;
	    	}
	    	else if( event.getKeyCode() == KeyEvent.KEYCODE_MENU )
			{
	    		return true;
			}
	    	else if( event.getKeyCode() == KeyEvent.KEYCODE_SEARCH )
	    	{
	    		return true;
	    	}
    	}
    	else if( event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.ACTION_MULTIPLE )
    	{
	    	if( event.getKeyCode() == KeyEvent.KEYCODE_BACK )
	    	{
	    		return true;
	    	}
	    	else if( event.getKeyCode() == KeyEvent.KEYCODE_MENU )
			{
	    		return true;
			}
	    	else if( event.getKeyCode() == KeyEvent.KEYCODE_SEARCH )
	    	{
	    		return true;
	    	}
    	}
		return super.dispatchKeyEvent(event);
	}
	
	public void showDialog(String url)
	{
		// Keeps the keyboard hidden at first and resizes the window when it opens, so page inputs
		// stay visible.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Builds and sets the content view, so it has to run before show.
		InitWebView(url);
		setCanceledOnTouchOutside(false);
		this.show();
		Logs.i( Tag, "Brasaria_GW_ShowDialog is show!!!" );
	}
	
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	private void InitWebView(String url)
	{	
		LinearLayout layout = new LinearLayout(mContext);
		ViewGroup.LayoutParams linparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(linparams);
		
		mWebView = new WebView(mContext);
		mWebView.setVisibility( View.VISIBLE);
		mWebView.requestFocus();
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mWebView.setLayoutParams(params);
		
		layout.addView(mWebView);
		this.setContentView(layout);
		mWebView.setVerticalScrollBarEnabled( false );
		mWebView.setHorizontalScrollBarEnabled( false );
		mWebView.getSettings().setSupportZoom(false);
		mWebView.getSettings().setDefaultZoom( WebSettings.ZoomDensity.FAR );
		mWebView.getSettings().setBuiltInZoomControls( false );
		mWebView.getSettings().setJavaScriptEnabled( true );
		mWebView.getSettings().setLoadsImagesAutomatically( true );
		mWebView.getSettings().setRenderPriority( WebSettings.RenderPriority.HIGH );
		// No cache, so every load of the payment pages goes to the network.
		mWebView.getSettings().setCacheMode( WebSettings.LOAD_NO_CACHE );
		mWebView.getSettings().setSavePassword(false);
		WebViewClient wvc = new WebViewClient()
		{
			@Override
			public void onReceivedError(WebView view, int errorCode,String description, String failingUrl)
			{
				Log.i( Tag, "errorCode == " + errorCode + ", description == " + description + ", failingUrl == " + failingUrl );
				// Stops the spinner that onPageStarted showed; the error then goes through
				// mHandler code 1002.
				Brasaria_Loading.stop_Loading();
				Message msg = new Message();
				msg.what=1002;
				msg.obj=description;
				mHandler.sendMessage(msg);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
			{
				Logs.i( Tag, "onReceivedSslError" );
				// Any certificate error cancels the load, so the page is not shown.
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				Logs.i( Tag, "shouldOverrideUrlLoading url == " + url );
				// Every navigation stays in this WebView, so the page callbacks below see each
				// URL. These follow-up loads use loadUrl without the headers from
				// Brasaria_Statics.
				view.loadUrl(url); 
	            return true; 
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				Logs.i( Tag, "onPageStarted url == " + url );
				Brasaria_Loading.show_Loading(mContext, 
		        		mContext.getString(Brasaria_GetResId.GetId(mContext, "brasaria_tip_loading", "string")) , false);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				Logs.i( Tag, "onPageFinished url == " + url );
				// Saved before the checks below, because Pay and the Back key read the payload and
				// page markers from mUrl.
				mUrl = url;
				Brasaria_Loading.stop_Loading();
				// The data marker is tested first, so a URL that holds both "#&data=" and
				// "event=close" starts a payment instead of closing.
				if(url.contains("#&data=") )
				{
					// Swaps the loading text for a paying message; Pay stops it only on error, and
					// on success the invoked payment class takes over.
					Brasaria_Loading.show_Loading(mContext, 
			        		mContext.getString(Brasaria_GetResId.GetId(mContext, "brasaria_tip_paying", "string")) , false);
					// Posted rather than called directly, so Pay runs after this callback returns.
					Message msg=new Message();
					msg.what=1001;
					mHandler.sendMessage(msg);
				}
				else if( url.contains("event=close") )
				{
					closeDialog();
					SendResult(url);
				}
				super.onPageFinished(view, url);
			}

			@Override
			public void onLoadResource(WebView view, String url)
			{
				Logs.i( Tag, "onLoadResource url == " + url );
				super.onLoadResource(view, url);
			}
		};
		mWebView.setWebViewClient( wvc );
		
		WebChromeClient wvcc = new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{
				super.onProgressChanged(view, newProgress);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result)
			{
				Logs.i( Tag, "onJsAlert url == " + url );
				return super.onJsAlert(view, url, message, result);
			}
			
			@Override
			public boolean onJsConfirm(WebView view, String url, String message, JsResult result)
			{
				Logs.i( Tag, "onJsConfirm url == " + url );
				return super.onJsConfirm(view, url, message, result);
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
			{
				Logs.i( Tag, "onJsPrompt url == " + url );
				return super.onJsPrompt(view, url, message, defaultValue, result);
			}
		};
		mWebView.setWebChromeClient( wvcc );

		Logs.i( Tag, "gw webview url == " + url );
		// Only this first load sends the extra headers.
		mWebView.loadUrl(url, Brasaria_Statics.getHeader());
	}
 
	public void closeDialog()
	{
		// Dismissing leads to onStop, which destroys the WebView.
		this.dismiss();
	}
	
	@Override
	protected void onStop()
	{
		System.gc();
		super.onStop();
		if( mWebView != null )
		{
			// Destroyed after super.onStop and then set to null, so a second onStop skips it.
			mWebView.destroy();
		}
		mWebView = null;
		Logs.i( Tag, "Brasaria_GW_ShowDialog is onStop!!!" );
	}
	
	private void Pay()
	{
		if( true == IsCharging )
		{
			Logs.i( Tag, "Charging.......return......." );
			return;
		}
		Logs.i( Tag, "Charging......." );
		IsCharging = true;	// 防止多次回调
		boolean iserror = false;
		int errorcode = 0;
		String errormsg = Brasaria_GetResId.GetString(mContext, "brasaria_tip_gw_chargfail");
		// The offset 7 is the length of "#&data="; for example "…/r#&data= XYZ " gives "XYZ". This
		// is reached only through message 1001, which is sent once the marker is found.
		String data = mUrl.substring( mUrl.indexOf("#&data=")+7 ).trim();
		// The payload is decrypted by the native bridge that the Brasaria_Entry singleton holds.
		String decrypted = Brasaria_Entry.getInstance(Brasaria_Entry_Model.mActivity).brasaria_jni.DecryptByDESFromKey(data);
		Logs.i( Tag, "Brasaria_GW_ShowDialog, data_ = " + decrypted);
		
		try
		{
			// If "data" or "driverid" is missing or of the wrong type, these getters throw, and
			// the JSONException branch reports 106.
			JSONObject payInfo = new JSONObject(decrypted);
			JSONObject payData = payInfo.getJSONObject("data");
			String did = payInfo.getString("driverid");
			if( payData != null && did != null )
			{
				String c_name = "";
				if( did.contains(DRIVERID_ALIPAY_SDK) )
				{
					c_name = "brasaria.android.pay.gw.chargtype.Brasaria_GW_Pay_AlipaySDK";
				}
				else if( did.contains(DRIVERID_SMS) )
				{
					c_name = "brasaria.android.pay.gw.chargtype.Brasaria_GW_Pay_Sms";
				}
				else if( did.contains(DRIVERID_WXPAY) )
				{
					c_name = "brasaria.android.pay.gw.chargtype.Brasaria_GW_Pay_WXpay";
				}
				
				// The chosen class needs a no-argument constructor and a method Pay(JSONObject,
				// Brasaria_GW_ShowDialog). A missing class or method gives 107, and a failure
				// while building or invoking gives -4.
				Class<?> pay_c = Class.forName( c_name );
				Method pay_m = pay_c.getDeclaredMethod("Pay", new Class[]{JSONObject.class, Brasaria_GW_ShowDialog.class});
				pay_m.invoke( pay_c.newInstance(), new Object[]{payData, this} );
				// Set only when invoke returns without throwing; an exception skips this line.
				IsThirdPay = true;	// 第三方界面弹出
			}
			else
			{
				iserror = true;
				errorcode = 106;
				errormsg = Brasaria_GetResId.GetString(mContext, "brasaria_tip_prasecharginfoerror");
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			Logs.e( Tag, "Brasaria_GW_ShowDialog, Pay :: e == " + e );
			iserror = true;
			errorcode = 106;
			errormsg = Brasaria_GetResId.GetString(mContext, "brasaria_tip_prasecharginfoerror");
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
			Logs.e( Tag, "Brasaria_GW_ShowDialog, Pay :: e == " + e );
			iserror = true;
			errorcode = 107;
			errormsg = Brasaria_GetResId.GetString(mContext, "brasaria_tip_gw_chargtype_disable");
		}
		catch(ClassNotFoundException e)
		{
			e.printStackTrace();
			Logs.e( Tag, "Brasaria_GW_ShowDialog, Pay :: e == " + e );
			iserror = true;
			errorcode = 107;
			errormsg = Brasaria_GetResId.GetString(mContext, "brasaria_tip_gw_chargtype_disable");
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			Logs.e( Tag, "Brasaria_GW_ShowDialog, Pay :: e == " + e );
			iserror = true;
			// The reflection failures here keep the general charge-failure message read at the
			// top.
			errorcode = -4;
		} 
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
			Logs.e( Tag, "Brasaria_GW_ShowDialog, Pay :: e == " + e );
			iserror = true;
			errorcode = -4;
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
			Logs.e( Tag, "Brasaria_GW_ShowDialog, Pay :: e == " + e );
			iserror = true;
			errorcode = -4;
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
			Logs.e( Tag, "Brasaria_GW_ShowDialog, Pay :: e == " + e );
			iserror = true;
			errorcode = -4;
		}
		
		// On error, stop the spinner, close, show the message and report the code. On success the
		// dialog stays open for the payment class.
		if( true == iserror )
		{
			Brasaria_Loading.stop_Loading();
			closeDialog();
			Brasaria_Toast.makeText(mContext, errormsg, Toast.LENGTH_SHORT);
			Brasaria_Statics.PaymentFail(errorcode);
		}
	}
	
	/**
	 * Maps a page marker in the URL to a callback with the order and prop ids of the shared charge
	 * info: index gives failure 103, success gives success 101, ordersuccess gives order-success
	 * 104, fail gives failure 102, anything else gives 104. The first match wins, so a URL with
	 * both page=index and page=success reports 103.
	 */
	private void SendResult(String url)
	{
		if(url.contains("page=index"))
		{
			Brasaria_Statics.mChargingResult.Brasaria_PaymentFail(103,
					Brasaria_Entry_Model.getInstance().mChargeInfo.getOrderId(),
					Brasaria_Entry_Model.getInstance().mChargeInfo.getPropId());
		}
		else if(url.contains("page=success"))
		{
			Brasaria_Statics.mChargingResult.Brasaria_PaymentSuccess(101,
					Brasaria_Entry_Model.getInstance().mChargeInfo.getOrderId(),
					Brasaria_Entry_Model.getInstance().mChargeInfo.getPropId());
		}
		else if(url.contains("page=ordersuccess"))
		{
			Brasaria_Statics.mChargingResult.Brasaria_OrderSuccess(104, 
					Brasaria_Entry_Model.getInstance().mChargeInfo.getOrderId(),
					Brasaria_Entry_Model.getInstance().mChargeInfo.getPropId());
		}
		else if(url.contains("page=fail"))
		{
			Brasaria_Statics.mChargingResult.Brasaria_PaymentFail(102,
					Brasaria_Entry_Model.getInstance().mChargeInfo.getOrderId(),
					Brasaria_Entry_Model.getInstance().mChargeInfo.getPropId());
		}
		else
		{
			Brasaria_Statics.mChargingResult.Brasaria_OrderSuccess(104, 
					Brasaria_Entry_Model.getInstance().mChargeInfo.getOrderId(),
					Brasaria_Entry_Model.getInstance().mChargeInfo.getPropId());
		}
	}
	
	/**
	 * Created while the dialog is constructed, so it runs on that thread's looper. Only codes 1001
	 * (start payment) and 1002 (load error) are sent to it.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler()
	{
	    @Override
	    public void handleMessage(Message msg)
	    {
	        super.handleMessage(msg);
	        switch(msg.what)
	        {
	            case 1001:
	            	Pay();
	                break;
	            case 1002:
	            	closeDialog();
	            	// The toast shows the WebView's error description carried in msg.obj.
	            	Brasaria_Toast.makeText(mContext, (String)msg.obj, Toast.LENGTH_SHORT);
	            	Brasaria_Statics.mChargingResult.Brasaria_PaymentFail(300, 
	            			Brasaria_Entry_Model.getInstance().mChargeInfo.getOrderId(), 
	            			Brasaria_Entry_Model.getInstance().mChargeInfo.getPropId());
	            	break;
	        }
	    }
	};
}
