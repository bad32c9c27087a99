package com.zalrovia.labs.mobilemed;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Creates the analytics tracker once, when the application starts, and hands it to the screens.
 */
public class MobileMedApplication extends Application {
    private static final String TRACKING_ID = "UA-00000000-1";
    private static Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        tracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
    }

    public static Tracker tracker() {
        return tracker;
    }
}
