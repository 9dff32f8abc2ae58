/*
 * Syncs local hotspot rows with the server through the AbstractSyncProcessor hooks. collectChanges
 * queries rows by sync_state for each kind of change, and sync sends them to RestApiService.
 * buildRemoteChangeSet indexes every local row by id, BSSID and name, so ChangeSet can pair
 * downloaded hotspots with local ones using comparator. The applyRemote and applyLocalCache hooks
 * turn each change into ContentValues and set wifi_state and sync_state. migrateBssids queues
 * updates that take a BSSID away from any other local hotspot holding it; it reads the index
 * field, which only buildRemoteChangeSet assigns.
 */
package com.mivatro.mobile.sync;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.mivatro.mobile.client.RestApiService;
import com.mivatro.mobile.model.Device;
import com.mivatro.mobile.model.Hotspot;
import com.mivatro.mobile.provider.Contract;
import com.mivatro.mobile.provider.CursorUtils;
import com.mivatro.mobile.provider.HotspotUtils;
import com.mivatro.mobile.provider.QueryBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Support sync strategies to Contract.Hotspot.SyncState
 */
public class HotspotSyncProcessor extends AbstractSyncProcessor<Hotspot, String> {

    /**
     * Query limit. Maintain low relative to updated decay time of 10 mins
     */
    public static int readQueryLimit = 16;

    private RestApiService service;

    /**
     * Keys each hotspot by server id, then by its BSSIDs and name, both plain and per user;
     * comparator and migrateBssids both use it.
     */
    public static final IndexStrategy indexStrategy = new IdBssidNameIndexStrategy();

    /**
     * Rebuilt by each buildRemoteChangeSet call; a key shared by two local rows is removed, so
     * lookups through that key find nothing.
     */
    protected Map<String, Hotspot> index;

    protected static ChangeSet.ChangeComparator<Hotspot, String> comparator = new ChangeSet.ChangeComparator<Hotspot, String>() {

        @Override
        public Set<String> getKeys(Hotspot d) {
            return indexStrategy.getKeys(d);
        }

        @Override
        public boolean same(Hotspot base, Hotspot dup) {
            // Two versions count as the same only when last_updated and shared_key agree (null
            // equal to null) and any shared key in the download is matched by a local cached key.
            // E.g. equal timestamps, a download with a shared key and a local cached_key of null:
            // not the same, so the download is applied.
            return CursorUtils.nullEquals(base.getLastUpdated(), dup.getLastUpdated())
            && CursorUtils.nullEquals(base.getSharedKey(), dup.getSharedKey())
            && (dup.getSharedKey() == null || base.getCachedKey() != null);
        }

        @Override
        public void copyToBase(Hotspot base, Hotspot update) {
            // Switching on the constant _id always enters at the first case and falls through to
            // last_updated. Every field from hotspot_id to last_updated is copied, while base
            // keeps its own _id, sync_state, wifi_state and cached_key.
            switch (Contract.Hotspot.Column._id) {
                case _id:
                    // continue
                case sync_state:
                    // continue
                case wifi_state:
                    // continue
                case cached_key:
                    // continue
                case hotspot_id:
                    base.setHotspotId(update.getHotspotId());
                    // continue
                case name:
                    base.setName(update.getName());
                    // continue
                case bssid:
                    base.setBssid(update.getBssid());
                    // continue
                case hidden:
                    base.setHidden(update.isHidden());
                    // continue
                case shared_key:
                    base.setSharedKey(update.getSharedKey());
                    // continue
                case user_id:
                    base.setUserId(update.getUserId());
                    // continue
                case last_updated:
                    base.setLastUpdated(update.getLastUpdated());
                    break;
                default:
                    break;
            }
        }

    };

    public HotspotSyncProcessor(ContentProviderClient provider, RestApiService service) {
        super(provider, Contract.Hotspot.Column.sync_state);
        this.service = service;
    }

    /**
     * Sends all four change lists in one RestApiService call and returns its result unchanged.
     */
    @Override
    protected List<Hotspot> sync(Device device, SyncChangeSet<Hotspot, String> changes) {
        // TODO: Support POST update allowing updates in same pass
        return service.syncHotspots(device, changes.created, changes.read, changes.updated,
                changes.deleted);
    }

