/*
 * Hosts a WebView that loads the URL passed in the launching intent and exposes a bridge object,
 * "ynwlNative", whose methods page scripts call. Bridge methods run off the UI thread, so they
 * either hop over with runOnUiThread or post a Message to the activity's Handler. The Handler then
 * answers the page by loading a "javascript:callbackNative(success, name, ...)" URL. Back presses
 * on pages matching isShowingYC go to the page first, with a delayed native fallback, and
 * webviewGoBack adds confirmation dialogs on payment pages. The activity also finishes itself
 * after a long stop, reacts to kicked-out sessions, and handles long-press image saving, file
 * chooser results and sharing.
 */
package com.prisavel.app.car.app;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.prisavel.app.car.Const;
import com.prisavel.app.car.R;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.PayService;
import com.prisavel.app.car.service.SharingService;
import com.prisavel.app.car.util.FileUtil;
import com.prisavel.app.car.util.PictureHelpUtil;
import com.prisavel.app.car.view.CheckLoginView;
import com.prisavel.app.car.view.CustomerDialogBuilder;
import com.prisavel.app.car.view.ScreenShotDialogBuilder;
import com.prisaren.util.JavaScriptUtils;
import com.prisaren.util.JsUtils;
import com.prisaren.util.LogUtils;
import com.umeng.socialize.UMShareAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class WebActivity extends ShopHeaderActivity implements View.OnLongClickListener{

	private WebView webview;
	private ProgressBar progressbar;
	
	public static final String EXTRA_IS_SERVICE_KICKED_OUT = "main.is.service.kicker.out"; // 是否是服务端踢出客户端
	public static final String EXTRA_IS_USER_KICKED_OUT = "main.is.user.kicked.out"; // 是否是其他客户端登录踢出

	/**
	 * Every result is also forwarded to CheckLoginView and UMShareAPI in onActivityResult, but
	 * only REQUEST_CODE_FILE_CHOOSE is acted on in this class.
	 */
	public static final int REQUEST_CODE_WEBACTIVITY = 1;
	public static final int REQUEST_CODE_FILE_CHOOSE = 2;
	public static final int REQUEST_CODE_SETTING = 3;

	/**
	 * The extra under this key may hold either a String title or an int string resource id;
	 * initWebView tries the String first.
	 */
	public static String TITLE_INTRESID = "title_name";
	public static String WEB_URL = "web_url";
	public static String CAN_ROOT_BACK = "can_root_back";
	public static String CAN_ZOOM = "can_zoom";
	
	/**
	 * When true, the header's left button stays visible even when the WebView has no history to go
	 * back to.
	 */
	private boolean canRootBack;
	private boolean canZoom;

	private CustomerDialogBuilder cdb = null;
	/**
	 * Set when a back press is handed to the page; the delayed MSG_TYPE_GOBACK acts only if it is
	 * still set, and the page's goBack clears it, so whichever comes first wins.
	 */
	private AtomicBoolean isBackStarted = new AtomicBoolean();
	/**
	 * Raised before each initial load so the first history update wipes older entries, making the
	 * start URL the root of back navigation.
	 */
	private boolean needClearHistory;
	
	/**
	 * Handler message codes; every code except MSG_TYPE_GOBACK ends in a callbackNative call into
	 * the page.
	 */
	private final int MSG_TYPE_LOADURL = 0;
	private final int MSG_TYPE_GOBACK = 1;
	private final int MSG_TYPE_ALIPAY = 2;
	private final int MSG_TYPE_WECHATPAY = 3;
	private final int MSG_TYPE_GET_APP_VERSION = 4;
	private final int MSG_TYPE_SCREEN_SHOT = 5;
	private final int MSG_TYPE_SHARE = 6;
	
	public static final int RESULT_CODE_MYORDER = 1;

	/**
	 * Created with the no-argument constructor while the activity is built on the main thread, so
	 * it is bound to the UI looper. Payment threads, bridge calls and share callbacks post here so
	 * that every WebView call happens on the UI thread.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_TYPE_LOADURL:
					String url = (String) msg.obj;
					webview.loadUrl(url);
					break;
				case MSG_TYPE_GOBACK:
					if (isBackStarted.getAndSet(false)) {
						webviewGoBack();
					}
					break;
				case MSG_TYPE_ALIPAY:
					// The payment result is escaped so quotes inside it cannot end the
					// single-quoted JavaScript literal early.
					webview.loadUrl("javascript:callbackNative(true, 'aliPay', '" + JavaScriptUtils.javaScriptEscape((String) msg.obj) + "')");
				break;
				case MSG_TYPE_WECHATPAY:
					webview.loadUrl("javascript:callbackNative(true, 'weChatPay', '" + JavaScriptUtils.javaScriptEscape((String) msg.obj) + "')");
					break;
				case MSG_TYPE_GET_APP_VERSION: {
					String[] strings = (String[]) msg.obj;
					// The array comes from getAppVersion as {versionName, versionCode, "android"};
					// each element is escaped and passed as a separate argument.
					webview.loadUrl("javascript:callbackNative(true, 'getAppVersion','" + JavaScriptUtils.javaScriptEscape(strings[0]) + "','" + JavaScriptUtils.javaScriptEscape(strings[1]) + "','" + JavaScriptUtils.javaScriptEscape(strings[2]) + "')");
					break;
				}	
				case MSG_TYPE_SCREEN_SHOT:
					// obj is the Boolean from saveScreenShot, so the page receives the string
					// 'true' or 'false'.
					webview.loadUrl("javascript:callbackNative(true, 'screenShot', '" + (msg.obj) + "')");
					break;
				case MSG_TYPE_SHARE:
					// obj is the status string reported by SharingService, inserted as is.
					webview.loadUrl("javascript:callbackNative(true, 'shareToSocial', '" + (msg.obj) + "')");
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Wall-clock milliseconds of the last onStop; 0 means the activity has not been stopped since
	 * creation or has been destroyed.
	 */
	private long stopTime;
	private long mostDuration = 1500000; // 默认25分钟

	private AndroidApplication app;
	private PayService payService;

	private static final String KEY_STOP_TIME = "key_stop_time";
	private static final String LOG_TAG = "WebActivity";
	private ScreenShotDialogBuilder dialogBuilder;
	private String longPressImageUrl;
	/**
	 * Pending file chooser callback. The type is a wildcard because the openFileChooser variants
	 * supply ValueCallback<Uri>, while onShowFileChooser supplies ValueCallback<Uri[]>.
	 */
	private ValueCallback<?> uploadMessage;
	
	@Override
	public void onBackPressed() {
		// With no WebView there is nothing to navigate, so the default back behaviour applies.
		if (webview != null) {
			if(isShowingYC()){
				LogUtils.d(LOG_TAG, "back url: " + webview.getOriginalUrl());
				// Example: back on a matching page sets the flag and fires onBackKeyDown in the
				// page. If the page calls goBack within 500 ms, the queued message is removed and
				// the page decides. Otherwise, after 500 ms the handler finds the flag still set
				// and runs webviewGoBack.
				isBackStarted.set(true);
				webview.loadUrl("javascript:callbackNative(true, 'onBackKeyDown', [])");
				handler.sendEmptyMessageDelayed(MSG_TYPE_GOBACK, 500L);
			}else{
				webviewGoBack();
			}
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Only pages whose current URL contains Const.HTML_URL_IP are given the chance to handle back
	 * themselves; a null URL counts as not matching.
	 */
	private boolean isShowingYC(){
		return webview.getUrl() != null && webview.getUrl().contains(Const.HTML_URL_IP);
	}

	@Override
	protected void onGoBackClicked(View v) {
		onBackPressed();
	}

	/**
	 * Bridge exposed to page scripts. Its methods are invoked on a WebView background thread,
	 * which is why most of them post to the UI thread before touching views or activities.
	 */
	private JsUtils js = new JsUtils() {
		@Override
		@JavascriptInterface
		public void getLoginInfo() {
			runOnUiThread(new Runnable() {
				public void run() {
					// On login success the page receives the escaped session id; on back it
					// receives false; loginFail sends no callback at all.
					CheckLoginView.checkLogin(WebActivity.this, new CheckLoginView.OnLoginListener() {
						@Override
						public void onBack() {
							loadUrlOnUi("javascript:callbackNative(false, 'getLoginInfo', [])");
						}
						
						@Override
						public void loginSuccess() {
							String sessionId = WebActivity.this.app.getService(AccountService.class)
								.getSessionIdOfCurrentUser();
							loadUrlOnUi("javascript:callbackNative(true, 'getLoginInfo', '" + JavaScriptUtils.javaScriptEscape(sessionId) + "')");
						}
						
						@Override
						public void loginFail(String err_msg) {
							
						}
					}, false);
				}
			});
		}
		
		@Override
		@JavascriptInterface
		public void alertDialog(String title, String content, 
				String leftButton, String rightButton) {
			// Left button answers the page with true, right button with false; an empty label
			// disables that button instead of showing it.
			CustomerDialogBuilder alert = new CustomerDialogBuilder(WebActivity.this);
			if (!TextUtils.isEmpty(title)) {
				alert.setTitle(title);	
			}
			
			alert.setMessage(content);
			if (!TextUtils.isEmpty(leftButton)) {
				alert.setLeftButton(leftButton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						loadUrlOnUi("javascript:callbackNative(true, 'alertDialog', [])");
					}
				});
			} else {
				alert.disableLeftButton();
			}
			
          if (!TextUtils.isEmpty(rightButton)) {
        	  alert.setRightButton(rightButton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						loadUrlOnUi("javascript:callbackNative(false, 'alertDialog', [])");
					}
				});	
		}else {
			alert.disableRightButton();
		}
			
			alert.show();
		}
		
		@Override
		@JavascriptInterface
		public void goBack(final String url) {
			// 页面自己处理返回键时，取消可能存在的之前goBack的异步请求
			isBackStarted.set(false);
			handler.removeMessages(MSG_TYPE_GOBACK);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// "-1" closes the activity; "myorder" closes it with RESULT_CODE_MYORDER for
					// the caller; any other non-empty value is loaded as a URL; an empty value
					// runs the native back logic.
					if ("-1".equals(url)) {
						finish();
					} else if("myorder".equals(url)){
						setResult(RESULT_CODE_MYORDER);
						finish();
					}
					else if (!TextUtils.isEmpty(url)) {
						webview.loadUrl(url);
					} else {
						webviewGoBack();
					}
				}
			});
		}

		@Override
		@JavascriptInterface
		public void toast(final String message) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(WebActivity.this, message, Toast.LENGTH_SHORT).show();
				}
			});
		}

		@Override
		@JavascriptInterface
		public void aliPay(final String payInfo) {
			// PayTask.pay waits for the payment flow to finish before returning its result string,
			// so it runs on a new thread and hands the result to the handler.
			Runnable payRunnable = new Runnable() {
				@Override
				public void run() {
					PayTask alipay = new PayTask(WebActivity.this);
					String result = alipay.pay(payInfo, true);

					Message msg = new Message();
					msg.what = MSG_TYPE_ALIPAY;
					msg.obj = result;
					handler.sendMessage(msg);
				}
			};
			Thread payThread = new Thread(payRunnable);
			payThread.start();
		}

		@Override
		@JavascriptInterface
		public void weChatPay(final String appId, final String partnerId, final String prepayId, final String packageValue, final String nonceStr, final String timeStamp, final String sign) {
			Log.d("WebActivity", "weChatPay call " + appId + " " + partnerId + " " + prepayId + " " + packageValue + " "+ nonceStr+" " + timeStamp + " " + sign);
			Runnable payRunnable = new Runnable() {
				@Override
				public void run() {
					// The listener removes itself after its first response, so repeated payments
					// do not pile up listeners. The int result code reaches the page as a string.
					payService = WebActivity.this.app.getService(PayService.class);
					payService.addPayResultListener(new PayService.PayResultListener() {
						@Override
						public void onPayResp(int resultCode) {
							String result = String.valueOf(resultCode);
							Message msg = new Message();
							msg.what = MSG_TYPE_WECHATPAY;
							msg.obj = result;
							handler.sendMessage(msg);
							
							payService.removePayResultListener(this);
						}
					});
					// isSend is only logged; the page hears back solely through onPayResp.
					boolean isSend = payService.payByWechat(appId, partnerId, prepayId, packageValue, nonceStr, timeStamp, sign);
					Log.d("WebActivity", "weChatPay isSend: " + isSend);
				}
			};
			Thread payThread = new Thread(payRunnable);
			payThread.start();
		}

		@Override
		@JavascriptInterface
		public void logout() {
			// false marks a user-initiated logout, as opposed to the true passed in
			// isUserKickedOut.
			WebActivity.this.app.getService(AccountService.class)
				.logout(WebActivity.this, false /*User logout*/);
		}

		@Override
		@JavascriptInterface
		public void hideSoftInput() {
			InputMethodManager inputmanger = (InputMethodManager) WebActivity.this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (webview != null) {
				inputmanger.hideSoftInputFromWindow(webview.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}

		@Override
		@JavascriptInterface
		public void talkWithIMService(String toServiceId, String userId, String password) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The old entry point stays callable but only tells the user that it is
					// unsupported.
					Toast.makeText(WebActivity.this, "不支持老版本的接口调用", Toast.LENGTH_SHORT).show();
				}
			});
		}

		@Override
		@JavascriptInterface
		public void talkWithIMServiceNew(final String enterpriseCode, final String seatName,
				final String biztype, final String bizid) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					CheckLoginView.checkLogin(WebActivity.this, new CheckLoginView.OnLoginListener() {

						@Override
						public void loginSuccess() {
							Intent intent = new Intent(WebActivity.this, ServiceChatActivity.class);

							// ServiceChatActivity reads these by position: enterpriseCode,
							// seatName, biztype, bizid, then the URL of the page that made the
							// request.
							ArrayList<String> list = new ArrayList<String>();
							list.add(enterpriseCode);
							list.add(seatName);
							list.add(biztype);
							list.add(bizid);
							list.add(webview.getUrl());
							intent.putExtra(ServiceChatActivity.WEB_CALL_PARAMS, list);
							startActivity(intent);
						}

						@Override
						public void loginFail(String err_msg) {

						}

						@Override
						public void onBack() {

						}
					});
				}
			});
		}

		@Override
		@JavascriptInterface
		public void getAppVersion() {
			String versionName;
			int versionCode;

			// If the package lookup fails, the page is told version "0.1" and code 0.
			try {
				PackageInfo packageInfo = WebActivity.this.getPackageManager()
						.getPackageInfo(WebActivity.this.getPackageName(), 0);
				versionName = packageInfo.versionName;
				versionCode = packageInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				versionName = "0.1";
				versionCode = 0;
			}
			// The handler reads these three strings by index, so their order must match
			// MSG_TYPE_GET_APP_VERSION handling.
			String[] result = new String[]{versionName, String.valueOf(versionCode), "android"};
			Message message = new Message();
			message.what = MSG_TYPE_GET_APP_VERSION;
			message.obj = result;
			handler.sendMessage(message);
		}

		@Override
		@JavascriptInterface
		public void screenShot() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Capture, saving and the result message all run on the UI thread.
					saveScreenShot(true);
				}
			});
		}

		@Override
		@JavascriptInterface
		public void shareToSocial(final String type, final String platform, final String title, 
				final String content, final String imageUrl, final String targetUrl) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// shareHaveThumb downloads the thumbnail before sharing, and sharing happens
					// only if imageUrl is an http link.
					WebActivity.this.shareHaveThumb(type, platform, title, content, imageUrl, targetUrl);
				}
			});
		}
		
		@Override
		@JavascriptInterface
		public void goSetting() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(WebActivity.this, AccountCenterActivity2.class);
					intent.putExtra("fragment_param", 1);
					// The result comes back under REQUEST_CODE_SETTING, which onActivityResult
					// forwards to the helpers but does not handle itself.
					startActivityForResult(intent, REQUEST_CODE_SETTING);
				}});
		}
		
		@Override
		@JavascriptInterface
		public void goCheckFake() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(WebActivity.this, CheckFakeActivity.class);
					startActivity(intent);
				}});
		}
		
		@Override
		@JavascriptInterface
		public void goYuchaiService() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(WebActivity.this, OfficialAccountsActivity.class);
					startActivity(intent);
				}});
		}
		
		@Override
		@JavascriptInterface
		public void goNoWorries() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(WebActivity.this, AccountCenterActivity2.class);
					startActivity(intent);
				}});
		}
	};

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		progressbar = (ProgressBar)findViewById(R.id.progressbar);
		progressbar.setMax(100);
		// Read here, before initWebView uses them; onNewIntent does not re-read them, so a new
		// intent keeps the original zoom and root-back flags.
		canRootBack = getIntent().getBooleanExtra(CAN_ROOT_BACK, false);
		canZoom = getIntent().getBooleanExtra(CAN_ZOOM, false);
		app = (AndroidApplication) getApplication();
		initWebView(getIntent());
	}
	
	private void initWebView(Intent intent){
		showLeftButton(canRootBack);	
		showRightAddButton(false);
		// initWebView reads getIntent() rather than its parameter; onNewIntent calls setIntent
		// first, so both refer to the same intent.
		if (getIntent() != null ) {
			if (getIntent().getStringExtra(TITLE_INTRESID) != null) {
				setTitle(getIntent().getStringExtra(TITLE_INTRESID));
			}else {
				// Example: with no title extra, getIntExtra returns R.string.app_name; an explicit
				// 0 or negative id also falls back to app_name.
				int resId = getIntent().getIntExtra(TITLE_INTRESID, R.string.app_name);
				if (resId <= 0) {
					resId = R.string.app_name;
				}
				setTitle(resId);
			}
			webview = (WebView)findViewById(R.id.webView);
			WebSettings webSettings = webview.getSettings();
			webSettings.setAllowFileAccess(true);
			webSettings.setJavaScriptEnabled(true);
			webSettings.setDomStorageEnabled(true);
			webSettings.setGeolocationEnabled(true);
			webSettings.setDatabaseEnabled(true);
			webSettings.setUseWideViewPort(true);
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setSupportZoom(canZoom);
			webSettings.setBuiltInZoomControls(canZoom);
			webSettings.setDisplayZoomControls(false);
			// Set before loadUrl so the first doUpdateVisitedHistory for this load clears history;
			// on onNewIntent this drops the pages of the previous URL.
			needClearHistory = true;
			webview.loadUrl(getIntent().getStringExtra(WEB_URL));

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			}

			webview.setWebViewClient(new WebViewClient() {

				@Override
				public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
					super.onReceivedSslError(view, handler, error);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					boolean handled;
					// The host is parsed once for the checks below; it is null for URLs without an
					// authority.
					String host = Uri.parse(url).getHost();
					// WeChat pay links are passed to the system; if no app handles them, the user
					// gets a toast and the WebView does not navigate.
					if (url.startsWith("weixin://wap/pay?")) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));

						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
							Toast.makeText(WebActivity.this, "用户还没有安装微信！", Toast.LENGTH_SHORT).show();
						}

						handled = true;
					} else if (url.startsWith("http") && !TextUtils.equals(host, Uri.parse(Const.HTML_URL_IP).getHost())
							&& (host == null || !host.endsWith(".alipay.com"))) {
						// 商城和支付宝以外的网页交给浏览器打开，不让它们调用 ynwlNative
						try {
							// Example: a host of m.alipay.com stays in the WebView, while a bare
							// alipay.com host does not end with ".alipay.com" and is sent to the
							// browser like any other outside site.
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
						handled = true;
					} else {
						// Covers the mall host, alipay.com subdomains and non-http schemes other
						// than WeChat pay; default handling lets the WebView load them itself.
						handled = super.shouldOverrideUrlLoading(view, url);
					}
					return handled;
				}

				public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					LogUtils.d(LOG_TAG, "onPageStarted: " + url);
				}
				
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					// The title is also set from onReceivedTitle; setting it here again covers
					// pages whose title arrives without that callback.
					WebActivity.this.setTitle(view.getTitle());
					LogUtils.d(LOG_TAG, "onPageFinished: " + url);
				}
				
				@Override
				public void doUpdateVisitedHistory(WebView view, String url,
						boolean isReload) {
					super.doUpdateVisitedHistory(view, url, isReload);
					
					// Runs once per initial load: the flag is lowered on first use, so later
					// navigations build history normally.
					if (needClearHistory) {
						needClearHistory = false;
						view.clearHistory();
					}
					
					// Keeps the header back button in step with history, unless canRootBack forces
					// it on.
					showLeftButton(canRootBack || view.canGoBack());
				}
			});

			webview.setWebChromeClient(new MyWebChromeClient());

			// Page scripts reach the bridge under this exact name, so it must match what the pages
			// call.
			webview.addJavascriptInterface(js, "ynwlNative");
			webview.setOnLongClickListener(this);	
		}
		// The kicked-out check uses the intent parameter, which is the same object as getIntent()
		// in both callers.
		isUserKickedOut(intent);
	}
	
    @Override
    protected void onNewIntent(Intent intent) {
    	// Must come before initWebView, which reads getIntent(); the same WebView is reconfigured
    	// and reloaded with the new URL.
    	setIntent(intent);
    	initWebView(intent);
    }
    
    private void isUserKickedOut(Intent intent){
		final boolean isUserKickedOut = intent.getBooleanExtra(WebActivity.EXTRA_IS_USER_KICKED_OUT, false);
		boolean isServiceKickedOut = intent.getBooleanExtra(WebActivity.EXTRA_IS_SERVICE_KICKED_OUT, false);
		// Skipped while a previous kicked-out dialog is still showing, so repeated intents do not
		// stack dialogs.
		if ((isUserKickedOut || isServiceKickedOut)
				&& (cdb == null || !cdb.isShowing())) {
			if (isUserKickedOut) {
				// Only a client-side kick logs out locally; a server kick just shows the dialog,
				// and its relogin button opens ServerLoginActivity instead of LoginActivity.
				AndroidApplication.getApplication()
						.getService(AccountService.class).logout(this, true);
			}

			cdb = new CustomerDialogBuilder(WebActivity.this);
			cdb.setTitle(R.string.relogin)
					.setMessage(getString(R.string.relogin_hint))
					.setLeftButton(R.string.relogin, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							cdb.dismiss();
							Intent intent = new Intent();
							if (isUserKickedOut) {
								intent.setClass(WebActivity.this, LoginActivity.class);
							} else {
								intent.setClass(WebActivity.this, ServerLoginActivity.class);
							}
							startActivity(intent);
						}
					})
					.setRightButton(R.string.acknowleged, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							cdb.dismiss();
						}
					}).show();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Example: stopped at T and restarted at T + 1,600,000 ms gives 1,600,000 > 1,500,000, so
		// the activity finishes instead of showing stale content.
		if (stopTime != 0) {
			long stopDuration = System.currentTimeMillis() - stopTime;
			if (stopDuration > mostDuration) {
				finish();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopTime = System.currentTimeMillis();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the timestamp on this instance; a recreated activity gets the timeout check from
		// onRestoreInstanceState instead.
		stopTime = 0;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that an activity recreated after process death can apply the same timeout
		// check.
		outState.putLong(KEY_STOP_TIME, stopTime);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// A default of 0 means no stop was recorded, so no timeout check is made.
		long savedStopTime = savedInstanceState.getLong(KEY_STOP_TIME, 0);
		if (savedStopTime != 0) {
			long stopDuration = new Date().getTime() - savedStopTime;
			if (stopDuration > mostDuration) {
				finish();
			}
		}
	}

	/**
	 * Returns false so the long press is not consumed and the WebView's own handling still runs.
	 */
	public boolean onLongClick(View v) {
		if (v instanceof WebView) {
			WebView webview = (WebView) v;
			WebView.HitTestResult result = webview.getHitTestResult();
			if (result != null) {
				int type = result.getType();
				if (type == WebView.HitTestResult.IMAGE_TYPE
						|| type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
					// For these hit types, getExtra holds the image URL, which is offered for
					// saving.
					showScreenShotDialog(result.getExtra());
				}
			}
		}
		return false;
	}
	
	public class MyWebChromeClient extends WebChromeClient{
		@Override
		public void onConsoleMessage(String message, int lineNumber,
				String sourceID) {
			super.onConsoleMessage(message, lineNumber, sourceID);
			android.util.Log.d("javascript", "message" + message + " " + lineNumber +" sourceId: " + sourceID);
		}
		
		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			WebActivity.this.setTitle(title);
		};
		
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// The bar tracks 0..100 and hides at 100, reappearing when a new load reports lower
			// progress.
			progressbar.setProgress(newProgress);
			if (newProgress == 100) {
				progressbar.setVisibility(android.view.View.GONE);
			} else {
				progressbar.setVisibility(android.view.View.VISIBLE);
			}
		}
		
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {  
			startFileChooser(uploadMsg);
		}
		
		public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture){
			startFileChooser(uploadFile);
		}
		
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {  
        	startFileChooser(uploadMsg);
    	}

		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> uploadFile, FileChooserParams params) {
			startFileChooser(uploadFile);
			// Returning true commits the app to answering the callback, which onActivityResult
			// does, including with null on cancel.
			return true;
		}
	}

	/**
	 * Replaces any pending callback, and only image content is offered.
	 */
	private void startFileChooser(ValueCallback<?> uploadMsg) {
    	uploadMessage = uploadMsg;
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("image/*");
		startActivityForResult(Intent.createChooser(i, "选择文件"), REQUEST_CODE_FILE_CHOOSE);
    }
		
	@Override
	protected void onResume() {
		super.onResume();
		try {
			// WebView.onResume and onPause are called through reflection; any exception is printed
			// and ignored.
			webview.getClass().getMethod("onResume").invoke(webview, (Object[]) null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			webview.getClass().getMethod("onPause").invoke(webview, (Object[]) null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Every result goes to the login and share helpers first, whatever its request code.
		CheckLoginView.onActivityResult(requestCode, resultCode, intent);
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, intent);
		
		if (requestCode == REQUEST_CODE_FILE_CHOOSE) {
			if (uploadMessage != null) {
				// A cancelled pick or a missing intent yields null, which is still delivered so
				// the page's chooser is released.
				Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
				// A content URI is turned into a file URI when FileUtil resolves a path; otherwise
				// the content URI is passed on unchanged.
				if (result != null && "content".equals(result.getScheme())) {
					String filePath = FileUtil.getAbsoluteImagePath(result, getApplicationContext());
					if (!TextUtils.isEmpty(filePath)) {
						result = Uri.parse("file://" + filePath);
					}
				}
				// The generic casts are unchecked, so the single-Uri call fails only when the
				// callback itself rejects a Uri. Then the result is retried as a one-element
				// array, and a null result is not delivered on that path.
				try {
					((ValueCallback<Uri>) uploadMessage).onReceiveValue(result);
				} catch (ClassCastException e) {
					if (result != null) {
						((ValueCallback<Uri[]>) uploadMessage).onReceiveValue(new Uri[] {result});
					}
				}
				
				// Cleared so that a later result cannot reach a callback that has already been
				// answered.
				uploadMessage = null;
			}
		} 
	}
	
	/**
	 * Lets code on any thread load a URL, usually a callbackNative call, by routing it through the
	 * UI-thread handler.
	 */
	private void loadUrlOnUi(String url) {
		Message msg = new Message();
		msg.what = MSG_TYPE_LOADURL;
		msg.obj = url;
		handler.sendMessage(msg);
	}
	
    private void webviewGoBack() {
        String origUrl = webview.getOriginalUrl();
        String url = webview.getUrl();
        // While on these three payment gateway pages, back asks for confirmation. Confirm clears
        // history and opens the orders page; cancel stays on the current page.
        if ((origUrl != null
                && origUrl
                        .contains("wappaygw.alipay.com/service/rest.htm"))
                || (url != null
                        && url
                                .contains("wappaygw.alipay.com/cashier/wapcashier_login.htm"))
                || (url != null
                        && url
                                .contains("wappaygw.alipay.com/cashier/wapcashier_confirm_login.htm"))) {
        	CustomerDialogBuilder alert = new CustomerDialogBuilder(
                    WebActivity.this);
            alert.setMessage(R.string.back_from_alipay);
            alert.setLeftButton(R.string.confirm, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    webview.clearHistory();
                    webview.loadUrl(Const.getMyOrderUrl());
                }
            });
            alert.setRightButton(R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.show();
        } else if (origUrl != null && origUrl.contains("wapcashier.alipay.com/cashier/asyn_payment_result.htm")) {
        	CustomerDialogBuilder alert = new CustomerDialogBuilder(
                    WebActivity.this);
            alert.setMessage(R.string.back_from_alipay_complete);
            alert.setLeftButton(R.string.confirm, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            
            alert.disableRightButton();
            alert.show();
        } else if (webview.canGoBack()) {
            webview.goBack();
        } else {
            finish();
        }
    }
    
    
	
    /**
     * Same flow as shareHaveThumb but without a downloaded thumbnail; the status reaches the page
     * as MSG_TYPE_SHARE.
     */
    private void share(String type, String platform, String title, String content, String imageUrl,
    		String targetUrl) {
    	runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			AndroidApplication.getApplication().getService(SharingService.class)
                .shareByUmeng(WebActivity.this, new SharingService.OnShareListener() {
                    @Override
                    public void onShare(String status) {
                        Message message = new Message();
                        message.obj = status;
                        message.what = MSG_TYPE_SHARE;
                        handler.sendMessage(message);
                    }
                }, platform, type, title, content, imageUrl, targetUrl);

    		}});
    }
    
    private void showScreenShotDialog(final String imageUrl) {
		// Kept in a field because the dialog and its listeners are built only once; the listeners
		// read this field, so they always use the latest long-pressed image.
		longPressImageUrl = imageUrl;
		if (dialogBuilder == null) {
			dialogBuilder = new ScreenShotDialogBuilder(
					WebActivity.this);
			dialogBuilder
					.setSaveListener(new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							saveImage(true, longPressImageUrl);
							dialog.dismiss();
						}
					})
					.setCancelListener(
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The cancel path calls saveImage with false, which does
									// nothing, then closes the dialog.
									saveImage(false, longPressImageUrl);
									dialog.dismiss();
								}
							});
		}
		
		if (!dialogBuilder.isShowing()) {
			dialogBuilder.show();
		}
	}
    
    private void saveImage(final boolean saveImage, String imageUrl) {
		if (saveImage) {
			// Only http or https URLs are downloaded; anything else, such as data URLs, gets the
			// invalid-link toast.
			if (!TextUtils.isEmpty(imageUrl) && imageUrl.startsWith("http")) {
				String dirPath = PictureHelpUtil.getBasePath(this) + "/image";
				// A millisecond timestamp keeps file names distinct between saves.
				String fileName = "image" + System.currentTimeMillis() + ".jpg";
				PictureHelpUtil.saveImageFromServer(this, imageUrl, fileName, dirPath,
						new PictureHelpUtil.OnImageSaveListener() {
					
					@Override
					public void onImageSaveListener(String status, String savePath) {
						if ("success".equals(status)) {
							Toast.makeText(WebActivity.this, "图片已经成功保存至" + savePath, Toast.LENGTH_SHORT).show();
							// The media scanner broadcast makes the saved file visible to gallery
							// apps.
							sendBroadcast(new Intent(
									Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(savePath))));
						} else if ("fail".equals(status)) {	
							Toast.makeText(WebActivity.this, "图片保存失败", Toast.LENGTH_SHORT).show();
						}
					}
				});
				
			} else {
				Toast.makeText(this, "无效的图片链接！", Toast.LENGTH_SHORT).show();
			}
		}
	}
    
    private void shareHaveThumb(final String type, final String platform, final String title,
    		final String content, final String imageUrl, final String targetUrl) {
    	if (!TextUtils.isEmpty(imageUrl) && imageUrl.startsWith("http")) {
    		String dirPath = PictureHelpUtil.getBasePath(this) + "/image";
			String fileName = "image" + System.currentTimeMillis() + ".jpg";
			PictureHelpUtil.saveImageFromServer(this, imageUrl, fileName, dirPath,
					new PictureHelpUtil.OnImageSaveListener() {
				
				@Override
				public void onImageSaveListener(String status, final String savePath) {
					// A failed download only logs; sharing still runs, with an empty savePath.
					if (TextUtils.isEmpty(savePath)) {
						Log.d("WebActivity", "分享的图片下载失败");
					}
					// The save callback's thread is not fixed here, so the share is started on the
					// UI thread.
					runOnUiThread(new Runnable() {
			    		@Override
			    		public void run() {
			    			AndroidApplication.getApplication().getService(SharingService.class)
			                .shareByUmeng(WebActivity.this, new SharingService.OnShareListener() {
			                    @Override
			                    public void onShare(String status) {
			                        Message message = new Message();
			                        message.obj = status;
			                        message.what = MSG_TYPE_SHARE;
			                        handler.sendMessage(message);
			                    }
			                }, platform, type, title, content, imageUrl, targetUrl, savePath);

			    		}});
				}
			});
		} else {
			// No share is attempted, so the page receives no shareToSocial callback in this case.
			Toast.makeText(this, "无效的图片链接！", Toast.LENGTH_SHORT).show();
		}
    }
    
    /**
     * isShot is reused: it starts as the request and ends as the save result. Example: true in,
     * then a failed savePicture, reports false to the page; false in reports false without
     * capturing anything.
     */
    private void saveScreenShot(boolean isShot){
    	Message message = new Message();
		message.what = MSG_TYPE_SCREEN_SHOT;
		if (isShot) {
			Bitmap bitmap = PictureHelpUtil.screenShot(this, true);
			final String dirPath = PictureHelpUtil.getBasePath(this) + "/image";
			final String fileName = "image" + System.currentTimeMillis() + ".jpg";
			isShot = PictureHelpUtil.savePicture(bitmap, dirPath, fileName);
			if (isShot) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(WebActivity.this, "图片已经成功保存至" + dirPath + "/" + fileName, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
    	
    	message.obj = isShot;
    	handler.sendMessage(message);
    }
   
}
