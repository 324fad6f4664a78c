/*
 * onCreate takes the plate as the title and the device id from extras. One background task then
 * loads, in order, the car info, the type and length lists and the device's users, and showInfo
 * puts them on the form. Save and unbind each run their own background task. The four fields they
 * read are filled only by the loading task.
 */
package com.prisavel.app.car.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.R;
import com.prisavel.app.car.adapter.CarUserInfoAdapter;
import com.prisavel.app.car.entity.CarInfo;
import com.prisavel.app.car.entity.CarLengthInfo;
import com.prisavel.app.car.entity.CarTypeInfo;
import com.prisavel.app.car.entity.CarUserInfo;
import com.prisavel.app.car.entity.SubmitCarInfo;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.CarManageService;
import com.prisavel.app.car.service.DataService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.view.UnBindView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The owner's view of one car: its details, edited and saved, and the users of its device. The
 * result is RESULT_OK once something changed.
 */
public class CarDetailsActivity extends HeaderActivity {

    private CarManageService carManageService;
    /**
     * Account number of the signed-in user, read once in onCreate and used by every call that
     * follows.
     */
    private String account;
    private String devId;
    private CarInfo info;
    private List<CarTypeInfo> types;
    private List<CarLengthInfo> lengths;
    private List<CarUserInfo> users;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_details);
        setTitle(getIntent().getStringExtra("plateNumber"));
        // Device id under the extra key "vehicle.tracking.devid". It identifies the car for
        // loading, saving and unbinding.
        devId = getIntent().getStringExtra("vehicle.tracking.devid");
        carManageService = AndroidApplication.getApplication().getService(CarManageService.class);
        account = AndroidApplication.getApplication().getService(AccountService.class).getAccountNumSmartly();
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.unbind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UnBindView.unBind(CarDetailsActivity.this, new UnBindView.OnUnBindListener() {
                    @Override
                    public void onConfirm() {
                        unbindMyself();
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onBack() {
                    }
                });
            }
        });
        new ApiInvocationTask<Void, Void>(this) {
            @Override
            protected Void doInBackgroundInternal(Void... params) {
                DataService dataService = AndroidApplication.getApplication().getService(DataService.class);
                info = carManageService.getCarInfo(account, devId);
                types = dataService.getCarTypeInfos();
                lengths = dataService.getCarLengthInfos();
                // Users of the device. The second argument is passed as null.
                users = carManageService.getCarUserInfo(devId, null);
                return null;
            }

            @Override
            protected void onPostExecuteInternal(Void v) {
                super.onPostExecuteInternal(v);
                showInfo();
            }
        }.execute();
    }

    private void showInfo() {
        ((EditText) findViewById(R.id.car_plate)).setText(info.getCLcnNo());
        ((EditText) findViewById(R.id.car_weight)).setText(String.valueOf(info.getNWeight()));
        ((EditText) findViewById(R.id.car_remark)).setText(info.getCRmk());
        // Selection falls back to position 0 when no list value matches the car's. When several
        // match, the last one wins; for example, values A, B, C with car type B give typeSelected
        // 1.
        int typeSelected = 0, lengthSelected = 0;
        List<String> typeTexts = new ArrayList<String>();
        for (CarTypeInfo t : types) {
            typeTexts.add(t.getText());
            if (t.getValue().equals(info.getCType().getValue())) {
                typeSelected = typeTexts.size() - 1;
            }
        }
        List<String> lengthTexts = new ArrayList<String>();
        for (CarLengthInfo l : lengths) {
            lengthTexts.add(l.getText());
            if (l.getValue().equals(info.getCLength().getValue())) {
                lengthSelected = lengthTexts.size() - 1;
            }
        }
        Spinner type = (Spinner) findViewById(R.id.car_type);
        type.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, typeTexts));
        type.setSelection(typeSelected);
        Spinner length = (Spinner) findViewById(R.id.car_length);
        length.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, lengthTexts));
        length.setSelection(lengthSelected);
        LinearLayout usersLayout = (LinearLayout) findViewById(R.id.users_layout);
        ((ListView) findViewById(R.id.users)).setAdapter(new CarUserInfoAdapter(this, users, devId, usersLayout));
    }

    private void save() {
        // The plate is trimmed and upper-cased before the pattern check and the save, so " ab12 "
        // becomes "AB12". Locale.US keeps the case mapping the same on every device language.
        String plate = ((EditText) findViewById(R.id.car_plate)).getText().toString().trim().toUpperCase(Locale.US);
        if (!plate.matches(Const.PLATE_PATTERN)) {
            Toast.makeText(this, R.string.wrong_plate, Toast.LENGTH_SHORT).show();
            return;
        }
        String weight = ((EditText) findViewById(R.id.car_weight)).getText().toString().trim();
        final SubmitCarInfo submit = new SubmitCarInfo();
        submit.setCUserId(account);
        submit.setCDevCde(devId);
        submit.setCLcnNo(plate);
        // The spinner position indexes the list loaded in onCreate, and the list item's value is
        // submitted rather than its display text.
        submit.setCType(types.get(((Spinner) findViewById(R.id.car_type)).getSelectedItemPosition()).getValue());
        submit.setCLength(lengths.get(((Spinner) findViewById(R.id.car_length)).getSelectedItemPosition()).getValue());
        // Empty weight sends 0 and "12.5" sends 12.5. Text that is not a number shows a toast and
        // stops before any request is made.
        try {
            submit.setNWeight(TextUtils.isEmpty(weight) ? 0 : Float.parseFloat(weight));
        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.wrong_weight, Toast.LENGTH_SHORT).show();
            return;
        }
        submit.setCRmk(((EditText) findViewById(R.id.car_remark)).getText().toString());
        new ApiInvocationTask<Void, Void>(this) {
            @Override
            protected Void doInBackgroundInternal(Void... params) {
                carManageService.save(submit);
                return null;
            }

            @Override
            protected void onPostExecuteInternal(Void v) {
                super.onPostExecuteInternal(v);
                Toast.makeText(CarDetailsActivity.this, R.string.car_info_saved, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            }
        }.execute();
    }

    private void unbindMyself() {
        new ApiInvocationTask<Void, Void>(this) {
            @Override
            protected Void doInBackgroundInternal(Void... params) {
                // getBindCar runs after unbindCar, so the account's car list is reloaded without
                // this device.
                carManageService.unbindCar(account, devId);
                carManageService.getBindCar(account);
                return null;
            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                super.onInvocationFailed(status, message);
                Toast.makeText(CarDetailsActivity.this, getString(R.string.unbind_car_error_format, message),
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onPostExecuteInternal(Void v) {
                super.onPostExecuteInternal(v);
                Toast.makeText(CarDetailsActivity.this, R.string.unbound_ok, Toast.LENGTH_SHORT).show();
                // Unbinding also returns RESULT_OK, so the caller sees a change just as after a
                // save.
                setResult(RESULT_OK);
                finish();
            }
        }.execute();
    }
}
