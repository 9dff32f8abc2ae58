/*
 * Shows the hotspots the user can follow as a list, read through a loader from the Follow content
 * URI with hotspot, owner and share columns, and lets the user change each row's follow state. A
 * row's own button toggles one row, and the contextual action mode applies follow, unfollow or
 * hide to all checked rows. Both paths end in the background updateFollowState, which writes
 * follow_state in one batch. The options menu flips showHidden and restarts loader 0, so
 * onCreateLoader rebuilds the query with or without ignored rows. Clicking a row opens
 * ViewHotspotActivity, using a request code that onActivityResult maps back through Requests.
 */
package com.mivatro.mobile.fragment;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.mivatro.mobile.MivaTroApplication;
import com.mivatro.mobile.R;
import com.mivatro.mobile.ViewHotspotActivity;
import com.mivatro.mobile.background.ToastExceptionTask;
import com.mivatro.mobile.model.Hotspot;
import com.mivatro.mobile.model.Share;
import com.mivatro.mobile.model.User;
import com.mivatro.mobile.provider.Contract;
import com.mivatro.mobile.provider.HotspotUtils;
import com.mivatro.mobile.provider.QueryBuilder;
import com.mivatro.mobile.provider.ShareUtils;
import com.mivatro.mobile.provider.UserUtils;

import java.util.ArrayList;

/**
 * <p>
 * A fragment representing a list of Items.
 * </p>
 * <p>
 * Activities containing this fragment MUST implement the
 * {@link OnFollowingFragmentInteractionListener} interface.
 * </p>
 */
