/*
 * Extends the base presenter for presenters bound to an activity view. It adds empty lifecycle and
 * menu hooks for subclasses to override, and forwards getActivity, startActivity and finish to the
 * activity the view returns. The view interface adds the intent, the finishing state and message
 * display to the base view's context access.
 */
package com.mivatro.mobile.mvp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public abstract class AbstractActivityPresenter<T extends AbstractActivityPresenter.View> extends
        AbstractPresenter<T> {

    protected AbstractActivityPresenter(T view) {
        super(view);
    }

    /**
     * Each hook is a no-op in the base; the suppression keeps them instance methods so subclasses
     * can override them.
     */
    @SuppressWarnings("static-method")
    public void onCreate(Bundle savedInstanceState) {
    }

    @SuppressWarnings("static-method")
    public void onPause() {
    }

    @SuppressWarnings("static-method")
    public void onResume() {
    }

    @SuppressWarnings("static-method")
    public void onDestroy() {
    }

    @SuppressWarnings("static-method")
    public void onCreateOptionsMenu() {
    }

    public Activity getActivity() {
        return view.getActivity();
    }

    public void startActivity(Intent intent) {
        view.getActivity().startActivity(intent);
    }

    public void finish() {
        view.getActivity().finish();
    }

    public interface View extends AbstractPresenter.View {

        public Activity getActivity();

        public Intent getIntent();

        public boolean isFinishing();

        public void showMessage(int msg, boolean confirm);

        public void showMessage(String msg, boolean confirm);
    }

}
