package com.zalrovia.labs.mobilemed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import org.joda.time.format.DateTimeFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** Launches the splash screen and waits until it asks for its next screen. */
    private static Intent launchUntilHandover(ActivityController<SplashActivity> splash) throws Exception {
        Activity activity = splash.setup().get();
        Intent[] next = new Intent[1];
        Wait.until(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void firstLaunchSetsUpTheDatabaseFromTheRawFiles() throws Exception {
        launchUntilHandover(Robolectric.buildActivity(SplashActivity.class));

        TestsAdapter tests = new TestsAdapter(RuntimeEnvironment.getApplication());
        tests.openDataBase();
        Cursor all = tests.search("");
        assertEquals(12, all.getCount());
        all.close();
        assertEquals(DateTimeFormat.forPattern(Constants.DATE_FORMAT_FOR_SQLITE)
                .parseMillis("2013-06-03 14:05:00"), tests.lastUpdated());
        tests.close();
    }

    @Test
    public void laterLaunchShowsTheLastUpdatedDate() throws Exception {
        launchUntilHandover(Robolectric.buildActivity(SplashActivity.class));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TextView date = splash.findViewById(R.id.splash_last_updated_date);
        assertEquals(View.VISIBLE, date.getVisibility());
        assertEquals("June 3, 2013", date.getText().toString());
    }
}
