/*
 * Keeps the view a presenter drives and reaches Android resources through that view's context, so
 * getString and getContext need a non-null view from the constructor. DefaultConfirmationCallback
 * makes onCancel a no-op, so callers supply only onOk.
 */
package com.mivatro.mobile.mvp;

import android.content.Context;

public class AbstractPresenter<T extends AbstractPresenter.View> {

    protected T view;

    protected AbstractPresenter(T view) {
        this.view = view;
    }

    protected String getString(int resId, Object... formatArgs) {
        return view.getContext().getString(resId, formatArgs);
    }

    protected Context getContext() {
        return view.getContext();
    }

    public interface View {

        Context getContext();
    }

    public interface ConfirmationCallback {

        public void onOk();

        public void onCancel();

    }

    public static abstract class DefaultConfirmationCallback implements ConfirmationCallback {

        @SuppressWarnings("static-method")
        @Override
        public void onCancel() {
        }

    }
}
