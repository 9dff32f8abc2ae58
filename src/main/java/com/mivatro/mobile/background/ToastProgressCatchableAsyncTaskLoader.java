/*
 * Loader that shows a repeating progress toast while its background load runs and lets callers
 * change the toast's text in the meantime.
 */
package com.mivatro.mobile.background;

import android.app.Activity;

public abstract class ToastProgressCatchableAsyncTaskLoader<D, T extends Throwable>
		extends CatchableAsyncTaskLoader<D, T>{

	private ProgressToast toast;
	private Activity activity;
	
	public ToastProgressCatchableAsyncTaskLoader(Activity context, 
			String loadingText) {
		super(context);
		this.activity = context;
		this.toast = new ProgressToast(this.activity,
				loadingText);
	}
	
	@Override
	public Catchable<D, T> loadInBackground() {
		try {
			// The finally block cancels the toast whether the load returns or throws.
			this.toast.show();
			return super.loadInBackground();
		} finally {
			this.toast.cancel();
		}
	}
	
	public void setToastText(String text) {
		this.toast.setText(text);
	}
}
