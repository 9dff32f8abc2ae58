/*
 * AsyncTask base where subclasses implement run. doInBackground stores any exception from run, and
 * back on the main thread onPostExecute passes it to onException instead of calling onSuccess.
 */
package com.mivatro.mobile.background;

import android.os.AsyncTask;

public abstract class ExceptionTask<Params, Progress, Result> 
		extends AsyncTask<Params, Progress, Result> {
	
	private Exception exception; 
	
	protected void setException(Exception ex) {
		exception = ex;
	}
	
	public Exception getException() {
		return exception;
	}
	
	protected abstract Result run(Params... params) throws Exception;

	@Override
	protected Result doInBackground(Params... params) {
		// On failure the task returns null, so onSuccess is reached only when no exception was
		// stored.
		Result result = null;
		try {
			result = run(params);
		} catch (Exception ex) {
			setException(ex);
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(Result result) {
		super.onPostExecute(result);
		if (getException() != null) {
			onException(getException());
		} else {
			onSuccess(result);
		}
	}
	
	protected void onSuccess(Result result) {
	}

	protected void onException(Exception ex) {
	}
}
