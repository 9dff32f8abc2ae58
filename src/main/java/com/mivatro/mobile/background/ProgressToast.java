/*
 * Keeps a long toast on screen for up to 30 seconds by showing it again every second from a
 * countdown timer; show, cancel and setText all do their work on the activity's UI thread. show
 * must run first, because cancel and setText use the toast it creates.
 */
package com.mivatro.mobile.background;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.CountDownTimer;
import android.widget.Toast;

@SuppressLint({"ViewConstructor", "ShowToast"})
public class ProgressToast {
	
	private CountDownTimer timer;
	private Toast toast;
	private Activity context;
	private String text;
	
	public ProgressToast(Activity context, String text) {
		this.context = context;
		this.text = text;
	}
	
	public void show() {
		// Stops an earlier timer so repeated show calls don't run two timers, but the old toast is
		// not cancelled here.
		if (timer != null) {
			timer.cancel();
		}
		
		context.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		    	// 30000 ms with 1000 ms ticks gives about 30 reshows, and then onFinish cancels
		    	// the toast.
		    	timer = new CountDownTimer(30000, 1000) {
		            public void onTick(long millisUntilFinished) {
		            	toast.show();
		            }
		            public void onFinish() {
		            	toast.cancel();
		            }
		         };

		        toast.show();
		        timer.start();
			}
		});
	}

	public void cancel() {
		context.runOnUiThread(new Runnable() {
						
			@Override
			public void run() {
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				toast.cancel();
			}
		});	
	}
	
	public void setText(final String text) {
		context.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				toast.setText(text);
			}
		});
	}
}
