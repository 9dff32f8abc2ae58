/*
 * Lists the user's Wi-Fi hotspots from the content provider and lets the user share, edit, hide or
 * delete them. A cursor loader built with QueryBuilder feeds a CursorAdapter. The showHidden flag,
 * toggled from the options menu, decides whether rows marked ignored are included, and each toggle
 * restarts the loader. Long-press selection opens a contextual action bar, and updateCabMenu shows
 * or hides its hide item as the selection changes. Hide and delete each build one
 * ContentProviderOperation per selected local id and apply the batch through a provider client
 * inside a ToastExceptionTask.
 */
package com.mivatro.mobile.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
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
import com.mivatro.mobile.EditHotspotActivity;
import com.mivatro.mobile.MivaTroApplication;
import com.mivatro.mobile.R;
import com.mivatro.mobile.Sanity;
import com.mivatro.mobile.background.ToastExceptionTask;
import com.mivatro.mobile.model.Hotspot;
import com.mivatro.mobile.provider.Contract;
import com.mivatro.mobile.provider.HotspotUtils;
import com.mivatro.mobile.provider.QueryBuilder;

import java.util.ArrayList;

public class HotspotsFragment extends AbstractLongClickCABSherlockListFragment {
    /**
     * Columns read from each hotspot row; _id is included because CursorAdapter requires that
     * column to produce item ids.
     */
    private static final String[] viewProjection =
            new String[] { Contract.Hotspot.Column._id.name(),
                           Contract.Hotspot.Column.hotspot_id.name(),
                           Contract.Hotspot.Column.name.name(),
                           Contract.Hotspot.Column.user_id.name(),
                           Contract.Hotspot.Column.shared_key.name(),
                           Contract.Hotspot.Column.sync_state.name() };
    /**
     * Menu of the current action mode, stored by onPrepareActionMode so updateCabMenu can change
     * item visibility later; it is null until an action mode has been prepared.
     */
    private Menu cabMenu;

    /**
     * Host activity cast in onAttach and cleared in onDetach so the fragment holds no reference to
     * an activity it has left.
     */
    private OnHotspotsFragmentInteractionListener listener;
    private CursorAdapter adapter;
    /**
     * When true, rows whose sync_state is ignored are also listed; onCreateLoader reads it each
     * time it builds the query.
     */
    private boolean showHidden = false;

    /**
     * Request codes for startActivityForResult are the ordinals of these constants; dummy takes
     * ordinal 0, so editHotspot is sent and matched as 1.
     */
    protected static enum Requests {
        dummy, editHotspot
    }

    /**
     * Builds the fragment with an empty argument bundle; param1 and param2 are not stored.
     */
    public static HotspotsFragment newInstance(String param1, String param2) {
        HotspotsFragment fragment = new HotspotsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private LoaderManager.LoaderCallbacks<Cursor> hotspotsLoader =
            new LoaderManager.LoaderCallbacks<Cursor>() {

                @Override
                public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                    // Query for rows with user_id "0" whose wifi_state is neither delete nor
                    // deleting, sorted by name case-insensitively.
                    QueryBuilder.Constraints constraints =
                            new QueryBuilder(Contract.Hotspot.contentUri, viewProjection)
                                    .where(Contract.Hotspot.Column.user_id, "0")
                                    .andNot(Contract.Hotspot.Column.wifi_state,
                                            Contract.SyncState.delete.name(),
                                            Contract.SyncState.deleting.name())
                                    .orderNoCase(Contract.Hotspot.Column.name);
                    // The default view leaves out rows whose sync_state is delete, deleting or
                    // ignored, while rows with a null sync_state stay in.
                    if (!showHidden) {
                        constraints
                                .and(constraints
                                        .whereIsNullOrNot(Contract.Hotspot.Column.sync_state,
                                                Contract.SyncState.delete.name(),
                                                Contract.SyncState.deleting.name(),
                                                Contract.SyncState.ignored.name()));
                    } else {
                        // With hidden rows shown, only delete and deleting are excluded, so
                        // ignored rows appear again.
                        constraints
                                .and(constraints
                                        .whereIsNullOrNot(Contract.Hotspot.Column.sync_state,
                                                Contract.SyncState.delete.name(),
                                                Contract.SyncState.deleting.name()));
                    }
                    return constraints.createLoader(getActivity());
                }

                @Override
                public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                    // swapCursor hands the new cursor to the adapter without closing the old one,
                    // which stays owned by the loader.
                    HotspotsFragment.this.adapter.swapCursor(data);
                    // An empty result replaces the empty-view text with a message holding a link
                    // to the Wi-Fi settings.
                    if (data.getCount() == 0) {
                        setNoDataText();
                    }
                }

