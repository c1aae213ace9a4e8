// Stand-in for DBFlow 4.x (com.raizlabs.android.dbflow), written for this project: only what the app calls.
package com.raizlabs.android.dbflow.sql.language.property;

/**
 * 表的一列。
 */
public interface IProperty {

    /** 加了反引号的列名。 */
    String getQuery();
}
