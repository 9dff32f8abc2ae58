/*
 * Builds content-provider queries and runs them, either directly through a ContentProviderClient
 * or as a CursorLoader. Callers set a URI and projection, then start a filter with a where method,
 * which stores a Constraints object in the builder and returns it. Later and/or calls on that
 * object extend the same filter in place. The inner Constraints class shares the builder's state:
 * its order methods write the builder's sort field, and its exec/createLoader run the builder.
 * Each run converts the set-based projection and the value list to arrays, or to null when they
 * are empty.
 */
package com.mivatro.mobile.provider;

import android.content.ContentProviderClient;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v4.content.CursorLoader;

import com.mivatro.mobile.provider.Contract.ColumnEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class QueryBuilder implements Constrainable
{
    /**
     * Suffixes appended to a column name by the null-test and case-insensitive ordering methods.
     * For a column named foo, whereIsNull gives "foo IS NULL".
     */
    public static final String IS_NULL = " IS NULL";
    public static final String IS_NOT_NULL = " IS NOT NULL";
    public static final String COLLATE_NOCASE = " COLLATE NOCASE";

    /**
     * Lets a caller build its own CursorLoader while receiving the same URI, projection,
     * selection, arguments and sort order that createLoader(Context) would pass.
     */
    public interface LoaderFactory
    {
        public CursorLoader createLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs,
                                         String orderBy);
    }

    private Uri uri;
    /**
     * A LinkedHashSet keeps first-seen column order and drops repeats, so setting ("a", "b", "a")
     * yields the projection ["a", "b"].
     */
    private Set<String> projection = new LinkedHashSet<String>();
    /**
     * The one filter the builder runs. Each builder-level where call replaces it. and/or calls on
     * the returned object change it in place.
     */
    private Constraints constraints;
    private String order;

    public QueryBuilder()
    {
        super();
    }

    public QueryBuilder(Uri uri)
    {
        this();
        setUri(uri);
    }

    public QueryBuilder(Uri uri, String... projection)
    {
        this(uri);
        setProjection(projection);
    }

    public QueryBuilder(Uri uri, ColumnEnum... projection)
    {
        this(uri);
        setProjection(projection);
    }

    /**
     * Replaces any earlier projection instead of adding to it.
     */
    public QueryBuilder setProjection(String... projection)
    {
        this.projection.clear();
        this.projection.addAll(Arrays.asList(projection));
        return this;
    }

    public QueryBuilder setProjection(ColumnEnum... projection)
    {
        this.projection.clear();
        this.projection.addAll(Arrays.asList(Contract.createProjection(projection)));
        return this;
    }

    public QueryBuilder setUri(Uri uri)
    {
        this.uri = uri;
        return this;
    }

    public Cursor exec(ContentProviderClient client) throws RemoteException
    {
        return client.query(uri, getProjectionArray(), getConstraints(), getValuesArray(), getOrder());
    }

    /**
     * The result of moveToFirst is not checked, so on an empty result the cursor stays before the
     * first row. Callers of the first* readers must expect at least one row.
     */
    public Cursor first(final ContentProviderClient client) throws RemoteException
    {
        Cursor c = exec(client);
        c.moveToFirst();
        return c;
    }

    /**
     * Reads column 0, which is the first projected column. The finally block closes the cursor
     * even if getLong throws.
     */
    public Long firstLong(final ContentProviderClient client) throws RemoteException
    {
        Cursor c = first(client);
        try
        {
            return c.getLong(0);
        }
        finally
        {
            c.close();
        }
    }

    public String firstString(final ContentProviderClient client) throws RemoteException
    {
        Cursor c = first(client);
        try
        {
            return c.getString(0);
        }
        finally
        {
            c.close();
        }
    }

    public Integer firstInteger(final ContentProviderClient client) throws RemoteException
    {
        Cursor c = first(client);
        try
        {
            return c.getInt(0);
        }
        finally
        {
            c.close();
        }
    }

    public CursorLoader createLoader(Context context)
    {
        return new CursorLoader(context, uri, getProjectionArray(), getConstraints(), getValuesArray(), getOrder());
    }

    public CursorLoader createLoader(Context context, LoaderFactory f)
    {
        return f.createLoader(context, uri, getProjectionArray(), getConstraints(), getValuesArray(), getOrder());
    }

    /**
     * An empty set gives null, which a content provider treats as "all columns".
     */
    public String[] getProjectionArray()
    {
        return projection.isEmpty() ? null : projection.toArray(new String[projection.size()]);
    }

    public String getConstraints()
    {
        return constraints != null ? constraints.toString() : null;
    }

    public String[] getValuesArray()
    {
        // With no filter set, both the selection and its arguments are null.
        return constraints != null ? constraints.getValuesArray() : null;
    }

    private String getOrder()
    {
        return order;
    }

    @Override
    public Constraints where(String constraint, String value)
    {
        // Replaces any earlier filter, including one already extended with and/or.
        return constraints = new Constraints(constraint, value);
    }

    @Override
    public Constraints where(String constraints, String... values)
    {

        return this.constraints = new Constraints(constraints, values);
    }

    @Override
    public Constraints where(ColumnEnum constraint, String value)
    {
        // toWhereString builds the selection text, and the call resolves to where(String, String),
        // which stores the result.
        return constraints = where(constraint.toWhereString(), value);
    }

    @Override
    public Constraints whereNot(ColumnEnum constraint, String value)
    {
        return constraints = where(constraint.toWhereNotString(), value);
    }

    @Override
    public Constraints whereIsNotNull(ColumnEnum constraint)
    {
        // where is called with no values, so it resolves to the varargs overload with an empty
        // array, and the filter has no arguments.
        return constraints = where(constraint.name() + IS_NOT_NULL);
    }

    @Override
    public Constraints whereIsNull(ColumnEnum constraint)
    {
        return constraints = where(constraint.name() + IS_NULL);
    }

    @Override
    public Constraints whereIsNullOr(ColumnEnum constraint, String value)
    {
        // whereIsNull installs a new filter first, and or then extends that same object. The
        // builder ends up holding the combined filter.
        return constraints = whereIsNull(constraint).or(constraint, value);
    }

    @Override
    public Constraints whereIsNullOrNot(ColumnEnum constraint, String... value)
    {
        return constraints = whereIsNull(constraint).orNot(constraint, value);
    }

    public QueryBuilder order(String order)
    {
        this.order = order;
        return this;
    }

    /**
     * For example, "name" becomes "name COLLATE NOCASE". A later call replaces it.
     */
    public QueryBuilder orderNoCase(String order)
    {
        this.order = order + COLLATE_NOCASE;
        return this;
    }

    /**
     * A filter made of a selection string plus its positional argument values. It is an inner
     * class, so it can write the owning builder's sort order and run that builder.
     */
    public class Constraints implements Constrainable
    {
        private String constraints = null;
        private List<String> values = new ArrayList<String>();

        /**
         * A null values array leaves the list empty, and getValuesArray then returns null.
         */
        public Constraints(String constraints, String... values)
        {
            super();
            this.constraints = constraints;
            if (values != null)
            {
                this.values.addAll(Arrays.asList(values));
            }
        }

        /**
         * On a Constraints object, where returns a new, separate object and changes neither this
         * one nor the builder. That new object can be passed to or(Constraints) or
         * and(Constraints).
         */
        @Override
        public Constraints where(String constraint, String value)
        {
            return new Constraints(constraint, value);
        }

        @Override
        public Constraints where(String constraints, String... values)
        {
            return new Constraints(constraints, values);
        }

        @Override
        public Constraints where(ColumnEnum constraint, String value)
        {
            return where(constraint.toWhereString(), value);
        }

        @Override
        public Constraints whereNot(ColumnEnum constraint, String value)
        {
            return where(constraint.toWhereNotString(), value);
        }

        @Override
        public Constraints whereIsNotNull(ColumnEnum constraint)
        {
            return where(constraint.name() + IS_NOT_NULL);
        }

        @Override
        public Constraints whereIsNull(ColumnEnum constraint)
        {
            return where(constraint.name() + IS_NULL);
        }

        @Override
        public Constraints whereIsNullOr(ColumnEnum constraint, String value)
        {
            return whereIsNull(constraint).or(constraint, value);
        }

        @Override
        public Constraints whereIsNullOrNot(ColumnEnum constraint, String... value)
        {
            return whereIsNull(constraint).orNot(constraint, value);
        }

        public Constraints or(Constraints nested)
        {
            // Joining a filter with itself would append its own text and values to itself, so this
            // case is rejected.
            if (nested == this)
            {
                throw new IllegalArgumentException();
            }
            // The nested values are appended after this filter's values, so the argument order
            // matches the order of placeholders in the joined selection.
            or(nested.toString(), nested.getValuesArray());
            return this;
        }

        public Constraints or(String constraint, String... values)
        {
            this.constraints = CursorUtils.or(this.constraints, constraint);
            if (values != null)
            {
                this.values.addAll(Arrays.asList(values));
            }
            return this;
        }

        public Constraints or(ColumnEnum constraint, String... values)
        {
            return or(constraint.toWhereString(), values);
        }

        public Constraints orNot(ColumnEnum constraint, String... values)
        {
            // Reads values.length, so values must not be null here, unlike in or(String,
            // String...).
            return or(CursorUtils.and(constraint.toWhereNotString(), values.length), values);
        }

        public Constraints orIsNotNull(ColumnEnum constraint)
        {
            return or(constraint.name() + IS_NOT_NULL);
        }

        public Constraints orIsNull(ColumnEnum constraint)
        {
            return or(constraint.name() + IS_NULL);
        }

        /**
         * Same as or, but joins with AND. Values are appended in call order to match the
         * placeholders.
         */
        public Constraints and(String constraint, String... values)
        {
            this.constraints = CursorUtils.and(this.constraints, constraint);
            if (values != null)
            {
                this.values.addAll(Arrays.asList(values));
            }
            return this;
        }

        public Constraints and(ColumnEnum constraint, String value)
        {
            return and(constraint.toWhereString(), value);
        }

        public Constraints and(Constraints nested)
        {
            if (nested == this)
            {
                throw new IllegalArgumentException();
            }
            and(nested.toString(), nested.getValuesArray());
            return this;
        }

        public Constraints andNot(ColumnEnum constraint, String... values)
        {
            return and(CursorUtils.and(constraint.toWhereNotString(), values.length), values);
        }

        public Constraints andIsNotNull(ColumnEnum constraint)
        {
            return and(constraint.name() + IS_NOT_NULL);
        }

        public Constraints andIsNull(ColumnEnum constraint)
        {
            return and(constraint.name() + IS_NULL);
        }

        /**
         * Writes the builder's sort order, so the last order call on the builder or any of its
         * Constraints wins.
         */
        public Constraints order(String order)
        {
            QueryBuilder.this.order = order;
            return this;
        }

        public Constraints orderNoCase(String order)
        {
            QueryBuilder.this.order = order + COLLATE_NOCASE;
            return this;
        }

        public Constraints order(ColumnEnum... columns)
        {
            // Joins several columns into one sort clause. The NOCASE variant below also passes the
            // collation suffix to the join.
            QueryBuilder.this.order = Contract.commaJoin(columns);
            return this;
        }

        public Constraints orderNoCase(ColumnEnum... columns)
        {
            QueryBuilder.this.order = Contract.commaJoin(COLLATE_NOCASE, columns);
            return this;
        }

        /**
         * Runs the builder with whatever filter the builder currently holds. That is this object
         * only if it came from one of the builder's where methods or was chained from one.
         */
        public Cursor exec(ContentProviderClient client) throws RemoteException
        {
            return QueryBuilder.this.exec(client);
        }

        public CursorLoader createLoader(Context context)
        {
            return QueryBuilder.this.createLoader(context);
        }

        @Override
        public String toString()
        {
            return constraints;
        }

        /**
         * Returns null when there are no values, so a selection without placeholders gets no
         * argument array.
         */
        public String[] getValuesArray()
        {
            return values.isEmpty() ? null : values.toArray(new String[values.size()]);
        }
    }
}
