/*
 * Loader callbacks that unwrap a Catchable, passing a stored value to onSuccess and a stored
 * failure to onException; both handlers do nothing by default.
 */
package com.mivatro.mobile.background;

import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

public abstract class ExceptionLoaderCallbacks<D, T extends Throwable> 
		implements LoaderManager.LoaderCallbacks<Catchable<D, T>> {

	@Override
	public void onLoadFinished(Loader<Catchable<D, T>> loader,
			Catchable<D, T> catchable) {
		try {
			// An exception thrown by onSuccess itself is also caught and passed to onException.
			onSuccess(catchable.getValue());
		} catch (Throwable t) {
			onException((T) t);
		}
	}
	
	protected void onSuccess(D value) {
		// override for success
	}
	
	protected void onException(T t) {
		// override for exception handling
	}
}
