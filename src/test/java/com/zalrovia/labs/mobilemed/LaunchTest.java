/*
 * Robolectric tests of launches through SplashActivity: setting up the database from raw files,
 * redoing a setup that failed, showing the last-update date, handing over to HomeActivity after a
 * wait or a touch, and posting the weekly update reminder. Host.next waits, idling the main
 * looper, until the splash asks for its next screen, and the tests read the database or
 * preferences only after that. A second launch in the same test finds what the first one left in
 * the application's files and preferences.
 */
package com.zalrovia.labs.mobilemed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

import org.joda.time.format.DateTimeFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private static SplashActivity launch() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /**
     * After the first launch the raw data must give 12 tests, and lastUpdated must return the
     * epoch milliseconds of the raw data's update time, parsed with the app's SQLite date format.
     */
    @Test
    public void firstLaunchSetsUpTheDatabaseFromTheRawFiles() throws Exception {
        Host.next(launch());

        TestsAdapter tests = new TestsAdapter(app);
        tests.openDataBase();
        Cursor all = tests.search("");
        assertEquals(12, all.getCount());
        all.close();
        assertEquals(DateTimeFormat.forPattern(Constants.DATE_FORMAT_FOR_SQLITE)
                .parseMillis("2013-06-03 14:05:00"), tests.lastUpdated());
        tests.close();
    }

    @Test
    public void aFirstSetupThatFailsIsDoneAgainOnTheNextOpen() throws Exception {
        // An adapter whose populate step throws IOException is created and closed; the next open,
        // through Host.installedNames, must populate again and find all 12 rows.
        new TestsAdapter(app) {
            @Override
            public void populateDatabase() throws IOException {
                throw new IOException("no space left");
            }
        }.close();

        assertEquals(12, Host.installedNames().size());
    }

    @Test
    public void laterLaunchShowsTheLastUpdatedDate() throws Exception {
        // The first launch installs the data, so only the second splash is checked, and it must
        // show the update date spelled with the month's name.
        Host.next(launch());

        TextView date = launch().findViewById(R.id.splash_last_updated_date);
        assertEquals(View.VISIBLE, date.getVisibility());
        assertEquals("June 3, 2013", date.getText().toString());
    }

    @Test
    public void splashHandsOverToHomeWhenItsWaitEndsAndSoonerAfterATouch() throws Exception {
        // Without a touch the hand-over takes at least 2000 ms; a touch at the centre of the
        // screen must bring it under 1500 ms.
        long start = System.currentTimeMillis();
        assertEquals(HomeActivity.class.getName(), Host.next(launch()).getComponent().getClassName());
        assertTrue(System.currentTimeMillis() - start >= 2000);

        SplashActivity splash = launch();
        start = System.currentTimeMillis();
        View screen = splash.getWindow().getDecorView();
        // A single ACTION_DOWN at the decor view's centre, with zero times and no meta state, is
        // enough to trigger the early hand-over.
        splash.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                screen.getWidth() / 2, screen.getHeight() / 2, 0));
        assertEquals(HomeActivity.class.getName(), Host.next(splash).getComponent().getClassName());
        assertTrue(System.currentTimeMillis() - start < 1500);
    }

    @Test
    public void firstLaunchPostsTheWeeklyUpdateReminderAndALaunchWithinTheWeekNone() throws Exception {
        Host.next(launch());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        SharedPreferences prefs = app.getSharedPreferences("lhs_data", Context.MODE_PRIVATE);
        // The update check ends by writing its check time, so the flag and the notification are
        // read only after that key appears.
        Host.until(() -> prefs.contains(Constants.PREF_KEY_LAST_CHECKED_FOR_UPDATES));
        assertTrue(prefs.getBoolean(Constants.PREF_KEY_UPDATE_AVAILABLE, false));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(UpdatesActivity.class.getName(),
                shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());

        // With notifications cleared, a launch soon after must post none, since the last check is
        // still within the week.
        notifications.cancelAll();
        Host.next(launch());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }
}
