/*
 * Hosts the bundled HTML interface in a full-screen WebView and exposes CherryBridge to its
 * scripts as CherryNative, so the page reads state and writes records through CherryLocalDb. Each
 * write marks the record dirty and, when credentials are stored, starts a sync on one background
 * thread. Only one sync runs at a time, and its result reaches the page through
 * window.__onSyncDone. Calls from other threads back into the page go through runJs, which posts
 * to the UI thread. Camera photos return through onActivityResult as a base64 data URL passed to
 * window.__onPhotoCaptured.
 */
package com.lanveto.servis;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Cherry Teknik Servis — Android Local-First mobil istemci.
 *
 * HTML/JS arayüzünü (assets/app.html) WebView içinde yükler; veri okuma ve yazımını
 * yerel SQLite üzerinden yapar. İnternet yokken de yazılabilir; bağlanınca SyncEngine
 * verileri bulutla senkronlar.
 *
 * WebView ↔ Java köprüsü: JS, "CherryNative" üzerinden tekil JSON alır; ağ/IO işleri
 * arka plan thread'inde çalışır, sonuç runOnUiThread + evaluateJavascript ile JS'e iletilir.
 */
public class MainActivity extends Activity {

    /**
     * Request code that ties capturePhoto's camera intent to its result in onActivityResult.
     */
    private static final int REQ_CAMERA = 2001;

