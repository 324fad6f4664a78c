/*
 * The form is filled from intent extras: mileages are ints, dates are strings, and deviceId and
 * plateNum identify the car. Save checks that total mileage and purchase date are present, builds
 * a Car from the form and those two extras, and sends it through CarManageService.updateCar in a
 * background task. Only a successful update closes the screen.
 */
package com.prisavel.app.car.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.prisavel.app.car.R;
import com.prisavel.app.car.entity.Car;
import com.prisavel.app.car.entity.ValueText;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.CarManageService;
import com.prisavel.app.car.task.ApiInvocationTask;

/**
 * Corrects a car's maintenance baseline: total mileage, mileage and date of the last maintenance,
 * purchase date. Saving returns RESULT_OK; with needStartEx the maintenance screen opens afterwards.
 */
public class AdjustMaintenanceActivity extends HeaderActivity {

    private EditText totalMileage;
    private EditText maintainedMileage;
    private EditText lastTime;
    private EditText buyTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adjust_maintenance);
        setTitle(R.string.adjust_maintenance_title);
        final Intent it = getIntent();
        totalMileage = (EditText) findViewById(R.id.total_mileage);
        maintainedMileage = (EditText) findViewById(R.id.maintained_mileage);
        lastTime = (EditText) findViewById(R.id.last_maintenance_time);
        buyTime = (EditText) findViewById(R.id.buy_car_time);
        // Both mileage fields are filled only when totalMileage was passed. Without it they stay
        // empty instead of showing 0, and maintainedMileage is not read on its own.
        if (it.hasExtra("totalMileage")) {
            totalMileage.setText(String.valueOf(it.getIntExtra("totalMileage", 0)));
            maintainedMileage.setText(String.valueOf(it.getIntExtra("maintainedMileage", 0)));
        }
        lastTime.setText(it.getStringExtra("lastMaintenanceTime"));
        buyTime.setText(it.getStringExtra("buyCarTime"));
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only total mileage and purchase date are required. The last-maintenance date may
                // stay empty, and the maintained mileage falls back to 0.
                if (TextUtils.isEmpty(totalMileage.getText()) || TextUtils.isEmpty(buyTime.getText())) {
                    Toast.makeText(AdjustMaintenanceActivity.this, R.string.adjust_input_tip, Toast.LENGTH_SHORT).show();
                    return;
                }
                final Car car = new Car();
                car.setDeviceNum(it.getStringExtra("deviceId"));
                car.setWholeBrand(it.getStringExtra("plateNum"));
                car.setType(new ValueText());
                car.setTotalMileage(Integer.parseInt(totalMileage.getText().toString()));
                // An empty field sends 0; for example, "" gives 0 and "15000" gives 15000.
                car.setLastbyMileage(TextUtils.isEmpty(maintainedMileage.getText()) ? 0
                        : Integer.parseInt(maintainedMileage.getText().toString()));
                car.setLastbyTime(lastTime.getText().toString());
                car.setBuyTime(buyTime.getText().toString());
                save(car, it.getBooleanExtra("needStartEx", false));
            }
        });
    }

    private void save(final Car car, final boolean needStartEx) {
        new ApiInvocationTask<Void, Car>(this) {
            @Override
            protected Car doInBackgroundInternal(Void... params) {
                AndroidApplication app = AndroidApplication.getApplication();
                return app.getService(CarManageService.class)
                        .updateCar(app.getService(AccountService.class).getAccountNumSmartly(), car);
            }

            @Override
            protected void onPostExecuteInternal(Car result) {
                super.onPostExecuteInternal(result);
                setResult(RESULT_OK);
                // The maintenance screen gets the same device id and plate that were saved. It is
                // started before finish, so it takes this screen's place.
                if (needStartEx) {
                    startActivity(new Intent(AdjustMaintenanceActivity.this, CarMaintenanceExActivity.class)
                            .putExtra(CarMaintenanceExActivity.EXTRA_LOCATING_DEV_ID, car.getDeviceNum())
                            .putExtra(CarMaintenanceExActivity.EXTRA_PLATE_NUM, car.getWholeBrand()));
                }
                finish();
            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                super.onInvocationFailed(status, message);
                // The screen stays open with the typed values, so the user can correct them and
                // save again.
                Toast.makeText(AdjustMaintenanceActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }
}
