/*
 * onCreate loads the car-type and car-length lists in a background task, then fills both spinners
 * from them in list order. onClick checks the form, builds a Car, and sends a background task that
 * first asks the server whether this account may bind the device. If allowed, the task binds the
 * device, saves the car details and reloads the bound cars; otherwise it only sends a bind
 * request. Either way a success toast closes the screen, and a failure leaves the form open with
 * the message.
 */
package com.prisavel.app.car.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.R;
import com.prisavel.app.car.api.CheckBindResult;
import com.prisavel.app.car.entity.Car;
import com.prisavel.app.car.entity.CarLengthInfo;
import com.prisavel.app.car.entity.CarTypeInfo;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.CarManageService;
import com.prisavel.app.car.service.DataService;
import com.prisavel.app.car.task.ApiInvocationTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Binding a terminal to a car: a free terminal is bound to the user with the car's plate, type and
 * length; one that already has an owner gets a bind request to that owner.
 */
public class BindDeviceActivity extends HeaderActivity implements View.OnClickListener {

    private EditText deviceCode;
    private EditText devicePassword;
    private EditText plate;
    private Spinner carType;
    private Spinner carLength;
    /**
     * Spinner positions index these lists directly, because each adapter is built from them in the
     * same order.
     */
    private List<CarTypeInfo> types;
    private List<CarLengthInfo> lengths;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_device);
        setTitle(R.string.title_bind_device);
        deviceCode = (EditText) findViewById(R.id.device_code);
        devicePassword = (EditText) findViewById(R.id.device_password);
        plate = (EditText) findViewById(R.id.plate);
        carType = (Spinner) findViewById(R.id.car_type);
        carLength = (Spinner) findViewById(R.id.car_length);
        findViewById(R.id.btn_bind).setOnClickListener(this);
        // types and lengths stay null until this task finishes, and onClick reads them.
        new ApiInvocationTask<Void, Void>(this) {

            @Override
            protected Void doInBackgroundInternal(Void... params) {
                DataService data = ((AndroidApplication) getApplication()).getService(DataService.class);
                types = data.getCarTypeInfos();
                lengths = data.getCarLengthInfos();
                return null;
            }

            @Override
            protected void onPostExecuteInternal(Void result) {
                super.onPostExecuteInternal(result);
                List<String> texts = new ArrayList<String>();
                for (CarTypeInfo t : types) {
                    texts.add(t.getText());
                }
                carType.setAdapter(new ArrayAdapter<String>(BindDeviceActivity.this, android.R.layout.simple_spinner_item, texts));
                texts = new ArrayList<String>();
                for (CarLengthInfo l : lengths) {
                    texts.add(l.getText());
                }
                carLength.setAdapter(new ArrayAdapter<String>(BindDeviceActivity.this, android.R.layout.simple_spinner_item, texts));
            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                super.onInvocationFailed(status, message);
                Toast.makeText(BindDeviceActivity.this, getString(R.string.get_car_options_error_format, message),
                        Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

    @Override
    public void onClick(View v) {
        final Car car = new Car();
        // Device code and plate are trimmed; the password is kept exactly as typed.
        car.setDeviceNum(deviceCode.getText().toString().trim());
        car.setDevicePassword(devicePassword.getText().toString());
        car.setWholeBrand(plate.getText().toString().trim());
        if (TextUtils.isEmpty(car.getDeviceNum())) {
            Toast.makeText(this, R.string.null_device_code, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!car.getWholeBrand().matches(Const.PLATE_PATTERN)) {
            Toast.makeText(this, R.string.wrong_plate, Toast.LENGTH_SHORT).show();
            return;
        }
        // Position -1 means nothing is selected, for example when the type list came back empty.
        if (carType.getSelectedItemPosition() < 0) {
            Toast.makeText(this, R.string.null_car_type, Toast.LENGTH_SHORT).show();
            return;
        }
        car.setType(types.get(carType.getSelectedItemPosition()));
        // Length is optional: with no selection the car is sent without one.
        if (carLength.getSelectedItemPosition() >= 0) {
            car.setLength(lengths.get(carLength.getSelectedItemPosition()));
        }
        AndroidApplication app = (AndroidApplication) getApplication();
        final CarManageService cars = app.getService(CarManageService.class);
        // params[0] is the signed-in account number passed to execute below.
        new ApiInvocationTask<String, CheckBindResult>(this) {

            @Override
            protected CheckBindResult doInBackgroundInternal(String... params) {
                // isMonitor decides the branch. bindDevice runs before updateCar, and getBindCar
                // runs last, so the reloaded car list reflects both changes.
                CheckBindResult result = cars.checkBindingDevice(params[0], car.getDeviceNum(), car.getDevicePassword());
                if (result.isMonitor) {
                    cars.bindDevice(params[0], car.getDeviceNum(), car.getDevicePassword());
                    cars.updateCar(params[0], car);
                    cars.getBindCar(params[0]);
                } else {
                    // Only the device code and password go out here. The plate, type and length
                    // entered on the form are not sent.
                    cars.applyBindDevice(params[0], car.getDeviceNum(), car.getDevicePassword());
                }
                return result;
            }

            @Override
            protected void onPostExecuteInternal(CheckBindResult result) {
                super.onPostExecuteInternal(result);
                // The application context is used because the activity finishes right after this
                // call. A successful request shows the server's message inside the format string.
                Toast.makeText(getApplicationContext(), result.isMonitor ? getString(R.string.bind_device_success)
                        : getString(R.string.apply_bind_sent_format, result.message), Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                super.onInvocationFailed(status, message);
                Toast.makeText(BindDeviceActivity.this, getString(R.string.bind_device_error_format, message),
                        Toast.LENGTH_SHORT).show();
            }
        }.execute(app.getService(AccountService.class).currentUser().getAccountNum());
    }
}