public class FollowingFragment extends AbstractLongClickCABSherlockListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Ordinals serve as request codes, and onActivityResult turns them back with
	 * values()[requestCode]: dummy takes 0 and viewHotspot 1, so the order must stay fixed and any
	 * incoming code must be a valid ordinal.
	 */
	protected enum Requests {
		dummy, viewHotspot
	}

	/**
	 * Hotspot sync states that onCreateLoader leaves out; a row whose sync_state is null is kept
	 * even so.
	 */
	private static String[] filteredStates = new String[] {
			Contract.SyncState.read.name(),
			Contract.SyncState.reading.name(),
			Contract.SyncState.not_found.name() };

	/**
	 * Columns fetched for each row; the three mapping cursors in bindView and the follow_state
	 * lookup in updateCabMenu read them by name, and CursorAdapter needs the _id column.
	 */
	private static final String[] viewProjection = { Contract.Hotspot.Column._id.name(),
			Contract.Hotspot.Column.hotspot_id.name(),
			Contract.Hotspot.Column.name.name(),
			Contract.Hotspot.Column.user_id.name(),
			Contract.User.Column.first_name.name(),
			Contract.User.Column.last_name.name(),
			Contract.User.Column.photo_url.name(),
			Contract.User.Column.contact.name(),
			Contract.Share.Column.follow_state.name(),
			Contract.Follow.Column.share_user_id.name() };
	@SuppressWarnings("unused")
	private static final String TAG = FollowingFragment.class.getName();
	private OnFollowingFragmentInteractionListener listener;
	private CursorAdapter adapter;

	private Menu cabMenu;

	/**
	 * While false, onCreateLoader leaves out rows whose follow_state is ignored; the toggle_hidden
	 * menu item flips it.
	 */
	private boolean showHidden = false;

	public FollowingFragment() {
	}

	/**
	 * Both parameters are ignored and the argument bundle stays empty.
	 */
	public static FollowingFragment newInstance(String param1, String param2) {
		FollowingFragment fragment = new FollowingFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The flag passed to blockNotification follows visibility, and the call is skipped while
		// getMivaTroApplication returns null.
		if (getMivaTroApplication() != null) {
			getMivaTroApplication().blockNotification(
					MivaTroApplication.NotificationType.hotspots_available,
					isVisibleToUser);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For example, requestCode 1 selects viewHotspot.
		switch (Requests.values()[requestCode]) {
		case viewHotspot:
			onViewHotspotResult(resultCode, data);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_following, menu);
		// Re-inflation would lose the check mark, so it is set from showHidden each time.
		menu.findItem(R.id.action_toggle_hidden).setChecked(showHidden);
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		getSherlockActivity().getSupportMenuInflater().inflate(R.menu.main_following, menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Kept so that updateCabMenu can show or hide items again when the selection changes.
		cabMenu = menu;
		updateCabMenu();
		return true;
	}

	@Override
	protected void onClickedForActionBarSelect() {
		super.onClickedForActionBarSelect();
		updateCabMenu();
	}

	/**
	 * Sorts the checked rows into followed, ignored and null follow states and shows only the
	 * actions that would change something. Example: one followed row and one ignored row make all
	 * three actions visible, while a single ignored row shows only follow. It needs cabMenu from
	 * onPrepareActionMode.
	 */
	private void updateCabMenu() {
		int following = 0;
		int ignored = 0;
		int unset = 0;
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		for (int i = 0; i < checked.size(); i++) {
			// Unchecked positions can stay in the array with the value false, so they are skipped.
			if (checked.valueAt(i)) {
				Cursor c = (Cursor) listView.getItemAtPosition(checked.keyAt(i));
				int index = c.getColumnIndex(Contract.Share.Column.follow_state.name());
				String followState = c.getString(index);
				if (followState == null) {
					unset++;
				} else {
					// A follow state other than followed or ignored adds to no counter.
					switch (Share.FollowState.valueOf(followState)) {
					case followed:
						following++;
						break;
					case ignored:
						ignored++;
						break;
					}
				}
			}
		}
		cabMenu.findItem(R.id.action_unfollow).setVisible(following > 0);
		cabMenu.findItem(R.id.action_follow).setVisible(ignored + unset > 0);
		cabMenu.findItem(R.id.action_hide).setVisible(unset + following > 0);
	}

	@Override
	protected void onActionItemClicked(long[] itemIds, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_follow:
			onFollowClicked(itemIds);
			break;
		case R.id.action_unfollow:
			onUnfollowClicked(itemIds);
			break;
		case R.id.action_hide:
			onHideClicked(itemIds);
			break;
		}
		cabMenu = null;
	}

	private void onUnfollowClicked(long[] shareIds) {
		MivaTroApplication.trackUiActionButtonPress(getActivity(),
				MivaTroApplication.Track.unfollow_button);
		// A null follow state means unfollow; updateCabMenu counts it as unset, and the hidden
		// filter keeps such rows.
		updateFollowState(shareIds, null);
	}

	private void onFollowClicked(long[] followIds) {
		MivaTroApplication.trackUiActionButtonPress(getActivity(),
				MivaTroApplication.Track.follow_button);
		updateFollowState(followIds, Share.FollowState.followed);
	}

	private void onHideClicked(long[] shareIds) {
		MivaTroApplication.trackUiActionButtonPress(getActivity(), MivaTroApplication.Track.hide_button);
		updateFollowState(shareIds, Share.FollowState.ignored);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.action_toggle_hidden: {
			// The new value is the opposite of the current check mark, and the restart makes
			// onCreateLoader run again with the new filter.
			showHidden = !item.isChecked();
			item.setChecked(showHidden);
			getLoaderManager().restartLoader(0, null, this);
			break;
		}
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Convenience method to apply a follow state to a set of shared
	 * relationships.
	 * 
	 * @param localIds
	 *            local IDs of shared relationships to update
	 * @param newState
	 *            new follow state to set
	 * @return list of updated rows
	 * @throws RemoteException
	 * @throws OperationApplicationException
	 */
	public static ContentProviderResult[] updateFollowState(
			long[] localIds, Share.FollowState newState, ContentProviderClient client)
			throws RemoteException, OperationApplicationException {
		// Builds one update per id against Contract.Follow.itemUri, with each long id narrowed to
		// int, and sets follow_state to the state's name or to null. Example: ids {3, 7} with
		// followed give two updates, both setting "followed". An empty array gives an empty batch.
		// The caller owns the client and must release it.
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		for (long id : localIds) {
			ContentProviderOperation.Builder builder = ContentProviderOperation
					.newUpdate(Contract.Follow.itemUri((int) id));
			builder.withValue(Contract.Share.Column.follow_state.name(),
					newState == null ? null : newState.name());
			operations.add(builder.build());
		}
		return client.applyBatch(operations);
	}

	private void updateFollowState(final long[] followIds, final Share.FollowState newState) {
		// Does the write on a ToastExceptionTask rather than the calling thread. A new client is
		// acquired for each run and released in finally, even when applyBatch throws.
		new ToastExceptionTask<String, Integer, Void>(getActivity(), "updateFollowState") {
			@Override
			protected Void run(String... params) throws Exception {
				ContentProviderClient client = getContext().getContentResolver()
						.acquireContentProviderClient(Contract.authority);
				try {
					updateFollowState(followIds, newState, client);
				} finally {
					client.release();
				}
				return null;
			}

			@Override
			protected void onSuccess(Void result) {
			}

		}.execute();
	}

	private void onViewHotspotResult(int resultCode, Intent data) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call onCreateOptionsMenu would not run.
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Starts with no cursor; onLoadFinished supplies one. Flag 0 turns off automatic requery.
		adapter = new CursorAdapter(getActivity(), null, 0) {
			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				// The same row is read through three mapping cursors, to build the Hotspot, the
				// User and the Share models.
				final Hotspot hotspot = HotspotUtils.fromCursor(HotspotUtils
						.createFollowMappingCursor(cursor));
				TextView name = (TextView) view.findViewById(R.id.hotspot_name);
				name.setText(hotspot.getName());

				User user = UserUtils.fromCursor(UserUtils
						.createFollowMappingCursor(cursor));
				TextView owner = (TextView) view.findViewById(R.id.hotspot_owner);
				owner.setText(user.getFirstName() + " " + user.getLastName());

				final Share share = ShareUtils.fromCursor(ShareUtils
						.createFollowMappingCursor(cursor));
				// Only the exact name followed counts, so a null or ignored state shows the follow
				// label, and a click sets followed, while a followed row's click sets null.
				final boolean following = Share.FollowState.followed.name().equals(
						share.getFollowState());
				Button button = (Button) view.findViewById(R.id.button_follow);
				button.setText(getString(following ? R.string.button_unfollow
						: R.string.button_follow));
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						MivaTroApplication.trackUiActionButtonPress(
								getActivity(),
								following ? MivaTroApplication.Track.unfollow_button
										: MivaTroApplication.Track.follow_button);
						updateFollowState(hotspot, following ? null
								: Share.FollowState.followed);
					}
				});
			}

			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				View v = LayoutInflater.from(context).inflate(R.layout.listview_following_row,
						parent, false);
				bindView(v, context, cursor);
				return v;
			}
		};

		setListAdapter(adapter);
		// Loader id 0 matches the restartLoader call in onOptionsItemSelected.
		getLoaderManager().initLoader(0, null, this);
	}

	private void updateFollowState(Hotspot hotspot, Share.FollowState state) {
		// The hotspot's id, narrowed to int, is used as the single row id to update.
		updateFollowState(new long[] { hotspot.getId().intValue() }, state);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_hotspots, container, false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast makes the host activity's contract fail early, at attach time, instead of
			// later.
			listener = (OnFollowingFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter returns its cursor moved to this position; the owner's user_id and the
		// hotspot name are what ViewHotspotActivity receives.
		Cursor cursor = (Cursor) adapter.getItem(position);
		long userId = HotspotUtils.getCursorLong(cursor, Contract.Hotspot.Column.user_id);
		String hotspotName = HotspotUtils.getCursorString(cursor,
				Contract.Hotspot.Column.name);
		Intent intent = ViewHotspotActivity.createIntent(getActivity(), userId, hotspotName);
		startActivityForResult(intent, Requests.viewHotspot.ordinal());
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Drops the reference to the activity once the fragment is detached from it.
		listener = null;
	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment.
	 */
	public interface OnFollowingFragmentInteractionListener {
		public void onFollowingFragmentInteraction(Uri uri);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Keeps rows whose hotspot sync_state is null or not in filteredStates, sorted
		// case-insensitively by hotspot name, then owner first and last name.
		QueryBuilder.Constraints constraints = new QueryBuilder(Contract.Follow.contentUri, viewProjection)
				.whereIsNull(Contract.Follow.Column.hotspot_sync_state)
				.orNot(Contract.Follow.Column.hotspot_sync_state, filteredStates)
				.orderNoCase(Contract.Hotspot.Column.name, Contract.User.Column.first_name,
						Contract.User.Column.last_name);
		// When hidden rows are off, the constraint adds a requirement that follow_state is null or
		// not ignored.
		if (!showHidden) {
			constraints.and(constraints.whereIsNullOrNot(
					Contract.Share.Column.follow_state, Share.FollowState.ignored.name()));
		}
		return constraints.createLoader(getActivity());
	}
	
	/**
	 * Set the text to be used when there's no data to show.
	 */
	private void setNoDataText() {
		// Relies on the layout having a view with the id android.R.id.empty.
		TextView noData = (TextView)getView().findViewById(android.R.id.empty);
		String baseText = getString(R.string.not_following);

		noData.setText(baseText);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);
		
		// The empty-list text is set only when the new cursor has no rows.
		if (data.getCount() == 0) {
			setNoDataText();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Lets go of the old cursor so that the adapter no longer reads it after a reset.
		adapter.swapCursor(null);
	}

}
