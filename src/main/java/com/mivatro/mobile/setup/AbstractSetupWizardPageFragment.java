/*
 * Marks setup steps on checkboxes in the page's view: setInProgress bolds a step's label while it
 * runs, and setChecked records the result and drops the bold.
 */
package com.mivatro.mobile.setup;

import android.graphics.Typeface;
import android.widget.CheckBox;

public abstract class AbstractSetupWizardPageFragment extends
    AbstractWizardPageFragment implements SetupWizardPresenter.SetupPage {

  public void setChecked(
      int checkId,
      boolean isChecked) {
    // Needs the created view, since getView() is null before onCreateView.
    CheckBox checkbox = (CheckBox) getView().findViewById(checkId);
    checkbox.setChecked(isChecked);
    checkbox.setTypeface(null, Typeface.NORMAL);
  }
  
  public void setInProgress(
      int checkId,
      boolean inProgress) {
    CheckBox checkbox = (CheckBox) getView().findViewById(checkId);
    checkbox.setTypeface(null, inProgress ? Typeface.BOLD : Typeface.NORMAL);
  }
}
