/*
 * Drives one launch of the app from start to finish and prints each screen it reaches. It starts
 * the local server and the services the app requested, then builds the splash screen. It waits
 * until the splash either finishes or animates into the guide, steps through every guide page and
 * leaves through the guide's last button. It then follows the activity that was started and prints
 * the URL and the HTML title of the page in its web view; findWebView and pageTitle serve only
 * that last step.
 */
package com.prisavel.app.car;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import com.prisavel.app.car.app.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): launches the app under Robolectric through the real AndroidApplication against the
 * stand-in server and prints each screen it reaches until the shop page. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {

    @Test
    public void start() throws Exception {
        AppRun.server();
        AppRun.startRequestedServices();
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("screen: " + AppRun.describe(splash));
        Activity next = null;
        // The splash shows for three seconds; then either the guide or, on a known version, the shop.
        AppRun.waitFor(new AppRun.Condition() {
            public boolean holds() {
                // The wait ends on either outcome: a finishing splash means the guide was skipped,
                // and an animation on the splash view means the guide is showing; 6000 ms leaves
                // room past the three-second delay.
                return splash.isFinishing() || splash.findViewById(R.id.splash).getAnimation() != null;
            }
        }, 6000);
        if (!splash.isFinishing()) {
            ViewPager pager = (ViewPager) splash.findViewById(R.id.view_pager);
            // Setting each page without smooth scrolling switches at once, so every guide page is
            // printed in turn.
            for (int page = 0; page < pager.getAdapter().getCount(); page++) {
                pager.setCurrentItem(page, false);
                System.out.println("screen: " + AppRun.describe(splash) + " | guide page " + (page + 1));
            }
            splash.findViewById(R.id.go_to_main).performClick();
        }
        next = AppRun.followStartedActivity(splash);
        System.out.println("screen: " + AppRun.describe(next));
        WebView web = findWebView(next.getWindow().getDecorView());
        if (web != null) {
            String url = shadowOf(web).getLastLoadedUrl();
            System.out.println("shop page: " + url + " | page title: " + pageTitle(url));
        }
    }

    private static WebView findWebView(android.view.View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                WebView w = findWebView(g.getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    private static String pageTitle(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        // The \\A delimiter makes the whole stream one token, so next() returns the full page; an
        // empty body makes next() throw.
        String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        int a = html.indexOf("<title>");
        int b = html.indexOf("</title>");
        // Skips the 7 characters of "<title>"; with no title pair, or a closing tag before the
        // opening one, the result is "".
        return a >= 0 && b > a ? html.substring(a + 7, b) : "";
    }
}
