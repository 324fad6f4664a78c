/*
 * Lets a user reset a password with an SMS code. The get-code button checks the phone and calls
 * issueAuthCode. The finish button checks the phone, the code and both password fields, then calls
 * changePassword and closes on success. Both calls run in Task, which shows the server's message
 * on failure. All validation happens on the UI thread before a task starts, so an invalid form
 * never reaches the server.
 */
package com.prisavel.app.car.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.prisavel.app.car.R;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.task.ApiInvocationTask;

/**
 * Resets the password by SMS code, with the checks and messages of registration.
 */
public class ResetPwdActivity extends HeaderActivity {
    private EditText user;
    private EditText code;
    private EditText newPassword;
    private EditText newPasswordTwo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pwd);
        setTitle(R.string.title_reset_pwd);
        user = (EditText) findViewById(R.id.user_info);
        code = (EditText) findViewById(R.id.code);
        newPassword = (EditText) findViewById(R.id.new_password);
        newPasswordTwo = (EditText) findViewById(R.id.new_pass_two);
        findViewById(R.id.get_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time, and the finish button reads the field again, so the number
                // used for the code and the number used for the reset can differ.
                final String phone = user.getText().toString();
                if (checkPhone(phone)) {
                    new Task() {
                        @Override
                        protected Void doInBackgroundInternal(Void... params) {
                            AndroidApplication.getApplication().getService(AccountService.class).issueAuthCode(phone, 1);
                            return null;
                        }

                        @Override
                        protected void onPostExecuteInternal(Void aVoid) {
                            super.onPostExecuteInternal(aVoid);
                            Toast.makeText(ResetPwdActivity.this, R.string.code_ok, Toast.LENGTH_SHORT).show();
                        }
                    }.execute();
                }
            }
        });
        findViewById(R.id.finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String phone = user.getText().toString();
                final String codeStr = code.getText().toString();
                final String pwd = newPassword.getText().toString();
                // checkPhone shows its own toast, so returning is all that is needed here.
                if (!checkPhone(phone)) {
                    return;
                }
                // The checks run in order and stop at the first failure, so only one toast shows.
                // For example, an empty code with mismatched passwords shows only null_code.
                if (TextUtils.isEmpty(codeStr)) {
                    Toast.makeText(ResetPwdActivity.this, R.string.null_code, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(pwd) || TextUtils.isEmpty(newPasswordTwo.getText())) {
                    Toast.makeText(ResetPwdActivity.this, R.string.null_password, Toast.LENGTH_SHORT).show();
                } else if (!pwd.equals(newPasswordTwo.getText().toString())) {
                    Toast.makeText(ResetPwdActivity.this, R.string.disaccord_password, Toast.LENGTH_SHORT).show();
                } else if (pwd.length() < 6) {
                    // Length is checked only after the two entries match. "12345"/"12345" gets
                    // wrong_password_tip, while "12345"/"1234" gets disaccord_password.
                    Toast.makeText(ResetPwdActivity.this, R.string.wrong_password_tip, Toast.LENGTH_SHORT).show();
                } else {
                    new Task() {
                        @Override
                        protected Void doInBackgroundInternal(Void... params) {
                            AndroidApplication.getApplication().getService(AccountService.class).changePassword(phone, pwd, codeStr);
                            return null;
                        }

                        @Override
                        protected void onPostExecuteInternal(Void aVoid) {
                            super.onPostExecuteInternal(aVoid);
                            Toast.makeText(ResetPwdActivity.this, R.string.reset_pwd_ok, Toast.LENGTH_SHORT).show();
                            // finish runs only on success; on failure the form stays filled for
                            // another try.
                            finish();
                        }
                    }.execute();
                }
            }
        });
    }

    private boolean checkPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, R.string.null_phone_num, Toast.LENGTH_SHORT).show();
            return false;
        } else if (phone.length() != 11 || !TextUtils.isDigitsOnly(phone)) {
            // Both an empty string and a wrong shape end here with false. "12345678901" passes,
            // but "1234567890" (10 digits) and "1234567890a" fail.
            Toast.makeText(this, R.string.wrong_phone_tip, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /** Shows the server's message when the call fails. */
    private abstract class Task extends ApiInvocationTask<Void, Void> {
        /**
         * Every task is bound to this activity as its context.
         */
        Task() {
            super(ResetPwdActivity.this);
        }

        @Override
        protected void onInvocationFailed(String status, String message) {
            super.onInvocationFailed(status, message);
            Toast.makeText(ResetPwdActivity.this, message, Toast.LENGTH_SHORT).show();
        }
    }
}
