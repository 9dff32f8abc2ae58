/*
 * Lists followers under a parent id whose share is blocked and lets the user unblock the selected
 * ones. It reuses SharedWithFragment's list, selection and share-update helpers, and overrides
 * only the contextual menu, its action handling, and the query that filters by share state.
 */
package com.mivatro.mobile.fragment;

import android.support.v4.content.CursorLoader;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.mivatro.mobile.MivaTroApplication;
import com.mivatro.mobile.R;
import com.mivatro.mobile.model.Share;
import com.mivatro.mobile.provider.Contract;
import com.mivatro.mobile.provider.QueryBuilder;

/**
 * List of followers of a hotspot whose share is blocked.
 * Extends SharedWithFragment.
 * <p/>
 * Provides a listener for action item clicks.
 */
public class BlockedSharedWithFragment extends SharedWithFragment {

    /**
     * Stores loaderId in the fragment's arguments through the base class helper; the return type
     * is the base class.
     */
    public static SharedWithFragment newInstance(int loaderId) {
        return setFragmentArgs(loaderId, new BlockedSharedWithFragment());
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Inflate a menu resource providing context menu items
        MenuInflater inflater = getSherlockActivity().getSupportMenuInflater();
        // Returning true lets the contextual action mode start with the unblock menu.
        inflater.inflate(R.menu.shared_with_blocked, menu);
        return true;
    }

    @Override
    protected void onActionItemClicked(long[] itemIds, MenuItem menuItem) {
        // Only action_unblock is handled; other item ids do nothing.
        switch (menuItem.getItemId()) {
            case R.id.action_unblock:
                MivaTroApplication.trackUiActionButtonPress(getActivity(), MivaTroApplication.Track.approve_follower);
                // Logs the press as approve_follower, then sets the selected shares to shared, so
                // once re-queried they no longer match this list's blocked filter.
                updateShares(itemIds, Share.ShareState.shared);
                break;
        }
    }

    @Override
    protected CursorLoader createCursorLoader(long parentId) {
        // Selects rows whose share_state equals the enum name "blocked", from the follower URI of
        // parentId, sorted by getSortSql().
        return new QueryBuilder(Contract.Follower.contentUri(parentId), viewProjection)
                .where(Contract.Share.Column.share_state, Share.ShareState.blocked.name()).order(getSortSql())
                .createLoader(getActivity());
    }
}
