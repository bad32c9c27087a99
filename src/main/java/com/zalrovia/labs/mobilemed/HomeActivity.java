/*
 * Home screen that puts a disclaimer in front of first use and routes to the other screens. On
 * create it reads a flag from the "lhs_data" preferences and, if the flag is unset, shows a dialog
 * with the disclaimer asset text. Accepting stores the flag, while refusing or cancelling finishes
 * the activity. Two buttons and a three-item options menu launch other activities by explicit
 * package and class name. Each onCreate also sends a screen name and start event to the analytics
 * tracker.
 */
package com.zalrovia.labs.mobilemed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

public class HomeActivity extends Activity implements View.OnClickListener {
    private static final String ASSET_EULA = "disclaimer.txt";
    private static final String PREF_KEY_DISCLAIMER_ACCEPTED = "lhs_disclaimer_accepted";

    /**
     * Offsets from Menu.FIRST keep the three ids distinct so onMenuItemSelected can switch on
     * them.
     */
    private static final int MENU_ABOUT = Menu.FIRST + 1;
    private static final int MENU_SUPPORT = Menu.FIRST + 2;
    private static final int MENU_UPDATES = Menu.FIRST + 3;
    private SharedPreferences preferences;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        
        preferences = getSharedPreferences("lhs_data", Context.MODE_PRIVATE);
        // The flag defaults to false, so the dialog appears on every create until it is accepted;
        // the buttons below are wired either way.
        if((preferences.getBoolean(PREF_KEY_DISCLAIMER_ACCEPTED, false))==false){
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle(R.string.disclaimer_title);
        	// Cancelable lets the back key dismiss the dialog, which the cancel listener treats
        	// the same as refusal.
        	builder.setCancelable(true);
        	builder.setPositiveButton(R.string.disclaimer_accept, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			// commit writes synchronously, so the next create already skips the dialog.
        			preferences.edit().putBoolean(PREF_KEY_DISCLAIMER_ACCEPTED, true).commit();
        		}
        	});
        	builder.setNegativeButton(R.string.disclaimer_refuse, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			refuse();
        		}
        	});
        	builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					refuse();
				}
			});
        	// A missing or unreadable asset gives an empty message rather than an exception.
        	builder.setMessage(readEula());
        	builder.create().show();
		}
        findViewById(R.id.home_button_tests).setOnClickListener(this);
        findViewById(R.id.home_button_contact).setOnClickListener(this);

        Tracker tracker = MobileMedApplication.tracker();
        tracker.setScreenName("Home page");
        tracker.send(new HitBuilders.EventBuilder().setCategory("Home")
                .setAction("start").setLabel("home start").build());
    }
    /**
     * Reads the asset line by line and adds a newline after each one, so a two-line file "a","b"
     * returns "a\nb\n". On IOException it returns an empty string, and the reader, if it was
     * opened, is closed in the finally block.
     */
    private CharSequence readEula() {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(getAssets().open(ASSET_EULA)));
			String line;
			StringBuilder buffer = new StringBuilder();
			while ((line = in.readLine()) != null) {
				buffer.append(line).append('\n');
			}
			return buffer;
		} catch (IOException e) {
			return "";
		} finally {
			closeStream(in);
		}
	}

	/**
	 * Closes only a non-null stream and swallows IOException, so a close failure in readEula's
	 * finally block cannot replace its result.
	 */
	private void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// Ignore
			}
		}
	}
	
	/**
	 * Quit the application. Called when the disclaimer is refused
	 * or the dialog is cancelled.
	 */
	private void refuse() {
		finish();
	}
    
    public void onClick(View v) {
        // Matches by identity against the looked-up view; a view matching neither button does
        // nothing.
        if (v == findViewById(R.id.home_button_tests)) {
            Intent nextIntent = new Intent();
            // The target is named by a string, so renaming the activity class requires updating
            // this text.
            nextIntent.setClassName("com.zalrovia.labs.mobilemed",
                    "com.zalrovia.labs.mobilemed.TestsActivity");
            startActivity(nextIntent);
        }                  
        if (v == findViewById(R.id.home_button_contact)) {
            Intent nextIntent = new Intent();
            nextIntent.setClassName("com.zalrovia.labs.mobilemed",
                    "com.zalrovia.labs.mobilemed.ContactActivity");
            startActivity(nextIntent);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Titles are hard-coded strings; returning true lets the menu be shown.
        menu.add(
        		Menu.NONE, 
        		MENU_ABOUT, 
        		Menu.NONE,        				
    			"About")
    			.setIcon(R.drawable.icon_about);
        menu.add(
        		Menu.NONE, 
        		MENU_SUPPORT, 
        		Menu.NONE,        				
    			"Support")
    			.setIcon(R.drawable.icon_support);
        menu.add(
        		Menu.NONE, 
        		MENU_UPDATES, 
        		Menu.NONE,        				
    			"Updates")
    			.setIcon(R.drawable.icon_updates);
        return true;
    }    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	Intent nextIntent = new Intent();
    	// Each menu id selects one activity class name for the shared intent, which is started
    	// after the switch.
    	switch(item.getItemId()) {
    		case MENU_ABOUT:
	            nextIntent.setClassName("com.zalrovia.labs.mobilemed",
	                    "com.zalrovia.labs.mobilemed.AboutActivity");
    			break;
    		case MENU_SUPPORT:      
	            nextIntent.setClassName("com.zalrovia.labs.mobilemed",
	                    "com.zalrovia.labs.mobilemed.SupportActivity");
    			break;
    		case MENU_UPDATES:      
	            nextIntent.setClassName("com.zalrovia.labs.mobilemed",
	                    "com.zalrovia.labs.mobilemed.UpdatesActivity");
    			break;
    	}
    	startActivity(nextIntent);
        // The activity has already been started; the super result is only passed back.
        return super.onMenuItemSelected(featureId, item);
    }    
}