    @Override
    protected void collectChanges(Collection<Hotspot> dest, Contract.SyncState changeState)
            throws RemoteException {
        // Read queries load only _id and the keys a read stub is made with: the bssid of a scan,
        // the server id, or the owner and name of a share link. fromCursor is given the same
        // projection, so both must agree.
        Contract.Hotspot.Column[] projection = (changeState == Contract.SyncState.read)
                ? new Contract.Hotspot.Column[] { Contract.Hotspot.Column._id, Contract.Hotspot.Column.bssid,
                        Contract.Hotspot.Column.hotspot_id, Contract.Hotspot.Column.user_id, Contract.Hotspot.Column.name }
                : Contract.Hotspot.defaultProjection;
        QueryBuilder query = new QueryBuilder(getContentUri(), projection);
        // Every query starts with sync_state equal to the requested state.
        QueryBuilder.Constraints builder = query.where(Contract.Hotspot.Column.sync_state, changeState.name());

        // create rows also need a cached_key and then fall through to the bssid check shared with
        // update. Other states, delete included, get no extra filter.
        switch (changeState) {
            case create:
                builder.andIsNotNull(Contract.Hotspot.Column.cached_key);
                // no break;
            case update:
                builder.andIsNotNull(Contract.Hotspot.Column.bssid);
                break;

            case read:
                // Read picks rows never updated, or updated within the last scanDelayMs, i.e.
                // last_updated >= now - scanDelayMs.
                builder.and(builder.whereIsNull(Contract.Hotspot.Column.last_updated).or(
                        Contract.Hotspot.Column.last_updated.name() + ">=?",
                        Long.toString(System.currentTimeMillis()
                                - WifiScanProcessor.scanDelayMs)));
                // The limit is appended to the order clause: with readQueryLimit 16 it reads
                // "last_updated ASC LIMIT 16". The oldest rows are read first, at most 16 per
                // pass.
                builder.order(Contract.Hotspot.Column.last_updated.name() + " ASC LIMIT " + readQueryLimit);

            default:
                break;
        }

        // The cursor is closed in finally even if fromCursor throws.
        Cursor c = query.exec(client);
        try {
            while (c.moveToNext())
                dest.add(HotspotUtils.fromCursor(c, projection));
        } finally {
            c.close();
        }
    }

    @Override
    protected Uri getContentUri() {
        return Contract.Hotspot.contentUri;
    }

    @Override
    protected Uri getObjectUri(Hotspot d) {
        return Contract.Hotspot.itemUri(d.getId());
    }

    /**
     * Loads every hotspot row with the default projection and feeds each to the strategy's insert,
     * so that strategy's put decides what happens to repeated keys. LinkedHashMap keeps keys in
     * the order rows were read.
     */
    public static Map<String, Hotspot> queryIndexHotspots(ContentProviderClient provider,
            IndexStrategy index) throws RemoteException {

        Map<String, Hotspot> dbHash = new LinkedHashMap<String, Hotspot>();
        QueryBuilder query = new QueryBuilder(Contract.Hotspot.contentUri, Contract.Hotspot.defaultProjection);
        Cursor c = query.exec(provider);

        try {
            while (c.moveToNext()) {
                Hotspot entity = new Hotspot();
                HotspotUtils.fromCursor(c, entity);
                index.insert(dbHash, entity);
            }
        } finally {
            c.close();
        }
        return dbHash;
    }

    @Override
    protected ChangeSet<Hotspot, String> buildRemoteChangeSet(List<Hotspot> downloaded)
            throws RemoteException {
        // Here a key seen twice is removed, not mapped to null as IndexStrategy.put does.
        // findHotspot then finds nothing for it instead of returning conflictResult.
        index = queryIndexHotspots(client, new IdBssidNameIndexStrategy() {
            @Override
            protected boolean put(Map<String, Hotspot> map, String key, Hotspot entity) {
                boolean found = false;
                if (map.containsKey(key)) {
                    found = true;
                    map.remove(key);
                } else {
                    map.put(key, entity);
                }
                return found;
            }
        });
        return ChangeSet.create(index, downloaded, comparator);
    }

