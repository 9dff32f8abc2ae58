/*
 * Each test starts an ApiServer, points the endpoint property at it, holds a client on the local
 * authority for raw reads and records every sync status broadcast in order. The device's side
 * follows the order ownNetwork shows: device() adds the account and stores it as the app's
 * preference, a first sync creates the user, makeKeys writes the key file and queues the public
 * key, and a second sync uploads it and claims configured networks nobody else owns. sync() asks
 * for a sync as the main menu does and runs the host's part. assertPassesEnded and assertError
 * read and then clear the recorded broadcasts, so each checks only the passes since the last
 * check.
 */
package com.mivatro.mobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.mivatro.apiserver.ApiServer;
import com.mivatro.mobile.EditHotspotActivity;
import com.mivatro.mobile.EditHotspotActivityTest;
import com.mivatro.mobile.Host;
import com.mivatro.mobile.MainActivity;
import com.mivatro.mobile.MainPresenter;
import com.mivatro.mobile.MivaTroApplication;
import com.mivatro.mobile.MivaTroApplication.Extra;
import com.mivatro.mobile.NfcUtilsTest;
import com.mivatro.mobile.PushMessageTest;
import com.mivatro.mobile.R;
import com.mivatro.mobile.ViewHotspotActivity;
import com.mivatro.mobile.auth.RSAUtils;
import com.mivatro.mobile.client.DefaultServiceFactory;
import com.mivatro.mobile.client.RestApiService;
import com.mivatro.mobile.fragment.AbstractCABSherlockListFragment;
import com.mivatro.mobile.fragment.FollowingFragment;
import com.mivatro.mobile.fragment.PendingSharedWithFragment;
import com.mivatro.mobile.fragment.TogglePasswordText;
import com.mivatro.mobile.model.Checkin;
import com.mivatro.mobile.model.Hotspot;
import com.mivatro.mobile.model.Share;
import com.mivatro.mobile.model.User;
import com.mivatro.mobile.nfc.NfcUtils;
import com.mivatro.mobile.provider.CheckinUtils;
import com.mivatro.mobile.provider.Contract;
import com.mivatro.mobile.provider.HotspotUtils;
import com.mivatro.mobile.provider.UserUtils;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Account sync against the API server stand-in: the device's account runs through the app's
 * adapter as the host runs it; the other party uses the app's client classes directly.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSyncTest {

    private static final String ANN = "ann@example.com";
    private static final String BOB = "bob@example.com";
    private static final String HOME_MAC = "00:11:22:33:44:55";
    /**
     * Empty list for the syncHotspots argument slots a call leaves unused.
     */
    private static final List<Hotspot> NONE = Collections.emptyList();

    private ApiServer server;
    private MivaTroApplication app;
    /**
     * Reads rows as stored, beside the app's resolver; released in tearDown.
     */
    private ContentProviderClient local;
    /**
     * One RSA cipher for all encrypting and decrypting in a test.
     */
    private Cipher cipher;
    /**
     * Every broadcast from the sync receiver, in arrival order, until a check clears it.
     */
    private final List<Intent> statuses = new ArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        Host.reset();
        server = ApiServer.start();
        System.setProperty("mivatro.interface.endpoint", server.getEndpoint());
        app = Host.app();
        local = app.getContentResolver().acquireContentProviderClient(Contract.authorityLocal);
        cipher = RSAUtils.createCipher();
        // With no arguments nothing is in range until a test scans again.
        scan();
        RemoteSyncAdapter.registerSyncReceiver(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent);
            }
        });
    }

    @After
    public void tearDown() {
        local.release();
        server.stop();
        System.clearProperty("mivatro.interface.endpoint");
    }

    @Test
    public void ownerSharesKeyWithFollowerAndReadsCheckin() throws Exception {
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"Home\"";
        home.BSSID = HOME_MAC;
        home.preSharedKey = "*";
        wifi().addNetwork(home);
        // The first pass runs before any key exists, so it ends without error but posts the
        // certificate error notification.
        device(ANN);
        sync();
        long me = app.getLocalUserId();
        assertEquals(ANN, UserUtils.find(local, me).getContact());
        assertPassesEnded();
        assertTrue(notified(R.string.notification_certificate_error_title));

        // The configured network that nobody else owns becomes one's own.
        KeyPair keys = makeKeys(me);
        sync();
        assertPassesEnded();
        // setPassword runs the host's part itself; the check after it shows that the upload ran as
        // a pass of its own without error.
        setPassword(row(Contract.Hotspot.contentUri, "name=?", "Home"), "first-password");
        assertPassesEnded();
        RestApiService ann = client(ANN);
        // Read with Ann's own client: the first user carries the uploaded public key, and the
        // first hotspot the password encrypted with it.
        assertEquals(RSAUtils.toString(keys.getPublic()), ann.syncUsers(null, new ArrayList<User>()).get(0).getPublicKey());
        Hotspot own = ann.syncHotspots(null, NONE, NONE, NONE, NONE).get(0);
        assertEquals("first-password", RSAUtils.decryptUtf8(cipher, keys.getPrivate(), own.getSharedKey()));

        RestApiService bob = client(BOB);
        KeyPair bobKeys = signUp(bob);
        Share follow = new Share();
        // Bob looks the hotspot up by its MAC fingerprint to learn its server id, then follows it.
        follow.setHotspotId(read(bob, HOME_MAC).getHotspotId());
        follow.setUserId(0L);
        follow.setFollowState(Share.FollowState.followed.name());
        bob.syncShares(Arrays.asList(follow), new ArrayList<Share>());
        // Brings Bob's follow to Ann's device as a follower row, which accept then shares;
        // Host.run uploads the share with the key for Bob.
        sync();
        accept(row(Contract.Follower.contentUri(own.getHotspotId()), null));
        Host.run();
        assertEquals("first-password", followedKey(bob, bobKeys));

        Checkin checkin = new Checkin();
        checkin.setHotspotId(own.getHotspotId());
        checkin.setUserId(0L);
        checkin.setTimestamp(1000L);
        // Bob's checkin data is encrypted with Ann's public key; after the sync Ann's local row
        // holds it in plain text.
        checkin.setData(RSAUtils.encryptUtf8(cipher, keys.getPublic(), "02:00:00:00:00:01,192.168.1.23"));
        bob.syncCheckins(null, Arrays.asList(checkin), 0);
        sync();
        Cursor c = local.query(Contract.Checkin.contentUri, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("02:00:00:00:00:01,192.168.1.23", c.getString(c.getColumnIndexOrThrow("data")));
        c.close();

        // A new password is encrypted again for oneself and for the follower.
        setPassword(row(Contract.Hotspot.contentUri, "name=?", "Home"), "second-password");
        sync();
        assertEquals("second-password", RSAUtils.decryptUtf8(cipher, keys.getPrivate(), ann.syncHotspots(null, NONE, NONE, NONE, NONE).get(0).getSharedKey()));
        assertEquals("second-password", followedKey(bob, bobKeys));

        // Deleting it (the Hotspots tab's way) drops it and its share; the follower's user goes.
        app.getContentResolver().delete(Contract.Hotspot.itemUri(row(Contract.Hotspot.contentUri, "name=?", "Home")), null, null);
        Host.run();
        sync();
        assertTrue(bob.syncHotspots(null, NONE, NONE, NONE, NONE).isEmpty());
        // Only the device's own user is left.
        assertEquals(1, count(Contract.User.contentUri));
    }

    @Test
    public void followerDecryptsKeyAndEncryptsCheckinForOwner() throws Exception {
        RestApiService ann = client(ANN);
        KeyPair annKeys = signUp(ann);
        long homeId = annsHome(ann, annKeys);
        // In range: Ann's hotspot and one nobody has shared.
        scan("Home", HOME_MAC, "Cafe", "00:11:22:33:44:66");
        device(BOB);
        sync();
        makeKeys(app.getLocalUserId());
        sync();
        // Sorted by name, Cafe, which the server does not know, comes before Home, which it does.
        Cursor found = local.query(Contract.Hotspot.contentUri, null, null, null, "name");
        assertTrue(found.moveToFirst());
        assertEquals(Contract.SyncState.not_found.name(), text(found, Contract.Hotspot.Column.sync_state));
        assertTrue(found.moveToNext());
        assertEquals(Contract.SyncState.cached.name(), text(found, Contract.Hotspot.Column.sync_state));
        assertEquals(homeId, found.getLong(found.getColumnIndexOrThrow("hotspot_id")));
        found.close();

        ContentProviderClient remote = app.getContentResolver().acquireContentProviderClient(Contract.authority);
        // Follows by the Following tab's code path, writing through the remote authority; Host.run
        // uploads the follow.
        FollowingFragment.updateFollowState(new long[] {row(Contract.Hotspot.contentUri, "name=?", "Home")}, Share.FollowState.followed, remote);
        Host.run();
        // Bob is the second user Ann's client reads; Ann answers by sharing, with the key
        // encrypted for his public key.
        List<User> users = ann.syncUsers(null, new ArrayList<User>());
        Share answer = ann.syncShares(new ArrayList<Share>(), new ArrayList<Share>()).get(0);
        answer.setShareState(Share.ShareState.shared.name());
        // Its CRC-32 starts with a zero byte, which raw RSA drops on decryption.
        answer.setSharedKey(RSAUtils.encryptUtf8(cipher, RSAUtils.publicKeyFromString(users.get(1).getPublicKey()), "ann-password13"));
        ann.syncShares(new ArrayList<Share>(), Arrays.asList(answer));
        sync();
        // The sync decrypts Ann's answer with Bob's private key and stores the plain key as
        // cached_key.
        Cursor key = query(Contract.Hotspot.itemUri(homeId));
        assertEquals("ann-password13", text(key, Contract.Hotspot.Column.cached_key));
        key.close();

        // As WifiConnectedIntentService records a connection.
        Checkin checkin = new Checkin();
        checkin.setHotspotId(homeId);
        checkin.setUserId(0L);
        checkin.setTimestamp(1000L);
        checkin.setData("02:00:00:00:00:01,192.168.1.23");
        checkin.setSyncState(Contract.SyncState.create);
        // Inserted as a create through the remote authority; the next sync encrypts the data with
        // Ann's public key, as the decryption below shows.
        remote.insert(Contract.Checkin.contentUri, CheckinUtils.toContentValues(checkin));
        remote.release();
        sync();
        Checkin received = ann.syncCheckins(null, new ArrayList<Checkin>(), 0).get(0);
        assertEquals("02:00:00:00:00:01,192.168.1.23", RSAUtils.decryptUtf8(cipher, annKeys.getPrivate(), received.getData()));
        assertPassesEnded();

        // Ann deletes it: the share goes, Wi-Fi forgets the network, Ann's looked-up user stays.
        assertEquals("\"ann-password13\"", wifi().getConfiguredNetworks().get(0).preSharedKey);
        Hotspot gone = new Hotspot();
        gone.setHotspotId(homeId);
        // The last list of syncHotspots carries deletions.
        ann.syncHotspots(null, NONE, NONE, NONE, Arrays.asList(gone));
        sync();
        assertEquals(0, count(Contract.Share.contentUri));
        assertTrue(wifi().getConfiguredNetworks().isEmpty());
        // Two users remain: Bob, and Ann, looked up for the hotspot.
        assertEquals(2, count(Contract.User.contentUri));
    }

    @Test
    public void shareLinkIsFilledInBySyncAndFollowedAndUnknownLinkIsNotFound() throws Exception {
        // Gives Ann the first and last names the view shows.
        server.putProfile(ANN, "Ann", "Lee");
        RestApiService ann = client(ANN);
        signUp(ann);
        long annId = server.findUser(ANN).getUserId();
        Hotspot cafe = new Hotspot();
        cafe.setName("Cafe");
        cafe.setBssid(HotspotUtils.fingerprintMacAddress(HOME_MAC));
        // Ann's Cafe, uploaded with no key; its server id is what Bob's follow must carry.
        long cafeId = ann.syncHotspots(null, Arrays.asList(cafe), NONE, NONE, NONE).get(0).getHotspotId();
        device(BOB);
        sync();
        makeKeys(app.getLocalUserId());
        sync();

        // Opened by owner id and hotspot name, as a share link would be; Follow is enabled once
        // the lookup returns.
        ActivityController<ViewHotspotActivity> controller = Robolectric.buildActivity(ViewHotspotActivity.class,
                ViewHotspotActivity.createIntent(app, annId, "Cafe")).setup();
        ViewHotspotActivity activity = controller.get();
        Button follow = (Button) activity.findViewById(R.id.button_follow);
        Host.waitUntil(100, true, follow::isEnabled);
        assertEquals("Ann", ((TextView) activity.findViewById(R.id.header)).getText().toString());
        assertEquals("Lee", ((TextView) activity.findViewById(R.id.subtext)).getText().toString());
        assertEquals("http://mivatro.example.com/" + annId + "/Cafe", ((TextView) activity.findViewById(R.id.hotspot_url)).getText().toString());
        follow.performClick();
        Host.waitUntil(100, true, () -> !ann.syncShares(new ArrayList<Share>(), new ArrayList<Share>()).isEmpty());
        Share followed = ann.syncShares(new ArrayList<Share>(), new ArrayList<Share>()).get(0);
        // The follow reaches the server at once, with Bob's local user id as the share's user, and
        // the button turns to Unfollow.
        assertEquals(cafeId, followed.getHotspotId().longValue());
        assertEquals(app.getLocalUserId(), followed.getUserId().longValue());
        assertEquals(app.getString(R.string.button_unfollow), follow.getText().toString());
        controller.pause().stop().destroy();

        // A link to a hotspot the server does not know: the toast has no message to add.
        ShadowToast.reset();
        controller = Robolectric.buildActivity(ViewHotspotActivity.class,
                ViewHotspotActivity.createIntent(app, annId, "Nowhere")).setup();
        Host.waitUntil(100, true, () -> ShadowToast.getTextOfLatestToast() != null);
        // The format gets an empty message argument, so the toast shows only its fixed text.
        assertEquals(app.getString(R.string.something_went_wrong, ""), ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
    }

    @Test
    public void followRequestPushListsFollowerAndEditorChangesReachServerAtOnce() throws Exception {
        // Ann's device owns Home; the password set next is uploaded with it.
        ownNetwork("Home");
        setPassword(row(Contract.Hotspot.contentUri, "name=?", "Home"), "first-password");
        RestApiService ann = client(ANN);
        long homeId = ann.syncHotspots(null, NONE, NONE, NONE, NONE).get(0).getHotspotId();
        server.putProfile(BOB, "Bob", "Lee");
        RestApiService bob = client(BOB);
        KeyPair bobKeys = signUp(bob);
        Share follow = new Share();
        follow.setHotspotId(homeId);
        follow.setUserId(0L);
        follow.setFollowState(Share.FollowState.followed.name());
        bob.syncShares(Arrays.asList(follow), new ArrayList<Share>());

        // The server's push to the owner asks for two syncs: the follower's user and the share.
        PushMessageTest.push("collapse_key", "hotspot_" + homeId + "_followed", "hotspot_id", String.valueOf(homeId),
                "hotspot_name", "Home", "first_name", "Bob", "last_name", "Lee", "sync_users", "true", "sync_shares", "true");
        // Runs the syncs the push asked for.
        Host.run();
        // A follower's share, new or changed, shared or not, leaves the owner's own network configured.
        assertEquals(1, wifi().getConfiguredNetworks().size());
        // Opened as the followed notification would open it; Bob is listed on the pending tab and
        // accepted there.
        ActivityController<EditHotspotActivity> controller = Robolectric.buildActivity(EditHotspotActivity.class,
                PushMessageTest.opened(MivaTroApplication.NotificationType.hotspot_followed)).setup();
        EditHotspotActivity editor = controller.get();
        EditHotspotActivityTest.assertRows(editor, PendingSharedWithFragment.class, "Bob");
        EditHotspotActivityTest.act(editor, PendingSharedWithFragment.class, "Bob", R.id.action_accept);
        // Accepting uploads the share with the key encrypted for Bob.
        Host.waitUntil(100, true, () -> "first-password".equals(followedKey(bob, bobKeys)));

        // The editor's new password and Stop sharing are uploaded without waiting for a full sync.
        Menu menu = ReflectionHelpers.getField(editor, "menu");
        menu.performIdentifierAction(R.id.action_set_password, 0);
        AlertDialog dialog = EditHotspotActivityTest.dialog();
        ((TogglePasswordText) dialog.findViewById(R.id.show_password)).getPassword().setText("second-password");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitUntil(100, true, () -> "second-password".equals(followedKey(bob, bobKeys)));
        menu.performIdentifierAction(R.id.action_unshare, 0);
        EditHotspotActivityTest.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Stop sharing clears the share state on the server.
        Host.waitUntil(100, true, () -> ann.syncShares(new ArrayList<Share>(), new ArrayList<Share>()).get(0).getShareState() == null);
        controller.pause().stop().destroy();
        sync();
        // A full sync afterwards still leaves Ann's network configured.
        assertEquals(1, wifi().getConfiguredNetworks().size());
    }

    @Test
    public void followingTabShowsOwnersNameAndUnfollowSticks() throws Exception {
        // Profile names unlike the account name show that the tab takes the owner's name from the
        // server.
        server.putProfile(ANN, "Zed", "Owner");
        RestApiService ann = client(ANN);
        signUp(ann);
        Hotspot cafe = new Hotspot();
        cafe.setName("Cafe");
        cafe.setBssid(HotspotUtils.fingerprintMacAddress(HOME_MAC));
        ann.syncHotspots(null, Arrays.asList(cafe), NONE, NONE, NONE);
        // Cafe is in range on Bob's device, so the Following tab lists it with its owner.
        scan("Cafe", HOME_MAC);
        device(BOB);
        sync();
        makeKeys(app.getLocalUserId());
        sync();
        // The owner's user, asked for with the hotspot, is read at the next sync.
        sync();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createIntent(app, true)).setup();
        // FragmentPagerAdapter tags each page fragment android:switcher:<pager id>:<position>;
        // position 1 is the Following list.
        ListView list = ((ListFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":1")).getListView();
        assertEquals("Zed Owner", followButton(list, R.string.button_follow, R.id.hotspot_owner));
        ((TextView) list.getChildAt(0).findViewById(R.id.button_follow)).performClick();
        // Follow reaches the server without a full sync.
        Host.waitUntil(100, true, () -> Share.FollowState.followed.name().equals(serverFollowState(ann)));
        followButton(list, R.string.button_unfollow, R.id.button_follow);
        ((TextView) list.getChildAt(0).findViewById(R.id.button_follow)).performClick();
        Host.waitUntil(100, true, () -> serverFollowState(ann) == null);
        // A full sync after Unfollow must not bring the follow back.
        sync();
        assertNull(serverFollowState(ann));
        followButton(list, R.string.button_follow, R.id.button_follow);
        controller.pause().stop().destroy();
    }

    @Test
    public void beamedFollowIsSharedByOwnerAndKeepsTheNetwork() throws Exception {
        RestApiService ann = client(ANN);
        KeyPair annKeys = signUp(ann);
        Hotspot home = new Hotspot();
        home.setName("Home");
        home.setBssid(HotspotUtils.fingerprintMacAddress(HOME_MAC));
        home.setHidden(false);
        home.setSharedKey(RSAUtils.encryptUtf8(cipher, annKeys.getPublic(), "ann-password"));
        // Ann's Home on the server with its key encrypted for her; the returned object carries its
        // server id.
        home = ann.syncHotspots(null, Arrays.asList(home), NONE, NONE, NONE).get(0);
        device(BOB);
        sync();
        KeyPair bobKeys = makeKeys(app.getLocalUserId());
        sync();

        // The owner's phone beams its hotspot with the plain key, signed with the owner's key.
        home.setCachedKey("ann-password");
        // The beamed URI is signed with Ann's private key and its path set to her server id and
        // the hotspot name.
        Uri link = NfcUtils.createNdefUri(app, home, annKeys.getPrivate()).buildUpon()
                .path("/" + server.findUser(ANN).getUserId() + "/Home").build();
        NdefMessage beam = NfcUtils.createNdefMessage(app, link, true);
        ActivityController<ViewHotspotActivity> controller = Robolectric.buildActivity(ViewHotspotActivity.class,
                NfcUtilsTest.discovered(beam.getRecords()[0].toUri(), beam).setClass(app, ViewHotspotActivity.class)).setup();
        Button follow = (Button) controller.get().findViewById(R.id.button_follow);
        Host.waitUntil(100, true, follow::isEnabled);
        follow.performClick();
        // The owner's app gives a shared follower without a key the key encrypted for it.
        Host.waitUntil(100, true, () -> !ann.syncShares(new ArrayList<Share>(), new ArrayList<Share>()).isEmpty());
        Share answer = ann.syncShares(new ArrayList<Share>(), new ArrayList<Share>()).get(0);
        assertEquals(Share.ShareState.shared.name(), answer.getShareState());
        assertNull(answer.getSharedKey());
        answer.setSharedKey(RSAUtils.encryptUtf8(cipher, bobKeys.getPublic(), "ann-password"));
        ann.syncShares(new ArrayList<Share>(), Arrays.asList(answer));
        // After the sync Wi-Fi holds exactly one network, with Ann's password in quotes.
        sync();
        assertEquals(1, wifi().getConfiguredNetworks().size());
        assertEquals("\"ann-password\"", wifi().getConfiguredNetworks().get(0).preSharedKey);
        controller.pause().stop().destroy();
    }

    @Test
    public void hotspotSharedButNotFollowedStaysOffWifi() throws Exception {
        RestApiService ann = client(ANN);
        KeyPair annKeys = signUp(ann);
        long homeId = annsHome(ann, annKeys);
        device(BOB);
        sync();
        KeyPair bobKeys = makeKeys(app.getLocalUserId());
        sync();

        // Ann shares her hotspot with Bob, who does not follow it.
        Share share = new Share();
        share.setHotspotId(homeId);
        share.setUserId(app.getLocalUserId());
        share.setShareState(Share.ShareState.shared.name());
        share.setSharedKey(RSAUtils.encryptUtf8(cipher, bobKeys.getPublic(), "ann-password"));
        ann.syncShares(Arrays.asList(share), new ArrayList<Share>());
        sync();
        // The share is stored locally, but with no follow no network is added to Wi-Fi.
        assertEquals(1, count(Contract.Share.contentUri));
        assertTrue(wifi().getConfiguredNetworks().isEmpty());
    }

    @Test
    public void hiddenOwnHotspotStaysHiddenAndOffTheServer() throws Exception {
        // Nobody else's, so it is one's own, not uploaded yet.
        ownNetwork("beta");
        // Position 0 of the pager is the Hotspots list.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AbstractCABSherlockListFragment tab = (AbstractCABSherlockListFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        ListView list = tab.getListView();
        rows(list, 1);
        // A long click opens the action mode, whose Hide action is fired through the private
        // actionMode field.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        ((ActionMode) ReflectionHelpers.getField(tab, "actionMode")).getMenu().performIdentifierAction(R.id.action_hide, 0);
        rows(list, 0);
        // Neither the hide nor a later sync brings the row back; it stays with state ignored and
        // nothing reaches the server.
        sync();
        rows(list, 0);
        Cursor hidden = query(Contract.Hotspot.contentUri);
        assertEquals("beta", text(hidden, Contract.Hotspot.Column.name));
        assertEquals(Contract.SyncState.ignored.name(), text(hidden, Contract.Hotspot.Column.sync_state));
        hidden.close();
        assertTrue(server.ownHotspots(server.findUser(ANN).getUserId()).isEmpty());
        controller.pause().stop().destroy();
    }

    @Test
    public void refusedTokenIsInvalidatedAndTooOldClientIsToldToUpgrade() throws Exception {
        Account account = device(ANN);
        Bundle extras = new Bundle();
        extras.putBoolean(Extra.sync.toString(), true);
        String token = GoogleAuthUtil.getToken(app, ANN, "scope");
        // Revoking Ann's current token makes the next pass fail authentication.
        server.revokeToken(token);
        SyncResult result = Host.sync(account, extras);
        // One auth exception with delayUntil set to 60, while the version refusal below sets 0.
        assertEquals(1, result.stats.numAuthExceptions);
        assertEquals(60L, result.delayUntil);
        assertError("unauthorized");
        // The refused token was invalidated, so a fresh one is issued and the next pass succeeds.
        assertNotEquals(token, GoogleAuthUtil.getToken(app, ANN, "scope"));
        assertEquals(0, Host.sync(account, extras).stats.numAuthExceptions);
        assertPassesEnded();

        // A minimum one above the app's version code makes the server refuse this client.
        server.setMinimumVersionCode(app.getVersionCode() + 1);
        result = Host.sync(account, extras);
        assertEquals(1, result.stats.numAuthExceptions);
        // Host.run then lets the app post the update-required notification.
        assertEquals(0L, result.delayUntil);
        assertError("precondition failed");
        Host.run();
        assertTrue(notified(R.string.notification_update_required_title));
    }

    @Test
    public void checkinPassAfterFullPassesLeavesHotspotsAndWifiAlone() throws Exception {
        // The full passes changed the user's key and the hotspots; the server has one more now.
        ownNetwork("Home");
        Hotspot office = new Hotspot();
        office.setName("Office");
        office.setBssid(HotspotUtils.fingerprintMacAddress("00:11:22:33:44:66"));
        client(ANN).syncHotspots(null, Arrays.asList(office), NONE, NONE, NONE);
        Bundle extras = new Bundle();
        extras.putBoolean(Extra.sync.toString(), true);
        // Limits the pass to the checkin table.
        extras.putString(Extra.resource.toString(), Contract.Checkin.tableName);
        Host.sync(new Account(ANN, "com.google"), extras);
        // The Office hotspot added on the server is not pulled in and no service is started, so
        // Wi-Fi is left as it was.
        assertEquals(1, count(Contract.Hotspot.contentUri));
        assertNull(shadowOf(app).getNextStartedService());
    }

    private static WifiManager wifi() {
        return (WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE);
    }

    /** Access points in range, by SSID and MAC address. */
    private static void scan(String... ssidMac) {
        List<ScanResult> results = new ArrayList<ScanResult>();
        // Arguments come as SSID and MAC pairs, and an odd count throws on the missing MAC; each
        // result is WPA2-PSK at -50 dBm on 2412 MHz, so scan("Home", HOME_MAC) puts one Home
        // network in range.
        for (int i = 0; i < ssidMac.length; i += 2) {
            results.add(ShadowScanResult.newInstance(ssidMac[i], ssidMac[i + 1], "[WPA2-PSK]", -50, 2412));
        }
        shadowOf(wifi()).setScanResults(results);
    }

    private Account device(String name) {
        Account account = Host.addGoogleAccount(name);
        // Also stored as the app's account preference, as the setup wizard leaves it after
        // sign-in.
        app.writeAccountPreference(name);
        return account;
    }

    /**
     * Ann's device with a configured network and, as the setup wizard leaves it, a key pair: the
     * sync after the keys finds the network nobody else's and makes it her own.
     */
    private void ownNetwork(String ssid) throws Exception {
        WifiConfiguration network = new WifiConfiguration();
        network.SSID = "\"" + ssid + "\"";
        network.BSSID = HOME_MAC;
        network.preSharedKey = "*";
        wifi().addNetwork(network);
        device(ANN);
        sync();
        makeKeys(app.getLocalUserId());
        sync();
    }

    /** The main menu's sync action, then the host's part. */
    private void sync() {
        // Host.run carries out the requested pass and any work it leaves behind.
        app.forceSync(MainPresenter.class);
        Host.run();
    }

    /** Each pass since the last call sent a start and then an end broadcast, no error. */
    private void assertPassesEnded() {
        // Fails when no pass ran at all.
        assertFalse(statuses.isEmpty());
        for (int i = 0; i < statuses.size(); i++) {
            // Even positions must be starts with sync true and odd ones ends; for start, end,
            // start, end all four pass, while a lone start fails the even-count check.
            assertEquals(i % 2 == 0, statuses.get(i).getBooleanExtra(Extra.sync.toString(), false));
            assertNull(statuses.get(i).getStringExtra(Extra.error.toString()));
        }
        assertEquals(0, statuses.size() % 2);
        statuses.clear();
    }

    private boolean notified(int title) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // Matches by content title only.
            if (app.getString(title).equals(String.valueOf(shadowOf(n).getContentTitle()))) {
                return true;
            }
        }
        return false;
    }

    /** The pass sent a start broadcast, then an error broadcast with the server's answer. */
    private void assertError(String answer) {
        // Exactly one pass: its start and an end that carries the error.
        assertEquals(2, statuses.size());
        assertTrue(statuses.get(0).getBooleanExtra(Extra.sync.toString(), false));
        assertFalse(statuses.get(1).getBooleanExtra(Extra.sync.toString(), true));
        String error = statuses.get(1).getStringExtra(Extra.error.toString());
        // A case-insensitive contains, so the server's answer may sit inside longer text.
        assertTrue(error, error.toLowerCase().contains(answer));
        statuses.clear();
    }

    /** The other party's client, with its own token. */
    private RestApiService client(String name) throws Exception {
        // The account is added to the host first so a token can be fetched for it; the app's
        // account preference is left alone.
        Host.addGoogleAccount(name);
        return new DefaultServiceFactory().createService(GoogleAuthUtil.getToken(app, name, "scope"));
    }

    private static KeyPair signUp(RestApiService client) throws Exception {
        KeyPair keys = RSAUtils.generateKeyPair();
        User self = new User();
        self.setPublicKey(RSAUtils.toString(keys.getPublic()));
        // Uploads only the public key; the private half stays in the returned pair.
        client.syncUsers(self, new ArrayList<User>());
        return keys;
    }

    private static Hotspot read(RestApiService client, String mac) throws Exception {
        Hotspot read = new Hotspot();
        read.setBssid(HotspotUtils.fingerprintMacAddress(mac));
        // A hotspot holding only a BSSID fingerprint, in the third list, asks the server for the
        // hotspot with that MAC.
        return client.syncHotspots(null, NONE, Arrays.asList(read), NONE, NONE).get(0);
    }


    /** The follow state of the owner's only share on the server. */
    private static String serverFollowState(RestApiService owner) {
        List<Share> shares = owner.syncShares(new ArrayList<Share>(), new ArrayList<Share>());
        // Null both when there is no share and when the share's follow state is cleared.
        return shares.isEmpty() ? null : shares.get(0).getFollowState();
    }

    /** Lays the list out; returns the number of rows it shows. */
    private static int laidOutRows(ListView list) {
        // Measures with zero specs, which are UNSPECIFIED, then lays out 480 by 4000 pixels so
        // every row of these short lists becomes a child.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return list.getChildCount();
    }

    /** Lays the list out until it shows the given number of rows. */
    private static void rows(ListView list, int count) throws Exception {
        Host.waitUntil(100, true, () -> laidOutRows(list) == count);
    }

    /** Waits until the first row's follow button says the given text; returns the text of a view of that row. */
    private static String followButton(ListView list, int label, int view) throws Exception {
        // Waits for exactly one laid-out row whose follow button shows the label.
        Host.waitUntil(100, true, () -> laidOutRows(list) == 1 && Host.app().getString(label).equals(
                ((TextView) list.getChildAt(0).findViewById(R.id.button_follow)).getText().toString()));
        return ((TextView) list.getChildAt(0).findViewById(view)).getText().toString();
    }

    /** The key of the hotspot the client follows, decrypted with its keys, or null with none. */
    private String followedKey(RestApiService client, KeyPair keys) throws Exception {
        // Reads the first hotspot the client sees on the server; no key yet gives null, which the
        // callers' waits treat as not ready.
        String key = client.syncHotspots(null, NONE, NONE, NONE, NONE).get(0).getSharedKey();
        return key == null ? null : RSAUtils.decryptUtf8(cipher, keys.getPrivate(), key);
    }

    /** Ann's "Home" on the server, with its key encrypted for herself; returns its server id. */
    private long annsHome(RestApiService ann, KeyPair annKeys) throws Exception {
        Hotspot home = new Hotspot();
        home.setName("Home");
        home.setBssid(HotspotUtils.fingerprintMacAddress(HOME_MAC));
        home.setSharedKey(RSAUtils.encryptUtf8(cipher, annKeys.getPublic(), "ann-password"));
        return ann.syncHotspots(null, Arrays.asList(home), NONE, NONE, NONE).get(0).getHotspotId();
    }

    /** As the setup wizard does: the key file, then the public key on the current user. */
    private KeyPair makeKeys(long userId) throws Exception {
        KeyPair keys = RSAUtils.generateKeyPair();
        // The key file first, then the user's public key written through the remote authority, so
        // the next sync uploads it.
        RSAUtils.writeKeyPair(keys, RSAUtils.getPrivateKeyFile(app));
        User me = UserUtils.find(local, userId);
        me.setPublicKey(RSAUtils.toString(keys.getPublic()));
        ContentProviderClient remote = app.getContentResolver().acquireContentProviderClient(Contract.authority);
        UserUtils.update(remote, me);
        remote.release();
        return keys;
    }

    private Cursor query(Uri uri) throws Exception {
        Cursor c = local.query(uri, null, null, null, null);
        // The URI is the failure message when nothing matches.
        assertTrue(uri.toString(), c.moveToFirst());
        return c;
    }

    private static String text(Cursor c, Enum<?> column) {
        return c.getString(c.getColumnIndexOrThrow(column.name()));
    }

    private int count(Uri uri) throws Exception {
        Cursor c = local.query(uri, null, null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /** The local id of the only row found. */
    private int row(Uri uri, String selection, String... args) throws Exception {
        Cursor c = local.query(uri, null, selection, args, null);
        try {
            // Exactly one match, else the test fails with the URI as the message.
            assertEquals(uri.toString(), 1, c.getCount());
            c.moveToFirst();
            return c.getInt(c.getColumnIndexOrThrow("_id"));
        } finally {
            c.close();
        }
    }

    /** As the editor's password dialog does. */
    private void setPassword(int hotspot, String password) {
        ContentValues values = new ContentValues();
        values.put(Contract.Hotspot.Column.cached_key.name(), password);
        // Updates cached_key through the app's resolver, then Host.run lets the work it starts
        // finish before the caller checks.
        app.getContentResolver().update(Contract.Hotspot.itemUri(hotspot), values, null, null);
        Host.run();
    }

    /** As the Pending tab's accept action does. */
    private void accept(int share) throws Exception {
        ContentProviderClient remote = app.getContentResolver().acquireContentProviderClient(Contract.authority);
        // A batch of a single update that sets the share's state to shared through the remote
        // authority.
        remote.applyBatch(new ArrayList<ContentProviderOperation>(Arrays.asList(ContentProviderOperation
                .newUpdate(Contract.Share.itemUri(share))
                .withValue(Contract.Share.Column.share_state.name(), Share.ShareState.shared.name()).build())));
        remote.release();
    }
}
