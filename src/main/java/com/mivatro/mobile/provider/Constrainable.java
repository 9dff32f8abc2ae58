package com.mivatro.mobile.provider;

/**
 * An interface for any class that can be constrained by a SELECT-style SQL WHERE clause.
 */
public interface Constrainable {
    /**
     * Constrains by a SELECT-style WHERE clause. Any SELECT-style WHERE clause applied to this
     * query builder must be AND-able, so another WHERE clause may not be included as part of
     * the given SQL, only the rest of the clause may be included.
     *
     * @param whereClause a SELECT-style SQL WHERE clause, excluding the "WHERE" keyword
     * @param where one or more objects to insert into the WHERE clause,
     *              after the clause is processed by
     *              {@link java.util.Formatter#format(String, Object...)}
     * <p>
     * For example, "id = 4 OR timestamp > 132182914" or
     * "name like '%guy%' AND (status is null OR status = 'bachelor' )".
     */
    QueryBuilder.Constraints where(String whereClause, String... where);
    /**
     * Constrains by a single value.
     *
     * @param column the name of the column to constrain
     * @param value the value to match
     */
    QueryBuilder.Constraints where(String column, String value);
    /**
     * Constrains by a pre-escaped value.
     *
     * @param column the column to constrain
     * @param value the value to match
     */
    QueryBuilder.Constraints where(Contract.ColumnEnum column, String value);
    /**
     * Constrains the requested column if its value does not equal the given {@code value}.
     *
     * @param column the column to constrain
     * @param value the value to not match
     */
    QueryBuilder.Constraints whereNot(Contract.ColumnEnum column, String value);
    /**
     * Constrains the given column if the column's value is null or equals the given object.
     *
     * @param column the column to constrain
     * @param value the value to match
     */
    QueryBuilder.Constraints whereIsNullOr(Contract.ColumnEnum column, String value);
    /**
     * Constrains the given column if the column's value is null or doesn't match any of the given
     * values.
     *
     * @param column the column to constrain
     * @param values a list of values to not match
     */
    QueryBuilder.Constraints whereIsNullOrNot(Contract.ColumnEnum column, String... values);
    /**
     * Constrains the given column to only match if the column's value is null.
     *
     * @param column the column to constrain
     */
    QueryBuilder.Constraints whereIsNull(Contract.ColumnEnum column);
    /**
     * Constrains the given column to only match if the column's value is not null.
     *
     * @param column the column to constrain
     */
    QueryBuilder.Constraints whereIsNotNull(Contract.ColumnEnum column);
}
