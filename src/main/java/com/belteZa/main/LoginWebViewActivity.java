/*
 * Hosts a WebView that loads a URL taken from the launching intent, either as a GET or as a POST
 * body, after placing a token cookie for that URL. A wait dialog is shown during the first page
 * load and hidden at full progress or by a timeout thread, and the shared loaded flag stops any
 * later dialog changes. JavaScript alerts become toasts and confirms become a ConfirmDialog. The
 * page can also call methods under the name "lg" to show or hide the wait dialog, clear history or
 * close the screen. The back key steps through WebView history before leaving.
 */
package com.belteZa.main;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.belteZa.ABDApplication;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.widget.ConfirmDialog;

import org.apache.http.util.EncodingUtils;

@SuppressLint("SetJavaScriptEnabled")
public class LoginWebViewActivity extends WaitDialogActivity {
	private WebView webview = null;
	/**
	 * Set to true by the first 100% progress or by the timeout, always on the UI thread; after
	 * that, progress callbacks no longer touch the wait dialog, so later navigations show none.
	 */
	private boolean loaded = false;
	public static final int RESULT_LOGOUT=11;//退出登录
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.commonwebview);
		webview = (WebView) findViewById(R.id.webView);
		WebSettings webSettings = webview.getSettings();

		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowContentAccess(true);

		webSettings.setAppCacheEnabled(false);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setDefaultTextEncodingName("utf-8");
		webview.loadUrl("javascript:getParams()");
		webview.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {

				if (!loaded) {
					if (newProgress == 100) {
						hideWaitDialog(1);
						loaded = true;
					} else {
						showWaitDialog(1);
					}
					super.onProgressChanged(view, newProgress);
				}
			}

			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				showShortToast(message);
				// Cancelling ends the pending alert so the page script resumes; returning true
				// tells the WebView the alert was handled, so it shows no dialog of its own.
				result.cancel();
				return true;
			}
			
			public boolean onJsConfirm(WebView view, String url, String message,
                    final JsResult result) {
				// The page script waits until one button runs: submit makes confirm() return true,
				// cancel makes it return false.
				final ConfirmDialog dlg = new ConfirmDialog(LoginWebViewActivity.this, message);
    	  		dlg.setTitleTxt("提示");
    			dlg.setSubmitListener(new View.OnClickListener() {
    				
    				@Override
    				public void onClick(View v) {
    					result.confirm();
    					dlg.dismiss();
    				}
    			});
    			
    			dlg.setCancelListener(new View.OnClickListener() {
    				
    				@Override
    				public void onClick(View v) {
    					result.cancel();
    					dlg.dismiss();
    				}
    			});
      		  dlg.show();
				return true;
			}
		});
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Any URL containing "tel:", such as "tel:123", is dropped; every other URL is
				// loaded inside this WebView instead of an outside browser.
				if (url.indexOf("tel:") < 0)
					view.loadUrl(url);
				return true;
			}
		});
		String url = getIntent().getStringExtra("url");
		String post = getIntent().getStringExtra("post");

		// false clears only the in-memory cache and leaves disk cache files.
		webview.clearCache(false);
		// The cookie is set before the load below so the first request already carries it.
		setCookie(url);
		if (post == null) {
			webview.loadUrl(url);
		} else {
			// Literal plus signs are escaped so the server does not read them as spaces, e.g.
			// "a=1+2" is sent as "a=1%2B2".
			webview.postUrl(url,
					EncodingUtils.getBytes(post.replaceAll("\\+", "%2B"),
							"utf-8"));
		}
		 // Page scripts reach the @JavascriptInterface methods below as lg, e.g. lg.hideHD().
		 webview.addJavascriptInterface(this, "lg");
		ImageView headback = (ImageView) findViewById(R.id.headback);
		headback.setVisibility(0);
		headback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// This goes through onBackPressed, not onKeyDown, so WebView history is not
				// stepped back.
				onBackPressed();
			}
		});
		String title = getIntent().getStringExtra("title");
		// Without a title extra the whole header bar is hidden, back arrow included.
		if (title == null) {
			findViewById(R.id.headview).setVisibility(8);
		} else {
			TextView headtitle = (TextView) findViewById(R.id.headtitle);
			headtitle.setText(title);
			headtitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		}
		// Hide the wait dialog after 15 seconds if the page still hasn't finished loading
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(15000);
				} catch (Exception e) {
				}
				// Read on this background thread; if the first load already finished, nothing is
				// posted.
				if (!loaded) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								hideWaitDialog(1);
							} catch (Exception e) {

							}
							loaded = true;
						}
					});
				}
			}
		}).start();
	}

	/**
	 * JS调用打开加载对话框
	 */
	@JavascriptInterface
	public void showHD() {
		// JavaScript interface calls arrive off the main thread, so dialog work is posted to the
		// UI thread and any error is swallowed.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					showWaitDialog(1);
				} catch (Exception e) {

				}

			}
		});
	}

	/**
	 * JS调用隐藏加载对话框
	 */
	@JavascriptInterface
	public void hideHD() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					hideWaitDialog(1);
				} catch (Exception e) {

				}

			}
		});
	}

	/**
	 * JS调用清除历史记录
	 */
	@JavascriptInterface
	public void clearH() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					webview.clearHistory();
				} catch (Exception e) {

				}

			}
		});
	}

	/**
	 * JS调用退出界面
	 */
	@JavascriptInterface
	public void exitH() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					finish();
				} catch (Exception e) {

				}

			}
		});
	}


	
	private void setCookie(String url) {
		// A null token means no cookie is set and the page loads without one.
		String tk = ((ABDApplication) getApplication()).getToken_2(this);
		if (tk != null) {
			// createInstance must run before getInstance().sync() below, which flushes the new
			// cookie to storage.
			CookieSyncManager.createInstance(this);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			cookieManager.setCookie(url, "token=" + tk);
			CookieSyncManager.getInstance().sync();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean back = false;
		// While the page has history, back goes one page back; once it is empty, for example after
		// clearH, the key falls to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && webview.canGoBack()) {
			webview.goBack();
			back = true;
		} else {
			back = super.onKeyDown(keyCode, event);
		}

		return back;
	}
	
}
