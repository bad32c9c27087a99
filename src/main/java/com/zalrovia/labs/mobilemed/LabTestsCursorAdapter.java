package com.zalrovia.labs.mobilemed;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * List adapter for rows of lab tests: binds the cursor's columns to the row layout's views.
 */
public class LabTestsCursorAdapter extends SimpleCursorAdapter {

    public LabTestsCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
    }
}
