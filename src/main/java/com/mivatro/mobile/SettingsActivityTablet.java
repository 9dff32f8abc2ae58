/*
 * Supplies the settings pages as fragments for the two-pane header layout; their class names form
 * the whitelist in SettingsActivity.isValidFragment. Each fragment extends
 * SettingsPreferenceFragment, which makes the fragment a SettingsPresenter.View with its own
 * presenter. In onCreate it points preferences at the application file before subclasses inflate,
 * and it forwards pause and resume to the presenter. It also routes View calls to
 * SettingsActivity's static helpers, passing its own screen and host activity. Each subclass
 * inflates one section and wires it through the same helpers that the single-screen subclasses
 * use.
 */
package com.mivatro.mobile;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.mivatro.mobile.mvp.AbstractPresenter;

/**
 * Settings activity for Android 3.0+ that uses fragments to display preferences.
 * See {@link SettingsActivity} for older Android versions.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SettingsActivityTablet extends SettingsActivity {

    /** This fragment shows account preferences only. */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class AccountPreferenceFragment extends SettingsPreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            // super.onCreate runs first so the preference file is set before pref_account is
            // inflated and read.
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_account);
            MivaTroApplication app = (MivaTroApplication)
                    getActivity().getApplicationContext();
            SettingsActivity.initAccountList(getActivity(), getPreferenceScreen(),
                    app.getAccountNames(), app.getAccountPreferenceName());
            // Listeners are attached only after inflation, because the helpers find preferences by
            // key.
            SettingsActivity.bindOptOutListener(getActivity(), getPreferenceScreen());
        }
    }

    /** This fragment shows notification preferences only. */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class NotificationPreferenceFragment extends SettingsPreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_notifications);
        }
    }

    /**
     * This fragment shows certificate preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    public static class SecurityPreferenceFragment extends SettingsPreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Two resources are stacked on one screen. The certificate dialogs are wired only
            // after both are inflated.
            addPreferencesFromResource(R.xml.pref_certificate_alt);
            addPreferencesFromResource(R.xml.pref_certificate);
            addCertificateDialogs(getActivity(), getPreferenceScreen(), presenter);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Runs after super.onResume, so presenter.onResume has already run before the
            // fingerprint and device certificate are refreshed.
            presenter.loadFingerprint();
            presenter.onResumeDeviceCertificate();
        }
    }

    /**
     * This fragment shows about preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    public static class AboutPreferenceFragment extends SettingsPreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_about);
            MivaTroApplication app = (MivaTroApplication)
                    getActivity().getApplication();
            // Version titles and legal notices reuse the same static helpers as
            // SettingsActivityAbout.
            setVersionTitle(app, getPreferenceScreen());
            addAboutDialogs(getActivity(), getPreferenceScreen());
        }
    }

    public static class SettingsPreferenceFragment extends PreferenceFragment implements SettingsPresenter.View {

        @SuppressWarnings("deprecation")
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Sets the shared preference file before any subclass calls
            // addPreferencesFromResource.
            setupPreferences(getPreferenceManager());
        }

        /**
         * Each fragment owns a separate presenter created with the fragment as its View,
         * independent of the host activity's presenter.
         */
        SettingsPresenter presenter = new SettingsPresenter(this);

        @Override
        public void onPause() {
            super.onPause();
            presenter.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
            presenter.onResume();
        }

        @Override
        public boolean isTablet() {
            // Always true for these fragments, regardless of the screen size.
            return true;
        }

        @Override
        public void enableGenerateKey(boolean enabled) {
            SettingsActivity.enableGenerateKey(enabled, getPreferenceScreen());
        }

        @Override
        public void setCertificateSummary(String fingerprint) {
            SettingsActivity.setCertificateSummary(fingerprint, getPreferenceScreen());
        }

        @Override
        public void enableFingerprintCopy(boolean enabled) {
            SettingsActivity.enableFingerprintCopy(enabled, getPreferenceScreen(), presenter);
        }

        @Override
        public Intent getIntent() {
            // The View's intent is the host activity's intent.
            return this.getActivity().getIntent();
        }

        @Override
        public void showMessage(String message, boolean longPeriod) {
            Toast.makeText(getActivity(), message,
                    longPeriod ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)
                    .show();
        }

        @Override
        public void showMessage(int message, boolean longPeriod) {
            Toast.makeText(getActivity(), message, longPeriod ? Toast.LENGTH_LONG
                    : Toast.LENGTH_SHORT).show();
        }

        @Override
        public boolean isFinishing() {
            // Finishing state comes from the host activity, since a fragment has none of its own.
            return getActivity().isFinishing();
        }

        @Override
        public void confirmImport(String fingerprint, AbstractPresenter.ConfirmationCallback callback) {
            SettingsActivity.confirmImport(getActivity(), fingerprint, callback);
        }

        @Override
        public Context getContext() {
            // Returns the host activity, which is null until the fragment is attached.
            return getActivity();
        }

    }

}
