/*
 * Task that reports its outcome with a toast: a long success toast, or, on failure, the
 * application's error helper with the description. If the activity is finishing, success shows
 * nothing and the failure goes to the unexpected-exception sender with the application context.
 */
package com.mivatro.mobile.background;

import android.app.Activity;
import android.widget.Toast;

import com.mivatro.mobile.MivaTroApplication;
import com.mivatro.mobile.R;

public abstract class ToastExceptionTask<Params, Progress, Result> 
		extends ActivityTask<Params, Progress, Result> {
	
	protected String description;
	
	public ToastExceptionTask(Activity activity, String description) {
		super(activity);
		this.description = description;
	}
	
	@Override
	protected void onSuccess(Result result) {
		if (getActivity() != null) {
			Toast t = Toast.makeText(getActivity(), R.string.success,
					Toast.LENGTH_LONG);
			t.show();
		}
	}

	@Override
	protected void onException(Exception ex) {
		if (getActivity() != null) {
			MivaTroApplication.somethingWentWrong(getActivity(), description, ex);
		} else {
			MivaTroApplication.sendUnexpectedException(getContext(), description, ex);
		}
	}
}
