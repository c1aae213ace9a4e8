/*
 * Stand-in for the app's business server, written for this project (not the original server).
 */
package server;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 库存：采购入库、其它出入库、调拨、盘点四种单据，以及按已存单据算出的库存列表。
 * 库存 = 已记账采购入库（+）、已记账销售单（按销售类型：售 −，退 +）、已审其它入库（+）/ 其它出库（−）、
 * 已审调拨（调出仓 −，调入仓 +）、已审盘点（审核时记下的盘盈盘亏）；反审、负过账后单据不再计入。
 */
final class Stock {

    private Stock() {
    }

    /** 在 Schema 里声明单据种类与列表。 */
    static void declare() {
        Schema.kind("PurchaseEnterBill", "TS_PurchaseEnterBill").tpl("{Id:0,Code:null,BillTypeId:102,Status:1,BillDate:0,"
                + "TraderId:0,ExTraderName:null,WarehouseId:0,ExWarehouseName:null,DepartmentId:0,DepartmentName:null,"
                + "EmployeeId:0,EmployeeName:null,Amount:0,FinishedAmount:0,InvoiceType:null,PayMethod:null,Remark:null,"
                + "CreatedTime:0,ModifiedTime:0,PurchaseEnterBillItemList:[]}").code("CR").bill(102)
                .child("PurchaseEnterBillItemList", "TS_PurchaseEnterBillItem", "BillId", true);
        Schema.kind("PurchaseEnterBillItem", "TS_PurchaseEnterBillItem").tpl("{Id:0,BillId:0,WarehouseId:0,LocationId:0,"
                + "ProductId:0,UnitId:0,BasicUnitId:0,Quantity:0,BasicQuantity:0,BasicUnitPrice:0,UnitPrice:0,ActualPrice:0,"
                + "ActualUnitPrice:0,Discount:1,TaxRate:1,TotalPrice:0,ProperyId1:0,ProperyId2:0,ProductUnitList:[]}");
        Schema.kind("StockInOutBill", "TS_StockInOutBill").tpl("{Id:0,Code:null,BillTypeId:303,Status:1,BillDate:0,"
                + "WarehouseId:0,WarehouseName:null,DepartmentId:0,DepartmentName:null,EmployeeId:0,EmployeeName:null,"
                + "Amount:0,Remark:null,CreatedTime:0,ModifiedTime:0,StockInBillItemList:[]}").code("QT").bill(303)
                .param("BillTypeId").child("StockInBillItemList", "TS_StockInOutBillItem", "BillId", true);
        Schema.kind("StockInOutBillItem", "TS_StockInOutBillItem").tpl("{Id:0,BillId:0,LocationId:0,ProductId:0,UnitId:0,"
                + "BasicUnitId:0,Quantity:0,BasicQuantity:0,BasicUnitPrice:0,TotalPrice:0,ProperyId1:0,ProperyId2:0,"
                + "ProductUnitList:[]}");
        Schema.kind("StockAllotBill", "TS_StockAllotBill").tpl("{Id:0,Code:null,BillTypeId:306,Status:1,BillDate:0,"
                + "OutWarehouseId:0,OutWarehouseName:null,InWarehouseId:0,InWarehouseName:null,DepartmentId:0,"
                + "DepartmentName:null,EmployeeId:0,EmployeeName:null,AllotBillPrice:null,TotalPrice:0,Remark:null,"
                + "CreatedTime:0,ModifiedTime:0,StockAllotBillItemList:[]}").code("DB").bill(306)
                .child("StockAllotBillItemList", "TS_StockAllotBillItem", "BillId", true);
        Schema.kind("StockCheckBill", "TS_StockCheckBill").tpl("{Id:0,Code:null,BillTypeId:305,Status:1,BillDate:0,"
                + "WarehouseId:0,WarehouseName:null,Batch:null,DepartmentId:0,DepartmentName:null,EmployeeId:0,"
                + "EmployeeName:null,Amount:0,Remark:null,CreatedTime:0,ModifiedTime:0,StockCheckBillItemList:[]}")
                .code("PD").bill(305).child("StockCheckBillItemList", "TS_StockCheckBillItem", "BillId", true);
        Schema.kind("StockCheckBillItem", "TS_StockCheckBillItem").tpl("{Id:0,BillId:0,WarehouseId:0,LocationId:0,"
                + "ProductId:0,UnitId:0,BasicUnitId:0,Quantity:0,BasicQuatity:0,BasicUnitPrice:0,TotalPrice:0,"
                + "OldEndQuantity:0,StockQuantity:0,ProperyId1:0,ProperyId2:0,ProductUnitList:[]}");
        Schema.list("PurchaseEnterInfoList", "PurchaseEnterBill").dates("BillDate").flat();
        Schema.list("StockInOutBillInfoList", "StockInOutBill").dates("BillDate").flat();
        Schema.list("StockAllotBillInfoList", "StockAllotBill").dates("BillDate").flat();
        Schema.list("StockCheckBillInfoList", "StockCheckBill").dates("BillDate").flat();
        // 库存列表：每次查询先按单据重算到这几张表，再按 app 的条件取
        Schema.kind("StockHistorySummaryInfo", "TS_StockHistorySummary");
        Schema.kind("StockHistoryInfo", "TS_StockHistory");
        Schema.kind("StockProductInfo", "TS_StockProduct");
        Schema.list("StockHistorySummaryInfoList", "StockHistorySummaryInfo");
        Schema.list("StockHistoryInfoList", "StockHistoryInfo");
        Schema.list("StockInfoForToolTipList", "StockHistoryInfo");
        Schema.list("StockProductInfoList", "StockProductInfo");
    }

