/*
 * Stand-in for the app's business server, written for this project (not the original server).
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * 替身服务器的业务：登录一族、令牌、通用的 Create/Fetch/FetchList/Save/SaveLoad/Delete/Execute，
 * 以及个别 DataTypeName 的特别规则（SPECIAL，键为 "方法/DataTypeName"）。
 */
final class Ops {

    /** 支持的最高版本号之内的服务器版本（app 与 Constants.MAX_SERVER_VERSION 比较）。 */
    static final int SERVER_VERSION = 3010358;
    static final String SERVER_VERSION_STRING = "3.1.3.58";

    /** 一次调用：方法名与表单字段。 */
    static final class Req {
        String method;
        String type = "";
        String body = "";
        JSONArray param = new JSONArray();
        JSONObject page;
        String token = "";
        /** 其余表单字段（登录一族用）。 */
        Map<String, String> fields = new HashMap<>();
        /** 请求的 Host 头（如 127.0.0.1:8888）与路径。 */
        String host;
        String path;
        Session session;
    }

    /** 登录后的会话。 */
    static final class Session {
        String token;
        JSONObject user;
        JSONObject employee;
        int accountId;
    }

    /** 业务错误：HTTP 200，HasError true，Information 为消息。 */
    static final class Fail extends RuntimeException {
        Fail(String msg) {
            super(msg);
        }
    }

    interface Handler {
        JSONObject apply(Req r) throws Exception;
    }

    private final Store store;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Handler> special = new HashMap<>();
    private final Print print;

    Ops(Store store) {
        this.store = store;
        special.put("Fetch/CurrentUser", this::currentUser);
        print = new Print(this, store);
        special.put("FetchList/PrinterNameList", print::printers);
        special.put("Fetch/ServerVersion", r -> serverVersion());
        special.put("FetchList/UserPermissionList", this::permissions);
        special.put("Create/Product", this::createProduct);
        special.put("Save/ProductImage", this::saveProductImage);
        special.put("Create/ProductBarcodeRule", this::createBarcode);
        new Dispatch(this, store).register(special);
        Traders.register(special, this, store);
        Money.register(this, store, special);
        Products.register(special, this, store);
        Sales sales = new Sales(this, store);
        special.put("Save/SalesOutBill", sales::save);
        special.put("Execute/SalesOutBill", sales::execute);
        special.put("FetchList/ProductList", sales::productList);
        Stock.register(this, special, store);
        special.put("FetchList/WarehouseInfoList", r -> {
            JSONObject e = list(r, Schema.LISTS.get("WarehouseInfoList"));
            for (Object o : e.getJSONArray("Value")) {
                JSONObject w = (JSONObject) o;
                int s = w.getIntValue("Status");
                w.put("StatusName", s == 2 ? "启用" : s == 4 ? "停用" : "");
                String[] names = {"样品仓", "成品仓", "半成品仓", "辅料仓", "工厂辅料仓"};
                int t = w.getIntValue("TypeId");
                w.put("TypeName", t > 0 && Integer.bitCount(t) == 1 && t <= 16 ? names[Integer.numberOfTrailingZeros(t)] : "");
            }
            return e;
        });
        new Stats(store, this).register(special);
    }

    // ------------------------------------------------------------------ 入口

