// Stand-in for DBFlow 4.x (com.raizlabs.android.dbflow), written for this project: only what the app calls.
package com.raizlabs.android.dbflow.sql.language;

import java.util.List;

/**
 * WHERE 中的一个条件。值不拼进 SQL，而是写成 ? 并按顺序加入 args。
 */
public interface SQLOperator {

    void appendConditionToQuery(StringBuilder sql, List<String> args);
}
