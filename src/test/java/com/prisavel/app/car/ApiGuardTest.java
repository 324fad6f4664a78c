/*
 * Robolectric tests for how API calls fail: the status an ApiInvocationException carries, and the
 * screen the app opens when the server ends a user session or an agent session. Each test takes
 * the local server from AppRun.server() and the app from AppRun.app(). status turns a call into
 * its status text, and loginElsewhere logs the same account in a second time straight over HTTP.
 * Kick-outs are posted to the main looper, so the tests idle it before they read the started
 * activity.
 */
package com.prisavel.app.car;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.api.ApiInvokerImpl;
import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.app.WebActivity;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.service.CarManageService;
import com.prisavel.app.car.service.ServiceChatAboutService;
import com.prisavel.app.car.service.ServiceLoginCRMService;
import com.prisavel.app.car.task.ApiInvocationTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApiGuardTest {

    private AndroidApplication app;

    @Before
    public void setUp() {
        AppRun.server();
        app = (AndroidApplication) AppRun.app();
    }

    /**
     * Returns "0" when the call completes, otherwise the status and the message joined by one
     * space. Only ApiInvocationException is caught, so any other exception fails the test.
     */
    private static String status(Runnable call) {
        try {
            call.run();
        } catch (ApiInvocationException e) {
            return e.getInvocationStatus().getStatus() + " " + e.getInvocationStatus().getMessage();
        }
        return "0";
    }

    /** A login of the same account on another device, straight to the server. */
    private static void loginElsewhere(String user, String password) throws Exception {
        // The password is sent as 32 lowercase hex digits of its MD5; %032x keeps the leading
        // zeros that BigInteger would drop.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"))));
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/api").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        OutputStream out = c.getOutputStream();
        out.write(("{\"method\":\"telematicsBizAction.login\",\"params\":{\"CUserId\":\"" + user + "\",\"CPwd\":\"" + md5 + "\"}}").getBytes("UTF-8"));
        out.close();
        // Only the HTTP status is checked and the body is never read; what matters is that the
        // server now holds a second session for the account.
        assertEquals(HttpURLConnection.HTTP_OK, c.getResponseCode());
    }

    @Test
    public void aUserLoggedInElsewhereIsKickedOutToTheShop() throws Exception {
        final AccountService accounts = app.getService(AccountService.class);
        final Account account = accounts.login("13900139000", "654321", null, null, null, null);
        assertEquals("0", status(new Runnable() {
            public void run() {
                app.getService(CarManageService.class).getBindCar(account.getAccountNum());
            }
        }));
        // After the second login, the first session's call fails with a status starting 1005.
        loginElsewhere("13900139000", "654321");
        assertTrue(status(new Runnable() {
            public void run() {
                app.getService(CarManageService.class).getBindCar(account.getAccountNum());
            }
        }).startsWith("1005 "));
        // The kick-out start is posted to the main looper, so the looper is idled before the
        // started activity is read. The intent flags a user kick-out, not a service one.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra(WebActivity.EXTRA_IS_USER_KICKED_OUT, false));
        assertFalse(intent.getBooleanExtra(WebActivity.EXTRA_IS_SERVICE_KICKED_OUT, false));
    }

    @Test
    public void anEndedAgentSessionLogsTheAgentOut() {
        // autoLoginService reads the agent credentials from these preferences; the last assert
        // checks that the name is removed after the kick-out.
        SharedPreferences sp = app.getSharedPreferences("suneeedev", Context.MODE_PRIVATE);
        sp.edit().putString("serverUserName", "kefu01").putString("serverPassword", "kf123456").commit();
        app.getService(ServiceLoginCRMService.class).autoLoginService();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("a valid agent login kicks nobody out", shadowOf(app).getNextStartedActivity());

        // Once the agent session is ended on the server, the next receive call fails. That failure
        // starts WebActivity flagged as a service kick-out and clears the stored user name.
        AppRun.server().endAgentSession("kefu01");
        try {
            app.getService(ServiceChatAboutService.class).receiveMessages("9001");
            fail("an ended session answers 4004");
        } catch (ApiInvocationException expected) {
        }
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra(WebActivity.EXTRA_IS_SERVICE_KICKED_OUT, false));
        assertFalse(intent.getBooleanExtra(WebActivity.EXTRA_IS_USER_KICKED_OUT, false));
        assertNull(sp.getString("serverUserName", null));
    }

    @Test
    public void failedCallsCarryTheServerStatusOrMinusOne() {
        final AccountService accounts = app.getService(AccountService.class);
        assertEquals("1002 登录失败，请输入正确的用户名和密码", status(new Runnable() {
            public void run() {
                accounts.login("13800138000", "wrong", null, null, null, null);
            }
        }));
        // An invoker pointed at a closed port fails with status -1 instead of a server status; an
        // unknown method on the app's own invoker also reports -1.
        final ApiInvoker unreachable = new ApiInvokerImpl("http://127.0.0.1:1/api", "id", "key", null, null, null,
                accounts, app);
        assertTrue(status(new Runnable() {
            public void run() {
                unreachable.invoke("telematicsBizAction.getSplashIcon");
            }
        }).startsWith("-1 "));
        // Only the first three characters are compared, because the message text is not fixed.
        assertEquals("-1 ", status(new Runnable() {
            public void run() {
                app.getService(ApiInvoker.class).invoke("telematicsBizAction.noSuchMethod");
            }
        }).substring(0, 3));
    }

    @Test
    public void aTaskReportsFailuresInsteadOfItsResult() {
        final StringBuilder seen = new StringBuilder();
        // Probe overrides the task's internal hooks to record which one runs: the result hook on
        // success, and onInvocationFailed on any exception.
        class Probe extends ApiInvocationTask<Void, String> {
            private final RuntimeException failure;

            Probe(RuntimeException failure) {
                super(null);
                this.failure = failure;
            }

            @Override
            protected String doInBackgroundInternal(Void... params) {
                if (failure != null) {
                    throw failure;
                }
                return "done";
            }

            @Override
            protected void onPostExecuteInternal(String result) {
                seen.append("result ").append(result).append(';');
            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                seen.append("failed ").append(status).append(' ').append(message).append(';');
            }
        }
        new Probe(null).execute();
        // An ApiInvocationException passes on its own status and message, while any other
        // exception is reported as -1 with its message.
        new Probe(new ApiInvocationException("m", "2008", "不能监控")).execute();
        new Probe(new IllegalStateException("broken")).execute();
        // The tasks run off the test thread, so the test waits up to five seconds for three
        // recorded entries; the final assert also expects them in start order.
        AppRun.waitFor(new AppRun.Condition() {
            public boolean holds() {
                return seen.toString().split(";").length == 3;
            }
        }, 5000);
        assertEquals("result done;failed 2008 不能监控;failed -1 broken;", seen.toString());
    }
}
