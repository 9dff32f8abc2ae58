/*
 * Handles GCM messages that GcmBroadcastReceiver passes on: a data message may raise a user
 * notification and may trigger a sync. onHandleIntent runs on the IntentService worker thread. It
 * classifies the message by matching its collapse key against the Notice patterns. For notice
 * kinds that have both a notification type and an activity, it builds an activity Intent and asks
 * MivaTroApplication to show it. It then reads sync flags from the same extras and forces a full
 * or per-table sync, and always releases the receiver's wake lock at the end.
 */
package com.mivatro.mobile.sync;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mivatro.mobile.EditHotspotActivity;
import com.mivatro.mobile.MivaTroApplication;
import com.mivatro.mobile.ViewHotspotActivity;
import com.mivatro.mobile.provider.Contract;

import java.util.regex.Pattern;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {

    public static final String TAG = GcmIntentService.class.getName();

    /**
     * Kinds of incoming message, keyed by collapse-key pattern. Only hotspotFollowed and
     * hotspotShared carry a notification type and an activity. The others are still recognised,
     * but they lead to no notification, only to whatever sync flags the message carries.
     * getNoticeType tests the kinds in declaration order and takes the first match.
     */
    private enum Notice {
        hotspotFollowed(MivaTroApplication.NotificationType.hotspot_followed, EditHotspotActivity.class,
                Pattern.compile("hotspot_.*_followed")),
        hotspotShared(MivaTroApplication.NotificationType.hotspot_shared, ViewHotspotActivity.class,
                Pattern.compile("hotspot_.*_shared")),

        hotspotUpdated(null, null, Pattern.compile("hotspot_.*_updated")),
        hotspotDeleted(null, null, Pattern.compile("hotspot_.*_deleted")),

        userPubKeyUpdated(null, null, Pattern.compile("user_.*_pubkey_updated"));

        private Pattern regex;
        private Class<? extends Activity> clazz;
        private MivaTroApplication.NotificationType notificationType;

        /**
         * A null notificationType or clazz marks a kind that buildIntent skips.
         */
        private Notice(MivaTroApplication.NotificationType notificationType, Class<? extends Activity> clazz, Pattern collapseKey) {
            this.clazz = clazz;
            this.notificationType = notificationType;
            this.regex = collapseKey;
        }

        public Class<? extends Activity> getActivityClass() {
            return clazz;
        }

        public MivaTroApplication.NotificationType getNotificationType() {
            return notificationType;
        }

        public Pattern getCollapseKeyPattern() {
            return regex;
        }
    }

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    public void onCreate() {
        MivaTroApplication.waitForDebugger();
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            String messageType = gcm.getMessageType(intent);

            if (!extras.isEmpty()) { // has effect of unparcelling Bundle
                // Only regular data messages are handled; other GCM message types reach the
                // finally block untouched.
                if (GoogleCloudMessaging.MESSAGE_TYPE_GCM.equals(messageType)) {
                    // The notification is sent before the sync check. If building it throws, for
                    // example on a non-numeric id, checkSync is skipped, but the finally block
                    // still releases the wake lock.
                    sendNotification(getNoticeType(extras), extras);
                    checkSync(extras);
                }
                // TODO: Check message type and handle error types in else clause
            }
        } finally {
            // Release the wake lock provided by the WakefulBroadcastReceiver.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    //////////////////////////////////////////////////////////////////

    private static final String[] syncTables = new String[] {
            Contract.Hotspot.tableName,
            Contract.User.tableName,
            Contract.Share.tableName,
            Contract.Checkin.tableName
    };

    /**
     * A sync extra of "true" forces a full sync and skips the per-table flags; otherwise each
     * table in syncTables is checked for its own flag.
     */
    private void checkSync(Bundle extras) {
        MivaTroApplication app = ((MivaTroApplication) getApplication());

        String forceAll = extras.getString(MivaTroApplication.Extra.sync.name());
        if (forceAll != null && "true".equals(forceAll)) {
            app.forceSync(GcmIntentService.class);
        } else {
            // Table level sync triggers
            for (String table : syncTables) {
                // Per-table flags are named "sync_" plus the table name, e.g. "sync_" +
                // Contract.Hotspot.tableName. Any value other than "true", including a missing
                // key, leaves that table alone.
                String sync = extras.getString("sync_" + table);
                if (sync != null && "true".equals(sync)) {
                    app.forceSync(table, false, GcmIntentService.class);
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////

    private Notice getNoticeType(Bundle extras) {
        Notice noticeType = null;
        // matches() needs the whole key to match. "hotspot_42_followed" selects hotspotFollowed,
        // while "xhotspot_42_followed" matches nothing and yields null, as does a missing key.
        String collapseKey = extras.getString(MivaTroApplication.Extra.collapse_key.name());
        for (Notice n : Notice.values()) {
            if (collapseKey != null && n.getCollapseKeyPattern().matcher(collapseKey).matches()) {
                noticeType = n;
                break;
            }
        }
        return noticeType;
    }

    /**
     * Returns null when the message matched no notice, or when its notice lacks a notification
     * type or activity; only hotspotFollowed and hotspotShared pass this test. The Intent built
     * here is replaced by the one setupNotification returns.
     */
    private Intent buildIntent(Notice notice, Bundle extras) {
        Intent intent = null;
        if (notice != null && notice.getNotificationType() != null
                && notice.getActivityClass() != null) {
            intent = new Intent(this, notice.getActivityClass());
            intent = setupNotification(notice, extras, intent);
        }
        return intent;
    }

    /**
     * Both branches build the Intent through the target activity's createIntent and add the
     * sender's first and last name under user_name. Long.parseLong throws NumberFormatException
     * when the id extra is missing or not numeric.
     */
    private Intent setupNotification(Notice noticeType, Bundle extras, Intent intent) {
        String hotspotName;
        long hotspotId, userId;
        String userName;
        switch (noticeType) {
            case hotspotFollowed:
                hotspotName = extras.getString(MivaTroApplication.Extra.hotspot_name.name());
                hotspotId = Long.parseLong(extras.getString(MivaTroApplication.Extra.hotspot_id.name()));
                // The hotspot is opened as new unless the shared extra is the string "true".
                boolean newHotspot = ! "true".equals(extras.get(MivaTroApplication.Extra.shared.name()));
                intent = EditHotspotActivity.createIntent(this, hotspotId, hotspotName, newHotspot);
                userName = extras.getString(MivaTroApplication.Extra.first_name.name()) + " " + extras.getString(MivaTroApplication.Extra.last_name.name());
                intent.putExtra(MivaTroApplication.Extra.user_name.toString(), userName);
                break;
            case hotspotShared:
                hotspotName = extras.getString(MivaTroApplication.Extra.hotspot_name.name());
                userId = Long.parseLong(extras.getString(MivaTroApplication.Extra.user_id.name()));
                intent = ViewHotspotActivity.createIntent(this, userId, hotspotName);
                userName = extras.getString(MivaTroApplication.Extra.first_name.name()) + " " + extras.getString(MivaTroApplication.Extra.last_name.name());
                intent.putExtra(MivaTroApplication.Extra.user_name.toString(), userName);
                break;
        }
        return intent;
    }

    /**
     * Push a notice for the received message.
     */
    private void sendNotification(Notice notice, Bundle extras) {
        Intent intent = buildIntent(notice, extras);

        // The intent is checked first, so a null notice is never dereferenced here.
        if (intent != null && notice.getNotificationType() != null) {
            ((MivaTroApplication) getApplication()).showNotification(notice.getNotificationType(), intent);
        }
    }

}
