/*
 * Builds a lab test's detail page by reading one database row into strings and filling HTML
 * templates stored as assets under html/test_detail/. onCreate first loads the top-level template.
 * It then splices the collection, testing, results and reference section templates into their
 * bracketed tags. Each field tag is then filled through loadTemplateAndParse, which loads a small
 * per-field snippet only when the value has text and otherwise erases the tag. Because each
 * section's field tags exist only after that section is spliced in, the order of these
 * replacements matters. The database helper is opened in onCreate and closed in onDestroy; the
 * help button and the options menu start other activities by explicit class name.
 */
package com.zalrovia.labs.mobilemed;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Shows one lab test as HTML: fills the asset templates with the cursor's column values and loads
 * the result into the WebView. The test comes from the "com.zalrovia.labs.testId" extra.
 */
public class TestDetailActivity extends Activity {
    
    /**
     * Prefix that getHTMLTemplate puts before every template name, so "collection/collection.html"
     * opens html/test_detail/collection/collection.html from the assets.
     */
    public static final String LAB_TEST_HTML_BASE_PATH = "html/test_detail/";
	
	/* Menu bar navigation options */
	private static final int MENU_ABOUT = Menu.FIRST + 1;	
	/**
	 * The menu IDs are offsets from Menu.FIRST so the three items stay distinct;
	 * onMenuItemSelected switches on these same values to pick the screen to open.
	 */
	private static final int MENU_SUPPORT = Menu.FIRST + 2;
	private static final int MENU_UPDATES = Menu.FIRST + 3;
	
	private TextView titleBar;
	private Button helpButton;
	/**
	 * Opened in onCreate before any query and closed in onDestroy, so it lives for the whole life
	 * of the activity.
	 */
	private TestsAdapter mDbHelper;
	private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set layout
        setContentView(R.layout.webview);
        
        // Header bar
        titleBar = (TextView) findViewById(R.id.title_bar);
        // The header shows fixed text rather than the test's name; the name appears inside the
        // HTML page.
        titleBar.setText("Test Table");
        
        helpButton = (Button) findViewById(R.id.help_button);
        helpButton.setOnClickListener(new View.OnClickListener() {

	            public void onClick(View v) {
	            	Intent nextIntent = new Intent();
	            	// Names the target by package and class, so renaming or moving
	            	// TestHelpActivity needs this string changed too.
	            	nextIntent.setClassName("com.zalrovia.labs.mobilemed", "com.zalrovia.labs.mobilemed.TestHelpActivity");
		            startActivity(nextIntent);
	            }
	            
        	}
        );
        
        helpButton.setVisibility(View.VISIBLE);
        
        // Open database connection and pass current activity as context
        mDbHelper = new TestsAdapter(this);
        // Must be opened before fetchTest below, since the query runs on this connection.
        mDbHelper.openDataBase();
        
        // With no extra, the ID defaults to 0; that value is queried and also written into the
        // page's [test-id] tag at the end.
        long testID = getIntent().getLongExtra("com.zalrovia.labs.testId", 0);
        
        webView = (WebView) findViewById(R.id.webview);
        Cursor labTest = mDbHelper.fetchTest(testID);
        
        // Ties the cursor's lifecycle to this activity, so the activity handles deactivating and
        // closing it rather than this method.
        startManagingCursor(labTest);
        
        // Initialize variables to prevent compile-time warnings
        // about uninitialized value
        String tLastUpdated = "";
        // These empty defaults matter at runtime: if a cursor read below throws, every field not
        // yet read keeps "", and loadTemplateAndParse then drops that field's tag.
        String tName = "";
        String tDepartment = "";
        String tStat = "";
        
        String tSynonyms = "";
        String tIncludes = "";
        String tGuidelines = "";
        
        String tStability = "";
        String tPatientPreparation = "";
        String tCollect = "";
        String tSupplyItemNumber = "";
        String tHandling = "";
        String tPreferredVolume = "";
        String tMinimumVolume = "";
        String tTransport = "";
        String tRejectionCriteria = "";
        
        String tNote = "";
        String tTestPerformed = "";
        String tReported = "";
        String tMethod = "";
        String tReferral = "";
        
        String tReference = "";
        String tReference2 = "";
        String tTherapeutic = "";
        String tTherapeutic2 = "";
        String tToxic = "";
        String tToxic2 = "";
        String tCriticalValues = "";
        String tCriticalValues2 = "";
        String tCpt = "";
        String tInfo = "";
        
