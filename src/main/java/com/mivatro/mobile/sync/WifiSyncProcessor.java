/*
 * Syncs in both directions between the device's saved wifi networks, reached through WifiManager,
 * and the local hotspot table, matching the two sides by hotspot name. Local rows whose wifi_state
 * marks create, update or delete are gathered into a change set, and sync applies them to
 * WifiManager. It then returns every saved network that has a pre-shared key, plus any it newly
 * added. buildRemoteChangeSet compares that list with all local rows through the name-keyed
 * comparator, and the applyRemote methods choose the values written back for rows that were added,
 * changed or removed on the device side.
 */
package com.mivatro.mobile.sync;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.RemoteException;
import android.util.Log;

import com.mivatro.mobile.MivaTroApplication;
import com.mivatro.mobile.model.Device;
import com.mivatro.mobile.model.Hotspot;
import com.mivatro.mobile.provider.Contract;
import com.mivatro.mobile.provider.CursorUtils;
import com.mivatro.mobile.provider.HotspotUtils;
import com.mivatro.mobile.provider.QueryBuilder;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Logic to sync wifi state upload and download changes.
 */
public class WifiSyncProcessor extends AbstractSyncProcessor<Hotspot,String> {

	private static final String TAG =  WifiSyncProcessor.class.getName();
	/**
	 * Source of the saved networks; every add, update, remove and save goes through it.
	 */
	private WifiManager wifiManager;

	/**
	 * Used only to report failed adds and updates through sendUnexpectedException.
	 */
	protected Context context;
	
	public WifiSyncProcessor(Context context, ContentProviderClient client, WifiManager wifiManager) {
		// Hands the wifi_state column to the base class; collectChanges filters on the same
		// column.
		super(client, Contract.Hotspot.Column.wifi_state);
		this.wifiManager = wifiManager;
		this.context = context;
	}

	@Override
    protected SyncChangeSet<Hotspot, String> buildLocalChangeSet() throws RemoteException {
		// One query per state, so a row in any other wifi_state stays out of the change set.
		SyncChangeSet<Hotspot,String> localChangeSet = new SyncChangeSet<Hotspot, String>();
		collectChanges(localChangeSet.created, Contract.SyncState.create);
		collectChanges(localChangeSet.updated, Contract.SyncState.update);
		collectChanges(localChangeSet.deleted, Contract.SyncState.delete);
		return localChangeSet;
	}
	
	@Override
	protected List<Hotspot> sync(Device device, SyncChangeSet<Hotspot, String> localChangeSet) throws SyncException {

		// Both maps are keyed by name and keep WifiManager's order; if two saved networks share a
		// name, the later one replaces the earlier in both maps.
		Map<String, WifiConfiguration> wifiNameMap = new LinkedHashMap<String, WifiConfiguration>();
		Map<String, Hotspot> remoteChanges = new LinkedHashMap<String, Hotspot>();

		// cache the configured networks as wifiNameMap
		List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
		// Aborts the whole sync before any local change is applied.
		if (configuredNetworks == null) {
			throw new SyncException("wifi unavailable");
		}

		for (WifiConfiguration config : configuredNetworks) {
			// Only networks with a pre-shared key are reported or matched, so a local change for a
			// network without one finds no config here.
			if (config.preSharedKey != null) {
				Hotspot hotspot = HotspotUtils.fromWifiConfiguration(config);
				wifiNameMap.put(hotspot.getName(), config);
				remoteChanges.put(hotspot.getName(), hotspot);
			}
		}

		// process deleted list
		for (Hotspot hotspot : localChangeSet.deleted) {
			// The network stays in the returned list unless removeNetwork reports success.
			WifiConfiguration config = wifiNameMap.get(hotspot.getName());
			if (config != null) {
				if (deleteWifiConfig(config)) {
				    remoteChanges.remove(hotspot.getName());
				}
			}
		}

		// process created list first because we may be overwriting in updated
		// list
		for (Hotspot hotspot : localChangeSet.created) {
			// A hotspot with no cached key is skipped, because no config can be built for it.
			if (hotspot.getCachedKey() != null) {
				WifiConfiguration config = wifiNameMap.get(hotspot.getName());
				// If a network with this name is already saved, it is left as it is and stays
				// reported in its saved form.
				if (config == null) {
					config = createWifiConfig(hotspot);
					if (config != null) {
						// A new network is reported as the local hotspot, and it is added after
						// all saved networks in the returned order.
						remoteChanges.put(hotspot.getName(), hotspot);
					}
				}
			}
		}

		// process updated list
		for (Hotspot hotspot : localChangeSet.updated) {
			if (hotspot.getCachedKey() != null) {
				WifiConfiguration config = wifiNameMap.get(hotspot.getName());
				if (config == null) {
					config = createWifiConfig(hotspot);
					if (config != null) {
						remoteChanges.put(hotspot.getName(), hotspot);
					}
				} else {
					// The existing config is overwritten in place, but the returned list keeps the
					// hotspot built from the config as it was before this update.
					HotspotUtils.toWifiConfiguration(hotspot, config);
					updateWifiConfig(config);
				}
			}
		}
		
		// Saves whenever local changes were collected, even if each one was skipped or failed.
		if (!localChangeSet.isEmpty()) {
			wifiManager.saveConfiguration();
		}
		
		return new ArrayList<Hotspot>(remoteChanges.values());
	}
	
