// Stand-in for DBFlow 4.x (com.raizlabs.android.dbflow), written for this project: only what the app calls.
package com.raizlabs.android.dbflow.sql;

/**
 * SQL 文本的小工具。
 */
public final class QueryBuilder {

    private QueryBuilder() {
    }

    /**
     * 给名字加反引号，已加过的原样返回：Name 与 `Name` 都得到 `Name`。
     */
    public static String quoteIfNeeded(String name) {
        if (name == null || (name.length() > 1 && name.startsWith("`") && name.endsWith("`"))) {
            return name;
        }
        return "`" + name + "`";
    }
}
