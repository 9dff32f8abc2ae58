/*
 * Helpers for Android content-provider code: they turn a ContentValues into a one-row
 * MatrixCursor, build selection strings by joining clauses with AND or OR, read typed values from
 * a Cursor by enum column name, and walk a cursor's rows and columns as Java iterators. The typed
 * getters find the column through indexOf and pass the index to isValidNonNullCursorIndex, so a
 * missing column and an SQL NULL both come back as null. iterator and toHash move the cursor they
 * are given, so the caller's cursor position changes.
 */
package com.mivatro.mobile.provider;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.mivatro.mobile.Sanity;
import com.mivatro.mobile.common.Each;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CursorUtils {
	public static <T > T coalesce(T object,T nullAlternative) {
		return object == null ? nullAlternative : object;
	}

	/**
	 * When projection is null or empty, the columns come from the values' own keys and the single
	 * row holds every value; a named column missing from values gets a null cell.
	 */
	public static Cursor createValuesCursor(ContentValues values,String... projection) {
		if (projection == null || projection.length == 0) {
			projection = createValuesProjection(values);
		}
		MatrixCursor cursor = new MatrixCursor(projection);


		Object[] row = new Object[projection.length];
		for (Each.Indexed<String> column : Each.withIndex(projection)) {
			row[column.index] = values.get(column.value);
		}
		cursor.addRow(row);
		return cursor;
	}

	/**
	 * Create a projection of columns for a content provider from the given content values object
	 */
	public static String[] createValuesProjection(ContentValues values) {
		String[] projection;
		{
			// Column order follows valueSet() iteration order.
			projection = new String[values.size()];
			for (Each.Indexed<Map.Entry<String,Object>> e : Each.withIndex(values.valueSet())) {
				projection[e.index] = e.value.getKey();
			}
		}
		return projection;
	}


	/**
	 * Each enum column gives its toWhereString() clause, and the String overload joins them, so
	 * null or empty clauses are dropped there.
	 */
	public static String and(Contract.ColumnEnum...columns) {
		String[] clauses = new String[columns.length];
		for (Each.Indexed<Contract.ColumnEnum> column : Each.withIndex(columns)) {
			clauses[column.index] = column.value.toWhereString();
		}
		return and(clauses);
	}

	public static String or(Contract.ColumnEnum...columns) {
		String[] clauses = new String[columns.length];
		for (Each.Indexed<Contract.ColumnEnum> column : Each.withIndex(columns)) {
			clauses[column.index] = column.value.toWhereString();
		}
		return or(clauses);
	}

	/**
	 * Example: inFix("AND", "a=?", null, "", "b=?") drops the null and empty clauses and gives
	 * "(a=?) AND (b=?)"; one surviving clause comes back without parentheses, and none gives "".
	 */
	public static String inFix(String operator,String... clause) {
		List<String> list = new ArrayList<String>();
		for(String c:clause) {
			if(c != null && ! c.isEmpty()) {
				list.add(c);
			}
		}
		switch (list.size()) {
		case 0:
			return "";
		case 1:
			return list.get(0);
		default:
			StringBuilder buf = new StringBuilder();
			for(String s : list) {
				// The separator goes only before the second and later clauses; after the first,
				// buf holds at least "()", so it is never empty again.
				if(buf.length() != 0) {
					buf.append(' ').append(operator).append(' ');
				}
				buf.append('(').append(s).append(')');
			}
			return buf.toString();
		}

	}

	public static String or(String... clause) {
		return inFix("OR", clause);
	}

	public static String and(String... clause) {
		return inFix("AND", clause);
	}

	/**
	 * Make an and conjunction joining clause with itself scalar number of times.
	 */
	public static String and(String clause,int scalar) {
		// Example: and("x=?", 3) gives "(x=?) AND (x=?) AND (x=?)".
		return and(scale(clause, scalar));
	}

	/**
	 * Make an or conjunction joining clause with itself scalar number of times.
	 */
	public static String or(String clause,int scalar) {
		return or(scale(clause, scalar));
	}

	/**
	 * A scalar of 0 gives an empty array, so and/or then return ""; a negative scalar makes the
	 * array allocation throw NegativeArraySizeException.
	 */
	public static String[] scale(String s, int scalar) {
		String[] clauses = new String[scalar];
		for(int i = 0 ; i < scalar ; ++i) {
			clauses[i] = s;
		}
		return clauses;
	}



	public static Contract.SyncState getCursorState(Cursor c) {
		// The column name comes from the Hotspot contract. The stored text must exactly match a
		// SyncState constant, or valueOf throws IllegalArgumentException.
		final int index = c.getColumnIndex(Contract.Hotspot.Column.sync_state.name());
		if(!isValidNonNullCursorIndex(c, index)) {
			return null;
		}
		return Contract.SyncState.valueOf(c.getString(index));
	}

	public static Contract.SyncState getValuesState(ContentValues values) {
		final String name = Contract.Hotspot.Column.sync_state.name();
		// A missing key returns null, the same as a missing or NULL column in getCursorState.
		if(!values.containsKey(name)) {
			return null;
		}
		return Contract.SyncState.valueOf(values.getAsString(name));
	}



	public static <T extends Enum<T>>  String getCursorString(Cursor c,T column) {
		final int index = indexOf(c, column);
		return isValidNonNullCursorIndex(c, index) ? c.getString(index) : null;
	}

	public static boolean isValidNonNullCursorIndex(Cursor c, final int index) {
		// getColumnIndex returns -1 for an unknown column, so that test comes first and isNull
		// never receives -1.
		return -1 != index && !c.isNull(index);
	}
	public static <T extends Enum<T>>  Long getCursorLong(Cursor c,T column) {
		final int index = indexOf(c, column);
		return isValidNonNullCursorIndex(c, index) ? c.getLong(index) : null;
	}
	public static <T extends Enum<T>>  Integer getCursorInteger(Cursor c,T column) {
		final int index = indexOf(c, column);
		return isValidNonNullCursorIndex(c, index) ? c.getInt(index) : null;
	}

	public static <T extends Enum<T>>  Boolean getCursorBoolean(Cursor c,T column) {
		Integer integer = getCursorInteger(c, column);
		// Any positive stored integer reads as true, zero or a negative reads as false, and a NULL
		// or missing column stays null.
		return integer == null ? null : integer > 0;
	}



	public static <A,B>  boolean nullEquals(A a,B b) {
		return Sanity.nullEquals(a, b);
	}


	public static <T extends Enum<T>> int indexOf(Cursor cursor,T column) {
		return cursor.getColumnIndex(column.name());
	}


	/**
	 * Convert a cursor to a column -> value hash.
	 */
	@SuppressWarnings("resource")
	@SuppressLint("NewApi")
	public static Map<String,Object> toHash(Cursor cursor) {
		Map<String ,Object> values = new LinkedHashMap<String, Object>();
		// Reading starts after the cursor's current position, and each row writes to the same
		// keys, so the map ends with the last row's values; if no row remains, the map is empty.
		while(cursor.moveToNext()) {
			for(Each.Indexed<String> column : Each.withIndex(columnIterator(cursor))) {
				Object o = null;
				// BLOB columns match no case and are stored as null, like NULL ones.
				switch(cursor.getType(column.index)) {
				case Cursor.FIELD_TYPE_NULL:
					break;
				case Cursor.FIELD_TYPE_INTEGER:
					o = cursor.getLong(column.index);
					break;
				case Cursor.FIELD_TYPE_STRING:
					o = cursor.getString(column.index);
					break;
				case Cursor.FIELD_TYPE_FLOAT:
					o = cursor.getDouble(column.index);
					break;
				}

				values.put(column.value,o);
			}
		}
		return values;

	}


	public static Iterator<Cursor> iterator(final Cursor c) {
		return new Iterator<Cursor>() {
			@Override
			public boolean hasNext() {
				// A fresh cursor sits at position -1; with a count of 3, hasNext stays true until
				// the position reaches 2, the last row.
				return c.getPosition() < c.getCount() - 1;
			}
			@Override
			public Cursor next() {
				// This fails only when the cursor was moved elsewhere so that no next row exists.
				// The same cursor object is returned each time, so a caller must read its values
				// before calling next again.
				if(!c.moveToNext()) {
					throw new IllegalStateException("Cursor state changed outside of iterator");
				}
				return c;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}



	public static Iterable<Cursor> iterable(final Cursor c) {
		return new Iterable<Cursor>() {
			@Override
			public Iterator<Cursor> iterator() {
				// Each call wraps the same cursor without rewinding, so a second loop continues
				// from where the first one stopped.
				return CursorUtils.iterator(c);
			}

		};
	}
	public static Iterator<String> columnIterator(final Cursor c) {
		return new Iterator<String>() {
			// index counts the column names handed out so far, in cursor column order.
			private int index = 0;

			@Override
			public boolean hasNext() {
				return index < c.getColumnCount();
			}

			@Override
			public String next() {
				return c.getColumnName(index++);
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}


}
