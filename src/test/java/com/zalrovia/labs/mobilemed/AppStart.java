package com.zalrovia.labs.mobilemed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in its host: the manifest's launcher activity, run until it hands over, then the
 * screen it asked for. Prints each screen's class and visible text. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Activity splash = show(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.zalrovia.labs.mobilemed"));
        show(Host.next(splash));
    }

    private static Activity show(Intent intent) throws Exception {
        ActivityController<? extends Activity> controller = Host.controller(intent).create();
        System.out.print("== " + intent.getComponent().getClassName() + "\n" + Host.texts(controller.get().getWindow().getDecorView()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.print("-- dialog\n" + Host.texts(dialog.getWindow().getDecorView()));
        }
        return controller.start().postCreate(null).resume().visible().get();
    }
}
