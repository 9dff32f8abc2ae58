/*
 * Loader callbacks for a follow row that merge three sync state columns (hotspot, user and share)
 * into one state for the parent class to dispatch on.
 */
package com.mivatro.mobile.background;

import android.database.Cursor;

import com.mivatro.mobile.provider.Contract.Follow;
import com.mivatro.mobile.provider.Contract.Share;
import com.mivatro.mobile.provider.Contract.SyncState;
import com.mivatro.mobile.provider.CursorUtils;

import java.util.Arrays;
import java.util.List;

public abstract class FollowSyncLoaderCallbacks extends UriSyncLoaderCallbacks {
	
	/**
	 * Priority order: the first of these states found in any column wins, so an in-progress or
	 * missing part outranks the hotspot's own state.
	 */
	private static final List<SyncState> stateCascade = 
			Arrays.asList(SyncState.read, SyncState.reading, SyncState.not_found);
	
	@Override
	protected SyncState getCursorSyncState(Cursor cursor) {
		SyncState hotspotState = getHotspotSyncState(cursor);
		
		List<SyncState> states = Arrays.asList(
				hotspotState,
				getUserSyncState(cursor),
				getShareSyncState(cursor));
		
		for (SyncState cascadedState : stateCascade) {
			for (SyncState state : states) {
				// Example: hotspot cached, user reading and share not_found give reading, because
				// read is absent and reading is checked before not_found.
				if (state != null && state == cascadedState) {
					return cascadedState;
				}
			}
		}
		
		// When no cascade state is present the hotspot state decides, and it may be null if its
		// column is missing or null.
		return hotspotState;
	}
	
	protected SyncState getHotspotSyncState(Cursor cursor) {
		return getSyncState(cursor, 
				Follow.Column.hotspot_sync_state.name());
	}
	

	protected SyncState getUserSyncState(Cursor cursor) {
		return getSyncState(cursor, 
				Follow.Column.user_sync_state.name());
	}
	
	protected SyncState getShareSyncState(Cursor cursor) {
		return getSyncState(cursor, 
				Share.Column.sync_state.name());
	}
	
	protected SyncState getSyncState(Cursor cursor, String columnName) {
		int stateIndex = cursor.getColumnIndex(columnName);
		// A missing or null column yields null; an unrecognised stored name makes valueOf throw
		// IllegalArgumentException.
		return !CursorUtils.isValidNonNullCursorIndex(cursor, 
				stateIndex) ? null
			: SyncState.valueOf(
				cursor.getString(stateIndex));
	}
}
