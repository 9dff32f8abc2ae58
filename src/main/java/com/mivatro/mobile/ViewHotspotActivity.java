/*
 * Shows one shared hotspot and its owner and lets the user follow or unfollow it. The activity is
 * a thin View for ViewHotspotPresenter: lifecycle calls and follow-button clicks go to the
 * presenter, which calls back into the setters to fill in the URL, name, owner fragment, follow
 * label and progress indicator. Analytics tracking starts in onStart and stops in onStop.
 */
package com.mivatro.mobile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.mivatro.mobile.common.AbstractMivaTroActivity;
import com.mivatro.mobile.fragment.UserInfoFragment;
import com.mivatro.mobile.model.User;

public class ViewHotspotActivity extends AbstractMivaTroActivity implements
        ViewHotspotPresenter.View {

    /**
     * Created by the field initialiser, so it already exists when onCreate forwards to it.
     */
    private ViewHotspotPresenter presenter = new ViewHotspotPresenter(this);

    /**
     * Builds a VIEW intent whose data URI is the share_hotspot_url template formatted with the
     * user id and name; e.g. userId 42 and name "cafe" fill that template, and the name is also
     * passed as an extra.
     */
    public static Intent createIntent(Context context, long userId, String name) {
        final Intent intent = new Intent(context, ViewHotspotActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(context.getString(R.string.share_hotspot_url,
                userId, name)));
        intent.putExtra(MivaTroApplication.Extra.hotspot_name.toString(), name);
        
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, since Android rejects window feature requests after
        // content is set.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.activity_view_hotspot);

        // Show the Up button in the action bar.
        setupActionBar();
        final Button followButton = getFollowButton();
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.followButtonClicked();
            }
        });

        // Called after the layout and click listener are in place, so the presenter can update
        // views right away.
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
    public void setFollowButtonEnabled(boolean enabled) {
        getFollowButton().setEnabled(enabled);
    }

    @Override
    public void setFollowState(boolean following) {
        final Button followButton = getFollowButton();
        // true shows the unfollow label, false shows the follow label.
        followButton.setText(getString(following ? R.string.button_unfollow
                : R.string.button_follow));

    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that getIntent() returns the newest link in the following
        // onResume.
        setIntent(intent);
    }

    @Override
    public void startProgress() {
        setProgressBarIndeterminateVisibility(true);
    }

    @Override
    public void stopProgress() {
        setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void setHotspotUrl(Long userId, String hotspotName) {
        // Shows the same share URL that createIntent builds from the user id and name.
        TextView urlView = (TextView) findViewById(R.id.hotspot_url);
        urlView.setText(getString(R.string.share_hotspot_url, userId,
                hotspotName));
        
        TextView nameView = (TextView) findViewById(R.id.hotspot_name);
        nameView.setText(hotspotName);
    }

    @Override
    public void setUser(User owner) {
        // Owner details go to the UserInfoFragment placed in the layout under R.id.fragment1.
        final UserInfoFragment userInfoFragment = (UserInfoFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment1);
        userInfoFragment.setUser(owner);
    }

    /**
     * Set up the support action bar.
     */
    private void setupActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private Button getFollowButton() {
        return (Button) findViewById(R.id.button_follow);
    }
}
