/*
 * Wraps a cursor and renames columns through the subclass's map. getColumnIndex passes the
 * requested name through map before looking it up, and getColumnNames returns each underlying name
 * passed through map.
 */
package com.mivatro.mobile.provider;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.mivatro.mobile.common.Each;
import com.mivatro.mobile.common.Each.Indexed;

/**
 * A Cursor that has renamed all the columns in the select result.
 */
public abstract class MappingCursor extends CursorWrapper {

	public MappingCursor(Cursor cursor) {
		super(cursor);
	}

	public abstract String map(String column);

	public int getColumnIndex(String columnName) {
		return super.getColumnIndex(map(columnName));
	}

	public String[] getColumnNames() {
		String[] values = super.getColumnNames();
		String[] result = new String[values.length];
		for (Indexed<String> column : Each.withIndex(values)) {
			result[column.index] = map(column.value);
		}
		return result;
	}

	/**
	 * Looks up the column on the given cursor rather than through this wrapper, so the name is not
	 * mapped.
	 */
	protected boolean hasColumn(Cursor cursor, String column) {
		return -1 != cursor.getColumnIndex(column);
	}
}
