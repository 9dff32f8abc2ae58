/*
 * Hosts the app's main screen as two action-bar tabs, hotspots and following, and hands lifecycle,
 * menu and tab-selection events to a MainPresenter that it also serves as the View for. The
 * presenter is built in the constructor, so it exists before any lifecycle callback forwards to
 * it. The options menu is kept in a field when it is created, and the presenter is only told about
 * it afterwards, because the visibility setters look items up in that stored menu. Progress,
 * errors and tab selection are shown on the presenter's request.
 */
package com.mivatro.mobile;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Window;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.mivatro.mobile.MainPresenter.View;
import com.mivatro.mobile.common.AbstractTabPagerActivity;
import com.mivatro.mobile.common.AbstractTabPagerActivity.LazyPagerAdapter.LazyTabInitializer;
import com.mivatro.mobile.fragment.FollowingFragment;
import com.mivatro.mobile.fragment.FollowingFragment.OnFollowingFragmentInteractionListener;
import com.mivatro.mobile.fragment.HotspotsFragment;
import com.mivatro.mobile.fragment.HotspotsFragment.OnHotspotsFragmentInteractionListener;

public class MainActivity extends AbstractTabPagerActivity implements
		OnHotspotsFragmentInteractionListener,
		OnFollowingFragmentInteractionListener, View {
	/**
	 * Tab factories in the same order as the tabs added in onCreate, so index 0 is hotspots and
	 * index 1 is following. Each initializer builds a new fragment every time it is called.
	 */
	private static LazyTabInitializer pages[] = { 
		new LazyTabInitializer() {
			@Override
			public Fragment createFragment() {
				return new HotspotsFragment();
			}
		},
		new LazyTabInitializer() {
			@Override
			public Fragment createFragment() {
				return new FollowingFragment();
			}
		}};

	private MainPresenter presenter;

	/**
	 * Set in onCreateOptionsMenu; the setDebugActionsVisible and setFeedbackActionsVisible methods
	 * depend on it.
	 */
	private Menu menu;

	/**
	 * With showFollow set, the extra key is Extra.main_tab.toString(), which is
	 * "com.mivatro.mobile.main_tab", and the value is "follow". Otherwise the intent carries no
	 * tab extra at all.
	 */
	public static Intent createIntent(Context context, boolean showFollow) {
		Intent intent = new Intent(context, MainActivity.class);
		if (showFollow)
			intent.putExtra(MivaTroApplication.Extra.main_tab.toString(), "follow");
		return intent;
		
	}
	
	public MainActivity() {
		presenter = new MainPresenter(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, or the indeterminate
		// progress spinner used by setInProgress is not available.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_main);
		ActionBar bar = getSupportActionBar();
		bar.setHomeButtonEnabled(false);

		// The tabs are added in the same order as the pages array, so each tab's navigation index
		// matches its fragment's index.
		ActionBar.TabListener listener = setupTabPager(pages);
		bar.addTab(bar.newTab().setText(getString(R.string.tab_hotspots))
				.setTabListener(listener));
		bar.addTab(bar.newTab().setText(getString(R.string.tab_follow))
				.setTabListener(listener));
		// Runs last, so the tabs already exist when the presenter restores or selects one.
		presenter.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	    EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	public void setInProgress(boolean working) {
		setProgressBarIndeterminateVisibility(working);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		presenter.onPause();
	}

	@Override
	public int getSelectedTab() {
		return getSupportActionBar().getSelectedNavigationIndex();
	}
	
	@Override
	public void setSelectedTab(int position) {
		getSupportActionBar().setSelectedNavigationItem(position);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent, so later getIntent calls return the newest intent and not
		// the one that first launched the activity.
		setIntent(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		presenter.onResume();
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		// The menu is inflated before the presenter is notified, because the presenter may toggle
		// items by id through the View setters.
		getSupportMenuInflater().inflate(R.menu.main, menu);
		presenter.onCreateOptionsMenu();
		return true;
	}
	
	@Override
	public void showSyncError() {
		// The sync_error text is passed as the format argument of the generic something_went_wrong
		// message.
		Toast.makeText(this, getString(R.string.something_went_wrong, getString(R.string.sync_error)), Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void setDebugActionsVisible(boolean visible) {
		// findItem looks in the inflated R.menu.main, so these ids must exist in that menu
		// resource.
		MenuItem possibleSync = menu.findItem(R.id.action_sync);
		possibleSync.setEnabled(visible);
		possibleSync.setVisible(visible);
		MenuItem possibleReset = menu.findItem(R.id.action_resetdb);
		possibleReset.setEnabled(visible);
		possibleReset.setVisible(visible);
	}
	
	@Override
	public void setFeedbackActionsVisible(boolean visible) {
		MenuItem possibleFeedback = menu.findItem(R.id.action_feedback);
		possibleFeedback.setEnabled(visible);
		possibleFeedback.setVisible(visible);
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_settings:
			presenter.onSettingsAction();
			break;
		
		case R.id.action_feedback:
			presenter.onFeedbackAction();
			break;
			
		case R.id.action_sync:
			presenter.onSyncAction();
			break;
			
		case R.id.action_resetdb:
			// Resetting the database needs a confirmation; only the OK button reaches the
			// presenter, and Cancel just dismisses the dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.confirm_reset_db));
			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					presenter.onResetDbAction();
				}
			});
			builder.setNegativeButton(R.string.button_cancel, null);
			builder.show();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		// Reached only for the ids handled above, to report the item as consumed; unknown ids go
		// to the superclass instead.
		return true;
	}

	@Override
	public void onHotspotFragmentInteraction(Uri uri) {
	}

	@Override
	public void onFollowingFragmentInteraction(Uri uri) {
	}
}
