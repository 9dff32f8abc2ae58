/*
 * Process-wide helper that the app's activities and services reach through the Application object.
 * It turns enum constants into namespaced intent extra keys and analytics labels, and sends events
 * and non-fatal exceptions to Google Analytics. It caches the device's Google accounts, the chosen
 * account and the local user id in fields, and some accessors of those fields are synchronized. It
 * also stores the choice in multi-process shared preferences, and sync is enabled only for the
 * chosen account. It also builds intents that start the sync service and the notification service,
 * plus share, Play Store and error-report objects; onCreate must set the notification component
 * before any notification method is used.
 */
package com.mivatro.mobile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ApplicationErrorReport;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.mivatro.mobile.common.Each;
import com.mivatro.mobile.provider.Contract;
import com.mivatro.mobile.setup.SetupWizardActivity;
import com.mivatro.mobile.sync.WifiSyncIntentService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MivaTroApplication extends Application {
	public static final String mivaTroPrefeneces = "hello-wifi";
	public static final String TAG = MivaTroApplication.class.getName();
	public static final String packageName = "com.mivatro.mobile";
	
	/**
	 * Keys for intent extras and some preferences. toString prefixes the fixed package string, so
	 * Extra.sync becomes "com.mivatro.mobile.sync".
	 */
	public enum Extra
	{
		current_user,
		user_id,
		hotspot_id,
		hotspot_local_id,
		hotspot_name,
		show_pending,
		main_tab,
		sync,
		collapse_key,
		resource,
		upload,
		user_name,
		first_name,
		last_name,
		notification_type,
		block_notification,
		action,
		component_package,
		component_class,
		version,
		shared,
		sync_id,
		error,
		network_id,
		bssid,
		password,
		intent;

		@Override
		public String toString() {
			return packageName + "." + name();
		}
	}
	
	/**
	 * Constant names are sent as analytics category, action and label strings, so renaming one
	 * changes the reported data.
	 */
	public enum Track
	{
		ui_action,
		button_press,
		nfc_beam,
		share_button,
		follow_button,
		unfollow_button,
		certificate_create,
		certificate_import,
		certificate_export,
		set_password,
		approve_follower,
		block_follower,
		hotspot_delete,
		hotspot_unshare,
		view_hotspot,
		dialog,
		show,
		select_account,
		notification,
		wizard_back,
		wizard_next,
		wizard_finish, 
		hide_button,
	}
	
	/**
	 * Sent between components by ordinal, so reordering these constants changes what stored or
	 * in-flight integers mean.
	 */
	public enum NotificationType {
		hotspots_available,
		hotspot_followed,
		hotspot_shared,
		certificate_error,
		key_error,
		version_error
	}
	
	/**
	 * The ordinal serves as an activity request code; playServicesResolution is 1.
	 */
	public enum Requests {
		dummy,
		playServicesResolution,
	}
	
	public static void waitForDebugger() {
	}
	
	/**
	 * Caches for getAccounts, getAccountPreference and getLocalUserId. A null value or -1 means
	 * "not loaded yet".
	 */
	private Account[] cachedAccounts = null;
	private Account cachedAccount = null;
	private long cachedLocalUserId = -1;
	/**
	 * Explicit target for all notification intents. It is assigned in onCreate.
	 */
	private ComponentName notifyServiceComponent;
	
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void copyToClipboard(String text, String label) {
		// Before Honeycomb the old text clipboard takes only the text, so the label is dropped.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { 
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		    clipboard.setText(text);

		}
		else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText(label, text);
			clipboard.setPrimaryClip(clip);
		}
	}
	
	/**
	 * Sends category ui_action, action button_press and the constant's name as label, with no
	 * value.
	 */
	public static void trackUiActionButtonPress(Context context, Track button) {
		EasyTracker easyTracker = EasyTracker.getInstance(context);
		easyTracker.send(MapBuilder
				.createEvent(Track.ui_action.name(),     // Event category (required)
						Track.button_press.name(),  // Event action (required)
						button.name(),   // Event label
						null)            // Event value
						.build());
	}
	
	public static void trackUiDialog(Context context, Track dialog) {
		EasyTracker easyTracker = EasyTracker.getInstance(context);
		easyTracker.send(MapBuilder
				.createEvent(Track.dialog.name(),     // Event category (required)
						Track.show.name(),  // Event action (required)
						dialog.name(),   // Event label
						null)            // Event value
						.build());
	}
	
	public static void trackUiNotification(Context context, NotificationType note) {
		EasyTracker easyTracker = EasyTracker.getInstance(context);
		easyTracker.send(MapBuilder
				.createEvent(Track.notification.name(),     // Event category (required)
						Track.show.name(),  // Event action (required)
						note.name(),   // Event label
						null)            // Event value
						.build());
	}
	
	public static void trackUiNotificationButtonPress(Context context, NotificationType button) {
		EasyTracker easyTracker = EasyTracker.getInstance(context);
		// The label gets a prefix, so hotspot_followed is sent as "notification_hotspot_followed".
		// This keeps these presses apart from Track labels in the same ui_action/button_press
		// events.
		easyTracker.send(MapBuilder
				.createEvent(Track.ui_action.name(),     // Event category (required)
						Track.button_press.name(),  // Event action (required)
						"notification_" + button.name(),   // Event label
						null)            // Event value
						.build());
	}
	
	public static void trackNfcBeam(Context context, Track what) {
		EasyTracker easyTracker = EasyTracker.getInstance(context);
		easyTracker.send(MapBuilder
				.createEvent(Track.ui_action.name(),     // Event category (required)
						Track.nfc_beam.name(),  // Event action (required)
						what.name(),   // Event label
						null)            // Event value
						.build());
	}
	
	/**
	 * Logs the error, reports it as a non-fatal exception, then shows a long toast; a null message
	 * is shown as an empty string.
	 */
	public static void somethingWentWrong(Context context, String what, Throwable e) {
		Log.w(TAG, "something went wrong during "+ what, e);
		sendUnexpectedException(context, what, e);
		Toast.makeText(context, context.getString(R.string.something_went_wrong, null == e.getMessage() ? "" : e.getMessage()), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Same reporting as somethingWentWrong, but the exception message appears in a modal dialog
	 * with an OK button. The context must therefore be able to host a dialog.
	 */
	public static void somethingWentWrongDialog(Context activity, String what, Throwable e) {
		sendUnexpectedException(activity, what, e);

		AlertDialog.Builder dialogBuidler = new AlertDialog.Builder(activity);

		dialogBuidler.setPositiveButton(R.string.button_ok, null);
		dialogBuidler.setTitle(R.string.something_went_wrong_title);

		Log.w(TAG, "something went wrong during "+ what, e);
		dialogBuidler.setMessage(e.getMessage());
		dialogBuidler.create().show();
	}
	
	public static void sendUnexpectedException(Context context, String what, Throwable e) {
		EasyTracker easyTracker = EasyTracker.getInstance(context);

		StandardExceptionParser parser = new StandardExceptionParser(context, null);
		// The operation name leads the description, so a failure during "sync" is reported as
		// "sync: " followed by the parser's summary for the current thread.
		String description = what + ": " + parser.getDescription(Thread.currentThread().getName(), e);
		
		// Construct an exception tracking event.
		Map<String, String> event = MapBuilder
				.createException(description,   // Description of the exception
								  false)     // Not fatal
				.build();


		easyTracker.send(event);
	}
	
	
	/**
	 * Returns names in the same order as getAccounts, one name per account.
	 */
	public String[] getAccountNames() {
		Account[] accounts = getAccounts();
		String[] names = new String[accounts.length];
		for (Each.Indexed<Account> account : Each.withIndex(accounts)) {
            names[account.index] = account.value.name;
        }
		return names;
	}
	
	/**
	 * A non-empty result is cached; an empty one is queried again on the next call, so an account
	 * added later is still found.
	 */
	public synchronized Account[] getAccounts() {
		if (cachedAccounts != null && cachedAccounts.length > 0) {
			return cachedAccounts;
		}
		cachedAccounts = AccountManager.get(this).getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
		return cachedAccounts;
	}

	/**
	 * Returns true when no account has been chosen yet. In that case, if the device has no Google
	 * account, a dialog offers to add one or finishes the activity on cancel. Otherwise the setup
	 * wizard is started. When an account is already chosen, its sync configuration is reapplied
	 * and false is returned.
	 */
	public boolean checkAccountSetup(final Activity activity) {
		Account[] accounts = getAccounts();
		Account account = getAccountPreference();
		
		boolean needsSetup = false;
		if (account != null) {
			configureAccounts(account);
		}
		else {
			{
				needsSetup = true;
				if (accounts == null || accounts.length == 0) {
					AlertDialog.Builder dialogBuidler = new AlertDialog.Builder(activity);
					dialogBuidler.setTitle(R.string.google_account_required_title);
					dialogBuidler.setMessage(R.string.google_account_required);
					dialogBuidler.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							AccountManager.get(activity).addAccount(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE, null, null, null, activity, null, null);
						}
					});

					dialogBuidler.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							activity.finish();
						}
					});

					dialogBuidler.show();
				}
				else {
					activity.startActivity(new Intent(activity, SetupWizardActivity.class));
				}
			}
		}
		return needsSetup;
	}
	
	public SharedPreferences getPreferences()
	{
		// MODE_MULTI_PROCESS makes the preferences reload values written by other processes.
		return getSharedPreferences(mivaTroPrefeneces, Context.MODE_MULTI_PROCESS);
	}
	
	/**
	 * Uses the defaults: no resource, download direction, and non-blocking notifications.
	 */
	public long forceSync(Class<?> parent)
	{
		return forceSync(null, false, parent);
	}
	
	public long forceSync(String resource, boolean upload, Class<?> parent)
	{
		return forceSync(resource, upload, parent, true);
	}
	
	/**
	 * Returns -1 without starting anything when no account is chosen. Otherwise the returned id is
	 * the current time in milliseconds, also sent as sync_id, so a caller can match it to the
	 * service's result. The block_notification extra is the inverse of dontBlock.
	 */
	public long forceSync(String resource, boolean upload, Class<?> parent, boolean dontBlock)
	{
		Account account = getAccountPreference();
		long id = -1;
		if (account != null)
		{
			Intent intent  = new Intent(this, WifiSyncIntentService.class);
			intent.putExtra(Extra.resource.toString(), resource);
			intent.putExtra(Extra.upload.toString(), upload);
			intent.putExtra(Extra.sync.toString(), true);
			intent.putExtra(Extra.component_class.toString(), parent.getName());
			intent.putExtra(Extra.current_user.toString(), account.name);
			intent.putExtra(Extra.block_notification.toString(), !dontBlock);
			id = System.currentTimeMillis();
			intent.putExtra(Extra.sync_id.toString(), id);
			startService(intent);
		}
		return id;
	}
	
	public void writeAccountPreference(String accountName)
	{
		SharedPreferences.Editor preferences = getPreferences().edit();
		preferences.putString(SettingsActivity.PreferenceKey.pref_google_account.name(), accountName);
		// commit writes synchronously, so the preference is stored before sync is reconfigured.
		// The cache is then replaced directly instead of being re-read.
		preferences.commit();
		configureAccounts(cachedAccount = new Account(accountName, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE));
	}
	
	public String getAccountPreferenceName()
	{
		return getPreferences().getString(SettingsActivity.PreferenceKey.pref_google_account.name(), null);
	}
	
	/**
	 * A missing preference leaves the cache null, so each call reads the preferences again until
	 * an account is written.
	 */
	public synchronized Account getAccountPreference()
	{
		if (cachedAccount != null)
			return cachedAccount;
		String accountName = getAccountPreferenceName();
		if (accountName != null)
			cachedAccount = new Account(accountName, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
		return cachedAccount;
	}
	
	/**
	 * Makes only the account whose name equals selected.name syncable and auto-syncing for the
	 * content authority; every other Google account is switched off. Periodic syncs are removed
	 * from all accounts, including the selected one.
	 */
	private void configureAccounts(Account selected) {
		for (Account account: getAccounts()) {
			boolean sync = account.name.equals(selected.name);
			
			ContentResolver.setIsSyncable(account, Contract.authority, sync? 1: 0);
	
			ContentResolver.setSyncAutomatically(account, Contract.authority, sync);
	
			List<PeriodicSync> periodicSyncs = ContentResolver.getPeriodicSyncs(account, Contract.authority);
			for (PeriodicSync periodic : periodicSyncs)
				ContentResolver.removePeriodicSync(account, Contract.authority, periodic.extras);
		}
	}
	
	/**
	 * -1 counts as "unset", so a stored -1 or a missing value is read again on each call. The key
	 * is the namespaced Extra.current_user string.
	 */
	public synchronized long getLocalUserId()
	{
		if (-1 != cachedLocalUserId)
			return cachedLocalUserId;
		cachedLocalUserId = getPreferences().getLong(Extra.current_user.toString(), -1);
		return cachedLocalUserId;
	}
	
	public Intent createShareHotspotIntent(String hotspotKey) {
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
		long userId = getLocalUserId();
		// The URL template takes the local user id and then the hotspot key. That URL fills the
		// share message, and the result is formatted once more with the key.
		String shareHotspotUrl = String.format(getString(R.string.share_hotspot_url), userId, hotspotKey);
		String body = getString(R.string.share_message, shareHotspotUrl);
		i.putExtra(android.content.Intent.EXTRA_TEXT, String.format(body, hotspotKey));
		return i;
	}
	
	public void clearNotification(NotificationType notificationType) {
		Intent clear = createNotificationIntent(notificationType, NotificationService.Action.clear);
		startNotificationService(clear);
	}
	
	public synchronized void blockNotification(NotificationType notificationType, boolean block) {
		Intent intent = createNotificationIntent(notificationType, NotificationService.Action.block);
		intent.putExtra(Extra.block_notification.toString(), block);
		startNotificationService(intent);
	}
	
	public void showNotification(NotificationType notificationType, Intent notificationIntent) {
			// The notification intent is carried whole as an extra, and the type goes as its
			// ordinal for the service to decode.
			Intent intent = new Intent(NotificationService.Action.show.name());
			intent.putExtra(MivaTroApplication.Extra.intent.toString(), notificationIntent);
			intent.putExtra(MivaTroApplication.Extra.notification_type.toString(), notificationType.ordinal());
			startNotificationService(intent);
	}
	
	private Intent createNotificationIntent(NotificationType notificationType,
			NotificationService.Action action) {
		// The action string is the enum constant's name. startNotificationService later adds the
		// explicit component.
		Intent intent = new Intent(action.name());
		intent.putExtra(Extra.notification_type.toString(), notificationType.ordinal());
		return intent;
	}

	private void startNotificationService(Intent intent) {
		intent.setComponent(notifyServiceComponent);
		startService(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
        // Wraps the current default handler, so uncaught exceptions are reported to analytics
        // before the previous handler still runs.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(EasyTracker.getInstance(this), GAServiceManager.getInstance(), Thread.getDefaultUncaughtExceptionHandler(), this));
        notifyServiceComponent = new ComponentName(this, NotificationService.class);
	}

	public String getVersion() throws PackageManager.NameNotFoundException {
		PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
		return info.versionName;
	}
	
	public int getVersionCode() throws PackageManager.NameNotFoundException {
		PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
		return info.versionCode;
	}
	
	/**
	 * True when at least one activity handles the intent in the default category.
	 */
	public boolean isAvailable(Intent intent) {
		PackageManager packageManager = getPackageManager();
	    List<ResolveInfo> list =
	            packageManager.queryIntentActivities(intent,
	                    PackageManager.MATCH_DEFAULT_ONLY);
	    return list.size() > 0;
	}
	
	public Intent getPlayStoreIntent() {
		String appPackageName = getPackageName();
		Intent playIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
		// Falls back to a web URL when no app handles the market scheme.
		if (!isAvailable(playIntent)) {
			playIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));
		}
		return playIntent;
	}
	
	/**
	 * Returns true when Play Services are not usable, so the caller should stop. A recoverable
	 * status shows the resolution dialog with request code 1. Otherwise the device is logged as
	 * unsupported and the activity is finished.
	 */
	public static boolean checkPlayServices(Activity activity) {
		boolean result = false;
    	int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (status != ConnectionResult.SUCCESS) {
        	result = true;
        	if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                GooglePlayServicesUtil.getErrorDialog(status, activity, Requests.playServicesResolution.ordinal()).show();
            } 
            else {
                Log.i(TAG, "This device is not supported.");
                activity.finish();
            }
        }
        return result;
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public ApplicationErrorReport createErrorReport(Exception ex)
	{
		// Populate report with data about the context and error
		ApplicationErrorReport report = new ApplicationErrorReport();
		report.packageName = report.processName = getPackageName();
		report.time = System.currentTimeMillis();
		// A null exception gives a report of type NONE with no crash details.
		report.type = ex == null? ApplicationErrorReport.TYPE_NONE: ApplicationErrorReport.TYPE_CRASH;
		report.systemApp = false;


		if (ex != null)
		{
			ApplicationErrorReport.CrashInfo crash = new ApplicationErrorReport.CrashInfo();
			crash.exceptionClassName = ex.getClass().getSimpleName();
			crash.exceptionMessage = ex.getMessage();


			StringWriter writer = new StringWriter();
			PrintWriter printer = new PrintWriter(writer);
			ex.printStackTrace(printer);


			crash.stackTrace = writer.toString();
			// Element 0 is the innermost frame, where the exception was thrown, and fills the
			// throw location fields.
			StackTraceElement stack = ex.getStackTrace()[0];
			crash.throwClassName = stack.getClassName();
			crash.throwFileName = stack.getFileName();
			crash.throwLineNumber = stack.getLineNumber();
			crash.throwMethodName = stack.getMethodName();


			report.crashInfo = crash;
		}
		
		return report;
	}
}
