/*
 * A started service that takes action intents (show, block, open, clear) carrying a notification
 * type ordinal and manages one system notification per type. Show builds the notification from the
 * type and the extras of a wrapped intent, then posts it unless the type is turned off in
 * preferences or blocked in memory. Every type posts with its name as tag and id 0, so a newer
 * notification of a type replaces the older one. Tapping sends the same intent back with the open
 * action, which launches the wrapped intent. Blocked types are kept only in an instance field, so
 * they are lost when the service is recreated.
 */
package com.mivatro.mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.mivatro.mobile.MivaTroApplication.Extra;
import com.mivatro.mobile.MivaTroApplication.NotificationType;
import com.mivatro.mobile.SettingsActivity.PreferenceKey;

import java.util.HashSet;
import java.util.Set;

/**
 * Creates and manages notifications.
 */
public class NotificationService extends Service {

	private static final String TAG = NotificationService.class.getName();

	/**
	 * Intent action strings must equal these constant names; onStartCommand parses them with
	 * valueOf, which throws IllegalArgumentException for any other string.
	 */
	public enum Action {
		show, clear, block, open
	}

	private NotificationManager notificationManager;

	private SharedPreferences prefs;

	/**
	 * Filled and emptied by block actions and read only by showNotification.
	 */
	private Set<NotificationType> blockedNotifications = new HashSet<NotificationType>();

	@Override
	public void onCreate() {
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The cast requires the application context to be a MivaTroApplication.
		prefs = ((MivaTroApplication) getApplicationContext()).getPreferences();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With START_STICKY the system can restart the service with a null intent; that case is
		// only logged.
		if (intent == null || intent.getAction() == null) {
			String message = (intent == null ? "intent" : "action") + " was null, flags=" + flags + " bits=" + Integer.toBinaryString(flags);
			Log.e(TAG, message);
		} else {
			Action action = Action.valueOf(intent.getAction());
			// The type is decoded before the switch, so every action needs the type extra; the
			// default -1, or any value outside the ordinals, throws
			// ArrayIndexOutOfBoundsException.
			NotificationType type = NotificationType.values()[intent.getIntExtra(Extra.notification_type.toString(), -1)];
			switch (action) {
				case show:
					showNotification(type, createNotification(type, intent));
					break;
				case block:
					blockNotification(type, intent.getBooleanExtra(Extra.block_notification.toString(), false));
					break;
				case open:
					openNotification(type, intent);
					break;
				case clear:
					clearNotification(type);
					break;
				default:
					break;
			}
		}
		return START_STICKY;
	}

	/**
	 * The incoming intent must carry the wrapped intent under Extra.intent; its extras supply
	 * names, e.g. hotspot_followed puts both hotspot and user name in the title and only the user
	 * name in the text.
	 */
	private Notification createNotification(NotificationType type, Intent extra) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

		// Tapping removes the notification; certificate_error overrides this to ongoing and not
		// auto-cancel, so it stays until cleared.
		builder.setAutoCancel(true);

