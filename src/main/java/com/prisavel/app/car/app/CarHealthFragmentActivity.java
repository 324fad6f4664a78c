/*
 * Screen with two entries, a diagnosis report and a maintenance reminder. A tap on either sends a
 * user with no current account to the login screen. Otherwise it opens the target screen only when
 * CheckBindView.checkBind returns true.
 */
package com.prisavel.app.car.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.prisavel.app.car.R;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.view.CheckBindView;

public class CarHealthFragmentActivity extends FragmentActivity implements View.OnClickListener {
    private AccountService accountService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_car_health);
        // The service is looked up once, but currentUser() is asked again on every tap, so a login
        // made after this screen opened counts on the next tap.
        accountService = ((AndroidApplication) getApplication()).getService(AccountService.class);

        findViewById(R.id.dia_report).setOnClickListener(this);
        findViewById(R.id.maintenance_remind).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both cases use the same login-then-bind check and differ only in the screen they
            // open and its extras.
            case R.id.maintenance_remind:
                if (accountService.currentUser() == null) {
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    if (CheckBindView.checkBind(this, null)) {
                        startActivity(new Intent(this, CarMaintenanceActivity.class));
                    }
                }
                break;
            case R.id.dia_report:
                if (accountService.currentUser() == null) {
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    if (CheckBindView.checkBind(this, null)) {
                        Intent it = new Intent(this, DiagnoseHomeActivity.class);
                        // Only the report entry passes an extra, extra_historical_only set to
                        // true, to the diagnosis home screen.
                        it.putExtra("extra_historical_only", true);
                        startActivity(it);
                    }
                }
                break;
        }
    }

}
