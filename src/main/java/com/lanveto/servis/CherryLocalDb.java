/*
 * Keeps every app record as a JSON payload in one SQLite table keyed by entity type and id, plus a
 * small key-value table for credentials and sync state. UI writes go through upsertRecord with
 * dirty=1. A sync reads those rows with getDirtyRecordsForPush, clears the flag through markPushed
 * once the server accepts them, then stores downloaded rows with bulkUpsertFromServer, which
 * leaves dirty rows untouched. Deletion only stamps deleted_at, so getActiveByType hides such rows
 * while they can still be pushed.
 */
package com.lanveto.servis;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Yerel SQLite veritabanı — Android "local-first" cihaz deposu.
 *
 * Tüm uygulama verileri (servis fişleri, müşteriler, ürün/stok, satışlar, borçlar…)
 * burada, cihazda saklanır. İnternet olmadan tam çalışır; bağlanınca SyncEngine
 * bu depoyu bulut veritabanıyla (sync_push.php / sync_pull.php) senkronlar.
 *
 * Kayıtlar (entity_type, local_uuid) ile birleşir; silme soft-delete (deleted_at) ile
 * yapılır; dirty bayrağı taşıyan yerel kayıtlar sunucudan gelenle ezilmez.
 */
public class CherryLocalDb extends SQLiteOpenHelper {
    private static final String DB_NAME = "cherry_local_v2.db";
    private static final int DB_VERSION = 1;

