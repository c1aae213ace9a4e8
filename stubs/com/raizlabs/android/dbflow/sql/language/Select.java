// Stand-in for DBFlow 4.x (com.raizlabs.android.dbflow), written for this project: only what the app calls.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

/**
 * SELECT 子句：不给列时为 *。
 */
public class Select {

    private final String columns;
    private final boolean count;

    public Select(IProperty... properties) {
        this(join(properties, "*"), false);
    }

    private Select(String columns, boolean count) {
        this.columns = columns;
        this.count = count;
    }

    static Select count(IProperty... properties) {
        return new Select("COUNT(" + join(properties, "*") + ")", true);
    }

    private static String join(IProperty[] properties, String none) {
        if (properties == null || properties.length == 0) {
            return none;
        }
        StringBuilder sb = new StringBuilder();
        for (IProperty property : properties) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(property.getQuery());
        }
        return sb.toString();
    }

    public <T> From<T> from(Class<T> table) {
        return new From<>(this, table);
    }

    String getColumns() {
        return columns;
    }

    boolean isCount() {
        return count;
    }
}
