/*
 * Shows the contact screen by inflating the contact layout; it has no other behaviour.
 */
package com.zalrovia.labs.mobilemed;

import android.app.Activity;
import android.os.Bundle;

/**
 * Tells how to reach the laboratory.
 */
public class ContactActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact);
    }
}
