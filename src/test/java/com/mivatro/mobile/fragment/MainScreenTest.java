/*
 * Robolectric tests of MainActivity's Hotspots and Following tabs and of its options menu, driven
 * through the app's content provider. setUp adds and chooses one Google account and stores 42 as
 * the current user. Each test inserts hotspot, user and share rows with insert and hotspot, starts
 * the activity, and waits with shows until a tab's list displays the expected names. It then taps
 * rows, long-presses them to open the contextual action bar read by cab, and fires options items
 * through menu. Results are checked in the provider with column and followState, and in the
 * activities and services recorded by Robolectric shadows.
 */
package com.mivatro.mobile.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ApplicationErrorReport;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.mivatro.mobile.EditHotspotActivity;
import com.mivatro.mobile.Host;
import com.mivatro.mobile.MainActivity;
import com.mivatro.mobile.MivaTroApplication;
import com.mivatro.mobile.MivaTroApplication.Extra;
import com.mivatro.mobile.NotificationService;
import com.mivatro.mobile.R;
import com.mivatro.mobile.SettingsActivity;
import com.mivatro.mobile.ViewHotspotActivity;
import com.mivatro.mobile.provider.Contract;
import com.mivatro.mobile.sync.RemoteSyncAdapter;
import com.mivatro.mobile.sync.WifiSyncIntentService;

import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowToast;