    JSONObject handle(Req r) {
        try {
            switch (r.method) {
                case "Login":
                case "Login2":
                    return login(r);
                case "GetAccountList":
                    return ok(store.select("TS_AccountSet", null, null, null, null, -1, 0));
                case "GetServerVersion":
                    return serverVersion();
                case "DownPhoneUserInfo":
                    return downPhoneUserInfo(r);
                case "UploadPhoneUserInfo":
                    return uploadPhoneUserInfo(r);
                case "Exit":
                    sessions.remove(r.token);
                    return info(ok("退出成功"), "已退出登录");
                default:
                    break;
            }
            r.session = sessions.get(r.token);
            if (r.session == null) {
                throw new Fail("登录已失效，请重新登录");
            }
            if ("Execute".equals(r.method) && Print.isPrint(r.param)) {
                return print.execute(r);
            }
            Handler h = special.get(r.method + "/" + r.type);
            if (h != null) {
                return h.apply(r);
            }
            if ("FetchList".equals(r.method)) {
                Schema.ListMap lm = Schema.LISTS.get(r.type);
                if (lm == null) {
                    throw new Fail("不支持的列表：" + r.type);
                }
                return list(r, lm);
            }
            Schema.Kind k = Schema.KINDS.get(r.type);
            if (k == null) {
                throw new Fail("不支持的数据类型：" + r.type);
            }
            switch (r.method) {
                case "Create":
                    return result(k, create(r, k));
                case "Fetch":
                    return fetch(r, k);
                case "Save":
                case "SaveLoad":
                    return save(r, k);
                case "Delete":
                    return delete(r, k);
                case "Execute":
                    return execute(r, k);
                default:
                    throw new Fail("不支持的方法：" + r.method);
            }
        } catch (Fail f) {
            return error(f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            return error("服务器处理出错：" + e.getMessage());
        }
    }

    // ------------------------------------------------------------------ 登录一族

    private JSONObject login(Req r) throws Exception {
        JSONObject body = asObject(decodeJson(r.body));
        String name = first(r.fields.get("UserName"), r.fields.get("User"), r.fields.get("Name"),
                body == null ? null : body.getString("UserName"), r.param.size() > 0 ? r.param.getString(0) : null);
        String pwd = first(r.fields.get("Password"), r.fields.get("Pwd"),
                body == null ? null : body.getString("Password"), r.param.size() > 1 ? r.param.getString(1) : null);
        if (name == null || name.trim().isEmpty()) {
            throw new Fail("用户名不能为空");
        }
        List<Object> args = new ArrayList<>();
        args.add(name.trim());
        List<JSONObject> users = store.select("TS_User", null, "Name = ?", args, null, 1, 0);
        if (users.isEmpty() || !String.valueOf(users.get(0).getString("Password")).equals(pwd == null ? "" : pwd)) {
            throw new Fail("用户名或密码错误");
        }
        JSONObject user = users.get(0);
        if (user.getIntValue("Status") == 4) {
            throw new Fail("该用户已停用");
        }
        Session s = new Session();
        s.token = UUID.randomUUID().toString().replace("-", "");
        s.user = user;
        s.employee = store.get("TB_Employee", user.getLongValue("EmployeeId"));
        s.accountId = accountId(r);
        sessions.put(s.token, s);
        JSONObject tag = new JSONObject(true);
        tag.put("UserId", user.getIntValue("Id"));
        tag.put("UserName", user.getString("Name"));
        tag.put("EmployeeId", user.getIntValue("EmployeeId"));
        tag.put("EmployeeName", s.employee == null ? null : s.employee.getString("Name"));
        tag.put("DepartmentId", s.employee == null ? 0 : s.employee.getIntValue("DepartmentId"));
        tag.put("IsAdministrator", user.getBooleanValue("IsAdministrator"));
        tag.put("AccountId", s.accountId);
        tag.put("ServerVersion", SERVER_VERSION);
        JSONObject e = info(ok(s.token), "登录成功");
        e.put("Tag", tag);
        return e;
    }

    /** 账套号：表单 AccountId，或路径里 .asmx 前面的数字段，否则第一个账套。 */
    private int accountId(Req r) throws Exception {
        String a = r.fields.get("AccountId");
        if (a != null && a.matches("\\d+")) {
            return Integer.parseInt(a);
        }
        Matcher m = Pattern.compile("/(\\d+)/[^/]+/[^/]+$").matcher(r.path);
        if (m.find()) {
            return Integer.parseInt(m.group(1));
        }
        List<JSONObject> l = store.select("TS_AccountSet", null, null, null, null, 1, 0);
        return l.isEmpty() ? 0 : l.get(0).getIntValue("Id");
    }

    private JSONObject serverVersion() {
        JSONObject v = new JSONObject(true);
        v.put("versionNumber", SERVER_VERSION);
        v.put("versionString", SERVER_VERSION_STRING);
        v.put("smallVersion", "58");
        v.put("accSetVersionString", SERVER_VERSION_STRING);
        JSONObject e = ok(v);
        e.put("MValue", SERVER_VERSION_STRING);
        return e;
    }

    /** 授权码 → 服务器地址与账套（地址就是请求所到的本机地址）。 */
    private JSONObject downPhoneUserInfo(Req r) throws Exception {
        JSONObject body = asObject(decodeJson(r.body));
        String key = first(r.fields.get("KeyCode"), body == null ? null : body.getString("KeyCode"),
                r.param.size() > 0 ? r.param.getString(0) : null, body == null ? r.body : null);
        if (key == null || key.trim().isEmpty()) {
            throw new Fail("授权码不能为空");
        }
        List<Object> args = new ArrayList<>();
        args.add(key.trim());
        List<JSONObject> l = store.select("TS_PhoneUserInfo", null, "KeyCode = ?", args, null, 1, 0);
        if (l.isEmpty()) {
            throw new Fail("授权码无效");
        }
        JSONObject v = l.get(0);
        String host = r.host == null ? "127.0.0.1" : r.host;
        int colon = host.lastIndexOf(':');
        v.put("Host", colon > 0 ? host.substring(0, colon) : host);
        v.put("Port", colon > 0 ? Integer.parseInt(host.substring(colon + 1)) : 80);
        v.put("MainUrl", "http://" + host + "/" + v.getIntValue("AccsetId") + "/yifa.asmx");
        v.remove("Id");
        return ok(v);
    }

    private JSONObject uploadPhoneUserInfo(Req r) throws Exception {
        JSONObject rec = asObject(decodeJson(r.body));
        if (rec == null) {
            rec = new JSONObject(true);
            rec.putAll(r.fields);
        }
        rec.put("Id", store.nextId("TS_PhoneUserUpload"));
        rec.put("CreatedTime", now());
        store.put("TS_PhoneUserUpload", rec, null);
        return ok("上传成功");
    }

    // ------------------------------------------------------------------ 通用记录操作

    JSONObject create(Req r, Schema.Kind k) throws Exception {
        JSONObject rec = JSON.parseObject(k.template.toJSONString(), Feature.OrderedField);
        JSONObject given = asObject(decodeJson(r.body));
        if (given != null) {
            rec.putAll(given);
        }
        if (k.paramField != null && r.param.size() > 0) {
            rec.put(k.paramField, r.param.get(0));
        }
        rec.put("Id", store.nextId(k.table));
        if (k.codePrefix != null) {
            rec.put("Code", code(k, rec.getLongValue("Id")));
        }
        if (k.isBill()) {
            long now = now();
            rec.put("BillDate", now);
            rec.put("CreatedTime", now);
            rec.put("Status", 1);
            if (rec.getIntValue("BillTypeId") == 0) {
                rec.put("BillTypeId", k.billTypeId);
            }
            JSONObject emp = r.session.employee;
            if (emp != null) {
                rec.put("EmployeeId", emp.getIntValue("Id"));
                rec.put("EmployeeName", emp.getString("Name"));
                rec.put("DepartmentId", emp.getIntValue("DepartmentId"));
                rec.put("DepartmentName", emp.getString("DepartmentName"));
            }
        }
        return rec;
    }

    /** 按 Body 条件取一条；Body 为空且该种类找不到时答模板的，答回模板（如 id 为 0 的分类）。 */
    JSONObject fetch(Req r, Schema.Kind k) throws Exception {
        boolean blank = r.body == null || r.body.trim().isEmpty();
        List<JSONObject> l = blank && k.templateWhenMissing ? Collections.<JSONObject>emptyList()
                : store.select(k.table, r.body, null, null, null, 1, 0);
        if (l.isEmpty()) {
            if (k.templateWhenMissing) {
                return ok(JSON.parseObject(k.template.toJSONString(), Feature.OrderedField));
            }
            throw new Fail("没有找到相应的数据");
        }
        return ok(attach(k, l.get(0)));
    }

    JSONObject list(Req r, Schema.ListMap lm) throws Exception {
        Schema.Kind k = lm.kind;
        StringBuilder cond = new StringBuilder();
        List<Object> args = new ArrayList<>();
        if (lm.paramCond != null && r.param.size() > 0) {
            cond.append(lm.paramCond);
            for (int i = 0; i < lm.paramCond.length(); i++) {
                if (lm.paramCond.charAt(i) == '?') {
                    args.add(r.param.get(args.size()));
                }
            }
        }
        if (lm.dateColumn != null && r.param.size() >= 2 && isNumber(r.param.get(0)) && isNumber(r.param.get(1))) {
            cond.append(cond.length() > 0 ? " AND " : "").append(Store.q(lm.dateColumn)).append(" BETWEEN ? AND ?");
            args.add(num(r.param.get(0)));
            args.add(num(r.param.get(1)));
        }
        String order = null;
        int limit = -1;
        int offset = 0;
        JSONObject pi = null;
        if (r.page != null) {
            String col = r.page.getString("SortedColumn");
            if (col != null && col.matches("\\w+")) {
                String dir = r.page.getIntValue("SortOrder") == 2 ? " DESC" : " ASC";
                order = Store.q(col) + dir + ", Id" + dir;
            }
            int len = r.page.getIntValue("PageLength");
            if (len > 0) {
                limit = len;
                offset = Math.max(0, r.page.getIntValue("PageIndex")) * len;
            }
            pi = new JSONObject(true);
            pi.put("TotalCount", store.count(k.table, r.body, cond.toString(), args));
            pi.put("PageIndex", r.page.getIntValue("PageIndex"));
            pi.put("PageLength", len);
            pi.put("SortedColumn", col);
            pi.put("SortOrder", r.page.getIntValue("SortOrder"));
        }
        List<JSONObject> rows = store.select(k.table, r.body, cond.toString(), args, order, limit, offset);
        if (lm.withChildren) {
            for (JSONObject row : rows) {
                attach(k, row);
            }
        }
        JSONObject e = ok(rows);
        e.put("PageInfo", pi);
        return e;
    }

    JSONObject save(Req r, Schema.Kind k) throws Exception {
        JSONObject rec = asObject(decodeJson(r.body));
        if (rec == null) {
            throw new Fail("提交的数据格式不正确");
        }
        if (k.paramField != null && r.param.size() > 0) {
            rec.put(k.paramField, r.param.get(0));
        }
        return result(k, saveRecord(k, rec));
    }

    /** 按 Id 插入或更新一条记录（连同自有的子列表），答回重新读出的记录。 */
    JSONObject saveRecord(Schema.Kind k, JSONObject rec) throws Exception {
        long id = rec.getLongValue("Id");
        JSONObject old = id > 0 ? store.get(k.table, id) : null;
        if (id <= 0) {
            id = store.nextId(k.table);
            rec.put("Id", id);
        }
        long now = now();
        if (k.isBill()) {
            if (old != null && (old.getIntValue("Status") & 32) != 0) {
                throw new Fail("单据已删除，不能修改");
            }
            if (old != null && (old.getIntValue("Status") & 7) != 1) {
                throw new Fail("单据已审核，不能修改");
            }
            rec.put("Status", old == null ? 1 : old.getIntValue("Status"));
            if (rec.getIntValue("BillTypeId") == 0) {
                rec.put("BillTypeId", k.billTypeId);
            }
            if (rec.getLongValue("BillDate") == 0) {
                rec.put("BillDate", now);
            }
        }
        if (k.codePrefix != null && (rec.getString("Code") == null || rec.getString("Code").trim().isEmpty())) {
            rec.put("Code", code(k, id));
        }
        long created = old != null ? old.getLongValue("CreatedTime") : rec.getLongValue("CreatedTime");
        rec.put("CreatedTime", created > 0 ? created : now);
        rec.put("ModifiedTime", now);
        for (String key : new ArrayList<>(rec.keySet())) {
            if ((key.startsWith("Deleting") || key.startsWith("Deleted")) && rec.get(key) instanceof JSONArray) {
                rec.put(key, new JSONArray());
            }
        }
        for (Schema.Child c : k.children) {
            Object items = rec.remove(c.field);
            if (!c.owned || !(items instanceof JSONArray)) {
                continue;
            }
            List<Object> args = Collections.singletonList((Object) id);
            store.delete(c.table, null, Store.q(c.fk) + " = ?", args);
            int pos = 0;
            for (Object o : (JSONArray) items) {
                if (!(o instanceof JSONObject)) {
                    continue;
                }
                JSONObject item = (JSONObject) o;
                item.put(c.fk, id);
                if (item.getLongValue("Id") <= 0) {
                    item.put("Id", store.nextId(c.table));
                }
                store.put(c.table, item, pos++);
            }
        }
        store.put(k.table, rec, null);
        return load(k, id);
    }

    JSONObject load(Schema.Kind k, long id) throws Exception {
        JSONObject rec = store.get(k.table, id);
        return rec == null ? null : attach(k, rec);
    }

    /** 只写父记录本身（去掉子列表），用于改状态等。 */
    void putParent(Schema.Kind k, JSONObject rec) throws Exception {
        JSONObject copy = new JSONObject(true);
        copy.putAll(rec);
        for (Schema.Child c : k.children) {
            copy.remove(c.field);
        }
        store.put(k.table, copy, null);
    }

    private JSONObject attach(Schema.Kind k, JSONObject rec) throws Exception {
        for (Schema.Child c : k.children) {
            List<Object> args = Collections.singletonList((Object) rec.getLongValue("Id"));
            rec.put(c.field, store.select(c.table, null, Store.q(c.fk) + " = ?", args, null, -1, 0));
        }
        return rec;
    }

    /**
     * 删除：Body 为条件时按条件，否则按 Param（单据 [类型, Id, 修改时间]，其余 [Id, 修改时间]）。
     * 带修改时间的核对修改时间；单据只删草稿，并只做已删除标记（Status | 32）。
     */
    private JSONObject delete(Req r, Schema.Kind k) throws Exception {
        int at = k.isBill() ? 1 : 0;
        List<JSONObject> targets;
        if (r.body != null && !r.body.trim().isEmpty()) {
            targets = store.select(k.table, r.body, null, null, null, -1, 0);
        } else {
            if (r.param.size() <= at || !isNumber(r.param.get(at))) {
                throw new Fail("缺少要删除的记录");
            }
            JSONObject one = store.get(k.table, num(r.param.get(at)));
            targets = one == null ? Collections.<JSONObject>emptyList() : Collections.singletonList(one);
        }
        if (targets.isEmpty()) {
            throw new Fail("记录不存在或已被删除");
        }
        Object mt = r.param.size() > at + 1 ? r.param.get(at + 1) : null;
        for (JSONObject t : targets) {
            if (isNumber(mt) && t.containsKey("ModifiedTime") && num(mt) != t.getLongValue("ModifiedTime")) {
                throw new Fail("数据已被修改，请刷新后再试");
            }
            if (k.isBill()) {
                int s = t.getIntValue("Status");
                if ((s & 32) != 0) {
                    throw new Fail("单据已删除");
                }
                if ((s & 7) != 1) {
                    throw new Fail("只能删除草稿状态的单据");
                }
                t.put("Status", s | 32);
                t.put("ModifiedTime", now());
                putParent(k, t);
            } else {
                List<Object> args = Collections.singletonList((Object) t.getLongValue("Id"));
                for (Schema.Child c : k.children) {
                    store.delete(c.table, null, Store.q(c.fk) + " = ?", args);
                }
                store.delete(k.table, null, "Id = ?", args);
            }
        }
        JSONObject e = info(ok(null), "删除成功");
        e.put("AffectedRowCount", targets.size());
        return e;
    }

    /**
     * 单据状态变更：Param 为 [1] 审核、[2] 反审、[3] 记账、[4] 负过账，或含 "Audit"/"UnAudit"。
     * Body 为单据本身：草稿（或尚未保存）的单据先按它保存。
     */
    JSONObject execute(Req r, Schema.Kind k) throws Exception {
        if (!k.isBill()) {
            throw new Fail("不支持的操作");
        }
        int action = 0;
        for (Object p : r.param) {
            if ("Audit".equals(p)) {
                action = 1;
            } else if ("UnAudit".equals(p)) {
                action = 2;
            }
        }
        if (action == 0 && r.param.size() == 1 && isNumber(r.param.get(0))) {
            action = (int) num(r.param.get(0));
        }
        if (action < 1 || action > 4) {
            throw new Fail("不支持的操作：" + r.param.toJSONString());
        }
        JSONObject given = asObject(decodeJson(r.body));
        if (given == null || given.getLongValue("Id") <= 0) {
            throw new Fail("缺少单据数据");
        }
        long id = given.getLongValue("Id");
        JSONObject old = store.get(k.table, id);
        if (old == null || (old.getIntValue("Status") & 39) == 1) {
            saveRecord(k, given);
        }
        JSONObject bill = load(k, id);
        int s = bill.getIntValue("Status");
        int low = s & 7;
        if ((s & 32) != 0) {
            throw new Fail("单据已删除");
        }
        int to;
        switch (action) {
            case 1:
                if (low != 1) {
                    throw new Fail("只有草稿状态的单据才能审核");
                }
                to = (s & ~7) | 2;
                break;
            case 2:
                if (low != 2) {
                    throw new Fail("只有已审核的单据才能反审");
                }
                to = (s & ~7) | 1;
                break;
            case 3:
                if (low != 1 && low != 2) {
                    throw new Fail("单据已记账");
                }
                to = (s & ~7) | 4;
                break;
            default:
                if (low != 4) {
                    throw new Fail("只有已记账的单据才能负过账");
                }
                to = (s & ~(7 | 64 | 128)) | 2;
                break;
        }
        bill.put("Status", to);
        bill.put("ModifiedTime", now());
        putParent(k, bill);
        return info(result(k, bill), "操作成功");
    }

    // ------------------------------------------------------------------ 特别规则

    private JSONObject currentUser(Req r) {
        if (r.session.employee == null) {
            throw new Fail("当前用户没有对应的职员");
        }
        JSONObject v = r.session.employee.clone();
        v.put("IsSystemUser", true);
        return ok(v);
    }

    /** 当前用户（或 Body 里 UserId = n 的用户）对各资源 98.xx 的权限；管理员全部允许。 */
    private JSONObject permissions(Req r) throws Exception {
        JSONObject user = r.session.user;
        Matcher m = Pattern.compile("(?i)UserId\\s*=\\s*(\\d+)").matcher(r.body);
        if (m.find()) {
            user = store.get("TS_User", Long.parseLong(m.group(1)));
            if (user == null) {
                throw new Fail("用户不存在");
            }
        }
        List<Object> args = Collections.singletonList((Object) user.getLongValue("Id"));
        Set<String> allowed = new HashSet<>();
        for (JSONObject p : store.select("TS_UserPermission", null, "UserId = ?", args, null, -1, 0)) {
            if (!p.containsKey("Allow") || p.getBooleanValue("Allow")) {
                allowed.add(p.getString("ResourceId"));
            }
        }
        boolean admin = user.getBooleanValue("IsAdministrator");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject res : store.select("TS_Resource", null, null, null, null, -1, 0)) {
            JSONObject p = new JSONObject(true);
            p.put("UserId", user.getIntValue("Id"));
            p.put("ResourceId", res.getString("ResourceId"));
            p.put("ResourceName", res.getString("ResourceName"));
            p.put("ParentId", res.getString("ParentId"));
            p.put("Allow", admin || allowed.contains(res.getString("ResourceId")));
            out.add(p);
        }
        return ok(out);
    }

