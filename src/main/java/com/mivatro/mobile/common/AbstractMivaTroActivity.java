/*
 * Implements the presenter's view callbacks once for every screen that extends it. The activity
 * serves as its own Activity and Context, messages appear as toasts, and background errors go to
 * static helpers on MivaTroApplication with this activity passed in.
 */
package com.mivatro.mobile.common;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.mivatro.mobile.AbstractMivaTroActivityPresenter;
import com.mivatro.mobile.MivaTroApplication;

/**
 * Common superclass for the app's screens: the presenter view methods every screen shares.
 */
public class AbstractMivaTroActivity extends SherlockFragmentActivity implements
        AbstractMivaTroActivityPresenter.View {

    /**
     * The cast requires the manifest's application class to be MivaTroApplication.
     */
    public MivaTroApplication getMivaTroApplication() {
        return (MivaTroApplication) getApplication();
    }

    @Override
    public Activity getActivity() {
        // Returning this means the presenter never needs a separate reference to the screen.
        return this;
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * confirm picks the long toast duration.
     */
    @Override
    public void showMessage(int msg, boolean confirm) {
        Toast.makeText(this, msg, confirm ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showMessage(String msg, boolean confirm) {
        // Uses the same duration rule as the resource-id overload, but shows literal text.
        Toast.makeText(this, msg, confirm ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showBackgroundError(String description, Exception e) {
        // Shows the problem without blocking the screen; the dialog variant below takes the same
        // arguments.
        MivaTroApplication.somethingWentWrong(this, description, e);
    }

    @Override
    public void showBackgroundErrorDialog(String description, Exception e) {
        MivaTroApplication.somethingWentWrongDialog(this, description, e);
    }
}
