/*
 * Runs a multi-page setup wizard by starting and binding a local SetupWizardService and reacting
 * to its status broadcasts. The view's Next, Back and Finish buttons come in through onNext,
 * onBack and onFinish, which start service actions by intent. onServiceStatus sends each finished
 * action to its follow-up step, forming a chain: sign in, user sync, public-key check, then for
 * new users key creation, certificate sync, hotspot loading, password storage, password sync and a
 * share chooser. The service holds the shared state (account, page index, hotspot), so a recreated
 * activity resumes where it left off.
 */
package com.mivatro.mobile.setup;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.mivatro.mobile.AbstractMivaTroActivityPresenter;
import com.mivatro.mobile.EditHotspotPresenter;
import com.mivatro.mobile.MivaTroApplication;
import com.mivatro.mobile.R;
import com.mivatro.mobile.SettingsActivity;
import com.mivatro.mobile.auth.AuthUtils;
import com.mivatro.mobile.model.Hotspot;
import com.mivatro.mobile.provider.Contract;
import com.mivatro.mobile.sync.SyncException;

public class SetupWizardPresenter extends AbstractMivaTroActivityPresenter<SetupWizardPresenter.View> {
	
	/**
	 * Ordinals double as activity request codes: dummy takes 0, so plus_authorization is sent as 1
	 * and mapped back in onActivityResult.
	 */
	private static enum Request {
		dummy, plus_authorization
	}
	
	public static interface SetupPage {
		public void setChecked(int id, boolean checked);
	}
	
	public static interface View extends AbstractMivaTroActivityPresenter.View {
		void setBackLabel(String label);
		void setNextLabel(String label);
		void setNextEnabled(boolean enabled);
		void setNextPage(int index);
		void setBackEnabled(boolean enabled);
		void disableNavigation();
		SetupPage getCurrentPage();
		SetupPage getPage(int id);
		int getCurrentPageIndex();
		void addPage(AbstractSetupWizardPageFragment page);
		void selectPage(int index);
		void showToast(String s, boolean longDuration); 
	}
	
	private SetupWizardService service;
	
	/**
	 * Sync ids are sent with forceSync and come back in the sync status broadcast, where they pick
	 * the follow-up step.
	 */
	private static final String CERTIFICATE_SYNC = "certificateSync";

	private static final String PASSWORD_SYNC = "passwordSync";
	
	private static final String POST_SIGN_IN = "postSignIn";
	
