/*
 * Base for lists of the users a hotspot is shared with, keyed by a hotspot id and a loader id.
 * Each subclass supplies the query through createCursorLoader and its own action-mode menu. This
 * class runs the loader, binds each row's first name, last name and photo, and applies share-state
 * changes as a ContentProviderOperation batch. Loading starts in onCreate when both ids are in the
 * arguments, or later when a caller sets the hotspot id and calls load.
 */
package com.mivatro.mobile.fragment;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivatro.mobile.R;
import com.mivatro.mobile.Sanity;
import com.mivatro.mobile.background.ToastExceptionTask;
import com.mivatro.mobile.model.Share;
import com.mivatro.mobile.provider.Contract;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public abstract class SharedWithFragment extends AbstractCABSherlockListFragment {
    /**
     * Shared by the subclasses' queries; _id is there because CursorAdapter needs it, and the user
     * columns feed bindView.
     */
    protected static final String[] viewProjection =
            new String[] { Contract.Share.Column._id.name(),
                Contract.Share.Column.share_state.name(),
                Contract.Share.Column.follow_state.name(),
                Contract.User.Column.first_name.name(),
                Contract.User.Column.last_name.name(),
                Contract.User.Column.photo_url.name(),
                Contract.User.Column.contact.name() };

    /**
     * Read in onCreate if present; setFragmentArgs does not write it, so callers taking that path
     * supply the id through setHotspotId.
     */
    public static final String ARG_HOTSPOT_ID = "hotspot_id";
    protected static final String ARG_LOADER_ID = "loader_id";

    private OnSharedWithFragmentInteractionListener listener;

    protected CursorAdapter adapter;
    /**
     * Boxed so null can mean no hotspot chosen yet; onCreateLoader unboxes it, so it must be set
     * before the loader is created.
     */
    protected Long hotspotId;
    /**
     * Null until read from the arguments; load unboxes it, so calling load before it is set throws
     * NullPointerException.
     */
    private Integer loaderId;

    private LoaderManager.LoaderCallbacks<Cursor> sharesLoader =
            new LoaderManager.LoaderCallbacks<Cursor>() {

                @Override
                public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                    // Reads the hotspot id when the loader is created, so a later setHotspotId
                    // does not change a loader that already exists under this id.
                    return SharedWithFragment.this.createCursorLoader(SharedWithFragment.this.hotspotId);
                }

                @Override
                public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                    SharedWithFragment.this.adapter.swapCursor(data);
                }

                @Override
                public void onLoaderReset(Loader<Cursor> loader) {
                    SharedWithFragment.this.adapter.swapCursor(null);
                }
            };

    /**
     * Only the loader id goes into the arguments, which the framework keeps when it re-creates the
     * fragment.
     */
    protected static SharedWithFragment setFragmentArgs(int loaderId,
            SharedWithFragment fragment) {
        Bundle args = new Bundle();
        args.putInt(ARG_LOADER_ID, loaderId);
        fragment.setArguments(args);
        return fragment;
    }

    public SharedWithFragment() {
    }

    public void setHotspotId(Long hotspotId) {
        this.hotspotId = hotspotId;
    }

    /**
     * initLoader reuses an existing loader with the same id rather than creating a new one, so a
     * second load call keeps the first query; onCreateLoader never reads the empty bundle.
     */
    public void load() {
        Bundle bundle = new Bundle();
        getLoaderManager().initLoader(loaderId, bundle, sharesLoader);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey(ARG_HOTSPOT_ID)) {
                hotspotId = arguments.getLong(ARG_HOTSPOT_ID);
            }
            if (arguments.containsKey(ARG_LOADER_ID)) {
                loaderId = arguments.getInt(ARG_LOADER_ID);
            }
        }
        // Both ids are needed: the hotspot id for the query and the loader id for the
        // LoaderManager.
        if (hotspotId != null && loaderId != null) {
            load();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // A tap selects the row for the contextual action bar instead of opening anything.
        super.onClickedForActionBarSelect();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.adapter = new CursorAdapter(getActivity(), null, 0) {

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                // Row views use header for the first name and subtext for the last name.
                TextView firstName = (TextView) view.findViewById(R.id.header);
                firstName.setText(cursor.getString(cursor
                        .getColumnIndex(Contract.User.Column.first_name.name())));
                TextView lastName = (TextView) view.findViewById(R.id.subtext);
                lastName.setText(cursor.getString(cursor
                        .getColumnIndex(Contract.User.Column.last_name.name())));
                ImageView image = (ImageView) view.findViewById(R.id.image);
                // Picasso loads the photo URL asynchronously, showing ic_social_person while
                // loading and on failure, scaled to fit a square of list_detail_image_size.
                Picasso.with(getActivity())
                        .load(cursor
                                .getString(cursor.getColumnIndex(Contract.User.Column.photo_url
                                        .name())))
                        .placeholder(R.drawable.ic_social_person)
                        .error(R.drawable.ic_social_person)
                        .resizeDimen(R.dimen.list_detail_image_size,
                                R.dimen.list_detail_image_size).centerInside()
                        .into(image);
            }

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                View v =
                        LayoutInflater.from(context).inflate(R.layout.listview_sharedwith_row,
                                parent, false);
                bindView(v, context, cursor);
                return v;
            }
        };
        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_shared_with, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnSharedWithFragmentInteractionListener; otherwise
            // attaching fails with a ClassCastException naming the activity.
            listener = (OnSharedWithFragmentInteractionListener) activity;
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

    public interface OnSharedWithFragmentInteractionListener {
        public void onSharedWithFragmentInteraction(Uri uri);
    }

    /**
     * ORDER BY text for subclasses, built by Contract.commaJoin from the two name columns with a
     * case-insensitive collation suffix.
     */
    protected String getSortSql() {
        return Contract.commaJoin(" COLLATE NOCASE",
                Contract.User.Column.first_name, Contract.User.Column.last_name);
    }

    protected abstract CursorLoader createCursorLoader(long hotspotId);

    /**
     * One update per selected share id sets share_state to newState's name, and the updates are
     * applied as one batch inside a ToastExceptionTask. The client is released in finally, even
     * when the batch throws.
     */
    protected void updateShares(final long[] itemIds, final Share.ShareState newState) {
        new ToastExceptionTask<String, Integer, Void>(getActivity(),
                "updateShares") {

            @Override
            protected Void run(String... params)
                    throws Exception {
                ContentProviderClient client = getContext().getContentResolver()
                        .acquireContentProviderClient(Contract.authority);
                try {
                    ArrayList<ContentProviderOperation> operations =
                            new ArrayList<ContentProviderOperation>();
                    for (long itemId : itemIds) {
                        ContentProviderOperation.Builder builder =
                                ContentProviderOperation
                                        .newUpdate(Contract.Share.itemUri((int) itemId));
                        builder.withValue(Contract.Share.Column.share_state.name(),
                                newState.name());
                        operations.add(builder.build());
                    }
                    ContentProviderResult[] results =
                            client.applyBatch(operations);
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
}
