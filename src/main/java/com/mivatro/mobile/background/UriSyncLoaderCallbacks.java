/*
 * Loader callbacks for a one-row query whose row carries a sync state. No row goes to noData, a
 * finished row to onReadComplete, and a missing or invalid row to onException, while a row that is
 * still being worked on gets no callback at all. Subclasses supply the loader and both handlers,
 * and may override how the state is read from the row.
 */
package com.mivatro.mobile.background;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.mivatro.mobile.provider.Contract.SyncState;
import com.mivatro.mobile.provider.CursorUtils;

import java.io.FileNotFoundException;

public abstract class UriSyncLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

	@Override
	public abstract Loader<Cursor> onCreateLoader(int id, Bundle args);

	@Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		
		if (cursor.getCount() == 0) {
			noData(loader);
			return;
		} else if (1 != cursor.getCount()) {
			onException(loader, new IllegalStateException("Uri query should return 0 or 1 rows"), null);
			return;
		}
		
		cursor.moveToFirst();
		SyncState state = getCursorSyncState(cursor);
		// A row without a state is reported like an invalid state, since a switch on null throws.
		if (state == null) {
			onException(loader, new IllegalStateException(
					"Invalid Uri state"), null);
			return;
		}
		
		// In-progress states fall through to a bare break, so the caller hears nothing from this
		// load result.
		switch (state) {
		case cached:
		case none:
			cursor.moveToFirst();
			onReadComplete(loader, cursor);
			break;
		case not_found:
			// Only this path closes the cursor before reporting; the other paths leave it open.
			cursor.close();
			onException(loader, new FileNotFoundException(), null);
			break;
		case read:
		case reading:
		case update:
		case updating:
		case delete:
		case deleting:
			// still working on it, just wait
			break;
		default:
			onException(loader, new IllegalStateException(
					"Invalid Uri state"), state);
			break;
		}
	}
	
	/**
	 * By default an empty result is reported as not found, through a FileNotFoundException with no
	 * state.
	 */
	protected void noData(Loader<Cursor> loader) {
		onException(loader, new FileNotFoundException(), null);
	}
    
    protected SyncState getCursorSyncState(Cursor cursor) {
		return CursorUtils.getCursorState(cursor);
    }
    
    protected abstract void onReadComplete(Loader<Cursor> loader,
			Cursor cursor);
    
    protected abstract void onException(Loader<Cursor> loader, Exception exception,
			SyncState state);
}
