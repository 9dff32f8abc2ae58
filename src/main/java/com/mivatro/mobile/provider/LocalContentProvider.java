/*
 * Backs a content provider with a SQLite database of hotspots, users, shares and checkins, plus
 * two views over those tables: one of followed hotspots and one of followers. DbHelper builds the
 * schema from Contract's column enums and the Index enum. It also adds INSTEAD OF triggers that
 * turn inserts and updates on the views into writes on the base tables. createRouteProcessor
 * returns one processor per request; its query, insert, update and delete methods run against
 * route.getTableName() and pass the affected rows to notifyChange. sqlFormat writes enum names
 * into every SQL string. reset deletes the database file and rebuilds the helper.
 */
package com.mivatro.mobile.provider;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.os.RemoteException;
import android.util.Log;

import com.mivatro.mobile.MivaTroApplication;
import com.mivatro.mobile.common.Each;
import com.mivatro.mobile.common.Each.Indexed;
import com.mivatro.mobile.provider.Contract.Checkin;
import com.mivatro.mobile.provider.Contract.ColumnEnum;
import com.mivatro.mobile.provider.Contract.Follow;
import com.mivatro.mobile.provider.Contract.Follower;
import com.mivatro.mobile.provider.Contract.Hotspot;
import com.mivatro.mobile.provider.Contract.Share;
import com.mivatro.mobile.provider.Contract.SyncState;
import com.mivatro.mobile.provider.Contract.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;

public class LocalContentProvider extends AbstractContentProvider {

	public static final String dbName = "mivatro.db";
	/**
	 * Each CREATE TABLE lists every constant of the table's Column enum as "name type", as built
	 * by getColumnTypeList.
	 */
	private static final String dbCreateSqlHotspots = "CREATE TABLE "
			+ Contract.Hotspot.tableName + " ("
			+ getColumnTypeList(Hotspot.Column.values()) + ")";

	private static final String dbCreateSqlUsers = "CREATE TABLE "
			+ Contract.User.tableName + " ("
			+ getColumnTypeList(User.Column.values()) + ")";

	private static final String dbCreateSqlShares = "CREATE TABLE "
			+ Contract.Share.tableName + " ("
			+ getColumnTypeList(Share.Column.values()) + ")";

	private static final String dbCreateSqlCheckins = "CREATE TABLE "
			+ Contract.Checkin.tableName + " ("
			+ getColumnTypeList(Checkin.Column.values()) + ")";

	/**
	 * A Follow view row is a hotspot with a nonzero user_id, joined to its owner's user row and to
	 * that hotspot's share whose user_id is 0. When no such share exists, the share columns are
	 * NULL. The left join and the IS NULL test keep hotspots that have no share.
	 */
	private static final String dbCreateViewFollows = "CREATE VIEW "
			+ Contract.Follow.tableName
			+ " as SELECT "
			+ projectionToString(Contract
					.createProjection(Contract.Follow.baseProjectionColumns))
			+ ", "
			+ Contract.namespaceSelect(Contract.Hotspot.tableName,
					Contract.Follow.hotspotIdColumns)
			+ ", "
			+ Contract.namespaceSelect(Contract.Share.tableName,
					Contract.Follow.shareIdColumns)
			+ ", "
// Hotspot columns are exposed under the "hotspot" namespace
			+ Contract.namespaceMap(Contract.Hotspot.tableName, "hotspot",
					Contract.Follow.hotspotMapColumns)
			+ ", "
			+ Contract.namespaceMap(Contract.Share.tableName, "share",
					Contract.Follow.shareMapColumns)
			+ ", "
			+ Contract.namespaceMap(Contract.User.tableName, "user",
					Contract.Follow.userMapColumns)
			+ sqlFormat(" FROM %s JOIN %s USING (%s)", Hotspot.tableName,
					User.tableName, Hotspot.Column.user_id)
			+ sqlFormat(" LEFT OUTER JOIN %s USING (%s)", Share.tableName,
					Share.Column.hotspot_id)
			+ sqlFormat(" WHERE %s.%s!=0", Hotspot.tableName,
					Hotspot.Column.user_id)
			+ sqlFormat(" AND (%s.%s IS NULL OR %s.%s=0)", Share.tableName,
					Share.Column.user_id, Share.tableName,
					Share.Column.user_id);
	/**
	 * A Followers view row is a share with a nonzero user_id on a hotspot whose user_id is 0,
	 * joined to the user row for that share's user_id.
	 */
	private static final String dbCreateViewFollowers = "CREATE VIEW "
			+ Contract.Follower.tableName
			+ " as SELECT "
			+ projectionToString(Contract
					.createProjection(Contract.Follower.baseProjectionColumns))
			+ ", "
			+ Contract.namespaceSelect(Contract.Share.tableName,
					Contract.Follower.shareIdColumns)
			+ ", "
			+ Contract.namespaceMap(Contract.User.tableName, "user",
					Contract.Follower.userMapColumns)
			+ sqlFormat(" FROM %s JOIN %s USING(%s)", Hotspot.tableName,
					Share.tableName, Hotspot.Column.hotspot_id)
			+ sqlFormat(" JOIN %s ON %s.%s = %s.%s", User.tableName,
					Share.tableName, Share.Column.user_id, User.tableName,
					User.Column.user_id)
			+ sqlFormat(" WHERE %s.%s=0 AND %s.%s!=0", Hotspot.tableName,
					Hotspot.Column.user_id, Share.tableName,
					Share.Column.user_id);