	/*
	 * Clears the PSK and replaces the BSSID with its fingerprint.
	 */
	private static void neuterWifiConfig(WifiConfiguration config) {
		// Strips the key and the raw MAC address so the failure report cannot carry them.
		config.preSharedKey = null;
		try {
			config.BSSID = HotspotUtils.fingerprintMacAddress(config.BSSID);
		} catch (NoSuchAlgorithmException e) {
			// Used only when the fingerprint hash algorithm is unavailable on the device.
			config.BSSID = "error";
			Log.w(TAG, e);
		}
	}

	private WifiConfiguration createWifiConfig(Hotspot hotspot) throws SyncException {
		WifiConfiguration config = new WifiConfiguration();
		HotspotUtils.toWifiConfiguration(hotspot, config);

		// addNetwork returns -1 when the platform refuses the config.
		int networkId = wifiManager.addNetwork(config);
		if (-1 == networkId) {
			Log.w(TAG, "Failed to create wifi config " + config.toString());

			// The report sent below is built from the neutered config.
			neuterWifiConfig(config);

			MivaTroApplication.sendUnexpectedException(context, TAG, new RuntimeException("Failed to create config "
					+ config.toString()));

			// A null result tells sync not to report this hotspot.
			config = null;
		} else {
			// Enables the new network without disabling the other saved networks.
			wifiManager.enableNetwork(networkId, false);
		}
		return config;
	}

	private void updateWifiConfig(WifiConfiguration config) throws SyncException {
		// A failed update is reported, but the sync goes on and the network is still returned.
		int updateResult = wifiManager.updateNetwork(config);
		if (-1 == updateResult) {
			Log.w(TAG, "Failed to update wifi config " + config.toString());
			neuterWifiConfig(config);

			MivaTroApplication.sendUnexpectedException(context, TAG, new RuntimeException("Failed to update config "
					+ config.toString()));
		}
	}

	private boolean deleteWifiConfig(WifiConfiguration wifiConfiguration) {
		// The caller uses this result to decide whether the network leaves the returned list.
		return wifiManager.removeNetwork(wifiConfiguration.networkId);
	}
	
	// Collects all the entries for a provided wifi state into a changeList
	@Override
	protected void collectChanges(Collection<Hotspot> changeList, Contract.SyncState syncState) throws RemoteException {
		// Matches rows whose wifi_state equals the state's name, for example "update".
		Cursor cursor = new QueryBuilder(Contract.Hotspot.contentUri, Contract.Hotspot.defaultProjection)
			.where(Contract.Hotspot.Column.wifi_state, syncState.name()).exec(client);
		try {
			while (cursor.moveToNext()) {
				Hotspot localHotspot = HotspotUtils.fromCursor(cursor);
				changeList.add(localHotspot);
			}
		} finally {
			cursor.close();
		}
	}

	@Override
    protected Uri getContentUri(){
        return Contract.Hotspot.contentUri;
    }

	@Override
	protected Uri getObjectUri(Hotspot hotspot){
		return Contract.Hotspot.itemUri(hotspot.getId().intValue());
	}

	@Override
	protected ChangeSet<Hotspot, String> buildRemoteChangeSet(List<Hotspot> remoteChanges) throws RemoteException {
		// The local side is every hotspot row, not only the changed ones, so a name missing from
		// the device side shows up as a remote delete.
		return ChangeSet.create(queryHotspotsByName(), remoteChanges,
				comparator);
	}

