package com.mivatro.mobile.sync;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.mivatro.mobile.MivaTroApplication;

/**
 * Wakeful receiver: the services it starts run while it holds a wake lock. The last connection
 * attempt is kept in a static field, so it survives between broadcasts only while the process
 * lives.
 */
public class WifiStateBroadcastReceiver extends WakefulBroadcastReceiver {

	// Last wifi connection attempt.  
	private static LastConnection lastConnection;
	
	/*
	 * Handles supplicant, network and wifi state changes.
	 * Clears the hotspots notification if the user turns wifi off.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		Intent nextIntent = null;

		switch(action) {

			case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION:
				SupplicantState newState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
				// The default of -1 means an intent without an error extra never counts as an
				// authentication failure.
				int error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
				
				/* 
				 * Error 1 is an authentication failure. 
				 */
				if(SupplicantState.ASSOCIATING == newState) {
					
					/* Keep track of any time we try to connect to a wifi spot. */
					updateLastConnection(context);

				} else if(WifiManager.ERROR_AUTHENTICATING == error) {
					
					/* If no connection attempt was recorded, take the values from the current connection info. */
					if(lastConnection == null) {
						// An authentication failure can arrive with no ASSOCIATING recorded in
						// this process, so the current connection info is used instead.
						updateLastConnection(context);
					}

					nextIntent = new Intent(context, WifiErrorIntentService.class);
					// Values come from the recorded attempt, not from the connection info at the
					// time of failure.
					nextIntent.putExtra(MivaTroApplication.Extra.network_id.toString(), lastConnection.networkId);
					nextIntent.putExtra(MivaTroApplication.Extra.bssid.toString(), lastConnection.bssid);
					nextIntent.putExtra(MivaTroApplication.Extra.hotspot_name.toString(), lastConnection.name);
					startWakefulService(context, nextIntent);	
					
					// Cleared after reporting, so a later failure with no new ASSOCIATING reads
					// the current connection info again.
					lastConnection = null;
				}
				
				break;

			case WifiManager.NETWORK_STATE_CHANGED_ACTION:

				/*
				 * Only handle changes of wifi networks. */ 
				NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if(netInfo == null || ConnectivityManager.TYPE_WIFI != netInfo.getType()) {
					break;
				}

				Intent wifiScanServiceIntent = new Intent(context, WifiScanService.class);

				if(netInfo.isConnected()) {
					
					// We were connected. Stop the scan service.
					nextIntent = new Intent(context, WifiConnectedIntentService.class);
					startWakefulService(context, nextIntent);
					context.stopService(wifiScanServiceIntent);

				} else if(netInfo.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED) {
					
					// We were disconnected. Start up the scan service.
					context.startService(wifiScanServiceIntent);
				} 

				break;
				
			case WifiManager.WIFI_STATE_CHANGED_ACTION:

				// The default WIFI_STATE_UNKNOWN keeps a missing extra from matching DISABLED.
				int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
				
				if(WifiManager.WIFI_STATE_DISABLED == wifiState) {
					/* We were turned off. Clear any pending "Hello Wifi Hotspots Available" notifications. */
					MivaTroApplication app = (MivaTroApplication) context.getApplicationContext();
					app.clearNotification(MivaTroApplication.NotificationType.hotspots_available);
				}

				break;
		}
	}


	/**
	 * Replaces any earlier record with the SSID, network id and BSSID from the current WifiInfo.
	 */
	private static void updateLastConnection(Context context) {
		/*
		 * Keep track of the name, network id and bssid of the current connection.
		 */
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wi = wm.getConnectionInfo();
		
		lastConnection = new LastConnection();
		lastConnection.name = wi.getSSID();
		lastConnection.networkId = wi.getNetworkId();
		lastConnection.bssid = wi.getBSSID();
	}
	
	private static class LastConnection{
		public String name;
		public int networkId;
		public String bssid;
	}
}