	/**
	 * Delegates unchanged to the base class; the insert, update and delete methods below each
	 * return their result through this call.
	 */
	@Override
	protected <T> T notifyChange(Uri uri, Route route, Cursor cursor, T result,
			boolean syncToNetwork) throws RemoteException {
		return super.notifyChange(uri, route, cursor, result,
				syncToNetwork);
	}

	/**
	 * Wraps one SQLite transaction: the constructor begins it, save marks it successful and close
	 * ends it. Under SQLiteDatabase rules, calling close without save rolls back every change made
	 * since the constructor ran.
	 */
	public class Transaction {
		private SQLiteDatabase database;

		protected Transaction(SQLiteDatabase database) {
			this.database = database;
			database.beginTransaction();
		}

		public void save() {
			database.setTransactionSuccessful();
		}

		public void close() {
			database.endTransaction();
		}
	}

	/**
	 * When the external storage root is writable, copies the database file there under the same
	 * name. If the database file does not exist, it deletes any copy already there instead.
	 */
	@SuppressLint("SdCardPath")
	private static void writeToSD(Context context) throws IOException {
		File sd = Environment.getExternalStorageDirectory();
		String backupDBPath = dbName;
		if (sd.canWrite()) {
			File currentDB = context.getDatabasePath(dbName);

			File backupDB = new File(sd, backupDBPath);
			if (currentDB.exists()) {
				FileChannel src = new FileInputStream(currentDB).getChannel();
				FileChannel dst = new FileOutputStream(backupDB).getChannel();
				dst.transferFrom(src, 0, src.size());
				src.close();
				dst.close();
			} else {
				backupDB.delete();
			}
		}
	}

