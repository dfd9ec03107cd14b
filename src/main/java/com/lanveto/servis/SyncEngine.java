/*
 * Runs one synchronous sync round against the server. It first pushes the device's dirty records,
 * then pulls the rows changed since the last server timestamp and merges them into CherryLocalDb.
 * Both requests are form-encoded POSTs carrying the credentials, a device hash and a platform tag,
 * and each response must be JSON with ok true before the local database is changed. Failures at
 * any step come back as a result object with ok false rather than as an exception, so the caller
 * only forwards the result to the page.
 */
package com.lanveto.servis;

import android.content.Context;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bulut senkronizasyon motoru — Android tarafı.
 *
 * sync_push.php / sync_pull.php uç noktalarına HTTPS ile bağlanır. Push: yerelde
 * değişen kayıtlar buluta iletilir. Pull: son sync'ten sonraki değişiklikler indirilir ve
 * SQLite'a birleşim (merge-pull) mantığıyla yazılır. Bu sınıf çağıran thread üzerinde
 * senkron çalışır; çağıran (MainActivity) bunu arka plan thread'inde çağırmalıdır.
 */
public class SyncEngine {
    /**
     * The servis.api.base system property overrides the base address; without it the built-in
     * default is used.
     */
    public static final String API_BASE = System.getProperty("servis.api.base", "https://sync-host.example/api");

