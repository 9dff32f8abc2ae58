/*
 * Base wizard page; returning null selects the activity's default navigation bar.
 */
package com.mivatro.mobile.setup;

import android.support.v4.app.Fragment;

public abstract class AbstractWizardPageFragment extends Fragment {
  
  public WizardNavigationFragment getNavigationFragment() {
    return null;
  }
}
