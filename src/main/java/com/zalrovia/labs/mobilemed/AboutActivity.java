package com.zalrovia.labs.mobilemed;

import android.app.Activity;
import android.os.Bundle;

/**
 * Says what the app is and where its test data comes from.
 */
public class AboutActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
    }
}
