// Stand-in for DBFlow 4.x (com.raizlabs.android.dbflow), written for this project: only what the app calls.
package com.raizlabs.android.dbflow.sql.language.property;

import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.Operator;

/**
 * 表中类型为 T 的一列，用来写 WHERE 条件。
 */
public class Property<T> implements IProperty {

    private final String name;

    /** table 是列所在的模型类，这里只用列名。 */
    public Property(Class<?> table, String columnName) {
        this.name = QueryBuilder.quoteIfNeeded(columnName);
    }

    @Override
    public String getQuery() {
        return name;
    }

    public Operator<T> eq(T value) {
        return new Operator<>(name, "=", value);
    }

    public Operator<T> like(String pattern) {
        return new Operator<>(name, "LIKE", pattern);
    }
}
