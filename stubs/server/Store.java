/*
 * Stand-in for the app's business server, written for this project (not the original server).
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 替身服务器的存储：一个嵌入式 SQLite 库。每种记录一张表（表名就是 app 的 SQL 片段里写的表名），
 * 列为 Id INTEGER PRIMARY KEY、Json（整条记录）、_Pos（在父记录子列表里的位置），
 * 再加上记录每个顶层标量字段各一列（首次出现时 ALTER TABLE 加上），这样 app 写的 WHERE 片段可以原样执行。
 * 片段里引用了还不存在的表或列时，补建后重试（新列为 NULL）。
 */
final class Store {

    private static final Pattern NO_COLUMN = Pattern.compile("no such column: ([\\w.]+)");
    private static final Pattern NO_TABLE = Pattern.compile("no such table: (\\w+)");
    private static final Pattern TABLE_REF = Pattern.compile("\\b(T[BS]_\\w+)", Pattern.CASE_INSENSITIVE);

    private final Connection conn;
    /** 表名(小写) → (列名小写 → 列名) */
    private final Map<String, Map<String, String>> columns = new HashMap<>();

    Store(File db) throws SQLException {
        conn = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
        try (Statement s = conn.createStatement()) {
            s.execute("CREATE TABLE IF NOT EXISTS TS_Sequence (Name TEXT PRIMARY KEY, Value INTEGER)");
            s.execute("CREATE TABLE IF NOT EXISTS TS_File (Path TEXT PRIMARY KEY, Data BLOB)");
        }
    }

    synchronized void close() {
        try {
            conn.close();
        } catch (SQLException ignored) {
        }
    }

    /** 建表（已有则只读入列名）。 */
    synchronized void ensureTable(String table) throws SQLException {
        if (columns.containsKey(table.toLowerCase(Locale.ROOT))) {
            return;
        }
        try (Statement s = conn.createStatement()) {
            s.execute("CREATE TABLE IF NOT EXISTS " + q(table) + " (Id INTEGER PRIMARY KEY, Json TEXT, _Pos INTEGER)");
        }
        Map<String, String> cols = new LinkedHashMap<>();
        try (Statement s = conn.createStatement(); ResultSet r = s.executeQuery("PRAGMA table_info(" + q(table) + ")")) {
            while (r.next()) {
                String n = r.getString("name");
                cols.put(n.toLowerCase(Locale.ROOT), n);
            }
        }
        columns.put(table.toLowerCase(Locale.ROOT), cols);
    }

    private String column(String table, String name) throws SQLException {
        ensureTable(table);
        Map<String, String> cols = columns.get(table.toLowerCase(Locale.ROOT));
        String c = cols.get(name.toLowerCase(Locale.ROOT));
        if (c == null) {
            try (Statement s = conn.createStatement()) {
                s.execute("ALTER TABLE " + q(table) + " ADD COLUMN " + q(name));
            }
            cols.put(name.toLowerCase(Locale.ROOT), name);
            c = name;
        }
        return c;
    }

    /** 分配下一个 Id（不写记录）。 */
    synchronized long nextId(String table) throws SQLException {
        ensureTable(table);
        long max = 0;
        try (Statement s = conn.createStatement(); ResultSet r = s.executeQuery("SELECT MAX(Id) FROM " + q(table))) {
            if (r.next()) {
                max = r.getLong(1);
            }
        }
        try (PreparedStatement p = conn.prepareStatement("SELECT Value FROM TS_Sequence WHERE Name = ?")) {
            p.setString(1, table.toLowerCase(Locale.ROOT));
            try (ResultSet r = p.executeQuery()) {
                if (r.next()) {
                    max = Math.max(max, r.getLong(1));
                }
            }
        }
        long id = max + 1;
        try (PreparedStatement p = conn.prepareStatement("INSERT OR REPLACE INTO TS_Sequence (Name, Value) VALUES (?, ?)")) {
            p.setString(1, table.toLowerCase(Locale.ROOT));
            p.setLong(2, id);
            p.executeUpdate();
        }
        return id;
    }

