/*
 * Tests how MivaTroApplication shows, clears, blocks and filters notifications. Each notification
 * is posted with its type's name as tag and id 0, which shown() looks up through the shadow
 * NotificationManager; null means nothing is posted under that type. editor() gives the intent for
 * hotspot 7 "Home" with a user name the texts quote, and show() posts it and then calls
 * Host.run(), which every check relies on before reading results.
 */
package com.mivatro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.mivatro.mobile.MivaTroApplication.Extra;
import com.mivatro.mobile.MivaTroApplication.NotificationType;
import com.mivatro.mobile.SettingsActivity.PreferenceKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    private MivaTroApplication app;

    @Before
    public void setUp() {
        Host.reset();
        app = Host.app();
    }

    static Notification shown(NotificationType type) {
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Tag type.name() and id 0 must both match how the app posts, or every lookup returns
        // null.
        return shadowOf(manager).getNotification(type.name(), 0);
    }

    private Intent editor() {
        Intent intent = EditHotspotActivity.createIntent(app, 7L, "Home", true);
        intent.putExtra(Extra.user_name.toString(), "Bob Lee");
        return intent;
    }

    private void show(NotificationType type) {
        app.showNotification(type, editor());
        Host.run();
    }

    @Test
    public void showPostsTitleTextAndIconTapOpensIntentAndClearRemoves() throws Exception {
        show(NotificationType.hotspot_followed);

        Notification notification = shown(NotificationType.hotspot_followed);
        assertEquals(app.getString(R.string.notification_hotspot_followed_title, "Home", "Bob Lee"),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.notification_hotspot_followed_text, "Bob Lee"),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_stat_social_person, notification.getSmallIcon().getResId());

        // Fires the pending intent as a tap would; Host.run() lets the start go through before the
        // shadow is asked for it.
        notification.contentIntent.send();
        Host.run();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(EditHotspotActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(7L, opened.getLongExtra(Extra.hotspot_id.toString(), -1));

        app.clearNotification(NotificationType.hotspot_followed);
        Host.run();
        assertNull(shown(NotificationType.hotspot_followed));
    }

    @Test
    public void earlierNotificationStillOpensAfterOneOfAnotherTypeIsShown() throws Exception {
        show(NotificationType.hotspot_followed);
        // The earlier notification's pending intent must still start the editor after one of
        // another type is posted.
        show(NotificationType.hotspot_shared);

        shown(NotificationType.hotspot_followed).contentIntent.send();
        Host.run();
        assertEquals(EditHotspotActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void blockRemovesAndSuppressesUntilUnblocked() {
        show(NotificationType.key_error);
        // Blocking a type that is already showing must remove it, not just stop later ones.
        app.blockNotification(NotificationType.key_error, true);
        Host.run();
        assertNull(shown(NotificationType.key_error));

        show(NotificationType.key_error);
        // Showing while blocked posts nothing.
        assertNull(shown(NotificationType.key_error));

        app.blockNotification(NotificationType.key_error, false);
        show(NotificationType.key_error);
        assertNotNull(shown(NotificationType.key_error));
    }

    @Test
    public void eachPreferenceSuppressesOnlyItsTypeAndErrorsAlwaysShow() {
        // Each row pairs a preference with the one notification type it turns off.
        Object[][] switches = {
            {PreferenceKey.pref_notifications_nearby_hotspots, NotificationType.hotspots_available},
            {PreferenceKey.pref_notifications_share_requests, NotificationType.hotspot_followed},
            {PreferenceKey.pref_notifications_shared_hotspots, NotificationType.hotspot_shared},
            {PreferenceKey.pref_notifications_failed_passwords, NotificationType.key_error},
        };
        for (Object[] pair : switches) {
            // clear() drops every other preference, so on each pass only one switch is false.
            app.getPreferences().edit().clear()
                    .putBoolean(((PreferenceKey) pair[0]).name(), false).commit();
            for (NotificationType type : NotificationType.values()) {
                // Clearing first keeps a notification from an earlier pass from counting as shown.
                app.clearNotification(type);
                show(type);
                // Shown exactly when the type is not the paired one: with
                // pref_notifications_share_requests off, hotspot_followed must be absent while
                // hotspot_shared still shows.
                assertEquals(pair[0] + " " + type, type != pair[1], shown(type) != null);
            }
        }
    }
}
