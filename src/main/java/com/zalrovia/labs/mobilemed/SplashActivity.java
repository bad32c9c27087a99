package com.zalrovia.labs.mobilemed;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * 
 * Loading screen. This screen is present until the
 * local database has been initialized and the splash
 * screen timer has expired. 
 * 
 * Afterwards, the HomeActivity is started.
 *
 */
public class SplashActivity extends Activity{
	private TestsAdapter mDbHelper;
	private SharedPreferences preferences;
	private NotificationManager mNotificationManager;
	private ProgressDialog dataInitProgress;
	
	private static final String PREF_KEY_DATA_INITIALIZED = "lhs_data_initialized";
	
	/**
	 * Set up the thread that starts the home screen when the
	 * splash delay has timed out and the thread that checks
	 * for updates, initializing the local database first
	 * if that has not been done yet.
	 * 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		preferences = getSharedPreferences("lhs_data", Context.MODE_PRIVATE);

             
	  // Waits for _splashTime, or less if the screen is touched. Each pass sleeps 200 ms but adds
	  // only 100, so 1000 gives roughly 2 seconds.
	  splashCountdownThread = new Thread(){
		  @Override
		  public void run(){
		    try {
			  int waited = 0;
			  while(_active && (waited < _splashTime)) {
			    sleep(200);
			    if(_active) {
			      waited += 100;
			    }
			  }
		    } catch(InterruptedException e) {
		              
		    } finally {
		      // Runs after a timeout, a touch or an interrupt. Home is skipped only once onDestroy
		      // has run, but finish() always follows.
		      if(!_destroyed){
		    	  Intent nextIntent = new Intent();
		    	  nextIntent.setClassName("com.zalrovia.labs.mobilemed",
		                   "com.zalrovia.labs.mobilemed.HomeActivity");
		          startActivity(nextIntent);
		              
		      }

		      finish();
		    }
		            
		  }
	  };
		  
		//check for updates in background
	  checkForUpdatesThread = new Thread(){
		  @Override
		  public void run(){
			  // The default of 0 is the epoch, so the first check always posts the notification.
			  long lastCheckedForUpdates = preferences.getLong(Constants.PREF_KEY_LAST_CHECKED_FOR_UPDATES, 0);
			  DateTime lastChecked = new DateTime(lastCheckedForUpdates);

			  //checks once a week
			  if(lastChecked.plusWeeks(1).isBeforeNow()){
				  SharedPreferences.Editor prefEditor = preferences.edit();		  
				  
				  //display a notification prompting the user to update
				  //NOTE: the notification will then send user to updates activity where the update will execute
				  mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				  
				  //Creates an intent to point to the updates activity
				  Intent i = new Intent(SplashActivity.this, UpdatesActivity.class);
					
				  //Creates the notification and sets up the notification panel
				  Notification notification = new Notification(R.drawable.icon, 
				    getString(R.string.notify_update_title), System.currentTimeMillis());
				  notification.setLatestEventInfo(SplashActivity.this, 
				    getString(R.string.notify_update_app_name),
				    getString(R.string.notify_update_description),	      	
				    PendingIntent.getActivity(getBaseContext(), 0, i, PendingIntent.FLAG_CANCEL_CURRENT));
				  
				  //Display a notification to user
				  mNotificationManager.notify(UpdatesActivity.UPDATE_NOTIFICATION_ID, notification);
				  
				  prefEditor.putBoolean(Constants.PREF_KEY_UPDATE_AVAILABLE, true);
			      // The check time is saved only when a notification is posted, so the next one
			      // comes at least a week later.
			      prefEditor.putLong(Constants.PREF_KEY_LAST_CHECKED_FOR_UPDATES, new DateTime().getMillis());
				  
			      prefEditor.commit();
				  
			  }
			  
		  }
	  };
	 
	  // Both threads start only once the database is open: here on later launches, or from
	  // onPostExecute after first-time setup.
	  if(!preferences.getBoolean(PREF_KEY_DATA_INITIALIZED, false)) {
		  new InitDatabaseTask().execute();
	  } else {
        mDbHelper = new TestsAdapter(this);
        mDbHelper.openDataBase();
        
        // Populate UI
        DateTime lastUpdated = new DateTime(mDbHelper.lastUpdated());
        TextView textLabel = (TextView) findViewById(R.id.splash_last_updated);
        TextView textView = (TextView) findViewById(R.id.splash_last_updated_date);
        DateTimeFormatter fmt = DateTimeFormat.forPattern(Constants.DATE_FORMAT_FOR_DISPLAY);
        textView.setText(lastUpdated.toString(fmt));
        
        textLabel.setVisibility(View.VISIBLE);
        textView.setVisibility(View.VISIBLE);
        
        //User is only occupied for a certain time span
	    splashCountdownThread.start();
	    checkForUpdatesThread.start();
	  }
	}

		
	/**
	 * Processes splash screen touch events
	 */
	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		if(evt.getAction() == MotionEvent.ACTION_DOWN){
			// Only ACTION_DOWN ends the countdown early. Every touch event is consumed.
			_active = false;
		}
			
		return true;
	}
	
	/**
	 * Cleanup on destroy of the activity
	 */
	@Override
	protected void onDestroy() {
		if(mDbHelper != null){
			mDbHelper.close();
		}
		// Set after closing the database so the countdown thread finishes without opening Home.
		_destroyed = true;
		super.onDestroy();
	}
	
	/**
	 * Property for reacting to on touch events
	 */
	protected volatile boolean _active = true;
	
	/**
	 * The length of the splash screen delay
	 */
	protected int _splashTime = 1000;
	
	/**
	 * Property for checking whether the activity got destroyed
	 */
	protected volatile boolean _destroyed = false;
	
	/**
	 * The thread that starts the home activity on timeout
	 */
	private Thread splashCountdownThread;	
	 
	/**
	 * The thread that checks for updates in the background
	 */
	private Thread checkForUpdatesThread;
	
	protected boolean _doneLoading = false;
	
	/**
	 * Opens the database off the UI thread on first launch behind an indeterminate progress
	 * dialog, then starts both threads.
	 */
	private class InitDatabaseTask extends AsyncTask<String, Void, Void>{
		
		protected void onPreExecute(){
			dataInitProgress = ProgressDialog.show(SplashActivity.this,
					getString(R.string.init_db_title),
					getString(R.string.init_db_message),
					true);
		 }
		
		@Override
		protected Void doInBackground(String... params) {
	        mDbHelper = new TestsAdapter(SplashActivity.this);
	        mDbHelper.openDataBase();
	        // The flag is committed only after openDataBase returns, so setup repeats on the next
	        // launch until it completes.
	        preferences.edit().putBoolean(PREF_KEY_DATA_INITIALIZED, true).commit();	      
		    return null;
		}
		
		protected void onPostExecute(Void unused){	  
		  if(dataInitProgress.isShowing()){
			 dataInitProgress.dismiss();
		  }
		  
          splashCountdownThread.start();
          checkForUpdatesThread.start();
		}
	}
}