        String tMnemonic = "";
        
        String tBpDescription = ""; // bp_description
        String tBpAvailability = ""; // bp_availability
        String tBpStorage = ""; // bp_storage
        String tBpExpiration = ""; // bp_expiration
        String tBpReported = ""; // bp_reported
        String tBpComment = ""; // bp_comment
        String tBpUse = ""; // bp_use
        String tBpLimitations = ""; // bp_limitations
        String tBpDosage = ""; // bp_dosage
        String tBpAdministration = ""; // bp_administration
        
        
        try {
	        // getColumnIndexOrThrow throws if a column is missing, and getString fails if the
	        // cursor is not on a row; either jumps to the catch and leaves this and all later
	        // fields at their previous values. getString may also return null for SQL NULL, which
	        // is why later code checks for null.
	        tLastUpdated = labTest.getString(labTest.getColumnIndexOrThrow("m_date_mod"));
	        tName = labTest.getString(labTest.getColumnIndexOrThrow("name"));
	        tDepartment = labTest.getString(labTest.getColumnIndexOrThrow("department"));
	        tStat = labTest.getString(labTest.getColumnIndexOrThrow("stat"));
	        
	        tSynonyms = labTest.getString(labTest.getColumnIndexOrThrow("synonyms"));
	        tIncludes = labTest.getString(labTest.getColumnIndexOrThrow("includes"));
	        tGuidelines = labTest.getString(labTest.getColumnIndexOrThrow("guidelines"));
	        
	        tStability = labTest.getString(labTest.getColumnIndexOrThrow("stability"));
	        tPatientPreparation = labTest.getString(labTest.getColumnIndexOrThrow("patientpreparation")); 
	        tCollect = labTest.getString(labTest.getColumnIndexOrThrow("collect"));
	        tSupplyItemNumber = labTest.getString(labTest.getColumnIndexOrThrow("supplyItemNumber"));
	        tHandling = labTest.getString(labTest.getColumnIndexOrThrow("handling"));
	        tPreferredVolume = labTest.getString(labTest.getColumnIndexOrThrow("preferredvolume"));
	        tMinimumVolume = labTest.getString(labTest.getColumnIndexOrThrow("minimumvolume"));
	        tTransport = labTest.getString(labTest.getColumnIndexOrThrow("transport"));
	        tRejectionCriteria = labTest.getString(labTest.getColumnIndexOrThrow("rejectioncriteria"));
	        
	        tNote = labTest.getString(labTest.getColumnIndexOrThrow("note"));
	        tTestPerformed = labTest.getString(labTest.getColumnIndexOrThrow("test_performed"));
	        tReported = labTest.getString(labTest.getColumnIndexOrThrow("reported"));
	        tMethod = labTest.getString(labTest.getColumnIndexOrThrow("method"));
	        tReferral = labTest.getString(labTest.getColumnIndexOrThrow("referral"));
	        
	        tReference = labTest.getString(labTest.getColumnIndexOrThrow("reference"));
	        tReference2 = labTest.getString(labTest.getColumnIndexOrThrow("reference2"));
	        tTherapeutic = labTest.getString(labTest.getColumnIndexOrThrow("therapeutic"));
	        tTherapeutic2 = labTest.getString(labTest.getColumnIndexOrThrow("therapeutic2"));
	        tToxic = labTest.getString(labTest.getColumnIndexOrThrow("toxic"));
	        tToxic2 = labTest.getString(labTest.getColumnIndexOrThrow("toxic2"));
	        tCriticalValues = labTest.getString(labTest.getColumnIndexOrThrow("critical_values"));
	        tCriticalValues2 = labTest.getString(labTest.getColumnIndexOrThrow("critical_values2"));
	        tCpt = labTest.getString(labTest.getColumnIndexOrThrow("cpt"));
	        tInfo = labTest.getString(labTest.getColumnIndexOrThrow("info"));
	        
	        tMnemonic = labTest.getString(labTest.getColumnIndexOrThrow("mnemonic"));

	        // Columns prefixed bp_ feed the blood-product fields in the results section; they are
	        // read last, so a failure earlier in the block also leaves them empty.
	        tBpDescription = labTest.getString(labTest.getColumnIndexOrThrow("bp_description"));
	        tBpAvailability = labTest.getString(labTest.getColumnIndexOrThrow("bp_availability"));
	        tBpStorage = labTest.getString(labTest.getColumnIndexOrThrow("bp_storage"));
	        tBpExpiration = labTest.getString(labTest.getColumnIndexOrThrow("bp_expiration"));
	        tBpReported = labTest.getString(labTest.getColumnIndexOrThrow("bp_reported"));
	        tBpComment = labTest.getString(labTest.getColumnIndexOrThrow("bp_comment"));
	        tBpUse = labTest.getString(labTest.getColumnIndexOrThrow("bp_use"));
	        tBpLimitations = labTest.getString(labTest.getColumnIndexOrThrow("bp_limitations"));
	        tBpDosage = labTest.getString(labTest.getColumnIndexOrThrow("bp_dosage"));
	        tBpAdministration = labTest.getString(labTest.getColumnIndexOrThrow("bp_administration"));
	        
        } catch (Exception e) {
        	// The error is logged and swallowed, so the page still renders from whatever fields
        	// were read before the failure.
        	Log.e("test_name", "error pulling test name from cursor", e);
        }

        
        // build html string
        String testDetailHTML = getHTMLTemplate("test-detail.html");
        
