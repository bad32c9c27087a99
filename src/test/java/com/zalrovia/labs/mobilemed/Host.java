package com.zalrovia.labs.mobilemed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the tests and AppStart share: waiting on the app, opening its screens, reading them. */
class Host {

    /** Idles the main looper, with short sleeps, while the app's threads and tasks run. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the activity asks for its next screen, and gives that intent. */
    static Intent next(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** A controller for the activity that an intent names. */
    static ActivityController<? extends Activity> controller(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent);
    }

    /** Starts the activity that an intent names, as the system would. */
    static Activity open(Intent intent) throws ClassNotFoundException {
        return controller(intent).setup().get();
    }

    /** The names of the tests in the app's database, by name. */
    static List<String> installedNames() {
        TestsAdapter tests = new TestsAdapter(RuntimeEnvironment.getApplication());
        tests.openDataBase();
        List<String> names = new ArrayList<String>();
        try (Cursor all = tests.search("")) {
            while (all.moveToNext()) {
                names.add(all.getString(1));
            }
        }
        tests.close();
        return names;
    }

    /** The visible texts under a view, one a line. */
    static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.append(((TextView) view).getText()).append('\n');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.append(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts.toString();
    }
}
