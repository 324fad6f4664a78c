/*
 * Requests the lock status from a linked OBD terminal and shows it in a list, with an unlock by
 * super password. onCreate injects obdService, shows a loading view, registers with
 * ObdStatusRemind and starts the require runnable. Each run sends a DtuUploadLockStatusResp and
 * reposts itself until onLockStatus sets answered or the tries run out. The reply is moved onto
 * the UI thread before any view is touched. Leaving by back or the header button stops the OBD
 * server service and calls setAutoReport before finishing.
 */
package com.prisavel.app.car.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.prisavel.app.car.R;
import com.prisavel.app.car.adapter.ObdStatusAdapter;
import com.prisavel.app.car.obd.ObdService;
import com.prisavel.app.car.obd.ObdStatusRemind;
import com.prisavel.app.car.util.Resolve;
import com.prisavel.app.car.util.ServiceUtil;
import com.prisavel.app.car.view.LoadingView;
import com.skylink.dtu.handler.DtuReportDeviceInfoHandler;
import com.skylink.dtu.message.DtuSuperPasswordUnlock;
import com.skylink.dtu.message.DtuUploadLockStatus;
import com.skylink.dtu.message.DtuUploadLockStatusResp;

/**
 * The lock status of the linked terminal; its second row unlocks it with the super password. Asks
 * every second until the terminal answers, 20 times at most.
 */
public class ObdLockStatusActivity extends HeaderActivity implements ObdStatusRemind.LockStatusListener {
    /**
     * Filled by ServiceUtil.resolve in onCreate and null before that call.
     */
    @Resolve private ObdService obdService;
    private ListView listView;
    private String terminalName;
    private final Handler handler = new Handler();
    /**
     * Read and written only on the main thread: in require, posted through a handler created with
     * the activity, and inside onLockStatus's runOnUiThread block.
     */
    private boolean answered;
    /**
     * Requests left to send; it only counts down and is never reset.
     */
    private int tries = 20;

    private final Runnable require = new Runnable() {
        @Override
        public void run() {
            if (answered) {
                return;
            }
            // The decrement is a post-decrement. The first run sees 20 and sends, and the
            // twentieth send happens when tries is 1. The twenty-first run sees 0, shows the
            // timeout toast and stops reposting.
            if (tries-- > 0) {
                obdService.sendObdMessageBySession(new DtuUploadLockStatusResp());
                handler.postDelayed(this, 1000L);
            } else {
                Toast.makeText(ObdLockStatusActivity.this, R.string.obd_request_timeout, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_obd_location_status);
        ServiceUtil.getInstance(this).resolve(this);
        terminalName = getIntent().getStringExtra(ObdLocationStatusActivity.PARAM_TERMINAL_NAME);
        setTitle(R.string.title_obd_lock_status);
        listView = (ListView) findViewById(R.id.list_view);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the item at position 2 opens the password dialog; every other row does
                // nothing.
                if (position == 2) {
                    askSuperPassword();
                }
            }
        });
        // The callback is set statically on LoadingView, and it stops the OBD server service when
        // the loading view reports onDestory. onDestroy removes it again.
        LoadingView.setOndestoryCallback(new LoadingView.OnDestory() {
            @Override
            public void onDestory() {
                obdService.stopObdServerService();
            }
        });
        LoadingView.showWithBackKeyDown(this);
        ObdStatusRemind.getInstance().registeredLockStatusListener(this);
        // Posted rather than called directly, so the first request goes out after onCreate
        // returns.
        handler.post(require);
    }

    private void askSuperPassword() {
        final EditText password = new EditText(this);
        password.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        new AlertDialog.Builder(this).setTitle(R.string.obd_super_password).setView(password)
                .setPositiveButton(R.string.obd_unlock, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DtuSuperPasswordUnlock unlock = new DtuSuperPasswordUnlock();
                        unlock.setPassword(password.getText().toString());
                        obdService.sendObdMessageBySession(unlock);
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    @Override
    public void onLockStatus(final DtuUploadLockStatus status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Setting answered ends the require loop at its next run, even if a post is still
                // pending.
                answered = true;
                LoadingView.dimiss();
                // A new adapter is built for each status, so a later status replaces the rows.
                listView.setAdapter(new ObdStatusAdapter(terminalName, status));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending request so the runnable does not run against a destroyed activity.
        handler.removeCallbacks(require);
        // Clears the static callback so a later loading view does not stop the service on this
        // screen's behalf.
        LoadingView.removeOnDestoryCallback();
        ObdStatusRemind.getInstance().unregisteredLockStatusListener(this);
    }

    @Override
    protected void onGoBackClicked(View v) {
        resetFinish();
    }

    @Override
    public void onBackPressed() {
        resetFinish();
    }

    /**
     * Both back paths end here. The request loop is cancelled before the service is stopped, so no
     * further request is sent.
     */
    private void resetFinish() {
        Toast.makeText(this, R.string.obd_disconnect, Toast.LENGTH_SHORT).show();
        handler.removeCallbacks(require);
        obdService.stopObdServerService();
        DtuReportDeviceInfoHandler.setAutoReport();
        finish();
    }
}
