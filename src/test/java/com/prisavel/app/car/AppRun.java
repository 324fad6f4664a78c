/*
 * Runs the app's Android parts under Robolectric for tests. server() starts one StandInServer per
 * JVM and resets its data whenever the Robolectric application changes, and app() returns that
 * application. The start and follow helpers turn intents the app has queued into built services
 * and activities. waitFor runs the main looper between checks so that posted work and results from
 * background requests can arrive. describe flattens a screen's visible texts into one line. Tests
 * call server() in their setup before touching any screen, so every test begins from the seed
 * data.
 */
package com.prisavel.app.car;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as its host would under Robolectric: the stand-in server on loopback, the services and
 * activities that the app starts, and what each screen shows.
 */
public final class AppRun {

    /**
     * One server shared by every test in the JVM; it stays null until the first server() call.
     */
    private static StandInServer server;

    private AppRun() {
    }

    /**
     * The application seen by the last server() call; a different application means a new test has
     * started, and that is what triggers the reset.
     */
    private static Application serverApp;

    /**
     * Starts the stand-in server once for the whole JVM, on the port api.properties names, and puts its data back
     * to the seed for each new test (each test has its own application).
     */
    public static synchronized StandInServer server() {
        try {
            // Only the first call starts the server; later calls from the same test leave its data
            // alone, so what that test wrote earlier survives.
            if (server == null) {
                server = StandInServer.start(18080);
            } else if (serverApp != app()) {
                server.reset();
            }
        } catch (java.io.IOException e) {
            // An IOException from start or reset becomes unchecked, so setup methods need not
            // declare it.
            throw new IllegalStateException(e);
        }
        serverApp = app();
        return server;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates every service the app has asked to start, as the system would. */
    public static List<Service> startRequestedServices() {
        List<Service> started = new ArrayList<Service>();
        Intent intent;
        // Each getNextStartedService call removes one intent from the application's queue, so a
        // later call here only sees intents queued since this one.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            try {
                // The named class must be a Service, or asSubclass throws ClassCastException.
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // Runs create and then one startCommand with flags 0 and startId 1, as a first
                // start by the system would.
                started.add(Robolectric.buildService(cls, intent).create().startCommand(0, 1).get());
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        return started;
    }

    /** Starts the activity that {@code from} (or the application) has asked for, or returns null. */
    public static Activity followStartedActivity(Activity from) {
        // A null from reads the application's queue, which holds starts made from contexts other
        // than an activity.
        Intent intent = from != null ? shadowOf(from).getNextStartedActivity() : shadowOf(app()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup drives create, start, postCreate, resume and visible, so the returned activity
            // already has its views laid out.
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits, running the main looper, until the condition holds or the time runs out. */
    public static boolean waitFor(Condition condition, long millis) {
        // Wall-clock deadline; with 8000 ms the loop checks about every 50 ms and idles the main
        // looper before each check.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait at once with false.
                return false;
            }
        }
        // One last idle and check after the deadline, so work posted during the final sleep still
        // counts.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.holds();
    }

    public interface Condition {
        boolean holds();
    }

    /** One line for a screen: its class, title and the texts visible on it. */
    public static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder(activity.getClass().getSimpleName());
        sb.append(" | title: ").append(activity.getTitle());
        List<String> texts = new ArrayList<String>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        sb.append(" | texts: ").append(texts);
        return sb.toString();
    }

    private static void collectTexts(View view, List<String> out) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are dropped, so blank labels do not fill the line.
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }
}