	@Override
	protected RouteProcessor createRouteProcessor(Uri uri, String selection,
			String[] selectionArgs) {
		// Each call makes a processor bound to this request's uri, selection and selectionArgs;
		// route, params, keySelection and keySelectionArgs come from KeySelectionRouteProcessor.
		return new KeySelectionRouteProcessor(uri, selection, selectionArgs) {

			@Override
			Cursor query(String[] projection, String sortOrder)
					throws RemoteException {
				// Reads route's table with the caller's projection, selection and sort order, and
				// registers uri on the returned cursor through setNotificationUri.
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				return setNotificationUri(
						uri,
						db.query(route.getTableName(), projection, selection,
								selectionArgs, null, null, sortOrder));
			}

			@Override
			Uri insert(ContentValues values) throws RemoteException {
				// Copies the caller's values, because setContentValuesForRoute and the _id put
				// below change them.
				values = new ContentValues(values);

				// updateFlag in the uri asks for update-if-present, else insert; replaceFlag uses
				// REPLACE and skips the update attempt. Example: with only updateFlag, a matching
				// row with _id 7 and an update count of 1 returns the item uri for 7; with a count
				// of 0 the code goes on to insertOrThrow.
				boolean insertOrUpdate = (null != uri
						.getQueryParameter(updateFlag));
				boolean replace = (null != uri
						.getQueryParameter(replaceFlag));
				if (insertOrUpdate && !replace) {
					// The id is read before the update, which may change the columns that select
					// the row.
					Cursor c = query(new String[] { Hotspot.Column._id
							.name() }, null);
					try {
						// -1 means the selection matched no row before the update, so the insert
						// path runs.
						int id = c.moveToFirst() ? c.getInt(0) : -1;
						int result = update(values);
						if (result > 0 && id != -1) {
							// Found the row to update and updated it
							return getRowItemUri(route, id);
						}
					} finally {
						c.close();
					}
				}
				// insert
				setContentValuesForRoute(route, params, values);
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				long id;
				// insertOrThrow and replaceOrThrow throw SQLException on a constraint failure
				// instead of returning -1, so id is a real row id below.
				if (replace) {
					id = db.replaceOrThrow(route.getTableName(), null, values);
				} else {
					id = db.insertOrThrow(route.getTableName(), null, values);
				}
				// Add the id to the values
				values.put(Hotspot.Column._id.name(), (int) id);

				// The notified cursor holds the written values plus _id, so observers get the new
				// row without another query. requiresSyncToNetwork decides from those values
				// whether the change is marked for network sync.
				Cursor valuesCursor = CursorUtils.createValuesCursor(values);
				try {
					Uri insertedUri = getRowItemUri(route, (int) id);
					insertedUri = notifyChange(insertedUri, route,
							valuesCursor, insertedUri,
							requiresSyncToNetwork(values));
					return insertedUri;
				} finally {
					valuesCursor.close();
				}
			}

			@Override
			int update(ContentValues values) throws RemoteException {
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				int result = db.update(route.getTableName(), values, selection,
						selectionArgs);
				// Ids are read after the update through keySelection and keySelectionArgs, and
				// that cursor goes to notifyChange together with the update count.
				Cursor cursor = db.query(route.getTableName(),
						getIdProjection(route), keySelection, keySelectionArgs,
						null, null, null);
				try {
					result = notifyChange(uri, route, cursor, result,
							requiresSyncToNetwork(values));
					return result;
				} finally {
					cursor.close();
				}
			}

			@Override
			int delete() throws RemoteException {
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				// Ids are read before deleting, since the rows are gone afterwards. Deletes pass
				// false, so notifyChange is not asked to sync them to the network.
				Cursor cursor = db.query(route.getTableName(),
						getIdProjection(route), keySelection, keySelectionArgs,
						null, null, null);
				try {
					int result = db.delete(route.getTableName(), selection,
							selectionArgs);
					result = notifyChange(uri, route, cursor, result, false);
					return result;
				} finally {
					cursor.close();
				}
			}

			// Maps a row id to the item uri of the route's table. For example, route users with
			// row 12 gives User.itemUri(12). follow_by_owner_id_name ignores row and instead uses
			// the id of the hotspot found from params. Any route not listed throws
			// UnsupportedOperationException.
			private Uri getRowItemUri(Route route, int row) {
				Uri resultUri;
				switch (route) {
				case hotspot_by_id:
				case hotspot_by_local_id:
				case hotspot_by_owner_id_name:
				case hotspot_by_name_address:
				case hotspots:
				{
					resultUri = Hotspot.itemUri(row);

				}
					break;
				case share_by_local_id:
				case share_by_hotspot_id_user_id:
				case shares:
					resultUri = Share.itemUri(row);
					break;
				case user_by_id:
				case user_by_local_id:
				case users:
					resultUri = User.itemUri(row);
					break;
				case checkin_by_hotspot_id_user_id:
				case checkin_by_hotspot_id:
				case checkin_by_local_id:
				case checkins:
					resultUri = Checkin.itemUri(row);
					break;
				// Looks the hotspot up by owner and name, from params[0] and params[1]. The break
				// inside try still closes the cursor in finally.
				case follow_by_owner_id_name: {
					SQLiteDatabase db = dbHelper.getReadableDatabase();
					Cursor c = db.query(Hotspot.tableName,
							new String[] { Hotspot.Column._id.name() },
							sqlFormat("%s=? AND %s=?", Hotspot.Column.user_id,
									Hotspot.Column.name),
							new String[] { params[0].toString(),
									(String) params[1] }, null, null,
							null, null);
					try {
						if (c.moveToFirst()) {
							int id = c.getInt(0);
							resultUri = Follow.itemUri(id);
							break;
						}
					} finally {
						c.close();
					}
				}
					// No matching hotspot: falls through to the error
				default:
					throw new UnsupportedOperationException(
							"Unsupported route");
				}
				return resultUri;
			}

		};
	}

