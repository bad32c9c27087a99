/*
 * Robolectric tests of the catalogue screen, driving TestsActivity as a user would: searching by
 * the button or the keyboard's search action, browsing departments on a ViewFlipper and stepping
 * back with the Back key, and opening a test's detail page. JUnit builds a new instance, and so a
 * new activity, for each test. Helpers read list rows through the adapter's cursor and tap rows
 * after a layout pass. A tapped row's screen is built with Host.open from the intent the tap
 * recorded. The detail tests check the HTML handed to the WebView, not rendered text.
 */
package com.zalrovia.labs.mobilemed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
    /**
     * setup() runs create through resume, so the views and the first, unfiltered results exist
     * before any test body runs.
     */
    private final TestsActivity tests = Robolectric.buildActivity(TestsActivity.class).setup().get();

    private ListView list(int id) {
        return tests.findViewById(id);
    }

    /**
     * Each adapter item is the cursor moved to that row, so the column must be in the adapter's
     * query or getColumnIndexOrThrow throws.
     */
    private static List<String> names(ListView list, String column) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            names.add(row.getString(row.getColumnIndexOrThrow(column)));
        }
        return names;
    }

    /** Lays the list out, as the screen would, and taps its row. */
    private static void tap(ListView list, int position) {
        // Without a measure and layout pass the ListView has no child views and getChildAt gives
        // null; the tall height gives child views to the rows the tests tap, and
        // getChildAt(position) matches the row only because a fresh layout starts at the top.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
    }

    private void back() {
        // Both halves of a press are sent, since the default Activity handling of Back acts on the
        // up event after the down.
        tests.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        tests.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Besides names, the mnemonic CBC and the word Potassium each find one test through another
     * field; an empty query brings back all 12 again.
     */
    @Test
    public void searchByNameMnemonicOrIncludesWithTheButtonOrTheKeyboard() {
        ListView results = list(R.id.lab_tests_search_results_list_view);
        assertEquals(12, results.getAdapter().getCount());
        EditText query = tests.findViewById(R.id.lab_tests_search_field);

        query.setText("culture");
        tests.findViewById(R.id.lab_tests_search_button).performClick();
        assertEquals(Arrays.asList("Blood Culture", "Urine Culture"), names(results, "name"));

        query.setText("CBC");
        // IME_ACTION_SEARCH imitates the keyboard's search key, the second path that must run the
        // same search as the button.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(Arrays.asList("Complete Blood Count"), names(results, "name"));

        query.setText("Potassium");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(Arrays.asList("Basic Metabolic Panel"), names(results, "name"));

        query.setText("");
        tests.findViewById(R.id.lab_tests_search_button).performClick();
        assertEquals(12, results.getAdapter().getCount());
    }

    /**
     * Flipper pages are 0 for search, 1 for departments and 2 for one department's tests; each
     * Back goes one page back, and only Back from page 0 finishes the activity.
     */
    @Test
    public void browseADepartmentAndStepBackThroughThePages() {
        ViewFlipper pages = tests.findViewById(R.id.lab_tests_view_flipper);
        tests.findViewById(R.id.show_lab_test_departments_button).performClick();
        assertEquals(1, pages.getDisplayedChild());
        ListView departments = list(R.id.lab_test_department_list_view);
        List<String> names = names(departments, "department");
        assertEquals(Arrays.asList("Blood Bank", "Chemistry", "Hematology", "Immunology", "Microbiology"), names);

        // The row is found by its department name, not a fixed index, and the tap must move the
        // flipper to page 2.
        tap(departments, names.indexOf("Hematology"));
        assertEquals(2, pages.getDisplayedChild());
        assertEquals(Arrays.asList("Complete Blood Count", "Erythrocyte Sedimentation Rate", "Prothrombin Time"),
                names(list(R.id.list_tests_in_department), "name"));

        back();
        assertEquals(1, pages.getDisplayedChild());
        back();
        assertEquals(0, pages.getDisplayedChild());
        // The two Backs so far only moved the flipper; the third, from the first page, closes the
        // screen.
        assertFalse(tests.isFinishing());
        back();
        assertTrue(tests.isFinishing());
    }

    /**
     * Searches, taps the first result and builds the started TestDetailActivity from the recorded
     * intent, since Robolectric only records the start.
     */
    private TestDetailActivity openDetail(String query) throws Exception {
        EditText field = tests.findViewById(R.id.lab_tests_search_field);
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        tap(list(R.id.lab_tests_search_results_list_view), 0);
        return (TestDetailActivity) Host.open(shadowOf(tests).getNextStartedActivity());
    }

    @Test
    public void tappingATestOpensItsDetailPage() throws Exception {
        ListView results = list(R.id.lab_tests_search_results_list_view);
        TestDetailActivity detail = openDetail("BMP");
        // The tap puts the row's id in this extra, and it must equal column 0 of the first
        // result's cursor row.
        long id = detail.getIntent().getLongExtra("com.zalrovia.labs.testId", 0);
        assertEquals(((Cursor) results.getAdapter().getItem(0)).getLong(0), id);

        // Robolectric's WebView keeps the data of the last loadDataWithBaseURL call, which is the
        // generated page.
        String page = shadowOf((WebView) detail.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<h1>Basic Metabolic Panel*</h1><p>Chemistry</p>"));
        assertTrue(page.contains("<h3>Last Updated</h3><p>March 14, 2013</p>"));
        assertTrue(page.contains("<h3>Patient Preparation</h3><p>Fast for 8 hours when possible.</p>"));
        assertTrue(page.contains("<h3>Method</h3><p>Ion-selective electrode; spectrophotometry</p>"));
        assertTrue(page.contains("<p>Sodium: 136-145 mmol/L<br /><br />Potassium: 3.5-5.1 mmol/L</p>"));
        assertTrue(page.contains("<h3>CPT Code</h3><p>80048</p><h3>Mnemonic</h3><p>BMP</p>"));
        assertTrue(page.contains("href=\"http://www.clinic-portal.example/~/media/chemistry/bmp-guide.pdf\""));
        assertTrue(page.contains("Test ID: " + id));
        // Sections that have no value for this test are left out, and the page must contain no [
        // character at all.
        assertFalse(page.contains("Therapeutic Range"));
        assertFalse(page.contains("Note"));
        assertFalse(page.contains("["));
    }

    @Test
    public void detailPageLeavesOutWhatATestLacks() throws Exception {
        // Four columns of the BMP row are set to null directly in the app's database file, opened
        // by path read-write, before the page is built.
        ContentValues missing = new ContentValues();
        for (String column : new String[] {"m_date_mod", "stat", "department", "reference"}) {
            missing.putNull(column);
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(tests.getDatabasePath(Constants.DB_FILENAME).getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        db.update(TestsAdapter.TEST_TABLE_NAME, missing, "mnemonic = ?", new String[] {"BMP"});
        db.close();

        String page = shadowOf((WebView) openDetail("BMP").findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        // With those columns null the heading loses its star, the department paragraph stays but
        // is empty, and the Last Updated section is dropped.
        assertTrue(page.contains("<h1>Basic Metabolic Panel</h1><p></p>"));
        assertTrue(page.contains("<p>Potassium: 3.5-5.1 mmol/L</p>"));
        assertFalse(page.contains("Last Updated"));
        assertFalse(page.contains("["));
    }

    @Test
    public void helpButtonOpensTheHelpScreen() throws Exception {
        // The help button must be visible on the detail page before it is tapped.
        TestDetailActivity detail = openDetail("Lipid");
        assertEquals(View.VISIBLE, detail.findViewById(R.id.help_button).getVisibility());
        detail.findViewById(R.id.help_button).performClick();
        // The help screen is built from the intent the button recorded and must show the help
        // string among its visible texts.
        TestHelpActivity help = (TestHelpActivity) Host.open(shadowOf(detail).getNextStartedActivity());
        assertTrue(Host.texts(help.getWindow().getDecorView()).contains(help.getString(R.string.test_help_text)));
    }
}