		Intent intent = extra.getParcelableExtra(Extra.intent.toString());
		// Read for every type, so the wrapped intent must be present even for types that use no
		// names.
		Bundle intentExtras = intent.getExtras();
		switch (type) {
			case hotspot_followed:
				String followedHotspotName = intentExtras.getString(Extra.hotspot_name.toString());
				String followedUserName = intentExtras.getString(Extra.user_name.toString());
				String followedText = getString(R.string.notification_hotspot_followed_text, followedUserName);
				builder.setContentTitle(getString(R.string.notification_hotspot_followed_title, followedHotspotName, followedUserName))
						.setStyle(new NotificationCompat.BigTextStyle().bigText(followedText))
						.setSmallIcon(R.drawable.ic_stat_social_person)
						.setContentText(followedText);
				break;
			case hotspot_shared:
				String sharedHotspotName = intentExtras.getString(Extra.hotspot_name.toString());
				String sharedUserName = intentExtras.getString(Extra.user_name.toString());
				String sharedText = getString(R.string.notification_hotspot_shared_text, sharedHotspotName);
				builder.setContentTitle(getString(R.string.notification_hotspot_shared_title, sharedHotspotName, sharedUserName))
						.setStyle(new NotificationCompat.BigTextStyle().bigText(sharedText))
						.setSmallIcon(R.drawable.ic_stat_rating_important)
						.setContentText(sharedText);
				break;
			case hotspots_available:
				String availableText = getString(R.string.notification_hotspots_available_text);
				builder.setContentTitle(getString(R.string.notification_hotspots_available_title))
						.setStyle(new NotificationCompat.BigTextStyle().bigText(availableText))
						.setSmallIcon(R.drawable.ic_stat_device_access_network_wifi)
						.setContentText(availableText);
				break;
			case key_error:
				String failedHotspotName = intentExtras.getString(Extra.hotspot_name.toString());
				String failedText = getString(R.string.notification_hotspot_password_failed_text);
				builder.setContentTitle(getString(R.string.notification_hotspot_password_failed_title, failedHotspotName))
						.setStyle(new NotificationCompat.BigTextStyle().bigText(failedText))
						.setSmallIcon(R.drawable.ic_stat_device_access_secure)
						.setContentText(failedText);
				break;
			case certificate_error:
				String certificateText = getString(R.string.notification_certificate_error);
				builder.setContentTitle(getString(R.string.notification_certificate_error_title))
						.setStyle(new NotificationCompat.BigTextStyle().bigText(certificateText))
						.setAutoCancel(false)
						.setOngoing(true)
						.setSmallIcon(R.drawable.ic_stat_device_access_secure)
						.setContentText(certificateText);
				break;
			case version_error:
				String updateText = getString(R.string.notification_update_required);
				builder.setContentTitle(getString(R.string.notification_update_required_title))
						.setStyle(new NotificationCompat.BigTextStyle().bigText(updateText))
						.setSmallIcon(R.drawable.ic_stat_alerts_and_states_warning)
						.setContentText(updateText);
				break;
		}

		// Reusing the incoming intent with the open action routes a tap back to onStartCommand
		// with the type extra and wrapped intent intact.
		extra.setAction(Action.open.name());

		// Each type has its own request code. FLAG_CANCEL_CURRENT cancels the type's earlier
		// pending intent so the new extras take effect.
		builder.setContentIntent(PendingIntent.getService(this, type.ordinal(), extra, PendingIntent.FLAG_CANCEL_CURRENT));

		return builder.build();
	}

	private void openNotification(NotificationType type, Intent extra) {
		// The tap is tracked before the activity is launched.
		MivaTroApplication.trackUiNotificationButtonPress(this, type);
		Intent intent = extra.getParcelableExtra(Extra.intent.toString());
		// Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null; // not used
	}

	private void clearNotification(NotificationType type) {
		// Tag and id match the ones used by showNotification; cancelling a type that is not
		// showing does nothing.
		notificationManager.cancel(type.name(), 0);
	}

	private void blockNotification(NotificationType type, boolean block) {
		// Blocking also removes any visible notification of that type; unblocking does not post it
		// again.
		if (block) {
			blockedNotifications.add(type);
			clearNotification(type);
		} else {
			blockedNotifications.remove(type);
		}
	}

	private void showNotification(NotificationType type, Notification notification) {
		// Both tests must pass: enabled in preferences and not blocked for this service instance.
		if (!isNotificationEnabled(type) || isNotificationBlocked(type)) {
			return;
		}

		MivaTroApplication.trackUiNotification(this, type);
		// Posting with the same tag and id as an earlier notification of this type replaces it.
		notificationManager.notify(type.name(), 0, notification);
	}

	private boolean isNotificationEnabled(NotificationType type) {
		// Starts as true, so any type not matched below is treated as enabled.
		boolean enabled = true;
		switch (type) {
			case certificate_error:
				// intentional fall-through...
			case version_error:
				// Always enabled
				break;
			case hotspot_followed:
				// Each user-facing type maps to its own preference, which counts as on when never
				// set.
				enabled = prefs.getBoolean(PreferenceKey.pref_notifications_share_requests.name(), true);
				break;
			case hotspot_shared:
				enabled = prefs.getBoolean(PreferenceKey.pref_notifications_shared_hotspots.name(), true);
				break;
			case hotspots_available:
				enabled = prefs.getBoolean(PreferenceKey.pref_notifications_nearby_hotspots.name(), true);
				break;
			case key_error:
				enabled = prefs.getBoolean(PreferenceKey.pref_notifications_failed_passwords.name(), true);
				break;
		}
		return enabled;
	}

	private boolean isNotificationBlocked(NotificationType type) {
		return blockedNotifications.contains(type);
	}

}
