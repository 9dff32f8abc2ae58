/*
 * Setup page for creating a certificate. It forwards the state of its backup switch to a listener,
 * which also hears when the host activity has been created.
 */
package com.mivatro.mobile.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.mivatro.mobile.R;

import org.jraf.android.backport.switchwidget.Switch;

public class CreateCertificateWizardPageFragment extends AbstractSetupWizardPageFragment {

  /**
   * No-op default, so the callbacks have a target until setListener installs a real listener.
   */
  private CreateCertificatePageListener listener = new CreateCertificatePageListener() {
    @Override
    public void onCreate() {
    }

    @Override
    public void onBackupToggled(
        boolean toggleState) {
    }
  };

  @Override
  public void onActivityCreated(
      Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Fires after the host activity is created; a listener set after this point misses onCreate.
    listener.onCreate();
  }

  /**
   * Fragments need a public no-argument constructor so the system can recreate them.
   */
  public CreateCertificateWizardPageFragment() {
  }

  public void setListener(
      CreateCertificatePageListener listener) {
    this.listener = listener;
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.setup_create_certificate, container, false);

    Switch toggle = (Switch) view.findViewById(R.id.wizard_certificate_backup);
    toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(
          CompoundButton buttonView,
          boolean isChecked) {
        // Forwards every switch change, whether from the user or from code, to the current
        // listener.
        listener.onBackupToggled(isChecked);
      }
    });
    return view;
  }

  public interface CreateCertificatePageListener {
    public void onCreate();

    public void onBackupToggled(
        boolean toggleState);
  }
}