	private static final String TAG = LocalContentProvider.class.getName();

	/**
	 * Opens mivatro.db at version 69 and owns its schema. onCreate builds the tables, the Follow
	 * view and its triggers, the Followers view and its trigger, and every Index constant.
	 * onUpgrade either patches data or rebuilds everything.
	 */
	private static class DbHelper extends SQLiteOpenHelper {

		/**
		 * Changing this value triggers onUpgrade, which keeps data only on an upgrade from 68.
		 */
		private static final int version = 69;
		/**
		 * Kept for onUpgrade, which reaches the application through it to force a sync.
		 */
		private Context context;

		public DbHelper(Context context) {
			super(context, dbName, null, version);
			this.context = context;

		}

		@Override
		@SuppressLint("NewApi")
		public void onDowngrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			// Delegates to SQLiteOpenHelper, whose default downgrade throws SQLiteException.
			super.onDowngrade(db, oldVersion, newVersion);
		}

		/**
		 * Marks own hotspots that have a hotspot id but no key for deletion.
		 */
		private void fixFalseShares(SQLiteDatabase db) {
			// sync_state and wifi_state are set through bound arguments, so the SyncState names go
			// in as values rather than being formatted into the SQL.
			execSql(db,
					sqlFormat("UPDATE %1$s SET %2$s = ?, %3$s = ? ",
							Hotspot.tableName, Hotspot.Column.sync_state,
							Hotspot.Column.wifi_state)
							+ sqlFormat(
									"WHERE %1$s IS NOT NULL AND %2$s IS NULL "
											+ "AND %3$s IS NULL AND %4$s = 0",
									Hotspot.Column.hotspot_id,
									Hotspot.Column.cached_key,
									Hotspot.Column.shared_key,
									Hotspot.Column.user_id),
					SyncState.delete.name(), SyncState.cached.name());
		}

