/*
 * Navigation bar variant that shows a sign-in button in place of Next until Next is enabled; a
 * click on sign-in counts as a Next click. When no view exists yet, the visibility and enable
 * state are kept in the same arguments bundle as the base class uses.
 */
package com.mivatro.mobile.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.SignInButton;
import com.mivatro.mobile.R;

public class WizardNavigationSignInFragment extends WizardNavigationFragment {

    private SignInButton signInButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wizard_navigation_signin,
                container, false);
        connectButtons(view);
        signInButton = (SignInButton) view.findViewById(R.id.button_sign_in);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextClicked();
            }
        });
        Bundle bundle = getArguments();
        if (null != bundle) {
            // With stored arguments, the defaults show sign-in and hide Next; without any bundle,
            // the layout's own visibility applies.
            signInButton.setVisibility(bundle.getInt("signInVisible", View.VISIBLE));
            signInButton.setEnabled(bundle.getBoolean("signInEnabled", true));
            nextButton.setVisibility(bundle.getInt("nextVisible", View.GONE));
        }
        return view;
    }

    @Override
    public void setNextEnabled(boolean enabled) {
        super.setNextEnabled(enabled);
        // The two buttons swap. Enabling Next hides and disables sign-in and shows Next; disabling
        // Next shows and enables sign-in and hides Next.
        setSignVisible(enabled ? View.GONE : View.VISIBLE);
        setSignInEnabled(!enabled);
        setNextVisible(enabled ? View.VISIBLE : View.GONE);
    }

    private void setSignInEnabled(boolean enabled) {
        if (null != signInButton) {
            signInButton.setEnabled(enabled);
        } else {
            getOrCreateArguments().putBoolean("signInEnabled", enabled);
        }
    }

    private void setSignVisible(int visible) {
        if (null != signInButton) {
            signInButton.setVisibility(visible);
        } else {
            getOrCreateArguments().putInt("signInVisible", visible);
        }
    }

    private void setNextVisible(int visible) {
        if (null != nextButton) {
            nextButton.setVisibility(visible);
        } else {
            getOrCreateArguments().putInt("nextVisible", visible);
        }
    }

    @Override
    public void disable() {
        // Calls the base setter directly, because this class's setNextEnabled(false) would show
        // and enable the sign-in button again.
        super.setNextEnabled(false);
        super.setBackEnabled(false);
        setSignInEnabled(false);
    }

}