        // Set stat value
        if ("Y".equalsIgnoreCase(tStat)) {
        	// Only "Y", in any letter case, adds the asterisk; "N", empty or null removes the tag,
        	// since equalsIgnoreCase returns false for a null argument.
        	testDetailHTML = testDetailHTML.replace("[stat]", "*");
        } else {
        	testDetailHTML = testDetailHTML.replace("[stat]", "");
        }
        
        // Set title
        testDetailHTML = testDetailHTML.replace("[test-name]", tName == null ? "" : tName);
        // Set category
        testDetailHTML = testDetailHTML.replace("[category]", tDepartment == null ? "" : tDepartment);
        
        // Try to parse in synonoms
        testDetailHTML = loadTemplateAndParse(testDetailHTML, "", "synonyms", tSynonyms);
        
        // Try to parse in includes
        testDetailHTML = loadTemplateAndParse(testDetailHTML, "", "includes", tIncludes);
        
        // Try to parse in guidelines
        testDetailHTML = loadTemplateAndParse(testDetailHTML, "", "guidelines", tGuidelines);
        
        // The stored date is read as "yyyy-MM-dd HH:mm:ss" and shown as the full month name, the
        // day without a leading zero, and the year. A missing or unreadable date leaves it out.
        String tLastUpdatedShown = "";
        try {
	        // parseDateTime throws on a null or non-matching string; the catch then leaves the
	        // shown date empty, and the last-updated tag is removed below.
	        DateTimeFormatter fmt1 = DateTimeFormat.forPattern(Constants.DATE_FORMAT_FOR_SQLITE);
	        DateTime lastUpdated = fmt1.parseDateTime(tLastUpdated);
	        DateTimeFormatter fmt2 = DateTimeFormat.forPattern(Constants.DATE_FORMAT_FOR_DISPLAY);
	        tLastUpdatedShown = lastUpdated.toString(fmt2);
        } catch (Exception e) {
        	Log.e("last_updated", "error reading the test's last updated date", e);
        }
        // Uses the empty path prefix, so the snippet is read from
        // html/test_detail/last-updated.html.
        testDetailHTML = loadTemplateAndParse(testDetailHTML, "", "last-updated", tLastUpdatedShown);
        
        /***********************************************************************
        *   BUILD COLLECTION
        ***********************************************************************/

        // get collection template, inject in test detil template
        String htmlPart = getHTMLTemplate("collection/collection.html");
        // The collection template carries the [collection-...] tags, so this splice has to happen
        // before the nine calls below or they would find nothing to replace.
        testDetailHTML = testDetailHTML.replace("[collection]", htmlPart);
        
        // Try to parse in preparation
        testDetailHTML = loadTemplateAndParse(testDetailHTML, "collection/", "collection-preparation", tPatientPreparation);
        // For example, a collect value of "Lavender top" loads collection/collection-collect.html,
        // puts the text into that snippet's [collection-collect] tag, then puts the snippet into
        // the page.
        testDetailHTML = loadTemplateAndParse(testDetailHTML, "collection/", "collection-collect", tCollect);
        testDetailHTML = loadTemplateAndParse(testDetailHTML, "collection/", "collection-supplyitemnumber", tSupplyItemNumber);
        testDetailHTML = loadTemplateAndParse(testDetailHTML, "collection/", "collection-handling", tHandling);
        testDetailHTML = loadTemplateAndParse(testDetailHTML, "collection/", "collection-preferred", tPreferredVolume);
        testDetailHTML = loadTemplateAndParse(testDetailHTML, "collection/", "collection-minimum", tMinimumVolume);
        testDetailHTML = loadTemplateAndParse(testDetailHTML, "collection/", "collection-transport", tTransport);
        testDetailHTML = loadTemplateAndParse(testDetailHTML, "collection/", "collection-rejection", tRejectionCriteria);
        testDetailHTML = loadTemplateAndParse(testDetailHTML, "collection/", "collection-stability", tStability);
        
