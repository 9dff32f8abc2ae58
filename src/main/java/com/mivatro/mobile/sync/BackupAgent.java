/*
 * Registers Android backup helpers for the app's shared preferences and, when opted in, the
 * private key file, and runs backup and restore while holding a shared lock. In onCreate the key
 * file helper is added only if the pref_certificate_backup setting is true (default false). In
 * onRestore it is added no matter what.
 */
package com.mivatro.mobile.sync;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;

import com.mivatro.mobile.MivaTroApplication;
import com.mivatro.mobile.SettingsActivity;
import com.mivatro.mobile.auth.RSAUtils;

import java.io.IOException;

public class BackupAgent extends BackupAgentHelper {

	/**
	 * Static and public, so any code that synchronizes on it cannot read or write files while a
	 * backup or restore runs.
	 */
	public static final Object fileLock = new Object();
	
	public enum BackupKey {
		preferences, certificate
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The preferences helper is registered on every creation, whatever the key backup setting.
		addHelper(BackupKey.preferences.name(), new SharedPreferencesBackupHelper(this, MivaTroApplication.mivaTroPrefeneces));
		MivaTroApplication app = (MivaTroApplication) getBaseContext().getApplicationContext();
		SharedPreferences preferences = app.getPreferences();
		// Don't back up if key backups are disabled
		if(preferences.getBoolean(SettingsActivity.PreferenceKey.pref_certificate_backup.name(), false)) {
			addHelper(BackupAgent.BackupKey.certificate.name(), new FileBackupHelper(this, RSAUtils.getPrivateKeyFile(this).getName()));
		}
	}

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
		synchronized(BackupAgent.fileLock) {
			super.onBackup(oldState, data, newState);
		}
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
		// A new install has no opt-in preference yet, so the key file is restored whenever the backup holds it.
		addHelper(BackupKey.certificate.name(), new FileBackupHelper(this, RSAUtils.getPrivateKeyFile(this).getName()));
		synchronized(BackupAgent.fileLock) {
			super.onRestore(data, appVersionCode, newState);
		}
	}

}
