/*
 * Robolectric tests of the settings screens: the phone's single list, the tablet's header panes,
 * and the account and about screens started on their own. Each test adds Google accounts with
 * account and may write the shared RSA key pair to the app's private key file. It then starts a
 * screen with start, which keeps the controller so tearDown can destroy it. Rows are tapped
 * through the root list adapter by click. Checks that depend on background work, such as
 * fingerprint summaries, go through waitFor, which idles the main looper between polls.
 */
package com.mivatro.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;

import com.mivatro.mobile.auth.RSAUtils;

import java.security.KeyPair;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    static final String ANN = "ann@example.com";
    /**
     * One key pair for the whole test run, made on first use by keys() because RSA generation is
     * slow; tests write it to the key file and compare fingerprints against its public half.
     */
    private static KeyPair keys;
    /**
     * Set by start to the last screen built; tearDown does nothing while it is still null because
     * the test started no screen.
     */
    private ActivityController<? extends SettingsActivity> controller;

    /**
     * Synchronized lazy creation, so the pair is generated at most once even if called from
     * several threads.
     */
    static synchronized KeyPair keys() throws Exception {
        if (keys == null) {
            keys = RSAUtils.generateKeyPair();
        }
        return keys;
    }

    /** A Google account, chosen in the app's preferences unless chosen is false. */
    static void account(String name, boolean chosen) {
        // The account is always added to the device; only a chosen one is also stored under the
        // pref_google_account key, and commit writes it before the screen starts reading
        // preferences.
        Host.addGoogleAccount(name);
        if (chosen) {
            Host.app().getPreferences().edit()
                    .putString(SettingsActivity.PreferenceKey.pref_google_account.name(), name).commit();
        }
    }

    /** Runs the main looper until done; key generation on a busy machine may take many seconds. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls by wall clock for up to 90 seconds; each round first runs every due main-looper
        // task so results posted back from background threads are delivered, then asks done, then
        // sleeps 10 ms to let those threads progress.
        for (long end = System.currentTimeMillis() + 90000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(10);
        }
        // Reached only when the deadline passes without done ever returning true; an exception
        // thrown by done ends the wait at once instead.
        throw new AssertionError("timed out");
    }

    /** Taps the preference as its list row would. */
    static void click(PreferenceScreen root, String key) {
        // The root adapter lists rows flattened, category rows included, so a preference inside a
        // category such as pref_notifications is found at its own index.
        ListAdapter rows = root.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (key.equals(((Preference) rows.getItem(i)).getKey())) {
                // onItemClick with null views takes the same path as a real tap, so a check box
                // flips and click listeners run; idling afterwards lets dialogs and toasts posted
                // by the tap appear before the caller checks them.
                root.onItemClick(null, null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Thrown when no row of the list carries the key.
        throw new AssertionError("no row " + key);
    }

    /**
     * Joins the keys of the group's direct children, in order and separated by single spaces, so
     * assertions check order as well; a nested group adds only its own key. Children a and b give
     * "a b"; an empty group gives "".
     */
    static String keysOf(PreferenceGroup group) {
        StringBuilder keys = new StringBuilder();
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            keys.append(group.getPreference(i).getKey()).append(' ');
        }
        return keys.toString().trim();
    }

    <T extends SettingsActivity> T start(Class<T> screen) {
        // setup takes the activity through create, start and resume, and the idle then runs work
        // it posted while starting.
        ActivityController<T> c = Robolectric.buildActivity(screen).setup();
        controller = c;
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    @Before
    public void setUp() {
        Host.reset();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Pause, stop and destroy in that order, because start left the activity resumed.
            controller.pause().stop().destroy();
        }
    }

    /**
     * The key is written before the screen starts, so the fingerprint summary must come to equal
     * SettingsPresenter.fingerprint of that key's public half.
     */
    @Test
    public void phoneListShowsSettingsVersionAndCopiesFingerprint() throws Exception {
        account(ANN, true);
        RSAUtils.writeKeyPair(keys(), RSAUtils.getPrivateKeyFile(Host.app()));
        final String fingerprint = SettingsPresenter.fingerprint(keys().getPublic());
        SettingsActivity activity = start(SettingsActivity.class);
        final PreferenceScreen root = activity.getPreferenceScreen();

        // The notification group lists its four boxes in this order; the account security group
        // shows account, certificate and both fingerprint and backup rows.
        assertEquals("pref_notifications_nearby_hotspots pref_notifications_share_requests "
                + "pref_notifications_shared_hotspots pref_notifications_failed_passwords",
                keysOf((PreferenceGroup) root.findPreference("pref_notifications")));
        assertEquals("pref_account pref_certificate pref_certificate_fingerprint pref_certificate_backup",
                keysOf((PreferenceGroup) root.findPreference("pref_account_security")));
        assertEquals("MivaTro 1.0", root.findPreference("pref_version").getTitle().toString());
        // The summary is filled in after background work, so the check polls instead of reading
        // once.
        waitFor(() -> fingerprint.equals(root.findPreference("pref_certificate_fingerprint").getSummary()));

        click(root, "pref_notifications_share_requests");
        click(root, "pref_certificate_backup");
        // Each getBoolean default is the opposite of the asserted value, so the check fails unless
        // the tap really wrote the preference.
        assertFalse(Host.app().getPreferences().getBoolean("pref_notifications_share_requests", true));
        assertTrue(Host.app().getPreferences().getBoolean("pref_certificate_backup", false));

        // Tapping the fingerprint row copies the fingerprint text as the clipboard's first item
        // and shows the certificate_copied toast.
        click(root, "pref_certificate_fingerprint");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(fingerprint, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.certificate_copied), ShadowToast.getTextOfLatestToast());
    }

    /**
     * No key file is written here, so the list reports the certificate as missing and opens the
     * certificate screen.
     */
    @Test
    public void phoneListWithoutKeyShowsMissingAndOpensCertificateScreen() throws Exception {
        account(ANN, true);
        final SettingsActivity activity = start(SettingsActivity.class);

        // The certificate screen is started only after the missing key is found, so the test waits
        // for the start instead of checking right away.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(SettingsActivity.SettingsActivityCertificate.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(activity.getString(R.string.certificate_missing),
                activity.getPreferenceScreen().findPreference("pref_certificate_fingerprint").getSummary());
    }

    /**
     * The xlarge qualifier gives a tablet-sized screen, where the activity shows headers beside a
     * pane.
     */
    @Test
    @Config(qualifiers = "xlarge")
    public void tabletShowsHeadersEachFragmentOpensAndLegalNotices() throws Exception {
        account(ANN, true);
        RSAUtils.writeKeyPair(keys(), RSAUtils.getPrivateKeyFile(Host.app()));
        String fingerprint = SettingsPresenter.fingerprint(keys().getPublic());
        SettingsActivity activity = start(SettingsActivity.class);
        assertTrue(activity.onIsMultiPane());

        // Each header is switched to in turn, and the idle commits the fragment change; panes with
        // a fingerprint row wait for its summary before their keys are read.
        ListAdapter headers = activity.getListAdapter();
        String[] titles = new String[headers.getCount()];
        String[] shown = new String[headers.getCount()];
        for (int i = 0; i < titles.length; i++) {
            PreferenceActivity.Header header = (PreferenceActivity.Header) headers.getItem(i);
            titles[i] = header.getTitle(activity.getResources()).toString();
            activity.switchToHeader(header);
            shadowOf(Looper.getMainLooper()).idle();
            final PreferenceScreen root = shownScreen(activity);
            if (root.findPreference("pref_certificate_fingerprint") != null) {
                waitFor(() -> fingerprint.equals(root.findPreference("pref_certificate_fingerprint").getSummary()));
            }
            shown[i] = keysOf(root);
        }
        // Four headers in this order: notifications, account, certificate, about.
        assertArrayEquals(new String[] {activity.getString(R.string.pref_header_notifications),
                activity.getString(R.string.pref_header_account), activity.getString(R.string.pref_header_certificate),
                activity.getString(R.string.pref_header_about)}, titles);
        assertEquals("pref_notifications_nearby_hotspots pref_notifications_share_requests "
                + "pref_notifications_shared_hotspots pref_notifications_failed_passwords", shown[0]);
        assertEquals("pref_google_account pref_statistics", shown[1]);
        assertEquals("pref_certificate_fingerprint pref_certificate_backup pref_certificate_import "
                + "pref_certificate_export pref_certificate_generate", shown[2]);
        assertEquals("pref_version pref_build_version pref_legal_notices", shown[3]);
        // The About pane, shown last, opens the phone's legal notices dialog.
        click(shownScreen(activity), "pref_legal_notices");
        assertEquals(activity.getString(R.string.copyright),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());

        // The certificate pane shows the new key's fingerprint after Generate.
        activity.switchToHeader((PreferenceActivity.Header) headers.getItem(2));
        // Commits the switch back to the certificate pane before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceScreen certificate = shownScreen(activity);
        // Generate asks for confirmation first; the positive button starts making a new key.
        click(certificate, "pref_certificate_generate");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The summary must both differ from the old fingerprint and match the pair now read back
        // from the key file, which shows that the new key was saved as well as displayed.
        waitFor(() -> !fingerprint.equals(certificate.findPreference("pref_certificate_fingerprint").getSummary())
                && SettingsPresenter.fingerprint(RSAUtils.readKeyPair(RSAUtils.getPrivateKeyFile(Host.app())).getPublic())
                        .equals(certificate.findPreference("pref_certificate_fingerprint").getSummary()));
    }

    /**
     * The pane on show is the first resumed PreferenceFragment in the manager's list; fragments
     * the manager still holds but that are not resumed are skipped.
     */
    private static PreferenceScreen shownScreen(SettingsActivity activity) {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof PreferenceFragment && fragment.isResumed()) {
                return ((PreferenceFragment) fragment).getPreferenceScreen();
            }
        }
        throw new AssertionError("no fragment shown");
    }

    /**
     * Bob is added unchosen and Ann chosen, so the list is enabled, sums up Ann and offers both in
     * the order they were added.
     */
    @Test
    public void accountScreenListsAccountsAndStatisticsSetsOptOut() {
        account("bob@example.com", false);
        account(ANN, true);
        SettingsActivity activity = start(SettingsActivity.SettingsActivityAccount.class);
        PreferenceScreen root = activity.getPreferenceScreen();

        ListPreference list = (ListPreference) root.findPreference("pref_google_account");
        assertTrue(list.isEnabled());
        assertEquals(ANN, list.getSummary());
        assertArrayEquals(new String[] {"bob@example.com", ANN}, list.getEntryValues());

        click(root, "pref_statistics");
        // Logs are cleared after the opt-out tap, so only the tracking call below can add
        // EasyTracker entries, and none are expected.
        ShadowLog.clear();
        MivaTroApplication.trackUiActionButtonPress(activity, MivaTroApplication.Track.button_press);
        assertTrue(ShadowLog.getLogsForTag("EasyTracker").isEmpty());
    }

    /**
     * With a single account there is nothing to choose, so the list row is disabled.
     */
    @Test
    public void accountListDisabledWithOneAccount() {
        account(ANN, true);
        SettingsActivity activity = start(SettingsActivity.SettingsActivityAccount.class);
        assertFalse(activity.getPreferenceScreen().findPreference("pref_google_account").isEnabled());
    }

    /**
     * With two accounts and none chosen, the screen opens a dialog that cannot be cancelled or
     * dismissed with its negative button.
     */
    @Test
    public void accountListWithNoneChosenForcesTheChoice() {
        account(ANN, false);
        account("bob@example.com", false);
        SettingsActivity activity = start(SettingsActivity.SettingsActivityAccount.class);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled());

        // Picks position 1, Bob, the second account added; the choice is stored and the screen
        // finishes.
        dialog.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("bob@example.com", Host.app().getAccountPreferenceName());
        assertTrue(activity.isFinishing());
    }

    /**
     * Started on its own, the about screen shows the app and build version titles and the same
     * legal notices dialog.
     */
    @Test
    public void aboutScreenShowsVersionsAndLegalNotices() {
        account(ANN, true);
        SettingsActivity activity = start(SettingsActivity.SettingsActivityAbout.class);
        PreferenceScreen root = activity.getPreferenceScreen();

        assertEquals("MivaTro 1.0", root.findPreference("pref_version").getTitle().toString());
        assertEquals("Build 1.0.1", root.findPreference("pref_build_version").getTitle().toString());
        click(root, "pref_legal_notices");
        assertEquals(activity.getString(R.string.copyright),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
    }
}
