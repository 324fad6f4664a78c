package com.prisavel.app.car.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the long connection to the CRM open while a service agent is logged in.
 */
public class LongConnectionService extends Service {

    public static void stopLongConnectionService(Context context) {
        context.stopService(new Intent(context, LongConnectionService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