    /**
     * For each BSSID of the changed hotspot, looks up another local hotspot holding it, searching
     * with user id 0, and strips that BSSID from it. E.g. if changed holds A and another row holds
     * A and B, that row is rewritten with only B. Updates are queued only after all BSSIDs are
     * processed, one per affected row, so a row losing several BSSIDs gets a single operation.
     */
    protected void migrateBssids(Hotspot changed, ArrayList<ContentProviderOperation> operations) {
        if (changed.getBssid() != null) {
            Set<Hotspot> conflicts = new HashSet<Hotspot>();

            for (String bssid : HotspotUtils.splitBssids(changed.getBssid())) {
                Hotspot key = new Hotspot();
                key.setBssid(bssid);
                key.setUserId(0L);
                Hotspot conflict = indexStrategy.find(index, key);
                if (conflict != null && changed != conflict) {
                    Set<String> b = new TreeSet<String>();
                    for (String s : HotspotUtils.splitBssids(conflict.getBssid()))
                        if (!bssid.equals(s))
                            b.add(s);
                    // The remaining BSSIDs are joined in sorted order, since they pass through a
                    // TreeSet.
                    conflict.setBssid(HotspotUtils.join(b));
                    conflicts.add(conflict);
                }
            }
            for (Hotspot conflict : conflicts)
                operations.add(ContentProviderOperation.newUpdate(HotspotUtils.getUri(conflict))
                        .withValue(Contract.Hotspot.Column.bssid.name(), conflict.getBssid()).build());
        }
    }

    @Override
    protected ContentValues applyRemoteCreate(Hotspot downloaded,
            ArrayList<ContentProviderOperation> operations) throws SyncException {
        downloaded.setWifiState(Contract.SyncState.create);
        migrateBssids(downloaded, operations);
        return HotspotUtils.toContentValues(downloaded);
    }

    @Override
    protected ContentValues applyRemoteUpdate(Hotspot downloaded,
            ArrayList<ContentProviderOperation> operations) throws SyncException, RemoteException {

        // Hotspots with user id 0 are marked for a wifi update and take sync_state none; other
        // user ids keep both states as downloaded.
        if (0 == downloaded.getUserId()) {
            downloaded.setWifiState(Contract.SyncState.update);
            downloaded.setSyncState(Contract.SyncState.none); // don't wait for sync
        }
        migrateBssids(downloaded, operations);
        return HotspotUtils.toContentValues(downloaded);
    }

    @Override
    protected boolean applyLocalCache(Hotspot local, ArrayList<ContentProviderOperation> operations)
            throws SyncException, RemoteException {
        // Rows whose wifi_state is cached return false at once and skip the base handling.
        return (local.getWifiState() == Contract.SyncState.cached) ? false : // remote
                                                                             // delete
                super.applyLocalCache(local, operations);
    }

    @Override
    protected ContentValues applyRemoteDelete(Hotspot local,
            ArrayList<ContentProviderOperation> operations) throws SyncException {
        ContentValues values = null;
        // not_found returns null values, so the row is deleted locally. cached is detached and
        // marked create so the next sync uploads it as new, unless the user hid it (ignored): that
        // row is left as it is. Any other state is kept with wifi_state delete.
        switch (local.getWifiState()) {
            case not_found:
                break; // local only - delete
            case cached:
                if (Contract.SyncState.ignored == local.getSyncState()) {
                    values = new ContentValues();
                    break;
                }
                // remote deleted - detach from remote and recreate
                // see applyLocalCache() for remote updates
                local.setUserId(0L);
                local.setHotspotId(null);
                // The detached row gets the current time as last_updated.
                local.setLastUpdated(System.currentTimeMillis());
                local.setSyncState(Contract.SyncState.create);
                values = HotspotUtils.toContentValues(local);
                break;
            default:
                local.setWifiState(Contract.SyncState.delete);
                values = HotspotUtils.toContentValues(local);
                break;
        }
        return values;
    }

}
