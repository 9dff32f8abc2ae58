package com.mivatro.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.mivatro.apiserver.ApiServer;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command (mvn -Pstart test): starts the API server stand-in on 127.0.0.1 and
 * points the app at it, starts the app in its host, Robolectric, on a device with a Google account
 * that the app uses (named Test User on the server), and prints what the main screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Host.reset();
        ApiServer server = ApiServer.start();
        System.setProperty("mivatro.interface.endpoint", server.getEndpoint());
        String account = System.getProperty("mivatro.account", "user@example.com");
        // The name that the server has from the account's Google profile.
        server.putProfile(account, "Test", "User");
        Host.addGoogleAccount(account);
        // The device's radio: no networks in range yet (Robolectric would answer null).
        WifiManager wifi = (WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(new ArrayList<ScanResult>());
        Host.app().getPreferences().edit()
                .putString(SettingsActivity.PreferenceKey.pref_google_account.name(), account).commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.run();
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        System.out.println("== " + activity.getTitle() + " (account " + account + ", API " + server.getEndpoint() + ")");
        ActionBar bar = activity.getSupportActionBar();
        for (int i = 0; i < bar.getTabCount(); i++) {
            System.out.println((i == bar.getSelectedNavigationIndex() ? "[*] " : "[ ] ") + bar.getTabAt(i).getText());
        }
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        if (list != null) {
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("  - " + texts(list.getChildAt(i)));
            }
            View empty = list.getEmptyView();
            if (list.getChildCount() == 0 && empty instanceof TextView) {
                System.out.println("  " + ((TextView) empty).getText());
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()));
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            System.out.println("opened: " + next);
        }
        server.stop();
    }

    private static String texts(View view) {
        StringBuilder b = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            b.append(((TextView) view).getText()).append(' ');
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                b.append(texts(group.getChildAt(i)));
            }
        }
        return b.toString().trim();
    }
}
