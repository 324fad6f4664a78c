/*
 * Logs a customer-service agent in. onClick reads the account and password, rejects blanks and
 * calls ServiceLoginCRMService.login in a background task. On success it starts
 * LongConnectionService, opens ServiceCenterActivity and finishes, so back does not return to the
 * login form. On failure it shows the server's message.
 */
package com.prisavel.app.car.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.prisavel.app.car.R;
import com.prisavel.app.car.entity.ServiceCrm;
import com.prisavel.app.car.service.LongConnectionService;
import com.prisavel.app.car.service.ServiceLoginCRMService;
import com.prisavel.app.car.task.ApiInvocationTask;

/**
 * Login of the customer-service agent to the CRM; on success the long connection starts and the
 * agent's service centre opens.
 */
public class ServerLoginActivity extends HeaderActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_login);
        setTitle(R.string.title_server_login);
        findViewById(R.id.btn_login).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the account is trimmed; the password is sent exactly as typed, spaces included.
        final String account = ((EditText) findViewById(R.id.et_account)).getText().toString().trim();
        final String password = ((EditText) findViewById(R.id.et_password)).getText().toString();
        // An account of only spaces trims to empty and is rejected here, but a password of only
        // spaces is not empty and passes.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            Toast.makeText(this, R.string.server_login_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        new ApiInvocationTask<Void, ServiceCrm>(this) {
            @Override
            protected ServiceCrm doInBackgroundInternal(Void... params) {
                // The returned ServiceCrm is not used here; ServiceChatActivity later reads the
                // agent through getLoginService.
                return AndroidApplication.getApplication().getService(ServiceLoginCRMService.class).login(account, password);
            }

            @Override
            protected void onPostExecuteInternal(ServiceCrm result) {
                super.onPostExecuteInternal(result);
                // The long connection is started only after a successful login.
                LongConnectionService.start(ServerLoginActivity.this);
                startActivity(new Intent(ServerLoginActivity.this, ServiceCenterActivity.class));
                finish();
            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                super.onInvocationFailed(status, message);
                Toast.makeText(ServerLoginActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }
}
