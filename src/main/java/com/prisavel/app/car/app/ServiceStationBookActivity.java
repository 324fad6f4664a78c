/*
 * Collects a booking in one Calendar and a few views, then sends it as five strings. The screen
 * starts on tomorrow at 09:00 and loads the user's bound cars into a spinner in the background.
 * The date and time pickers rewrite the same Calendar and refresh both labels each time.
 * Submitting formats that Calendar and reads the current spinner and note values. On success this
 * screen is replaced by the bookings list; on failure only the returned message is shown and the
 * form stays as it is.
 */
package com.prisavel.app.car.app;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.prisavel.app.car.R;
import com.prisavel.app.car.entity.Car;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.CarManageService;
import com.prisavel.app.car.service.OrderService;
import com.prisavel.app.car.task.ApiInvocationTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Books the station named in the extras (code, name, phone, distance; bookType "repair" books a
 * repair, else maintenance) for a date, time, one of the user's cars and a note, then shows the
 * bookings.
 */
public class ServiceStationBookActivity extends HeaderActivity implements View.OnClickListener {

    /**
     * The single booking time shared by both pickers, the labels and the submit step. Each picker
     * changes only its own fields, so the date and the time can be set in either order.
     */
    private final Calendar when = Calendar.getInstance();
    private TextView dateText, timeText;
    private Spinner carSpinner;
    /**
     * Decided once from the bookType extra; it picks both the title and the type string sent with
     * the booking.
     */
    private boolean repair;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station_book);
        repair = "repair".equals(getIntent().getStringExtra("bookType"));
        setTitle(repair ? R.string.station_repair : R.string.station_book);
        ((TextView) findViewById(R.id.book_station)).setText(getIntent().getStringExtra("name"));
        ((TextView) findViewById(R.id.book_distance)).setText(getIntent().getStringExtra("distance"));
        ((TextView) findViewById(R.id.book_phone)).setText(getIntent().getStringExtra("phone"));
        dateText = (TextView) findViewById(R.id.book_date);
        timeText = (TextView) findViewById(R.id.book_time);
        carSpinner = (Spinner) findViewById(R.id.book_car);
        dateText.setOnClickListener(this);
        timeText.setOnClickListener(this);
        findViewById(R.id.book_submit).setOnClickListener(this);
        // The default is one day ahead at 09:00. Seconds and milliseconds keep their values from
        // creation time, which has no effect because the sent format stops at minutes.
        when.add(Calendar.DAY_OF_MONTH, 1);
        when.set(Calendar.HOUR_OF_DAY, 9);
        when.set(Calendar.MINUTE, 0);
        showWhen();

        final AndroidApplication aa = (AndroidApplication) getApplication();
        new ApiInvocationTask<Void, List<Car>>(this) {
            @Override
            protected List<Car> doInBackgroundInternal(Void... params) {
                // Cars are looked up by the current user's account number, so the account service
                // must already have a signed-in user.
                return aa.getService(CarManageService.class).getBindCar(
                        aa.getService(AccountService.class).currentUser().getAccountNum());
            }

            @Override
            protected void onPostExecuteInternal(List<Car> cars) {
                super.onPostExecuteInternal(cars);
                List<String> plates = new ArrayList<String>();
                // Each car is shown by its getWholeBrand text, and that same text is what the
                // booking later sends as the car.
                for (Car car : cars) {
                    plates.add(car.getWholeBrand());
                }
                carSpinner.setAdapter(new ArrayAdapter<String>(ServiceStationBookActivity.this,
                        android.R.layout.simple_spinner_dropdown_item, plates));
            }
        }.execute();
    }

    private void showWhen() {
        dateText.setText(getString(R.string.book_date_format, when));
        timeText.setText(getString(R.string.book_time_format, when));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.book_date:
            new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    // Only year, month and day change, so a time chosen earlier is kept. The month
                    // is zero-based on both sides, because the picker was opened with
                    // Calendar.MONTH.
                    when.set(year, month, day);
                    showWhen();
                }
            }, when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH)).show();
            break;
        case R.id.book_time:
            // The final true opens the picker in 24-hour form, which matches the HOUR_OF_DAY field
            // used to store the hour.
            new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hour, int minute) {
                    when.set(Calendar.HOUR_OF_DAY, hour);
                    when.set(Calendar.MINUTE, minute);
                    showWhen();
                }
            }, when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE), true).show();
            break;
        case R.id.book_submit:
            final OrderService orderService = ((AndroidApplication) getApplication()).getService(OrderService.class);
            // execute passes its five arguments in order, and doInBackgroundInternal forwards them
            // unchanged as params[0] to params[4]. They are the station code, "repair" or
            // "maintain", the time as yyyy-MM-dd HH:mm, the selected car text and the note. The
            // car value is null when the spinner has no items yet.
            new ApiInvocationTask<String, Void>(this) {
                @Override
                protected Void doInBackgroundInternal(String... params) {
                    orderService.bookStation(params[0], params[1], params[2], params[3], params[4]);
                    return null;
                }

                @Override
                protected void onPostExecuteInternal(Void result) {
                    super.onPostExecuteInternal(result);
                    Toast.makeText(ServiceStationBookActivity.this, R.string.book_ok, Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(ServiceStationBookActivity.this, MyBookActivity.class));
                    // The bookings screen is started before this one finishes, so pressing back
                    // from it skips the finished form.
                    finish();
                }

                @Override
                protected void onInvocationFailed(String status, String message) {
                    super.onInvocationFailed(status, message);
                    // The toast shows the message the failure reports. The form stays open with
                    // its values, so the user can correct them and submit again.
                    Toast.makeText(ServiceStationBookActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }.execute(getIntent().getStringExtra("code"), repair ? "repair" : "maintain",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(when.getTime()),
                    (String) carSpinner.getSelectedItem(),
                    ((EditText) findViewById(R.id.book_note)).getText().toString());
            break;
        }
    }
}