    /** 在 Ops 里登记特别规则。 */
    static void register(Ops ops, Map<String, Ops.Handler> special, Store store) {
        for (String bill : new String[]{"PurchaseEnterBill", "StockInOutBill", "StockAllotBill", "StockCheckBill"}) {
            Schema.Kind k = Schema.KINDS.get(bill);
            Ops.Handler save = r -> {
                r.body = named(store, r.body);
                return ops.save(r, k);
            };
            special.put("Save/" + bill, save);
            special.put("SaveLoad/" + bill, save);
            special.put("Execute/" + bill, r -> {
                r.body = named(store, r.body);
                JSONObject e = ops.execute(r, k);
                if (!e.getBooleanValue("HasError") && "StockCheckBill".equals(bill)) {
                    countDiff(ops, store, k, e.getJSONObject("Value"));
                }
                return e;
            });
        }
        for (String name : new String[]{"PurchaseEnterInfoList", "StockInOutBillInfoList", "StockAllotBillInfoList",
                "StockCheckBillInfoList"}) {
            special.put("FetchList/" + name, r -> {
                JSONObject e = ops.list(r, Schema.LISTS.get(name));
                for (Object o : e.getJSONArray("Value")) {
                    int st = ((JSONObject) o).getIntValue("Status");
                    ((JSONObject) o).put("StatusName", (st & 32) != 0 ? "已删除" : (st & 4) != 0 ? "已记账" : (st & 2) != 0 ? "已审核" : "未审核");
                }
                return e;
            });
        }
        for (String name : new String[]{"StockHistorySummaryInfoList", "StockHistoryInfoList", "StockInfoForToolTipList",
                "StockProductInfoList"}) {
            special.put("FetchList/" + name, r -> {
                rebuild(store);
                return ops.list(r, Schema.LISTS.get(name));
            });
        }
    }

