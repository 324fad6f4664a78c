/*
 * Drives WebActivity under Robolectric the way its embedded shop page does. Each test opens the
 * activity on the shop URL, takes the JsUtils object registered as "ynwlNative", and calls it on a
 * separate "JavaBridge" HandlerThread, then idles the main looper so any UI work the call posted
 * runs. Results are read from the shadow WebView's last loaded URL, where the bridge answers with
 * javascript:callbackNative(...) strings, and from shadow toasts, dialogs, started intents,
 * broadcasts and logs. setUp must start the bridge thread before any bridge call, and every open()
 * reassigns web, view and js, so helpers always act on the most recently opened screen.
 */
package com.prisavel.app.car;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.prisavel.app.car.app.AccountCenterActivity2;
import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.app.CheckFakeActivity;
import com.prisavel.app.car.app.LoginActivity;
import com.prisavel.app.car.app.OfficialAccountsActivity;
import com.prisavel.app.car.app.ServerLoginActivity;
import com.prisavel.app.car.app.WebActivity;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.PayService;
import com.prisavel.app.car.wxapi.WXPayEntryActivity;
import com.prisaren.util.JsUtils;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** WebActivity and its JavaScript bridge, called as the WebView calls them: on the bridge's own looper thread. */
@RunWith(RobolectricTestRunner.class)
public class ShopWebTest {

    /**
     * Loopback image URL that the save and share tests expect to download successfully; none.jpg
     * on the same host is expected to fail.
     */
    private static final String IMAGE = "http://127.0.0.1:18080/files/splash_20240501.png";

    /**
     * Cast to AndroidApplication so tests can reach getService for the account and pay services.
     */
    private AndroidApplication app;
    /**
     * Created fresh in every setUp, so a looper quit by a previous tearDown is never reused.
     */
    private HandlerThread bridgeThread;
    private WebActivity web;
    private WebView view;
    private JsUtils js;

    /**
     * Lambda target for one bridge invocation, letting bridge() and shownOnBridge() wrap the call
     * with thread hopping and counting.
     */
    interface Call {
        void on(JsUtils js);
    }

    @Before
    public void setUp() {
        // Runs before open(shop()) so whatever AppRun.server() prepares already exists when
        // WebActivity goes through its setup.
        AppRun.server();
        app = (AndroidApplication) AppRun.app();
        bridgeThread = new HandlerThread("JavaBridge");
        // Started before the first open so bridge() can take its looper at any later point.
        bridgeThread.start();
        open(shop());
    }

    @After
    public void tearDown() {
        // Without this each test would leave a live looper thread behind.
        bridgeThread.quit();
    }

    /**
     * Base intent for every screen here: the shop URL with the title as a string resource id;
     * tests add extras to it or override the title.
     */
    private static Intent shop() {
        return new Intent(AppRun.app(), WebActivity.class).putExtra(WebActivity.WEB_URL, Const.getShopUrl())
                .putExtra(WebActivity.TITLE_INTRESID, R.string.main_0);
    }

    private ActivityController<WebActivity> open(Intent intent) {
        // setup() runs create, start and resume, so the WebView, its clients and the JS interface
        // exist before they are read.
        ActivityController<WebActivity> c = Robolectric.buildActivity(WebActivity.class, intent).setup();
        web = c.get();
        view = (WebView) web.findViewById(R.id.webView);
        js = (JsUtils) shadowOf(view).getJavascriptInterface("ynwlNative");
        return c;
    }

