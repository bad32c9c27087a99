package com.zalrovia.labs.mobilemed;

import android.app.Activity;
import android.os.Bundle;

/**
 * Explains what a test's detail page shows.
 */
public class TestHelpActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_help);
    }
}
