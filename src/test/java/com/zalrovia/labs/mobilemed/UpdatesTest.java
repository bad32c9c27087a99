package com.zalrovia.labs.mobilemed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.ProviderServer;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    private static final File SAMPLE = new File("stubs/server/www");
    private final Context app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Points the app's HTTP proxy at a port of this machine. */
    private static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    private void serve(File files) throws Exception {
        server = ProviderServer.start(0, files);
        proxy(server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static UpdatesActivity updates() throws Exception {
        UpdatesActivity updates = Robolectric.buildActivity(UpdatesActivity.class).setup().get();
        Host.until(() -> updates.findViewById(R.id.available_update_download_button) != null);
        return updates;
    }

    /** Taps Download and waits for the dialog that ends it. */
    private static void download(String outcome) throws Exception {
        updates().findViewById(R.id.available_update_download_button).performClick();
        Host.until(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && outcome.equals(shadowOf(dialog).getTitle().toString());
        });
    }

    private List<String> installedNames() {
        TestsAdapter tests = new TestsAdapter(app);
        tests.openDataBase();
        List<String> names = new ArrayList<String>();
        try (Cursor all = tests.search("")) {
            while (all.moveToNext()) {
                names.add(all.getString(1));
            }
        }
        tests.close();
        return names;
    }

    @Test
    public void updatesScreenShowsTheLocalDateAndOffersTheTestTable() throws Exception {
        UpdatesActivity updates = updates();
        assertEquals("June 3, 2013", ((TextView) updates.findViewById(R.id.update_date)).getText().toString());
        assertEquals("Test Table", ((TextView) updates.findViewById(R.id.available_update_name)).getText().toString());
        assertEquals(View.GONE, updates.findViewById(R.id.waiting_label).getVisibility());
    }

    @Test
    public void downloadFetchesAndInstallsTheTestTable() throws Exception {
        serve(SAMPLE);
        download("Update Complete");

        assertEquals(Arrays.asList("Basic Metabolic Panel", "Complete Blood Count", "Comprehensive Metabolic Panel",
                "Hemoglobin A1c", "Throat Culture"), installedNames());
        SharedPreferences prefs = app.getSharedPreferences("lhs_data", Context.MODE_PRIVATE);
        assertFalse(prefs.getBoolean(Constants.PREF_KEY_UPDATE_AVAILABLE, true));
        assertTrue(prefs.getLong(Constants.PREF_KEY_LAST_CHECKED_FOR_UPDATES, 0) > 0);
        assertFalse(app.getFileStreamPath(Constants.CSV_FILENAME).exists());
    }

    @Test
    public void rowCountMismatchLeavesTheOldRows() throws Exception {
        List<String> lines = Files.readAllLines(new File(SAMPLE, "downloads/testTable_v2.csv").toPath());
        lines.add(1, "");
        Files.write(new File(folder.newFolder("downloads"), "testTable_v2.csv").toPath(), lines);
        serve(folder.getRoot());
        download("Update Failed");

        assertEquals(12, installedNames().size());
    }

    @Test
    public void noServerAnsweringGivesDownloadFailed() throws Exception {
        try (ServerSocket unused = new ServerSocket(0)) {
            proxy(unused.getLocalPort());
        }
        download("Download Failed");
    }

    @Test
    public void csvRowsKeepQuotedCommasDoubledQuotesApostrophesAndEmptyFields() {
        List<String> row = TestsAdapter.getArrayFromCSVStringRow("7,\"a, b\",\"say \"\"hi\"\"\",\"\",Von Willebrand's Panel");
        assertEquals(Arrays.asList(String.valueOf(TestsAdapter.count), "a, b", "say \"hi\"", "", "Von Willebrand's Panel"), row);
    }
}