		/**
		 * Drops every trigger, index, view and table listed in sqlite_master, in that order,
		 * except names matching android_%. It then runs onCreate to build the current schema.
		 * Views are dropped before tables because they refer to them.
		 */
		private void recreate(SQLiteDatabase db) {
			final String[] types = { "trigger", "index", "view", "table" };
			for (String type : types) {
				Cursor cursor = db.query("sqlite_master",
						new String[] { "name" },
						"type=? and name not like ?", new String[] { type,
								"android_%" }, null, null, "name");
				try {
					while (cursor.moveToNext()) {
						String name = cursor.getString(0);
						execSql(db, sqlFormat("DROP %s %s", type, name));
					}
				} finally {
					cursor.close();
				}
			}
			onCreate(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");

			// Branches on the old version. Version 68 has this schema and needs only
			// fixFalseShares; any older one drops every object and recreates the schema.
			switch (oldVersion) {
			case 68:
				fixFalseShares(db);
				// Will do the sync
				break;
			default:
				recreate(db);
				break;
			}
			// Runs after either branch, so every upgrade ends with a forced sync of this provider.
			MivaTroApplication app = (MivaTroApplication) context
					.getApplicationContext();
			app.forceSync(LocalContentProvider.class);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The tables come first; each view must exist before the triggers that sit on it.
			execSql(db, dbCreateSqlHotspots);
			execSql(db, dbCreateSqlUsers);
			execSql(db, dbCreateSqlShares);
			execSql(db, dbCreateSqlCheckins);
			// After the Follow view comes its insert trigger. Inserting into the view adds a
			// hotspot row with the new name and user_id in sync_state read, and a user row for
			// that user_id. INSERT OR IGNORE skips either one when a unique index such as
			// hotspot_name_user_id or user_user_id already holds it.
			execSql(db, dbCreateViewFollows);

			// Trigger
			execSql(
					db,
					sqlFormat("CREATE TRIGGER insert_follow_stub INSTEAD OF INSERT ON %s BEGIN ",
							Follow.tableName)
							+ sqlFormat("INSERT OR IGNORE INTO %s ",
									Hotspot.tableName)
							+ sqlFormat("(%s,%s,%s) ", Hotspot.Column.name,
									Hotspot.Column.user_id,
									Hotspot.Column.sync_state)
							+ sqlFormat("VALUES (new.%s, new.%s, '%s'); ",
									Hotspot.Column.name,
									Hotspot.Column.user_id, SyncState.read)
							+ sqlFormat("INSERT OR IGNORE INTO %s ",
									User.tableName)
							+ sqlFormat("(%s,%s) ", User.Column.user_id,
									User.Column.sync_state)
							+ sqlFormat("VALUES (new.%s, '%s'); END",
									User.Column.user_id, SyncState.read));
			// Each of these share columns gets its own INSTEAD OF UPDATE trigger on the Follow
			// view. The trigger first inserts a share for the row's hotspot_id with user_id 0 and
			// sync_state create; this is ignored when share_hotspot_id_user_id already has that
			// share. It then copies the new value into that share. Example: updating follow_state
			// through the view on a hotspot with no share creates the share and sets its
			// follow_state.
			Share.Column[] shareColumns = new Share.Column[] {
					Share.Column.follow_state, Share.Column.share_state,
					Share.Column.shared_key, Share.Column.sync_state

			};
			for (Share.Column column : shareColumns) {
				execSql(
						db,
						sqlFormat(
								"CREATE TRIGGER update_follow_%s INSTEAD OF UPDATE OF %s ON %s ",
								column, column, Follow.tableName)
								+ sqlFormat(
										"BEGIN INSERT OR IGNORE INTO %s (%s, %s, %s)",
										Share.tableName,
										Hotspot.Column.hotspot_id,
										Share.Column.user_id,
										Share.Column.sync_state)
								+ sqlFormat("VALUES (old.%s, 0, '%s'); ",
										Hotspot.Column.hotspot_id,
										SyncState.create)
								+ sqlFormat("UPDATE %s SET %s = new.%s ",
										Share.tableName, column, column)
								+ sqlFormat("WHERE %s = old.%s AND %s = 0; END",
										Share.Column.hotspot_id,
										Share.Column.hotspot_id,
										Share.Column.user_id));
			}
			// An update of wifi_state through the Follow view goes straight to the hotspot rows
			// with the old hotspot_id.
			Hotspot.Column[] hotspotColumns = new Hotspot.Column[] { Hotspot.Column.wifi_state };
			for (Hotspot.Column column : hotspotColumns) {
				execSql(
						db,
						sqlFormat(
								"CREATE TRIGGER update_follow_%s INSTEAD OF UPDATE OF %s ON %s ",
								column, column, Follow.tableName)
								+ sqlFormat(
										"BEGIN UPDATE %s SET %s = new.%s ",
										Hotspot.tableName, column, column)
								+ sqlFormat("WHERE %s = old.%s; END",
										Hotspot.Column.hotspot_id,
										Hotspot.Column.hotspot_id));
			}

			execSql(db, dbCreateViewFollowers);

			// Updating shared_key through the Followers view writes it to the share with the same
			// share_id.
			execSql(db, sqlFormat(
					"CREATE TRIGGER update_followers_shared_key INSTEAD OF UPDATE OF %s ON %s ",
					Share.Column.shared_key, Follower.tableName)
					+ sqlFormat("BEGIN UPDATE %s SET %s = new.%s ",
							Share.tableName, Share.Column.shared_key,
							Share.Column.shared_key)
					+ sqlFormat("WHERE %s.%s = old.%s; END", Share.tableName,
							Share.Column.share_id, Share.Column.share_id));

			// The indexes are created last. The unique ones are what make the triggers' INSERT OR
			// IGNORE skip rows that already exist.
			Index[] indexes = Index.values();
			for (Index index : indexes) {
				execSql(db, LocalContentProvider.createIndexSql(index));
			}

		}
	}

