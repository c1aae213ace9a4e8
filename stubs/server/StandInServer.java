/*
 * Stand-in for the app's business server, written for this project (not the original server).
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * app 业务服务器的替身：在本机监听，POST 任意前缀/方法名（如 http://127.0.0.1:8888/373/yifa.asmx/Login），
 * 表单字段 DataTypeName、Body、Param、PageInfo、Token，答回 JSON 信封
 * {HasError, Information, Value, PageInfo, Tag, MValue, AffectedRowCount}；
 * GET /账套号/product/路径 取货品图片。数据存在嵌入式 SQLite 库里，新库先装入种子文件 stubs/server/seed.json。
 * <p>
 * 用法：java server.StandInServer [端口] [库文件]；或系统属性 server.port、server.db、server.seed、server.host。
 */
public final class StandInServer {

    private static final Pattern PICTURE = Pattern.compile("^/[^/]+/product/(.+)$");

    private static HttpServer http;
    private static ExecutorService executor;
    private static Store store;
    private static Ops ops;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("server.port", 8888);
        String db = args.length > 1 ? args[1] : System.getProperty("server.db");
        start(port, db == null ? null : new File(db));
    }

    /**
     * 启动服务器。db 为 null 时用一个新的临时库；库是新的（不存在或为空）时装入种子数据。
     * 端口为 0 时由系统挑选。返回实际端口。
     */
    public static synchronized int start(int port, File db) throws Exception {
        if (http != null) {
            throw new IllegalStateException("already started");
        }
        if (db == null) {
            db = File.createTempFile("standin-server", ".db");
            db.deleteOnExit();
        }
        boolean fresh = !db.exists() || db.length() == 0;
        store = new Store(db);
        if (fresh) {
            seed(store, seedFile());
        }
        ops = new Ops(store);
        String host = System.getProperty("server.host", "127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 0);
        http.createContext("/", StandInServer::exchange);
        executor = Executors.newSingleThreadExecutor();
        http.setExecutor(executor);
        http.start();
        int actual = http.getAddress().getPort();
        System.out.println("listening on " + actual);
        System.out.flush();
        return actual;
    }

    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            store.close();
            http = null;
        }
    }

    /** 种子文件：系统属性 server.seed，否则从当前目录或类所在目录往上找 stubs/server/seed.json。 */
    private static File seedFile() throws Exception {
        String p = System.getProperty("server.seed");
        if (p != null) {
            return new File(p);
        }
        File dir = new File(".").getAbsoluteFile();
        File classes = new File(StandInServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        for (File start : new File[]{dir, classes}) {
            for (File d = start; d != null; d = d.getParentFile()) {
                File f = new File(d, "stubs/server/seed.json");
                if (f.isFile()) {
                    return f;
                }
            }
        }
        throw new IOException("seed file stubs/server/seed.json not found (set -Dserver.seed)");
    }

    /** 种子文件为 {表名: [记录, …]}，以 "_" 开头的键是说明。 */
    private static void seed(Store s, File f) throws Exception {
        JSONObject all = JSON.parseObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), Feature.OrderedField);
        for (Map.Entry<String, Object> e : all.entrySet()) {
            if (e.getKey().startsWith("_")) {
                continue;
            }
            s.ensureTable(e.getKey());
            for (Object o : (JSONArray) e.getValue()) {
                JSONObject rec = (JSONObject) o;
                if (rec.getLongValue("Id") <= 0) {
                    rec.put("Id", s.nextId(e.getKey()));
                }
                s.put(e.getKey(), rec, null);
            }
        }
    }

    private static void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod())) {
                Matcher m = PICTURE.matcher(path);
                byte[] data = m.matches() ? Products.picture(store, m.group(1)) : null;
                if (data == null) {
                    send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, data.length > 3 && data[1] == 'P' ? "image/png" : "image/jpeg", data);
                }
                return;
            }
            Ops.Req r = new Ops.Req();
            String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
            r.method = p.substring(p.lastIndexOf('/') + 1);
            r.path = p;
            r.host = ex.getRequestHeaders().getFirst("Host");
            readFields(ex, r.fields);
            r.type = value(r.fields.get("DataTypeName"));
            r.body = value(r.fields.get("Body"));
            r.token = value(r.fields.get("Token"));
            r.param = param(value(r.fields.get("Param")));
            r.page = page(value(r.fields.get("PageInfo")));
            JSONObject answer = p.endsWith(CloudPay.PATH) ? CloudPay.answer(r.fields) : ops.handle(r);
            byte[] out = JSON.toJSONString(answer, SerializerFeature.WriteMapNullValue,
                    SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8);
            send(ex, 200, "application/json; charset=utf-8", out);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 200, "application/json; charset=utf-8",
                    JSON.toJSONString(Ops.error("服务器处理出错：" + e.getMessage()), SerializerFeature.WriteMapNullValue)
                            .getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** 表单字段：URL 查询串与 application/x-www-form-urlencoded 正文（正文为 JSON 对象时取其键值）。 */
    private static void readFields(HttpExchange ex, Map<String, String> fields) throws IOException {
        parseForm(ex.getRequestURI().getRawQuery(), fields);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] b = new byte[65536];
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
        }
        String text = new String(buf.toByteArray(), StandardCharsets.UTF_8);
        if (text.trim().startsWith("{")) {
            JSONObject o = JSON.parseObject(text);
            for (String k : o.keySet()) {
                fields.put(k, o.getString(k));
            }
        } else {
            parseForm(text, fields);
        }
    }

    private static void parseForm(String s, Map<String, String> fields) throws IOException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            fields.put(k, v);
        }
    }

    private static String value(String s) {
        return s == null ? "" : s;
    }

    /** Param："" 或 JSON 数组文本，宽松解析（允许单引号）；不是数组时当作单个元素。 */
    private static JSONArray param(String s) {
        JSONArray a = new JSONArray();
        if (s.trim().isEmpty()) {
            return a;
        }
        try {
            Object o = JSON.parse(s);
            if (o instanceof JSONArray) {
                return (JSONArray) o;
            }
            a.add(o);
        } catch (Exception e) {
            a.add(s);
        }
        return a;
    }

    private static JSONObject page(String s) {
        if (s.trim().isEmpty()) {
            return null;
        }
        try {
            return JSON.parseObject(s);
        } catch (Exception e) {
            return null;
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(data);
        }
    }

    private StandInServer() {
    }
}
