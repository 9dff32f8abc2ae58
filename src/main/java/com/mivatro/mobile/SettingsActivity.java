/*
 * Builds the settings screens on the platform preference framework and serves as the View for a
 * SettingsPresenter that it creates and forwards pause and resume to. On devices below Honeycomb,
 * or on screens smaller than extra-large, onPostCreate inflates preference XML straight into one
 * screen, and onResume reloads the certificate fingerprint. On extra-large Honeycomb+ screens,
 * headers are loaded instead, and only the fragment classes listed in validFragments may display
 * the pages. Static helpers take a PreferenceScreen as a parameter, so this activity and the
 * fragments in SettingsActivityTablet share the same code for account lists, analytics opt-out,
 * certificate dialogs and version titles. Nested subclasses each show one section by overriding
 * setupLegacyActivity and resumeLegacyActivity.
 */
package com.mivatro.mobile;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.mivatro.mobile.mvp.AbstractPresenter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SettingsActivity extends PreferenceActivity implements SettingsPresenter.View {

    /**
     * Each constant's name() is the key passed to findPreference, so renaming a constant changes
     * which preference is looked up.
     */
    public enum PreferenceKey {
        pref_notifications_nearby_hotspots,
        pref_notifications_share_requests,
        pref_notifications_shared_hotspots,
        pref_notifications_failed_passwords,
        pref_account_security,
        pref_account,
        pref_google_account,
        pref_hello_wifi_delete_account,
        pref_notifications,
        pref_certificate,
        pref_certificate_import,
        pref_certificate_export,
        pref_certificate_generate,
        pref_certificate_fingerprint,
        pref_certificate_backup,
        pref_version,
        pref_statistics,
        pref_build_version
    }

    /**
     * Created when the field is initialised, with this activity as its View, so it exists before
     * onCreate runs.
     */
    protected SettingsPresenter presenter = new SettingsPresenter(this);

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Shared by every preference bound through bindPreferenceSummaryToValue, and returning true
     * lets the new value be stored. For a ListPreference the summary becomes the label, not the
     * raw value: value "b" with entry values {"a","b"} gives index 1 and summary entries[1], and a
     * value not among the entry values gives index -1 and an empty (null) summary.
     */
    protected static Preference.OnPreferenceChangeListener bindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // A null value would throw here; bindPreferenceSummaryToValue passes "" as the default
            // so its own call never supplies null.
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference
                        .setSummary(index >= 0 ? listPreference.getEntries()[index]
                                : null);
            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    /**
     * The statistics preference reads as "send statistics", so opt-out is its negation: a checked
     * value of true calls setAppOptOut(false). The Boolean cast requires a boolean-valued
     * preference, and the screen must contain pref_statistics or the next line throws.
     */
    protected static void bindOptOutListener(final Context context, PreferenceScreen root) {
        Preference optOut = root.findPreference(PreferenceKey.pref_statistics.name());
        optOut.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference statistics, final Object newValue) {
                GoogleAnalytics.getInstance(context).setAppOptOut(!((Boolean)newValue));
                return true;
            }
        });
    }


    /**
     * setupPreferences runs here, before onPostCreate inflates any XML, so the preferences read
     * and write the application's named file instead of the default one.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar();
        PreferenceManager preferenceManager = getPreferenceManager();
        if (preferenceManager != null) {
            setupPreferences(preferenceManager);
        }
    }

    /**
     * Static so SettingsPreferenceFragment can point its own PreferenceManager at the same private
     * file.
     */
    protected static void setupPreferences(final PreferenceManager preferenceManager) {
        preferenceManager.setSharedPreferencesName(MivaTroApplication.mivaTroPrefeneces);
        preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        presenter.onPause();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Analytics activity tracking is paired: activityStart here and activityStop in onStop.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Storing the new intent makes getIntent return it. That method also satisfies the View's
        // getIntent, so the presenter sees the latest intent, which SettingsActivityCertificate
        // relies on when it re-runs onResumeDeviceCertificate.
        setIntent(intent);
    }

    /**
     * Set up the {@link android.app.ActionBar}, if the API is available.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        // The action bar exists only from Honeycomb on, so older devices simply get no Up button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Show the Up button in the action bar.
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Default Up navigation within the same task. AbstractSettingsActivity overrides it to rebuild
     * the task stack when needed.
     */
    protected void navigateUp() {
        NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The Up button reports android.R.id.home. It is consumed here, and every other item
            // goes to the framework.
            case android.R.id.home:
                navigateUp();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The same test appears in onResume: the single-screen layout is used unless the device is
        // Honeycomb+ with an extra-large screen, in which case onBuildHeaders supplies headers
        // instead.
        if (isSimplePreferences(this) || !isXLargeTablet(this)) {
            setupLegacyActivity();
        }
    }

    /**
     * Fragments accepted by {@link #isValidFragment(String)}; any other
     * fragment is denied to prevent fragment injection.
     */
    private static Class<? extends PreferenceFragment>[] validFragments =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
            new Class[] {
                    SettingsActivityTablet.NotificationPreferenceFragment.class,
                    SettingsActivityTablet.AccountPreferenceFragment.class,
                    SettingsActivityTablet.SecurityPreferenceFragment.class,
                    SettingsActivityTablet.AboutPreferenceFragment.class,
            }
            : new Class[]{};

    /**
     * Built once at class load from validFragments, which must be declared above this line or
     * getFragmentNames would iterate a null array. Below Honeycomb the set is empty, so every
     * fragment name is rejected.
     */
    private static HashSet<String> validFragmentNames = new HashSet<String>(getFragmentNames());

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Compares against Class.getName, so nested classes appear in binary form, e.g.
        // SettingsActivityTablet$AboutPreferenceFragment.
        return validFragmentNames.contains(fragmentName);
    }

    private static List<String> getFragmentNames() {
        List<String> names = new ArrayList<String>();
        for (Class<? extends PreferenceFragment> c: validFragments) {
            names.add(c.getName());
        }
        return names;
    }

    protected void setupLegacyActivity() {
        // The application context is cast to MivaTroApplication, which setVersionTitle needs.
        MivaTroApplication app = (MivaTroApplication)getApplicationContext();
        // Add 'general' preferences, defined in the XML file
        addPreferencesFromResource(R.xml.settings);

        // Add category for 'Notifications' header and child preferences
        PreferenceScreen root = getPreferenceScreen();
        // The cast requires pref_notifications in settings.xml to be a PreferenceCategory. The
        // two-argument addPreferencesFromResource then moves the newly inflated preferences under
        // it.
        PreferenceCategory pref = (PreferenceCategory) root
                .findPreference(PreferenceKey.pref_notifications.name());
        addPreferencesFromResource(R.xml.pref_notifications, pref);

        pref = (PreferenceCategory) root.findPreference(PreferenceKey.pref_account_security
                .name());
        // Two resources are nested under the same account/security category, in this order.
        addPreferencesFromResource(R.xml.pref_account_security, pref);
        addPreferencesFromResource(R.xml.pref_certificate_alt, pref);

        setVersionTitle(app, root);
    }


    @Override
    public void showMessage(String message, boolean longPeriod) {
        Toast.makeText(this, message,
                longPeriod ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)
        .show();
    }

    @Override
    public void showMessage(int message, boolean longPeriod) {
        Toast.makeText(this, message, longPeriod ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)
                .show();
    }

    @Override
    public void confirmImport(String fingerprint, AbstractPresenter.ConfirmationCallback callback) {
        // Delegates to the static form so fragments can show the same dialog with their host
        // activity.
        confirmImport(this, fingerprint, callback);
    }

    public static void confirmImport(Context context, String fingerprint,
            final AbstractPresenter.ConfirmationCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.pref_title_import);
        // The fingerprint is formatted into the confirm_import string so the user sees which key
        // will be imported.
        builder.setMessage(context.getString(R.string.confirm_import, fingerprint));
        // Cancel only dismisses the dialog; the callback runs only when OK is selected.
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onOk();
            }
        });
        builder.create().show();
    }

    @Override
    public void enableGenerateKey(boolean enabled) {
        enableGenerateKey(enabled, getPreferenceScreen());
    }

    /**
     * Requires pref_certificate_generate on the given screen, because a null lookup would throw on
     * the next line.
     */
    public static void enableGenerateKey(boolean enabled, PreferenceScreen root) {
        Preference generate = root.findPreference(
                PreferenceKey.pref_certificate_generate.name());
        generate.setEnabled(enabled);
    }

    /**
     * Shows a warning before key generation. Only OK calls presenter.generatePrivateKey, and
     * Cancel just closes the dialog.
     */
    private static void onGeneratePrivateKey(final Context context, Preference generate,
            final SettingsPresenter presenter) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.pref_title_generate);
        builder.setMessage(R.string.certificate_generate_warning);
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                presenter.generatePrivateKey();
            }
        });
        builder.create().show();
    }

    protected static void addAboutDialogs(final Context context, final PreferenceScreen root) {
        Preference legal = root.findPreference("pref_legal_notices");
        legal.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder build = new AlertDialog.Builder(context);
                build.setTitle(R.string.pref_title_legal_notices);
                build.setMessage(
                        context.getString(R.string.copyright) +
                        GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(context));
                build.show();
                return true;
            }
        });
    }

    /**
     * Import and export go straight to the presenter, while generate first passes through the
     * warning dialog in onGeneratePrivateKey. Returning true marks each click as handled. All
     * three keys must be on the screen, or the lookups throw.
     */
    protected static void addCertificateDialogs(final Context context,
            PreferenceScreen root, final SettingsPresenter presenter) {
        Preference imp = root.findPreference(
                PreferenceKey.pref_certificate_import.name());
        imp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                presenter.importPrivateKey();
                return true;
            }
        });

        Preference export = root.findPreference(
                PreferenceKey.pref_certificate_export.name());
        export.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                presenter.exportPrivateKey();
                return true;
            }
        });

        final Preference generate = root.findPreference(
                PreferenceKey.pref_certificate_generate.name());
        generate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                onGeneratePrivateKey(context, generate, presenter);
                return true;
            }
        });
    }

    /**
     * Both titles start as "Unknown". If getVersion succeeds but getVersionCode throws, the
     * version keeps its real value and the build stays "Unknown". Version "2.1" with code 45 gives
     * a build string of "2.1.45". pref_version is required, but pref_build_version may be absent.
     */
    protected static void setVersionTitle(MivaTroApplication app, PreferenceScreen root) {
        Preference version = root.findPreference(PreferenceKey.pref_version.name());
        Preference buildVersion = root.findPreference(PreferenceKey.pref_build_version.name());

        String versionString = "Unknown";
        String buildVersionString = "Unknown";
        try {
            versionString = app.getVersion();
            buildVersionString = versionString + "." + app.getVersionCode();
        } catch (Exception e) {
            Log.e("SettingsActivity", "failed to get version", e);
        }

        version.setTitle(app.getString(R.string.pref_title_about_hello_wifi, versionString));
        if (buildVersion != null) {
            buildVersion.setTitle(app.getString(R.string.pref_title_about_build_version,
                    buildVersionString));
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();

        // The presenter resumes first, and only then does the legacy screen request the
        // fingerprint.
        presenter.onResume();

        if (isSimplePreferences(this) || !isXLargeTablet(this)) {
            resumeLegacyActivity();
        }
    }

    protected void resumeLegacyActivity() {
        // Reloaded on every resume so the fingerprint summary reflects any certificate change made
        // elsewhere. The account and about subclasses replace this with a no-op.
        presenter.loadFingerprint();
    }

    @Override
    public void setCertificateSummary(String fingerprint) {
        setCertificateSummary(fingerprint, getPreferenceScreen());
    }

    public static void setCertificateSummary(String fingerprint, PreferenceScreen root) {
        Preference pref = root.findPreference(
                PreferenceKey.pref_certificate_fingerprint.name());
        // The null check lets views whose screen has no fingerprint preference call this without
        // failing.
        if (pref != null) {
            pref.setSummary(fingerprint);
        }
    }

    @Override
    public void enableFingerprintCopy(final boolean enabled) {
        enableFingerprintCopy(enabled, getPreferenceScreen(), presenter);
    }

    /**
     * When the fingerprint preference exists, tapping it asks the presenter to copy the
     * fingerprint.
     */
    public static void enableFingerprintCopy(final boolean enabled, PreferenceScreen root,
            final SettingsPresenter presenter) {
        Preference pref = root.findPreference(
                PreferenceKey.pref_certificate_fingerprint.name());
        if (pref != null) {
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    presenter.copyFingerprint();
                    return true;
                }
            });
        }
    }

    /**
     * Add preferences from the given resource and moves any newly added preferences
     * to the given parent.
     */
    @SuppressWarnings("deprecation")
    private void addPreferencesFromResource(int preferencesResId, PreferenceGroup newParent) {
        // The current top-level preferences are snapshotted so that, after inflation, anything not
        // in the snapshot is new. Everything the resource adds at top level is moved under
        // newParent.
        PreferenceScreen root = getPreferenceScreen();
        Set<Preference> base = new HashSet<Preference>();
        for (int i = 0; i < root.getPreferenceCount(); i++) {
            base.add(root.getPreference(i));
        }
        addPreferencesFromResource(preferencesResId);
        // The index advances only when a preference stays, because a removal shifts the next
        // preference into slot i. Example: [A,B] plus inflated C,D gives [A,B,C,D]. A and B are
        // kept (i reaches 2), C is moved giving [A,B,D] with i still 2, then D is moved.
        for (int i = 0; i < root.getPreferenceCount(); /* in-loop */) {
            Preference p = root.getPreference(i);
            if (!base.contains(p)) {
                root.removePreference(p);
                newParent.addPreference(p);
            } else {
                i++;
            }
        }
    }

    @Override
    public boolean onIsMultiPane() {
        // Two panes are used only on extra-large screens, matching when onBuildHeaders loads
        // headers.
        return isXLargeTablet(this);
    }

    /**
     * Whether the device has an extra-large screen.
     */
    public static boolean isXLargeTablet(Context context) {
        // Masks out the screen-size bits of screenLayout and compares the size category against
        // XLARGE.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Determines whether the simplified settings UI should be shown. This is
     * true if device doesn't have newer APIs like {@link PreferenceFragment}.
     */
    public static boolean isSimplePreferences(Context context) {
        // Decided by API level alone. Screen size is tested separately through isXLargeTablet.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #bindPreferenceSummaryToValueListener
     */
    public static void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(bindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's
        // current value.
        bindPreferenceSummaryToValueListener.onPreferenceChange(
                preference,
                ((MivaTroApplication)preference.getContext()
                        .getApplicationContext())
                        .getPreferences()
                        .getString(preference.getKey(), ""));
    }

    /**
     * Binding the summary reads the stored value, and then the summary is overwritten with
     * activeAccount. Account names serve as both labels and values. With fewer than two accounts
     * the list is disabled. With two or more and no active account, the user is forced to pick
     * one.
     */
    protected static void initAccountList(final Activity activity, final PreferenceScreen root,
            String[] accountList, final String activeAccount) {

        ListPreference googleAccount = (ListPreference) root.findPreference(
                PreferenceKey.pref_google_account.name());

        bindPreferenceSummaryToValue(googleAccount);

        googleAccount.setSummary(activeAccount);

        googleAccount.setEntries(accountList);
        googleAccount.setEntryValues(accountList);

        if (accountList.length < 2) {
            googleAccount.setEnabled(false);
        } else if (activeAccount == null || activeAccount.isEmpty()) {
            // This replaces the summary listener set above. onPreferenceChange runs before the
            // value is persisted, so old is null only on the first choice, which finishes the
            // activity.
            googleAccount.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String old = preference.getSharedPreferences()
                            .getString(preference.getKey(), null);
                    if (old == null) {
                        activity.finish();
                    }
                    return true;
                }
            });
            // Simulates a tap on the account row so the list dialog opens. getDialog below returns
            // that dialog only after it has been shown this way.
            root.onItemClick(null, null,
                    getPreferencePosition(root, googleAccount), 0);
            MivaTroApplication.trackUiDialog(root.getContext(),
                    MivaTroApplication.Track.select_account);

            // prevent the user from escaping out of the dialog
            Dialog dialog = googleAccount.getDialog();
            // Back, outside touches and the negative button (android.R.id.button2) are all
            // disabled, so the dialog closes only once an account is chosen.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            Button cancel = (Button) dialog.findViewById(android.R.id.button2);
            cancel.setEnabled(false);
        }
    }

    /**
     * Linear search of the root adapter by identity. It returns -1 when the preference is not
     * listed.
     */
    private static int getPreferencePosition(PreferenceScreen root,
            ListPreference googleAccount) {
        @SuppressWarnings("deprecation")
        ListAdapter adapter = root.getRootAdapter();
        int position = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            Preference p = (Preference) adapter.getItem(i);
            if (p == googleAccount) {
                position = i;
                break;
            }
        }
        return position;
    }

    @Override
    public boolean isTablet() {
        return isXLargeTablet(this);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onBuildHeaders(List<Header> target) {
        // Headers load only on extra-large screens. Otherwise target stays empty and the
        // single-screen layout fills the activity.
        if (isXLargeTablet(this)) {
            loadHeadersFromResource(R.xml.settings_tablet, target);
        }
    }

    /**
     * Up navigation for the single-section screens. When the parent is not in the current task, a
     * new back stack is built and this activity finishes. Otherwise it navigates up within the
     * task.
     */
    public static class AbstractSettingsActivity extends SettingsActivity {
        @Override
        protected void navigateUp() {
            Intent upIntent = NavUtils.getParentActivityIntent(this);

            if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                // This activity is NOT part of this task's stack
                // === so create a new task stack.
                TaskStackBuilder.create(this)
                        .addNextIntentWithParentStack(upIntent)
                        .startActivities();
                finish();
            } else {
                // This activity is part of this task's stack
                // === so just use normal navigation behaviour.
                NavUtils.navigateUpTo(this, upIntent);
            }
        }
    }

    /**
     * Shows only the certificate section and wires its dialogs. onNewIntent calls super first so
     * the presenter handles the newly stored intent.
     */
    public static class SettingsActivityCertificate extends AbstractSettingsActivity {
        @Override
        protected void setupLegacyActivity() {
            addPreferencesFromResource(R.xml.pref_certificate);
            setTitle(getString(R.string.pref_header_certificate));
            addCertificateDialogs(this, getPreferenceScreen(), presenter);
            presenter.onResumeDeviceCertificate();
        }

        @Override
        protected void onNewIntent(Intent intent) {
            super.onNewIntent(intent);
            presenter.onResumeDeviceCertificate();
        }
    }

    /**
     * Shows the account list and the statistics opt-out. It has no fingerprint preference, so
     * resume skips loading one.
     */
    public static class SettingsActivityAccount extends AbstractSettingsActivity {
        @Override
        protected void setupLegacyActivity() {
            MivaTroApplication app = (MivaTroApplication)
                    getApplicationContext();
            addPreferencesFromResource(R.xml.pref_account);
            PreferenceScreen root = getPreferenceScreen();
            setTitle(getString(R.string.pref_header_account));
            initAccountList(this, root, app.getAccountNames(), app.getAccountPreferenceName());
            bindOptOutListener(this, root);
        }
        @Override
        protected void resumeLegacyActivity() {
            // no-op
        }
    }

    /**
     * Shows version titles and legal notices. There is nothing to refresh on resume.
     */
    public static class SettingsActivityAbout extends AbstractSettingsActivity {
        @Override
        protected void setupLegacyActivity() {
            MivaTroApplication app = (MivaTroApplication)
                    getApplicationContext();
            addPreferencesFromResource(R.xml.pref_about);
            setTitle(getString(R.string.pref_header_about));
            PreferenceScreen root = getPreferenceScreen();
            setVersionTitle(app, root);
            addAboutDialogs(this, root);

        }
        @Override
        protected void resumeLegacyActivity() {
            // no-op
        }
    }

}
