/*
 * Task that reports its outcome in a dialog: a success message with an OK button, or, on failure,
 * the application's error dialog with the description. If the activity is finishing, success is
 * silent and the failure goes to the application's unexpected-exception sender with the
 * application context.
 */
package com.mivatro.mobile.background;

import android.app.Activity;
import android.app.AlertDialog;

import com.mivatro.mobile.MivaTroApplication;
import com.mivatro.mobile.R;

public abstract class DialogExceptionTask<Params, Progress, Result> 
		extends ActivityTask<Params, Progress, Result> {
	
	/**
	 * Text passed with any exception to the application's error helpers.
	 */
	protected String description;
	
	public DialogExceptionTask(Activity activity, String description) {
		super(activity);
		this.description = description;
	}
	
	@Override
	protected void onSuccess(Result result) {
		if (getActivity() != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.success);
			builder.setPositiveButton(R.string.button_ok, null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	@Override
	protected void onException(Exception ex) {
		if (getActivity() != null) {
			MivaTroApplication.somethingWentWrongDialog(getActivity(), description, ex);
		} else {
			MivaTroApplication.sendUnexpectedException(getContext(), description, ex);
		}
	}
}