    /** 单据里按 Id 补上往来单位名与仓库名（列表的关键字条件按名称查）。 */
    private static String named(Store store, String body) throws Exception {
        Object o = Ops.decodeJson(body);
        if (!(o instanceof JSONObject)) {
            return body;
        }
        JSONObject b = (JSONObject) o;
        String trader = name(store, "TB_Trader", b.getLongValue("TraderId"));
        if (trader != null) {
            b.put("ExTraderName", trader);
            b.put("TraderName", trader);
        }
        String w = name(store, "TB_Warehouse", b.getLongValue("WarehouseId"));
        if (w != null) {
            b.put("WarehouseName", w);
            b.put("ExWarehouseName", w);
        }
        for (String side : new String[]{"Out", "In"}) {
            String n = name(store, "TB_Warehouse", b.getLongValue(side + "WarehouseId"));
            if (n != null) {
                b.put(side + "WarehouseName", n);
            }
        }
        return b.toJSONString();
    }

    private static String name(Store store, String table, long id) throws Exception {
        JSONObject rec = id > 0 ? store.get(table, id) : null;
        return rec == null ? null : rec.getString("Name");
    }

    /** 盘点单审核时：按审核前的账面数量记下每个货品的盘盈盘亏（CheckDiff），库存按它增减。 */
    private static void countDiff(Ops ops, Store store, Schema.Kind k, JSONObject bill) throws Exception {
        if (bill == null || (bill.getIntValue("Status") & 7) != 2) {
            return;
        }
        Map<String, double[]> book = levels(store, bill.getLongValue("Id"));
        long w = bill.getLongValue("WarehouseId");
        Map<Long, Double> counted = new TreeMap<>();
        for (JSONObject item : items(store, "TS_StockCheckBillItem", bill.getLongValue("Id"))) {
            counted.merge(item.getLongValue("ProductId"), basic(item), Double::sum);
        }
        JSONObject diff = new JSONObject(true);
        for (Map.Entry<Long, Double> c : counted.entrySet()) {
            double[] l = book.get(w + ":" + c.getKey());
            diff.put(String.valueOf(c.getKey()), c.getValue() - (l == null ? 0 : l[0]));
        }
        bill.put("CheckDiff", diff.toJSONString());
        ops.putParent(k, bill);
    }

    private static List<JSONObject> items(Store store, String table, long billId) throws Exception {
        return store.select(table, null, "BillId = ?", Collections.singletonList((Object) billId), null, -1, 0);
    }

