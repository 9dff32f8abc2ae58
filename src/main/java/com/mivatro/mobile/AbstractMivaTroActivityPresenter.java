/*
 * Gives activity presenters typed access to the application object and a background task base
 * whose errors are routed to the view. When a ViewExceptionTask fails, the error is shown in the
 * activity if the activity is still open. If the activity is finishing, the error is sent through
 * MivaTroApplication.sendUnexpectedException instead.
 */
package com.mivatro.mobile;

import com.mivatro.mobile.background.ExceptionTask;
import com.mivatro.mobile.mvp.AbstractActivityPresenter;

public abstract class AbstractMivaTroActivityPresenter<T extends AbstractMivaTroActivityPresenter.View>
        extends AbstractActivityPresenter<T> {

    protected AbstractMivaTroActivityPresenter(T view) {
        super(view);
    }

    /**
     * The cast requires the manifest's application class to be MivaTroApplication.
     */
    public MivaTroApplication getMivaTroApplication() {
        return (MivaTroApplication) view.getContext().getApplicationContext();
    }

    /**
     * The inner class reads the enclosing presenter's view. Each task therefore reports against
     * the activity of the presenter that created it, labelled with the description passed to the
     * constructor.
     */
    protected abstract class ViewExceptionTask<Params, Progress, Result> extends
            ExceptionTask<Params, Progress, Result> {

        private String description;

        protected ViewExceptionTask(String description) {
            this.description = description;
        }

        @Override
        protected void onException(Exception e) {
            // A finishing activity should not host new UI, so the error is reported through the
            // application instead.
            if (!view.isFinishing()) {
                view.showBackgroundError(description, e);
            } else {
                MivaTroApplication.sendUnexpectedException(getContext(), description, e);
            }
        }
    }

    public interface View extends AbstractActivityPresenter.View {
        void showBackgroundErrorDialog(String description, Exception e);

        void showBackgroundError(String description, Exception e);
    }

}
