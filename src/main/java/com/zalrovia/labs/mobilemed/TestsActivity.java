/*
 * Shows lab tests two ways, as a text search and as a list grouped by department, on a ViewFlipper
 * with three pages: search results at index 0, departments at index 1 and one department's tests
 * at index 2. onCreate opens the database through TestsAdapter and fills the first two pages.
 * Picking a department fills page 2 and then flips to it. Tapping a test on page 0 or page 2
 * starts TestDetailActivity with that test's row id. The Back key steps back one page before the
 * activity may close, and onDestroy closes the helper.
 */
package com.zalrovia.labs.mobilemed;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

public class TestsActivity
extends Activity
implements View.OnClickListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener {
    
    /**
     * Page indexes are fixed by the addView order in onCreate, and the switch statements below
     * rely on them.
     */
    ViewFlipper viewFlipper;
    ViewSwitcher viewSwitcher;
    RelativeLayout searchResultsLayout;
    ListView searchResultsListView;
    LinearLayout departmentsListLayout;
    ListView departmentsListView;
    LinearLayout departmentTestsListLayout;
    ListView departmentTestsListView;
    Button doSearch;
    Button showDepartments;
    Button showSearch;
    
    /**
     * Source of every list cursor; it is opened in onCreate and closed in onDestroy.
     */
    private TestsAdapter mDbHelper;
    
    private EditText searchQueryField;
    
    public static final int INSERT_ID = Menu.FIRST;
    
    /**
     * Department name read from the tapped row's text, used as the filter by
     * fillLabTestListDataForDepartment.
     */
    private String selectedDepartment;
    
    /** Called when the activity is first created. */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_view_flipper);

        mDbHelper = new TestsAdapter(this);
        // Must run before the fill calls below, because every query goes through the handle this
        // opens.
        mDbHelper.openDataBase();
        
        viewFlipper = (ViewFlipper) findViewById(R.id.lab_tests_view_flipper);
        
        LayoutInflater mInflater = getLayoutInflater();
        
        searchResultsLayout      = (RelativeLayout) mInflater.inflate(R.layout.test_search, null);
        departmentsListLayout    = (LinearLayout)   mInflater.inflate(R.layout.test_departments_list, null);
        departmentTestsListLayout = (LinearLayout)   mInflater.inflate(R.layout.test_department, null);
        
        // The search field, lists and buttons live inside these inflated pages, so the
        // findViewById calls below only find them after the pages are attached here.
        viewFlipper.addView(searchResultsLayout, 0);
        viewFlipper.addView(departmentsListLayout, 1);
        viewFlipper.addView(departmentTestsListLayout, 2);
        
        searchQueryField = (EditText) findViewById(R.id.lab_tests_search_field);
        searchQueryField.setOnEditorActionListener(this);
        
        searchResultsListView = (ListView) findViewById(R.id.lab_tests_search_results_list_view);
        searchResultsListView.setFastScrollEnabled(true);
        
        departmentsListView = (ListView) findViewById(R.id.lab_test_department_list_view);
        
        doSearch = (Button) findViewById(R.id.lab_tests_search_button);
        showSearch = (Button) findViewById(R.id.show_lab_tests_search_button);
        showDepartments = (Button) findViewById(R.id.show_lab_test_departments_button);
        
        doSearch.setOnClickListener(this);
        showSearch.setOnClickListener(this);
        showDepartments.setOnClickListener(this);
        
        // An empty term becomes "%%" in TestsAdapter.search, so the first page starts with every
        // test whose name, mnemonic or includes value is not NULL.
        fillLabTestListData("");
        fillLabTestDepartmentListData();
        
        searchResultsListView.requestFocus();
    }
    
    // fill list with search results
    private void fillLabTestListData(String searchQueryString) {
        Cursor labTestSearchResultsCursor = mDbHelper.search(searchQueryString);
        // The activity manages each cursor's lifecycle, so every new search adds one more managed
        // cursor.
        startManagingCursor(labTestSearchResultsCursor);
        String[] searchResultsFromFields = new String[] { TestsAdapter.TEST_NAME_FIELD };
        int[] searchResultsToFields = new int[] { R.id.lab_test_name };

        LabTestsCursorAdapter tests = new LabTestsCursorAdapter(
            this,
            R.layout.test_row,
            labTestSearchResultsCursor,
            searchResultsFromFields,
            searchResultsToFields
        );
        
        // Replacing the adapter swaps the list's contents for the new cursor's rows.
        searchResultsListView.setAdapter(tests);
        searchResultsListView.setOnItemClickListener(this);
    }
    
    // fill list with department names
    private void fillLabTestDepartmentListData() {
        Cursor labTestDepartmentsCursor = mDbHelper.getDepartments();
        startManagingCursor(labTestDepartmentsCursor);
        String[] departmentsFromFields = new String[] { TestsAdapter.TEST_DEPARTMENT_FIELD };
        int[] departmentsToFields = new int[] { R.id.lab_test_department_name };

        SimpleCursorAdapter departments = new SimpleCursorAdapter(
            this,
            R.layout.test_department_row,
            labTestDepartmentsCursor,
            departmentsFromFields,
            departmentsToFields
        );
        
        departmentsListView.setAdapter(departments);
        departmentsListView.setOnItemClickListener(this);
    }
    
    // fill list for just one department
    private void fillLabTestListDataForDepartment() {
        Cursor labTestListCursor = mDbHelper.getTestsForDepartment(selectedDepartment);
        startManagingCursor(labTestListCursor);
        String[] fromFields = new String[] { TestsAdapter.TEST_NAME_FIELD };
        int[] toFields = new int[] { R.id.lab_test_name };
        LabTestsCursorAdapter labTestsCursorAdapter = new LabTestsCursorAdapter(
            this,
            R.layout.test_row,
            labTestListCursor,
            fromFields,
            toFields
        );
        // Looked up on each call, which works because page 2 was attached to the flipper in
        // onCreate.
        departmentTestsListView = (ListView) findViewById(R.id.list_tests_in_department);
        departmentTestsListView.setFastScrollEnabled(true);
        departmentTestsListView.setAdapter(labTestsCursorAdapter);
        departmentTestsListView.setOnItemClickListener(this);
    }
    
    // menu options available when user hits the menu button
    @Override 
    public boolean onCreateOptionsMenu(Menu menu){
        super.onCreateOptionsMenu(menu);

        // The MENU_ ids are static finals, so they are set before this runs even though they are
        // declared below.
        menu.add(0, MENU_ABOUT, Menu.NONE, "About").setIcon(R.drawable.icon_about);
        menu.add(0, MENU_SUPPORT, Menu.NONE, "Support").setIcon(R.drawable.icon_support);
        menu.add(0, MENU_UPDATES, Menu.NONE, "Updates").setIcon(R.drawable.icon_updates);
        
        return true;
    }
    
    /**
     * Menu.FIRST + 1 to + 3, so none of them equals INSERT_ID, which is Menu.FIRST.
     */
    private static final int MENU_ABOUT = Menu.FIRST + 1;
    private static final int MENU_SUPPORT = Menu.FIRST + 2;
    private static final int MENU_UPDATES = Menu.FIRST + 3;
    
    // what we do when user selects an item in the menu
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item){ 
        Intent nextIntent = new Intent();

        switch (item.getItemId()){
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

        startActivity(nextIntent);
        return super.onMenuItemSelected(featureId, item);
    }

	@Override
	public void onClick(View clicked) {
		// The three checks compare object identity with the buttons stored in onCreate.
		if (clicked == doSearch) {
			searchAndDismiss();
		}
		if (clicked == showSearch) {
	    	// Going to page 0: from page 1 step back; from page 2 showNext wraps from the last
	    	// child to the first.
	    	switch (viewFlipper.getDisplayedChild()) {
	    		case 1:
	    			viewFlipper.showPrevious();
	    		break;
	    		
	    		case 2:
	    			viewFlipper.showNext();
	    		break;
	    		
	    	}
	    	// The selected states mark which of the two buttons is active.
	    	showDepartments.setSelected(false);
	    	showSearch.setSelected(true);
		}
		if (clicked == showDepartments) {
			// Only page 0 flips to page 1; on pages 1 and 2 the page stays the same, but the
			// button states still change.
			switch (viewFlipper.getDisplayedChild()) {
				case 0:
					viewFlipper.showNext();
					departmentsListLayout.requestFocus();
				break;
			}
			showSearch.setSelected(false);
			showDepartments.setSelected(true);
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// For these lists the id is the cursor's _id value, which is the test's row id.
		if (parent == searchResultsListView || parent == departmentTestsListView) {
			Intent intent = new Intent(this, TestDetailActivity.class);
			intent.putExtra("com.zalrovia.labs.testId", id);
			startActivity(intent);
		}
		if (parent == departmentsListView) {
	    	// getChildAt indexes only the visible rows, so the adapter position is shifted by the
	    	// first visible one; for example, position 12 with first visible 10 gives child 2. The
	    	// name comes from the row text because the departments cursor uses the name itself as
	    	// its _id.
	    	RelativeLayout currentListRowLayout = (RelativeLayout) departmentsListView.getChildAt(position - departmentsListView.getFirstVisiblePosition());
	    	TextView deptText = (TextView) currentListRowLayout.findViewById(R.id.lab_test_department_name);
	    	selectedDepartment = (String) deptText.getText();
			showDepartment();
		}
	}
	
	/**
	 * Always ends on page 2: from page 0 showPrevious wraps to the last child, and from page 1
	 * showNext steps forward. When page 2 is already showing, only its list is refilled.
	 */
	private void showDepartment() {
		fillLabTestListDataForDepartment();
		
		switch (viewFlipper.getDisplayedChild()) {
			case 0:
				viewFlipper.showPrevious();
			break;
			case 1:
				viewFlipper.showNext();
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean done = false;
		// On pages 1 and 2 the page steps back, super is not called and done stays false, so the
		// activity stays open. Only page 0 uses the default Back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// back steps through the flipper pages before leaving the activity
			switch (viewFlipper.getDisplayedChild()) {
				case 1:
					viewFlipper.showPrevious();
				break;
				case 2:
					viewFlipper.showPrevious();
				break;
				default:
					done = super.onKeyDown(keyCode, event);
				break;
			}
		} else {
			done = super.onKeyDown(keyCode, event);
		}
		return done;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean done = false;
		// Returns true only for the search action from the query field; any other action is left
		// to default handling.
		switch (actionId) {
			case EditorInfo.IME_ACTION_SEARCH:
			  if (v == searchQueryField) {
				  searchAndDismiss();
				  done = true;
			  }
			  
			break;
		}
		return done;
	}
	
	private void searchAndDismiss() {
		// The raw field text is used as the LIKE term, so % and _ typed by the user act as
		// wildcards.
		fillLabTestListData(searchQueryField.getText().toString());
		
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		// HIDE_NOT_ALWAYS hides the soft keyboard unless it was shown with SHOW_FORCED. Focus then
		// moves to the results list.
		inputManager.hideSoftInputFromWindow(searchQueryField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		searchResultsListView.requestFocus();
	}

	@Override
	protected void onDestroy() {
		// Closes the database handle before the activity itself is torn down.
		mDbHelper.close();
		super.onDestroy();
	}
}