                @Override
                public void onLoaderReset(Loader<Cursor> loader) {
                    // Drops the cursor reference on reset so the adapter does not read a cursor
                    // the loader is about to close.
                    HotspotsFragment.this.adapter.swapCursor(null);
                }
            };

    public HotspotsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Loader id 0 is the only loader here; onOptionsItemSelected restarts the same id to rerun
        // the query.
        getLoaderManager().initLoader(0, null, hotspotsLoader);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Inflate the menu for the CAB
        MenuInflater inflater = getSherlockActivity().getSupportMenuInflater();
        inflater.inflate(R.menu.main_shared, menu);
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.fragment_share, menu);
        // Keeps the check mark in step with showHidden whenever the menu is rebuilt.
        menu.findItem(R.id.action_toggle_hidden).setChecked(showHidden);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final boolean handled;
        switch (item.getItemId()) {
        case R.id.action_toggle_hidden:
            // The new state is the inverse of the item's current check mark, because options menu
            // items do not toggle themselves; for example, an unchecked item sets showHidden to
            // true.
            showHidden = !item.isChecked();
            item.setChecked(showHidden);
            // Restarting instead of calling initLoader forces onCreateLoader to build a fresh
            // query that reads the new showHidden value.
            getLoaderManager().restartLoader(0, null, hotspotsLoader);
            handled = true;
            break;
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }

    @Override
    protected void onActionItemClicked(final long[] itemIds, final MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_delete:
            MivaTroApplication.trackUiActionButtonPress(getActivity(),
                    MivaTroApplication.Track.hotspot_delete);
            // Deletion only happens once the user presses OK in the dialog; cancelling leaves the
            // rows untouched.
            showDeleteHotspotsDialog(itemIds);
            break;
        case R.id.action_hide:
            onHideClicked(itemIds);
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Saved so later selection changes can update the same menu without a new prepare call.
        cabMenu = menu;
        updateCabMenu();
        return true;
    }

    @Override
    protected void onClickedForActionBarSelect() {
        super.onClickedForActionBarSelect();
        // Recomputes the hide item after every selection change made through the action bar.
        updateCabMenu();
    }

    /**
     * Walks the checked positions, counting rows whose sync_state is null or anything but ignored
     * (nRegistered) and rows that have a hotspot id (nUnregistered). Hide is visible only when at
     * least one checked row is not already ignored and no checked row has a hotspot id; for
     * example, two checked rows with null sync state and null hotspot id give 2 and 0, so hide
     * shows. Requires cabMenu to have been set by onPrepareActionMode.
     */
    private void updateCabMenu() {
        int nRegistered = 0;
        int nUnregistered = 0;
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < checked.size(); i++) {
            // SparseBooleanArray can keep unchecked positions with a false value, so only true
            // entries are counted.
            if (checked.valueAt(i)) {
                Cursor c = (Cursor) listView.getItemAtPosition(checked.keyAt(i));
                Hotspot hotspot = HotspotUtils.fromCursor(c);
                if (hotspot.getSyncState() == null
                        || Contract.SyncState.ignored != hotspot.getSyncState()) {
                    nRegistered++;
                }
                if (hotspot.getHotspotId() != null) {
                    nUnregistered++;
                }
            }
        }
        cabMenu.findItem(R.id.action_hide).setVisible(nRegistered != 0 && nUnregistered == 0);
    }

    /**
     * Builds one update per local id that sets sync_state to ignored and applies them all as a
     * single batch. The returned results follow the order of localIds, and an empty array gives an
     * empty batch. Being static, it needs only a provider client, not the fragment.
     */
    public static ContentProviderResult[] updateHideState(long[] localIds,
            ContentProviderClient client) throws RemoteException, OperationApplicationException {
        ArrayList<ContentProviderOperation> operations =
                new ArrayList<ContentProviderOperation>();
        for (long id : localIds) {
            ContentProviderOperation.Builder builder =
                    ContentProviderOperation.newUpdate(Contract.Hotspot
                            .itemUri((int) id));
            builder.withValue(Contract.Hotspot.Column.sync_state.name(),
                    Contract.SyncState.ignored.name());
            operations.add(builder.build());
        }
        return client.applyBatch(operations);
    }

    private void onHideClicked(final long[] localIds) {
        MivaTroApplication.trackUiActionButtonPress(getActivity(),
                MivaTroApplication.Track.hide_button);
        new ToastExceptionTask<String, Integer, Void>(getActivity(), "updateHideState") {

            @Override
            protected Void run(String... params)
                    throws Exception {
                // The client is released in finally so it is returned even when the batch throws.
                ContentProviderClient client = getContext().getContentResolver()
                        .acquireContentProviderClient(Contract.authority);
                try {
                    updateHideState(localIds, client);
                }
                finally {
                    client.release();
                }
                return null;
            }

            @Override
            protected void onSuccess(Void result) {
            }
        }.execute();
    }

    private void showDeleteHotspotsDialog(final long[] localIds) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.title_confirm_delete_hotspot);
        builder.setMessage(getString(R.string.confim_delete_hotspots));
        // On OK, every selected hotspot gets a delete operation, and all of them are applied in
        // one batch through a provider client that is released in finally.
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new ToastExceptionTask<String, Integer, Void>(getActivity(),
                        "showDeleteHotspotsDialog") {

                    @Override
                    protected Void run(String... params)
                            throws Exception {
                        ContentProviderClient client = getContext().getContentResolver()
                                .acquireContentProviderClient(Contract.authority);
                        try {
                            ArrayList<ContentProviderOperation> operations =
                                    new ArrayList<ContentProviderOperation>();

                            for (long id : localIds) {
                                operations.add(
                                        ContentProviderOperation.newDelete(
                                                Contract.Hotspot.itemUri((int) id)).build());
                            }
                            ContentProviderResult[] results =
                                    client.applyBatch(operations);
                            // Ordering of this list corresponds to that of the supplied
                            // list.
                            Sanity.checkedResultCount(results);
                        }
                        finally {
                            client.release();
                        }
                        return null;
                    }

                    @Override
                    protected void onSuccess(Void result) {
                    }
                }.execute();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // User cancelled the dialog; do nothing.
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Turns the request code back into a Requests constant by ordinal; codes sent by this
        // fragment come from startEditActivity, which uses editHotspot.ordinal().
        Requests caller = Requests.values()[requestCode];
        switch (caller) {
        case editHotspot:
            onEditHotspotResult(resultCode, data);
            break;
        default:
            break;
        }
    }

    @SuppressWarnings("unused")
    private void onEditHotspotResult(int resultCode, Intent data) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Rows use listview_hotspot_row; the adapter starts with no cursor and receives one from
        // onLoadFinished.
        this.adapter = new CursorAdapter(getActivity(), null, 0) {

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                // The hotspot is read once per bind and captured by the click listener, which is
                // replaced on each bind so a reused row never keeps a former row's hotspot.
                final Hotspot hotspot = HotspotUtils.fromCursor(cursor);
                TextView name = (TextView) view.findViewById(R.id.hotspot_name);
                name.setText(hotspot.getName());
                Button button = (Button) view.findViewById(R.id.button_share);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        MivaTroApplication.trackUiActionButtonPress(getActivity(),
                                MivaTroApplication.Track.share_button);
                        // A hotspot without a hotspot id or a shared key cannot be shared yet, so
                        // the edit screen opens instead; otherwise a chooser opens for the
                        // application's share intent, titled with the hotspot name.
                        if (hotspot.getHotspotId() == null
                                || hotspot.getSharedKey() == null) {
                            // Edit the hotspot to assign it a shared key.
                            startEditActivity(hotspot.getId(), hotspot.getName());
                        } else {
                            // Share ...
                            Intent intent =
                                    ((MivaTroApplication) getActivity().getApplication())
                                            .createShareHotspotIntent(hotspot.getName());
                            startActivity(Intent.createChooser(intent,
                                    getString(R.string.share_send_to, hotspot.getName())));
                        }
                    }
                });
            }

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                View v =
                        LayoutInflater.from(context).inflate(R.layout.listview_hotspot_row, parent,
                                false);
                bindView(v, context, cursor);
                return v;
            }
        };
        setListAdapter(adapter);

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // getItem returns the adapter's cursor moved to the clicked position, so the _id and name
        // read next belong to that row.
        Cursor cursor = (Cursor) adapter.getItem(position);
        this.startEditActivity(HotspotUtils.getCursorInteger(cursor, Contract.Hotspot.Column._id),
                HotspotUtils.getCursorString(cursor, Contract.Hotspot.Column.name));
    }

    private void startEditActivity(Integer hotspotLocalId, String hotspotName) {
        Intent intent =
                EditHotspotActivity.createIntent(
                        getActivity(),
                        hotspotLocalId,
                        hotspotName,
                        false);
        // editHotspot.ordinal() is the request code that onActivityResult maps back to
        // onEditHotspotResult.
        startActivityForResult(intent, Requests.editHotspot.ordinal());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_hotspots, container, false);
    }

    /**
     * Used when the query returns no rows. The not_sharing text is formatted with the
     * configure_wifi string, and the part matching that string becomes a link that opens the
     * system Wi-Fi settings.
     */
    private void setNoDataText() {
        TextView noData = (TextView) getView().findViewById(android.R.id.empty);
        String linkText = getString(R.string.configure_wifi);
        String baseText = getString(R.string.not_sharing, linkText);
        SpannableString span = new SpannableString(baseText);
        ClickableSpan urlSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
            }
        };
        // Example: if linkText has 14 characters and first appears at index 20, the span covers 20
        // up to 34.
        int start = baseText.indexOf(linkText);
        span.setSpan(urlSpan, start, start + linkText.length(), 0);
        noData.setText(span, TextView.BufferType.SPANNABLE);
        // LinkMovementMethod is needed for the ClickableSpan to receive taps.
        noData.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnHotspotsFragmentInteractionListener; otherwise
            // attaching fails with a ClassCastException naming the activity.
            listener = (OnHotspotsFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Callback the host activity implements; the uri is the only data it passes.
     */
    public interface OnHotspotsFragmentInteractionListener {
        public void onHotspotFragmentInteraction(Uri uri);
    }

}