    /** Cihaza özel hash (Android ANDROID_ID üzerinden). */
    public static String getHardwareHash(Context ctx) {
        try {
            String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            // The same device gives the same SHA-256 value on every call. A missing ANDROID_ID
            // falls back to a fixed text, so all such devices share one hash.
            String raw = "cherry-android-v2:" + (androidId != null && !androidId.isEmpty() ? androidId : "cherry-android-device");
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(raw.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // Each byte becomes two lowercase hex digits, so the 32 digest bytes give 64
            // characters.
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            return "0000000000000000000000000000000000000000000000000000000000000000";
        }
    }

    /** Form-urlencoded POST. Cevap gövdesini string döner. */
    private static String postForm(String urlStr, String formData) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setRequestMethod("POST");
        // Connecting times out after 15 s and each read after 25 s; a timeout throws, and runSync
        // reports it as a connection error.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(25000);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        conn.setRequestProperty("User-Agent", "CherryAndroid/2.0.0");

        try {
            byte[] body = formData.getBytes(StandardCharsets.UTF_8);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.flush();
            out.close();

            int code = conn.getResponseCode();
            // Error responses are read from the error stream so that the caller can still parse
            // the server's JSON message.
            InputStream is = (code >= 200 && code < 400) ? conn.getInputStream() : conn.getErrorStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            StringBuilder resp = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) resp.append(line);
            br.close();
            return resp.toString();
        } finally {
            // disconnect in finally releases the connection even when writing or reading throws.
            conn.disconnect();
        }
    }

    private static String enc(String v) throws Exception {
        // Null becomes an empty parameter value.
        return URLEncoder.encode(v == null ? "" : v, "UTF-8");
    }

    /**
     * Senkronu çalıştırır.
     *
     * @param ctx         uygulama bağlamı (cihaz hash'i için)
     * @param db          yerel veritabanı
     * @param email       oturum e-postası
     * @param password    oturum şifresi (lisans doğrulamasında sunucuya gidecek)
     * @param fullPull    true → tüm veriyi indir (giriş yapınca); false → sadece son sync'ten sonrası
     * @return            {ok, message, pushed, pulled, company_name, last_sync} JSON'u
     */
    public static JSONObject runSync(Context ctx, CherryLocalDb db, String email, String password, boolean fullPull) {
        JSONObject result = new JSONObject();
        try {
            // Checked before any network work, so a logged-out device never contacts the server.
            if (email == null || email.trim().isEmpty() || password == null || password.isEmpty()) {
                result.put("ok", false);
                result.put("message", "Lütfen önce e-posta ve şifre ile giriş yapın.");
                return result;
            }

            String hardwareHash = getHardwareHash(ctx);
            int pushed = 0;
            int pulled = 0;

            // ---- 1) PUSH: yerelde değişen kayıtları buluta gönder ----
            JSONArray dirty = db.getDirtyRecordsForPush();
            if (dirty.length() > 0) {
                StringBuilder fd = new StringBuilder();
                fd.append("email=").append(enc(email.trim()));
                fd.append("&password=").append(enc(password));
                fd.append("&hardware_hash=").append(enc(hardwareHash));
                fd.append("&app_platform=android_apk");
                // The whole dirty batch, up to 500 rows, travels as a single JSON text parameter.
                fd.append("&records=").append(enc(dirty.toString()));

                String pushResp = postForm(API_BASE + "/sync_push.php", fd.toString());
                JSONObject pushJson = new JSONObject(pushResp);
                // A rejected push stops the round before markPushed and before the pull, so the
                // rows stay dirty and are retried next time.
                if (!pushJson.optBoolean("ok", false)) {
                    result.put("ok", false);
                    result.put("message", pushJson.optString("message", "Gönderim hatası"));
                    return result;
                }
                db.markPushed(dirty);
                // Counts the rows sent, including any that markPushed kept dirty because they
                // changed during the push.
                pushed = dirty.length();
            }

            // ---- 2) PULL: buluttaki değişiklikleri indir ----
            String since = fullPull ? "1970-01-01 00:00:00" : db.getMeta("last_sync_server_time", "1970-01-01 00:00:00");
            StringBuilder pfd = new StringBuilder();
            pfd.append("email=").append(enc(email.trim()));
            pfd.append("&password=").append(enc(password));
            pfd.append("&hardware_hash=").append(enc(hardwareHash));
            pfd.append("&app_platform=android_apk");
            pfd.append("&since=").append(enc(since));

            String pullResp = postForm(API_BASE + "/sync_pull.php", pfd.toString());
            JSONObject pullJson = new JSONObject(pullResp);
            if (!pullJson.optBoolean("ok", false)) {
                result.put("ok", false);
                result.put("message", pullJson.optString("message", "Giriş veya lisans doğrulaması başarısız."));
                return result;
            }

            JSONArray pulledRecords = pullJson.optJSONArray("records");
            // Counts every entry received, including any that bulkUpsertFromServer skips.
            if (pulledRecords != null) pulled = pulledRecords.length();
            if (pulledRecords != null && pulledRecords.length() > 0) {
                db.bulkUpsertFromServer(pulledRecords);
            }

            String serverTime = pullJson.optString("server_time", CherryLocalDb.nowIso());
            String companyName = pullJson.optString("company_name", "");
            // Saved only after the records are written, so a failure before this point makes the
            // next round ask for the same range again. If the response has no server_time, the
            // device clock is used.
            db.setMeta("last_sync_server_time", serverTime);
            db.setMeta("last_sync_display", CherryLocalDb.nowIso());
            // An empty name leaves the stored one in place.
            if (!companyName.isEmpty()) db.setMeta("company_name", companyName);

            result.put("ok", true);
            result.put("pushed", pushed);
            result.put("pulled", pulled);
            // Read back from meta so the result holds the stored name even when this response
            // carried none.
            result.put("company_name", db.getMeta("company_name", ""));
            result.put("last_sync", db.getMeta("last_sync_display", ""));
            result.put("message", "Senkron tamam (" + pushed + " gönderildi, " + pulled + " alındı)");
        } catch (Exception e) {
            // İnternet yoksa bile yerel veri çalışmaya devam eder — sadece bilgilendir.
            try {
                result.put("ok", false);
                // Any exception ends up here, whether from the network, a timeout or a non-JSON
                // body; steps already completed, such as markPushed, keep their effect.
                result.put("message", "Bağlantı hatası (çevrimdışı modda çalışmaya devam edebilirsiniz): " + e.getMessage());
            } catch (Exception ignore) {}
        }
        return result;
    }
}
