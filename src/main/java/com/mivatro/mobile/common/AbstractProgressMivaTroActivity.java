/*
 * Wraps every activity layout inside a shared progress layout. Each setContentView variant first
 * installs R.layout.progress through the superclass, keeps its progress bar, then puts the
 * caller's view or layout into the activity_frame container. getProgressBar returns null until
 * setContentView has run.
 */
package com.mivatro.mobile.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.mivatro.mobile.R;

/**
 * Common superclass for activities that need a progress bar.
 */
public class AbstractProgressMivaTroActivity extends AbstractMivaTroActivity {

    private ProgressBar progressBar;

    @Override
    public void setContentView(View view) {
        init().addView(view);
    }

    @Override
    public void setContentView(int layoutResId) {
        getLayoutInflater().inflate(layoutResId, init(), true);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        init().addView(view, params);
    }

    protected ProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * Calls the superclass setContentView, so it doesn't recurse into these overrides; each call
     * replaces the whole layout and refreshes the progress bar reference.
     */
    private ViewGroup init() {
        super.setContentView(R.layout.progress);
        progressBar = (ProgressBar) findViewById(R.id.activity_bar);
        return (ViewGroup) findViewById(R.id.activity_frame);
    }
}
