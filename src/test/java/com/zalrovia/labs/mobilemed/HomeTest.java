/*
 * Robolectric tests of the home screen: the disclaimer dialog it shows, the buttons and options
 * menus that start other screens, the analytics hit logged on start, and the text of the About,
 * Support and Contact screens. Robolectric only records started activities, so the tests read the
 * class name of the next started intent or build it with Host.open. Waits go through Host.until,
 * which idles the main looper until a condition holds or 20 seconds pass.
 */
package com.zalrovia.labs.mobilemed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private static HomeActivity home() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private static Intent byName(String activity) {
        return new Intent().setClassName("com.zalrovia.labs.mobilemed", "com.zalrovia.labs.mobilemed." + activity);
    }

    private static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Cancelling the dialog and its negative button each finish home; after the positive button a
     * fourth home shows no new dialog.
     */
    @Test
    public void disclaimerShowsUntilAcceptedAndRefuseOrCancelClosesHome() throws Exception {
        HomeActivity home = home();
        AlertDialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's message must equal the disclaimer.txt asset, read as UTF-8.
        try (InputStream asset = home.getAssets().open("disclaimer.txt")) {
            assertEquals(new String(asset.readAllBytes(), "UTF-8"), shadowOf(disclaimer).getMessage().toString());
        }
        disclaimer.cancel();
        // Polls with looper idling rather than asserting at once, since the finish may come in a
        // posted step.
        Host.until(home::isFinishing);

        home = home();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.until(home::isFinishing);

        home = home();
        AlertDialog accepted = ShadowAlertDialog.getLatestAlertDialog();
        accepted.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.until(() -> !accepted.isShowing());
        assertFalse(home.isFinishing());
        // The latest alert dialog staying the same object proves that this home opened none after
        // the acceptance.
        home();
        assertSame(accepted, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void homeButtonsStartTheirScreensAndHomeStartIsTracked() throws Exception {
        HomeActivity home = home();
        home.findViewById(R.id.home_button_tests).performClick();
        assertEquals(TestsActivity.class.getName(), started(home));
        home.findViewById(R.id.home_button_contact).performClick();
        assertEquals(ContactActivity.class.getName(), started(home));

        // The start event is read back from the log, where the Tracker writes each hit's fields as
        // keys: ea action, ec category, el label and cd screen name.
        assertTrue(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(hit -> hit.msg.contains("&ea=start")
                && hit.msg.contains("&ec=Home") && hit.msg.contains("&el=home start")
                && hit.msg.contains("&cd=Home page")));
    }

    /**
     * Titles must match the given screens in menu order, and invoking each item must start the
     * activity named after that screen with Activity appended, in the test package; an extra or
     * missing item fails the size check.
     */
    private static void assertMenu(Activity activity, String... screens) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertEquals(screens.length, menu.size());
        for (int i = 0; i < screens.length; i++) {
            MenuItem item = menu.getItem(i);
            assertEquals(screens[i], item.getTitle().toString());
            menu.performIdentifierAction(item.getItemId(), 0);
            assertEquals(Host.class.getPackage().getName() + "." + screens[i] + "Activity", started(activity));
        }
    }

    @Test
    public void optionsMenusStartTheirScreens() {
        assertMenu(home(), "About", "Support", "Updates");
        // The updates screen's menu offers only About and Support.
        assertMenu(Robolectric.buildActivity(UpdatesActivity.class).setup().get(), "About", "Support");
    }

    @Test
    public void aboutSupportAndContactShowTheirText() throws Exception {
        // Parallel arrays: screens[i] must show the string texts[i] among the visible TextView
        // texts that Host.texts collects.
        String[] screens = { "AboutActivity", "SupportActivity", "ContactActivity" };
        int[] texts = { R.string.about_text, R.string.support_text, R.string.contact_text };
        for (int i = 0; i < screens.length; i++) {
            Activity activity = Host.open(byName(screens[i]));
            assertTrue(Host.texts(activity.getWindow().getDecorView()).contains(activity.getString(texts[i])));
        }
    }
}
