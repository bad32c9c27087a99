/*
 * Robolectric tests of the updates screen and its download of the test table over HTTPS. A
 * download test serves a folder with ProviderServer, whose key store becomes the trust of
 * HttpsURLConnection, and reaches it through a local proxy set in system properties. stopServer
 * closes the server and clears those properties after every test. A download ends in a dialog
 * whose title names the outcome, and the installed names then show whether the new table replaced
 * the 12 old rows. The last test calls the CSV row parser directly.
 */
package com.zalrovia.labs.mobilemed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import server.ProviderServer;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /**
     * A relative path, so the tests must run from the project's folder.
     */
    private static final File SAMPLE = new File("stubs/server/www");
    private final Context app = RuntimeEnvironment.getApplication();
    private ServerSocket server;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Points the app's HTTPS proxy at a port of this machine. */
    private static void proxy(int port) {
        // With these system properties HttpsURLConnection sends its CONNECT to this local port,
        // whatever host the app asks for.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
    }

    /** Serves files through the stand-in, whose certificate the app's HTTPS connections trust. */
    private void serve(File files) throws Exception {
        // Trusts only the certificates in the provider's key store and installs them as the
        // default socket factory for later HttpsURLConnections.
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(ProviderServer.keys());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Port 0 lets the system choose a free proxy port, which is then read back for the proxy
        // properties.
        server = ProviderServer.start(0, files);
        proxy(server.getLocalPort());
    }

    /** Serves the sample update as changed by change. */
    private void serveChanged(Consumer<List<String>> change) throws Exception {
        // Copies the sample CSV, lets the test edit its lines, and serves the edited copy from a
        // temporary folder under the same downloads path.
        List<String> lines = Files.readAllLines(new File(SAMPLE, "downloads/testTable_v2.csv").toPath());
        change.accept(lines);
        Files.write(new File(folder.newFolder("downloads"), "testTable_v2.csv").toPath(), lines);
        serve(folder.getRoot());
    }

    @After
    public void stopServer() throws Exception {
        // Closing the proxy socket also stops the HTTPS server behind it; the properties are
        // cleared so the next test starts with no proxy.
        if (server != null) {
            server.close();
        }
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    private static ActivityController<UpdatesActivity> updates() throws Exception {
        ActivityController<UpdatesActivity> updates = Robolectric.buildActivity(UpdatesActivity.class).setup();
        // The Download button is looked up again on each poll, as setup() can return before it
        // exists.
        Host.until(() -> updates.get().findViewById(R.id.available_update_download_button) != null);
        return updates;
    }

    /** Taps Download and waits for the dialog that ends it. */
    private static void download(String outcome) throws Exception {
        updates().get().findViewById(R.id.available_update_download_button).performClick();
        ends(outcome);
    }

    private static void ends(String outcome) throws Exception {
        // Only the newest alert dialog counts, and only while it shows with the expected title;
        // Host.until fails the test after 20 seconds.
        Host.until(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && outcome.equals(shadowOf(dialog).getTitle().toString());
        });
    }

    @Test
    public void updatesScreenShowsTheLocalDateAndOffersTheTestTable() throws Exception {
        UpdatesActivity updates = updates().get();
        // Before any download the screen shows the local table's date, offers Test Table and hides
        // the waiting label.
        assertEquals("June 3, 2013", ((TextView) updates.findViewById(R.id.update_date)).getText().toString());
        assertEquals("Test Table", ((TextView) updates.findViewById(R.id.available_update_name)).getText().toString());
        assertEquals(View.GONE, updates.findViewById(R.id.waiting_label).getVisibility());
    }

    @Test
    public void downloadFetchesAndInstallsTheTestTable() throws Exception {
        serve(SAMPLE);
        download("Update Complete");

        // A successful download replaces the 12 installed rows with the sample's 5, clears the
        // update flag, stores a check time and removes the downloaded CSV file.
        assertEquals(Arrays.asList("Basic Metabolic Panel", "Complete Blood Count", "Comprehensive Metabolic Panel",
                "Hemoglobin A1c", "Throat Culture"), Host.installedNames());
        SharedPreferences prefs = app.getSharedPreferences("lhs_data", Context.MODE_PRIVATE);
        assertFalse(prefs.getBoolean(Constants.PREF_KEY_UPDATE_AVAILABLE, true));
        assertTrue(prefs.getLong(Constants.PREF_KEY_LAST_CHECKED_FOR_UPDATES, 0) > 0);
        assertFalse(app.getFileStreamPath(Constants.CSV_FILENAME).exists());
    }

    @Test
    public void turningTheDeviceDuringAnUpdateStillInstallsIt() throws Exception {
        serve(SAMPLE);
        ActivityController<UpdatesActivity> updates = updates();
        updates.get().findViewById(R.id.available_update_download_button).performClick();
        // A landscape configuration whose width takes the old height; configurationChange
        // recreates the activity unless it handles the change itself, and the download must still
        // install.
        Configuration turned = new Configuration(updates.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        turned.screenWidthDp = turned.screenHeightDp;
        updates.configurationChange(turned);
        ends("Update Complete");

        assertEquals(5, Host.installedNames().size());
    }

    @Test
    public void rowCountMismatchLeavesTheOldRows() throws Exception {
        // An extra empty line at index 1 must trip the row-count check, and the failed update must
        // keep the 12 old rows.
        serveChanged(lines -> lines.add(1, ""));
        download("Update Failed");

        assertEquals(12, Host.installedNames().size());
    }

    @Test
    public void aRowThatCannotBeInsertedLeavesTheOldRows() throws Exception {
        // Dropping the last field of the line at index 2 leaves a row that can't be inserted, and
        // the whole update must be undone.
        serveChanged(lines -> lines.set(2, lines.get(2).substring(0, lines.get(2).lastIndexOf(','))));
        download("Update Failed");

        assertEquals(12, Host.installedNames().size());
    }

    @Test
    public void noServerAnsweringGivesDownloadFailed() throws Exception {
        // The port is bound and released at once, so the proxy points at a port with nothing left
        // listening, and the connection fails.
        try (ServerSocket unused = new ServerSocket(0)) {
            proxy(unused.getLocalPort());
        }
        download("Download Failed");
    }

    @Test
    public void csvRowsKeepQuotedCommasDoubledQuotesApostrophesAndEmptyFields() {
        // The expected first field is TestsAdapter.count, not 7, so the parser puts that counter
        // in place of the row's first field; quotes around a field are dropped, a doubled quote
        // becomes one, commas inside quotes stay, and the trailing comma gives a last empty field.
        List<String> row = TestsAdapter.getArrayFromCSVStringRow("7,\"a, b\",\"say \"\"hi\"\"\",\"\",Von Willebrand's Panel,,\"x,,y\",");
        assertEquals(Arrays.asList(String.valueOf(TestsAdapter.count), "a, b", "say \"hi\"", "", "Von Willebrand's Panel",
                "", "x,,y", ""), row);
    }
}