/** The main screen from the launcher: Hotspots and Following tabs and the main menu. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Set by start; tearDown tears the screen down only when a test started one.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        Host.reset();
        Host.addGoogleAccount("ann@example.com");
        // The current user is 42, which is why the share link in the first test carries /42/.
        Host.app().getPreferences().edit()
                .putString(SettingsActivity.PreferenceKey.pref_google_account.name(), "ann@example.com")
                .putLong(Extra.current_user.toString(), 42L).commit();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Puts a row in through the app's provider; keys and values alternate. */
    private static Uri insert(Uri uri, Object... pairs) {
        // Every value goes in as String.valueOf, so 5 is stored as "5" and the provider's columns
        // decide any conversion; an odd number of arguments throws on the last key. Returns the
        // new row's uri.
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return Host.app().getContentResolver().insert(uri, values);
    }

    private static Uri hotspot(String name, long userId, Object... more) {
        // name and user_id always come first; extra pairs follow, and a repeated key replaces the
        // earlier value in ContentValues.
        List<Object> pairs = new ArrayList<Object>(Arrays.asList("name", name, "user_id", userId));
        pairs.addAll(Arrays.asList(more));
        return insert(Contract.Hotspot.contentUri, pairs.toArray());
    }

    private static String column(Uri uri, String selection, String column) {
        Cursor c = Host.app().getContentResolver().query(uri, null, selection, null, null);
        try {
            // Gives "no row" when nothing matches and null when the column is null; the cursor is
            // closed either way. Tests pass "1" as an always-true selection for a row uri.
            return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : "no row";
        } finally {
            c.close();
        }
    }

    private static String followState(long hotspotId) {
        // Reads the share row of user 0, the local user's, as the tests insert it; after an
        // unfollow the row stays with a null state, while a missing row gives "no row".
        return column(Contract.Share.contentUri, "user_id=0 AND hotspot_id=" + hotspotId, "follow_state");
    }

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    private AbstractCABSherlockListFragment tab(int position) {
        // Pager fragments are found by the "android:switcher:<pager id>:<position>" tag; position
        // 0 is Hotspots and 1 is Following.
        return (AbstractCABSherlockListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    private static void until(Callable<Boolean> done) throws Exception {
        Host.waitUntil(500, false, done);
    }

    /** Waits until the tab lists the given hotspot names, in that order. */
    private ListView shows(int position, String... names) throws Exception {
        final ListView list = tab(position).listView;
        final List<String> expected = Arrays.asList(names);
        final List<String> shown = new ArrayList<String>();
        try {
            until(() -> {
                // Robolectric does not lay out views by itself, so each poll measures and lays out
                // the list, 4000 pixels tall, so that every expected row gets a child view.
                list.measure(0, 0);
                list.layout(0, 0, 480, 4000);
                shown.clear();
                for (int i = 0; i < list.getChildCount(); i++) {
                    shown.add(text(list.getChildAt(i), R.id.hotspot_name));
                }
                return shown.equals(expected);
            });
        } catch (AssertionError e) {
            // On timeout this reports the expected names against the last names shown, instead of
            // a bare timeout.
            assertEquals(expected, shown);
        }
        return list;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void longPress(ListView list, int position) {
        // Calls the long-click listener directly with the row's view and adapter id, which opens
        // the contextual action bar for that row.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position,
                list.getItemIdAtPosition(position));
    }

    private static void tap(ListView list, int position) {
        // With no action bar open, the first test expects a tap to start an activity that carries
        // the row's local id.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    private Menu cab(int position) {
        // actionMode stays null until a long press opens the bar.
        return tab(position).actionMode.getMenu();
    }

    private String visible(Menu menu, int... ids) {
        StringBuilder b = new StringBuilder();
        for (int id : ids) {
            // One character per id, in order: '+' visible and '-' hidden, so a hidden hide item
            // and a visible delete item give "-+".
            b.append(menu.findItem(id).isVisible() ? '+' : '-');
        }
        return b.toString();
    }

    private boolean menu(int id) {
        // Returns false when the item is not available, as the sync item is before debug actions
        // are turned on.
        return activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
    }

    private Intent nextActivity() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void hotspotsTabListsSharesEditsHidesAndDeletesOwnHotspots() throws Exception {
        // Beta has no hotspot_id, Alpha has one and a shared key, Old is hidden, and Theirs
        // belongs to user 7, so the tab first shows Alpha before beta, with case ignored in the
        // sort.
        Uri beta = hotspot("beta", 0);
        Uri alpha = hotspot("Alpha", 0, "hotspot_id", 5, "shared_key", "key");
        hotspot("Old", 0, "sync_state", "ignored");
        hotspot("Theirs", 7, "hotspot_id", 9);
        start(new Intent(Host.app(), MainActivity.class));
        ListView list = shows(0, "Alpha", "beta");

        // Alpha has a hotspot_id and key, so Share opens a chooser whose send intent holds its
        // link; beta has no hotspot_id, so its Share button opens the editor instead.
        list.getChildAt(0).findViewById(R.id.button_share).performClick();
        Intent share = nextActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://mivatro.example.com/42/Alpha"));
        list.getChildAt(1).findViewById(R.id.button_share).performClick();
        Intent edit = nextActivity();
        assertEquals(EditHotspotActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(Integer.parseInt(beta.getLastPathSegment()),
                edit.getIntExtra(Extra.hotspot_local_id.toString(), -1));
        tap(list, 0);
        assertEquals(Integer.parseInt(alpha.getLastPathSegment()),
                nextActivity().getIntExtra(Extra.hotspot_local_id.toString(), -1));

        // Hiding beta marks it ignored, and deleting Alpha after confirmation marks both its sync
        // and wifi states delete.
        longPress(list, 1);
        cab(0).performIdentifierAction(R.id.action_hide, 0);
        shows(0, "Alpha");
        assertEquals("ignored", column(beta, "1", "sync_state"));
        longPress(list, 0);
        cab(0).performIdentifierAction(R.id.action_delete, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shows(0);
        assertEquals("delete", column(alpha, "1", "sync_state"));
        assertEquals("delete", column(alpha, "1", "wifi_state"));

        // With hidden rows shown, the ignored rows beta and Old return, while the deleted Alpha
        // stays out.
        assertTrue(menu(R.id.action_toggle_hidden));
        shows(0, "beta", "Old");
    }

    @Test
    public void followingTabFollowsUnfollowsHidesAndOpensOthersHotspots() throws Exception {
        insert(Contract.User.contentUri, "user_id", 7, "first_name", "Bob", "last_name", "Stone");
        insert(Contract.User.contentUri, "user_id", 8, "first_name", "Cy", "last_name", "Doe");
        // Cafe is followed and Attic ignored through user 0's share rows, dock has no share row,
        // and Home belongs to user 0, so the Following tab first lists Cafe and dock.
        hotspot("Cafe", 7, "hotspot_id", 9);
        hotspot("dock", 8, "hotspot_id", 10);
        hotspot("Attic", 7, "hotspot_id", 11);
        hotspot("Home", 0, "hotspot_id", 12);
        insert(Contract.Share.contentUri, "hotspot_id", 9, "user_id", 0, "follow_state", "followed");
        insert(Contract.Share.contentUri, "hotspot_id", 11, "user_id", 0, "follow_state", "ignored");
        start(new Intent(Host.app(), MainActivity.class));
        // getNextStartedService removes each intent it returns, so this drains the services the
        // start itself requested and leaves only those caused by the tab change.
        while (shadowOf(Host.app()).getNextStartedService() != null) {
            // the start's own requests
        }
        activity.getSupportActionBar().setSelectedNavigationItem(1);
        // Opening the Following tab blocks the hotspots_available notification.
        Intent block = shadowOf(Host.app()).getNextStartedService();
        assertEquals(NotificationService.Action.block.name(), block.getAction());
        assertEquals(MivaTroApplication.NotificationType.hotspots_available.ordinal(),
                block.getIntExtra(Extra.notification_type.toString(), -1));
        assertTrue(block.getBooleanExtra(Extra.block_notification.toString(), false));

        ListView list = shows(1, "Cafe", "dock");
        assertEquals("Bob Stone", text(list.getChildAt(0), R.id.hotspot_owner));
        assertEquals(activity.getString(R.string.button_unfollow), text(list.getChildAt(0), R.id.button_follow));
        assertEquals(activity.getString(R.string.button_follow), text(list.getChildAt(1), R.id.button_follow));
        // Tapping Follow on dock writes followed to its share row, and unfollowing Cafe below
        // clears its state to null.
        list.getChildAt(1).findViewById(R.id.button_follow).performClick();
        until(() -> "followed".equals(followState(10)));

        longPress(list, 0);
        cab(1).performIdentifierAction(R.id.action_unfollow, 0);
        until(() -> followState(9) == null);
        // Hiding dock leaves only Cafe; showing hidden rows then lists Attic, Cafe and dock.
        longPress(list, 1);
        cab(1).performIdentifierAction(R.id.action_hide, 0);
        shows(1, "Cafe");
        assertEquals("ignored", followState(10));
        assertTrue(menu(R.id.action_toggle_hidden));
        shows(1, "Attic", "Cafe", "dock");

        tap(list, 0);
        Intent view = nextActivity();
        assertEquals(ViewHotspotActivity.class.getName(), view.getComponent().getClassName());
        // A tap opens another user's hotspot by its link, built from owner 7 and the name.
        assertEquals(Uri.parse("http://mivatro.example.com/7/Attic"), view.getData());
    }

    @Test
    public void emptyTabsTellWhatToDo() throws Exception {
        start(new Intent(Host.app(), MainActivity.class));
        // Both tabs start empty, so each shows its own empty text.
        final TextView hotspots = (TextView) tab(0).getView().findViewById(android.R.id.empty);
        final TextView following = (TextView) tab(1).getView().findViewById(android.R.id.empty);
        final String notSharing = activity.getString(R.string.not_sharing, activity.getString(R.string.configure_wifi));
        until(() -> hotspots.getText().toString().equals(notSharing)
                && following.getText().toString().equals(activity.getString(R.string.not_following)));

        // The Hotspots text holds one link span over the configure_wifi words, and clicking it
        // opens the system wifi settings.
        Spanned text = (Spanned) hotspots.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(activity.getString(R.string.configure_wifi),
                text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        links[0].onClick(hotspots);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextActivity().getAction());
    }

    @Test
    public void mainMenuOpensSettingsSendsFeedbackShowsSyncAndRunsDebugActions() throws Exception {
        hotspot("Home", 0);
        // A stored main_tab of 1 makes the screen open on Following; selecting Hotspots stores 0.
        Host.app().getPreferences().edit().putInt(Extra.main_tab.toString(), 1).commit();
        start(new Intent(Host.app(), MainActivity.class));
        assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
        activity.getSupportActionBar().setSelectedNavigationItem(0);
        // The intent from createIntent with true switches back to Following without changing the
        // stored tab.
        controller.pause().newIntent(MainActivity.createIntent(activity, true)).resume();
        assertEquals(0, Host.app().getPreferences().getInt(Extra.main_tab.toString(), -1));
        assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());

        assertTrue(menu(R.id.action_settings));
        assertEquals(SettingsActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(menu(R.id.action_feedback));
        Intent feedback = nextActivity();
        assertEquals(Intent.ACTION_APP_ERROR, feedback.getAction());
        assertEquals(activity.getPackageName(), ((ApplicationErrorReport) feedback
                .getParcelableExtra(Intent.EXTRA_BUG_REPORT)).packageName);

        // The indeterminate progress circle is looked up in the decor view by its platform id
        // name.
        View progress = activity.getWindow().getDecorView().findViewById(
                activity.getResources().getIdentifier("progress_circular", "id", "android"));
        // A sync-status broadcast with sync true shows the circle; a later one with sync false and
        // an error hides it and toasts a sync error.
        Intent status = new Intent(RemoteSyncAdapter.syncStatus).putExtra(Extra.sync.toString(), true);
        activity.sendOrderedBroadcast(status, RemoteSyncAdapter.syncBroadcastPermission);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, progress.getVisibility());
        status.putExtra(Extra.sync.toString(), false).putExtra(Extra.error.toString(), "refused");
        activity.sendOrderedBroadcast(status, RemoteSyncAdapter.syncBroadcastPermission);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.something_went_wrong, activity.getString(R.string.sync_error)),
                ShadowToast.getTextOfLatestToast());

        // Sync is unavailable until debug actions are visible, and the loop below drains the wifi
        // refresh that turning them on requests.
        assertFalse(menu(R.id.action_sync));
        activity.setDebugActionsVisible(true);
        while (shadowOf(Host.app()).getNextStartedService() != null) {
            // the screen's own wifi refresh
        }
        assertTrue(menu(R.id.action_sync));
        // Menu sync starts WifiSyncIntentService with no resource extra.
        Intent sync = shadowOf(Host.app()).getNextStartedService();
        assertEquals(WifiSyncIntentService.class.getName(), sync.getComponent().getClassName());
        assertNull(sync.getStringExtra(Extra.resource.toString()));
        // Confirming reset empties the provider, finishes the activity and starts the main screen
        // again.
        assertTrue(menu(R.id.action_resetdb));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> activity.isFinishing());
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals("no row", column(Contract.Hotspot.contentUri, "1", "name"));
    }

    @Test
    public void hotspotsHideShowsOnlyForUnsyncedRowsNotAlreadyHidden() throws Exception {
        // A has no hotspot_id, B has one, and C is hidden; toggling hidden rows first makes all
        // three visible.
        hotspot("A", 0);
        hotspot("B", 0, "hotspot_id", 5);
        hotspot("C", 0, "sync_state", "ignored");
        start(new Intent(Host.app(), MainActivity.class));
        menu(R.id.action_toggle_hidden);
        ListView list = shows(0, "A", "B", "C");

        // The expected strings follow this exact order of long press on C, tap on A, then tap on
        // B; Hide is shown only at the A step, while Delete stays visible throughout.
        longPress(list, 2);
        assertEquals("-+", visible(cab(0), R.id.action_hide, R.id.action_delete));
        tap(list, 0);
        assertEquals("++", visible(cab(0), R.id.action_hide, R.id.action_delete));
        tap(list, 1);
        assertEquals("-+", visible(cab(0), R.id.action_hide, R.id.action_delete));
    }

    @Test
    public void followingActionsShowByFollowStateAndReadOrMissingHotspotsStayOut() throws Exception {
        hotspot("Followed", 7, "hotspot_id", 9);
        hotspot("Hidden", 7, "hotspot_id", 10);
        hotspot("New", 7, "hotspot_id", 11);
        hotspot("Fetching", 7, "sync_state", "read");
        // Gone is stored first and then updated to not_found through its row uri; Fetching is
        // stored as read, and neither appears in the list.
        Uri gone = hotspot("Gone", 7, "hotspot_id", 12);
        ContentValues notFound = new ContentValues();
        notFound.put("sync_state", "not_found");
        Host.app().getContentResolver().update(gone, notFound, null, null);
        insert(Contract.User.contentUri, "user_id", 7, "first_name", "Bob", "last_name", "Stone");
        insert(Contract.Share.contentUri, "hotspot_id", 9, "user_id", 0, "follow_state", "followed");
        insert(Contract.Share.contentUri, "hotspot_id", 10, "user_id", 0, "follow_state", "ignored");
        // With true, the intent opens the Following tab directly.
        start(MainActivity.createIntent(Host.app(), true));
        menu(R.id.action_toggle_hidden);
        ListView list = shows(1, "Followed", "Hidden", "New");

        int[] actions = {R.id.action_follow, R.id.action_unfollow, R.id.action_hide};
        // The checks follow this exact order of long press and taps, and the actions read follow,
        // unfollow and hide.
        longPress(list, 1);
        assertEquals("+--", visible(cab(1), actions));
        tap(list, 0);
        assertEquals("+++", visible(cab(1), actions));
        tap(list, 1);
        tap(list, 0);
        longPress(list, 2);
        assertEquals("+-+", visible(cab(1), actions));
    }
}
