/*
 * Intro page for sharing that inflates a static layout and notifies a listener from
 * onActivityCreated.
 */
package com.mivatro.mobile.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivatro.mobile.R;

public class IntroShareWizardPageFragment extends AbstractSetupWizardPageFragment {

  /**
   * Stays a no-op until setListener replaces it, so onCreate has a target even if setListener is
   * never called.
   */
  private IntroSharePageListener listener = new IntroSharePageListener() {
    @Override
    public void onCreate() {
    }
  };

  @Override
  public void onActivityCreated(
      Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // A listener must be set before this runs to receive onCreate.
    listener.onCreate();
  }

  /**
   * Required public empty constructor for fragment recreation.
   */
  public IntroShareWizardPageFragment() {
  }

  public void setListener(
      IntroSharePageListener listener) {
    this.listener = listener;
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.setup_intro_share, container, false);
    return view;
  }

  public interface IntroSharePageListener {
    public void onCreate();
  }
}
