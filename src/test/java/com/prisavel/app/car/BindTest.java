/*
 * Tests bind management end to end by logging in through AccountService, driving
 * BindManageActivity, BindDeviceActivity and HandleApplyActivity, and then checking the outcome
 * through CarManageService. The screens load and submit in the background and deliver results
 * through the main looper. For that reason the helpers wait, through AppRun.waitFor, on adapter
 * counts, spinner adapters and finishing flags rather than asserting at once. Results from
 * started-for-result screens are handed back by hand with receiveResult, as the system would on
 * return. setUp must call AppRun.server() first so the server data is back at the seed for each
 * test's new application.
 */
package com.prisavel.app.car;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.app.BindDeviceActivity;
import com.prisavel.app.car.app.BindManageActivity;
import com.prisavel.app.car.app.HandleApplyActivity;
import com.prisavel.app.car.app.Main2Activity;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.ApplyState;
import com.prisavel.app.car.entity.BindApply;
import com.prisavel.app.car.entity.Car;
import com.prisavel.app.car.entity.Device;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.CarManageService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Binding terminals, bind requests and bound cars against the stand-in server. Seed: 13800138000 owns
 * DTU0001 (13900139000 drives it) and DTU0002 (13700137000 asks to bind it); DTU0003 is free. Each test
 * leaves the bindings and requests as it found them.
 */
@RunWith(RobolectricTestRunner.class)
public class BindTest {

    /**
     * The owner logs in with one password and every other account with another; see login.
     */
    private static final String OWNER = "13800138000";
    private static final String OTHER = "13700137000";

    /**
     * The Robolectric application, cast to the app's own class so its services can be looked up.
     */
    private AndroidApplication app;
    private CarManageService cars;

    @Before
    public void setUp() {
        // Must come before any service call, because it resets the server data when this test's
        // application is new.
        AppRun.server();
        app = (AndroidApplication) AppRun.app();
        cars = app.getService(CarManageService.class);
    }

    private Account login(String user) {
        // OWNER gets "123456" and every other account "abc123"; the four trailing arguments are
        // passed as null.
        return app.getService(AccountService.class).login(user, OWNER.equals(user) ? "123456" : "abc123", null, null,
                null, null);
    }

    private static void waitFor(AppRun.Condition c) {
        // Allows 8 seconds; running out of time fails the test here instead of returning false.
        assertTrue(AppRun.waitFor(c, 8000));
    }

