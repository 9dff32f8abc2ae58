/*
 * Background task base that keeps the activity it was started from and hands it out only while
 * that activity is not finishing.
 */
package com.mivatro.mobile.background;

import android.app.Activity;
import android.content.Context;

public abstract class ActivityTask<Params, Progress, Result> 
		extends ExceptionTask<Params, Progress, Result> {
	
	protected Activity activity;
	
	public ActivityTask(Activity activity) {
		this.activity = activity;
	}
	
	protected Activity getActivity() {
		return activity.isFinishing() ? null : activity;
	}
	
	protected Context getContext() {
		return activity.getApplicationContext();
	}
}