	/**
	 * Each constant names its table, whether the index is unique, and its columns in order.
	 * createIndexSql names the index idx_ followed by the constant's name.
	 */
	private static enum Index {
		hotspot_id(Hotspot.tableName, true, Hotspot.Column.hotspot_id), hotspot_id_user_id(
				Hotspot.tableName, true, Hotspot.Column.hotspot_id,
				Hotspot.Column.user_id), hotspot_bssid(Hotspot.tableName, false,
				Hotspot.Column.bssid), hotspot_bssid_user_state(
				Hotspot.tableName, true, Hotspot.Column.bssid,
				Hotspot.Column.user_id, Hotspot.Column.wifi_state,
				Hotspot.Column.sync_state), hotspot_name_user_id(
				Hotspot.tableName, true, Hotspot.Column.name,
				Hotspot.Column.user_id),

		user_user_id(User.tableName, true, User.Column.user_id), user_public_key(
				User.tableName, true, User.Column.public_key),

		share_hotspot_id_user_id(Share.tableName, true,
				Share.Column.hotspot_id, Share.Column.user_id), share_id(
				Share.tableName, true, Share.Column.share_id),

		checkin_hotspot_id_user_id(Checkin.tableName, false,
				Checkin.Column.hotspot_id, Checkin.Column.user_id), checkin_timestamp(
				Checkin.tableName, false, Checkin.Column.timestamp),

		hotspot_sync_state(Hotspot.tableName, false, Hotspot.Column.sync_state), hotspot_wifi_state(
				Hotspot.tableName, false, Hotspot.Column.wifi_state),

		user_sync_state(User.tableName, false, User.Column.sync_state), share_sync_state(
				Share.tableName, false, Share.Column.sync_state), checkin_sync_state(
				Checkin.tableName, false, Checkin.Column.sync_state),

		;
		private String tableName;
		private boolean unique;
		private ColumnEnum[] columns;

		private Index(String tableName, boolean unique, ColumnEnum... columns) {
			this.tableName = tableName;
			this.unique = unique;
			this.columns = columns;
		}

		public ColumnEnum[] getColumns() {
			return columns;
		}

		public String getTableName() {
			return tableName;
		}

		public boolean isUnique() {
			return unique;
		}
	}

	/**
	 * Example: columns a and b with types TEXT and INTEGER give "a TEXT,b INTEGER"; a comma goes
	 * before every entry except the first.
	 */
	private static <T extends ColumnEnum> String getColumnTypeList(T[] values) {
		StringBuilder buf = new StringBuilder();
		for (T c : values) {
			if (buf.length() != 0)
				buf.append(",");
			buf.append(c.name());
			buf.append(" ");
			buf.append(c.getType());
		}
		return buf.toString();
	}

	/**
	 * Joins with ", " to form a SELECT list; an empty projection gives an empty string.
	 */
	private static String projectionToString(String[] projection) {
		StringBuilder buf = new StringBuilder();
		for (String s : projection) {
			if (buf.length() != 0)
				buf.append(", ");
			buf.append(s);
		}
		return buf.toString();
	}

	public static String getIndexName(Index index) {
		return "idx_" + index.name();
	}