    /** 新建货品；Param 为 ['条码'] 时答回有此条码的货品，没有则答回 Name 为 null 的新货品。 */
    private JSONObject createProduct(Req r) throws Exception {
        Schema.Kind k = Schema.KINDS.get("Product");
        if (r.param.size() > 0 && r.param.get(0) instanceof String) {
            List<Object> args = Collections.singletonList(r.param.get(0));
            List<JSONObject> l = store.select("TB_ProductBarcode", null, "Barcode = ?", args, null, 1, 0);
            JSONObject p = l.isEmpty() ? null : load(k, l.get(0).getLongValue("ProductId"));
            if (p != null) {
                return ok(p);
            }
            Req plain = new Req();
            plain.session = r.session;
            return ok(create(plain, k));
        }
        return ok(create(r, k));
    }

    /** 上传货品图片：文件存库，记录得到 Path（GET /账套/product/Path 取图）。 */
    private JSONObject saveProductImage(Req r) throws Exception {
        Schema.Kind k = Schema.KINDS.get("ProductImage");
        JSONObject rec = asObject(decodeJson(r.body));
        if (rec == null) {
            throw new Fail("提交的数据格式不正确");
        }
        String file = (String) rec.remove("ProductPictureFile");
        if (file == null || file.isEmpty()) {
            throw new Fail("图片内容为空");
        }
        byte[] data = Base64.getMimeDecoder().decode(file.replace(' ', '+'));
        long id = rec.getLongValue("Id") > 0 ? rec.getLongValue("Id") : store.nextId(k.table);
        boolean png = data.length > 3 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
        String path = rec.getLongValue("ProductId") + "_" + id + (png ? ".png" : ".jpg");
        store.putFile(path, data);
        rec.put("Id", id);
        rec.put("Path", path);
        return ok(saveRecord(k, rec));
    }

