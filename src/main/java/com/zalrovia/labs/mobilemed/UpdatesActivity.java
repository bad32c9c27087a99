/*
 * Lets the user replace the local lab test table with a CSV fetched from a web service, showing
 * the table's last-updated date and an update panel. onCreate opens the database (closed in
 * onDestroy) and starts CheckForUpdatesTask, which sets the status to available, so the download
 * panel and button are shown. A button tap resets the shared counters and cancel flags, then runs
 * DownloadDataTask. That task streams the CSV into a private file and, on success, starts
 * InstallDataTask, which rebuilds the table from that file inside a database transaction. Both
 * tasks report through progress dialogs whose Back-cancel listeners set the flags the task loops
 * poll.
 */
package com.zalrovia.labs.mobilemed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class UpdatesActivity extends Activity implements OnClickListener {
    private NotificationManager mNotificationManager;
    public final static int UPDATE_NOTIFICATION_ID = 0;
    private SharedPreferences preferences;
    protected LayoutInflater inflater;
    private LinearLayout updateOptionsLayout;
    private RelativeLayout updateStatusSubLayout;
    protected TextView waitingLabel;
    protected DateTime serverLastUpdatedDateTime;
    protected DateTimeFormatter fmt;    
    private TestsAdapter mDbHelper;
    
    private final static int MENU_ABOUT = Menu.FIRST + 1;
    private final static int MENU_SUPPORT = Menu.FIRST + 2;
    
    public final static int UPDATE_STATUS_NOT_SET = -1;
    public final static int UPDATE_STATUS_NO_CONNECTION = 0;
    public final static int UPDATE_STATUS_CURRENT = 1;
    public final static int UPDATE_STATUS_AVAILABLE = 2;
    public final static int UPDATE_STATUS_PROBLEM = 3;
    /**
     * Written by CheckForUpdatesTask on its background thread and read in its onPostExecute on the
     * UI thread; NOT_SET and PROBLEM both fall to the problem panel.
     */
    private int updateStatus = UPDATE_STATUS_NOT_SET;
    
    private Button downloadButton;
    private ProgressDialog downloadingDialog;
    private ProgressDialog installingDialog;
    /**
     * Set by the progress dialogs' cancel listeners and polled by the task loops; each loop stops
     * at its next line once a flag is true.
     */
    protected boolean _downloadWasCancelled = false;
    protected boolean _installWasCancelled = false;
    /**
     * Counts only non-blank downloaded lines, header included; InstallDataTask compares its own
     * row count against this value minus one, and the install dialog uses it as its maximum.
     */
    protected int _numberOfLinesDownloaded = 0;
    protected int _numberOfLinesInstalled = 0;
    protected int _bytesToDownload = 0;
    protected int _bytesDownloaded = 0;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.updates);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        preferences = getSharedPreferences("lhs_data", MODE_PRIVATE);
        inflater = getLayoutInflater();
        mDbHelper = new TestsAdapter(this);
        // The database must be open before updateLocalLastUpdatedDateLabel queries its
        // last-updated time below.
        mDbHelper.openDataBase();
        
		fmt = DateTimeFormat.forPattern(Constants.DATE_FORMAT_FOR_WEB_SERVICE);
		
		updateOptionsLayout = (LinearLayout) findViewById(R.id.update_options_layout);
		
		LinearLayout updateStatusesLayout = (LinearLayout) findViewById(R.id.update_statuses_layout);
		
		// Inflated with no parent and attached to the statuses layout further down; it has to
		// exist before the date label is filled, because that label is looked up inside it.
		updateStatusSubLayout = (RelativeLayout) inflater.inflate(R.layout.update_status, null);
		
		waitingLabel = (TextView) findViewById(R.id.waiting_label);
		
		updateLocalLastUpdatedDateLabel();
		
		//set up any sub layouts
		updateStatusesLayout.addView(updateStatusSubLayout);
		
        //start up the check for updates
        new CheckForUpdatesTask().execute(this);
    }
	
	protected void showUpdateAvailable() {
		RelativeLayout updateAvailableLayout = (RelativeLayout) inflater.inflate(R.layout.update_available, null);
				
		((TextView)updateAvailableLayout.findViewById(R.id.available_update_name)).setText("Test Table");

		// Kept in a field so onClick can tell this button apart by reference.
		downloadButton = (Button) updateAvailableLayout.findViewById(R.id.available_update_download_button);
		
		downloadButton.setOnClickListener(this);
		
		updateOptionsLayout.addView(updateAvailableLayout);
		
	}
	
	protected void showUpdateCurrent() {
		RelativeLayout updateCurrentLayout = (RelativeLayout) inflater.inflate(R.layout.update_current, null);
		
		updateOptionsLayout.addView(updateCurrentLayout);
	}
	
	protected void showNoConnection() {
		// Uses the same layout as showUpdateProblem, so a lost connection and any other problem
		// look identical.
		RelativeLayout updateProblemLayout = (RelativeLayout) inflater.inflate(R.layout.update_problem, null);
		
		updateOptionsLayout.addView(updateProblemLayout);	
	}
	
	protected void showUpdateProblem() {
		RelativeLayout updateProblemLayout = (RelativeLayout) inflater.inflate(R.layout.update_problem, null);
		
		updateOptionsLayout.addView(updateProblemLayout);	
	}	
	
	/*
	 * Handles any outgoing clicks from the Updates Activity
	 */
	public void onClick(View v) {
		// The counters are reset before each run because the tasks only ever add to them; a second
		// attempt after a cancel would otherwise fail the install's row-count check.
		if (v == downloadButton) {
			_downloadWasCancelled = false;
			_installWasCancelled = false;
			_numberOfLinesDownloaded = 0;
			_numberOfLinesInstalled = 0;
			_bytesToDownload = 0;
			_bytesDownloaded = 0;
			new DownloadDataTask().execute(v.getContext());
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	menu.add(0, MENU_ABOUT, 0, "About").setIcon(R.drawable.icon_updates);
    	menu.add(0, MENU_SUPPORT, 0, "Support").setIcon(R.drawable.icon_support);
    	return true;
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        Intent nextIntent = new Intent();
    	switch (item.getItemId()) {
    	    case MENU_ABOUT:
    	    	nextIntent.setClassName("com.zalrovia.labs.mobilemed", "com.zalrovia.labs.mobilemed.AboutActivity");
    	    break;
    	    case MENU_SUPPORT:
    	    	nextIntent.setClassName("com.zalrovia.labs.mobilemed", "com.zalrovia.labs.mobilemed.SupportActivity");	    	    
    	}
        startActivity(nextIntent);
        // The menu item is passed on to the superclass after the activity has been started.
        return super.onMenuItemSelected(featureId, item);
    	
    }
    
    private void showDownloadDialog(String title, String message) {
    	AlertDialog ad = new AlertDialog.Builder(this).create();
    	ad.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
    	});
    	ad.setTitle(title);
    	ad.setMessage(message);
    	ad.show();     	
    }

    private void showDownloadProgress(String title, String message, int progress) {
    	// The dialog is built lazily on the first progress update; later updates only move the
    	// bar, whose 0 to 100 range matches the percentages DownloadDataTask publishes.
    	if (downloadingDialog == null) {
	    	downloadingDialog = new ProgressDialog(this);
	    	downloadingDialog.setCancelable(true);
	    	downloadingDialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					Log.i("test_csv_download_1", "Data download was cancelled.");
					_downloadWasCancelled = true;
					// Removes the partial CSV so that nothing half-downloaded is left behind.
					UpdatesActivity.this.deleteCsv();
				}
	    	});
			downloadingDialog.setTitle(title);
			downloadingDialog.setMessage(message);
			downloadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			downloadingDialog.setProgress(0);
			downloadingDialog.setMax(100);
	    	downloadingDialog.show(); 
    	}
    	downloadingDialog.setProgress(progress);
    }
    
    private void killDownloadProgress() {
    	if (downloadingDialog != null) {
    		downloadingDialog.dismiss();
    		// Clearing the reference makes the next download build a fresh dialog instead of
    		// reusing a dismissed one.
    		downloadingDialog = null;
    	}
    }

    private void showInstallDialog(String title, String message) {
    	AlertDialog ad = new AlertDialog.Builder(this).create();
    	ad.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Relaunching with the same intent and finishing rebuilds the screen, so the date
				// label and the update panel reflect the newly installed data.
				startActivity(getIntent()); //start activity up again after an install is complete
				UpdatesActivity.this.finish();
			}
    	});
    	ad.setTitle(title);
    	ad.setMessage(message);
    	ad.show();     	
    }
	
    private void showInstallProgress(String title, String message, int progress) {
    	if (installingDialog == null) {
    		installingDialog = new ProgressDialog(this);
	    	installingDialog.setCancelable(true);
	    	installingDialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					Log.i("test_table_data_install_1", "Data install was cancelled.");
					_installWasCancelled = true;
				}
	    	});
	    	installingDialog.setTitle(title);
	    	installingDialog.setMessage(message);
	    	installingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    	installingDialog.setProgress(0);
	    	// Read only when the dialog is first created, which happens after the download has
	    	// finished counting lines, so the bar is measured in installed rows.
	    	installingDialog.setMax(_numberOfLinesDownloaded);
	    	installingDialog.show(); 
    	}
    	installingDialog.setProgress(progress);
    	
    }
    
    private void killInstallProgress() {
    	if (installingDialog != null) {
    		installingDialog.dismiss();
    		installingDialog = null;
    	}
    }

	private void updateLocalLastUpdatedDateLabel() {
		TextView updateStatusDate = (TextView) updateStatusSubLayout.findViewById(R.id.update_date);
		DateTime lastUpdatedWhen = new DateTime(mDbHelper.lastUpdated());
		// This local formatter uses the display pattern and hides the field of the same name,
		// which holds the web-service pattern.
		DateTimeFormatter fmt = DateTimeFormat.forPattern(Constants.DATE_FORMAT_FOR_DISPLAY);
		updateStatusDate.setText(lastUpdatedWhen.toString(fmt));
	}

	private void deleteCsv() {
		try {
			getApplicationContext().deleteFile(Constants.CSV_FILENAME);
		} catch (Exception e) {
			Log.e("delete_update_csv", "Error while deleting the downloaded test table update CSV file.", e);
		}
		
	}

	@Override
	protected void onDestroy() {
		mDbHelper.close();
		super.onDestroy();
	}
	
	private class CheckForUpdatesTask extends AsyncTask<Context, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Context ... params) {

			updateStatus = UpdatesActivity.UPDATE_STATUS_AVAILABLE;
			return null;			
		}

		@Override
		protected void onPostExecute(Boolean result) {
			switch (updateStatus) {
				case UPDATE_STATUS_NO_CONNECTION :
					showNoConnection();
					break;
				case UPDATE_STATUS_CURRENT :
					showUpdateCurrent();
					break;
				case UPDATE_STATUS_AVAILABLE :
					showUpdateAvailable();
					break;
				default:
					showUpdateProblem();
					break;
			}
			// The waiting label is hidden only after one of the panels has been added to the
			// options layout.
			waitingLabel.setVisibility(View.GONE);
			super.onPostExecute(result);
		}
	}
	
	private class DownloadDataTask extends AsyncTask<Context, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Context... params) {
			// The first publish makes onProgressUpdate show the download dialog before any network
			// work starts.
			publishProgress(0);
			String currentLine;
			boolean didItWork = false;
			FileOutputStream fos;
			try {
				URL testFileUrl = new URL(Constants.URL_REST_TESTS_CSV);
				URLConnection uConn = testFileUrl.openConnection();
				// Used only as the denominator of the percentage; for example, 2500 of 10000 bytes
				// read publishes floor(25.0) = 25.
				_bytesToDownload = uConn.getContentLength();
				InputStreamReader streamReader = new InputStreamReader(testFileUrl.openStream());
				BufferedReader bufferedReader = new BufferedReader(streamReader);
				fos = openFileOutput(Constants.CSV_FILENAME, MODE_PRIVATE);
				while ((currentLine = bufferedReader.readLine()) != null && ! _downloadWasCancelled) {
					//remove any newline characters we just read in
					currentLine = currentLine.replace("\r\n", "").replace("\n", "");
					fos.write(currentLine.getBytes());
					fos.write("\n".getBytes());
					if (currentLine.trim().length() > 0) {
						_numberOfLinesDownloaded++;
					}
					_bytesDownloaded += currentLine.getBytes().length;
					publishProgress((int) Math.floor((float) _bytesDownloaded / (float) _bytesToDownload * 100));
				}
				fos.close();
				bufferedReader.close();
				// This also becomes true when the loop stopped because of a cancel, which is why
				// onPostExecute checks the cancel flag before treating the result as success.
				didItWork = true;
			} catch (Exception e) {
				Log.e("test_table_download", "Error while downloading a CSV file.", e);
			}
			// The final 100 fills the bar even after an error; the dialog is dismissed in
			// onPostExecute right after.
			publishProgress(100);
			return didItWork;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			showDownloadProgress("Downloading", "Downloading new test table data. To cancel, press Back.", values[0]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			killDownloadProgress();
			if (result) {
				if (_downloadWasCancelled) {
					showDownloadDialog("Update Cancelled", "No changes were made.");
				} else {
					new InstallDataTask().execute(UpdatesActivity.this);
				}
			} else {
				showDownloadDialog("Download Failed", "Unable to download the update file.");
			}
		}
		
	}

	private class InstallDataTask extends AsyncTask<Context, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Context... params) {
			publishProgress(0);
            String line = "";
            boolean didItWork = false;
            // The transaction is begun outside the try, and the finally block always ends it, so
            // every begin is paired with an end, even when a row throws.
            mDbHelper.beginUpdateTransaction();
            try {
            	// The existing rows are deleted inside the same transaction, so whether the
            	// clearing takes effect depends on the transaction being marked successful below.
            	mDbHelper.deleteAllLabTests();
                FileInputStream fis = openFileInput(Constants.CSV_FILENAME);
                InputStreamReader isr = new InputStreamReader(fis);
                BufferedReader br = new BufferedReader(isr);
                int i = 0;
                // The first line read is the header and is discarded; the loop starts on the
                // second line.
                line = br.readLine(); //skip the header line
                line = br.readLine();
                while (line != null && ! _installWasCancelled) {
                	// This counts every line read after the header, blank or not, and only lines
                	// reached before a cancel.
                	i++;
                	// An insert result of -1 is tolerated only for blank lines; any other line
                	// that is not inserted ends the loop through the catch block with the
                	// transaction left unmarked.
                	if (mDbHelper.insertRowFromCsvString(line) == -1 && line.trim().length() > 0) {
                		// a row that was not inserted fails the whole install
                		throw new SQLException("Row was not inserted.");
                	}
                	line = br.readLine();
                	_numberOfLinesInstalled++;
                	publishProgress(_numberOfLinesInstalled);
                }
                br.close();
                isr.close();
                fis.close();
                if (i == _numberOfLinesDownloaded - 1) { //the header was counted when downloading but is not installed
                	// The transaction is marked successful only when the counts match. For
                	// example, 101 downloaded lines (the header plus 100 rows) need i to equal
                	// 100; a cancel that stops at row 40 leaves the transaction unmarked.
                	mDbHelper.setUpdateTransactionSuccessful();
                	didItWork = true;
                } else if (!_installWasCancelled) {
                	Log.e("updates_install_task", "Error importing CSV file - invalid number of rows.");
                }
            } catch (Exception e) {
               	Log.e("updates_install_task", "Error importing CSV file.", e);
               	Log.e("updates_install_task", "Error was caused by line: " + line);
            } finally {
            	mDbHelper.endUpdateTransaction();
            }		
            // Publishing the downloaded line count moves the bar to its maximum before the dialog
            // is dismissed.
            publishProgress(_numberOfLinesDownloaded);
			// A cancel is returned as true so that onPostExecute shows the cancelled message
			// rather than the failure dialog.
			return didItWork || _installWasCancelled;
		}

		@Override
		protected void onProgressUpdate(Integer ... values) {
			super.onProgressUpdate(values);
			showInstallProgress("Installing", "Installing new test table data. To cancel, press Back.", values[0]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			killInstallProgress();
			if (result) {
				if (_installWasCancelled) {
					showDownloadDialog("Installation Cancelled", "No changes were made.");
				} else {
					// Clears any update notification posted under this id, then removes the CSV,
					// which is no longer needed once the rows are installed.
					mNotificationManager.cancel(UpdatesActivity.UPDATE_NOTIFICATION_ID);
					deleteCsv();
					//mark the update as installed and record when it was checked
					SharedPreferences.Editor prefEditor = preferences.edit();
					// Records the check time and clears the update-available flag, so anything
					// reading these preferences sees that no update is pending.
					prefEditor.putLong(Constants.PREF_KEY_LAST_CHECKED_FOR_UPDATES, new DateTime().getMillis());
					prefEditor.putBoolean(Constants.PREF_KEY_UPDATE_AVAILABLE, false);
					prefEditor.commit();
					showInstallDialog("Update Complete", "The test table data was successfully updated.");
				}
			} else {
				// Failure also goes through showInstallDialog, so pressing OK restarts the
				// activity and shows whatever state the database was left in.
				showInstallDialog("Update Failed", "The test table data file was not able to be installed.");
			}
		}
	}
}