    private static ListView list(Activity a, int id, final int count) {
        final ListView list = (ListView) a.findViewById(id);
        waitFor(new AppRun.Condition() {
            public boolean holds() {
                // Waits for an exact row count, so it also waits for an expected drop, such as the
                // request list falling to 0 after a request is handled.
                return list.getAdapter().getCount() == count;
            }
        });
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean bold(View row, int id) {
        CharSequence t = ((TextView) row.findViewById(id)).getText();
        // A row counts as bold only when its text is a Spanned with at least one StyleSpan in its
        // range; plain String text is never bold.
        return t instanceof Spanned && ((Spanned) t).getSpans(0, t.length(), StyleSpan.class).length > 0;
    }

    private static void finished(final Activity a) {
        waitFor(new AppRun.Condition() {
            public boolean holds() {
                // The screens call finish only after their background submit completes, so this
                // also waits for the server's answer.
                return a.isFinishing();
            }
        });
    }

    private BindManageActivity boundTab() {
        BindManageActivity manage = Robolectric.buildActivity(BindManageActivity.class).setup().get();
        ((RadioGroup) manage.findViewById(R.id.tab)).check(R.id.bind_manage);
        assertEquals(1, ((ViewSwitcher) manage.findViewById(R.id.manage_switcher)).getDisplayedChild());
        return manage;
    }

    private static Dialog unbindDialog(ListView binds, int position) {
        // Builds a fresh row view and clicks its unbind control; the dialog it shows is read back
        // as the latest one Robolectric tracked.
        binds.getAdapter().getView(position, null, binds).findViewById(R.id.unbind).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private BindDeviceActivity bindForm(String code, String password, String plate) {
        final BindDeviceActivity form = Robolectric.buildActivity(BindDeviceActivity.class).setup().get();
        final Spinner type = (Spinner) form.findViewById(R.id.car_type);
        waitFor(new AppRun.Condition() {
            public boolean holds() {
                // The car-type spinner gets its adapter only after the types have loaded, so the
                // fields are filled after that.
                return type.getAdapter() != null;
            }
        });
        ((EditText) form.findViewById(R.id.device_code)).setText(code);
        ((EditText) form.findViewById(R.id.device_password)).setText(password);
        ((EditText) form.findViewById(R.id.plate)).setText(plate);
        // Position 1 is the type the free-terminal test later expects as "SUV".
        type.setSelection(1);
        return form;
    }

    private HandleApplyActivity handle(Intent intent, int button) {
        HandleApplyActivity handle = Robolectric.buildActivity(HandleApplyActivity.class, intent).setup().get();
        handle.findViewById(button).performClick();
        finished(handle);
        // The handle screen must end with RESULT_OK, which is what makes the manage screen reload
        // when the result is delivered.
        assertEquals(Activity.RESULT_OK, shadowOf(handle).getResultCode());
        return handle;
    }

    @Test
    public void theOwnerAgreesToARequestAndTheApplicantDrivesTheCar() {
        login(OWNER);
        BindManageActivity manage = Robolectric.buildActivity(BindManageActivity.class).setup().get();
        ListView present = list(manage, R.id.present_list, 1);
        View row = present.getAdapter().getView(0, null, present);
        assertEquals("申请人：" + OTHER, text(row, R.id.present_account));
        assertTrue("an unhandled request is bold", bold(row, R.id.brand));
        // The seed holds exactly one unhandled request addressed to the owner.
        assertEquals(1, cars.getUnhandleApplyCount(OWNER));

        // Opening the request marks it read on the server, so the unhandled count is already 0
        // before the handle screen is even built.
        present.performItemClick(row, 0, 0);
        ShadowActivity.IntentForResult open = shadowOf(manage).getNextStartedActivityForResult();
        assertEquals(HandleApplyActivity.class.getName(), open.intent.getComponent().getClassName());
        // Request code 1 is what the manage screen expects when the result comes back through
        // receiveResult below.
        assertEquals(1, open.requestCode);
        assertEquals(0, cars.getUnhandleApplyCount(OWNER));
        // The current item is kept so the wait can tell a reloaded list (a new object) from the
        // old one.
        final Object before = present.getAdapter().getItem(0);
        manage.onRefresh();
        waitFor(new AppRun.Condition() {
            public boolean holds() {
                return present.getAdapter().getItem(0) != before;
            }
        });
        assertFalse("read stays read across a refresh", bold(present.getAdapter().getView(0, null, present), R.id.brand));
        assertEquals(ApplyState.Read, cars.getBindApply(OWNER).get(0).getState());

        // Built from the captured intent, as the system would start it, so the request arrives as
        // the parcelable extra.
        HandleApplyActivity handle = Robolectric.buildActivity(HandleApplyActivity.class, open.intent).setup().get();
        String info = text(handle.getWindow().getDecorView(), R.id.apply_info);
        assertTrue(info, info.contains(OTHER) && info.contains("张丽") && info.contains("粤B67890"));
        handle.findViewById(R.id.btn_agree).performClick();
        finished(handle);
        Intent back = shadowOf(handle).getResultIntent();
        assertEquals(OTHER, ((BindApply) back.getParcelableExtra("extra_apply")).getCUserId());
        // Delivers the agree result to the manage screen; it reloads, the list falls to 0 rows and
        // the empty placeholder becomes visible.
        shadowOf(manage).receiveResult(open.intent, Activity.RESULT_OK, back);
        list(manage, R.id.present_list, 0);
        final View empty = manage.findViewById(R.id.bind_default);
        waitFor(new AppRun.Condition() {
            public boolean holds() {
                return empty.getVisibility() == View.VISIBLE;
            }
        });
        assertTrue(cars.getBindApply(OWNER).isEmpty());

        // After the request is agreed, the applicant holds DTU0002 with role value "2", and the
        // car reports two drivers.
        login(OTHER);
        List<Car> mine = cars.getBindCar(OTHER);
        assertEquals(1, mine.size());
        assertEquals("DTU0002", mine.get(0).getDeviceNum());
        assertEquals("2", mine.get(0).getRole().getValue());
        assertEquals(2, mine.get(0).getDriversNum());

        // Unbinding and asking again restores the applicant's pending request on DTU0002.
        cars.unbindCar(OTHER, "DTU0002");
        cars.applyBindDevice(OTHER, "DTU0002", "0002");
    }

    @Test
    public void askingTheOwnerOfABoundTerminalSendsARequestThatTheOwnerRefuses() {
        login(OTHER);
        // DTU0001 already has an owner, so binding turns into a request to that owner; the form
        // still finishes, with the toast below.
        BindDeviceActivity form = bindForm("DTU0001", "0001", "粤B12345");
        form.findViewById(R.id.btn_bind).performClick();
        finished(form);
        assertEquals("该设备已有车主，请向车主申请绑定，已向车主发送绑定申请", ShadowToast.getTextOfLatestToast());

        login(OWNER);
        List<BindApply> applies = cars.getBindApply(OWNER);
        assertEquals(2, applies.size());
        // The two requests come back in no fixed order, so the one for DTU0001 is picked by its
        // device code.
        BindApply asked = applies.get(applies.get(0).getCDevCde().equals("DTU0001") ? 0 : 1);
        assertEquals("DTU0001", asked.getCDevCde());
        // The screen is started with a hand-built intent that carries the request under the same
        // extra key the manage screen uses.
        handle(new Intent(app, HandleApplyActivity.class).putExtra("extra_apply", asked), R.id.btn_refuse);
        applies = cars.getBindApply(OWNER);
        assertEquals(1, applies.size());
        assertEquals("DTU0002", applies.get(0).getCDevCde());
        // The refusal leaves the first bound car's driver count at 2.
        assertEquals(2, cars.getBindCar(OWNER).get(0).getDriversNum());

        login(OTHER);
        assertTrue("a refused applicant is bound to nothing", cars.getBindCar(OTHER).isEmpty());
    }

    @Test
    public void aFreeTerminalIsBoundWithItsCarAndUnbindingTheLastCarGoesHome() {
        Account me = login(OTHER);
        // The static flag is cleared first so that the assertion below proves the bind set it.
        Main2Activity.isCarInfoChanged = false;
        BindDeviceActivity form = bindForm("DTU0003", "0003", "粤B24680");
        form.findViewById(R.id.btn_bind).performClick();
        finished(form);
        assertEquals(app.getString(R.string.bind_device_success), ShadowToast.getTextOfLatestToast());
        assertTrue(Main2Activity.isCarInfoChanged);
        // Fetching the bound cars refreshes the current user's roles; the roles map then holds the
        // newly bound device.
        cars.getBindCar(OTHER);
        Map.Entry<Device, Account.Role> bound = app.getService(AccountService.class).currentUser().getRoles()
                .entrySet().iterator().next();
        assertEquals(Account.Role.Owner, bound.getValue());
        assertEquals("a refresh keeps the car type", "SUV", bound.getKey().getCarType().getText());
        assertEquals("粤B24680", bound.getKey().getPlateNumber());

        BindManageActivity manage = boundTab();
        ListView binds = list(manage, R.id.bind_list, 1);
        assertEquals("终端号：DTU0003（车主）", text(binds.getAdapter().getView(0, null, binds), R.id.device_num));
        Dialog confirm = unbindDialog(binds, 0);
        assertEquals(app.getString(R.string.sure_to_unbind_own_car), text(confirm.getWindow().getDecorView(), R.id.dialog_message));
        // The left button confirms; because this was the user's last car, the screen goes back to
        // Main2Activity with FLAG_ACTIVITY_CLEAR_TOP instead of staying.
        confirm.findViewById(R.id.dialog_left).performClick();
        final ShadowActivity shadow = shadowOf(manage);
        waitFor(new AppRun.Condition() {
            public boolean holds() {
                // peek leaves the intent queued, so getNextStartedActivity below still receives
                // it.
                return shadow.peekNextStartedActivity() != null;
            }
        });
        Intent home = shadow.getNextStartedActivity();
        assertEquals(Main2Activity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(app.getString(R.string.unbind_success), ShadowToast.getTextOfLatestToast());
        assertTrue(cars.getBindCar(me.getAccountNum()).isEmpty());
    }

    @Test
    public void unbindingACarThatOthersDriveWarnsHowManyAndKeepsTheOtherCars() {
        login(OWNER);
        BindManageActivity manage = boundTab();
        ListView binds = list(manage, R.id.bind_list, 2);
        // Position 1 is the car with no other drivers, so its dialog shows the plain own-car
        // message; the right button only closes it.
        Dialog own = unbindDialog(binds, 1);
        assertEquals(app.getString(R.string.sure_to_unbind_own_car), text(own.getWindow().getDecorView(), R.id.dialog_message));
        own.findViewById(R.id.dialog_right).performClick();
        assertFalse(own.isShowing());

        // Position 0 is the car another driver shares; its message states the count, and one
        // ForegroundColorSpan covers exactly the parenthesised count.
        Dialog shared = unbindDialog(binds, 0);
        CharSequence msg = ((TextView) shared.findViewById(R.id.dialog_message)).getText();
        assertEquals("该车辆还绑定了其他驾驶员（1人），确定解除绑定吗？", msg.toString());
        Spanned span = (Spanned) msg;
        ForegroundColorSpan red = span.getSpans(0, msg.length(), ForegroundColorSpan.class)[0];
        assertEquals("（1人）", msg.subSequence(span.getSpanStart(red), span.getSpanEnd(red)).toString());
        shared.findViewById(R.id.dialog_left).performClick();
        binds = list(manage, R.id.bind_list, 1);
        assertEquals("终端号：DTU0002（车主）", text(binds.getAdapter().getView(0, null, binds), R.id.device_num));
        // The owner still has another car, so unbinding stays on this screen instead of going
        // home.
        assertNull(shadowOf(manage).getNextStartedActivity());
        assertEquals(app.getString(R.string.unbind_success), ShadowToast.getTextOfLatestToast());

        // Binding DTU0001 again with its password restores the owner's two cars.
        cars.bindDevice(OWNER, "DTU0001", "0001");
        assertEquals(2, cars.getBindCar(OWNER).size());
    }

    @Test
    public void theFormChecksCodeAndPlateBeforeAskingAndShowsServerRefusals() {
        login(OTHER);
        // Each check toasts at once, without waiting on the looper: first the empty terminal code,
        // then a plate one character short.
        BindDeviceActivity form = bindForm("", "0003", "粤B24680");
        form.findViewById(R.id.btn_bind).performClick();
        assertEquals(app.getString(R.string.null_device_code), ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.device_code)).setText("DTU0003");
        ((EditText) form.findViewById(R.id.plate)).setText("粤B2468");
        form.findViewById(R.id.btn_bind).performClick();
        assertEquals(app.getString(R.string.wrong_plate), ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.plate)).setText("粤B24680");
        ((EditText) form.findViewById(R.id.device_password)).setText("9999");
        form.findViewById(R.id.btn_bind).performClick();
        waitFor(new AppRun.Condition() {
            public boolean holds() {
                return "绑定失败：设备密码错误".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(form.isFinishing());
        assertTrue(cars.getBindCar(OTHER).isEmpty());
    }
}