        /***********************************************************************
         *   BUILD TESTING
         ***********************************************************************/
        htmlPart = getHTMLTemplate("testing/testing.html");
        // Same pattern as collection: the testing template must be in the page before its
        // [testing-...] tags can be filled.
        testDetailHTML = testDetailHTML.replace("[testing]", htmlPart);
        
        // Try to parse in testing sections
        testDetailHTML = loadTemplateAndParse(testDetailHTML, "testing/", "testing-note", tNote);
        // A field whose column is null or only whitespace drops its tag, so no heading or empty
        // box is shown for it.
        testDetailHTML = loadTemplateAndParse(testDetailHTML, "testing/", "testing-performed", tTestPerformed);
        testDetailHTML = loadTemplateAndParse(testDetailHTML, "testing/", "testing-reported", tReported);
        testDetailHTML = loadTemplateAndParse(testDetailHTML, "testing/", "testing-method", tMethod);
        testDetailHTML = loadTemplateAndParse(testDetailHTML, "testing/", "testing-referral", tReferral);
        
        /***********************************************************************
         *   BUILD RESULTS
         ***********************************************************************/
        htmlPart = getHTMLTemplate("results/results.html");
        // Splices in the results template, which holds the tags for both the ranges and the
        // blood-product fields below.
        testDetailHTML = testDetailHTML.replace("[results]", htmlPart);
        
        // Try to parse in results
        testDetailHTML = loadTemplateAndParse(testDetailHTML, "results/", "results-reference", combineOrIgnore(tReference, tReference2));
        testDetailHTML = loadTemplateAndParse(testDetailHTML, "results/", "results-critical", combineOrIgnore(tCriticalValues, tCriticalValues2));
        testDetailHTML = loadTemplateAndParse(testDetailHTML, "results/", "results-therapeutic", combineOrIgnore(tTherapeutic, tTherapeutic2));
        testDetailHTML = loadTemplateAndParse(testDetailHTML, "results/", "results-toxic", combineOrIgnore(tToxic, tToxic2));
        // The info column fills the comments tag; results-comment below is a separate tag filled
        // from bp_comment.
        testDetailHTML = loadTemplateAndParse(testDetailHTML, "results/", "results-comments", tInfo);
        
        // Try to parse in properties from blood product info
        testDetailHTML = loadTemplateAndParse(testDetailHTML, "results/", "results-description", tBpDescription);
        testDetailHTML = loadTemplateAndParse(testDetailHTML, "results/", "results-availability", tBpAvailability);
        testDetailHTML = loadTemplateAndParse(testDetailHTML, "results/", "results-storage", tBpStorage);
        testDetailHTML = loadTemplateAndParse(testDetailHTML, "results/", "results-expiration", tBpExpiration);
        testDetailHTML = loadTemplateAndParse(testDetailHTML, "results/", "results-reported", tBpReported);
        testDetailHTML = loadTemplateAndParse(testDetailHTML, "results/", "results-comment", tBpComment);
        testDetailHTML = loadTemplateAndParse(testDetailHTML, "results/", "results-use", tBpUse);
        testDetailHTML = loadTemplateAndParse(testDetailHTML, "results/", "results-limitations", tBpLimitations);
        testDetailHTML = loadTemplateAndParse(testDetailHTML, "results/", "results-dosage", tBpDosage);
        testDetailHTML = loadTemplateAndParse(testDetailHTML, "results/", "results-administration", tBpAdministration);
        
        /***********************************************************************
         *   BUILD REFERENCE
         ***********************************************************************/
        htmlPart = getHTMLTemplate("reference/reference.html");
        // The reference section is spliced last; its two tags are filled right after.
        testDetailHTML = testDetailHTML.replace("[reference]", htmlPart);
        
        // Try to parse in reference
        testDetailHTML = loadTemplateAndParse(testDetailHTML, "reference/", "reference-cpt", tCpt);
        testDetailHTML = loadTemplateAndParse(testDetailHTML, "reference/", "reference-mnemonic", tMnemonic);
        
