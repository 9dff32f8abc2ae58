/*
 * Drives the hotspot edit screen. On every resume it reads the intent extras, starts the progress
 * indicator and restarts a cursor loader. That loader reads the device key pair on its background
 * thread before querying the hotspot. When the data arrives, it builds the Hotspot, asks for a
 * password if the cached key is invalid, and passes the server id to the view. It also sets up
 * sharing and NFC push when both a server id and a local user exist. The unshare, delete and
 * password actions run as ViewExceptionTasks that write through the content provider, and failures
 * are reported through the view.
 */
package com.mivatro.mobile;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;

import com.mivatro.mobile.auth.RSAUtils;
import com.mivatro.mobile.model.Hotspot;
import com.mivatro.mobile.model.Share;
import com.mivatro.mobile.nfc.NfcUtils;
import com.mivatro.mobile.provider.Contract;
import com.mivatro.mobile.provider.CursorUtils;
import com.mivatro.mobile.provider.HotspotUtils;
import com.mivatro.mobile.provider.QueryBuilder;

import java.security.KeyPair;

public class EditHotspotPresenter extends AbstractMivaTroActivityPresenter<EditHotspotPresenter.View> {

    private static final String TAG = EditHotspotPresenter.class.getName();

    /**
     * Null until the first load finishes and after a loader reset; setShareIntent checks for this,
     * while the menu tasks use the hotspot directly.
     */
    private Hotspot hotspot;

    /**
     * Fetched again on every resume; null on devices without NFC, in which case push is skipped.
     */
    private NfcAdapter nfc;

    /**
     * Written on the loader's background thread, then read in resumeNfc to sign the NFC record;
     * null after a failed read.
     */
    private KeyPair keys;

    private final LoaderManager.LoaderCallbacks<Cursor> cursorLoader =
            new LoaderManager.LoaderCallbacks<Cursor>() {

        // Holds the key-pair read failure from the background thread, or the "no data" error, for
        // onLoadFinished to report.
        private Exception exception = null;

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
            QueryBuilder builder =
                    new QueryBuilder(Contract.Hotspot.contentUri, Contract.Hotspot.defaultProjection);
            // Missing extras default to -1. The lookup order is local id, then server id, then
            // name: with local id 5 and server id 42 both present, the item URI for 5 is queried.
            int hotspotLocalId = bundle.getInt(MivaTroApplication.Extra.hotspot_local_id.toString(), -1);
            long hotspotId = bundle.getLong(MivaTroApplication.Extra.hotspot_id.toString(), -1);
            String name = bundle.getString(MivaTroApplication.Extra.hotspot_name.toString());

            if (-1 != hotspotLocalId) {
                builder.setUri(Contract.Hotspot.itemUri(hotspotLocalId));
            } else if (-1 != hotspotId) {
                builder.setUri(Contract.Hotspot.itemUri(bundle.getLong(MivaTroApplication.Extra.hotspot_id.toString())));
            } else if (null != name) {
                builder.where(Contract.Hotspot.Column.name, name);
            } else {
                // An intent with none of the three keys cannot identify a hotspot, so the loader
                // refuses it with the bundle contents in the message.
                throw new IllegalArgumentException(bundle.toString());
            }

            return builder.createLoader(view.getContext(), new QueryBuilder.LoaderFactory() {
                @Override
                public CursorLoader createLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                    // The key pair is read before the query on the same background thread. A
                    // failure is recorded rather than thrown, so the cursor is still returned.
                    return new CursorLoader(context, uri, projection, selection, selectionArgs, sortOrder) {
                        @Override
                        public Cursor loadInBackground() {
                            try {
                                keys = RSAUtils.readKeyPair(RSAUtils.getPrivateKeyFile(getContext()));
                            } catch (Exception e) {
                                keys = null;
                                Log.e(TAG, "Failed to read key pair", e);
                                exception = e;
                            }

                            return super.loadInBackground();
                        }
                    };
                }
            });
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // An empty result becomes a "no data" error, but only when no key error is already
            // recorded.
            if (exception == null && !cursor.moveToFirst()) {
                exception = new Exception("no data");
            }

