/*
 * Full-screen dialog that shows one web page at a time. show_webview builds the WebView on its
 * first call, then loads the url and shows the dialog, so later calls reuse the same view. Links
 * stay inside the view, and the back key closes the dialog instead of navigating back.
 */
package brasaria.android.account;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import brasaria.tools.android.logs.Logs;

/**
 * Full screen dialog holding a single WebView, used for the user centre, the protocol and the
 * forgot-password pages. The WebView is built on the first show_webview and reused afterwards.
 */
public class Brasaria_Authority_Webview extends Dialog {
	private static final String Tag = "authority_webview";

	private Context mContext;
	private WebView mWebView;

	public Brasaria_Authority_Webview(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}

	public void show_webview(String url) {
		Logs.i(Tag, "show_webview url == " + url);
		if (mWebView == null) {
			initWebView();
		}
		mWebView.loadUrl(url);
		show();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		mWebView = new WebView(mContext);
		mWebView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 页面跳转留在当前WebView内
				view.loadUrl(url);
				// Returning true after loading the url here keeps the link from being handed to
				// another app.
				return true;
			}
		});
		setContentView(mWebView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mWebView.requestFocus();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// 返回键关闭对话框
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				dismiss();
			}
			// Both the down and the up events of back are consumed, so the dialog is dismissed
			// once, on release, and the base Dialog never handles back.
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
