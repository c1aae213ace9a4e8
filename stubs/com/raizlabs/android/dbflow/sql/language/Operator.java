// Stand-in for DBFlow 4.x (com.raizlabs.android.dbflow), written for this project: only what the app calls.
package com.raizlabs.android.dbflow.sql.language;

import java.util.List;

/**
 * 单列条件，如 `Name`=? 或 `Name` LIKE ?。值为 null 的相等条件写作 IS NULL。
 */
public class Operator<T> implements SQLOperator {

    private final String column;
    private final String operation;
    private final Object value;

    public Operator(String column, String operation, Object value) {
        this.column = column;
        this.operation = operation;
        this.value = value;
    }

    @Override
    public void appendConditionToQuery(StringBuilder sql, List<String> args) {
        sql.append(column);
        if (value == null && "=".equals(operation)) {
            sql.append(" IS NULL");
            return;
        }
        sql.append(' ').append(operation).append(" ?");
        args.add(String.valueOf(value));
    }
}
