/*
 * Checks the launch path under Robolectric in four areas. The first is which service
 * implementations the application hands out. The second is how stored preferences decide between
 * the guide and the shop, and how the guide's pager, tab row and exit button stay in step. The
 * third is how the background task replaces the splash icon on request, and the fourth is how an
 * unregistered service class is refused. setUp starts the local server and keeps the application
 * before each test, and splashUntilGuideOrShop waits out the splash delay so each test starts from
 * the guide or from a finished splash.
 */
package com.prisavel.app.car;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.app.LinkBackgroundTask;
import com.prisavel.app.car.app.ShopHeaderActivity;
import com.prisavel.app.car.app.SplashActivity;
import com.prisavel.app.car.app.WebActivity;
import com.prisavel.app.car.service.DataService;
import com.prisavel.app.car.service.NotificationService;
import com.prisavel.app.car.service.ServiceNotRegisterError;
import com.prisavel.app.car.service.impl.DataServiceImpl;
import com.prisavel.app.car.service.impl.NotificationServiceImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private AndroidApplication app;

    @Before
    public void setUp() {
        AppRun.server();
        app = (AndroidApplication) AppRun.app();
    }

    /**
     * Fails the test unless, within 6000 ms, the splash has either finished itself or started an
     * animation on its splash view.
     */
    private SplashActivity splashUntilGuideOrShop() {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(AppRun.waitFor(new AppRun.Condition() {
            public boolean holds() {
                return splash.isFinishing() || splash.findViewById(R.id.splash).getAnimation() != null;
            }
        }, 6000));
        return splash;
    }

    @Test
    public void launchShowsSplashAndGuideThenOpensTheShop() {
        assertTrue(app.getService(DataService.class) instanceof DataServiceImpl);
        assertTrue(app.getService(NotificationService.class) instanceof NotificationServiceImpl);
        // The first service the app asked to start is the task that the icon test below drives
        // through broadcasts.
        assertTrue(AppRun.startRequestedServices().get(0) instanceof LinkBackgroundTask);

        SplashActivity splash = splashUntilGuideOrShop();
        // Nothing is stored in link_pref yet, so the splash must not skip the guide.
        assertFalse("a first launch shows the guide", splash.isFinishing());
        ViewPager pager = (ViewPager) splash.findViewById(R.id.view_pager);
        RadioGroup tab = (RadioGroup) splash.findViewById(R.id.tab);
        View goToMain = splash.findViewById(R.id.go_to_main);
        // Page index 1 checks the third guide button, and the button to the shop stays hidden
        // until the pager reaches index 2; checking a tab moves the pager the other way.
        pager.setCurrentItem(1, false);
        assertEquals(R.id.guide_3, tab.getCheckedRadioButtonId());
        assertEquals(View.GONE, goToMain.getVisibility());
        tab.check(R.id.guide_4);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.VISIBLE, goToMain.getVisibility());
        goToMain.performClick();

        Activity shop = AppRun.followStartedActivity(splash);
        assertTrue(shop instanceof WebActivity);
        // The shop opens with its header hidden, at the local server's shop URL with the app flag
        // set.
        assertTrue(shop.getIntent().getBooleanExtra(ShopHeaderActivity.PARAM_HIDE_HEADER, false));
        assertEquals("http://127.0.0.1:18080/shop/index.php?app=yes", shop.getIntent().getStringExtra(WebActivity.WEB_URL));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void guideIsSkippedOnlyWhenTheStoredVersionMatches() {
        SharedPreferences sp = app.getSharedPreferences("link_pref", Context.MODE_PRIVATE);
        // Version 1 stored with the name 0.9 does not skip the guide; only after the name becomes
        // 1.0, with the version still 1, does the splash finish on its own.
        sp.edit().putInt(Const.PREF_GUIDE_VERSION, 1).putString(Const.PREF_GUIDE_VERSION_NAME, "0.9").commit();
        assertFalse("another version name shows the guide", splashUntilGuideOrShop().isFinishing());

        sp.edit().putString(Const.PREF_GUIDE_VERSION_NAME, "1.0").commit();
        SplashActivity splash = splashUntilGuideOrShop();
        assertTrue(splash.isFinishing());
        assertTrue(AppRun.followStartedActivity(splash) instanceof WebActivity);
    }

    @Test
    public void splashIconIsDownloadedForANewIdAndKeptForTheSameId() throws Exception {
        // create() brings the service up so it receives the local broadcasts below; destroy() near
        // the end stops it again.
        ServiceController<LinkBackgroundTask> service = Robolectric.buildService(LinkBackgroundTask.class).create();
        final SharedPreferences sp = app.getSharedPreferences("link_pref", Context.MODE_PRIVATE);
        File dir = app.getDir("Download", Context.MODE_PRIVATE);
        // old.png, recorded under the stored id "old", is the icon that the download must replace
        // and delete.
        File old = new File(dir, "old.png");
        assertTrue(old.createNewFile());
        sp.edit().putString(Const.PREF_SPLASH_ICON_ID, "old").commit();

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(LinkBackgroundTask.ACTION_GET_SPLASH));
        assertTrue(AppRun.waitFor(new AppRun.Condition() {
            public boolean holds() {
                return "20240501".equals(sp.getString(Const.PREF_SPLASH_ICON_ID, null));
            }
        }, 10000));
        // The icon is saved in the Download dir under the new id plus ".png".
        final File icon = new File(dir, "20240501.png");
        assertTrue(icon.length() > 0);
        assertFalse("the old icon is deleted", old.exists());
        TextView splash = (TextView) Robolectric.buildActivity(SplashActivity.class).setup().get().findViewById(R.id.splash_icon);
        // Index 1 of the compound drawables is the top one; equal bitmap heights show that the
        // splash loaded the downloaded file.
        Bitmap shown = ((BitmapDrawable) splash.getCompoundDrawables()[1]).getBitmap();
        assertEquals("the splash shows the icon", BitmapFactory.decodeFile(icon.getPath()).getHeight(), shown.getHeight());

        // The modification time marks the file, so a second download of the same id would show up
        // as a changed time.
        assertTrue(icon.setLastModified(1000L));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(LinkBackgroundTask.ACTION_GET_SPLASH));
        // This wait should run its full 2000 ms and its result is ignored; it only gives the
        // service time to act before the assertion.
        AppRun.waitFor(new AppRun.Condition() {
            public boolean holds() {
                return icon.lastModified() != 1000L;
            }
        }, 2000);
        assertEquals("the same id downloads nothing", 1000L, icon.lastModified());

        service.destroy();
        // Resetting the id to "old" would start a download if the service still listened, so an
        // unchanged id shows the destroyed service no longer reacts.
        sp.edit().putString(Const.PREF_SPLASH_ICON_ID, "old").commit();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(LinkBackgroundTask.ACTION_GET_SPLASH));
        AppRun.waitFor(() -> !"old".equals(sp.getString(Const.PREF_SPLASH_ICON_ID, null)), 2000);
        assertEquals("a stopped service fetches nothing", "old", sp.getString(Const.PREF_SPLASH_ICON_ID, null));
    }

    @Test
    public void anUnregisteredServiceClassIsRefused() {
        try {
            // Services are looked up by the interface they were registered under, so asking for
            // the implementation class throws ServiceNotRegisterError.
            app.getService(DataServiceImpl.class);
            fail();
        } catch (ServiceNotRegisterError expected) {
            assertNotNull(expected.getMessage());
        }
        assertNull(AppRun.followStartedActivity(null));
    }
}
