/*
 * Shows the followers of one hotspot whose share is still undecided, and lets the user accept or
 * block them. It reuses SharedWithFragment's list and loader and supplies two things: a query for
 * shares with a null or unshared share_state, and a contextual menu. That menu's accept and block
 * items pass the selected ids to updateShares with shared or blocked.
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

public class PendingSharedWithFragment extends SharedWithFragment {
    public static SharedWithFragment newInstance(int loaderId) {
        // Stores only the loader id, so the hotspot id has to be set separately before loading.
        return setFragmentArgs(loaderId, new PendingSharedWithFragment());
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Inflate the menu for the CAB
        MenuInflater inflater = getSherlockActivity().getSupportMenuInflater();
        inflater.inflate(R.menu.shared_with_pending, menu);
        return true;
    }

    @Override
    protected void onActionItemClicked(final long[] itemIds, final MenuItem item) {
        final Share.ShareState newState;
        switch (item.getItemId()) {
        case R.id.action_accept:
            MivaTroApplication.trackUiActionButtonPress(getActivity(),
                    MivaTroApplication.Track.approve_follower);
            newState = Share.ShareState.shared;
            updateShares(itemIds, newState);
            break;
        case R.id.action_block:
            MivaTroApplication.trackUiActionButtonPress(getActivity(),
                    MivaTroApplication.Track.block_follower);
            newState = Share.ShareState.blocked;
            updateShares(itemIds, newState);
            break;
        default:
            break;
        }
    }

    @Override
    protected CursorLoader createCursorLoader(long hotspotId) {
        // Selects shares whose share_state is null or unshared, sorted by getSortSql, so shares
        // already marked shared or blocked are not listed.
        return new QueryBuilder(
                Contract.Follower.contentUri(hotspotId),
                viewProjection)
                .whereIsNull(Contract.Share.Column.share_state)
                .or(Contract.Share.Column.share_state, Share.ShareState.unshared.name())
                .order(getSortSql())
                .createLoader(getActivity());
    }
}
