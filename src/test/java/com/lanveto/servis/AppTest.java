/*
 * Drives MainActivity as Robolectric builds it, calling the CherryNative bridge object directly
 * and checking the effects through Robolectric shadows: the bridge's JSON state, the intents the
 * activity starts and the scripts it evaluates on the WebView. Before each test, open builds a
 * fresh activity and fetches its WebView shadow and bridge, so no state carries over between tests
 * through these fields. Two helpers support the tests: one parses the bridge state as JSON, the
 * other takes the next started ACTION_VIEW intent.
 */
package com.lanveto.servis;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.InputStream;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/** The jobs of ../shared/JOBS.md through MainActivity as Robolectric builds it and the bridge it registered. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private MainActivity activity;
    private ShadowWebView web;
    private MainActivity.CherryBridge bridge;

    @Before
    public void open() {
        // setup() takes the activity through create, start and resume, so the page is loaded and
        // the bridge registered before any test reads them.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = Start.webOf(activity);
        // Looked up by the name the page itself calls; a null here is caught by
        // opensThePackagedPageWithTheBridge.
        bridge = (MainActivity.CherryBridge) web.getJavascriptInterface("CherryNative");
    }

    private JSONObject state() throws Exception {
        // getState answers with a JSON string; parsing it here makes a malformed answer fail the
        // test at once.
        return new JSONObject(bridge.getState());
    }

    private String nextViewUrl() {
        // getNextStartedActivity removes the intent it returns, so two calls in a row check two
        // separate launches in order; with no launch it gives null and the next line fails.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        return started.getDataString();
    }

    @Test
    public void opensThePackagedPageWithTheBridge() throws Exception {
        assertNotNull(bridge);
        assertEquals("file:///android_asset/app.html", web.getLastLoadedUrl());
        // Reads the packaged asset to confirm that the page the WebView loaded calls the bridge
        // under the same name.
        try (InputStream page = activity.getAssets().open("app.html")) {
            assertTrue(new String(page.readAllBytes(), UTF_8).contains("CherryNative.getState()"));
        }
        assertEquals(Color.parseColor("#0f172a"), activity.getWindow().getStatusBarColor());
        assertEquals(R.drawable.ic_launcher, activity.getApplicationInfo().icon);
    }

    @Test
    public void stateListsLiveRecordsOfEveryTypeAndTheVersion() throws Exception {
        // An empty id makes the bridge create a new record and return its id.
        bridge.saveRecord("customers", "", "{\"name\":\"Ali Veli\"}");
        bridge.saveRecord("cash", "", "{\"amount\":\"150\"}");
        JSONObject s = state();
        assertFalse(s.getString("companyName").isEmpty());
        assertFalse(s.getString("lastSync").isEmpty());
        // Each of the two saves adds one unsent record.
        assertEquals(2, s.getInt("dirtyCount"));
        assertEquals("Ali Veli", s.getJSONArray("customers").getJSONObject(0).getString("name"));
        assertEquals(1, s.getJSONArray("cash").length());
        // Types with no saved records still appear in the state, as empty arrays rather than
        // missing keys.
        for (String type : new String[]{"services", "products", "credit_sales", "debt_transactions", "app_settings"}) {
            assertEquals(0, s.getJSONArray(type).length());
        }
        assertEquals("2.0.0", bridge.getAppVersion());
    }

    @Test
    public void saveAddsThenUpdatesAndRejectsBadJson() throws Exception {
        String id = bridge.saveRecord("products", "", "{\"name\":\"Kablo\",\"stock\":\"3\"}");
        // Throws, failing the test, unless the returned id is a UUID.
        UUID.fromString(id);
        // Saving under an existing id returns that same id and replaces the record instead of
        // adding a second, as the length check below shows.
        assertEquals(id, bridge.saveRecord("products", id, "{\"name\":\"Kablo\",\"stock\":\"2\"}"));
        JSONArray products = state().getJSONArray("products");
        assertEquals(1, products.length());
        assertEquals("2", products.getJSONObject(0).getString("stock"));
        assertEquals(1, products.getJSONObject(0).getInt("_dirty"));
        // Unparseable JSON is refused with an empty id and, per the next check, leaves the unsent
        // count at 1.
        assertEquals("", bridge.saveRecord("products", "", "not json"));
        assertEquals(1, state().getInt("dirtyCount"));
    }

    @Test
    public void deleteHidesTheRecordAndKeepsItUnsent() throws Exception {
        String id = bridge.saveRecord("customers", "", "{\"name\":\"Ayşe\"}");
        // The deleted record leaves the live list but still counts as unsent, so its deletion can
        // still be pushed.
        assertTrue(bridge.deleteRecord("customers", id, "{\"name\":\"Ayşe\"}"));
        assertEquals(0, state().getJSONArray("customers").length());
        assertEquals(1, state().getInt("dirtyCount"));
    }

    @Test
    public void logoutClearsRecordsAndLogin() throws Exception {
        bridge.saveRecord("customers", "", "{\"name\":\"Ali\"}");
        // A second database object on the same context writes the stored email and password, which
        // are what make getState report loggedIn.
        CherryLocalDb db = new CherryLocalDb(activity);
        db.setMeta("email", "ali@example.com");
        db.setMeta("password", "gizli");
        assertTrue(state().getBoolean("loggedIn"));
        bridge.logout();
        JSONObject s = state();
        assertFalse(s.getBoolean("loggedIn"));
        // A count of 0 after logout shows the unsent record was dropped, not kept for a later
        // push.
        assertEquals(0, s.getInt("dirtyCount"));
        assertEquals(0, s.getJSONArray("customers").length());
    }

    @Test
    public void whatsAppNormalisesTurkishNumbers() {
        // Spaces and the leading 0 go and 90 is put in front, so 0532 123 45 67 becomes
        // 905321234567; the message is form-encoded, each space as a plus sign.
        bridge.openWhatsApp("0532 123 45 67", "Merhaba Ali Bey");
        assertEquals("https://wa.me/905321234567?text=Merhaba+Ali+Bey", nextViewUrl());
        // A ten-digit number with no leading 0 gets the same 90 prefix, and an empty message still
        // leaves an empty text parameter.
        bridge.openWhatsApp("5321234567", "");
        assertEquals("https://wa.me/905321234567?text=", nextViewUrl());
    }

    @Test
    public void openUrlViewsTheLink() {
        // A tel: link, not only a web address, is handed to ACTION_VIEW unchanged.
        bridge.openUrl("tel:05321234567");
        assertEquals("tel:05321234567", nextViewUrl());
    }

    @Test
    public void photoReachesThePageAsJpegDataUrl() {
        bridge.capturePhoto();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Answers with the request code the activity chose, so the activity can match the result
        // to its camera request.
        shadowOf(activity).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, Start.cameraResult(4, 3));
        // Idling the main looper runs whatever the activity posted there before the script is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Slashes come escaped as in a JSON string, and base64 of a JPEG's opening bytes begins
        // with /9j/, so this shows the picture arrived JPEG-encoded.
        assertTrue(web.getLastEvaluatedJavascript()
            .startsWith("if(window.__onPhotoCaptured)window.__onPhotoCaptured(\"data:image\\/jpeg;base64,\\/9j\\/"));
    }

    @Test
    public void backAsksThePageAndExitsOnlyOnExit() {
        activity.onBackPressed();
        assertTrue(web.getLastEvaluatedJavascript().contains("window.__handleBack()"));
        // The callback receives the page's answer JSON-encoded; an empty string keeps the activity
        // open.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"\"");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // Only the quoted EXIT answer finishes the activity.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"EXIT\"");
        assertTrue(activity.isFinishing());
    }
}
