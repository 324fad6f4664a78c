/*
 * Shows the login screen and signs the user in, either with account name and password or through
 * WeChat or QQ authorization via UMShareAPI. Password login calls AccountService.login directly.
 * Third-party login first gets the platform's user map and checks whether that auth account is
 * bound to an app account. It then logs in with the platform's uid and token, or opens
 * BindOrRegisterActivity when the account is not bound. Both paths end in afterLoginSuccess, which
 * records the login, remembers the account name and, if openLoginAfter opened this screen,
 * launches the intent that was waiting for the login.
 */
package com.prisavel.app.car.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.R;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisaren.util.MySharedPreferences;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

public class LoginActivity extends HeaderActivity implements View.OnClickListener,
        UMAuthListener {

    private EditText user, password;
    private Button login;
    private TextView register, resetRassword;
    private CheckBox cbShowPwd;
    private String msg;
    private SharedPreferences sp;
    AndroidApplication app;

    /**
     * Entry point for screens that need a signed-in user. With a current user, the target intent
     * starts at once. Otherwise the intent is carried as an extra, and LoginActivity starts it
     * only after a successful login.
     */
    public static void openLoginAfter(Context context, Intent intent) {
        AccountService cs = AndroidApplication.getApplication().getService(AccountService.class);
        Account a = cs.currentUser();
        if (a == null) {
            Intent loginIntent = new Intent(context, LoginActivity.class);
            loginIntent.putExtra(PARAM_LOGIN_AFTER_INTENT, intent);
            context.startActivity(loginIntent);
        } else {
            context.startActivity(intent);
        }
    }

    private static final String PARAM_LOGIN_AFTER_INTENT = "param_login_after_intent";
    /**
     * Read from the launching intent in onCreate. It is null when the screen was opened without
     * openLoginAfter, and then a successful login just closes the screen.
     */
    private Intent loginAfterIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle(R.string.login);
        app = (AndroidApplication) getApplication();
        user = (EditText) findViewById(R.id.editText_login_user);
        password = (EditText) findViewById(R.id.editText_login_password);
        cbShowPwd = (CheckBox) findViewById(R.id.cb_show_pwd);
        cbShowPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switching between the visible and hidden password types keeps the text;
                // setSelection then puts the cursor back at the end.
                if (isChecked) {
                    password.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    password.setSelection(password.length());
                } else {
                    password.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    password.setSelection(password.length());
                }
            }
        });
        resetRassword = (TextView) findViewById(R.id.reset_password);
        login = (Button) findViewById(R.id.btn_login);
        register = (TextView) findViewById(R.id.register);
        findViewById(R.id.iv_login_by_wechat).setOnClickListener(this);
        findViewById(R.id.iv_login_by_qq).setOnClickListener(this);
        findViewById(R.id.server_login).setOnClickListener(this);
        // The "ACCOUNT" preferences hold the last account name that logged in. afterLoginSuccess
        // writes it, and this screen uses it here to fill in the user field.
        sp = getSharedPreferences("ACCOUNT", Context.MODE_PRIVATE);
        // Default error text, shown when login returns null without throwing. An
        // ApiInvocationException replaces it with the server's message.
        msg = getString(R.string.login_no);

        if (sp != null) {
            user.setText(sp.getString("account", ""));
        }
        // When the name is already filled in, focus goes straight to the password field.
        if (!TextUtils.isEmpty(user.getText())) {
            password.requestFocus();
        }

        loginAfterIntent = getIntent().getParcelableExtra(PARAM_LOGIN_AFTER_INTENT);
        // The listeners are attached only after all views are found, because each of these methods
        // uses a field set above.
        onLogin();
        onResetPwd();
        onRegister();
    }

    public void onResetPwd() {
        resetRassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this,
                        ResetPwdActivity.class);
                startActivity(intent);
            }
        });
    }

    public void onLogin() {
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String userName = user.getText().toString();
                String pwd = password.getText().toString();

                // The checks run in order, so an empty name is reported before an empty password,
                // and no request is sent until both are filled.
                if (TextUtils.isEmpty(userName)) {
                    Toast.makeText(LoginActivity.this,
                            R.string.hint_name_or_phone, Toast.LENGTH_SHORT)
                            .show();
                } else if (TextUtils.isEmpty(pwd)) {
                    Toast.makeText(LoginActivity.this,
                            R.string.user_password, Toast.LENGTH_SHORT).show();
                } else {
                    new ApiInvocationTask<String, Account>(LoginActivity.this) {
                        @Override
                        protected Account doInBackgroundInternal(String... p) {
                            Account result = null;
                            try {
                                // The four trailing nulls sit where onComplete passes the auth
                                // type, uid, access token and openid for WeChat and QQ; a password
                                // login leaves them empty.
                                result = app.getService(AccountService.class)
                                        .login(p[0], p[1], null, null, null, null);
                            } catch (ApiInvocationException e) {
                                msg = e.getInvocationStatus().getMessage();
                            }
                            return result;
                        }

                        @Override
                        protected void onPostExecuteInternal(Account act) {
                            super.onPostExecuteInternal(act);
                            if (act == null) {
                                Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                            } else {
                                afterLoginSuccess(userName);
                            }
                        }
                    }.execute(userName, pwd);
                }
            }
        });
    }

    /**
     * Shared end of both login paths. It records last login type 1 for either path and stores the
     * name shown on the next visit. When a web URL is to open after login, it passes the URL
     * through Const.addUrlSession before starting the waiting intent. The screen closes in every
     * case.
     */
    private void afterLoginSuccess(String userName) {
        SharedPreferences loginTypeSp = MySharedPreferences.getSharedPreferences(null,"suneeedev");
        SharedPreferences.Editor loginTypeEditor = loginTypeSp.edit();
        loginTypeEditor.putInt(Const.PRED_LAST_LOGIN_TYPE,1);
        MySharedPreferences.preferencesCommit(loginTypeEditor);
        sp.edit().putString("account", userName).apply();
        Toast.makeText(LoginActivity.this, R.string.login_ok,
                Toast.LENGTH_SHORT).show();
        if (loginAfterIntent != null) {
            if (loginAfterIntent.hasExtra(WebActivity.WEB_URL)) {
                loginAfterIntent.putExtra(WebActivity.WEB_URL,
                        Const.addUrlSession(loginAfterIntent.getStringExtra(WebActivity.WEB_URL)));
            }
            startActivity(loginAfterIntent);
        }
        finish();
    }

    public void onRegister() {
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this,
                        RegisterActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_login_by_wechat:
                getPlatformInfo(SHARE_MEDIA.WEIXIN);
                break;
            case R.id.iv_login_by_qq:
                getPlatformInfo(SHARE_MEDIA.QQ);
                break;
            case R.id.server_login: // a service agent logs in to the CRM
                startActivity(new Intent(this, ServerLoginActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * When the platform already holds an authorization, it is deleted first, and platform info is
     * requested only after the deletion completes, so each login goes through a new authorization.
     * If the deletion fails or is cancelled, nothing more happens.
     */
    private void getPlatformInfo(SHARE_MEDIA share_media) {
        if(UMShareAPI.get(this).isAuthorize(LoginActivity.this,share_media)) {
            UMShareAPI.get(this).deleteOauth(LoginActivity.this, share_media, new UMAuthListener() {
                @Override
                public void onStart(SHARE_MEDIA share_media) {

                }

                @Override
                public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                    UMShareAPI.get(LoginActivity.this).getPlatformInfo(LoginActivity.this, share_media, LoginActivity.this);
                }

                @Override
                public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {

                }

                @Override
                public void onCancel(SHARE_MEDIA share_media, int i) {

                }
            });
        }else {
            UMShareAPI.get(this).getPlatformInfo(this, share_media, this);
        }
    }

    @Override
    public void onStart(SHARE_MEDIA share_media) {

    }

    @Override
    public void onComplete(SHARE_MEDIA share_media, int i, final Map<String, String> map) {
        // Maps the platform to the server's auth type: 1 for WeChat, 2 for QQ, 0 for any other.
        // finalAuthType exists because the anonymous tasks below can capture only effectively
        // final locals.
        int authType = 0;
        if (share_media.equals(SHARE_MEDIA.WEIXIN)) {
            authType = 1;
        } else if (share_media.equals(SHARE_MEDIA.QQ)) {
            authType = 2;
        }
        final int finalAuthType = authType;
        //check if auth account had been binded user account
        new ApiInvocationTask<Void, Void>(this){

            @Override
            protected Void doInBackgroundInternal(Void... params) {
                // openid is sent only for WeChat (type 1); QQ sends null. The check returns no
                // value. Its outcome arrives either in onPostExecuteInternal or as a failure code
                // in onInvocationFailed.
                app.getService(AccountService.class).checkBindAuthAccount(finalAuthType,map.get("uid"), finalAuthType == 1 ?map.get("openid") : null);
                return null;
            }

            @Override
            protected void onPostExecuteInternal(Void aVoid) {
                super.onPostExecuteInternal(aVoid);
                // Runs the real login only after the bind check reaches this point. It passes the
                // platform's uid, accessToken and, for WeChat, openid. A null account shows a
                // fixed failure toast, while a server error shows the server's message.
                ApiInvocationTask<Void, Account> getAccountTask = new ApiInvocationTask<Void, Account>(LoginActivity.this) {

                    @Override
                    protected Account doInBackgroundInternal(Void... params) {
                        return app.getService(AccountService.class).login(null, null, finalAuthType, map.get("uid"), map.get("accessToken"),
                                finalAuthType == 1 ? map.get("openid") : null);
                    }

                    @Override
                    protected void onPostExecuteInternal(Account account) {
                        super.onPostExecuteInternal(account);
                        if (account == null) {
                            Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                        } else {
                            afterLoginSuccess(account.getAccountNum());
                        }
                    }

                    @Override
                    protected void onInvocationFailed(String code, String message) {
                        super.onInvocationFailed(code, message);
                        Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                };
                getAccountTask.execute();
            }

            @Override
            protected void onInvocationFailed(String type, String message) {
                super.onInvocationFailed(type, message);
                // Code "2021" from the bind check sends the user to BindOrRegisterActivity with
                // the platform profile and tokens; any other failure just shows the message.
                if ("2021".equals(type)) {
                    BindOrRegisterActivity.actionStart(LoginActivity.this, share_media, map.get("screen_name"),
                            map.get("profile_image_url"), map.get("uid"), map.get("accessToken"),
                            map.get("openid"));
                } else {
                    Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    @Override
    public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
        // UMShareAPI calls this when fetching the platform info fails, and the throwable's message
        // is shown as it is.
        Toast.makeText(LoginActivity.this, throwable.getMessage(), Toast.LENGTH_SHORT)
                .show();
    }

    @Override
    public void onCancel(SHARE_MEDIA share_media, int i) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // UMShareAPI needs the activity result of the platform's authorization screen to deliver
        // onComplete, onError or onCancel.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        // An OK result from BindOrRegisterActivity also closes this screen.
        if (requestCode == BindOrRegisterActivity.REQUEST_CODE && resultCode == RESULT_OK) {
            finish();
        }
    }

}