            if (exception != null) {
                view.showBackgroundError("cursorLoader", exception);
                // Any error ends the screen after showing it, so the progress state is never
                // cleared on this path.
                finish();
            } else {
                hotspot = HotspotUtils.fromCursor(cursor);

                // A null key or one shorter than 8 characters opens the password dialog.
                if (!isPasswordValid(hotspot.getCachedKey())) {
                    view.showPasswordInput();
                }

                // Without a server id, the tabs get no id, and sharing and NFC push stay off;
                // those two also need getLocalUserId to be other than -1.
                if (hotspot.getHotspotId() != null) {
                    view.setHotspotId(hotspot.getHotspotId());
                    if (-1 != getMivaTroApplication().getLocalUserId()) {
                        if (view.isShareable()) {
                            setShareIntent();
                        }
                        resumeNfc();
                    }
                }
                stopProgress();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Drops the hotspot when the loader's cursor is released.
            hotspot = null;
        }
    };

    /**
     * Kept because the menu may be created while a load is running; setProgressing could not
     * disable the items then.
     */
    private boolean inProgress = false;

    public EditHotspotPresenter(View view) {
        super(view);
    }

    @Override
    public void onCreateOptionsMenu() {
        // While loading, the items are disabled; otherwise the share intent is attached if a
        // hotspot is already loaded.
        if (inProgress) {
            view.enableMenuActions(false);
        } else {
            setShareIntent();
        }
    }

    @Override
    public void onResume() {
        MivaTroApplication.checkPlayServices(view.getActivity());
        getMivaTroApplication().checkAccountSetup(view.getActivity());
        Intent intent = view.getIntent();
        String hotspotName = intent.getStringExtra(MivaTroApplication.Extra.hotspot_name.toString());
        view.setHotspotName(hotspotName);

        // The pending-tab request takes precedence over the password prompt. Each extra is removed
        // once handled, so the next resume of the same intent does not repeat it.
        boolean selectPending = intent.getBooleanExtra(MivaTroApplication.Extra.show_pending.toString(), false);
        if (selectPending) {
            view.setSelectedTab(1);
            intent.removeExtra(MivaTroApplication.Extra.show_pending.toString());
        } else {
            boolean promptSetPassword = intent.getBooleanExtra(MivaTroApplication.Extra.password.toString(), false);
            if (promptSetPassword) {
                view.showPasswordInput();
                intent.removeExtra(MivaTroApplication.Extra.password.toString());
            }
        }
        nfc = NfcAdapter.getDefaultAdapter(view.getContext());
        startProgress();
        // restartLoader discards any earlier load under id 0, so each resume queries again with
        // the current intent's extras.
        getSupportLoaderManager().restartLoader(0, intent.getExtras(), cursorLoader);
    }

    private LoaderManager getSupportLoaderManager() {
        return view.getSupportLoaderManager();
    }

    protected void resumeNfc() {
        // Called only after the hotspot has been set. Any exception building the message,
        // including one from a null key pair, is logged and push stays off.
        if (nfc != null && hotspot.getHotspotId() != null) {
            try {
                NdefMessage message = NfcUtils.createNdefMessage(
                        getContext(),
                        NfcUtils.createNdefUri(getContext(), hotspot, keys.getPrivate()),
                        true
                );
                nfc.enableForegroundNdefPush(view.getActivity(), message);
                view.showMessage(R.string.ready_to_bump, true);
            } catch (Exception e) {
                Log.e(TAG, "Failed to init nfc record", e);
            }
        }
    }

    @Override
    public void onPause() {
        // Pairs with resumeNfc so push is never left enabled while the activity is paused.
        if (nfc != null) {
            nfc.disableForegroundNdefPush(view.getActivity());
        }
    }

    public void onUnshareMenuAction() {
        new ViewExceptionTask<String, Integer, Void>("onUnshareMenuAction") {
            @Override
            protected Void run(String... strings) throws Exception {
                ContentProviderClient cpc =
                        getContext().getContentResolver().acquireContentProviderClient(Contract.authority);
                try {
                    ContentValues values = new ContentValues();
                    // Clears share_state on every share of this hotspot whose state is not
                    // blocked. The arguments follow the where clauses: hotspot id first, then the
                    // blocked state name.
                    values.putNull(Contract.Share.Column.share_state.name());
                    cpc.update(Contract.Share.contentUri, values,
                            CursorUtils.and(new String[]{Contract.Share.Column.hotspot_id.toWhereString(),
                                    Contract.Share.Column.share_state.toWhereNotString()}),
                            new String[]{hotspot.getHotspotId().toString(), Share.ShareState.blocked.name()});
                } finally {
                    // The client is released in finally so it is freed even when the update
                    // throws.
                    cpc.release();
                }
                return null;
            }

            @Override
            protected void onSuccess(Void none) {
                // All ok
            }
        }.execute();
    }

    public void onDeleteMenuAction() {
        new ViewExceptionTask<String, Integer, Void>("onDeleteMenuAction") {

            @Override
            protected Void run(String... strings) throws Exception {
                ContentProviderClient cpc =
                        getContext().getContentResolver().acquireContentProviderClient(Contract.authority);
                try {
                    // Exactly one row is expected; the count is compared with 1 before the task
                    // reports success.
                    int deleted = HotspotUtils.delete(cpc, hotspot);
                    Sanity.checkedEquals(1, deleted);
                } finally {
                    cpc.release();
                }
                return null;
            }

            @Override
            protected void onSuccess(Void ret) {
                // The screen closes only after the delete task has succeeded.
                finish();
            }
        }.execute();
    }

    private void setShareIntent() {
        if (hotspot != null) {
            // The share intent is built from the hotspot's name; before the first load there is no
            // hotspot and nothing is set.
            view.setShareIntent(
                    getMivaTroApplication().createShareHotspotIntent(hotspot.getName()));
        }
    }

    public void onSetPasswordMenuAction(final String text) {
        // Null means the dialog was cancelled. The activity finishes only when no key is cached;
        // with a key already cached, the old one stays.
        if (text == null) {
            // Cancelled
            if (hotspot.getCachedKey() == null) {
                finish();
            }
        } else {
            new ViewExceptionTask<String, Integer, Void>("updatePassword") {
                @Override
                protected Void run(String... strings) throws Exception {
                    ContentValues values = new ContentValues();
                    // The cached key is written to the hotspot row addressed by its local id, and
                    // one updated row is expected.
                    values.put(Contract.Hotspot.Column.cached_key.name(), text);
                    ContentProviderClient cpc =
                            getContext().getContentResolver().acquireContentProviderClient(Contract.authority);
                    try {
                        int updated =
                                cpc.update(Contract.Hotspot.itemUri(hotspot.getId().intValue()),
                                        values, null, null);
                        Sanity.checkedEquals(1, updated);
                    } finally {
                        cpc.release();
                    }
                    return null;
                }

                @Override
                protected void onSuccess(Void ret) {
                    // All ok
                }
            }.execute(text);
        }
    }

    private void startProgress() {
        // The assignment inside the call keeps the flag and the view's progress state in step.
        view.setProgressing(inProgress = true);
    }

    private void stopProgress() {
        view.setProgressing(inProgress = false);
    }

    public static boolean isPasswordValid(String password) {
        // For example, null gives false, "1234567" gives false, and "12345678" gives true.
        return password != null && password.length() >= 8;
    }

    /**
     * Implemented by EditHotspotActivity; the presenter reaches the screen only through these
     * calls and the base view's.
     */
    public interface View extends AbstractMivaTroActivityPresenter.View {
        void setHotspotName(String hotspotName);

        void enableMenuActions(boolean enabled);

        void setProgressing(boolean progressing);

        LoaderManager getSupportLoaderManager();

        void setSelectedTab(int index);

        void setShareIntent(Intent share);

        boolean isShareable();

        void showPasswordInput();

        void setHotspotId(long hotspotId);
    }
}
