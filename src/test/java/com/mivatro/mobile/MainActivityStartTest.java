/*
 * Drives MainActivity's startup under Robolectric in four situations: no Google account, an
 * account added after the prompt, accounts but none chosen, and a chosen account with a stored
 * hotspot. Each test builds the activity through start(), which runs the lifecycle to resumed and
 * drains the main looper so dialogs and started intents can be read. tearDown winds the same
 * controller down. Results are read through shadows: the latest alert dialog, the next started
 * activity or service, the action bar tabs and the list rows.
 */
package com.mivatro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.mivatro.mobile.provider.Contract;
import com.mivatro.mobile.setup.SetupWizardActivity;
import com.mivatro.mobile.sync.WifiSyncIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    /**
     * Set only by start(); stays null in a test that never starts the activity, which tearDown
     * checks before using it.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        Host.reset();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Ends the lifecycle that setup() began, in the order Android requires, so no activity
            // is left resumed into the next test.
            controller.pause().stop().destroy();
        }
    }

    private MainActivity start() {
        // setup() takes the activity through create, start and resume in one call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs tasks the activity posted to the main looper during startup, such as showing a
        // dialog, before any assertion looks for them.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void withoutGoogleAccountAsksForOneAndCancelCloses() {
        MainActivity activity = start();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.google_account_required),
                shadowOf(dialog).getMessage().toString());
        // The click handler's effects may be posted, so the looper is drained again before
        // checking that the activity is finishing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void accountAddedFromTheDialogOpensSetupWizardOnReturn() {
        MainActivity activity = start();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.addGoogleAccount("ann@example.com");
        // Pausing and resuming stands in for coming back from the account screen; the test expects
        // the account added meanwhile to be seen then and the setup wizard started.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetupWizardActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withAccountsButNoneChosenOpensSetupWizard() {
        Host.addGoogleAccount("ann@example.com");
        MainActivity activity = start();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetupWizardActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withChosenAccountShowsTabsAndOwnHotspots() throws Exception {
        Account account = Host.addGoogleAccount("ann@example.com");
        // Storing the account name under pref_google_account is the only difference from the
        // none-chosen case, and it is what moves startup past the wizard.
        Host.app().getPreferences().edit()
                .putString(SettingsActivity.PreferenceKey.pref_google_account.name(), account.name).commit();
        ContentValues own = new ContentValues();
        own.put(Contract.Hotspot.Column.name.name(), "Home");
        own.put(Contract.Hotspot.Column.user_id.name(), 0L);
        Host.app().getContentResolver().insert(Contract.Hotspot.contentUri, own);

        MainActivity activity = start();
        // peek leaves the service intent queued, unlike getNextStartedService, which removes it.
        Intent refresh = shadowOf(Host.app()).peekNextStartedService();
        assertEquals(WifiSyncIntentService.class.getName(), refresh.getComponent().getClassName());
        assertEquals("wifi", refresh.getStringExtra(MivaTroApplication.Extra.resource.toString()));
        Host.run();

        // ContentResolver reports 1 for syncable, 0 for not syncable and a negative value for
        // unknown.
        assertEquals(1, ContentResolver.getIsSyncable(account, Contract.authority));
        ActionBar bar = activity.getSupportActionBar();
        assertEquals(2, bar.getTabCount());
        assertEquals(activity.getString(R.string.tab_hotspots), bar.getTabAt(0).getText());
        assertEquals(activity.getString(R.string.tab_follow), bar.getTabAt(1).getText());
        // The hotspot list fills asynchronously, so rows are polled for instead of read at once.
        ListView list = waitForRows(activity);
        assertEquals("Home", ((TextView) list.getChildAt(0).findViewById(R.id.hotspot_name)).getText().toString());
    }

    private static ListView waitForRows(MainActivity activity) throws Exception {
        Host.waitUntil(200, false, () -> {
            // Looked up anew on each poll because the list view may not exist yet when waiting
            // starts.
            ListView list = (ListView) activity.findViewById(android.R.id.list);
            return list != null && list.getChildCount() > 0;
        });
        return (ListView) activity.findViewById(android.R.id.list);
    }
}
