/*
 * Shows a hotspot that another user shared, reached through an NFC beam or a view link, and lets
 * the viewer follow or unfollow it. On resume the intent's URI is split into an owner id and a
 * hotspot name. A malformed link goes to the main screen, a link to the local user's own hotspot
 * goes to the edit screen, and any other link is loaded here. Hotspot fields carried in the URI's
 * query are first written to the local provider as a cached hotspot, together with an owner row
 * named from string resources. The follow loader is then restarted, and its result fills the
 * hotspot, owner, share and following fields and refreshes the view.
 */
package com.mivatro.mobile;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;

import com.mivatro.mobile.MivaTroApplication.Track;
import com.mivatro.mobile.background.FollowSyncLoaderCallbacks;
import com.mivatro.mobile.model.Hotspot;
import com.mivatro.mobile.model.Share;
import com.mivatro.mobile.model.User;
import com.mivatro.mobile.nfc.NfcUtils;
import com.mivatro.mobile.provider.AbstractContentProvider;
import com.mivatro.mobile.provider.Contract;
import com.mivatro.mobile.provider.Contract.Hotspot.Column;
import com.mivatro.mobile.provider.HotspotUtils;
import com.mivatro.mobile.provider.QueryBuilder;
import com.mivatro.mobile.provider.ShareUtils;
import com.mivatro.mobile.provider.UserUtils;

import java.util.List;

public class ViewHotspotPresenter extends AbstractMivaTroActivityPresenter<ViewHotspotPresenter.View> {
    public static final String TAG = ViewHotspotPresenter.class.getName();

    /**
     * The follow button's enabled state is driven from here: the presenter turns it on only in
     * updateDisplay and turns it off on resume and while a follow change is being written.
     */
    public interface View extends AbstractMivaTroActivityPresenter.View {
        public LoaderManager getSupportLoaderManager();
        public void setFollowButtonEnabled(boolean enabled);
        public void setHotspotUrl(Long userId,String hotspotName);
        public void setUser(User user);
        public void setFollowState(boolean following);
        public void startProgress();
        public void stopProgress();
    }

    /**
     * The owner id and hotspot name come from the URI path; hotspot may first hold the beamed copy
     * and is later replaced by the loader's row.
     */
    private Long userId;
    private String hotspotName;
    private User owner;
    private Hotspot hotspot;
    private Share share;
    private boolean following;

    protected ViewHotspotPresenter(View view) {
        super(view);
    }

    @Override
    public void onResume() {
        MivaTroApplication.checkPlayServices(view.getActivity());
        getMivaTroApplication().checkAccountSetup(view.getActivity());
        // The button stays off until a load completes, so a click can never act on a hotspot that
        // is not yet loaded.
        view.setFollowButtonEnabled(false);
        final Intent intent = view.getIntent();
        Uri uri = intent.getData();
        switch (intent.getAction()) {
            // No break here: an NFC intent swaps in the URI parsed from the beamed message, then
            // runs the same handling as a view link.
            case NfcAdapter.ACTION_NDEF_DISCOVERED:
                MivaTroApplication.trackNfcBeam(getActivity(), Track.view_hotspot);
                uri = NfcUtils.parseUri(intent);
            case Intent.ACTION_VIEW:
                // A non-null intent means the link belongs elsewhere and this screen closes; null
                // means the fields were set and the hotspot loads here.
                final Intent nextIntent = onIntentUri(uri);
                if (nextIntent != null) {
                    startActivity(nextIntent);
                    finish();
                } else {
                    load();
                }
                break;
            default:
                startActivity(MainActivity.createIntent(view.getActivity(),false));
                finish();
                break;
        }
    }

    @Override
    public void onPause() {
        // Clearing these makes every resume re-parse the intent and reload; following is left
        // alone and is rewritten by the next read.
        this.hotspot = null;
        this.hotspotName = null;
        this.userId = null;
        this.owner = null;
        this.share = null;
    }

    public void followButtonClicked() {
        // The event is tracked with the button's current meaning, then the opposite state is
        // requested.
        MivaTroApplication.trackUiActionButtonPress(getActivity(), following ? Track.unfollow_button : Track.follow_button);
        updateFollowState(!following);
    }

