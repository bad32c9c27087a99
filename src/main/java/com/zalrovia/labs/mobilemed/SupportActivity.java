package com.zalrovia.labs.mobilemed;

import android.app.Activity;
import android.os.Bundle;

/**
 * Tells how to get help with the app.
 */
public class SupportActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.support);
    }
}
