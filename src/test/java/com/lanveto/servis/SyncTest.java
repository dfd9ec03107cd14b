/*
 * Runs the bridge's sync calls against a local HTTP server started as a child process from
 * stubs/SyncServer.java, which answers every POST with ok false and a message naming the email it
 * got. Each test builds a fresh MainActivity, starts a sync by a bridge call or by a stored login,
 * and reads the result the activity hands the page through Start.awaitSync and the last evaluated
 * script. Tests that need no server never start one, and stopServer ends any child after each
 * test.
 */
package com.lanveto.servis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 5 and 6 and the silent sync on open, against the sync server's stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Stays null in tests that start no server, which stopServer checks.
     */
    private Process server;

    /** Starts stubs/SyncServer.java on the port that the build reserved and put into SyncEngine.API_BASE. */
    private void startServer() throws Exception {
        // The port comes from the configured API base, so the child listens where the app sends
        // its requests.
        String port = String.valueOf(new URL(SyncEngine.API_BASE).getPort());
        // The running JVM's own java launcher, which can run a single source file directly.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // Merging standard error means a startup failure becomes the first line read.
        server = new ProcessBuilder(java, "stubs/SyncServer.java", port).redirectErrorStream(true).start();
        // Blocks until the child prints its first line, so no test starts before the server
        // listens.
        String first = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertEquals("listening on " + port, first);
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            // destroy and then waitFor, so the child has ended before the next test starts
            // another.
            server.destroy();
            server.waitFor();
        }
    }

    private static MainActivity.CherryBridge bridgeOf(MainActivity activity) {
        return (MainActivity.CherryBridge) Start.webOf(activity).getJavascriptInterface("CherryNative");
    }

    /** Waits for the sync and returns the result that it handed to window.__onSyncDone. */
    private static JSONObject syncResult(MainActivity activity) throws Exception {
        Start.awaitSync(activity);
        // The last evaluated script must be the result call; any later script fails the prefix
        // check below.
        String js = Start.webOf(activity).getLastEvaluatedJavascript();
        String prefix = "if(window.__onSyncDone)window.__onSyncDone(";
        assertTrue(js, js.startsWith(prefix));
        // Strips the prefix and the closing ");", leaving the JSON string literal the activity
        // wrote; wrapped in brackets, JSONArray decodes its escapes, and the decoded text is the
        // result object, e.g. __onSyncDone("{\"ok\":false}"); gives {"ok":false}.
        String quoted = js.substring(prefix.length(), js.length() - 2);
        return new JSONObject(new JSONArray("[" + quoted + "]").getString(0));
    }

    @Test
    public void loginAndSyncStoresTheLoginAndShowsTheLicenceRefusal() throws Exception {
        startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.CherryBridge bridge = bridgeOf(activity);
        bridge.saveRecord("customers", "", "{\"name\":\"Ali\"}");
        // The spaces around the email are trimmed before it is stored, as the email check below
        // shows.
        bridge.loginAndSync(" ali@example.com ", "gizli");
        // Right after the call only the start notice has been evaluated; the result comes later
        // from the sync thread.
        assertEquals("if(window.__onSyncStart)window.__onSyncStart();",
            Start.webOf(activity).getLastEvaluatedJavascript());
        JSONObject result = syncResult(activity);
        // The server refuses, yet the login stays stored and the unsent record is still counted.
        assertFalse(result.getBoolean("ok"));
        assertTrue(result.getString("message"), result.getString("message").contains("ali@example.com"));
        JSONObject state = new JSONObject(bridge.getState());
        assertTrue(state.getBoolean("loggedIn"));
        assertEquals("ali@example.com", state.getString("email"));
        assertEquals(1, state.getInt("dirtyCount"));
    }

    @Test
    public void syncNowWithoutLoginAsksToLogInFirst() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No login is stored, and no server is started, since the sync is expected to end with the
        // ask-to-log-in message.
        bridgeOf(activity).syncNow(false);
        JSONObject result = syncResult(activity);
        assertFalse(result.getBoolean("ok"));
        assertEquals("Lütfen önce e-posta ve şifre ile giriş yapın.", result.getString("message"));
    }

    @Test
    public void syncWithNoServerReportsConnectionError() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No server runs here, so the request cannot connect and the message starts with the
        // connection-error text.
        bridgeOf(activity).loginAndSync("ali@example.com", "gizli");
        String message = syncResult(activity).getString("message");
        assertTrue(message, message.startsWith("Bağlantı hatası"));
    }

    @Test
    public void storedLoginStartsSilentSyncOnOpen() throws Exception {
        startServer();
        CherryLocalDb db = new CherryLocalDb(RuntimeEnvironment.getApplication());
        db.setMeta("email", "veli@example.com");
        db.setMeta("password", "gizli");
        // With an email and password stored, opening the activity starts a sync with no bridge
        // call; the result names the stored email.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String message = syncResult(activity).getString("message");
        assertTrue(message, message.contains("veli@example.com"));
    }
}