    /** 按 Id 写入（插入或替换）一条记录；rec 必须带 Id。pos 为在父记录子列表里的位置，可为 null。 */
    synchronized void put(String table, JSONObject rec, Integer pos) throws SQLException {
        ensureTable(table);
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        cols.add("Id");
        vals.add(rec.getLongValue("Id"));
        cols.add("Json");
        vals.add(JSON.toJSONString(rec));
        cols.add("_Pos");
        vals.add(pos);
        Map<String, Object> seen = new HashMap<>();
        for (Map.Entry<String, Object> e : rec.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            if (!k.matches("\\w+") || k.equalsIgnoreCase("Id") || k.equalsIgnoreCase("Json") || k.equalsIgnoreCase("_Pos")) {
                continue;
            }
            if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean) {
                String c = column(table, k);
                if (seen.put(c.toLowerCase(Locale.ROOT), v) != null) {
                    continue;
                }
                cols.add(c);
                vals.add(sqlValue(v));
            }
        }
        StringBuilder sql = new StringBuilder("INSERT OR REPLACE INTO ").append(q(table)).append(" (");
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < cols.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(q(cols.get(i)));
            marks.append(i == 0 ? "?" : ", ?");
        }
        sql.append(") VALUES (").append(marks).append(")");
        update(sql.toString(), vals);
    }

    /**
     * 查询记录。where 为 app 给的片段（原样拼入，可为空），cond 为本服务器自己的条件（值走 args），
     * order 为 ORDER BY 子句（不含关键字，可为 null），limit &lt; 0 表示不分页。
     */
    synchronized List<JSONObject> select(String table, String where, String cond, List<Object> args,
                                         String order, int limit, int offset) throws SQLException {
        String sql = "SELECT Json FROM " + q(table) + whereClause(where, cond)
                + " ORDER BY " + (order == null ? "_Pos IS NULL, _Pos, Id" : order)
                + (limit >= 0 ? " LIMIT " + limit + " OFFSET " + offset : "");
        return withRetry(table, where + " " + order, () -> {
            List<JSONObject> out = new ArrayList<>();
            try (PreparedStatement p = prepare(sql, args); ResultSet r = p.executeQuery()) {
                while (r.next()) {
                    out.add(JSON.parseObject(r.getString(1), Feature.OrderedField));
                }
            }
            return out;
        });
    }

    synchronized int count(String table, String where, String cond, List<Object> args) throws SQLException {
        String sql = "SELECT COUNT(*) FROM " + q(table) + whereClause(where, cond);
        return withRetry(table, where, () -> {
            try (PreparedStatement p = prepare(sql, args); ResultSet r = p.executeQuery()) {
                return r.next() ? r.getInt(1) : 0;
            }
        });
    }

    synchronized int delete(String table, String where, String cond, List<Object> args) throws SQLException {
        String sql = "DELETE FROM " + q(table) + whereClause(where, cond);
        return withRetry(table, where, () -> {
            try (PreparedStatement p = prepare(sql, args)) {
                return p.executeUpdate();
            }
        });
    }

    synchronized JSONObject get(String table, long id) throws SQLException {
        List<Object> args = new ArrayList<>();
        args.add(id);
        List<JSONObject> l = select(table, null, "Id = ?", args, null, -1, 0);
        return l.isEmpty() ? null : l.get(0);
    }

    synchronized void putFile(String path, byte[] data) throws SQLException {
        List<Object> vals = new ArrayList<>();
        vals.add(path);
        vals.add(data);
        update("INSERT OR REPLACE INTO TS_File (Path, Data) VALUES (?, ?)", vals);
    }

    synchronized byte[] getFile(String path) throws SQLException {
        try (PreparedStatement p = conn.prepareStatement("SELECT Data FROM TS_File WHERE Path = ?")) {
            p.setString(1, path);
            try (ResultSet r = p.executeQuery()) {
                return r.next() ? r.getBytes(1) : null;
            }
        }
    }

    private interface Work<T> {
        T run() throws SQLException;
    }

    /** 片段引用了不存在的表或列时补建再试（列加到主表和片段里点名的表）。 */
    private <T> T withRetry(String table, String fragment, Work<T> work) throws SQLException {
        ensureTable(table);
        for (int i = 0; ; i++) {
            try {
                return work.run();
            } catch (SQLException e) {
                String msg = String.valueOf(e.getMessage());
                Matcher mc = NO_COLUMN.matcher(msg);
                Matcher mt = NO_TABLE.matcher(msg);
                if (i >= 8) {
                    throw e;
                } else if (mt.find()) {
                    ensureTable(mt.group(1));
                } else if (mc.find()) {
                    String col = mc.group(1);
                    col = col.substring(col.lastIndexOf('.') + 1);
                    column(table, col);
                    Matcher mr = TABLE_REF.matcher(fragment == null ? "" : fragment);
                    while (mr.find()) {
                        column(mr.group(1), col);
                    }
                } else {
                    throw e;
                }
            }
        }
    }

    private void update(String sql, List<Object> args) throws SQLException {
        try (PreparedStatement p = prepare(sql, args)) {
            p.executeUpdate();
        }
    }

    private PreparedStatement prepare(String sql, List<Object> args) throws SQLException {
        PreparedStatement p = conn.prepareStatement(sql);
        if (args != null) {
            for (int i = 0; i < args.size(); i++) {
                p.setObject(i + 1, sqlValue(args.get(i)));
            }
        }
        return p;
    }

    private static String whereClause(String where, String cond) {
        boolean w = where != null && !where.trim().isEmpty();
        boolean c = cond != null && !cond.isEmpty();
        if (w && c) {
            return " WHERE (" + where + ") AND (" + cond + ")";
        }
        return w ? " WHERE (" + where + ")" : c ? " WHERE " + cond : "";
    }

    private static Object sqlValue(Object v) {
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1 : 0;
        }
        if (v instanceof BigDecimal) {
            BigDecimal d = (BigDecimal) v;
            return d.scale() <= 0 && d.abs().compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) < 0 ? (Object) d.longValue() : (Object) d.doubleValue();
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        return v;
    }

    /** 标识符加双引号。 */
    static String q(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
