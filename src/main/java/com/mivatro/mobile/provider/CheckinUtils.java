package com.mivatro.mobile.provider;

import android.content.ContentValues;
import android.database.Cursor;

import com.mivatro.mobile.model.Checkin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Static utilities for converting back and forth between
 * {@link com.mivatro.mobile.model.Checkin} and its corresponding {@link ContentValues} and
 * {@link Cursor} represntations.
 * <p>
 * Although these utilities work with all {@link com.mivatro.mobile.model.Checkin} fields,
 * the fastest method for extracting database values is still using {@link Cursor} integer indexes.
 */
public class CheckinUtils extends CursorUtils {
    /**
     * Updates the given {@code bean}, copying only the selected projection's columns, if any, and
     * only those columns' values from the current row of the given {@code cursor} cursor.
     * For better performance, omit the {@code projection} argument.
     *
     * @param cursor the database cursor to pull values from
     * @param projection specifies which columns to extract; if no columns are specified, all
     *                   database columns will be copied
     */
    public static void fromCursor(Cursor cursor, Checkin bean, Contract.Checkin.Column... projection) {
        // An empty projection, including a call with no projection arguments, means every column
        // is copied.
        boolean all = projection.length == 0;
        // The null set is never read, because when all is true the || stops before contains is
        // called.
        Set<Contract.Checkin.Column> projectedColumns = all ? null : new HashSet<Contract.Checkin.Column>(Arrays.asList(projection));
        // The switch always starts at _id and no case has a break, so control falls through every
        // case in declaration order and each column is handled once. A new column needs its own
        // case here, also without a break.
        switch (Contract.Checkin.Column._id) {
            case _id:
                if (all || projectedColumns.contains(Contract.Checkin.Column._id)) {
                    bean.setId(getCursorInteger(cursor, Contract.Checkin.Column._id));
                }
            case checkin_id:
                if (all || projectedColumns.contains(Contract.Checkin.Column.checkin_id)) {
                    bean.setCheckinId(getCursorLong(cursor, Contract.Checkin.Column.checkin_id));
                }
            case hotspot_id:
                if (all || projectedColumns.contains(Contract.Checkin.Column.hotspot_id)) {
                    bean.setHotspotId(getCursorLong(cursor, Contract.Checkin.Column.hotspot_id));
                }
            case data:
                if (all || projectedColumns.contains(Contract.Checkin.Column.data)) {
                    bean.setData(getCursorString(cursor, Contract.Checkin.Column.data));
                }
            case last_updated:
                if (all || projectedColumns.contains(Contract.Checkin.Column.last_updated)) {
                    bean.setLastUpdated(getCursorLong(cursor, Contract.Checkin.Column.last_updated));
                }
            case sync_state:
                if (all || projectedColumns.contains(Contract.Checkin.Column.sync_state)) {
                    String value = getCursorString(cursor, Contract.Checkin.Column.sync_state);
                    // A null column leaves the sync state null; a stored name that matches no
                    // SyncState constant makes valueOf throw IllegalArgumentException.
                    bean.setSyncState(value == null ? null : Contract.SyncState.valueOf(value));
                }
            case timestamp:
                if (all || projectedColumns.contains(Contract.Checkin.Column.timestamp)) {
                    bean.setTimestamp(getCursorLong(cursor, Contract.Checkin.Column.timestamp));
                }
            case user_id:
                if (all || projectedColumns.contains(Contract.Checkin.Column.user_id)) {
                    bean.setUserId(getCursorLong(cursor, Contract.Checkin.Column.user_id));
                }
        }
    }
    /**
     * Creates a {@link ContentValues} instance that represents the given {@code bean}.
     *
     * @param bean the {@link com.mivatro.mobile.model.Checkin} to use as a data source
     */
    public static ContentValues toContentValues(Checkin bean) {
        ContentValues values = new ContentValues();
        // This uses the same fall-through as fromCursor, so every case from _id down runs for
        // every bean.
        switch (Contract.Checkin.Column._id) {
            // The _id case is empty, so the returned values never carry the row id.
            case _id:
            case checkin_id:
                values.put(Contract.Checkin.Column.checkin_id.name(), bean.getCheckinId());
            case hotspot_id:
                values.put(Contract.Checkin.Column.hotspot_id.name(), bean.getHotspotId());
            case data:
                values.put(Contract.Checkin.Column.data.name(), bean.getData());
            case last_updated:
                values.put(Contract.Checkin.Column.last_updated.name(), bean.getLastUpdated());
            case sync_state:
                // The enum is stored by name(), the same form that valueOf reads back in both
                // fromCursor and fromContentValues.
                values.put(Contract.Checkin.Column.sync_state.name(), bean.getSyncState() == null ? null : bean.getSyncState().name());
            case timestamp:
                values.put(Contract.Checkin.Column.timestamp.name(), bean.getTimestamp());
            case user_id:
                values.put(Contract.Checkin.Column.user_id.name(), bean.getUserId());
        }
        return values;
    }
    /**
     * Extracts all columns from the current row of the given {@code cursor} row, but only with
     * columns from the selected {@code projection}.
     * For better performance, omit the {@code projection} argument.
     *
     * @param cursor the database cursor to pull values from
     * @param projection specifies which columns to extract; if no columns are specified, all
     *                   database columns will be copied
     */
    public static Checkin fromCursor(Cursor cursor, Contract.Checkin.Column... projection) {
        // Columns left out of the projection keep whatever value a new Checkin starts with.
        Checkin result = new Checkin();
        fromCursor(cursor, result, projection);
        return result;
    }
    /**
     * Creates a {@link com.mivatro.mobile.model.Checkin} instance that represents the given {@code values}.
     *
     * @param bean the destination bean to store the values
     * @param values the source values to pull data from
     */
    public static Checkin fromContentValues(Checkin bean, ContentValues values) {
        switch (Contract.Checkin.Column._id) {
            case _id:
                // getAsInteger and getAsLong return null for an absent key, so every field is set,
                // and a missing key passes null to the setter instead of keeping the bean's old
                // value.
                bean.setId(values.getAsInteger(Contract.Checkin.Column._id.name()));
            case checkin_id:
                bean.setCheckinId(values.getAsLong(Contract.Checkin.Column.checkin_id.name()));
            case hotspot_id:
                bean.setHotspotId(values.getAsLong(Contract.Checkin.Column.hotspot_id.name()));
            case data:
                bean.setData(values.getAsString(Contract.Checkin.Column.data.name()));
            case last_updated:
                bean.setLastUpdated(values.getAsLong(Contract.Checkin.Column.last_updated.name()));
            case sync_state:
                // A name that matches no SyncState constant makes valueOf throw
                // IllegalArgumentException.
                bean.setSyncState(values.getAsString(Contract.Checkin.Column.sync_state.name()) == null ? null : Contract.SyncState.valueOf(values.getAsString(Contract.Checkin.Column.sync_state.name())));
            case timestamp:
                bean.setTimestamp(values.getAsLong(Contract.Checkin.Column.timestamp.name()));
            case user_id:
                bean.setUserId(values.getAsLong(Contract.Checkin.Column.user_id.name()));
        }
        // This is the same bean that was passed in, returned so calls can be chained.
        return bean;
    }
    
    
}
