/*
 * Drives EditHotspotActivity under Robolectric against provider rows inserted by home(): one own
 * hotspot and four followers in different share states. Tests open the editor by local row id, by
 * server id and by name, then work the password dialog, the friends, pending and blocked tabs with
 * their action-mode actions, and the options menu. Results are checked by reading provider columns
 * and the sync requests made. The helpers wait with waitUntil until the asynchronous UI catches
 * up; dialog() clears the latest dialog so each call waits for a newer one.
 */
package com.mivatro.mobile;

import static com.mivatro.mobile.Screens.assertSyncRequested;
import static com.mivatro.mobile.Screens.column;
import static com.mivatro.mobile.Screens.insert;
import static com.mivatro.mobile.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.mivatro.mobile.auth.RSAUtils;
import com.mivatro.mobile.fragment.BlockedSharedWithFragment;
import com.mivatro.mobile.fragment.FriendsSharedWithFragment;
import com.mivatro.mobile.fragment.PendingSharedWithFragment;
import com.mivatro.mobile.fragment.TogglePasswordText;
import com.mivatro.mobile.provider.Contract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class EditHotspotActivityTest {

    private MivaTroApplication app;
    private ActivityController<EditHotspotActivity> controller;

    @Before
    public void setUp() {
        Host.reset();
        // Signs in as user 7; the share link checked later contains that id.
        app = Screens.signIn(7L);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Own hotspot Home, server id 100, followed by Bob (shared), Cy (pending), Di (blocked), Ed (unshared). */
    private static int home(String key) {
        // The key argument becomes cached_key; the password tests pass "short", null or an
        // eight-character key to steer the password dialog.
        Uri uri = insert(Contract.Hotspot.contentUri, "name", "Home", "user_id", 0L, "hotspot_id", 100L,
                "cached_key", key, "bssid", "b1", "hidden", 0L);
        // Cy's null state and Ed's "unshared" both land on the pending tab, as the tests assert.
        String[][] followers = {{"Bob", "shared"}, {"Cy", null}, {"Di", "blocked"}, {"Ed", "unshared"}};
        for (int i = 0; i < followers.length; i++) {
            // User ids run 21 to 24 in the order Bob, Cy, Di, Ed, so shareState(23L) is Di's row.
            insert(Contract.User.contentUri, "user_id", 21L + i, "first_name", followers[i][0]);
            insert(Contract.Share.contentUri, "hotspot_id", 100L, "user_id", 21L + i, "share_state", followers[i][1]);
        }
        // The local row id is the last path segment of the inserted URI, used by the editor's
        // local-id intent.
        return Integer.parseInt(uri.getLastPathSegment());
    }

    private EditHotspotActivity start(Intent intent) {
        controller = Robolectric.buildActivity(EditHotspotActivity.class, intent).setup();
        return controller.get();
    }

    private static String shareState(long userId) {
        // Share rows are addressed by the server hotspot id 100 and the user id; null means the
        // row is gone.
        return column(Contract.Share.itemUri(100L, userId), "share_state");
    }

    /** The dialog now showing; the next call waits for a newer one. */
    public static AlertDialog dialog() throws Exception {
        waitUntil(() -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Without this reset, the next call would return the same dialog again at once.
        ShadowAlertDialog.reset();
        return dialog;
    }

    private static ListFragment tab(EditHotspotActivity activity, Class<? extends Fragment> type) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // getFragments may return null, which is treated as no fragments.
        for (Fragment fragment : fragments == null ? new ArrayList<Fragment>() : fragments) {
            // Only a fragment whose view exists counts, so a tab is found only once it has been
            // shown.
            if (type.isInstance(fragment) && fragment.getView() != null) {
                return (ListFragment) fragment;
            }
        }
        return null;
    }

    private static List<String> names(ListFragment tab) {
        List<String> names = new ArrayList<String>();
        // A missing tab yields an empty list, so assertRows keeps waiting instead of throwing;
        // only the list's child views are read.
        for (int i = 0; tab != null && i < tab.getListView().getChildCount(); i++) {
            names.add(((TextView) tab.getListView().getChildAt(i).findViewById(R.id.header)).getText().toString());
        }
        return names;
    }

    public static void assertRows(EditHotspotActivity activity, Class<? extends Fragment> type, String... rows)
            throws Exception {
        // The comparison is ordered, so the rows must appear exactly in the given order.
        waitUntil(() -> Arrays.asList(rows).equals(names(tab(activity, type))));
    }

    /** Checks the named row, which starts the tab's action mode, and picks the action. */
    public static void act(EditHotspotActivity activity, Class<? extends Fragment> type, String name, int action) {
        ListFragment tab = tab(activity, type);
        ListView list = tab.getListView();
        // The click goes to the child at the name's position, with its adapter item id, as a touch
        // would.
        int position = names(tab).indexOf(name);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        ((ActionMode) ReflectionHelpers.getField(tab, "actionMode")).getMenu().performIdentifierAction(action, 0);
    }

    @Test
    public void editorByLocalIdTakesPasswordListsFollowersAndShares() throws Exception {
        int id = home("short");
        EditHotspotActivity activity = start(EditHotspotActivity.createIntent(app, id, "Home", false));
        // The title is "Edit " followed by the hotspot name passed in the intent.
        assertEquals("Edit Home", activity.getTitle().toString());

        AlertDialog dialog = dialog();
        EditText password = ((TogglePasswordText) dialog.findViewById(R.id.show_password)).getPassword();
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        password.setText("1234567");
        // Seven characters leave OK disabled; the eighth enables it.
        assertFalse(ok.isEnabled());
        password.setText("12345678");
        assertTrue(ok.isEnabled());
        ok.performClick();
        // The saved password lands in cached_key, and a hotspot sync is requested.
        waitUntil(() -> "12345678".equals(column(Contract.Hotspot.itemUri(id), "cached_key")));
        assertSyncRequested(Contract.Hotspot.tableName, true);

        assertRows(activity, FriendsSharedWithFragment.class, "Bob");
        assertRows(activity, PendingSharedWithFragment.class, "Cy", "Ed");
        // Index 2 is the blocked tab; it must be selected before its fragment has a view for tab()
        // to find.
        activity.getSupportActionBar().setSelectedNavigationItem(2);
        assertRows(activity, BlockedSharedWithFragment.class, "Di");

        // The share intent is read back from ActionBarSherlock's chooser model for the default
        // history file, through reflection.
        Object history = ReflectionHelpers.callStaticMethod(Class.forName("com.actionbarsherlock.widget.ActivityChooserModel"),
                "get", ClassParameter.from(Context.class, activity),
                ClassParameter.from(String.class, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        Intent share = ReflectionHelpers.callInstanceMethod(history, "getIntent");
        // The share link carries the user id 7 and the hotspot name.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://mivatro.example.com/7/Home"));
    }

    @Test
    public void passwordNeedsEightCharactersAndCancelWithoutKeyCloses() throws Exception {
        assertTrue(EditHotspotPresenter.isPasswordValid("abcdefgh"));
        assertFalse(EditHotspotPresenter.isPasswordValid("abcdefg"));
        // A null password is invalid rather than failing.
        assertFalse(EditHotspotPresenter.isPasswordValid(null));
        EditHotspotActivity activity = start(EditHotspotActivity.createIntent(app, home(null), "Home", false));
        // Cancelling the password dialog of a hotspot with no key finishes the editor.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitUntil(activity::isFinishing);
    }

    @Test
    public void opensByServerIdOnPendingTabAndByName() throws Exception {
        home("12345678");
        // The server id 100 with the last argument true opens the editor on the pending tab, index
        // 1.
        EditHotspotActivity activity = start(EditHotspotActivity.createIntent(app, 100L, "Home", true));
        assertRows(activity, PendingSharedWithFragment.class, "Cy", "Ed");
        assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
        // The first editor is ended here because start replaces the controller and tearDown ends
        // only the last one.
        controller.pause().stop().destroy();

        // Opening by name lands on the friends tab, index 0.
        activity = start(EditHotspotActivity.createIntent(app, "Home"));
        assertRows(activity, FriendsSharedWithFragment.class, "Bob");
        assertEquals(0, activity.getSupportActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void tabActionsAcceptBlockAndUnblock() throws Exception {
        EditHotspotActivity activity = start(EditHotspotActivity.createIntent(app, home("12345678"), "Home", false));
        assertRows(activity, PendingSharedWithFragment.class, "Cy", "Ed");
        act(activity, PendingSharedWithFragment.class, "Cy", R.id.action_accept);
        // Accepting moves Cy from pending to friends.
        assertRows(activity, FriendsSharedWithFragment.class, "Bob", "Cy");
        act(activity, PendingSharedWithFragment.class, "Ed", R.id.action_block);
        act(activity, FriendsSharedWithFragment.class, "Bob", R.id.action_block);
        assertRows(activity, FriendsSharedWithFragment.class, "Cy");
        activity.getSupportActionBar().setSelectedNavigationItem(2);
        // Both blocked users join Di, who was blocked from the start, on the blocked tab.
        assertRows(activity, BlockedSharedWithFragment.class, "Bob", "Di", "Ed");
        act(activity, BlockedSharedWithFragment.class, "Di", R.id.action_unblock);
        assertRows(activity, BlockedSharedWithFragment.class, "Bob", "Ed");
        // Unblocking Di sets her share state to "shared", and a share sync is requested.
        assertEquals("shared", shareState(23L));
        assertSyncRequested(Contract.Share.tableName, true);
    }

    @Test
    public void menuSetPasswordUnshareAndDelete() throws Exception {
        int id = home("short");
        EditHotspotActivity activity = start(EditHotspotActivity.createIntent(app, id, "Home", false));
        // The options menu is read from the activity's field through reflection.
        Menu menu = ReflectionHelpers.getField(activity, "menu");
        // Takes the password dialog shown on start for this hotspot, so the next dialog() call
        // waits for a new one.
        dialog();
        // The menu actions are only used once delete is enabled.
        waitUntil(() -> menu.findItem(R.id.action_delete).isEnabled());
        menu.performIdentifierAction(R.id.action_set_password, 0);
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Cancelling the dialog opened from the menu keeps the editor open, unlike cancelling the
        // dialog on start for a hotspot without a key.
        assertFalse(activity.isFinishing());

        menu.performIdentifierAction(R.id.action_unshare, 0);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Unsharing removes Bob's and Ed's share rows but leaves blocked Di's row as it was.
        waitUntil(() -> shareState(21L) == null && shareState(24L) == null);
        assertEquals("blocked", shareState(23L));

        menu.performIdentifierAction(R.id.action_delete, 0);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(activity::isFinishing);
        // Deleting keeps the row and marks its sync_state "delete", then requests a hotspot sync;
        // the editor finishes.
        assertEquals("delete", column(Contract.Hotspot.itemUri(id), "sync_state"));
        assertSyncRequested(Contract.Hotspot.tableName, true);
    }

    @Test
    public void withNfcPushesTheHotspotWithTheAppKey() throws Exception {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        RSAUtils.writeKeyPair(Screens.keys(), RSAUtils.getPrivateKeyFile(app));
        start(EditHotspotActivity.createIntent(app, home("12345678"), "Home", false));
        // With NFC hardware, the feature and a key file present, the editor shows the
        // ready_to_bump toast.
        waitUntil(() -> app.getString(R.string.ready_to_bump).equals(ShadowToast.getTextOfLatestToast()));
    }
}
