/*
 * Registers a new account from a phone number, password and verification code, and binds it to a
 * third-party login whose platform, uid, access token and WeChat openid arrive as Intent extras.
 * actionStart packs those extras and starts the screen for a result with REQUEST_CODE. The
 * register button reads them back, maps the platform to an auth type and calls
 * AccountService.register. It then sets RESULT_OK and logs in with the same phone and password
 * before opening Main2Activity. The get-code view requests a code and runs a countdown through a
 * main-looper Handler, and service failures are shown as toasts from onInvocationFailed.
 */
package com.prisavel.app.car.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.R;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisaren.util.MySharedPreferences;
import com.umeng.socialize.bean.SHARE_MEDIA;

public class RegisterAndBindActivity extends HeaderActivity {

    private Button btnRegister;
    private EditText etAccount;
    private EditText etPwd;
    private CheckBox cbShowPwd;
    SharedPreferences accountSp;
    private EditText etIdentifyCode;
    private TextView tvGetIdentifyCode;
    private EditText etInviteCode;
    /**
     * Extra keys shared by actionStart, which writes them, and the register click handler, which
     * reads them back from getIntent().
     */
    private static final String PARAM_SHARE_MEDIA = "param_share_media";
    private static final String PARAM_UID = "param_uid";
    private static final String PARAM_ACCESS_TOKEN = "param_access_token";
    private static final String PARAM_WECHAT_OPENID = "param_wechat_openid";
    /**
     * The caller matches its onActivityResult on this code. RESULT_OK is set only after register
     * succeeds.
     */
    public final static int REQUEST_CODE = 662;

    /**
     * shareMedia must not be null, because the register click calls equals on it.
     */
    public static void actionStart(Activity context, SHARE_MEDIA shareMedia, String uid, String accessToken, String wechatOpenId) {
        Intent intent = new Intent(context, RegisterAndBindActivity.class);
        intent.putExtra(PARAM_SHARE_MEDIA, shareMedia);
        intent.putExtra(PARAM_UID, uid);
        intent.putExtra(PARAM_ACCESS_TOKEN, accessToken);
        intent.putExtra(PARAM_WECHAT_OPENID, wechatOpenId);
        context.startActivityForResult(intent, REQUEST_CODE);
    }