    /**
     * Posts the call to the bridge looper and blocks the test thread until it has run, failing
     * after 10 seconds. The finally counts down even if the call throws, so the wait does not hang
     * on an exception. Idling the main looper afterwards runs whatever the bridge method posted to
     * the UI thread, so assertions after bridge() see its effects.
     */
    private void bridge(final Call call) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        new Handler(bridgeThread.getLooper()).post(() -> {
            try {
                call.on(js);
            } finally {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many toasts and dialogs the call showed while still on the bridge thread (they belong on the UI thread). */
    private int shownOnBridge(final Call call) throws InterruptedException {
        // One-element array because the lambda can only capture effectively final locals.
        final int[] shown = new int[1];
        bridge(js -> {
            // Counted before and after on the bridge thread, before bridge() idles the main
            // looper, so a toast the call posts to the UI thread is not counted yet. A toast shown
            // directly yields 1; a posted one yields 0.
            int before = ShadowToast.shownToastCount() + ShadowDialog.getShownDialogs().size();
            call.on(js);
            shown[0] = ShadowToast.shownToastCount() + ShadowDialog.getShownDialogs().size() - before;
        });
        return shown[0];
    }

    private String url() {
        // The last URL handed to loadUrl, which is where callbackNative answers land.
        return shadowOf(view).getLastLoadedUrl();
    }

    private boolean waitForUrl(final String expected) {
        // Prefix match because callbacks carry payloads that vary, such as the Alipay result
        // string; AppRun.waitFor gets a limit of 20000.
        return AppRun.waitFor(() -> url().startsWith(expected), 20000);
    }

    private boolean waitForToast(final String prefix) {
        // The null check is needed because no toast may have been shown yet.
        return AppRun.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith(prefix), 10000);
    }

    private static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        // Idling runs what the click handler posted, such as a dismiss or a loadUrl, before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private Intent next() {
        // Tags the recorded intent with its request code as an extra so tests can check both from
        // one value; null when nothing was started for result.
        ShadowActivity.IntentForResult r = shadowOf(web).getNextStartedActivityForResult();
        return r == null ? null : r.intent.putExtra("requestCode", r.requestCode);
    }

    @Test
    public void browsingFollowsThePageTitleAndItsHistory() {
        // Here the title extra is a plain string, not a resource id, and the title view shows it
        // verbatim.
        open(shop().putExtra(WebActivity.TITLE_INTRESID, "订单"));
        TextView title = (TextView) web.findViewById(R.id.Title);
        assertEquals("订单", title.getText().toString());
        assertEquals(Const.getShopUrl(), url());
        // A title reported by the chrome client replaces the one from the intent.
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, "商城");
        assertEquals("商城", title.getText().toString());

        View back = web.findViewById(R.id.btnGoback);
        // With a single history entry the first visited page clears history and keeps the back
        // button hidden.
        shadowOf(view).pushEntryToHistory(Const.getShopUrl());
        shadowOf(view).getWebViewClient().doUpdateVisitedHistory(view, Const.getShopUrl(), false);
        assertTrue("the first page starts a fresh history", shadowOf(view).wasClearHistoryCalled());
        assertEquals(View.GONE, back.getVisibility());
        // Two entries leave something to go back to, so the back button appears.
        shadowOf(view).pushEntryToHistory(Const.getShopUrl());
        shadowOf(view).pushEntryToHistory(Const.getMyOrderUrl());
        shadowOf(view).getWebViewClient().doUpdateVisitedHistory(view, Const.getMyOrderUrl(), false);
        assertEquals(View.VISIBLE, back.getVisibility());
    }

    @Test
    public void linksOffTheShopOpenInTheBrowser() {
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The shop's own pages and the Alipay gateway stay in the WebView (false) and start
        // nothing; any other host returns true and goes to an ACTION_VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(view, Const.getMyOrderUrl()));
        assertFalse(client.shouldOverrideUrlLoading(view, "https://wappaygw.alipay.com/service/rest.htm?id=1"));
        assertNull(shadowOf(web).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.org/a"));
        Intent browser = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.org/a"), browser.getData());
    }

    @Test
    public void backKeyAsksTheShopPageFirstAndLeavesPaymentPagesWithAQuestion() throws Exception {
        shadowOf(view).pushEntryToHistory(Const.getShopUrl());
        shadowOf(view).pushEntryToHistory(Const.getMyOrderUrl());
        // The back button first asks the page through an onBackKeyDown callback instead of going
        // back itself.
        web.findViewById(R.id.btnGoback).performClick();
        assertEquals("javascript:callbackNative(true, 'onBackKeyDown', [])", url());
        // A fallback timer: after 500 ms with no answer the WebView goes back once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("a page that does not answer goes back after half a second", 1, shadowOf(view).getGoBackInvocations());
        // A second back starts a new pending back; the page's goBack(cart) answer loads cart at
        // once and cancels that timer, so the count stays at 1 after another 500 ms.
        web.onBackPressed();
        final String cart = Const.getMyShoppingCarUrl();
        bridge(js -> js.goBack(cart));
        assertEquals("the page's answer is taken at once", cart, url());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("and the pending back is dropped", 1, shadowOf(view).getGoBackInvocations());

        // Current entry off the shop's host: goBack runs immediately, raising the count to 2.
        shadowOf(view).pushEntryToHistory("https://example.org/a");
        web.onBackPressed();
        assertEquals("off the shop's host history goes back at once", 2, shadowOf(view).getGoBackInvocations());

        // On an Alipay cashier page back asks first; the left button loads the order list instead
        // of going back, so the count stays 2.
        shadowOf(view).pushEntryToHistory("https://wappaygw.alipay.com/cashier/wapcashier_login.htm?id=1");
        web.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.back_from_alipay), text(ask, R.id.dialog_message));
        click(ask, R.id.dialog_left);
        assertEquals(Const.getMyOrderUrl(), url());
        assertEquals(2, shadowOf(view).getGoBackInvocations());

