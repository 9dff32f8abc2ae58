/*
 * Feeds push messages into the app's manifest receiver the way the push service does and checks
 * what follows: notifications and the screens they open, Wi-Fi sync requests, and release of the
 * wake lock. push() broadcasts the message; the receiver starts GcmIntentService. handle() runs
 * that one service in place and collects the services it starts; syncedResources() reduces those
 * to resource names, and opened() taps a notification and returns the activity it starts. Each
 * test starts with the account preference holding a name.
 */
package com.mivatro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.mivatro.mobile.MivaTroApplication.Extra;
import com.mivatro.mobile.MivaTroApplication.NotificationType;
import com.mivatro.mobile.sync.GcmIntentService;
import com.mivatro.mobile.sync.WifiSyncIntentService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Before
    public void setUp() {
        Host.reset();
        Host.app().writeAccountPreference("ann@example.com");
    }

    /** Delivers a push message to the manifest's receiver as the push service does. */
    public static void push(String... extras) {
        // Action and category match what the receiver filters for; "from" is set on every message.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.addCategory(Host.app().getPackageName());
        intent.putExtra("from", "1234");
        // Extras come in key, value pairs; push("sync_users", "true") adds one extra, and an odd
        // count fails at extras[i + 1].
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        Host.app().sendOrderedBroadcast(intent, null);
        // Delivers the broadcast to the receiver on the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Intent opened(NotificationType type) throws Exception {
        Notification notification = NotificationServiceTest.shown(type);
        notification.contentIntent.send();
        Host.run();
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    /** Runs the started GcmIntentService alone; returns the services it started in turn. */
    private static List<Intent> handle() {
        // Taking the intent removes it from the queue, so the loop below sees only services
        // started by the handler.
        Intent intent = shadowOf(Host.app()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), intent.getComponent().getClassName());
        try {
            // Runs the service's work synchronously on this thread rather than waiting for
            // Host.run().
            Robolectric.buildIntentService(GcmIntentService.class, intent).create().handleIntent().destroy();
        } finally {
            // Checked in finally so the wake lock is known released even when handling throws; a
            // failed check here replaces that exception.
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        }
        List<Intent> started = new ArrayList<Intent>();
        while ((intent = shadowOf(Host.app()).getNextStartedService()) != null) {
            started.add(intent);
        }
        return started;
    }

    private static List<String> syncedResources(List<Intent> started) {
        List<String> resources = new ArrayList<String>();
        for (Intent intent : started) {
            assertEquals(WifiSyncIntentService.class.getName(), intent.getComponent().getClassName());
            // Every started service must be a Wi-Fi sync with the sync flag; a null resource
            // stands for a full sync.
            assertTrue(intent.getBooleanExtra(Extra.sync.toString(), false));
            resources.add(intent.getStringExtra(Extra.resource.toString()));
        }
        return resources;
    }

    @Test
    public void followedNoticeShowsNotificationOpeningEditorOnPendingTab() throws Exception {
        push("collapse_key", "hotspot_42_followed", "hotspot_id", "42", "hotspot_name", "Home",
                "first_name", "Bob", "last_name", "Lee");
        Host.run();

        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        Notification notification = NotificationServiceTest.shown(NotificationType.hotspot_followed);
        assertEquals(Host.app().getString(R.string.notification_hotspot_followed_title, "Home", "Bob Lee"),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent editor = opened(NotificationType.hotspot_followed);
        assertEquals(EditHotspotActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(42L, editor.getLongExtra(Extra.hotspot_id.toString(), -1));
        // A followed notice without the shared flag opens the editor on its pending tab.
        assertTrue(editor.getBooleanExtra(Extra.show_pending.toString(), false));
    }

    @Test
    public void collapseKeySelectsNoticeAndSharedFlagLeavesPendingTab() throws Exception {
        push("collapse_key", "hotspot_42_shared", "user_id", "5", "hotspot_name", "Cafe",
                "first_name", "Bob", "last_name", "Lee");
        // The collapse key, not the extras present, picks the notice type: the first push, with
        // user_id and no hotspot_id, becomes hotspot_shared.
        push("collapse_key", "hotspot_42_followed", "shared", "true", "hotspot_id", "42",
                "hotspot_name", "Home", "first_name", "Bob", "last_name", "Lee");
        Host.run();

        Intent view = opened(NotificationType.hotspot_shared);
        assertEquals(ViewHotspotActivity.class.getName(), view.getComponent().getClassName());
        // The share URL is built from user_id 5 and the hotspot name "Cafe".
        assertEquals(Host.app().getString(R.string.share_hotspot_url, 5L, "Cafe"), view.getDataString());
        // With shared=true the followed notice's intent carries no show_pending extra at all.
        assertFalse(opened(NotificationType.hotspot_followed).hasExtra(Extra.show_pending.toString()));

        // Keys that do not fit the notice forms, with no sync flags, must start nothing.
        for (String key : Arrays.asList("xhotspot_1_followed", "hotspot_1_updated", "do_not_collapse")) {
            push("collapse_key", key);
            assertTrue(key, handle().isEmpty());
        }
    }

    @Test
    public void syncFlagsRequestFullOrTableSyncs() {
        // sync=true asks for one full sync and the table flags are then not used.
        push("collapse_key", "do_not_collapse", "sync", "true", "sync_hotspots", "true");
        assertEquals(Arrays.asList((String) null), syncedResources(handle()));

        // With sync false, each table flag equal to "true" asks for its own sync, in the order
        // hotspots then shares; "no" asks for none.
        push("collapse_key", "do_not_collapse", "sync", "false", "sync_hotspots", "true",
                "sync_users", "no", "sync_shares", "true");
        assertEquals(Arrays.asList("hotspots", "shares"), syncedResources(handle()));

        // A message with no collapse key still triggers the table sync it flags.
        push("sync_users", "true");
        assertEquals(Arrays.asList("users"), syncedResources(handle()));
    }

    @Test
    public void wakeLockIsReleasedWhenMessageFails() {
        // A hotspot id of "x" is not a number, so handling throws NumberFormatException.
        push("collapse_key", "hotspot_x_followed", "hotspot_id", "x", "hotspot_name", "Home");
        // The wake lock is taken on delivery and is still held until the service has run.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertThrows(NumberFormatException.class, PushMessageTest::handle);
    }
}
