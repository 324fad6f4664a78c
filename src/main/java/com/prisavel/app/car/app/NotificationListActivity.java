/*
 * Narrows the notification center to one category, chosen by the integer extra "type", and to one
 * car, chosen by the "plateNumber" extra. It overrides the title, types and keep, and reuses the
 * parent's loading and refresh.
 */
package com.prisavel.app.car.app;

import android.os.Bundle;
import android.text.TextUtils;

import com.prisavel.app.car.R;
import com.prisavel.app.car.entity.MessageInfo;
import com.prisavel.app.car.entity.MessageInfoType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One category of state messages (type 1 terminal exceptions, 2 safety alerts, 3 the others), of
 * the car with plateNumber when given.
 */
public class NotificationListActivity extends NotificationCenterActivity2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate sets the generic title and starts the first load, and the title set after
        // it replaces that one.
        super.onCreate(savedInstanceState);
        // Any value other than 1 or 2, a missing extra included, falls back to 3.
        int type = getIntent().getIntExtra("type", 3);
        setTitle(type == 1 ? R.string.terminal_exception : type == 2 ? R.string.safety_alert : R.string.other_message);
    }

    @Override
    protected MessageInfoType[] types() {
        int type = getIntent().getIntExtra("type", 3);
        if (type == 1) {
            return new MessageInfoType[]{MessageInfoType.TerminalException};
        } else if (type == 2) {
            return new MessageInfoType[]{MessageInfoType.SafetyAlert};
        }
        // The types are copied into an ArrayList because the list from Arrays.asList is fixed-size
        // and remove would throw. The result is every state type minus the two named ones.
        List<MessageInfoType> others = new ArrayList<MessageInfoType>(Arrays.asList(MessageInfoType.getStateMsgType()));
        others.remove(MessageInfoType.TerminalException);
        others.remove(MessageInfoType.SafetyAlert);
        return others.toArray(new MessageInfoType[others.size()]);
    }

    @Override
    protected boolean keep(MessageInfo info) {
        String plate = getIntent().getStringExtra("plateNumber");
        // Filters by plate instead of the parent's CDevCde, so the device extra has no effect in
        // this subclass.
        return TextUtils.isEmpty(plate) || plate.equals(info.getCLcnNo());
    }
}
