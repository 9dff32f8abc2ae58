/*
 * Shows the followers of one hotspot, limited to shares whose state is shared, using the
 * SharedWithFragment list. Its action mode offers only block, which sets the checked shares to
 * blocked through updateShares.
 */
package com.mivatro.mobile.fragment;

import android.support.v4.content.CursorLoader;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.mivatro.mobile.MivaTroApplication;
import com.mivatro.mobile.R;
import com.mivatro.mobile.model.Share;
import com.mivatro.mobile.provider.Contract;
import com.mivatro.mobile.provider.QueryBuilder;

public class FriendsSharedWithFragment extends SharedWithFragment {
	public static SharedWithFragment newInstance(int loaderId) {
		return setFragmentArgs(loaderId, new FriendsSharedWithFragment());
	}
	
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		getSherlockActivity().getSupportMenuInflater().inflate(R.menu.shared_with_shared, menu);
		return true;
	}

	@Override
	protected void onActionItemClicked(long[] itemIds, MenuItem item) {
		switch (item.getItemId()) {
		// Only block is handled; any other item does nothing here.
		case R.id.action_block:
			MivaTroApplication.trackUiActionButtonPress(getActivity(),
					MivaTroApplication.Track.block_follower);
			updateShares(itemIds, Share.ShareState.blocked);
			break;
		}
	}

	@Override
	protected CursorLoader createCursorLoader(long hotspotId) {
		// Queries the followers of hotspotId, keeps rows with share_state shared and sorts them by
		// getSortSql.
		return new QueryBuilder(Contract.Follower.contentUri(hotspotId), viewProjection)
		.where(Contract.Share.Column.share_state, Share.ShareState.shared.name())
		.order(getSortSql())
		.createLoader(getActivity());
	}
}