    /** 生成一个未用过的 EAN-13 店内条码，Tag 为条码。 */
    private JSONObject createBarcode(Req r) throws Exception {
        String country = "690";
        String enterprise = "0000";
        String code;
        String custom;
        do {
            custom = String.format("%05d", store.nextId("TS_BarcodeRule") % 100000);
            code = country + enterprise + custom;
            int sum = 0;
            for (int i = 0; i < 12; i++) {
                sum += (code.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
            }
            code += (10 - sum % 10) % 10;
        } while (store.count("TB_ProductBarcode", null, "Barcode = ?", Collections.singletonList((Object) code)) > 0);
        JSONObject v = new JSONObject(true);
        v.put("CountryCode", country);
        v.put("EnterpriseCode", enterprise);
        v.put("CustomCode", custom);
        JSONObject e = ok(v);
        e.put("Tag", code);
        return e;
    }

    // ------------------------------------------------------------------ 工具

    static JSONObject ok(Object value) {
        JSONObject e = new JSONObject(true);
        e.put("HasError", false);
        e.put("Information", null);
        e.put("Value", value);
        e.put("PageInfo", null);
        e.put("Tag", null);
        e.put("MValue", null);
        e.put("AffectedRowCount", 0);
        return e;
    }

    static JSONObject error(String msg) {
        JSONObject e = ok(null);
        e.put("HasError", true);
        e.put("Information", msg);
        return e;
    }

    private static JSONObject info(JSONObject e, String msg) {
        e.put("Information", msg);
        return e;
    }

    private static JSONObject result(Schema.Kind k, JSONObject rec) {
        JSONObject e = ok(rec);
        if (k.resultInTag) {
            e.put("Tag", rec);
        }
        return e;
    }

    private String code(Schema.Kind k, long id) {
        if (k.isBill()) {
            return k.codePrefix + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "-" + String.format("%04d", id);
        }
        return k.codePrefix + String.format("%05d", id);
    }

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Body 作为记录：原样 JSON（以 { 或 [ 开头），或 ZipUtil 的文本 = Base64(GZIP(UTF-8 JSON))；
     * 都不是（如 SQL 条件）时为 null。
     */
    static Object decodeJson(String body) {
        if (body == null || body.trim().isEmpty()) {
            return null;
        }
        String b = body.trim();
        try {
            if (b.startsWith("{") || b.startsWith("[")) {
                return JSON.parse(b, Feature.OrderedField);
            }
            byte[] zipped = Base64.getMimeDecoder().decode(b.replace(' ', '+'));
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                return JSON.parse(new String(out.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField);
            }
        } catch (Exception e) {
            return null;
        }
    }

    static JSONObject asObject(Object o) {
        return o instanceof JSONObject ? (JSONObject) o : null;
    }

    private static boolean isNumber(Object o) {
        return o instanceof Number || (o instanceof String && ((String) o).trim().matches("-?\\d+"));
    }

    private static long num(Object o) {
        if (o instanceof BigDecimal) {
            return ((BigDecimal) o).longValue();
        }
        return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(((String) o).trim());
    }

    private static String first(String... values) {
        for (String v : values) {
            if (v != null && !v.isEmpty()) {
                return v;
            }
        }
        return null;
    }
}
