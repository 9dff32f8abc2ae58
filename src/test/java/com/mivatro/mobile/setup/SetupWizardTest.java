/*
 * Drives SetupWizardActivity through Robolectric against an ApiServer started for each test, with
 * the mivatro.interface.endpoint property pointing the app at it. Host is reset and given Ann's
 * Google account and an empty scan, and the wizard's service is created up front so tests can read
 * its state and hand it start intents themselves. Every scenario goes through startAtAccountPage,
 * which walks intro pages 0 and 1 to the account page 2. Signing in then either finishes with
 * three pages for a user the server knows or adds the certificate page 3 and the hotspot page 4.
 * tearDown destroys the activity before the service, then stops the server and clears the
 * property.
 */
package com.mivatro.mobile.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.mivatro.apiserver.ApiServer;
import com.mivatro.mobile.Host;
import com.mivatro.mobile.MivaTroApplication;
import com.mivatro.mobile.R;
import com.mivatro.mobile.SettingsActivity;
import com.mivatro.mobile.auth.AuthUtils;
import com.mivatro.mobile.auth.RSAUtils;
import com.mivatro.mobile.client.DefaultServiceFactory;
import com.mivatro.mobile.fragment.TogglePasswordText;
import com.mivatro.mobile.model.Hotspot;
import com.mivatro.mobile.model.User;
import com.mivatro.mobile.provider.Contract;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest {

    private static final String ANN = "ann@example.com";

    private ApiServer server;
    private SetupWizardService service;
    private ActivityController<SetupWizardActivity> controller;
    private SetupWizardActivity wizard;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        server = ApiServer.start();
        // The endpoint is a process-wide system property, so tearDown must clear it; one test
        // points it at a dead port and later restores it.
        System.setProperty("mivatro.interface.endpoint", server.getEndpoint());
        Host.addGoogleAccount(ANN);
        // No networks in range: Android lists none as an empty list.
        shadowOf(wifi()).setScanResults(new ArrayList<ScanResult>());
        service = Host.bindable(SetupWizardService.class);
    }

    @After
    public void tearDown() {
        // Null when the test never built the wizard or already destroyed it itself.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        service.onDestroy();
        server.stop();
        System.clearProperty("mivatro.interface.endpoint");
    }

    @Test
    public void newUserSignsInCreatesKeyAndSharesHotspot() throws Exception {
        WifiConfiguration home = new WifiConfiguration();
        // Android keeps SSIDs in double quotes, and a preSharedKey of * is how the platform
        // reports a configured network whose password it hides.
        home.SSID = "\"Home\"";
        home.BSSID = "00:11:22:33:44:55";
        home.preSharedKey = "*";
        wifi().addNetwork(home);
        startAtAccountPage();
        Spinner accounts = (Spinner) wizard.findViewById(R.id.account_spinner);
        // Only Ann's account was added in setUp, so the spinner has one entry and selects it.
        assertEquals(1, accounts.getCount());
        assertEquals(ANN, accounts.getSelectedItem());
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.button_sign_in).getVisibility());
        // Before sign-in the page offers Sign in instead of Next, and only the account step is
        // ticked.
        assertEquals(View.GONE, button(R.id.button_next).getVisibility());
        assertTrue(checked(R.id.checkbox_select_account));
        assertFalse(checked(R.id.checkbox_sign_in));

        click(R.id.button_sign_in);
        // Sign-in runs the account's sync; reaching page 3 with Next enabled means it finished,
        // and a new user gets two more pages.
        waitFor(() -> wizard.getCurrentPageIndex() == 3 && button(R.id.button_next).isEnabled());
        assertEquals(5, wizard.pages.size());
        assertEquals(ANN, Host.app().getAccountPreferenceName());
        CompoundButton backup = (CompoundButton) wizard.findViewById(R.id.wizard_certificate_backup);
        // Turning the backup box on and then off must store false; reading with a default of true
        // tells a stored false from a missing key.
        backup.setChecked(true);
        backup.setChecked(false);
        assertFalse(Host.app().getPreferences()
                .getBoolean(SettingsActivity.PreferenceKey.pref_certificate_backup.name(), true));

        click(R.id.button_next);
        waitFor(() -> wizard.getCurrentPageIndex() == 4);
        // Backup was left off, so no data change was reported to the backup manager.
        assertEquals(0, shadowOf(new BackupManager(Host.app())).getDataChangedCount());
        assertEquals(wizard.getString(R.string.button_later), button(R.id.button_back).getText().toString());
        assertEquals(wizard.getString(R.string.share), button(R.id.button_next).getText().toString());
        Spinner hotspots = (Spinner) wizard.findViewById(R.id.hotspot_spinner);
        assertEquals("Home", ((Hotspot) hotspots.getSelectedItem()).getName());
        EditText password = ((TogglePasswordText) wizard.findViewById(R.id.show_password)).getPassword();
        assertTrue(password.isEnabled() && checked(R.id.checkbox_select_hotspot));
        // Seven characters keep Next off and the password step unticked; eight, the WPA minimum,
        // enable both.
        password.setText("seven77");
        assertFalse(button(R.id.button_next).isEnabled() || checked(R.id.checkbox_set_password));
        password.setText("eight888");
        assertTrue(button(R.id.button_next).isEnabled() && checked(R.id.checkbox_set_password));

        click(R.id.button_next);
        waitFor(() -> wizard.isFinishing());
        // Share wraps the share text, which names the hotspot, in a chooser intent.
        Intent chooser = shadowOf(wizard).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Home"));
        // The system destroys the finished screen; the last sync goes on without it.
        controller.pause().stop().destroy();
        controller = null;
        // Lets the queued sync reach the server before the checks below.
        Host.run();

        // The key file the wizard wrote must match the public key on the server and decrypt the
        // one uploaded hotspot's key to the typed password.
        KeyPair keys = RSAUtils.readKeyPair(RSAUtils.getPrivateKeyFile(Host.app()));
        User user = server.findUser(ANN);
        assertEquals(RSAUtils.toString(keys.getPublic()), user.getPublicKey());
        List<Hotspot> own = server.ownHotspots(user.getUserId());
        assertEquals(1, own.size());
        assertEquals("eight888", RSAUtils.decryptUtf8(RSAUtils.createCipher(), keys.getPrivate(), own.get(0).getSharedKey()));
    }

    @Test
    public void existingUserFinishesAfterSignIn() throws Exception {
        // Another device registered Ann with a public key first, so the server already knows her.
        User elsewhere = new User();
        elsewhere.setPublicKey(RSAUtils.toString(RSAUtils.generateKeyPair().getPublic()));
        new DefaultServiceFactory().createService(GoogleAuthUtil.getToken(Host.app(), ANN, AuthUtils.profileScope))
                .syncUsers(elsewhere, new ArrayList<User>());
        startAtAccountPage();

        click(R.id.button_sign_in);
        waitFor(() -> wizard.isFinishing());
        // A known user finishes right after sign-in, with no certificate or hotspot pages and no
        // new key file.
        assertEquals(3, wizard.pages.size());
        assertTrue(service.isExistingUser());
        assertEquals(ANN, Host.app().getAccountPreferenceName());
        assertFalse(RSAUtils.getPrivateKeyFile(Host.app()).exists());
    }

    @Test
    public void signInFailureShowsErrorAndLeavesNextEnabled() throws Exception {
        startAtAccountPage();
        // Removing the accounts after the spinner was filled makes sign-in fail for the selected
        // name.
        shadowOf(AccountManager.get(Host.app())).removeAllAccounts();

        click(R.id.button_sign_in);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unknown account: " + ANN, shadowOf(dialog).getMessage().toString());
        // The failure leaves Next usable and saves no account preference.
        assertTrue(button(R.id.button_next).isEnabled());
        assertEquals(View.VISIBLE, button(R.id.button_next).getVisibility());
        assertNull(Host.app().getAccountPreferenceName());
    }

    @Test
    public void failingSignInSyncIsRetriedThreeTimesThenShowsErrorAndNextSignInGoesOn() throws Exception {
        // Nothing listens on port 1, so every sync fails to connect.
        System.setProperty("mivatro.interface.endpoint", "http://127.0.0.1:1");
        startAtAccountPage();

        click(R.id.button_sign_in);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        Account account = new Account(ANN, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
        // Four sync requests are the first try and three retries, each retry announced by a
        // retrying toast; the wizard stays on the account page with Next off.
        assertEquals(4, ShadowContentResolver.getStatus(account, Contract.authority).syncRequests);
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(wizard.getString(R.string.retrying), ShadowToast.getTextOfLatestToast());
        assertFalse(button(R.id.button_next).isEnabled());
        assertEquals(2, wizard.getCurrentPageIndex());

        // With the server back, Sign in signs in and syncs again, then goes on to the certificate page.
        System.setProperty("mivatro.interface.endpoint", server.getEndpoint());
        click(R.id.button_sign_in);
        waitFor(() -> wizard.getCurrentPageIndex() == 3 && button(R.id.button_next).isEnabled());
        assertEquals(5, wizard.pages.size());
    }

    @Test
    public void recreatedDuringCertificateSyncKeepsNavigationOffThenResumes() throws Exception {
        // Collects the action of each status broadcast whose sync extra is set.
        final List<String> done = new ArrayList<String>();
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getBooleanExtra(MivaTroApplication.Extra.sync.toString(), false)) {
                    done.add(intent.getStringExtra(MivaTroApplication.Extra.action.toString()));
                }
            }
        }, SetupWizardService.statusIntentFilter);
        startAtAccountPage();
        click(R.id.button_sign_in);
        waitFor(() -> wizard.getCurrentPageIndex() == 3 && button(R.id.button_next).isEnabled());
        // Drops what sign-in broadcast, so only broadcasts after Next can end the loop.
        done.clear();
        click(R.id.button_next);
        // The host hands the key and then its upload to the service but runs no sync yet.
        List<Intent> later = new ArrayList<Intent>();
        while (!done.contains(SetupWizardService.syncAction)) {
            // Runs only the main looper, with no host work, so started service intents can be
            // sorted by hand.
            waitFor(false, () -> shadowOf(Host.app()).peekNextStartedService() != null || done.contains(SetupWizardService.syncAction));
            Intent next = shadowOf(Host.app()).getNextStartedService();
            // The wizard's own intents go straight to the service; any other is held back until
            // the sync broadcast has been seen.
            if (next != null && SetupWizardService.class.getName().equals(next.getComponent().getClassName())) {
                service.onStartCommand(next, 0, 1);
            } else if (next != null) {
                later.add(next);
            }
        }
        // The held intents are started now, and the host runs them during the wait below.
        for (Intent intent : later) {
            Host.app().startService(intent);
        }
        // Recreating mid-sync must restore page 3 with both buttons off until the sync's outcome
        // reaches the new activity.
        controller.recreate();
        wizard = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, wizard.getCurrentPageIndex());
        assertFalse(button(R.id.button_next).isEnabled() || button(R.id.button_back).isEnabled());

        waitFor(() -> wizard.getCurrentPageIndex() == 4 && button(R.id.button_back).isEnabled());
        // On the hotspot page Back reads Later; it finishes without starting the share chooser.
        click(R.id.button_back);
        assertTrue(wizard.isFinishing());
        assertNull(shadowOf(wizard).getNextStartedActivity());
    }

    /** Starts the wizard and walks the intro pages: each enables Next, and Back returns. */
    private void startAtAccountPage() throws Exception {
        controller = Robolectric.buildActivity(SetupWizardActivity.class).setup();
        wizard = controller.get();
        // The wizard starts with three pages and adds more only after sign-in.
        waitFor(() -> wizard.pages.size() == 3);
        assertEquals(0, wizard.getCurrentPageIndex());
        assertFalse(button(R.id.button_back).isEnabled());
        assertEquals(wizard.getString(R.string.button_next), button(R.id.button_next).getText().toString());
        click(R.id.button_next);
        assertEquals(1, wizard.getCurrentPageIndex());
        assertTrue(button(R.id.button_next).isEnabled() && button(R.id.button_back).isEnabled());
        assertEquals(wizard.getString(R.string.button_back), button(R.id.button_back).getText().toString());
        click(R.id.button_back);
        assertEquals(0, wizard.getCurrentPageIndex());
        click(R.id.button_next);
        click(R.id.button_next);
        assertEquals(2, wizard.getCurrentPageIndex());
    }

    private static WifiManager wifi() {
        return (WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE);
    }

    private Button button(int id) {
        return (Button) wizard.findViewById(id);
    }

    private boolean checked(int id) {
        return ((CompoundButton) wizard.findViewById(id)).isChecked();
    }

    private void click(int id) {
        wizard.findViewById(id).performClick();
        // Idles the main looper so work posted by the click runs before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Also runs the host's part while waiting.
        waitFor(true, condition);
    }

    /**
     * Runs the main looper, and with host also the host's part, until the condition holds; the
     * wizard's service works on its own thread.
     */
    private static void waitFor(boolean host, Callable<Boolean> condition) throws Exception {
        Host.waitUntil(1000, host, condition);
    }
}
