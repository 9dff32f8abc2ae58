/*
 * Loader that runs the subclass's load off the main thread and wraps the outcome, either a result
 * or a thrown failure, in a Catchable, so the failure reaches the callbacks instead of escaping
 * the loader.
 */
package com.mivatro.mobile.background;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

public abstract class CatchableAsyncTaskLoader<D, T extends Throwable>
		extends AsyncTaskLoader<Catchable<D, T>> {

	public CatchableAsyncTaskLoader(Context context) {
		super(context);
	}
	
	protected abstract D load() throws T;

	@Override
	public Catchable<D, T> loadInBackground() {
		// Every Throwable is caught here, and the cast to T is unchecked, so failures of other
		// types are wrapped too.
		try {
			return new CatchableValue<D, T>(load());
		} catch (Throwable t) {
			@SuppressWarnings("unchecked")
			Catchable<D, T> exception = new CatchableException<D, T>((T) t);
			return exception;
		}
	}
	
	@Override
    protected void onStartLoading() {
      forceLoad();
    }

	@Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
