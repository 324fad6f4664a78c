/*
 * Shows the details of one bind request passed in as a parcelable extra, then sends the owner's
 * decision through CarManageService.handleBindApply off the main thread. Both buttons share one
 * click handler. Only success closes the screen and returns the same apply object to the caller; a
 * failure leaves the screen open for another try.
 */
package com.prisavel.app.car.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.R;
import com.prisavel.app.car.entity.BindApply;
import com.prisavel.app.car.service.CarManageService;
import com.prisavel.app.car.task.ApiInvocationTask;

/**
 * Another user's request to bind one of my devices (extra_apply): agree or refuse it, then hand the
 * apply back with RESULT_OK.
 */
public class HandleApplyActivity extends HeaderActivity implements View.OnClickListener {

    /**
     * Read from the extra_apply extra in onCreate; the same object is sent to the server and
     * returned in the result.
     */
    private BindApply apply;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_handle_apply);
        setTitle(R.string.title_handle_apply);
        apply = getIntent().getParcelableExtra("extra_apply");
        ((TextView) findViewById(R.id.apply_info)).setText(getString(R.string.apply_info_format, apply.getCUserId(),
                apply.getCCnm(), apply.getCNickName(), apply.getCLcnNo(), apply.getNBindCount()));
        findViewById(R.id.btn_agree).setOnClickListener(this);
        findViewById(R.id.btn_refuse).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any click that is not on the agree button counts as a refusal.
        final boolean agree = v.getId() == R.id.btn_agree;
        new ApiInvocationTask<Void, Void>(this) {

            @Override
            protected Void doInBackgroundInternal(Void... params) {
                ((AndroidApplication) getApplication()).getService(CarManageService.class).handleBindApply(apply, agree);
                return null;
            }

            @Override
            protected void onPostExecuteInternal(Void result) {
                super.onPostExecuteInternal(result);
                Toast.makeText(getApplicationContext(), agree ? R.string.apply_agreed : R.string.apply_refused,
                        Toast.LENGTH_SHORT).show();
                // The caller gets the apply back under the same extra_apply key it was sent with.
                setResult(RESULT_OK, new Intent().putExtra("extra_apply", apply));
                finish();
            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                super.onInvocationFailed(status, message);
                // The server message is placed into a formatted string, and the screen stays open
                // so either button can be pressed again.
                Toast.makeText(HandleApplyActivity.this, getString(R.string.handle_apply_error_format, message),
                        Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }
}