    public CherryLocalDb(Context c) {
        super(c, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Rows are unique per (entity_type, local_uuid). Empty strings rather than NULL mark "not
        // deleted" and missing timestamps. dirty is 1 for a local change the server has not yet
        // accepted, and 0 otherwise.
        db.execSQL("CREATE TABLE IF NOT EXISTS records ("
            + "entity_type TEXT NOT NULL,"
            + "local_uuid TEXT NOT NULL,"
            + "payload TEXT NOT NULL,"
            + "updated_at TEXT DEFAULT '',"
            + "deleted_at TEXT DEFAULT '',"
            + "dirty INTEGER DEFAULT 0,"
            + "PRIMARY KEY(entity_type, local_uuid))");
        // Serves getActiveByType, which filters on type and deleted_at; the dirty index serves
        // push selection and countDirty.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_records_type ON records(entity_type, deleted_at)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_records_dirty ON records(dirty)");
        // Holds one string value per key, such as the stored credentials and the sync times that
        // SyncEngine reads and writes.
        db.execSQL("CREATE TABLE IF NOT EXISTS kv_meta (k TEXT PRIMARY KEY,v TEXT DEFAULT '')");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        // Only re-runs the CREATE ... IF NOT EXISTS statements, so raising DB_VERSION keeps
        // existing tables, columns and data as they are.
        onCreate(db);
    }

    public static String nowIso() {
        // Uses the device clock in a fixed-width, year-first layout, so sorting these strings as
        // text orders them by time; ORDER BY updated_at in getActiveByType relies on that.
        // Locale.US keeps the digits ASCII whatever the device language.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    // --- Meta anahtar-değer deposu (login bilgileri, son sync zamanı vb.) ---
    public String getMeta(String key, String def) {
        // Falls back to def both when the key has no row and when its stored value is NULL.
        String out = def;
        Cursor cur = getReadableDatabase().rawQuery("SELECT v FROM kv_meta WHERE k=?", new String[]{key});
        try {
            if (cur.moveToFirst()) {
                String v = cur.getString(0);
                out = v != null ? v : def;
            }
        } finally {
            cur.close();
        }
        return out;
    }

    public void setMeta(String key, String value) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("k", key);
        // Null is stored as an empty string, so getMeta then returns "" rather than its default.
        cv.put("v", value == null ? "" : value);
        // REPLACE overwrites any existing row for the key, so repeated calls keep one value per
        // key.
        db.insertWithOnConflict("kv_meta", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Çıkış yaparken tüm local veriyi temizler. */
    public void clearAllData() {
        SQLiteDatabase db = getWritableDatabase();
        // Removes records and meta together, including stored credentials, so local changes that
        // were never pushed are lost too.
        db.delete("records", null, null);
        db.delete("kv_meta", null, null);
    }

    // --- Kayıt yazımı ---
    /** Tek kayıt yazar / günceller. dirty=1 → sonraki sync'te bulutta da yansır. */
    public void upsertRecord(String entityType, String localUuid, String payloadJson,
                             String updatedAt, String deletedAt, int dirty) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("entity_type", entityType);
        cv.put("local_uuid", localUuid);
        // A null payload becomes "{}" and a null or empty updatedAt becomes the current time, so
        // every row has parsable JSON and a sortable timestamp.
        cv.put("payload", payloadJson == null ? "{}" : payloadJson);
        cv.put("updated_at", (updatedAt == null || updatedAt.isEmpty()) ? nowIso() : updatedAt);
        cv.put("deleted_at", deletedAt == null ? "" : deletedAt);
        cv.put("dirty", dirty);
        // REPLACE swaps the whole row with the same (entity_type, local_uuid), so every column,
        // dirty included, takes the new value rather than being merged.
        db.insertWithOnConflict("records", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Sunucudan gelen kayıtları birleşim (merge-pull) mantığıyla yazar. */
    public void bulkUpsertFromServer(JSONArray records) {
        if (records == null || records.length() == 0) return;
        SQLiteDatabase db = getWritableDatabase();
        // All writes share one transaction: an exception part way through skips
        // setTransactionSuccessful, and none of the batch is stored.
        db.beginTransaction();
        try {
            for (int i = 0; i < records.length(); i++) {
                JSONObject r = records.optJSONObject(i);
                if (r == null) continue;
                String et = r.optString("entity_type", "");
                String uuid = r.optString("local_uuid", "");
                // Entries without a type or id can't be keyed, so they are skipped.
                if (et.isEmpty() || uuid.isEmpty()) continue;

                JSONObject payload = r.optJSONObject("payload");
                // The server may send payload either as a JSON object or as a string; the object
                // form is serialised back to text.
                String payloadJson = payload != null ? payload.toString() : r.optString("payload", "{}");
                String updatedAt = r.optString("updated_at", nowIso());
                // A JSON null deleted_at becomes "" so it matches the local "not deleted" marker.
                String deletedAt = r.isNull("deleted_at") ? "" : r.optString("deleted_at", "");

                boolean localIsDirty = false;
                Cursor cur = db.rawQuery(
                    "SELECT dirty FROM records WHERE entity_type=? AND local_uuid=?",
                    new String[]{et, uuid});
                try {
                    // A missing row counts as not dirty, so new server records are inserted.
                    if (cur.moveToFirst()) localIsDirty = cur.getInt(0) == 1;
                } finally {
                    cur.close();
                }
                // Yerelde bekleyen (dirty) kayıt, sunucudan gelenle ezilmez — kullanıcının
                // henüz buluta iletilmemiş değişikliği güvenceye alınır.
                if (!localIsDirty) {
                    ContentValues cv = new ContentValues();
                    cv.put("entity_type", et);
                    cv.put("local_uuid", uuid);
                    cv.put("payload", payloadJson);
                    cv.put("updated_at", updatedAt);
                    cv.put("deleted_at", deletedAt);
                    // Stored as clean so these rows are not pushed back on the next sync.
                    cv.put("dirty", 0);
                    db.insertWithOnConflict("records", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Bulutta henüz olmayan (dirty) kayıtları push listesi olarak döner. */
    public JSONArray getDirtyRecordsForPush() {
        JSONArray arr = new JSONArray();
        // Returns at most 500 dirty rows per call; the rest stay dirty and go out in later syncs.
        // The type is sent under the key "table", which markPushed reads back.
        Cursor cur = getReadableDatabase().rawQuery(
            "SELECT entity_type, local_uuid, payload, deleted_at FROM records WHERE dirty=1 LIMIT 500",
            null);
        try {
            while (cur.moveToNext()) {
                try {
                    JSONObject rec = new JSONObject();
                    rec.put("table", cur.getString(0));
                    rec.put("local_uuid", cur.getString(1));
                    // The payload is embedded as a nested object rather than a string; a row whose
                    // payload doesn't parse as a JSON object is left out of the array.
                    rec.put("payload", new JSONObject(cur.getString(2)));
                    String deletedAt = cur.getString(3);
                    // deleted_at is sent only for soft-deleted rows.
                    if (deletedAt != null && !deletedAt.isEmpty()) {
                        rec.put("deleted_at", deletedAt);
                    }
                    arr.put(rec);
                } catch (Exception ignore) {}
            }
        } finally {
            cur.close();
        }
        return arr;
    }

    /** Push başarılı olunca ilgili kayıtların dirty bayrağını temizler. */
    public void markPushed(JSONArray pushedRecords) {
        if (pushedRecords == null || pushedRecords.length() == 0) return;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < pushedRecords.length(); i++) {
                JSONObject r = pushedRecords.optJSONObject(i);
                if (r == null) continue;
                // Push sırasında yeniden kaydedilen kayıt dirty kalır; yeni hali sonraki sync'te gönderilir.
                Cursor cur = db.rawQuery("SELECT payload, deleted_at FROM records WHERE entity_type=? AND local_uuid=?",
                    new String[]{r.optString("table", ""), r.optString("local_uuid", "")});
                boolean changed = false;
                try {
                    if (cur.moveToFirst()) {
                        // Both sides pass through JSONObject.toString, the same way
                        // getDirtyRecordsForPush built the sent payload, so an untouched row
                        // compares equal. If the user edits the record while the push is in
                        // flight, the stored payload differs and the row stays dirty. A row that
                        // no longer exists leaves changed false, and the UPDATE matches nothing.
                        changed = !new JSONObject(cur.getString(0)).toString().equals(String.valueOf(r.opt("payload")))
                            || !r.optString("deleted_at", "").equals(cur.isNull(1) ? "" : cur.getString(1));
                    }
                } catch (Exception e) {
                    // A parse failure counts as changed, so the row stays dirty.
                    changed = true;
                } finally {
                    cur.close();
                }
                if (changed) continue;
                db.execSQL("UPDATE records SET dirty=0 WHERE entity_type=? AND local_uuid=?",
                    new Object[]{r.optString("table", ""), r.optString("local_uuid", "")});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public int countDirty() {
        int out = 0;
        // Counts every dirty row, without the 500-row cap used when pushing.
        Cursor cur = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM records WHERE dirty=1", null);
        try {
            if (cur.moveToFirst()) out = cur.getInt(0);
        } finally {
            cur.close();
        }
        return out;
    }

    /** Belirli bir tipteki silinmemiş kayıtları JSON dizisi olarak döner (UI'a verilecek). */
    public JSONArray getActiveByType(String entityType) {
        JSONArray arr = new JSONArray();
        // Returns only rows whose deleted_at is NULL or empty, newest updated_at first, and at
        // most 3000 of them.
        Cursor cur = getReadableDatabase().rawQuery(
            "SELECT local_uuid, payload, updated_at, dirty FROM records "
            + "WHERE entity_type=? AND (deleted_at IS NULL OR deleted_at='') "
            + "ORDER BY updated_at DESC LIMIT 3000",
            new String[]{entityType});
        try {
            while (cur.moveToNext()) {
                try {
                    JSONObject p = new JSONObject(cur.getString(1));
                    // Row metadata is added to the payload under underscore-prefixed keys. Rows
                    // with an unparsable payload are skipped.
                    p.put("_uuid", cur.getString(0));
                    p.put("_updated_at", cur.getString(2));
                    p.put("_dirty", cur.getInt(3));
                    arr.put(p);
                } catch (Exception ignore) {}
            }
        } finally {
            cur.close();
        }
        return arr;
    }
}
