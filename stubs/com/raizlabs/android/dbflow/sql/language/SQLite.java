// Stand-in for DBFlow 4.x (com.raizlabs.android.dbflow), written for this project: only what the app calls.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

/**
 * 查询的入口。
 */
public final class SQLite {

    private SQLite() {
    }

    /** SELECT COUNT(*)（或 COUNT(列)）。 */
    public static Select selectCountOf(IProperty... properties) {
        return Select.count(properties);
    }
}
