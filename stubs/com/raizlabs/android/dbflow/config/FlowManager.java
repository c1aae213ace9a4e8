// Stand-in for DBFlow 4.x (com.raizlabs.android.dbflow), written for this project: only what the app calls.
package com.raizlabs.android.dbflow.config;

import android.content.Context;

import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.valnevik.yifa.database.AppDatabase;
import com.valnevik.yifa.database.model.UnitModel_Table;

/**
 * 本地数据库入口。没有注解处理器，所以表在这里手工登记：UnitModel 对应 UnitModel_Table，
 * 数据库名和版本取自 AppDatabase。Application 启动时调用一次 init(Context)。
 */
public final class FlowManager {

    private static DatabaseDefinition database;

    private FlowManager() {
    }

    /**
     * 打开（首次时创建）数据库 AppDatabase.NAME，并登记各表的适配器。重复调用不做事。
     */
    public static synchronized void init(Context context) {
        if (database != null) {
            return;
        }
        DatabaseDefinition definition = new DatabaseDefinition(context.getApplicationContext(),
                AppDatabase.NAME, AppDatabase.VERSION);
        definition.addModelAdapter(new UnitModel_Table(definition));
        database = definition;
    }

    public static DatabaseDefinition getDatabase() {
        if (database == null) {
            throw new IllegalStateException("FlowManager.init(Context) has not been called");
        }
        return database;
    }

    public static DatabaseWrapper getWritableDatabase() {
        return getDatabase().getWritableDatabase();
    }

    /**
     * An unregistered class throws IllegalArgumentException here, where DBFlow throws its
     * InvalidDBConfiguration.
     */
    public static <T> ModelAdapter<T> getModelAdapter(Class<T> table) {
        return getDatabase().getModelAdapter(table);
    }
}