    private WebView webView;
    private CherryLocalDb db;
    /**
     * A single worker thread, so syncs never overlap; the syncing flag also drops requests made
     * while one is under way.
     */
    private final ExecutorService syncExec = Executors.newSingleThreadExecutor();
    /**
     * volatile because it is set on the calling thread and cleared on the sync worker.
     */
    private volatile boolean syncing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Durum çubuğu — koyu uygulama teması
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(Color.parseColor("#0f172a"));
        }

        // Created before the page loads, since bridge calls from app.html read it.
        db = new CherryLocalDb(this);

        webView = new WebView(this);
        setContentView(webView);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.setBackgroundColor(Color.parseColor("#0f172a"));

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());
        // Registered before loadUrl so the page's scripts can reach window.CherryNative from their
        // first run.
        webView.addJavascriptInterface(new CherryBridge(), "CherryNative");

        webView.loadUrl("file:///android_asset/app.html");

        // Daha önce girişli ise açılışta arka planda sessiz senkron başlat
        String email = db.getMeta("email", "");
        String pass = db.getMeta("password", "");
        if (!email.isEmpty() && !pass.isEmpty()) {
            // fullPull is false here, so only changes since the last stored server time are
            // downloaded.
            triggerBackgroundSync(email, pass, false);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops new sync tasks from being accepted; a sync already running still finishes on the
        // worker.
        syncExec.shutdown();
        super.onDestroy();
    }

    /** Arka plan thread'inden JS fonksiyonu çağırmak için güvenli yardımcı. */
    private void runJs(final String js) {
        // WebView calls must be made on the UI thread, so callers on background threads go through
        // this post.
        runOnUiThread(new Runnable() {
            @Override public void run() {
                if (webView != null) webView.evaluateJavascript(js, null);
            }
        });
    }

    /** Sync'i arka planda başlatır; bittiğinde sonuç JSON'u JS'e iletilir. */
    private void triggerBackgroundSync(final String email, final String password, final boolean fullPull) {
        // A call made while a sync runs is dropped, not queued. Records saved in the meantime stay
        // dirty and go out with a later sync.
        if (syncing) return;
        syncing = true;
        // The page is told before the work is queued, so it can show progress straight away.
        runJs("if(window.__onSyncStart)window.__onSyncStart();");
        syncExec.execute(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject r = SyncEngine.runSync(MainActivity.this, db, email, password, fullPull);
                    String js = "if(window.__onSyncDone)window.__onSyncDone("
                            + JSONObject.quote(r.toString()) + ");";
                    runJs(js);
                } finally {
                    // Cleared in finally so that even an exception escaping runSync or runJs still
                    // lets later syncs start.
                    syncing = false;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without an output file, the camera returns only a small thumbnail bitmap under the
        // "data" extra.
        if (requestCode == REQ_CAMERA && resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            try {
                Bitmap bmp = (Bitmap) data.getExtras().get("data");
                if (bmp != null) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.JPEG, 78, bos);
                    // NO_WRAP keeps the base64 on one line, so the data URL stays valid inside the
                    // quoted JS string.
                    String b64 = "data:image/jpeg;base64," + Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
                    runJs("if(window.__onPhotoCaptured)window.__onPhotoCaptured(" + JSONObject.quote(b64) + ");");
                }
            } catch (Exception ex) {
                Toast.makeText(this, "Fotoğraf işlenemedi: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Geri tuşunu önce JS tarafı işler; "EXIT" dönerse uygulamadan çık
        webView.evaluateJavascript("window.__handleBack ? window.__handleBack() : 'EXIT'", new ValueCallback<String>() {
            @Override public void onReceiveValue(String value) {
                if (value == null || value.contains("EXIT")) {
                    finish();
                }
            }
        });
    }

    /** JS → Java köprüsü. Ağ işleri için arka plan thread'i kullanılır. */
    public class CherryBridge {

        @JavascriptInterface
        public String getAppVersion() {
            // Fixed text, the same version as the User-Agent header that SyncEngine sends.
            return "2.0.0";
        }

        @JavascriptInterface
        public String getState() {
            try {
                JSONObject state = new JSONObject();
                String email = db.getMeta("email", "");
                String pass = db.getMeta("password", "");
                // Logged in means both stored credentials are non-empty, the same test that gates
                // automatic syncs.
                state.put("loggedIn", !email.isEmpty() && !pass.isEmpty());
                state.put("email", email);
                state.put("companyName", db.getMeta("company_name", "Cherry Teknik Servis"));
                state.put("lastSync", db.getMeta("last_sync_display", "Henüz senkronize edilmedi"));
                state.put("dirtyCount", db.countDirty());
                state.put("services", db.getActiveByType("services"));
                state.put("customers", db.getActiveByType("customers"));
                state.put("products", db.getActiveByType("products"));
                state.put("credit_sales", db.getActiveByType("credit_sales"));
                state.put("debt_transactions", db.getActiveByType("debt_transactions"));
                state.put("cash", db.getActiveByType("cash"));
                state.put("app_settings", db.getActiveByType("app_settings"));
                return state.toString();
            } catch (Exception e) {
                return "{\"loggedIn\":false,\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
            }
        }

        /** Herhangi bir tipte kayıt kaydet/güncelle. recordJson: payload nesnesi (JSON string). */
        @JavascriptInterface
        public String saveRecord(String entityType, String localUuid, String recordJson) {
            try {
                // A blank id means a new record, so a random UUID is assigned and returned for the
                // page to use in later updates.
                String uuid = (localUuid == null || localUuid.trim().isEmpty())
                        ? UUID.randomUUID().toString() : localUuid.trim();
                JSONObject payload = new JSONObject(recordJson);
                // The payload repeats the row's id and timestamp so they travel with it when
                // pushed.
                payload.put("local_uuid", uuid);
                String now = CherryLocalDb.nowIso();
                payload.put("updated_at", now);
                // dirty=1 marks the change for the next push.
                db.upsertRecord(entityType, uuid, payload.toString(), now, "", 1);
                // Yazımdan sonra arka planda sessiz push
                String email = db.getMeta("email", "");
                String pass = db.getMeta("password", "");
                if (!email.isEmpty() && !pass.isEmpty()) {
                    triggerBackgroundSync(email, pass, false);
                }
                return uuid;
            } catch (Exception e) {
                // An empty string signals failure, for example when recordJson isn't a JSON
                // object.
                return "";
            }
        }

        /** Kaydı soft delete eder (sync için 'silindi' markası). */
        @JavascriptInterface
        public boolean deleteRecord(String entityType, String localUuid, String existingJson) {
            try {
                String now = CherryLocalDb.nowIso();
                // Keeps the row but stamps deleted_at and updated_at with the same time and marks
                // it dirty, so getActiveByType hides it and the next push sends the deletion. A
                // null existingJson is stored as "{}".
                db.upsertRecord(entityType, localUuid, existingJson, now, now, 1);
                String email = db.getMeta("email", "");
                String pass = db.getMeta("password", "");
                if (!email.isEmpty() && !pass.isEmpty()) {
                    triggerBackgroundSync(email, pass, false);
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        /** Giriş bilgilerini kaydeder ve sync başlatır. Sonuç JS geri çağrısıyla döner. */
        @JavascriptInterface
        public void loginAndSync(String email, String password) {
            // Credentials are stored before syncing, so they remain even if this sync fails.
            // fullPull true downloads all server records rather than only recent changes.
            db.setMeta("email", email == null ? "" : email.trim());
            db.setMeta("password", password == null ? "" : password);
            triggerBackgroundSync(email == null ? "" : email.trim(),
                    password == null ? "" : password, true);
        }

        @JavascriptInterface
        public void syncNow(boolean fullPull) {
            String email = db.getMeta("email", "");
            String pass = db.getMeta("password", "");
            // With no stored credentials, runSync returns ok=false with a login prompt, and the
            // page gets it through __onSyncDone.
            triggerBackgroundSync(email, pass, fullPull);
        }

        @JavascriptInterface
        public void logout() {
            // Wipes records and meta, credentials included, so no automatic sync starts until the
            // next login.
            db.clearAllData();
        }

        @JavascriptInterface
        public void openWhatsApp(final String phone, final String message) {
            try {
                // Keeps only the digits, then adds the prefix "90". For example, "0500 123 45 67"
                // becomes "05001234567" and then "905001234567", and a 10-digit number starting
                // with 5, such as "5001234567", also becomes "905001234567". Other forms are used
                // as they are.
                String clean = (phone == null ? "" : phone).replaceAll("[^0-9]", "");
                if (clean.startsWith("0")) clean = "90" + clean.substring(1);
                else if (clean.length() == 10 && clean.startsWith("5")) clean = "90" + clean;
                // The message is URL-encoded as UTF-8 and sent as the text query parameter.
                String url = "https://wa.me/" + clean + "?text=" + URLEncoder.encode(message == null ? "" : message, "UTF-8");
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // If no app can handle the link, startActivity throws, and the catch shows a toast
                // on the UI thread.
                startActivity(i);
            } catch (Exception e) {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        Toast.makeText(MainActivity.this, "WhatsApp açılamadı", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

        @JavascriptInterface
        public void openUrl(String url) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            } catch (Exception ignore) {}
        }

        @JavascriptInterface
        public void capturePhoto() {
            // Posted to the UI thread because bridge calls arrive on another thread; the picture
            // comes back through onActivityResult.
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    try {
                        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivityForResult(i, REQ_CAMERA);
                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this, "Kamera açılamadı: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
}
