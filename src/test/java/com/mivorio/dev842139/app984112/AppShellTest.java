/*
 * Robolectric tests of the app shell. They cover what the application records in the rating
 * library's preferences on start, how ForegroundMonitor follows activity starts and stops, the
 * launcher's list of screens and up navigation from a screen. Screen is a minimal MivorioActivity:
 * its layout holds only a toolbar, and it answers each of the base's hooks with a fixed value or a
 * resource, so the base's toolbar and parent handling can run.
 */
package com.mivorio.dev842139.app984112;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import hotchemi.android.rate.AppRate;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    /** A screen as the four screens are built: the base finds its Toolbar and its parent. */
    public static class Screen extends MivorioActivity {
        @Override
        protected void setContentView() {
            // The layout is just a LinearLayout holding a Toolbar with R.id.toolbar, the id the
            // base class looks up.
            LinearLayout root = new LinearLayout(this);
            Toolbar toolbar = new Toolbar(this);
            toolbar.setId(R.id.toolbar);
            root.addView(toolbar);
            setContentView(root);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The title is set after super.onCreate; upFromAScreenReturnsToTheLauncher reads it
            // back from the support action bar.
            setToolbarTitle(R.string.Website742546_activity_title);
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected boolean isParentReachable() {
            return new ParentChecker().isReachable(this, "material");
        }

        @Override
        public String[] getParentClassNamesArray() {
            // The parent names come from the activity_000_classes array. The up test expects
            // LauncherActivity to be the activity that gets started.
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return "";
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Test";
        }
    }

    @Test
    public void appStartStoresInstallDateOnceAndCountsEachLaunch() throws Exception {
        // The application under test must be the same instance that getAppContext hands out.
        MivorioApplication app = (MivorioApplication) RuntimeEnvironment.getApplication();
        assertEquals(app, MivorioApplication.getAppContext());
        // AppRate keeps the first context it is given for the whole process, while each test runs
        // with an application of its own: forget it, as a new process would.
        Field singleton = AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        // The field is static, so it is cleared by setting it on a null instance.
        singleton.set(null, null);
        SharedPreferences prefs = app.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
        // The launch count is read first so that the assertions below are relative and do not
        // depend on earlier launches.
        int launches = prefs.getInt("android_rate_launch_times", 0);

        // onCreate is called directly twice more. The first call must write a nonzero install
        // date, the second must leave that date untouched, and each call adds one to the launch
        // count.
        app.onCreate();
        long installDate = prefs.getLong("android_rate_install_date", 0L);
        assertNotEquals(0L, installDate);
        assertEquals(launches + 1, prefs.getInt("android_rate_launch_times", 0));

        app.onCreate();
        assertEquals(installDate, prefs.getLong("android_rate_install_date", 0L));
        assertEquals(launches + 2, prefs.getInt("android_rate_launch_times", 0));
    }

    @Test
    public void foregroundMonitorHearsFirstStartAndLastStop() {
        // The flag is static, so it is reset here to keep this test independent of earlier ones.
        ForegroundMonitor.inForeground = false;
        ActivityController<LauncherActivity> first = Robolectric.buildActivity(LauncherActivity.class).setup();
        assertTrue(ForegroundMonitor.inForeground);
        ActivityController<Screen> second = Robolectric.buildActivity(Screen.class).setup();
        // With the second screen still started, stopping the first keeps the app in the
        // foreground. Only the last stop clears the flag.
        first.pause().stop();
        assertTrue(ForegroundMonitor.inForeground);
        second.pause().stop();
        assertFalse(ForegroundMonitor.inForeground);
    }

    @Test
    public void launcherListsTheScreensAndOpensTheOneTapped() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The launcher's list is the first child of the content frame. It has four entries, and
        // entry 2 is the Audio542675 screen's title.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(launcher.getString(R.string.Audio542675_activity_title), list.getAdapter().getItem(2));

        // A tap on position 2 with id 2. Robolectric records the started intent instead of
        // launching the activity.
        list.performItemClick(null, 2, 2);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.mivorio.dev842139.app984112.Audio542675", started.getComponent().getClassName());
    }

    @Test
    public void upFromAScreenReturnsToTheLauncher() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertEquals(screen.getString(R.string.Website742546_activity_title), screen.getSupportActionBar().getTitle());
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // The home item must be consumed. It starts the launcher with FLAG_ACTIVITY_CLEAR_TOP and
        // finishes the screen.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