	/**
	 * Example: checkin_timestamp, which is not unique, gives "CREATE INDEX idx_checkin_timestamp
	 * ON ", then the checkin table name, then the columns joined by Contract.commaJoin inside
	 * parentheses.
	 */
	public static String createIndexSql(Index index) {
		StringBuilder buf = new StringBuilder();
		buf.append("CREATE ");
		if (index.isUnique()) {
			buf.append("UNIQUE ");
		}
		buf.append("INDEX ");
		buf.append(getIndexName(index));
		buf.append(" ON ");
		buf.append(index.getTableName());
		buf.append("(");
		buf.append(Contract.commaJoin(index.getColumns()));
		buf.append(")");
		return buf.toString();
	}

	/**
	 * Turns each argument into a name with getNames before formatting, so enum constants appear as
	 * their names. The cast passes the array as the varargs rather than as a single argument.
	 * Example: sqlFormat("%s=?", Hotspot.Column.name) gives "name=?".
	 */
	public static String sqlFormat(String format, Object... values) {
		return String.format(format, (Object[]) getNames(values));
	}

	/**
	 * Uses name() for ColumnEnum and SyncState values and toString() for anything else, keeping
	 * each result at its argument's index.
	 */
	public static String[] getNames(Object... values) {
		String[] result = new String[values.length];
		for (Indexed<Object> object : Each.withIndex(values)) {
			if (object.value instanceof ColumnEnum) {
				result[object.index] = ((ColumnEnum) object.value).name();
			} else if (object.value instanceof SyncState) {
				result[object.index] = ((SyncState) object.value).name();
			} else {
				result[object.index] = object.value.toString();
			}
		}
		return result;
	}

	/**
	 * bindArgs fill the ? placeholders in order; with none, the statement runs as written.
	 */
	private static void execSql(SQLiteDatabase db, String sql, Object... bindArgs) {
		db.execSQL(sql, bindArgs);
	}

	/**
	 * Created in onCreate and replaced by reset; every processor and transaction opens its
	 * database through it.
	 */
	private DbHelper dbHelper;

	@Override
	public boolean onCreate() {
		// Registers both the test authority and the main authority, separated by a semicolon, so
		// either one routes to this provider.
		forceAuthorities("com.mivatro.mobile.provider.test;com.mivatro.mobile.provider");
		dbHelper = new DbHelper(getContext());
		return true;
	}

	/**
	 * Forces the authorities of this provider (and derived classes) through
	 * reflection.
	 */
	private void forceAuthorities(String authorities) {
		// If reflection fails in any way, an error is logged and the provider keeps the
		// authorities it already had.
		try {
			Method m = ContentProvider.class.getDeclaredMethod(
					"setAuthorities", String.class);
			m.invoke(this, authorities);
		} catch (NoSuchMethodException | InvocationTargetException
				| IllegalAccessException e) {
			Log.e(TAG, "Error forcing authorities", e);
		}
	}

	/**
	 * Closes the helper before deleting the file, so no open connection holds it. Returns false
	 * when deleteDatabase fails; on success it copies or clears the external copy and forces a
	 * sync. The finally block runs onCreate on every path, so dbHelper is rebuilt and the schema
	 * is created the next time the database is opened.
	 */
	public boolean reset() {
		dbHelper.close();
		try {
			if (!getContext().deleteDatabase(dbName)) {
				return false;
			}
			try {
				writeToSD(getContext());
			} catch (IOException e) {
				Log.e(TAG, "Error writing db to sd", e);
			}
			MivaTroApplication app = (MivaTroApplication) getContext()
					.getApplicationContext();
			app.forceSync(LocalContentProvider.class);
			return true;
		} finally {
			onCreate();
		}
	}

	/**
	 * The returned Transaction has already begun on the writable database. Pair it with save and
	 * close, or with saveTransaction and endTransaction below, which act on the same database.
	 */
	public Transaction createTransaction() {
		return new Transaction(dbHelper.getWritableDatabase());
	}

	public void saveTransaction() {
		dbHelper.getWritableDatabase().setTransactionSuccessful();
	}

	public void endTransaction() {
		dbHelper.getWritableDatabase().endTransaction();
	}

}