        // On the payment result page the question has a single button, with the right one hidden,
        // and the left one only dismisses.
        shadowOf(view).pushEntryToHistory("https://wapcashier.alipay.com/cashier/asyn_payment_result.htm");
        web.onBackPressed();
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.back_from_alipay_complete), text(done, R.id.dialog_message));
        assertEquals(View.GONE, done.findViewById(R.id.dialog_right).getVisibility());
        click(done, R.id.dialog_left);
        assertFalse(done.isShowing());

        // One entry after clearHistory means nothing to go back to, so back finishes the activity.
        view.clearHistory();
        shadowOf(view).pushEntryToHistory("https://example.org/b");
        web.onBackPressed();
        assertTrue("no history left: the screen closes", web.isFinishing());
    }

    @Test
    public void aWebFormGetsTheChosenImageAsAFilePath() {
        // Fake media provider whose _data column is built from the last path segment, so media/7
        // maps to /sdcard/DCIM/car7.jpg and the activity's content-to-file conversion can be
        // checked.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() {
                return true;
            }

            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor c = new MatrixCursor(new String[]{"_data"});
                c.addRow(new Object[]{"/sdcard/DCIM/car" + uri.getLastPathSegment() + ".jpg"});
                return c;
            }

            public String getType(Uri uri) {
                return "image/jpeg";
            }

            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            public int delete(Uri uri, String s, String[] a) {
                return 0;
            }

            public int update(Uri uri, ContentValues v, String s, String[] a) {
                return 0;
            }
        });
        final List<Uri> got = new ArrayList<Uri>();
        ValueCallback<Uri> form = new ValueCallback<Uri>() {
            public void onReceiveValue(Uri value) {
                got.add(value);
            }
        };
        WebActivity.MyWebChromeClient chrome = (WebActivity.MyWebChromeClient) shadowOf(view).getWebChromeClient();
        // The older openFileChooser form; the started chooser wraps an ACTION_GET_CONTENT intent
        // with the accepted type.
        chrome.openFileChooser(form, "image/*");
        ShadowActivity.IntentForResult chooser = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(WebActivity.REQUEST_CODE_FILE_CHOOSE, chooser.requestCode);
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        shadowOf(web).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertEquals(Uri.parse("file:///sdcard/DCIM/car7.jpg"), got.get(0));

        // A cancelled pick still answers the form, with null, so the page is not left waiting.
        chrome.openFileChooser(form);
        shadowOf(web).receiveResult(shadowOf(web).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(Uri.parse("file:///sdcard/DCIM/car7.jpg"), null), got);

        final List<Uri[]> files = new ArrayList<Uri[]>();
        // The newer callback gets its answer as an array, holding car8.jpg for a pick and null for
        // a cancel; null params are passed.
        assertTrue(chrome.onShowFileChooser(view, files::add, null));
        shadowOf(web).receiveResult(shadowOf(web).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        assertTrue(chrome.onShowFileChooser(view, files::add, null));
        shadowOf(web).receiveResult(shadowOf(web).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(Uri.parse("file:///sdcard/DCIM/car8.jpg"), files.get(0)[0]);
        assertNull(files.get(1));
    }

    private void longPress(String image) {
        // Marks the hit test as an image at the given URL, long-clicks, then presses the positive
        // button of the alert that appears to start the save.
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image));
        web.onLongClick(view);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aLongPressedImageIsSavedEachTimeItsOwn() {
        // A data URI is rejected with a toast before any download.
        longPress("data:image/png;base64,AAAA");
        assertEquals("无效的图片链接！", ShadowToast.getTextOfLatestToast());
        longPress(IMAGE);
        assertTrue(waitForToast("图片已经成功保存至"));
        // The success toast carries the saved path after its prefix, so the file is found by
        // cutting the prefix off.
        File saved = new File(ShadowToast.getTextOfLatestToast().substring("图片已经成功保存至".length()));
        assertTrue(saved.getParent().endsWith("/image") && saved.length() > 0);
        // The last broadcast asks the media scanner to index exactly the saved file.
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved), scan.getData());
        // A missing file on the host ends in the failure toast.
        longPress("http://127.0.0.1:18080/files/none.jpg");
        assertTrue(waitForToast("图片保存失败"));
    }

    @Test
    public void aNativeAlertAnswersWhichButtonWasPressed() throws Exception {
        // The left button answers true and the right one false; an empty title or an empty left
        // label hides that view.
        bridge(js -> js.alertDialog("提示", "确定取消订单吗？", "确定", "取消"));
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("提示", text(d, R.id.dialog_title));
        assertEquals("确定取消订单吗？", text(d, R.id.dialog_message));
        click(d, R.id.dialog_left);
        assertEquals("javascript:callbackNative(true, 'alertDialog', [])", url());
        assertFalse(d.isShowing());

        bridge(js -> js.alertDialog("", "已加入购物车", "", "知道了"));
        d = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, d.findViewById(R.id.dialog_title).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.dialog_left).getVisibility());
        click(d, R.id.dialog_right);
        assertEquals("javascript:callbackNative(false, 'alertDialog', [])", url());
    }

    @Test
    public void thePageGoesBackLoadsOrClosesTheScreen() throws Exception {
        shadowOf(view).pushEntryToHistory(Const.getShopUrl());
        shadowOf(view).pushEntryToHistory(Const.getMyOrderUrl());
        // goBack("") steps back in history; a URL is loaded; "myorder" finishes with
        // RESULT_CODE_MYORDER; "-1" finishes with RESULT_CANCELED.
        bridge(js -> js.goBack(""));
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        final String cart = Const.getMyShoppingCarUrl();
        bridge(js -> js.goBack(cart));
        assertEquals(cart, url());
        bridge(js -> js.goBack("myorder"));
        assertTrue(web.isFinishing());
        assertEquals(WebActivity.RESULT_CODE_MYORDER, shadowOf(web).getResultCode());

        // Reopened because the previous screen has already finished.
        open(shop());
        bridge(js -> js.goBack("-1"));
        assertTrue(web.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(web).getResultCode());
    }

    @Test
    public void thePageShowsToastsAndTheOldChatCallIsRefused() throws Exception {
        bridge(js -> js.toast("欢迎光临商城"));
        assertEquals("欢迎光临商城", ShadowToast.getTextOfLatestToast());
        // The old chat call is refused with a toast that is posted to the UI thread, so nothing is
        // counted on the bridge thread.
        assertEquals(0, shownOnBridge(js -> js.talkWithIMService("s1", "u1", "p1")));
        assertEquals("不支持老版本的接口调用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alipayAnswersThePageWithoutPaying() throws Exception {
        // The page still gets an aliPay answer starting with resultStatus={, and its status must
        // not be 9000.
        bridge(js -> js.aliPay("partner=\"2088\"&out_trade_no=\"A100\"&total_fee=\"0.01\""));
        assertTrue(waitForUrl("javascript:callbackNative(true, 'aliPay', 'resultStatus={"));
        assertFalse(url().contains("{9000}"));
    }

    private void weChatPay(final String prepayId) throws Exception {
        // Counting log lines first makes the wait below match only lines logged by this call: at
        // least two new ones, the last reporting that the send returned false.
        final int before = ShadowLog.getLogsForTag("WebActivity").size();
        bridge(js -> js.weChatPay("wxd930ea5d5a258f4f", "1900000109", prepayId, "Sign=WXPay", "n1", "1412000000", "s1"));
        assertTrue(AppRun.waitFor(() -> {
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("WebActivity");
            return logs.size() > before + 1 && logs.get(logs.size() - 1).msg.equals("weChatPay isSend: false");
        }, 10000));
    }

    private WXPayEntryActivity wechatAnswers(int errCode, String prepayId) {
        // Built with an empty intent, which the entry activity must ignore without finishing.
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, new Intent()).setup().get();
        assertFalse("an intent not from WeChat is ignored", entry.isFinishing());
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.prepayId = prepayId;
        // The response is handed straight to onResp, then the main looper is idled so listeners'
        // posted work runs.
        entry.onResp(resp);
        shadowOf(Looper.getMainLooper()).idle();
        return entry;
    }

    @Test
    public void wechatPayIsSentAndItsAnswerReachesThePage() throws Exception {
        weChatPay("wx20241010");
        // An errCode of -5 reaches the page as '-1', and the entry activity finishes after passing
        // it on.
        WXPayEntryActivity entry = wechatAnswers(-5, "wx20241010");
        assertEquals("javascript:callbackNative(true, 'weChatPay', '-1')", url());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void payListenersLeaveWhileBeingNotified() throws Exception {
        // Two requests register two page listeners; the test then adds its own third listener.
        weChatPay("wx1");
        weChatPay("wx2");
        final List<Integer> codes = new ArrayList<Integer>();
        app.getService(PayService.class).addPayResultListener(new PayService.PayResultListener() {
            public void onPayResp(int resultCode) {
                codes.add(resultCode);
            }
        });
        // The first answer tells both page listeners -2 and they remove themselves while being
        // notified, so the later 0 changes no URL but still reaches the test listener.
        wechatAnswers(-2, "wx1");
        assertEquals("javascript:callbackNative(true, 'weChatPay', '-2')", url());
        wechatAnswers(0, "wx2");
        assertEquals("both page listeners were told once and left", "javascript:callbackNative(true, 'weChatPay', '-2')", url());
        assertEquals(Arrays.asList(-2, 0), codes);
    }

    @Test
    public void everyBridgeMethodIsCallableAndHidesTheKeyboard() throws Exception {
        // Looks each public JsUtils method up on the registered object's class and requires
        // @JavascriptInterface, since the WebView only exposes annotated methods to the page.
        for (Method m : JsUtils.class.getMethods()) {
            assertTrue(m.getName(), js.getClass().getMethod(m.getName(), m.getParameterTypes())
                    .isAnnotationPresent(JavascriptInterface.class));
        }
        // The keyboard is shown first so hideSoftInput has a visible keyboard to hide.
        InputMethodManager imm = (InputMethodManager) web.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        bridge(js -> js.hideSoftInput());
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void appVersionIsEscapedForTheCallback() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0 'beta'</script>";
        bridge(js -> js.getAppVersion());
        assertEquals("javascript:callbackNative(true, 'getAppVersion','1.0 \\'beta\\'\\u003C\\/script\\u003E','1','android')", url());
    }

    @Test
    public void aScreenshotIsSavedAndThePageTold() throws Exception {
        // An extra view records, each time it is drawn, whether the draw ran on the main looper;
        // exactly one true entry is expected.
        final List<Boolean> onUi = new ArrayList<Boolean>();
        ((ViewGroup) web.findViewById(android.R.id.content)).addView(new View(web) {
            public void draw(Canvas canvas) {
                onUi.add(Looper.myLooper() == Looper.getMainLooper());
            }
        });
        bridge(js -> js.screenShot());
        assertTrue(waitForUrl("javascript:callbackNative(true, 'screenShot', 'true')"));
        assertTrue(waitForToast("图片已经成功保存至"));
        File shot = new File(ShadowToast.getTextOfLatestToast().substring("图片已经成功保存至".length()));
        assertTrue(shot.length() > 0);
        assertEquals("the window is drawn on the UI thread", Arrays.asList(true), onUi);
    }

    @Test
    public void sharingDownloadsTheThumbnailThenShares() throws Exception {
        // Sharing first downloads the thumbnail into the external files image folder, leaving
        // exactly one file, then answers 'success'.
        bridge(js -> js.shareToSocial("web", "weixin", "商城", "欢迎光临商城", IMAGE, Const.getShopUrl()));
        assertTrue(waitForUrl("javascript:callbackNative(true, 'shareToSocial', 'success')"));
        File[] thumbs = new File(app.getExternalFilesDir(null), "image").listFiles();
        assertEquals(1, thumbs.length);

        // An empty image URL is refused with a toast posted to the UI thread; an unknown platform
        // answers 'fail'.
        assertEquals(0, shownOnBridge(js -> js.shareToSocial("web", "weixin", "商城", "欢迎光临商城", "", Const.getShopUrl())));
        assertEquals("无效的图片链接！", ShadowToast.getTextOfLatestToast());
        bridge(js -> js.shareToSocial("web", "no_such_platform", "商城", "", IMAGE, Const.getShopUrl()));
        assertTrue(waitForUrl("javascript:callbackNative(true, 'shareToSocial', 'fail')"));
    }

    @Test
    public void thePageOpensTheNativeScreens() throws Exception {
        // goSetting starts AccountCenterActivity2 for result with fragment_param 1 and
        // REQUEST_CODE_SETTING; goNoWorries starts the same activity without that extra.
        bridge(js -> js.goSetting());
        Intent setting = next();
        assertEquals(AccountCenterActivity2.class.getName(), setting.getComponent().getClassName());
        assertEquals(1, setting.getIntExtra("fragment_param", 0));
        assertEquals(WebActivity.REQUEST_CODE_SETTING, setting.getIntExtra("requestCode", 0));
        bridge(js -> js.goCheckFake());
        assertEquals(CheckFakeActivity.class.getName(), next().getComponent().getClassName());
        bridge(js -> js.goYuchaiService());
        assertEquals(OfficialAccountsActivity.class.getName(), next().getComponent().getClassName());
        bridge(js -> js.goNoWorries());
        Intent noWorries = next();
        assertEquals(AccountCenterActivity2.class.getName(), noWorries.getComponent().getClassName());
        assertFalse(noWorries.hasExtra("fragment_param"));
        // Signed out, the chat call shows a login dialog, posted to the UI thread, with the QQ
        // login option visible.
        assertEquals("signed out, the chat asks for the login on the UI thread", 0,
                shownOnBridge(js -> js.talkWithIMServiceNew(Const.ENTERPRISE_CODE, Const.SEAT_NAME, "1", "A100")));
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.iv_login_by_qq).isShown());
    }

    @Test
    public void kickedOutExtrasAskToLogInAgainOnTheRightScreen() {
        AccountService accounts = app.getService(AccountService.class);
        // Logged in first so the service kick-out has a user to keep.
        accounts.login("13900139000", "654321", null, null, null, null);
        open(shop().putExtra(WebActivity.EXTRA_IS_SERVICE_KICKED_OUT, true));
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.relogin_hint), text(d, R.id.dialog_message));
        assertTrue("a service kick-out keeps the user", accounts.isLogin());
        click(d, R.id.dialog_left);
        assertEquals(ServerLoginActivity.class.getName(), next().getComponent().getClassName());

        // A plain reopen starts nothing; a user kick-out delivered by newIntent logs the user out,
        // its right button only dismisses and its left one opens LoginActivity.
        ActivityController<WebActivity> c = open(shop());
        assertNull(next());
        c.newIntent(shop().putExtra(WebActivity.EXTRA_IS_USER_KICKED_OUT, true));
        d = ShadowDialog.getLatestDialog();
        assertFalse(accounts.isLogin());
        click(d, R.id.dialog_right);
        assertFalse(d.isShowing());
        assertNull(next());
        c.newIntent(shop().putExtra(WebActivity.EXTRA_IS_USER_KICKED_OUT, true));
        click(ShadowDialog.getLatestDialog(), R.id.dialog_left);
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void aShopLeftStoppedOver25MinutesClosesWhenRestored() {
        ActivityController<WebActivity> c = open(shop());
        Bundle saved = new Bundle();
        // The stop time is saved under key_stop_time when the activity stops, close to the current
        // time.
        c.pause().stop().saveInstanceState(saved);
        long stopped = saved.getLong("key_stop_time");
        assertTrue(Math.abs(System.currentTimeMillis() - stopped) < 60000);
        c.restart().start().resume();
        assertFalse(web.isFinishing());

        // Restored after 24 minutes the shop stays open; after 26 it finishes, so the limit lies
        // between them.
        saved.putLong("key_stop_time", System.currentTimeMillis() - 24 * 60000L);
        assertFalse(Robolectric.buildActivity(WebActivity.class, shop()).setup(saved).get().isFinishing());
        saved.putLong("key_stop_time", System.currentTimeMillis() - 26 * 60000L);
        assertTrue(Robolectric.buildActivity(WebActivity.class, shop()).setup(saved).get().isFinishing());
    }
}
