// Stand-in for DBFlow 4.x (com.raizlabs.android.dbflow), written for this project: only what the app calls.
package com.raizlabs.android.dbflow.sql.language;

import java.util.List;

/**
 * SELECT ... FROM 表，可直接查询，或接 where 条件。
 */
public class From<T> {

    private final Select select;
    private final Class<T> table;

    From(Select select, Class<T> table) {
        this.select = select;
        this.table = table;
    }

    /** 多个条件之间用 AND 连接。 */
    public Where<T> where(SQLOperator... conditions) {
        return new Where<>(select, table, conditions);
    }

    public List<T> queryList() {
        return where().queryList();
    }
}