	/**
	 * The service is usable only between onServiceConnected and onServiceDisconnected; methods
	 * that read service assume it is connected.
	 */
	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder s) {
			SetupWizardService.LocalBinder binder = (SetupWizardService.LocalBinder) s;
			service = binder.getService();
			serviceConnected();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
		
	};
	
	public SetupWizardPresenter(View view) {
		super(view);
	}
	
	/**
	 * Page checks compare fragment instances by identity. Next shows Share on the hotspot page,
	 * Finish for an existing user and Next otherwise; Back reads Later on the hotspot page.
	 */
	public void updateNavigateButtons() {
		if (service == null) {
			view.disableNavigation();
		} else {
			boolean sharePage = shareHotspotPage == view.getCurrentPage();
			boolean firstPage = view.getCurrentPageIndex() == 0;
			view.setBackEnabled(!firstPage);
			view.setBackLabel(sharePage ? getString(R.string.button_later) : getString(R.string.button_back));
			int nextButtonId = R.string.button_next;
			if (sharePage ) {
				nextButtonId = R.string.share;
			} else if ( service.isExistingUser() ) {
				nextButtonId = R.string.button_finish;
			}
			view.setNextLabel(getString(nextButtonId));
		}
	}

	private boolean accountComplete() {
		return service.accountComplete();
	}

	private boolean certificateComplete() {
		return service.certificateComplete();
	}
	
	/**
	 * Pages sit at fixed indices: 0 intro follow, 1 intro share, 2 select account, and 3
	 * certificate and 4 hotspot only once addExtraPages has run.
	 */
	private void serviceConnected() {
		int lastPage = service.getCurrentPage();
		view.addPage(introFollowPage);
		view.addPage(introSharePage);
		view.addPage(selectAccountPage);
		// The extra pages are restored only for a signed-in new user, so indices 3 and 4 exist
		// only in that case.
		if ( service.getSignedInAccount() != null && !service.isExistingUser() ) {
			addExtraPages();
		}
		if ( lastPage != 0 ) {
			// A saved index of 1 with the certificate already complete jumps straight to index 4,
			// the hotspot page; any other non-zero index is restored as saved.
			if ( 1 == lastPage && certificateComplete() ) {
				view.selectPage(4);
			} else {
				view.selectPage(lastPage);
			}
		} 
		// The service may still be running an action started before the activity was recreated.
		// Navigation stays off until its status broadcast arrives, so the pages selected above are
		// created first: their listeners would enable it again.
		boolean inProgress = service.getCurrentAction() != null;
		// A null action falls to the default case, so this call only shows or hides the progress
		// indicator.
		updateProgressState(null, inProgress);
		if ( inProgress ) {
			((FragmentActivity) getActivity()).getSupportFragmentManager().executePendingTransactions();
			view.disableNavigation();
		} else {
			updateNavigateButtons();
		}
	}

	/**
	 * Broadcasts carry the action, an in-progress flag, an optional error and the echoed sync id.
	 * While in progress navigation stays disabled; a completed action moves to its next step.
	 */
	private void onServiceStatus(Intent intent) {
		boolean inProgress = intent.getBooleanExtra(MivaTroApplication.Extra.sync.toString(), false );
		String action = intent.getStringExtra(MivaTroApplication.Extra.action.toString());
		String syncId = intent.getStringExtra(MivaTroApplication.Extra.sync_id.toString());
		updateProgressState(action, inProgress);
		String error = intent.getStringExtra(MivaTroApplication.Extra.error.toString());
		if ( inProgress ) {
			view.disableNavigation();
			if ( error != null ) {
				view.showToast(getString(R.string.retrying), false);
			}
		} else {
			switch (action) {
			case SetupWizardService.loadHotspotsAction:
				postLoadHotspots();
				break;
			case SetupWizardService.checkPublicKeyAction:
				// New users get the certificate and hotspot pages appended and go to index 3, the
				// certificate page; existing users skip them and finish at once.
				if (!service.isExistingUser()) {
					addExtraPages();
					view.selectPage(3);
				} else {
					onFinish();
					view.getActivity().finish();
				}
				break;
			case SetupWizardService.createPublicKeyAction:
				// The key now exists, so the user table is synced under CERTIFICATE_SYNC, which
				// later leads to postCertificateSync.
				createCertificatePage.setInProgress(R.id.checkbox_sync_certificate, true);
				forceSync(Contract.User.tableName, CERTIFICATE_SYNC);
				break;
			case SetupWizardService.syncAction:
				if (error != null) {
					if (POST_SIGN_IN.equals(syncId)) {
						view.setNextEnabled(false);
						service.setSignedInAccount(null);
					}
					// A failed post-sign-in sync leaves Next disabled and the account not signed in,
					// so the next Sign in signs in and syncs again.
					MivaTroApplication.somethingWentWrongDialog(view.getActivity(), error, new SyncException(error));
				} else {
					// Starts the follow-up step of the sync id echoed back by the service. Unknown and
					// absent ids start nothing.
					switch (null == syncId ? "" : syncId) {
					case CERTIFICATE_SYNC:
						postCertificateSync();
						break;
					case POST_SIGN_IN:
						postSignInSync();
						break;
					case PASSWORD_SYNC:
						postPasswordSync();
						break;
					default:
						break;
					}
				}
				break;
			case SetupWizardService.updateHotspotPasswordAction:
				postPasswordStore();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Each checkbox tracks its action: shown in progress while it runs and checked once it stops.
	 * For example, checkPublicKeyAction with inProgress false checks the sign-in box and clears
	 * its progress mark.
	 */
	private void updateProgressState(String action, boolean inProgress) {
		getActivity().setProgressBarIndeterminateVisibility(inProgress);
		if (action == null) {
			action = "";
		}
		switch (action) {
		case SetupWizardService.loadHotspotsAction:
			break;
		case SetupWizardService.createPublicKeyAction:
			createCertificatePage.setChecked(R.id.checkbox_generate_certificate, !inProgress);
			createCertificatePage.setInProgress(R.id.checkbox_generate_certificate, inProgress);
			break;
		case SetupWizardService.checkPublicKeyAction:
			selectAccountPage.setChecked(R.id.checkbox_sign_in, !inProgress);
			selectAccountPage.setInProgress(R.id.checkbox_sign_in, inProgress);
			break;
		default:
			break;
		}
	}

	private BroadcastReceiver serviceStatusReceiver;
	
	private IntroFollowWizardPageFragment introFollowPage;
	private IntroShareWizardPageFragment introSharePage;
	private SelectAccountWizardPageFragment selectAccountPage;
	private CreateCertificateWizardPageFragment createCertificatePage;
	private ShareHotspotWizardPageFragment shareHotspotPage;

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
        // The certificate error notification stays blocked while the wizard is alive; onDestroy
        // lifts the block.
        MivaTroApplication application = getMivaTroApplication();
        application.blockNotification(MivaTroApplication.NotificationType.certificate_error, true);
        // Start service and communicate with it
        Intent intent = new Intent(getActivity(), SetupWizardService.class);
		// Starting the service as well as binding it keeps it running across activity recreation
		// until finish stops it.
		getActivity().startService(intent);
		getActivity().bindService(intent, connection, Context.BIND_AUTO_CREATE);
		serviceStatusReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onServiceStatus(intent);
			}
		};
		// Status arrives through the local broadcast manager, so only this process's broadcasts
		// matching the service's filter reach onServiceStatus.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(serviceStatusReceiver, SetupWizardService.statusIntentFilter);
		// Create wizard pages
        introFollowPage = new IntroFollowWizardPageFragment();
        // The intro pages enable Next as soon as they are created; they need no input.
        introFollowPage.setListener(new IntroFollowWizardPageFragment.IntroFollowPageListener() {
			
			@Override
			public void onCreate() {
				// Allow next page
				view.setNextEnabled(true);
			}
		});
        introSharePage = new IntroShareWizardPageFragment();
        introSharePage.setListener(new IntroShareWizardPageFragment.IntroSharePageListener() {
			
			@Override
			public void onCreate() {
				// Allow next page
				view.setNextEnabled(true);
			}
		});
        selectAccountPage = new SelectAccountWizardPageFragment();
        selectAccountPage.setListener(new SelectAccountWizardPageFragment.SelectAccountPageListener() {
			
			@Override
			public void onCreate() {
				// Navigation stays off on this page until onAccountSelected reports an account
				// whose sign-in is complete.
				MivaTroApplication application = getMivaTroApplication();
				selectAccountPage.setAccountList(application.getAccountNames());
				// Disable navigation until an account is selected
				view.disableNavigation();
			}

			@Override
			public void onAccountSelected(String account) {
				// Set account
				service.setAccount(account);
				// Update checkboxes
				boolean validSelection = account != null;
				selectAccountPage.setChecked(R.id.checkbox_select_account, validSelection);
				selectAccountPage.setInProgress(R.id.checkbox_select_account, !validSelection);
				selectAccountPage.setChecked(R.id.checkbox_sign_in, accountComplete());
				selectAccountPage.setInProgress(R.id.checkbox_sign_in, !accountComplete());
				view.setNextEnabled(accountComplete());
			}
			
		});
        createCertificatePage = new CreateCertificateWizardPageFragment();
        createCertificatePage.setListener(new CreateCertificateWizardPageFragment.CreateCertificatePageListener() {
			
			@Override
			public void onCreate() {
				// Update checkboxes
				createCertificatePage.setInProgress(R.id.checkbox_generate_certificate, certificateComplete());
				createCertificatePage.setInProgress(R.id.checkbox_sync_certificate, certificateComplete());
				createCertificatePage.setChecked(R.id.checkbox_generate_certificate, certificateComplete());
				createCertificatePage.setChecked(R.id.checkbox_sync_certificate, certificateComplete());
				// Allow user to advance
				view.setNextEnabled(true);
				view.setBackEnabled(true);
			}

			@Override
			public void onBackupToggled(boolean enabled) {
				// Set in service
				service.setBackupCertificate(enabled);
				// Store immediately
		        SharedPreferences.Editor e = getMivaTroApplication().getPreferences().edit();
		        e.putBoolean(SettingsActivity.PreferenceKey.pref_certificate_backup.name(), enabled);
		        // commit writes synchronously, so the backup choice is saved before the listener
		        // returns.
		        e.commit();
			}
		});
        shareHotspotPage = new ShareHotspotWizardPageFragment();
        shareHotspotPage.setListener(new ShareHotspotWizardPageFragment.ShareHotspotPageListener() {
			
			@Override
			public void onCreate() {
				// The hotspot list and the earlier selection come from the service, so a recreated
				// page restores them. Next stays off until a valid password is typed.
				shareHotspotPage.setHotspotList(service.getHotspots());
				shareHotspotPage.setPasswordEnabled(false);
				if ( service.getHotspot() != null ) {
					shareHotspotPage.setSelectedHotspot(service.getHotspot());
				}
				shareHotspotPage.setShowPassword(service.isShowPassword());
				view.setBackEnabled(true);
				// Don't allow advance without entering a password
				view.setNextEnabled(false);
			}

			@Override
			public void onPasswordEntered(String password) {
				// Only onHotspotSelected enables the password field, and only for a hotspot, so one
				// has already been given to the service.
				service.getHotspot().setCachedKey(password);
				boolean valid = EditHotspotPresenter.isPasswordValid(password);
				view.setNextEnabled(valid);
				shareHotspotPage.setChecked(R.id.checkbox_set_password, valid);
			}

			@Override
			public void onHotspotSelected(Hotspot hotspot) {
				// A null hotspot disables the password field and marks hotspot selection as in
				// progress again.
				service.setHotspot(hotspot);
				shareHotspotPage.setInProgress(R.id.checkbox_select_hotspot, hotspot == null);
				shareHotspotPage.setInProgress(R.id.checkbox_set_password, hotspot != null);
				shareHotspotPage.setChecked(R.id.checkbox_select_hotspot, hotspot != null);
				shareHotspotPage.setPasswordEnabled(hotspot != null);
			}

			@Override
			public void onShowPasswordChecked(boolean checked) {
				service.setShowPassword(checked);
			}
		});
	}
	
	/**
	 * Records the index in the service; serviceConnected reads it back to restore the page after
	 * recreation.
	 */
	public void selectPage(int i) {
		service.setCurrentPage(i);
	}

	private void loadHotspots() {
		getActivity().startService(SetupWizardService.createServiceIntent(getActivity(), SetupWizardService.loadHotspotsAction));
	}
	
	@Override
	public void onDestroy() {
		// The receiver is unregistered once and nulled, so a second onDestroy call skips this
		// step.
		if ( serviceStatusReceiver != null ) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(serviceStatusReceiver);
			serviceStatusReceiver = null;
		}
		// onCreate always binds, so the binding is released even when it never connected or the
		// service was disconnected.
		getActivity().unbindService(connection);
		service = null;
        MivaTroApplication application = getMivaTroApplication();
        application.blockNotification(MivaTroApplication.NotificationType.certificate_error, false);
	}
	
	/**
	 * Returns whether the caller should advance normally. Navigation is disabled first; page
	 * listeners or status broadcasts enable it again. The account page advances only when sign-in
	 * is already complete, and the certificate page never advances here: its broadcast chain
	 * selects the next page.
	 */
	public boolean onNext() {
		boolean callSuper = true;
		view.disableNavigation();
		// Sign in before advancing
		if ( selectAccountPage == view.getCurrentPage() ) {
			if ( !accountComplete() ) {
				callSuper = false;
				signIn();
			}
		} else if ( createCertificatePage == view.getCurrentPage() ) {
			callSuper = false;
			// Don't allow return if certificate creation has started
			view.setBackEnabled(false);
			createCertificate();
		}
		return callSuper;
	}
	
	@Override
	public void finish() {
		// Stop the service when we're finished
		Intent intent = new Intent(getActivity(), SetupWizardService.class);
		getActivity().stopService(intent);
		super.finish();
	}

	/**
	 * Returns false on the hotspot page, where Back reads Later and ends the wizard instead of
	 * moving back.
	 */
	public boolean onBack() {
		boolean callSuper = false;
		// Skip to complete if user chooses 'Later'
		if ( shareHotspotPage == view.getCurrentPage() ) {
			finish();
		} else {
			callSuper = true;
		}
		return callSuper;
	}

	/**
	 * Always returns false. On the hotspot page it starts the password store chain, which ends the
	 * wizard in postPasswordSync. Otherwise it starts a general sync with no sync id, so no
	 * follow-up runs, and finishes.
	 */
	public boolean onFinish() {
		if ( shareHotspotPage == view.getCurrentPage()) {
			view.setNextEnabled(false);
			// Don't allow return if hotspot password is being stored
			view.setBackEnabled(false);
			// Store hotspot password
			syncHotspotPassword();
		} else {
			// Kick off first sync
			forceSync(null, null);
			finish();
		}
		return false;
	}
	
	private void signIn() {
		// Don't allow changes during sign-in
		view.disableNavigation();
        // Show indeterminate progress while attempting to refresh authToken
        getActivity().setProgressBarIndeterminateVisibility(true);
        // Attempt silent authorization
        AuthUtils.AuthTask task = new AuthUtils.AuthTask(getActivity(), service.getAccount(), "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/userinfo.email", Request.plus_authorization.ordinal()) {

			@Override
			protected void onSuccess(String authToken) {
				// The signed-in account is recorded only on success. A failed post-sign-in sync
				// clears it again in onServiceStatus.
				service.setSignedInAccount(service.getAccount());
				postSignIn();
			}
			
			@Override
			protected void onPostExecute(String authToken) {
				// The activity may be gone by the time the task completes, so the progress
				// indicator is hidden only when one is still attached.
				if (getActivity() != null) {
					getActivity().setProgressBarIndeterminateVisibility(false);
				}
				super.onPostExecute(authToken);
			}
			
			@Override
			protected void onUnrecoverableException(Exception e) {
				// Allow user to fix account issues
				view.setNextEnabled(true);
				if ( getActivity() != null ) {
					MivaTroApplication.somethingWentWrongDialog(getActivity(), "Sign in", e);
				} else {
					MivaTroApplication.sendUnexpectedException(getContext(), "Sign in", e);
				}
			}
        };
        task.execute();
	}

	private void postSignIn() {
		// Write account in preferences
		MivaTroApplication application = getMivaTroApplication();
		// The account is saved to preferences before the sync so the sync runs for it; its
		// POST_SIGN_IN id later triggers the public key check.
		application.writeAccountPreference(service.getAccount());
		// Kick off a forced sync
		forceSync(Contract.User.tableName, POST_SIGN_IN);
	}
	
	/**
	 * A null resource and null syncId are passed through as extras; a null syncId makes the
	 * completed sync start no follow-up step.
	 */
	private void forceSync(String resource, String syncId) {
		Intent intent = SetupWizardService.createServiceIntent(getActivity(), SetupWizardService.syncAction);
		intent.putExtra(MivaTroApplication.Extra.resource.toString(), resource);
		intent.putExtra(MivaTroApplication.Extra.sync_id.toString(), syncId);
		getActivity().startService(intent);
	}
	
	/**
	 * Appended after the first three pages, these become indices 3 and 4.
	 */
	private void addExtraPages() {
		// Add new pages
		view.addPage(createCertificatePage);
		view.addPage(shareHotspotPage);
	}

	private void postSignInSync() {
		getActivity().startService(SetupWizardService.createServiceIntent(getActivity(), SetupWizardService.checkPublicKeyAction));
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode must be a Request ordinal; any other value overruns the values array and
		// throws.
		switch ( Request.values()[requestCode] ) {
		case plus_authorization:
            if (Activity.RESULT_OK == resultCode) {
            	// An OK result retries sign-in with the same account; any other result keeps Next
            	// disabled.
            	signIn();
            } else {
            	view.setNextEnabled(false);
            }
            break;
		case dummy:
		default:
			break;
		}
	}

	private void createCertificate() {
		getActivity().startService(SetupWizardService.createServiceIntent(getActivity(), SetupWizardService.createPublicKeyAction));
		// The indicator is hidden again when the status broadcast for createPublicKeyAction
		// reports it stopped.
		getActivity().setProgressBarIndeterminateVisibility(true);
	}

	private void postCertificateSync() {
		// Notify the backup manager of the new certificate
		if ( service.isBackupCertificate() ) {
			BackupManager backupManager = new BackupManager(getActivity());
			backupManager.dataChanged();
		}
		// Stores which account the new certificate belongs to before the hotspots are loaded.
		service.setCertificateAccount(service.getAccount());
		// Load hotspots at this point
		loadHotspots();
	}
	
	private void postLoadHotspots() {
		// Hotspot loading follows the certificate sync, so both certificate steps are complete by
		// the time this runs.
		createCertificatePage.setChecked(R.id.checkbox_sync_certificate, true);
		createCertificatePage.setInProgress(R.id.checkbox_sync_certificate, false);
		// Advance to WiFi hotspot selection
		view.selectPage(4);
		updateNavigateButtons();
	}
	
	private void syncHotspotPassword() {
		getActivity().startService(SetupWizardService.createServiceIntent(getActivity(), SetupWizardService.updateHotspotPasswordAction));
	}
	
	private void postPasswordStore() {
		// The hotspot table sync uses PASSWORD_SYNC, so its completion leads to postPasswordSync.
		forceSync(Contract.Hotspot.tableName, PASSWORD_SYNC);
	}
	
	private void postPasswordSync() {
		// Kick off sync
		forceSync(null, null);
		// Show sharing
		Hotspot hotspot = service.getHotspot();
		MivaTroApplication app = (MivaTroApplication) getActivity().getApplication();
		Intent intent = app.createShareHotspotIntent(hotspot.getName());
		startActivity(Intent.createChooser(intent, getString(R.string.share_send_to, hotspot.getName())));
		// Complete wizard
		finish();
	}
	
}
