/*
 * Drives the main screen through its View: on resume it runs the play-services and account-setup
 * checks, registers a sync receiver that toggles the progress indicator and reports sync errors,
 * picks the tab from the launching intent or saved preferences, and forces a wifi sync. On pause
 * it unregisters that receiver and saves the current tab, so each onResume must be matched by an
 * onPause for the receiver field to reset. Menu handlers start a full sync, open settings, send a
 * feedback report, or reset the local database and restart the activity.
 */
package com.mivatro.mobile;

import android.annotation.TargetApi;
import android.app.ApplicationErrorReport;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.mivatro.mobile.MivaTroApplication.Extra;
import com.mivatro.mobile.provider.Contract;
import com.mivatro.mobile.provider.LocalContentProvider;
import com.mivatro.mobile.sync.RemoteSyncAdapter;
import com.mivatro.mobile.sync.RemoteSyncAdapter.AbstractSyncReceiver;

public class MainPresenter extends AbstractMivaTroActivityPresenter<MainPresenter.View> {

	public interface View extends AbstractMivaTroActivityPresenter.View {

		void setInProgress(boolean isInProgress);

		void showSyncError();

		int getSelectedTab();

		void setSelectedTab(int selectedTabIndex);

		/** Set whether or not debugging actions are visible */
		void setDebugActionsVisible(boolean visible);

		/** Set whether or not feedback actions are visible */
		void setFeedbackActionsVisible(boolean visible);

	}

	/**
	 * Non-null only between onResume and onPause; the null check in onResume stops a second
	 * registration.
	 */
	private AbstractSyncReceiver syncStatusReceiver = null;

	public MainPresenter(View view) {
		super(view);
	}

	@Override
	public void onPause() {
		if (syncStatusReceiver != null) {
			try {
				// unregisterReceiver throws IllegalArgumentException for a receiver that is not
				// registered; it is swallowed so the field is still cleared below.
				getActivity().unregisterReceiver(syncStatusReceiver);
			} catch (IllegalArgumentException e) {
				// Receiver was not registered
			}
			syncStatusReceiver = null;
		}

		// commit writes synchronously; onResume reads this index back, with 0 when nothing was
		// saved.
		getMivaTroApplication().getPreferences()
			.edit()
			.putInt(Extra.main_tab.toString(), view.getSelectedTab())
			.commit();
	}

	private AbstractSyncReceiver createBroadcastReceiver() {
		return new AbstractSyncReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing sync extra reads as false and hides progress; the superclass then
				// handles the intent, which is where onError can be reached.
				view.setInProgress(intent.getBooleanExtra(Extra.sync.toString(), false));
				super.onReceive(context, intent);
			}

			@Override
			protected void onError(Intent intent, long localUserId, String provider) {
				view.showSyncError();
			}
		};
	}

	@Override
	public void onResume() {
		MivaTroApplication.checkPlayServices(view.getActivity());
		getMivaTroApplication().checkAccountSetup(view.getActivity());
		Intent intent = view.getIntent();

		// Handle the sync receiver
		if (syncStatusReceiver == null) {
			// The assignment inside the call keeps the field set, so onPause can later unregister
			// this same receiver.
			RemoteSyncAdapter.registerSyncReceiver(getActivity(), syncStatusReceiver = createBroadcastReceiver());
		}

		// Update the main tab
		if ("follow".equals(intent.getStringExtra(Extra.main_tab.toString()))) {
			// A "follow" tab extra on the launching intent overrides the saved tab with index 1;
			// any other or absent value uses the saved index.
			view.setSelectedTab(1);
		} else {
			view.setSelectedTab(getMivaTroApplication().getPreferences().getInt(Extra.main_tab.toString(), 0));
		}

		// Refresh wifi info
		getMivaTroApplication().forceSync("wifi", true, MainPresenter.class);
	}

	@Override
	public void onCreateOptionsMenu() {
		view.setDebugActionsVisible(Sanity.showDebugActions);
		// Feedback is shown only on API 14 and up, matching the @TargetApi on onFeedbackAction.
		view.setFeedbackActionsVisible(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
	}

	public void onSyncAction() {
		getMivaTroApplication().forceSync(MainPresenter.class);
	}

	public void onSettingsAction() {
		view.getContext().startActivity(new Intent(view.getActivity(), SettingsActivity.class));
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void onFeedbackAction() {
		Intent intent = new Intent(Intent.ACTION_APP_ERROR);
		ApplicationErrorReport report = getMivaTroApplication().createErrorReport(null);
		intent.putExtra(Intent.EXTRA_BUG_REPORT, report);
		view.getContext().startActivity(intent);
	}

	public void onResetDbAction() {
		new ViewExceptionTask<Object, Integer, Boolean>("resetdb") {
			@Override
			protected Boolean run(final Object... params) throws Exception {
				ContentProviderClient client = view.getContext().getContentResolver()
						.acquireContentProviderClient(Contract.authorityLocal);
				try {
					// getLocalContentProvider returns null when the provider runs in another
					// process, so the cast and reset need it in this process.
					LocalContentProvider provider = (LocalContentProvider) client.getLocalContentProvider();
					return provider.reset();
				} finally {
					// Released in finally so the client is freed even when reset throws.
					client.release();
				}
			}

			@Override
			protected void onSuccess(final Boolean result) {
				// Only a true result finishes and restarts the activity with its own intent to
				// reload; false leaves the screen as it is.
				if (result) {
					view.getActivity().finish();
					view.getContext().startActivity(view.getIntent());
				}
			}

		}.execute();
	}

}
