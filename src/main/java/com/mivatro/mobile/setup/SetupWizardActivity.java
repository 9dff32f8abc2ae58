package com.mivatro.mobile.setup;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

/**
 * The setup wizard screen. SetupWizardPresenter decides the pages and the navigation; the
 * activity asks it before each default move.
 */
public class SetupWizardActivity extends AbstractWizardActivity implements
        SetupWizardPresenter.View {

    /**
     * Built at field initialisation; the presenter only touches the activity from onCreate on.
     */
    private SetupWizardPresenter presenter = new SetupWizardPresenter(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        presenter.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        presenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void nextClicked() {
        if (presenter.onNext()) {
            super.nextClicked();
        }
    }

    @Override
    public void backClicked() {
        if (presenter.onBack()) {
            super.backClicked();
        }
    }

    @Override
    protected void finishClicked() {
        if (presenter.onFinish()) {
            super.finishClicked();
        }
    }

    /**
     * The presenter keeps the current page in its service so a recreated wizard resumes there.
     */
    @Override
    public void selectPage(int page) {
        super.selectPage(page);
        presenter.selectPage(page);
    }

    /**
     * The presenter picks the labels (Later and Share on the share page, Finish for an existing
     * user) instead of the default Back/Next/Finish.
     */
    @Override
    protected void updateNavigateButtons() {
        presenter.updateNavigateButtons();
    }

    @Override
    public void disableNavigation() {
        navigationFragment.disable();
    }

    @Override
    public SetupWizardPresenter.SetupPage getCurrentPage() {
        return (SetupWizardPresenter.SetupPage) getCurrentPageFragment();
    }

    @Override
    public SetupWizardPresenter.SetupPage getPage(int id) {
        return (SetupWizardPresenter.SetupPage) pages.get(id);
    }

    @Override
    public int getCurrentPageIndex() {
        return currentPage;
    }

    @Override
    public void addPage(AbstractSetupWizardPageFragment page) {
        super.addPage(page);
    }

    @Override
    public void showToast(String s, boolean longDuration) {
        Toast.makeText(this, s, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
