// Stand-in for DBFlow 4.x (com.raizlabs.android.dbflow), written for this project: only what the app calls.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

import java.util.ArrayList;
import java.util.List;

/**
 * 带条件的查询：SELECT 列 FROM 表 [WHERE 条件]，条件值作为参数传给 SQLite。
 */
public class Where<T> {

    private final Select select;
    private final Class<T> table;
    private final List<String> separators = new ArrayList<>();
    private final List<SQLOperator> conditions = new ArrayList<>();

    Where(Select select, Class<T> table, SQLOperator... conditions) {
        this.select = select;
        this.table = table;
        for (SQLOperator condition : conditions) {
            add("AND", condition);
        }
    }

    /**
     * Only or can be chained onto these conditions here, whereas DBFlow's own Where also offers
     * and, groupBy, having, orderBy, limit and offset.
     */
    public Where<T> or(SQLOperator condition) {
        return add("OR", condition);
    }

    private Where<T> add(String separator, SQLOperator condition) {
        separators.add(separator);
        conditions.add(condition);
        return this;
    }

    private String buildQuery(ModelAdapter<T> adapter, List<String> args) {
        StringBuilder sql = new StringBuilder("SELECT ").append(select.getColumns())
                .append(" FROM ").append(adapter.getTableName());
        for (int i = 0; i < conditions.size(); i++) {
            sql.append(i == 0 ? " WHERE " : " " + separators.get(i) + " ");
            conditions.get(i).appendConditionToQuery(sql, args);
        }
        return sql.toString();
    }

    public List<T> queryList() {
        ModelAdapter<T> adapter = FlowManager.getModelAdapter(table);
        List<String> args = new ArrayList<>();
        String sql = buildQuery(adapter, args);
        List<T> list = new ArrayList<>();
        FlowCursor cursor = FlowManager.getWritableDatabase().rawQuery(sql, args.toArray(new String[0]));
        try {
            while (cursor.moveToNext()) {
                T model = adapter.newInstance();
                adapter.loadFromCursor(cursor, model);
                list.add(model);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /** 是否有结果；COUNT 查询看计数是否大于 0。 */
    public boolean hasData(DatabaseWrapper wrapper) {
        ModelAdapter<T> adapter = FlowManager.getModelAdapter(table);
        List<String> args = new ArrayList<>();
        String sql = buildQuery(adapter, args);
        String[] bind = args.toArray(new String[0]);
        if (select.isCount()) {
            return wrapper.longForQuery(sql, bind) > 0;
        }
        FlowCursor cursor = wrapper.rawQuery(sql, bind);
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }
}