        // Insert test ID
        testDetailHTML = testDetailHTML.replace("[test-id]", String.valueOf(testID));
        
        // Insert into webview
        webView.loadDataWithBaseURL("file:///android_asset/html/", testDetailHTML, "text/html", "UTF-8", ""); 
    }
    
    /**
     * Reads the asset as UTF-8 and returns its text. On a missing file or read error it logs and
     * returns "", because output is set only after the whole file is read; replacing a tag with
     * that result simply erases the tag.
     */
    private String getHTMLTemplate(String filename) {
        StringBuilder stringBuilder = new StringBuilder();
        String output = "";
        try {
        	InputStream inputStream = this.getAssets().open(LAB_TEST_HTML_BASE_PATH + filename);
	        BufferedReader reader = new BufferedReader(
	                    new InputStreamReader(inputStream, "UTF-8")); 
	        
	        String line = "";
	        while ((line = reader.readLine()) != null) {
	                // readLine strips line endings and none are added back, so lines are joined
	                // directly: "<p>a" followed by "b</p>" becomes "<p>ab</p>".
	                stringBuilder.append(line);
	        }
	        
	        output = stringBuilder.toString();
	        reader.close();
	        inputStream.close();
	        return output;
        } catch (Exception e) {
        	Log.e("html_string_builder", "error building test detail html string", e);
        }
        
        return output;
    }

    /**
     * Replaces every [name] tag in root. When content has non-whitespace text, it loads basePath +
     * name + ".html", puts the content into that snippet's own [name] tag, and puts the filled
     * snippet in place of [name] in root. Null or blank content removes the tag. For example, name
     * "testing-method" with "ELISA" reads testing/testing-method.html.
     */
    private String loadTemplateAndParse(String root, String basePath, String name, String content) {
    	String tagName = "["+name+"]";
    	if (content != null && content.trim().length() > 0) {
			String htmlPart = getHTMLTemplate(basePath + name + ".html");
			// Before insertion, the content goes through
			// TestsAdapter.fullyQualifyLegacyUrlsInString.
			htmlPart = htmlPart.replace(tagName, TestsAdapter.fullyQualifyLegacyUrlsInString(content));
			root = root.replace(tagName, htmlPart);
		} else {
			root = root.replace(tagName, "");
		}
    	
    	return root;
	}
    
    /* Creates the menu items */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The superclass is called first; returning true lets the menu be shown.
		super.onCreateOptionsMenu(menu);
		
		// Each item's ID is the one matched in onMenuItemSelected, so the IDs and the switch cases
		// must be changed together.
		menu.add(0, MENU_ABOUT, 0, "About").setIcon(R.drawable.icon_about);
		menu.add(0, MENU_SUPPORT, 0, "Support").setIcon(R.drawable.icon_support);
		menu.add(0, MENU_UPDATES, 0, "Updates").setIcon(R.drawable.icon_updates);
		return true;
	}
	
	
	/* Handles item selections */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Starts with no target; the switch sets the component by package and class name.
		Intent nextIntent = new Intent();
		
		switch (item.getItemId()) {
		case MENU_ABOUT:
			nextIntent.setClassName("com.zalrovia.labs.mobilemed", "com.zalrovia.labs.mobilemed.AboutActivity");
			break;
		case MENU_SUPPORT:
			nextIntent.setClassName("com.zalrovia.labs.mobilemed", "com.zalrovia.labs.mobilemed.SupportActivity");
			break;
		case MENU_UPDATES:
			nextIntent.setClassName("com.zalrovia.labs.mobilemed", "com.zalrovia.labs.mobilemed.UpdatesActivity");
			break;
		}
		
		// After launching the chosen screen, the item is also passed to the superclass for its
		// default handling.
		startActivity(nextIntent);
		
		return super.onMenuItemSelected(featureId, item);
	}
	
	// Put two string between break lines, or just display the one that has content
	private String combineOrIgnore(String first, String second) {
		// Text in both values: they are joined with two line breaks, so "1-2" and "3-4" give
		// "1-2<br /><br />3-4".
		if (first != null && first.trim().length() > 0 && second != null && second.trim().length() > 0) {
			first = first + "<br /><br />" + second;
		} else if (first == null || first.trim().length() <= 0) {
			first = second;
		}
		return first;
	}

	@Override
	protected void onDestroy() {
        // Closes the helper opened in onCreate before the superclass tears down the activity.
        mDbHelper.close();
		super.onDestroy();
	}
}
