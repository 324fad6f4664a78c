/*
 * Reads a plate number, sends it to DataService.checkFake on a background task, and shows the
 * answer in the result view. The click listener checks the input first. The task's success and
 * failure callbacks both write to the same TextView, so each check replaces whatever the previous
 * one showed.
 */
package com.prisavel.app.car.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.R;
import com.prisavel.app.car.service.DataService;
import com.prisavel.app.car.task.ApiInvocationTask;

import java.util.List;

/**
 * Authenticity check: the lines the server answers for a plate number, or its message.
 */
public class CheckFakeActivity extends HeaderActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_fake);
        setTitle(R.string.title_check_fake);
        final DataService dataService = ((AndroidApplication) getApplication()).getService(DataService.class);
        final EditText plate = (EditText) findViewById(R.id.fake_plate);
        final TextView result = (TextView) findViewById(R.id.fake_result);
        findViewById(R.id.fake_check).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed so that a plate of only spaces counts as empty and surrounding spaces
                // never reach the server.
                String plateNumber = plate.getText().toString().trim();
                // An empty plate only shows the hint as a toast, and no request is made.
                if (TextUtils.isEmpty(plateNumber)) {
                    Toast.makeText(CheckFakeActivity.this, R.string.hint_plate_number, Toast.LENGTH_SHORT).show();
                    return;
                }
                new ApiInvocationTask<String, List<String>>(CheckFakeActivity.this) {
                    @Override
                    protected List<String> doInBackgroundInternal(String... params) {
                        // params[0] is the plateNumber passed to execute below.
                        return dataService.checkFake(params[0]);
                    }

                    @Override
                    protected void onPostExecuteInternal(List<String> lines) {
                        super.onPostExecuteInternal(lines);
                        // Each server line becomes one text line, so ["a", "b"] shows as two
                        // lines; an empty list clears the field.
                        result.setText(TextUtils.join("\n", lines));
                    }

                    @Override
                    protected void onInvocationFailed(String status, String message) {
                        super.onInvocationFailed(status, message);
                        // The failure message takes the result's place, so an earlier answer does
                        // not stay on screen.
                        result.setText(message);
                    }
                }.execute(plateNumber);
            }
        });
    }
}
