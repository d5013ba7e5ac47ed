/*
 * Customer service dialog built around one WebView. The constructor creates the view once, with
 * JavaScript on, no zoom and no cache, and exposes Service_JsInterface under JS_INTERFACE_NAME.
 * show_webview loads a url with the SDK headers and shows the dialog. Page loads drive the shared
 * loading indicator, and each finished load records its url. Calls from the page are posted to the
 * main thread and pass Brasaria_OpService_Entry the current url so the page can be reloaded later.
 * closeService, reached by back or from the page, tears everything down once and finishes the
 * service activity.
 */
package brasaria.android.opservice;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import brasaria.android.pay.Brasaria_GetResId;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.android.view.Brasaria_Loading;
import brasaria.tools.android.logs.Logs;

/**
 * Dialog showing the customer service centre page. The WebView is created once and reused:
 * the question dialogs hide this dialog (Dialog.hide keeps it) while they are up and reload a
 * page when they close.
 * The page reaches the native question dialogs through the "brasaria_service" JavaScript object.
 */
public class Brasaria_OpService_Webview extends Dialog {
	private static final String Tag = "opservice_webview";
	// JavaScript中使用的对象名
	public static final String JS_INTERFACE_NAME = "brasaria_service";

	private Context mContext;
	private WebView mWebView;
	// 最后一次加载的url, getUrl()为空时使用
	private String mUrl = "";
	private Handler mMainHandler = new Handler(Looper.getMainLooper());
	// 已关闭(WebView已销毁)
	private boolean mClosed = false;

	public Brasaria_OpService_Webview(Context context, int theme) {
		super(context, theme);
		mContext = context;
		// Touches outside do not close the dialog; only back or the page's close call do.
		setCanceledOnTouchOutside(false);
		initWebView();
	}

	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	private void initWebView() {
		mWebView = new WebView(mContext);
		mWebView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		settings.setLoadsImagesAutomatically(true);
		// With no cache, every load goes to the network, so a reload after a question dialog shows
		// fresh data.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Logs.i(Tag, "shouldOverrideUrlLoading url == " + url);
				// Followed links stay in this view and are loaded without the extra headers that
				// show_webview passes.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Logs.i(Tag, "onPageStarted url == " + url);
				// Stopped by onPageFinished, onReceivedError or closeService, so each started load
				// has a matching stop.
				Brasaria_Loading.show_Loading(mContext,
						Brasaria_GetResId.GetString(mContext, "brasaria_tip_loading"), false);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Logs.i(Tag, "onPageFinished url == " + url);
				// Keeps the url of the last finished page so that currentUrl still has one when
				// getUrl returns null.
				mUrl = url;
				Brasaria_Loading.stop_Loading();
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Logs.e(Tag, "errorCode == " + errorCode + ", description == " + description
						+ ", failingUrl == " + failingUrl);
				Brasaria_Loading.stop_Loading();
			}
		});
		mWebView.addJavascriptInterface(new Service_JsInterface(), JS_INTERFACE_NAME);
		setContentView(mWebView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Loads the url into the existing WebView and shows the dialog (again, if it was hidden).
	 */
	public void show_webview(String url) {
		Logs.i(Tag, "show_webview url == " + url);
		// Set before loading so that currentUrl has a value even if no page has finished yet.
		mUrl = url;
		// 带上请求头 (登录用户), 客服中心据此显示该用户的问题
		mWebView.loadUrl(url, Brasaria_Statics.getHeader());
		show();
		mWebView.requestFocus();
	}

	// 当前页面地址, 作为问题对话框关闭后的重新加载地址
	private String currentUrl() {
		String url = mWebView.getUrl();
		// getUrl can be null before the first load commits; for example, right after
		// show_webview(u) this returns u.
		return url != null ? url : mUrl;
	}

	// 关闭客服中心: 关闭对话框并结束所在的Activity
	private void closeService() {
		Logs.i(Tag, "close service");
		// The flag turns a second close, such as a back release after the page's close call, into
		// a no-op instead of a call on the destroyed WebView.
		if (mClosed) {
			return;
		}
		mClosed = true;
		Brasaria_Loading.stop_Loading();
		dismiss();
		mWebView.stopLoading();
		mWebView.destroy();
		// When the static field is null, only the dialog closes.
		if (Brasaria_OpService_Activity.mOpService_Activity != null) {
			Brasaria_OpService_Activity.mOpService_Activity.finish();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// 返回键关闭客服中心, 只在抬起时处理一次
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				closeService();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Called by the page's JavaScript on a background thread; every call is posted to the main
	 * thread before touching the WebView or opening a dialog.
	 */
	public class Service_JsInterface {
		@JavascriptInterface
		public void submitQuestion() {
			Logs.i(Tag, "js submitQuestion");
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					// currentUrl is read on the main thread when the post runs, not at the moment
					// JavaScript called.
					Brasaria_OpService_Entry.getInstance().SubmitQuestion(mContext, currentUrl());
				}
			});
		}

		@JavascriptInterface
		public void replayQuestion(final String qid, final String qStatus) {
			Logs.i(Tag, "js replayQuestion qid == " + qid + ", qStatus == " + qStatus);
			final int status;
			try {
				// The status arrives from the page as a string; a null or non-integer value is
				// logged and the call is dropped.
				status = Integer.parseInt(qStatus.trim());
			} catch (Exception e) {
				Logs.e(Tag, "replayQuestion bad qStatus == " + qStatus);
				return;
			}
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					Brasaria_OpService_Entry.getInstance().ReplayQuestion(mContext, qid, status, currentUrl());
				}
			});
		}

		@JavascriptInterface
		public void addQuestion(final String qid) {
			Logs.i(Tag, "js addQuestion qid == " + qid);
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					Brasaria_OpService_Entry.getInstance().AddQuestion(mContext, qid, currentUrl());
				}
			});
		}

		@JavascriptInterface
		public void closeService() {
			Logs.i(Tag, "js closeService");
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					Brasaria_OpService_Webview.this.closeService();
				}
			});
		}
	}
}
