/*
 * Tests CherryLocalDb directly on the application context: how records sent by the server merge
 * with local ones, and how the list of unsent records for a push is built and then cleared.
 * Records are seeded with upsertRecord, whose last argument marks them unsent (1) or synced (0),
 * and results are read only through getActiveByType, getDirtyRecordsForPush and countDirty.
 */
package com.lanveto.servis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 13: merging what the server sends, and the push list. */
@RunWith(RobolectricTestRunner.class)
public class CherryLocalDbTest {
    private CherryLocalDb db;

    @Before
    public void open() {
        db = new CherryLocalDb(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds one server row in the shape bulkUpsertFromServer reads; deletedAt is JSONObject.NULL
     * for a live row or a timestamp for a deleted one.
     */
    private static JSONObject fromServer(String uuid, String name, Object deletedAt) throws Exception {
        return new JSONObject().put("entity_type", "customers").put("local_uuid", uuid)
            .put("payload", new JSONObject().put("name", name))
            .put("updated_at", "2026-01-01 10:00:00").put("deleted_at", deletedAt);
    }

    @Test
    public void mergeWritesServerRecordsKeepsUnsentEditsAndHidesDeletes() throws Exception {
        // Two local customers: edited has an unsent change, gone is already synced.
        db.upsertRecord("customers", "edited", "{\"name\":\"yerel\"}", null, null, 1);
        db.upsertRecord("customers", "gone", "{\"name\":\"eski\"}", null, null, 0);
        // The server sends a new customer, its own version of edited and a deletion of gone.
        db.bulkUpsertFromServer(new JSONArray()
            .put(fromServer("new", "sunucu", JSONObject.NULL))
            .put(fromServer("edited", "sunucu", JSONObject.NULL))
            .put(fromServer("gone", "eski", "2026-01-02 09:00:00")));
        JSONArray live = db.getActiveByType("customers");
        // The server's deletion hides gone, leaving two live records.
        assertEquals(2, live.length());
        // The unsent local edit wins over the server's version and stays unsent; edited is
        // expected before new in the list.
        assertEquals("edited", live.getJSONObject(0).getString("_uuid"));
        assertEquals("yerel", live.getJSONObject(0).getString("name"));
        assertEquals(1, live.getJSONObject(0).getInt("_dirty"));
        assertEquals("new", live.getJSONObject(1).getString("_uuid"));
        assertEquals("sunucu", live.getJSONObject(1).getString("name"));
        assertEquals(0, live.getJSONObject(1).getInt("_dirty"));
    }

    @Test
    public void pushListCarriesDeletesAndMarkPushedClearsExactlyThose() throws Exception {
        db.upsertRecord("customers", "a", "{\"name\":\"A\"}", null, null, 1);
        db.upsertRecord("cash", "b", "{\"amount\":\"5\",\"note\":\"1/2\"}", null, "2026-01-02 09:00:00", 1);
        // c is synced, so only a and b belong in the push list; b carries a deletion time as the
        // fifth argument.
        db.upsertRecord("cash", "c", "{\"amount\":\"7\"}", null, null, 0);
        JSONArray push = db.getDirtyRecordsForPush();
        assertEquals(2, push.length());
        JSONObject deleted = null;
        for (int i = 0; i < push.length(); i++) {
            JSONObject r = push.getJSONObject(i);
            // Only the deleted record carries deleted_at; live ones leave the key out.
            if (r.getString("local_uuid").equals("b")) deleted = r;
            else assertFalse(r.has("deleted_at"));
        }
        // Each push entry names its record type under table and keeps the deletion time as given.
        assertEquals("cash", deleted.getString("table"));
        assertEquals("2026-01-02 09:00:00", deleted.getString("deleted_at"));
        // Marking only b as pushed leaves a as the one unsent record.
        db.markPushed(new JSONArray().put(deleted));
        assertEquals(1, db.countDirty());
        assertEquals("a", db.getDirtyRecordsForPush().getJSONObject(0).getString("local_uuid"));
        // An edit saved while its older version was being pushed stays unsent.
        db.upsertRecord("customers", "a", "{\"name\":\"A2\"}", null, null, 1);
        // Marking the whole earlier list again, b included, leaves the count at 1, so markPushed
        // does not clear a record by its id alone.
        db.markPushed(push);
        assertEquals(1, db.countDirty());
    }
}
