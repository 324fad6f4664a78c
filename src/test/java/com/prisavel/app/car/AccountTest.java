/*
 * Runs the sign-in and account screens end to end in Robolectric against a local HTTP server. It
 * covers password and platform login, three-step SMS registration, registering or binding an
 * unbound WeChat or QQ identity, password reset, and the shop page's login gate reached through
 * its JavaScript bridge. It also covers being kicked out by a login elsewhere and restoring a
 * session after the application restarts. Helpers click a view, wait for the resulting toast or
 * started activity, and hand results back along the activity chain. Script callbacks are checked
 * through the WebView's last loaded URL.
 */
package com.prisavel.app.car;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.app.BindAccountActivity;
import com.prisavel.app.car.app.BindOrRegisterActivity;
import com.prisavel.app.car.app.LoginActivity;
import com.prisavel.app.car.app.Main2Activity;
import com.prisavel.app.car.app.RegisterActivity;
import com.prisavel.app.car.app.RegisterAndBindActivity;
import com.prisavel.app.car.app.ResetPwdActivity;
import com.prisavel.app.car.app.ServerLoginActivity;
import com.prisavel.app.car.app.SplashActivity;
import com.prisavel.app.car.app.WebActivity;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.service.CarManageService;
import com.prisavel.app.car.view.CheckLoginView;
import com.prisaren.util.JsUtils;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private AndroidApplication app;

    @Before
    public void setUp() {
        AppRun.server();
        app = (AndroidApplication) AppRun.app();
    }

    @After
    public void tearDown() {
        // Both platform identities are reset, so one test's identity does not carry into the next.
        UMShareAPI.setTestIdentity(SHARE_MEDIA.WEIXIN, null);
        UMShareAPI.setTestIdentity(SHARE_MEDIA.QQ, null);
    }

    private AccountService accounts() {
        return app.getService(AccountService.class);
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Clicks and returns the toast the click leads to. */
    private static String toastOf(View v) {
        // Resetting first means the wait sees only a toast raised by this click. If none comes
        // within 10 seconds, the text returned is null and the caller's assertion fails.
        ShadowToast.reset();
        v.performClick();
        AppRun.waitFor(() -> ShadowToast.getLatestToast() != null, 10000);
        return ShadowToast.getTextOfLatestToast();
    }

    private static String toastOf(Activity a, int id) {
        return toastOf(a.findViewById(id));
    }

    private String s(int id) {
        return app.getString(id);
    }

    private static Intent started(Activity from) {
        // Peeks until an intent exists, then consumes it.
        AppRun.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null, 10000);
        return shadowOf(from).getNextStartedActivity();
    }

    private static void identity(SHARE_MEDIA media, String uid, String name) {
        Map<String, String> id = new HashMap<String, String>();
        id.put("uid", uid);
        // openid and accessToken are derived from uid. For uid "wx_new_2" the openid is
        // "wx_new_2_open", which is what the binding check later uses.
        id.put("openid", uid + "_open");
        id.put("accessToken", "token_" + uid);
        id.put("screen_name", name);
        UMShareAPI.setTestIdentity(media, id);
    }

    private static String md5(String text) throws Exception {
        // BigInteger with signum 1 keeps a digest with a high first bit positive, and %032x
        // restores leading zeros, giving 32 lowercase hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
    }

    /** A login of the same account on another device, straight to the server. */
    private static void loginElsewhere(String user, String password) throws Exception {
        // Posts a JSON login with the user id and the MD5 of the password straight to the server.
        // Later checks show this replaces the app's session.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/api").openConnection();
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        out.write(("{\"method\":\"telematicsBizAction.login\",\"params\":{\"CUserId\":\"" + user + "\",\"CPwd\":\""
                + md5(password) + "\"}}").getBytes("UTF-8"));
        out.close();
        assertEquals(HttpURLConnection.HTTP_OK, c.getResponseCode());
    }

    /**
     * Returns the invocation status of an ApiInvocationException, or "0" when the call returns
     * normally. Other exceptions propagate.
     */
    private static String status(Runnable call) {
        try {
            call.run();
        } catch (ApiInvocationException e) {
            return e.getInvocationStatus().getStatus();
        }
        return "0";
    }

    private static WebView webView(Activity web) {
        return (WebView) web.findViewById(R.id.webView);
    }

    private static JsUtils bridge(Activity web) {
        // This is the object the page reaches as ynwlNative; calling it directly acts as the
        // page's script would.
        return (JsUtils) shadowOf(webView(web)).getJavascriptInterface("ynwlNative");
    }

    private static void assertJs(Activity web, String expected) {
        // Callbacks to the page arrive as javascript: URLs loaded into the WebView, so the last
        // loaded URL is the latest callback.
        AppRun.waitFor(() -> expected.equals(shadowOf(webView(web)).getLastLoadedUrl()), 10000);
        assertEquals(expected, shadowOf(webView(web)).getLastLoadedUrl());
    }

    private String loggedInJs() {
        // The success callback carries the current session id, so this is built only after a
        // login.
        return "javascript:callbackNative(true, 'getLoginInfo', '" + accounts().getSessionIdOfCurrentUser() + "')";
    }

    private static Activity shop() {
        Intent i = new Intent(AppRun.app(), WebActivity.class).putExtra(WebActivity.WEB_URL, Const.getShopUrl());
        return Robolectric.buildActivity(WebActivity.class, i).setup().get();
    }

    /** The shop asks for the login; the gate's dialog opens. */
    private static Dialog loginDialog(Activity web) {
        bridge(web).getLoginInfo();
        // Waits until the latest dialog has a login button, which identifies it as the gate's
        // dialog.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_login) != null, 5000);
        return ShadowDialog.getLatestDialog();
    }

    /** Hands the finished screen's result back to the screen that started it. */
    private static void back(Activity from, Activity to) {
        assertTrue(from.isFinishing());
        // Delivers the finished screen's result code with a fresh intent naming its class and no
        // data.
        shadowOf(to).receiveResult(new Intent(to, from.getClass()), shadowOf(from).getResultCode(), null);
    }

    @Test
    public void passwordLoginChecksItsFieldsAndCarriesOnToTheQueuedScreen() {
        Activity home = shop();
        Intent queued = new Intent(home, WebActivity.class).putExtra(WebActivity.WEB_URL, "http://127.0.0.1:18080/shop/index.php?app=yes");
        // With no one signed in, this starts the login screen and keeps queued to open after a
        // successful login.
        LoginActivity.openLoginAfter(home, queued);
        Activity login = AppRun.followStartedActivity(home);
        assertTrue(login instanceof LoginActivity);

        // Each failing click reports one problem at a time: the empty account first, then the
        // empty password, then the server's rejection.
        assertEquals(s(R.string.hint_name_or_phone), toastOf(login, R.id.btn_login));
        type(login, R.id.editText_login_user, "13800138000");
        assertEquals(s(R.string.user_password), toastOf(login, R.id.btn_login));
        type(login, R.id.editText_login_password, "000000");
        assertEquals("登录失败，请输入正确的用户名和密码", toastOf(login, R.id.btn_login));
        assertNull(accounts().currentUser());
        type(login, R.id.editText_login_password, "123456");
        assertEquals(s(R.string.login_ok), toastOf(login, R.id.btn_login));

        assertEquals("13800138000", accounts().currentUser().getAccountNum());
        assertTrue(login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        // The queued URL gets &sessionID= with the new session appended.
        assertEquals("http://127.0.0.1:18080/shop/index.php?app=yes&sessionID=" + accounts().getSessionIdOfCurrentUser(),
                next.getStringExtra(WebActivity.WEB_URL));
        // The account is remembered in the ACCOUNT prefs, which is what prefills the next login
        // screen below.
        assertEquals("13800138000", app.getSharedPreferences("ACCOUNT", Context.MODE_PRIVATE).getString("account", null));

        // Once signed in, the same call skips the login and starts the queued screen at once.
        LoginActivity.openLoginAfter(home, queued);
        assertEquals("a signed-in user goes straight on", WebActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        Activity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("the last account is prefilled", "13800138000",
                ((TextView) again.findViewById(R.id.editText_login_user)).getText().toString());
    }

    @Test
    public void platformSignInLogsInABoundIdentityAndReportsARefusal() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // No QQ test identity is set, so authorisation fails and no one is signed in.
        assertTrue(toastOf(login, R.id.iv_login_by_qq).startsWith("授权失败"));
        assertNull(accounts().currentUser());

        Map<String, String> wx = new HashMap<String, String>();
        wx.put("uid", "wx_uid_10001");
        wx.put("openid", "wx_open_10001");
        wx.put("accessToken", "t");
        UMShareAPI.setTestIdentity(SHARE_MEDIA.WEIXIN, wx);
        assertEquals(s(R.string.login_ok), toastOf(login, R.id.iv_login_by_wechat));
        assertEquals("13800138000", accounts().currentUser().getAccountNum());
        assertTrue(login.isFinishing());
    }

    @Test
    public void registrationTakesThreeStepsWithAnSmsCode() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.register).performClick();
        Activity reg = AppRun.followStartedActivity(login);
        assertTrue(reg instanceof RegisterActivity);

        assertEquals(s(R.string.null_phone_num), toastOf(reg, R.id.next_1));
        type(reg, R.id.user_info, "1360000");
        // Seven digits fail the phone format check.
        assertEquals(s(R.string.wrong_phone_tip), toastOf(reg, R.id.next_1));
        type(reg, R.id.user_info, "13800138000");
        // A number that is already registered is refused at step 1.
        assertEquals("该手机号已注册", toastOf(reg, R.id.next_1));
        type(reg, R.id.user_info, "13600000001");
        assertEquals("the code is sent on entering step 2", s(R.string.code_ok), toastOf(reg, R.id.next_1));
        assertEquals(View.VISIBLE, reg.findViewById(R.id.input_code).getVisibility());
        // The server keeps the last code it sent to each number.
        String code = AppRun.server().lastValidateCode("13600000001");

        assertEquals(s(R.string.null_code), toastOf(reg, R.id.next_2));
        // Picks a code that is surely wrong: 222222 when the real code is 111111, otherwise
        // 111111.
        type(reg, R.id.code, code.equals("111111") ? "222222" : "111111");
        assertEquals("验证码错误", toastOf(reg, R.id.next_2));
        type(reg, R.id.code, code);
        reg.findViewById(R.id.next_2).performClick();
        // Step 2 passing is checked through the password pane appearing, not through a toast.
        assertTrue(AppRun.waitFor(() -> reg.findViewById(R.id.set_pwd).getVisibility() == View.VISIBLE, 10000));

        assertEquals(s(R.string.null_password), toastOf(reg, R.id.finish));
        type(reg, R.id.new_password, "abc123");
        type(reg, R.id.new_pass_two, "abc124");
        assertEquals(s(R.string.disaccord_password), toastOf(reg, R.id.finish));
        // A five-character password fails the rule that the six-character one below passes.
        type(reg, R.id.new_password, "abc12");
        type(reg, R.id.new_pass_two, "abc12");
        assertEquals(s(R.string.wrong_password_tip), toastOf(reg, R.id.finish));
        type(reg, R.id.new_password, "abc123");
        type(reg, R.id.new_pass_two, "abc123");
        // Invitation codes must be 8 letters or digits, so a 4-character code fails.
        type(reg, R.id.invitation_code, "AB12");
        assertEquals("邀请码必须为8位字母或数字的组合", toastOf(reg, R.id.finish));
        type(reg, R.id.invitation_code, "AB12CD34");
        assertEquals(s(R.string.register_ok), toastOf(reg, R.id.finish));

        Intent home = started(reg);
        assertEquals(Main2Activity.class.getName(), home.getComponent().getClassName());
        // The home intent carries FLAG_ACTIVITY_CLEAR_TOP.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals("13600000001", accounts().currentUser().getAccountNum());
    }

    @Test
    public void anUnboundIdentityRegistersAndBindsANewAccount() {
        identity(SHARE_MEDIA.WEIXIN, "wx_new_2", "小明");
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.iv_login_by_wechat).performClick();
        Intent choose = started(login);
        // The chooser is started for a result with BindOrRegisterActivity.REQUEST_CODE, so its
        // outcome returns to the login screen.
        assertEquals(BindOrRegisterActivity.REQUEST_CODE, shadowOf(login).getNextStartedActivityForResult().requestCode);
        Activity bor = Robolectric.buildActivity(BindOrRegisterActivity.class, choose).setup().get();
        assertEquals("亲爱的微信用户：小明", ((TextView) bor.findViewById(R.id.tv_name)).getText().toString());

        bor.findViewById(R.id.btn_register).performClick();
        Activity rab = AppRun.followStartedActivity(bor);
        assertTrue(rab instanceof RegisterAndBindActivity);
        // Asking for a code with an empty number shows the empty-number hint.
        assertEquals(s(R.string.null_phone_num), toastOf(rab, R.id.tv_get_identify_code));
        type(rab, R.id.et_account, "1360000000a");
        // Eleven characters including a letter fail the phone check.
        assertEquals(s(R.string.wrong_phone_tip), toastOf(rab, R.id.btn_register));
        type(rab, R.id.et_account, "13600000002");
        assertEquals(s(R.string.null_password), toastOf(rab, R.id.btn_register));
        type(rab, R.id.et_pwd, "pass22");
        // Registering without a code fails last, after the phone and password checks; the code is
        // requested next.
        assertEquals(s(R.string.null_code), toastOf(rab, R.id.btn_register));
        assertEquals(s(R.string.code_ok), toastOf(rab, R.id.tv_get_identify_code));
        type(rab, R.id.et_identify_code, AppRun.server().lastValidateCode("13600000002"));
        assertEquals(s(R.string.register_ok), toastOf(rab, R.id.btn_register));

        assertEquals(Activity.RESULT_OK, shadowOf(rab).getResultCode());
        assertEquals(Main2Activity.class.getName(), started(rab).getComponent().getClassName());
        assertEquals("13600000002", accounts().currentUser().getAccountNum());
        // Pressing back ends the register screen. Its RESULT_OK is passed to the chooser and then
        // from the chooser to the login screen.
        rab.onBackPressed();
        back(rab, bor);
        back(bor, login);
        assertTrue("the chain closes the login screen", login.isFinishing());
        // "0" means checkBindAuthAccount with type 1 and the new uid returned without an API
        // error.
        assertEquals("the identity is bound now", "0",
                status(() -> accounts().checkBindAuthAccount(1, "wx_new_2", "wx_new_2_open")));
    }

    @Test
    public void resetPasswordBySmsCode() {
        AccountService accounts = accounts();
        // Creates the account directly through the service by requesting a code and registering
        // with it.
        accounts.issueAuthCode("13600000003", 0);
        accounts.register("13600000003", "old123", AppRun.server().lastValidateCode("13600000003"), "", null, null, null, null);
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.reset_password).performClick();
        Activity reset = AppRun.followStartedActivity(login);
        assertTrue(reset instanceof ResetPwdActivity);

        assertEquals(s(R.string.null_phone_num), toastOf(reset, R.id.get_code));
        type(reset, R.id.user_info, "13600000009");
        assertEquals("该手机号未注册", toastOf(reset, R.id.get_code));
        type(reset, R.id.user_info, "13600000003");
        assertEquals(s(R.string.code_ok), toastOf(reset, R.id.get_code));
        String code = AppRun.server().lastValidateCode("13600000003");
        assertEquals(s(R.string.null_code), toastOf(reset, R.id.finish));
        type(reset, R.id.code, code);
        assertEquals(s(R.string.null_password), toastOf(reset, R.id.finish));
        type(reset, R.id.new_password, "new123");
        type(reset, R.id.new_pass_two, "new124");
        assertEquals(s(R.string.disaccord_password), toastOf(reset, R.id.finish));
        type(reset, R.id.new_password, "new12");
        type(reset, R.id.new_pass_two, "new12");
        assertEquals(s(R.string.wrong_password_tip), toastOf(reset, R.id.finish));
        type(reset, R.id.new_password, "new123");
        type(reset, R.id.new_pass_two, "new123");
        // A wrong code is only caught on finish, after the password checks pass.
        type(reset, R.id.code, code.equals("111111") ? "222222" : "111111");
        assertEquals("验证码错误", toastOf(reset, R.id.finish));
        type(reset, R.id.code, code);
        assertEquals(s(R.string.reset_pwd_ok), toastOf(reset, R.id.finish));
        assertTrue(reset.isFinishing());

        // The old password is now refused with status 1002.
        assertEquals("1002", status(() -> accounts.login("13600000003", "old123", null, null, null, null)));
        assertEquals("13600000003", accounts.login("13600000003", "new123", null, null, null, null).getAccountNum());
    }

    @Test
    public void anAgentFindsTheAgentLoginOnTheLoginScreen() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.server_login).performClick();
        assertTrue(AppRun.followStartedActivity(login) instanceof ServerLoginActivity);
    }

    @Test
    public void theShopsLoginGateUsesItsDialog() {
        Activity web = shop();
        Dialog dialog = loginDialog(web);
        dialog.findViewById(R.id.btn_dialog_register).performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        dialog.findViewById(R.id.btn_dialog_forget).performClick();
        assertEquals(ResetPwdActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        dialog.findViewById(R.id.tv_cancel_login).performClick();
        // Cancelling the dialog tells the page the login failed, with an empty list.
        assertJs(web, "javascript:callbackNative(false, 'getLoginInfo', [])");

        dialog = loginDialog(web);
        assertEquals(s(R.string.hint_name_or_phone), toastOf(dialog.findViewById(R.id.btn_dialog_login)));
        ((TextView) dialog.findViewById(R.id.edit_dialog_account)).setText("13900139000");
        assertEquals(s(R.string.user_password), toastOf(dialog.findViewById(R.id.btn_dialog_login)));
        ((TextView) dialog.findViewById(R.id.edit_dialog_password)).setText("111111");
        assertEquals("登录失败，请输入正确的用户名和密码", toastOf(dialog.findViewById(R.id.btn_dialog_login)));
        // The dialog stays open after a failed login and closes after a successful one.
        assertTrue(dialog.isShowing());
        ((TextView) dialog.findViewById(R.id.edit_dialog_password)).setText("654321");
        assertEquals("登录成功", toastOf(dialog.findViewById(R.id.btn_dialog_login)));
        assertFalse(dialog.isShowing());
        assertNotNull(accounts().getSessionIdOfCurrentUser());
        assertJs(web, loggedInJs());

        final boolean[] done = new boolean[1];
        // Roles are replaced with an empty map, so the single role found afterwards comes from
        // work done while passing the gate.
        accounts().updateAccountRole(new HashMap<>());
        CheckLoginView.checkLogin(web, new CheckLoginView.OnLoginListener() {
            public void loginSuccess() {
                done[0] = true;
            }

            public void onBack() {
            }

            public void loginFail(String msg) {
            }
        });
        assertTrue("a signed-in user passes the gate once the cars are loaded", AppRun.waitFor(() -> done[0], 10000));
        assertEquals(1, accounts().currentUser().getRoles().size());
    }

    @Test
    public void anUnboundIdentityInTheDialogBindsAnExistingAccountAndClosesTheGate() {
        identity(SHARE_MEDIA.QQ, "qq_new_3", "阿张");
        Activity web = shop();
        Dialog dialog = loginDialog(web);
        dialog.findViewById(R.id.iv_login_by_qq).performClick();
        Activity bor = Robolectric.buildActivity(BindOrRegisterActivity.class, started(web)).setup().get();
        assertEquals("亲爱的QQ用户：阿张", ((TextView) bor.findViewById(R.id.tv_name)).getText().toString());
        bor.findViewById(R.id.btn_bind).performClick();
        // Peeking leaves the intent for followStartedActivity to open.
        assertEquals(BindAccountActivity.REQUEST_CODE, shadowOf(bor).peekNextStartedActivityForResult().requestCode);
        Activity bind = AppRun.followStartedActivity(bor);

        assertEquals(s(R.string.hint_name_or_phone), toastOf(bind, R.id.btn_bind));
        type(bind, R.id.et_account, "13700137000");
        assertEquals(s(R.string.user_password), toastOf(bind, R.id.btn_bind));
        type(bind, R.id.et_pwd, "abc999");
        assertEquals("登录失败，请输入正确的用户名和密码", toastOf(bind, R.id.btn_bind));
        type(bind, R.id.et_pwd, "abc123");
        assertEquals(s(R.string.login_ok), toastOf(bind, R.id.btn_bind));
        back(bind, bor);
        // Passing the bind result back to the web page closes its dialog and sends the success
        // callback.
        back(bor, web);
        assertFalse("the dialog closes", dialog.isShowing());
        assertJs(web, loggedInJs());

        // Logging out through the bridge clears both the user and the login flag.
        bridge(web).logout();
        assertNull(accounts().currentUser());
        assertFalse(accounts().isLogin());
        assertEquals("the bound identity now logs straight in", s(R.string.login_ok),
                toastOf(loginDialog(web).findViewById(R.id.iv_login_by_qq)));
        assertEquals("13700137000", accounts().currentUser().getAccountNum());
        assertJs(web, loggedInJs());
    }

    @Test
    public void aKickedOutUserIsLoggedOutAndOfferedTheLogin() throws Exception {
        Account account = accounts().login("13800138000", "123456", null, null, null, null);
        loginElsewhere("13800138000", "123456");
        // After the login elsewhere, the next API call fails with status 1005, and the application
        // itself starts a web page that shows a relogin dialog.
        assertEquals("1005", status(() -> app.getService(CarManageService.class).getBindCar(account.getAccountNum())));
        AppRun.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 5000);
        // null matches the application-level start awaited above.
        Activity web = AppRun.followStartedActivity(null);
        assertTrue(web instanceof WebActivity);
        assertNull(accounts().currentUser());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(s(R.string.relogin_hint), ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        // The dialog's left button leads to the login screen.
        dialog.findViewById(R.id.dialog_left).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSessionIsKeptAcrossARestartUntilItsTokenIsReplaced() throws Exception {
        accounts().login("13900139000", "654321", null, null, null, null);
        String token = accounts().getAccessTokenOfCurrentUser();
        // Re-running onCreate drops the in-memory user; the splash screen then restores it with
        // the same saved token.
        app.onCreate();
        assertNull(accounts().currentUser());
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertTrue(AppRun.waitFor(() -> accounts().currentUser() != null, 10000));
        assertEquals(token, accounts().getAccessTokenOfCurrentUser());

        app.onCreate();
        // doAutoLogin also restores the user after another restart.
        accounts().doAutoLogin();
        assertEquals("13900139000", accounts().currentUser().getAccountNum());

        // The login elsewhere replaces the token, so the next autoLogin is refused.
        loginElsewhere("13900139000", "654321");
        app.onCreate();
        accounts().autoLogin();
        assertNull("a refused token drops the session", accounts().currentUser());
        assertNull(accounts().getAccessTokenOfCurrentUser());
        assertFalse(accounts().isLogin());
        // The ACCOUNT_CACHE prefs hold an empty account entry rather than the account.
        assertEquals("nor is the account written back", "", app.getSharedPreferences("ACCOUNT_CACHE", Context.MODE_PRIVATE).getString("account", null));
    }
}