	private Map<String,Hotspot> queryHotspotsByName() throws RemoteException {
		// If two rows share a name, the later row wins.
		Map<String, Hotspot> dbHash = new LinkedHashMap<String, Hotspot>();
		Cursor cursor = new QueryBuilder(Contract.Hotspot.contentUri, Contract.Hotspot.defaultProjection).exec(client);
		try {
			while (cursor.moveToNext()) {
				Hotspot hotspot = new Hotspot(); 
				HotspotUtils.fromCursor(cursor, hotspot); 
				dbHash.put(hotspot.getName(), hotspot);
			}
		} finally {
			cursor.close();
		}
		return dbHash;
	}
	
	@Override
	protected ContentValues applyRemoteCreate(Hotspot remote, ArrayList<ContentProviderOperation> operations) throws SyncException {
		// A network saved on the device without a cached key becomes ignored; with a key it
		// becomes read and the key is cleared before the values are built. Both get no user id and
		// wifi_state cached.
		if (remote.getCachedKey() == null) {
			remote.setSyncState(Contract.SyncState.ignored);
		} else {
			remote.setSyncState(Contract.SyncState.read);
			remote.setCachedKey(null);
		}
		remote.setUserId(null);
		remote.setWifiState(Contract.SyncState.cached);
		return HotspotUtils.toContentValues(remote);
	}

	@Override
	protected ContentValues applyRemoteUpdate(Hotspot remote, ArrayList<ContentProviderOperation> operations) throws SyncException {
		ContentValues contentValues;
		// Only rows not already cached get a new sync state. For example, a sync state in
		// needsCreateStates becomes create, and any state outside noUpdateSyncStates becomes
		// update.
		if (Contract.SyncState.cached != remote.getWifiState()) {
			if (Contract.needsCreateStates.contains(remote.getSyncState())) {
				remote.setSyncState(Contract.SyncState.create);
			} else if (!Contract.noUpdateSyncStates.contains(remote.getSyncState())) {
				remote.setSyncState(Contract.SyncState.update);
			}
		}
		contentValues = HotspotUtils.toContentValues(remote);
		return contentValues;
	}

	@Override
	protected ContentValues applyRemoteDelete(Hotspot local, ArrayList<ContentProviderOperation> operations) throws SyncException {
		ContentValues contentValues;
		// A row still waiting to be created gives no values; any other row is marked not_found
		// instead of being removed.
		if (Contract.SyncState.create == local.getSyncState()) {
			contentValues = null;
		} else {
			local.setWifiState(Contract.SyncState.not_found);
			contentValues = HotspotUtils.toContentValues(local);
		}
		return contentValues;
	}

	/* Matches hotspots by name and compares them beyond the bssid fields. */
	protected static ChangeSet.ChangeComparator<Hotspot,String> comparator = new HotspotUtils.BssidComparator() {
		@Override
		public Set<String> getKeys(Hotspot element) {
			// The name is the only key, so matching ignores the BSSID.
			return new HashSet<>(Arrays.asList(new String[] { element.getName() }));
		}

		@Override
		public boolean same(Hotspot base, Hotspot update) {
			// Besides the BSSID checks, name and hidden must match, and so must the user id unless
			// the base row's user id is ignored.
			return super.same(base, update)
				&& CursorUtils.nullEquals(base.getName(), update.getName())
				&& CursorUtils.nullEquals(base.isHidden(), update.isHidden())
				&& (ignoreUserId(base) || HotspotUtils.nullEquals(base.getUserId(), update.getUserId()));
		}

		@Override
		public void copyToBase(Hotspot base, Hotspot update) {
			super.copyToBase(base, update);
			base.setHidden(update.isHidden());
			// Hidden is always copied, but the user id is copied only onto a row that has none and
			// is not cached.
			if (!ignoreUserId(base)) {
				base.setUserId(update.getUserId());
			}
		}
		
		private boolean ignoreUserId(Hotspot h) {
			// For example, a user id of 7 is ignored, as is a null user id with wifi_state cached;
			// a null user id on a row that is not cached is compared and copied.
			return (h.getUserId() != null || Contract.SyncState.cached == h.getWifiState());
		}
	};

}