    private void updateFollowState(final boolean following) {
        view.setFollowButtonEnabled(false);
        // Taken now: onPause clears the field, and the task may run after the user has left.
        final Hotspot hotspot = this.hotspot;
        new ViewExceptionTask<Long, Integer, Void>("updateFollowState") {
            @Override
            protected Void run(Long... params) throws Exception {
                final ContentProviderClient client = view.getContext().getContentResolver().acquireContentProviderClient(Contract.authority);
                try {
                    // Unfollowing is stored as the ignored state rather than as an absence of
                    // state.
                    final Share.FollowState followState = following ? Share.FollowState.followed : Share.FollowState.ignored;
                    final ContentValues stateValues = new ContentValues();
                    // A hotspot holding both a cached and a shared key also marks the share as
                    // shared and stores that shared key.
                    if (hotspot.getCachedKey() != null && hotspot.getSharedKey() != null) {
                        stateValues.put(Contract.Share.Column.share_state.name(),Share.ShareState.shared.name());
                        stateValues.put(Contract.Share.Column.shared_key.name(), hotspot.getSharedKey());
                    }
                    // Only following sets wifi_state to create; unfollowing leaves it as it was.
                    if (Share.FollowState.followed == followState) {
                        stateValues.put(Contract.Hotspot.Column.wifi_state.name(), Contract.SyncState.create.name());
                    }
                    stateValues.put(Contract.Share.Column.follow_state.name(),followState.name());
                    client.update(Contract.Follow.itemUri(hotspot.getId().intValue()), stateValues, null, null);
                } finally {
                    client.release();
                }
                return null;
            }
            @Override
            protected void onSuccess(Void result) {}
        }.execute(hotspot.getHotspotId(), 0l);
    }

    /**
     * Expects exactly two path segments, a numeric user id and then a hotspot name; for example
     * /42/Home gives userId 42 and hotspotName "Home", while /abc/Home or /42 falls back to the
     * main screen.
     */
    private Intent onIntentUri(final Uri uri) {
        List<String> segments = uri.getPathSegments();
        final Intent intent;
        if (2 != segments.size() || !TextUtils.isDigitsOnly(segments.get(0))) {
            intent = MainActivity.createIntent(view.getActivity(),false);
        } else {
            userId = Long.valueOf(segments.get(0));
            hotspotName = segments.get(1);
            if (getMivaTroApplication().getLocalUserId() == userId) {
                intent = EditHotspotActivity.createIntent(view.getActivity(), hotspotName);
            } else {
                // The result is null when the query does not carry the hotspot fields, and load
                // then reads only what the provider already has.
                hotspot = getBumpHotspot(uri);
                view.setHotspotUrl(userId, hotspotName);
                intent = null;
            }
        }
        return intent;
    }

    private Hotspot getBumpHotspot(Uri uri) {
        final Hotspot hotspot;
        // Both fields go through Long.parseLong, which throws on null, so the hotspot is built
        // only when both are present; the other fields may be absent, and hidden then parses as
        // false.
        if (uri.getQueryParameter(Column.hotspot_id.name()) == null || uri.getQueryParameter(Column.last_updated.name()) == null) {
            hotspot = null;
        } else {
            hotspot = new Hotspot();
            // Starts at the first column and falls through, reading every field from the query
            switch (Column._id) {
                case _id: case bssid:
                    hotspot.setBssid(uri.getQueryParameter(Column.bssid.name()));
                case cached_key:
                    hotspot.setCachedKey(NfcUtils.decodeCachedKey(uri.getQueryParameter(Column.cached_key.name())));
                case hidden:
                    hotspot.setHidden(Boolean.parseBoolean(uri.getQueryParameter(Column.hidden.name())));
                case hotspot_id:
                    hotspot.setHotspotId(Long.parseLong(uri.getQueryParameter(Column.hotspot_id.name())));
                case last_updated:
                    hotspot.setLastUpdated(Long.parseLong(uri.getQueryParameter(Column.last_updated.name())));
                case name:
                    // The name and owner id come from the URI path, not from the query.
                    hotspot.setName(hotspotName);
                case shared_key:
                    hotspot.setSharedKey(uri.getQueryParameter(Column.shared_key.name()));
                case user_id:
                    hotspot.setUserId(userId);
                    break;
                case wifi_state: case sync_state:
                    break;
                default:
                    return hotspot;
            }
            // The beamed hotspot is marked cached before it is written locally.
            hotspot.setSyncState(Contract.SyncState.cached);
        }
        return hotspot;
    }

