/*
 * Checks the hotspot provider through the app's content resolver: rows go in through Contract's
 * public URIs and are read back raw through a client on Contract.authorityLocal, so each test sees
 * the stored columns, sync_state and last_updated among them. The local helper fails the test on
 * an empty result and leaves closing the cursor to the caller. One test writes an older database
 * file first, so the provider's first write meets that file.
 */
package com.mivatro.mobile.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.mivatro.mobile.MivaTroApplication;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteSyncContentProviderTest {

    private final MivaTroApplication app = (MivaTroApplication) RuntimeEnvironment.getApplication();

    /**
     * Writes a name with user_id 0 through Contract.Hotspot.contentUri and returns the URI of the
     * new row.
     */
    private Uri insertOwnHotspot(String name) {
        ContentValues values = new ContentValues();
        values.put(Contract.Hotspot.Column.name.name(), name);
        values.put(Contract.Hotspot.Column.user_id.name(), 0L);
        return app.getContentResolver().insert(Contract.Hotspot.contentUri, values);
    }

    /** The first row at uri in the local provider; the caller closes it. */
    private Cursor local(Uri uri) throws Exception {
        ContentProviderClient local = app.getContentResolver()
                .acquireContentProviderClient(Contract.authorityLocal);
        try {
            Cursor c = local.query(uri, null, null, null, null);
            // Fails the test rather than hand back a cursor with no row to read.
            assertTrue(c.moveToFirst());
            return c;
        } finally {
            local.release();
        }
    }

    @Test
    public void insertedHotspotIsQueuedForCreate() throws Exception {
        insertOwnHotspot("home");

        Cursor c = local(Contract.Hotspot.contentUri);
        assertEquals("home", c.getString(c.getColumnIndexOrThrow("name")));
        assertEquals("create", c.getString(c.getColumnIndexOrThrow("sync_state")));
        // The insert stamped the row with the time in milliseconds, which a row hash keeps whole.
        long lastUpdated = c.getLong(c.getColumnIndexOrThrow("last_updated"));
        // Rewinds to before the first row, where a fresh query leaves a cursor, so toHash reads
        // the same row the test just read.
        c.moveToPosition(-1);
        assertEquals(lastUpdated, CursorUtils.toHash(c).get("last_updated"));
        c.close();
    }

    @Test
    public void insertOrUpdateThatRenamesAHotspotReturnsItsRow() throws Exception {
        Uri cafe = Contract.Hotspot.itemUri(42L, "Cafe");
        // An insert of empty values on an item URI creates the row for owner 42 named Cafe and
        // returns its URI.
        Uri row = app.getContentResolver().insert(cafe, new ContentValues());
        ContentValues renamed = new ContentValues();
        renamed.put(Contract.Hotspot.Column.name.name(), "Bistro");

        // With the update flag, a second insert to the same item URI renames the existing row and
        // returns that row's URI, not a new one.
        assertEquals(row, app.getContentResolver().insert(cafe.buildUpon()
                .appendQueryParameter(AbstractContentProvider.updateFlag, "true").build(), renamed));
        Cursor c = local(row);
        assertEquals("Bistro", c.getString(c.getColumnIndexOrThrow("name")));
        c.close();
    }

    @Test
    public void followOfAnotherOwnersHotspotPointsAtThatOwnersRow() throws Exception {
        insertOwnHotspot("Home");

        // The own row named Home has user_id 0, so the follow of owner 42's Home must resolve to
        // another row, whose _id the stub carries.
        Cursor stub = app.getContentResolver().query(Contract.Follow.itemUri(42L, "Home"), null, null, null, null);
        assertTrue(stub.moveToFirst());
        Cursor c = local(Contract.Hotspot.itemUri(stub.getInt(stub.getColumnIndexOrThrow("_id"))));
        assertEquals(42L, c.getLong(c.getColumnIndexOrThrow("user_id")));
        assertEquals("Home", c.getString(c.getColumnIndexOrThrow("name")));
        c.close();
        stub.close();
    }

    @Test
    public void olderDatabaseIsRecreatedOnUpgrade() throws Exception {
        File file = app.getDatabasePath(LocalContentProvider.dbName);
        // The databases directory may not exist yet, and openOrCreateDatabase needs it.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE hotspots (_id INTEGER PRIMARY KEY, name STRING)");
        old.execSQL("INSERT INTO hotspots (name) VALUES ('old')");
        // The file claims version 60 and holds a hotspots table without the provider's later
        // columns, plus one row.
        old.setVersion(60);
        old.close();

        insertOwnHotspot("home");

        Cursor c = local(Contract.Hotspot.contentUri);
        assertEquals("home", c.getString(c.getColumnIndexOrThrow("name")));
        // wifi_state exists with the value none and the old row is gone, which holds only if the
        // table was dropped and built again rather than altered.
        assertEquals("none", c.getString(c.getColumnIndexOrThrow("wifi_state")));
        assertEquals(1, c.getCount());
        c.close();
    }
}
