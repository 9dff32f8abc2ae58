/*
 * Setup page offering a spinner of account names. The caller fills it with setAccountList, and the
 * listener receives the name behind each selection. The page supplies its own sign-in navigation
 * fragment, which the wizard activity shows in place of the default bar while this page is
 * current.
 */
package com.mivatro.mobile.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.mivatro.mobile.R;

public class SelectAccountWizardPageFragment extends AbstractSetupWizardPageFragment {

  /**
   * Kept in the same order as the adapter, so a spinner position indexes straight into it.
   */
  private String[] accounts;
  private Spinner accountSpinner;

  /**
   * One instance per page, so the activity sees the same fragment each time and skips replacing it
   * when it is already shown.
   */
  private WizardNavigationSignInFragment signInFragment = new WizardNavigationSignInFragment();
  private SelectAccountPageListener listener = new SelectAccountPageListener() {
    @Override
    public void onCreate() {
    }

    @Override
    public void onAccountSelected(
        String account) {
    }
  };

  @Override
  public WizardNavigationFragment getNavigationFragment() {
    return signInFragment;
  }

  @Override
  public void onActivityCreated(
      Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    listener.onCreate();
  }

  public SelectAccountWizardPageFragment() {
  }

  public void setListener(
      SelectAccountPageListener accountPageListener) {
    this.listener = accountPageListener;
  }

  public void setAccountList(
      String[] accounts) {
    // Needs onCreateView to have set accountSpinner, and the fragment to be attached so that
    // getActivity() returns the context.
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
        android.R.layout.simple_spinner_item, accounts);
    accountSpinner.setAdapter(adapter);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    this.accounts = accounts;
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.setup_select_account, container, false);

    accountSpinner = (Spinner) view.findViewById(R.id.account_spinner);
    accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(
          AdapterView<?> parent,
          View view,
          int position,
          long id) {
        // Position maps to the array entry: selecting the second row passes accounts[1].
        listener.onAccountSelected(accounts[position]);
      }

      @Override
      public void onNothingSelected(
          AdapterView<?> parent) {
      }
    });
    return view;
  }

  public interface SelectAccountPageListener {
    public void onCreate();

    public void onAccountSelected(
        String result);
  }
}