    // 验证码重发倒计时，结束后恢复按钮并重置计数
    Handler handler = new Handler(Looper.getMainLooper()) {
        // totalCount is the value the countdown restarts from, and count is the current value;
        // both start at 60.
        private int totalCount = 60;
        private int count = 60;

        // Values of zero or less are ignored. A positive value replaces both the restart value and
        // the current count.
        public void setTotalCount(int totalCount) {
            if (totalCount > 0) {
                this.totalCount = totalCount;
                this.count = totalCount;
            }
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // The count is decremented before display, so starting from 60 the first tick
                // shows 59. The 60th tick reaches 0 and resets count to totalCount, so the next
                // click starts from 60 again without any outside reset.
                tvGetIdentifyCode.setText(String.format(getString(R.string.resend), --count));
                if (count == 0) {
                    tvGetIdentifyCode.setEnabled(true);
                    tvGetIdentifyCode.setText(RegisterAndBindActivity.this.getResources().getString(R.string.get_code));
                    removeMessages(0);
                    count = totalCount;
                } else {
                    sendEmptyMessageDelayed(0, 1000);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_and_bind);
        setTitle("注册绑定");

        etAccount = (EditText) findViewById(R.id.et_account);
        etPwd = (EditText) findViewById(R.id.et_pwd);
        accountSp = MySharedPreferences.getSharedPreferences(null, "ACCOUNT");

        cbShowPwd = (CheckBox) findViewById(R.id.cb_show_pwd);
        cbShowPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Toggles between visible and masked password input. setSelection keeps the
                    // cursor at the end of the text after the input type changes.
                    etPwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);

                    etPwd.setSelection(etPwd.length());
                } else {
                    etPwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    etPwd.setSelection(etPwd.length());
                }
            }
        });
        etIdentifyCode = (EditText) findViewById(R.id.et_identify_code);
        tvGetIdentifyCode = (TextView) findViewById(R.id.tv_get_identify_code);
        tvGetIdentifyCode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same rule as the register button: non-empty, exactly 11 characters, all
                // digits. An invalid number returns before the button is disabled.
                if (TextUtils.isEmpty(etAccount.getText())) {
                    Toast.makeText(RegisterAndBindActivity.this, R.string.null_phone_num, Toast.LENGTH_SHORT).show();
                    return;
                } else if (etAccount.getText().length() != 11 || !TextUtils.isDigitsOnly(etAccount.getText())) {
                    Toast.makeText(RegisterAndBindActivity.this, R.string.wrong_phone_tip, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The view is disabled and the countdown started before the request, whatever its
                // outcome. It is re-enabled only when the countdown reaches zero.
                tvGetIdentifyCode.setEnabled(false);
                handler.sendEmptyMessage(0);
                new ApiInvocationTask<String, Void>(RegisterAndBindActivity.this) {

                    @Override
                    protected Void doInBackgroundInternal(String... params) {
                        // The account is the one checked when the button was clicked.
                        AndroidApplication.getApplication().getService(AccountService.class).issueAuthCode(params[0], 2);
                        return null;
                    }

                    @Override
                    protected void onPostExecuteInternal(Void aVoid) {
                        super.onPostExecuteInternal(aVoid);
                        Toast.makeText(RegisterAndBindActivity.this, R.string.code_ok, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    protected void onInvocationFailed(String status, String message) {
                        super.onInvocationFailed(status, message);
                        Toast.makeText(RegisterAndBindActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                }.execute(etAccount.getText().toString());
            }

        });
        etInviteCode = (EditText) findViewById(R.id.et_invite_code);

        btnRegister = (Button) findViewById(R.id.btn_register);
        btnRegister.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checks run in order (phone, password, code), and the first failure shows its
                // toast and returns. No minimum password length is checked here.
                final String account = etAccount.getText().toString();
                final String pwd = etPwd.getText().toString();
                if (TextUtils.isEmpty(account)) {
                    Toast.makeText(RegisterAndBindActivity.this, R.string.null_phone_num, Toast.LENGTH_SHORT).show();
                    return;
                } else if (account.length() != 11 || !TextUtils.isDigitsOnly(account)) {
                    Toast.makeText(RegisterAndBindActivity.this, R.string.wrong_phone_tip, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(pwd)) {
                    Toast.makeText(RegisterAndBindActivity.this, R.string.null_password, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(etIdentifyCode.getText())) {
                    Toast.makeText(RegisterAndBindActivity.this, R.string.null_code, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Auth type mapping: WEIXIN gives 1, QQ gives 2, and any other platform keeps 0.
                SHARE_MEDIA shareMedia = (SHARE_MEDIA) getIntent().getSerializableExtra(PARAM_SHARE_MEDIA);

                int authType = 0;
                if (shareMedia.equals(SHARE_MEDIA.WEIXIN)) {
                    authType = 1;
                } else if (shareMedia.equals(SHARE_MEDIA.QQ)) {
                    authType = 2;
                }
                final int finalAuthType = authType;
                final String uid = getIntent().getStringExtra(PARAM_UID);
                final String accessToken = getIntent().getStringExtra(PARAM_ACCESS_TOKEN);
                final String wechatOpenId = getIntent().getStringExtra(PARAM_WECHAT_OPENID);
                // 注册
                new ApiInvocationTask<Void, Void>(RegisterAndBindActivity.this) {

                    @Override
                    protected Void doInBackgroundInternal(Void... params) {
                        // The invitation code is passed as the field's text, so an empty field
                        // sends an empty string. The platform fields come from the final copies
                        // taken at click time.
                        AndroidApplication.getApplication().getService(AccountService.class).register(account, pwd,
                                etIdentifyCode.getText().toString(), etInviteCode.getText().toString(), finalAuthType, uid, accessToken, wechatOpenId);
                        return null;
                    }

                    @Override
                    protected void onPostExecuteInternal(Void aVoid) {
                        super.onPostExecuteInternal(aVoid);
                        Toast.makeText(RegisterAndBindActivity.this, R.string.register_ok, Toast.LENGTH_SHORT).show();
                        // RESULT_OK is set as soon as register succeeds, before the login task
                        // runs.
                        setResult(RESULT_OK);
                        new ApiInvocationTask<String, Void>(RegisterAndBindActivity.this) {

                            @Override
                            protected Void doInBackgroundInternal(String... params) {
                                // Uses the account and password captured at click time, which is
                                // why execute is called with no parameters.
                                AndroidApplication.getApplication().getService(AccountService.class).login(account, pwd, null, null, null, null);
                                return null;
                            }

                            @Override
                            protected void onPostExecuteInternal(Void result) {
                                Intent intent = new Intent(RegisterAndBindActivity.this, Main2Activity.class);
                                // If Main2Activity is already in the task, CLEAR_TOP finishes the
                                // activities above it and brings it to the front.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        }.disableLoadingView(false)
                                .execute();
                    }

                    @Override
                    protected void onInvocationFailed(String status, String message) {
                        // On failure the server message is shown, no result is set, and the user
                        // stays on this screen to retry.
                        super.onInvocationFailed(status, message);
                        Toast.makeText(RegisterAndBindActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                }.execute();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // 离开页面时停止倒计时
        handler.removeMessages(0);
        super.onDestroy();
    }
}
