/*
 * Hosts the screen for editing one hotspot and acts as the EditHotspotPresenter's view. onCreate
 * builds three tabs (friends, pending, blocked) and then hands control to the presenter. The
 * presenter starts its work from onResumeFragments, and from onCreateOptionsMenu once the menu
 * exists. The presenter calls back into this activity to set the title, toggle progress, pass the
 * hotspot id, attach the share intent and open the password dialog. The unshare and delete menu
 * actions first ask for confirmation and only then call the presenter. The menu and share provider
 * are captured when the menu is inflated, so the methods that use them check them for null.
 */
package com.mivatro.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.google.analytics.tracking.android.EasyTracker;
import com.mivatro.mobile.common.AbstractTabPagerActivity;
import com.mivatro.mobile.fragment.BlockedSharedWithFragment;
import com.mivatro.mobile.fragment.FriendsSharedWithFragment;
import com.mivatro.mobile.fragment.PendingSharedWithFragment;
import com.mivatro.mobile.fragment.SharedWithFragment;
import com.mivatro.mobile.fragment.TogglePasswordText;

import java.util.List;

public class EditHotspotActivity extends AbstractTabPagerActivity implements EditHotspotPresenter.View,
        SharedWithFragment.OnSharedWithFragmentInteractionListener {

    /**
     * The presenter is built with this activity as its view before onCreate runs; each lifecycle
     * callback below forwards to it.
     */
    private EditHotspotPresenter presenter = new EditHotspotPresenter(EditHotspotActivity.this);

    /**
     * Set by setHotspotName and used to format the unshare and delete confirmation messages; null
     * until the presenter's onResume has run.
     */
    private String hotspotName;

    /**
     * Null until onCreateOptionsMenu, so setProgressing skips the menu before then.
     */
    private Menu menu;

    /**
     * Null until the menu is inflated; isShareable and setShareIntent both depend on it.
     */
    private ShareActionProvider shareActionProvider;

    /**
     * Null until the hotspot has loaded. Tabs that the pager creates later get it in
     * onAttachFragment.
     */
    private Long hotspotId;

    /**
     * Java picks this overload when the second argument is a long, and the int overload for an
     * int. Passing a local id as a long would therefore land in hotspot_id. The presenter's loader
     * tries hotspot_local_id first, then hotspot_id, then the name.
     */
    public static Intent createIntent(Context context, long hotspotId, String name, boolean showPending) {
        Intent intent = createIntent(context, name);
        intent.putExtra(MivaTroApplication.Extra.hotspot_id.toString(), hotspotId);
        intent.putExtra(MivaTroApplication.Extra.hotspot_name.toString(), name);
        if (showPending) {
            // Read once by the presenter to select the pending tab (index 1), then removed from
            // the intent.
            intent.putExtra(MivaTroApplication.Extra.show_pending.toString(), true);
        }
        return intent;
    }

    /**
     * The password extra makes the presenter open the password dialog on its next resume, unless
     * show_pending is also set.
     */
    public static Intent createIntent(Context context, int localId, String name, boolean promptSetPassword) {
        Intent intent = createIntent(context, name);
        intent.putExtra(MivaTroApplication.Extra.hotspot_local_id.toString(), localId);
        intent.putExtra(MivaTroApplication.Extra.hotspot_name.toString(), name);
        if (promptSetPassword) {
            intent.putExtra(MivaTroApplication.Extra.password.toString(), true);
        }
        return intent;
    }

    /**
     * The name extra is used for the title and as the loader's last lookup key when neither id
     * extra is present.
     */
    public static Intent createIntent(Context context, String name) {
        Intent intent = new Intent(context, EditHotspotActivity.class);
        intent.setAction(Intent.ACTION_EDIT);
        intent.putExtra(MivaTroApplication.Extra.hotspot_name.toString(), name);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws; this enables
        // the spinner that setProgressing toggles.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_edit_hotspot);
        setupActionBar();
        ActionBar bar = getSupportActionBar();
        // The initializers are listed in tab order, so position 1 is the pending list that
        // setSelectedTab(1) selects. Each fragment is built only when createFragment is called.
        ActionBar.TabListener tabListener = setupTabPager(new AbstractTabPagerActivity.LazyPagerAdapter.LazyTabInitializer[] {
            new AbstractTabPagerActivity.LazyPagerAdapter.LazyTabInitializer() {
                @Override
                public Fragment createFragment() {
                    return FriendsSharedWithFragment.newInstance(1);
                }
            }, new AbstractTabPagerActivity.LazyPagerAdapter.LazyTabInitializer() {
                @Override
                public Fragment createFragment() {
                    return PendingSharedWithFragment.newInstance(2);
                }
            }, new AbstractTabPagerActivity.LazyPagerAdapter.LazyTabInitializer() {
                @Override
                public Fragment createFragment() {
                    return BlockedSharedWithFragment.newInstance(3);
                }
            }
        });
        // Tabs are added in the same order as the initializers so each tab shows its matching
        // fragment.
        bar.addTab(bar.newTab().setText(getString(R.string.tab_friends)).setTabListener(tabListener));
        bar.addTab(bar.newTab().setText(getString(R.string.tab_pending)).setTabListener(tabListener));
        bar.addTab(bar.newTab().setText(getString(R.string.tab_blocked)).setTabListener(tabListener));

        // Called after the layout and tabs exist, so the presenter never sees a half-built view.
        presenter.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Lets the presenter turn off NFC foreground push while the screen is not in front.
        presenter.onPause();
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
    public void setProgressing(boolean progressing) {
        setProgressBarIndeterminateVisibility(progressing);
        if (menu != null) {
            enableMenuActions(!progressing);
        }
    }

    @Override
    public void enableMenuActions(boolean enabled) {
        // Assumes menu is non-null. The presenter calls this only from onCreateOptionsMenu, after
        // the menu field has been set.
        for (int i = 0, len = menu.size(); i < len; ++i) {
            menu.getItem(i).setEnabled(enabled);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.edit_hotspot, menu);
        // The menu and share provider are stored before the presenter is notified, so its
        // callbacks can use enableMenuActions and setShareIntent.
        this.menu = menu;
        MenuItem share = menu.findItem(R.id.menu_item_share);
        shareActionProvider = (ShareActionProvider) share.getActionProvider();
        presenter.onCreateOptionsMenu();
        return true;
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // Replaces the stored intent so the presenter's next onResume reads the extras of the
        // newest request. Android calls onNewIntent before the activity resumes.
        setIntent(newIntent);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // The presenter restarts its loader here on every resume, after the fragments have
        // resumed.
        presenter.onResume();
    }

    @Override
    public void setHotspotName(String name) {
        // The name fills the title string resource and is kept for the confirmation dialogs.
        setTitle(getString(R.string.title_activity_edit_hotspot, name));
        hotspotName = name;
    }

    @Override
    public void setSelectedTab(int index) {
        getSupportActionBar().setSelectedNavigationItem(index);
    }

    /**
     * Records the button press for analytics, then opens the same dialog the presenter requests
     * when the cached key is missing or too short.
     */
    public void onSetPasswordMenuAction(MenuItem item) {
        MivaTroApplication.trackUiActionButtonPress(this, MivaTroApplication.Track.set_password);
        showPasswordInput();
    }

    @Override
    public void showPasswordInput() {
        // OK passes the typed text to the presenter. Cancel passes null, which the presenter
        // treats as a cancel: it finishes the activity if the hotspot has no cached key. The soft
        // keyboard is forced open for typing.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.action_set_password);

        LayoutInflater inflater = getLayoutInflater();
        View editPasswordView = inflater.inflate(R.layout.dialog_hotspot_password, null);
        final TogglePasswordText password = (TogglePasswordText)editPasswordView.findViewById(R.id.show_password);
        builder.setView(editPasswordView);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                presenter.onSetPasswordMenuAction(password.getPassword().getText().toString());
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                presenter.onSetPasswordMenuAction(null);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // The dialog's buttons are looked up once it is showing. OK starts disabled and is
        // re-enabled by the watcher only while the text passes isPasswordValid.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
             public void onShow(DialogInterface dialog) {
                final Button okButton = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                okButton.setEnabled(false);
                password.getPassword().addTextChangedListener(new TextWatcher() {
                     public void afterTextChanged(Editable s) {
                         // For example, "abcdefg" (7 characters) leaves OK disabled, while
                         // "abcdefgh" (8 characters) enables it.
                         okButton.setEnabled(EditHotspotPresenter.isPasswordValid(s.toString()));
                     }

                     public void  beforeTextChanged(CharSequence s, int start, int count, int after) {
                         // Ignore
                     }

                     public void  onTextChanged(CharSequence s, int start, int before, int count) {
                         // Ignore
                     }
                 } );
            }
        });
        dialog.show();
    }

    /**
     * Asks for confirmation first; only OK calls the presenter, which clears the share state of
     * every non-blocked share of this hotspot.
     */
    public void onUnshareMenuAction(MenuItem item) {
        MivaTroApplication.trackUiActionButtonPress(getActivity(), MivaTroApplication.Track.hotspot_unshare);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_confirm_unshare_hotspot);
        builder.setMessage(String.format(getString(R.string.confirm_unshare_hotspot), hotspotName));
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                presenter.onUnshareMenuAction();
            }
        });
        // With a null listener, Cancel just dismisses the dialog.
        builder.setNegativeButton(R.string.button_cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Asks for confirmation before deleting. After a successful delete, the presenter finishes
     * this activity.
     */
    public void onDeleteMenuAction(MenuItem item) {
        MivaTroApplication.trackUiActionButtonPress(getActivity(), MivaTroApplication.Track.hotspot_delete);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_confirm_delete_hotspot);
        builder.setMessage(String.format(getString(R.string.confim_delete_hotspot), hotspotName));
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                presenter.onDeleteMenuAction();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void setupActionBar() {
        final ActionBar bar = getSupportActionBar();
        // Shows the up affordance in the action bar.
        bar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onSharedWithFragmentInteraction(Uri uri) {
        // Not implemented
    }

    @Override
    public boolean isShareable() {
        // True only after the menu has been inflated.
        return shareActionProvider != null;
    }

    @Override
    public void setShareIntent(Intent intent) {
        if (shareActionProvider != null) {
            // The listener only records the share press for analytics, then the provider receives
            // the intent. Without a provider, the call does nothing.
            shareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
                @Override
                public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
                    MivaTroApplication.trackUiActionButtonPress(getActivity(), MivaTroApplication.Track.share_button);
                    return false;
                }
            });
            shareActionProvider.setShareIntent(intent);
        }
    }


    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Tabs attached after the hotspot has loaded get the id here. Tabs attached earlier get it
        // from setHotspotId.
        if (hotspotId != null && fragment instanceof SharedWithFragment) {
            ((SharedWithFragment) fragment).setHotspotId(hotspotId);
        }
    }

    /**
     * Fragments already in the fragment manager get the id and reload; the manager's list is null
     * while the pager has added none. Null entries fail instanceof and are skipped.
     */
    public void setHotspotId(long hotspotId) {
        this.hotspotId = hotspotId;
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments == null) {
            return;
        }
        for (Fragment fragment : fragments) {
            if (fragment instanceof SharedWithFragment) {
                SharedWithFragment sharedWithFragment = (SharedWithFragment)fragment;
                sharedWithFragment.setHotspotId(hotspotId);
                // Each existing tab reloads right after receiving the id, so its list reflects the
                // loaded hotspot.
                sharedWithFragment.load();
            }
        }
    }

}
