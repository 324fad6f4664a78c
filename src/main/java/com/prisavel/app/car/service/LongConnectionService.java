/*
 * Runs a loop on its own thread while the service lives. Each pass reads the logged-in agent and
 * blocks in HTTPLongConnectionUtil.waitForMessages. When that reports messages, it fetches them,
 * passes them to NotificationUtil and then to the listener set through setOnMessageListener. The
 * loop thread shares chatListener with the UI, and shares running with onStartCommand and
 * onDestroy. No logged-in agent or an ApiInvocationException ends the loop, while an IOException
 * retries after one second.
 */
package com.prisavel.app.car.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.connection.HTTPLongConnectionUtil;
import com.prisavel.app.car.entity.ServiceCrm;
import com.prisavel.app.car.xmpp.NotificationUtil;
import com.solveren.im.SEIMSdk;
import com.solveren.im.entry.SEIMMessage;

import java.io.IOException;
import java.util.List;

/**
 * Keeps the long connection to the CRM open while a service agent is logged in: each time the
 * connection tells of waiting messages they are fetched (ServiceChatAboutService), notified and
 * handed to the open chat. A failed fetch (e.g. the CRM's "4004") ends it; the CRM guard handles it.
 */
public class LongConnectionService extends Service {

    /**
     * Volatile so the loop thread sees a listener the UI sets or clears. It is copied to a local
     * before the null check, so a clear in between cannot lead to a call on null.
     */
    private static volatile SEIMSdk.OnMessageListener chatListener;

    /**
     * Stops a repeated start command from launching a second loop thread. It is cleared by
     * onDestroy and when the loop exits, so a later start spawns a fresh thread.
     */
    private volatile boolean running;

    public static void start(Context context) {
        context.startService(new Intent(context, LongConnectionService.class));
    }

    public static void stopLongConnectionService(Context context) {
        context.stopService(new Intent(context, LongConnectionService.class));
    }

    /**
     * The open agent chat, or null.
     */
    public static void setOnMessageListener(SEIMSdk.OnMessageListener listener) {
        chatListener = listener;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!running) {
            running = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    receive();
                }
            }, "long-connection").start();
        }
        // START_STICKY has the system recreate the service after killing it, and the new
        // onStartCommand starts the loop again.
        return START_STICKY;
    }

    private void receive() {
        AndroidApplication app = AndroidApplication.getApplication();
        while (running) {
            ServiceCrm agent = app.getService(ServiceLoginCRMService.class).getLoginService();
            if (agent == null) {
                break;
            }
            try {
                // Checking running again after the wait means messages that arrive after onDestroy
                // are not fetched or delivered.
                if (HTTPLongConnectionUtil.waitForMessages(String.valueOf(agent.getAdminid())) && running) {
                    List<SEIMMessage> list = app.getService(ServiceChatAboutService.class)
                            .receiveMessages(String.valueOf(agent.getAdminid()));
                    NotificationUtil.handleMsgForNotification(list);
                    SEIMSdk.OnMessageListener l = chatListener;
                    if (l != null && !list.isEmpty()) {
                        l.onMessages(list);
                    }
                }
            } catch (ApiInvocationException e) {
                break;
            } catch (IOException e) {
                // A network failure waits one second before the next wait, so an unreachable
                // server does not spin the loop; an interrupt ends it.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    break;
                }
            }
        }
        // Cleared on every exit path so that a later start command can launch a new thread.
        running = false;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
