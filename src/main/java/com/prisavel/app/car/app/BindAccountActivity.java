/*
 * actionStart puts the sign-in medium, uid, access token and openid into the intent, then starts
 * the screen for a result under REQUEST_CODE. On tap the screen checks both fields and logs in
 * with the typed credentials plus that identity in a background task. On success it stores the
 * returned account number, returns RESULT_OK and closes. On failure it stays open and shows the
 * server's message.
 */
package com.prisavel.app.car.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.prisavel.app.car.R;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisaren.util.MySharedPreferences;
import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Binds an existing account to a WeChat or QQ identity by logging in with both.
 */
public class BindAccountActivity extends HeaderActivity {
    /**
     * Extra keys shared by actionStart, which writes them, and onCreate, which reads them back.
     */
    private static final String PARAM_SHARE_MEDIA = "param_share_media";
    private static final String PARAM_UID = "param_uid";
    private static final String PARAM_ACCESS_TOKEN = "param_access_token";
    private static final String PARAM_WECHAT_OPENID = "param_wechat_openid";
    /**
     * BindOrRegisterActivity closes the login chain when this request returns RESULT_OK.
     */
    public static final int REQUEST_CODE = 661;

    /**
     * The caller must be an Activity, because the RESULT_OK or cancel answer comes back to its
     * onActivityResult under REQUEST_CODE.
     */
    public static void actionStart(Activity context, SHARE_MEDIA share_media, String uid, String accessToken, String wechatOpenId) {
        Intent intent = new Intent(context, BindAccountActivity.class);
        intent.putExtra(PARAM_SHARE_MEDIA, share_media);
        intent.putExtra(PARAM_UID, uid);
        intent.putExtra(PARAM_ACCESS_TOKEN, accessToken);
        intent.putExtra(PARAM_WECHAT_OPENID, wechatOpenId);
        context.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_account);
        setTitle(R.string.title_bind_account);
        final EditText etAccount = (EditText) findViewById(R.id.et_account);
        final EditText etPwd = (EditText) findViewById(R.id.et_pwd);
        findViewById(R.id.btn_bind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String account = etAccount.getText().toString();
                final String pwd = etPwd.getText().toString();
                // The account is checked before the password, so at most one prompt shows per tap.
                // The prompts reuse the field hint strings.
                if (TextUtils.isEmpty(account)) {
                    Toast.makeText(BindAccountActivity.this, R.string.hint_name_or_phone, Toast.LENGTH_SHORT).show();
                    return;
                } else if (TextUtils.isEmpty(pwd)) {
                    Toast.makeText(BindAccountActivity.this, R.string.user_password, Toast.LENGTH_SHORT).show();
                    return;
                }
                // 1 means SHARE_MEDIA.WEIXIN. Any other medium, or a missing extra (null never
                // equals it), gives 2.
                final int authType = SHARE_MEDIA.WEIXIN.equals(getIntent().getSerializableExtra(PARAM_SHARE_MEDIA)) ? 1 : 2;
                new ApiInvocationTask<Void, Account>(BindAccountActivity.this) {
                    @Override
                    protected Account doInBackgroundInternal(Void... params) {
                        // The openid is sent only for authType 1; for 2 the argument is null even
                        // if an openid extra was passed.
                        return AndroidApplication.getApplication().getService(AccountService.class).login(account, pwd,
                                authType, getIntent().getStringExtra(PARAM_UID), getIntent().getStringExtra(PARAM_ACCESS_TOKEN),
                                authType == 1 ? getIntent().getStringExtra(PARAM_WECHAT_OPENID) : null);
                    }

                    @Override
                    protected void onPostExecuteInternal(Account data) {
                        super.onPostExecuteInternal(data);
                        // The stored value is the account number from the returned Account, not
                        // the typed text, which may be a name or a phone number.
                        MySharedPreferences.preferencesCommit(MySharedPreferences.getSharedPreferences(null, "ACCOUNT")
                                .edit().putString("account", data.getAccountNum()));
                        Toast.makeText(BindAccountActivity.this, R.string.login_ok, Toast.LENGTH_SHORT).show();
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    protected void onInvocationFailed(String status, String message) {
                        super.onInvocationFailed(status, message);
                        Toast.makeText(BindAccountActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                }.execute();
            }
        });
    }
}
