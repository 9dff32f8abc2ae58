package com.mivatro.mobile.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import com.mivatro.mobile.MivaTroApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteSyncContentProviderTest {

    @Test
    public void insertedHotspotIsQueuedForCreate() throws Exception {
        MivaTroApplication app = (MivaTroApplication) RuntimeEnvironment.getApplication();
        ContentValues values = new ContentValues();
        values.put(Contract.Hotspot.Column.name.name(), "home");
        values.put(Contract.Hotspot.Column.user_id.name(), 0L);
        app.getContentResolver().insert(Contract.Hotspot.contentUri, values);

        ContentProviderClient local = app.getContentResolver()
                .acquireContentProviderClient(Contract.authorityLocal);
        Cursor c = local.query(Contract.Hotspot.contentUri, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("home", c.getString(c.getColumnIndexOrThrow("name")));
        assertEquals("create", c.getString(c.getColumnIndexOrThrow("sync_state")));
        c.close();
        local.release();
    }
}
