/*
 * Does no work of its own. onStartCommand only returns START_STICKY, so the system recreates it
 * after killing it, and onBind returns null, so it cannot be bound.
 */
package com.prisavel.app.car.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Background service for the system messages of the chat; started with the app.
 */
public class SystemMsgService extends Service {

    public static void start(Context context) {
        context.startService(new Intent(context, SystemMsgService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