    private static List<JSONObject> bills(Store store, String table) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject b : store.select(table, null, null, null, null, -1, 0)) {
            if ((b.getIntValue("Status") & 32) == 0) {
                out.add(b);
            }
        }
        return out;
    }

    /** 基本单位数量：BasicQuantity（盘点明细拼作 BasicQuatity），没有时用 Quantity。 */
    private static double basic(JSONObject item) {
        double q = item.getDoubleValue("BasicQuantity");
        if (q == 0) {
            q = item.getDoubleValue("BasicQuatity");
        }
        return q == 0 ? item.getDoubleValue("Quantity") : q;
    }

    private static void add(Map<String, double[]> m, long w, long p, double q) {
        if (w <= 0 || p <= 0 || q == 0) {
            return;
        }
        double[] l = m.computeIfAbsent(w + ":" + p, x -> new double[3]);
        l[0] += q;
        l[q > 0 ? 1 : 2] += Math.abs(q);
    }

    /** 各仓库各货品的 {结存, 入, 出}，键为 "仓库Id:货品Id"；skipCheck 为不计入的盘点单。 */
    static Map<String, double[]> levels(Store store, long skipCheck) throws Exception {
        Map<String, double[]> m = new TreeMap<>();
        for (JSONObject b : bills(store, "TS_PurchaseEnterBill")) {
            if ((b.getIntValue("Status") & 4) != 0) {
                for (JSONObject i : items(store, "TS_PurchaseEnterBillItem", b.getLongValue("Id"))) {
                    add(m, b.getLongValue("WarehouseId"), i.getLongValue("ProductId"), basic(i));
                }
            }
        }
        int[] types = {1, 2, 4, 8, 16, 32, 64, 128};
        int[] factors = {1, -1, 0, 0, 0, 0, 1, 0};
        for (JSONObject b : bills(store, "TS_SalesOutBill")) {
            if ((b.getIntValue("Status") & 4) != 0) {
                for (JSONObject i : items(store, "TS_SalesOutBillItem", b.getLongValue("Id"))) {
                    int f = 0;
                    for (int t = 0; t < types.length; t++) {
                        f = types[t] == i.getIntValue("SalesType") ? factors[t] : f;
                    }
                    long w = i.getLongValue("WarehouseId") > 0 ? i.getLongValue("WarehouseId") : b.getLongValue("WarehouseId");
                    add(m, w, i.getLongValue("ProductId"), -f * basic(i));
                }
            }
        }
        for (JSONObject b : bills(store, "TS_StockInOutBill")) {
            if ((b.getIntValue("Status") & 7) == 2) {
                int sign = b.getIntValue("BillTypeId") == 304 ? -1 : 1;
                for (JSONObject i : items(store, "TS_StockInOutBillItem", b.getLongValue("Id"))) {
                    add(m, b.getLongValue("WarehouseId"), i.getLongValue("ProductId"), sign * basic(i));
                }
            }
        }
        for (JSONObject b : bills(store, "TS_StockAllotBill")) {
            if ((b.getIntValue("Status") & 7) == 2) {
                for (JSONObject i : items(store, "TS_StockAllotBillItem", b.getLongValue("Id"))) {
                    add(m, b.getLongValue("OutWarehouseId"), i.getLongValue("ProductId"), -basic(i));
                    add(m, b.getLongValue("InWarehouseId"), i.getLongValue("ProductId"), basic(i));
                }
            }
        }
        for (JSONObject b : bills(store, "TS_StockCheckBill")) {
            if ((b.getIntValue("Status") & 7) == 2 && b.getLongValue("Id") != skipCheck && b.getString("CheckDiff") != null) {
                for (Map.Entry<String, Object> d : JSONObject.parseObject(b.getString("CheckDiff")).entrySet()) {
                    add(m, b.getLongValue("WarehouseId"), Long.parseLong(d.getKey()), ((Number) d.getValue()).doubleValue());
                }
            }
        }
        return m;
    }

    /** 重算三张库存表：汇总（每货品一行）、分仓（有过出入的仓库与货品）、仓库货品（每仓库每货品一行）。 */
    private static void rebuild(Store store) throws Exception {
        Map<String, double[]> m = levels(store, 0);
        // 成本价：已记账采购入库的加权平均
        Map<Long, double[]> cost = new TreeMap<>();
        for (JSONObject b : bills(store, "TS_PurchaseEnterBill")) {
            if ((b.getIntValue("Status") & 4) != 0) {
                for (JSONObject i : items(store, "TS_PurchaseEnterBillItem", b.getLongValue("Id"))) {
                    double[] c = cost.computeIfAbsent(i.getLongValue("ProductId"), x -> new double[2]);
                    c[0] += i.getDoubleValue("TotalPrice");
                    c[1] += basic(i);
                }
            }
        }
        for (String t : new String[]{"TS_StockHistorySummary", "TS_StockHistory", "TS_StockProduct"}) {
            store.delete(t, null, null, null);
        }
        List<JSONObject> warehouses = store.select("TB_Warehouse", null, null, null, null, -1, 0);
        long id = 0;
        for (JSONObject p : store.select("TB_Product", null, null, null, null, -1, 0)) {
            long pid = p.getLongValue("Id");
            List<JSONObject> units = store.select("TB_ProductUnit", null, "ProductId = ?",
                    Collections.singletonList((Object) pid), null, -1, 0);
            JSONObject basicUnit = units.isEmpty() ? null : units.get(0);
            for (JSONObject u : units) {
                basicUnit = u.getBooleanValue("IsBasic") ? u : basicUnit;
            }
            double[] c = cost.get(pid);
            double price = c == null || c[1] == 0 ? 0 : c[0] / c[1];
            JSONObject row = new JSONObject(true);
            row.put("ProductId", pid);
            row.put("ProductName", p.getString("Name"));
            row.put("Code", p.getString("Code"));
            row.put("Mnemonic", p.getString("Mnemonic"));
            row.put("ProductPackSpec", p.getString("Specification"));
            row.put("PackSpec", p.getString("Specification"));
            row.put("BasicUnitId", basicUnit == null ? 0 : basicUnit.getIntValue("Id"));
            row.put("BasicUnitName", basicUnit == null ? null : basicUnit.getString("Name"));
            for (int i = 0; i <= 10; i++) {
                row.put("Price" + i, p.getDoubleValue("Price" + i));
            }
            row.put("ProductUnitList", units);
            row.put("Units", units);
            double[] sum = new double[3];
            boolean moved = false;
            for (JSONObject w : warehouses) {
                double[] l = m.getOrDefault(w.getLongValue("Id") + ":" + pid, new double[3]);
                moved |= m.containsKey(w.getLongValue("Id") + ":" + pid);
                JSONObject r = stockRow(row, l, price);
                r.put("Id", ++id);
                r.put("WarehouseId", w.getLongValue("Id"));
                r.put("WarehouseName", w.getString("Name"));
                store.put("TS_StockProduct", r, null);
                if (m.containsKey(w.getLongValue("Id") + ":" + pid)) {
                    store.put("TS_StockHistory", r, null);
                }
                for (int i = 0; i < 3; i++) {
                    sum[i] += l[i];
                }
            }
            if (moved) {
                JSONObject r = stockRow(row, sum, price);
                r.put("Id", pid);
                store.put("TS_StockHistorySummary", r, null);
            }
        }
    }

    private static JSONObject stockRow(JSONObject product, double[] l, double price) {
        JSONObject r = new JSONObject(true);
        r.putAll(product);
        r.put("Quantity", l[0]);
        r.put("KKQuantity", l[0]);
        r.put("EndQuantity", l[0]);
        r.put("InitQuantity", 0);
        r.put("InQuantity", l[1]);
        r.put("OutQuantity", l[2]);
        r.put("EndAmount", Math.round(l[0] * price * 100) / 100.0);
        @SuppressWarnings("unchecked")
        List<JSONObject> units = (List<JSONObject>) r.remove("Units");
        r.put("QuantityPackString", pack(l[0], units));
        r.put("PackString", r.get("QuantityPackString"));
        // 多单位的货品在结存后面用包装数量说明，如 1箱2支
        r.put("EndPackString", units.size() > 1 ? pack(l[0], units) : null);
        return r;
    }

    /** 按单位从大到小拆开数量，如 14 支、每箱 12 支 → 1箱2支。 */
    private static String pack(double q, List<JSONObject> units) {
        List<JSONObject> sorted = new ArrayList<>(units);
        sorted.sort((a, b) -> Double.compare(b.getDoubleValue("BasicFactor"), a.getDoubleValue("BasicFactor")));
        StringBuilder sb = new StringBuilder(q < 0 ? "-" : "");
        double rest = Math.abs(q);
        for (int i = 0; i < sorted.size(); i++) {
            double f = sorted.get(i).getDoubleValue("BasicFactor");
            boolean last = i == sorted.size() - 1;
            double n = last || f <= 0 ? rest / Math.max(f, 1) : Math.floor(rest / f + 1e-9);
            if (n > 0 || (last && sb.length() <= 1)) {
                sb.append(new java.math.BigDecimal(n).setScale(2, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString())
                        .append(sorted.get(i).getString("Name"));
                rest -= n * Math.max(f, 1);
            }
        }
        return sorted.isEmpty() ? null : sb.toString();
    }
}
