/*
 * Bottom navigation bar whose Next and Back buttons forward clicks to the hosting activity. Button
 * state set before the view exists is stored in the fragment's arguments, and connectButtons
 * applies it when the view is built. After that, the setters change the buttons directly.
 * Subclasses reuse connectButtons and getOrCreateArguments for their own layouts and keys.
 */
package com.mivatro.mobile.setup;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.mivatro.mobile.R;

public class WizardNavigationFragment extends Fragment {

    public interface Listener {
        void nextClicked();
        void backClicked();
    }

    protected Button nextButton;
    protected Button backButton;

    protected Listener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wizard_navigation,
                container, false);
        connectButtons(view);
        return view;
    }

    protected void connectButtons(View view) {
        nextButton = (Button) view.findViewById(R.id.button_next);
        backButton = (Button) view.findViewById(R.id.button_back);
        
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                nextClicked();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backClicked();
            }
        });

        // Applies settings stored while no view existed. Missing enable flags default to enabled,
        // and missing texts keep the layout's text.
        Bundle bundle = getArguments();
        if (null != bundle) {
            nextButton.setEnabled(bundle.getBoolean("nextEnabled", true));
            backButton.setEnabled(bundle.getBoolean("backEnabled", true));
            String nextText = bundle.getString("nextText");
            if (null != nextText) {
                nextButton.setText(nextText);
            }
            String backText = bundle.getString("backText");
            if (null != backText) {
                backButton.setText(backText);
            }
        }
    }

    /**
     * Protected, so subclasses can route other buttons here, as the sign-in variant does with its
     * sign-in button.
     */
    protected void nextClicked() {
        listener.nextClicked();
    }

    protected void backClicked() {
        listener.backClicked();
    }

    /**
     * Before onCreateView the button is null, so the value goes into the arguments for
     * connectButtons to apply. Once the button exists it changes at once, and the arguments keep
     * whatever value they held before.
     */
    public void setNextEnabled(boolean enabled) {
        if (null != nextButton) {
            nextButton.setEnabled(enabled);
        } else {
            getOrCreateArguments().putBoolean("nextEnabled", enabled);
        }
    }

    public void setBackEnabled(boolean enabled) {
        if (null != backButton) {
            backButton.setEnabled(enabled);
        } else {
            getOrCreateArguments().putBoolean("backEnabled", enabled);
        }
    }

    public void setNextButtonText(String text) {
        if (null != nextButton) {
            nextButton.setText(text);
        } else {
            getOrCreateArguments().putString("nextText", text);
        }
    }

    public void setBackButtonText(String text) {
        if (null != backButton) {
            backButton.setText(text);
        } else {
            getOrCreateArguments().putString("backText", text);
        }
    }

    public void disable() {
        setNextEnabled(false);
        setBackEnabled(false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement Listener; otherwise this cast throws
        // ClassCastException.
        listener = (Listener) activity;
    }

    /**
     * Creates and attaches an empty bundle on first use, so later setters and connectButtons share
     * the same one.
     */
    protected Bundle getOrCreateArguments() {
        Bundle bundle = getArguments();
        if (null == bundle) {
            bundle = new Bundle();
            setArguments(bundle);
        }
        return bundle;
    }
}