    /**
     * A beamed hotspot is written to the local provider before the loader restarts, so the follow
     * query can find it; otherwise the loader restarts at once.
     */
    private void load() {
        view.startProgress();
        if (hotspot != null) {
            new ViewExceptionTask<Object, Integer, Void>("load") {
                @Override
                protected Void run(Object... params) throws Exception {
                    final ContentProviderClient client = view.getContext().getContentResolver().acquireContentProviderClient(Contract.authorityLocal);
                    try {
                        //TODO batch
                        final ContentValues hostspotValues = HotspotUtils.toContentValues(hotspot);
                        // The row is keyed by the server hotspot id, whereas updateFollowState
                        // addresses the follow row by the local id.
                        client.insert(Contract.Hotspot.itemUri(hotspot.getHotspotId()).buildUpon().appendQueryParameter(AbstractContentProvider.updateFlag,"true").appendQueryParameter(AbstractContentProvider.replaceFlag,"true").build(), hostspotValues);
                        final ContentValues nfcUserValues = new ContentValues();
                        nfcUserValues.put(Contract.User.Column.first_name.name(), getString(R.string.android));
                        nfcUserValues.put(Contract.User.Column.last_name.name(), getString(R.string.nfc_beam));
                        nfcUserValues.put(Contract.User.Column.sync_state.name(), Contract.SyncState.cached.name());
                        // A failure to insert the owner row is swallowed, so the hotspot write
                        // still counts as a success and the loader still restarts.
                        try {
                            client.insert(Contract.User.itemUri(hotspot.getUserId()), nfcUserValues);
                        } catch(Exception e) {
                            // ignore
                        }
                    } finally {
                        client.release();
                    }
                    return null;
                }
                @Override
                protected void onSuccess(Void result) {
                    // Restarting only after the write lets the query see the rows just inserted.
                    getSupportLoaderManager().restartLoader(0, null, hotspotCallbacks);
                }
            }.execute();
        } else {
            getSupportLoaderManager().restartLoader(0, null, hotspotCallbacks);
        }
    }

    private LoaderManager getSupportLoaderManager() {
        return view.getSupportLoaderManager();
    }

    private void updateDisplay() {
        view.setHotspotUrl(userId, hotspotName);
        view.setUser(owner);
        view.setFollowButtonEnabled(true);
        view.setFollowState(following);
    }

    /**
     * Loader 0 queries the follow item for the current owner id and hotspot name, and the same
     * cursor is mapped separately into a hotspot, a user and a share.
     */
    private LoaderManager.LoaderCallbacks<Cursor> hotspotCallbacks = new FollowSyncLoaderCallbacks() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new QueryBuilder(Contract.Follow.itemUri(userId, hotspotName)).createLoader(view.getContext());
        }

        @Override
        protected void onReadComplete(Loader<Cursor> loader, Cursor data) {
            hotspot = HotspotUtils.fromCursor(HotspotUtils.createFollowMappingCursor(data));
            owner = UserUtils.fromCursor(UserUtils.createFollowMappingCursor(data));
            share = ShareUtils.fromCursor(ShareUtils.createFollowMappingCursor(data));
            // Following is true only when the share's state is exactly "followed"; ignored or any
            // other value reads as not following.
            following = Share.FollowState.followed.name().equals(share.getFollowState());
            // Progress stops only on a successful read; the exception path below logs and reports
            // without calling stopProgress.
            view.stopProgress();
            updateDisplay();
        }

        @Override
        protected void onException(Loader<Cursor> loader, Exception e, Contract.SyncState state) {
            Log.e(TAG, "hotspot callback exception", e);
            MivaTroApplication.somethingWentWrong(view.getActivity(), "hotspot FollowSyncLoaderCallback", e);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Clearing these drops the references to rows taken from the cursor that is being
            // reset.
            hotspot = null;
            owner = null;
            share = null;
        }
    };

    /**
     * Maps a negative id to null and returns any other value unchanged; a null argument throws on
     * unboxing.
     */
    private static Long nullIfNegative(Long l) {
        return l < 0 ? null : l;
    }
}
