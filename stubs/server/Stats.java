/*
 * Stand-in for the app's business server, written for this project (not the original server).
 */
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 仓库与货位的规则，以及由已存单据算出的统计列表：经营状况（销售额、销售成本……）、
 * 往来单位每月的应收应付余额、已记账销售单的明细、每天的销售额。
 * 已记账 = Status 低三位为 4；收款单算已审核（2）和已记账（4）的；删除标记 32 的都不算。
 */
final class Stats {

    private static final String POSTED = "(Status & 7) = 4 AND (Status & 32) = 0";
    private static final String AUDITED = "(Status & 7) IN (2, 4) AND (Status & 32) = 0";

    private final Store store;
    private final Ops ops;

    Stats(Store store, Ops ops) {
        this.store = store;
        this.ops = ops;
    }

    /** 登记统计用的记录种类、列表和特别规则。 */
    void register(Map<String, Ops.Handler> special) {
        Schema.kind("SalesOutBillDetails", "TS_SalesOutBillDetails");
        Schema.list("SalesOutBillDetailsList", "SalesOutBillDetails").dates("BillDate").flat();
        Schema.kind("TraderBalanceHistory", "TS_TraderBalanceHistory");
        Schema.list("TraderBalanceHistoryInfoList", "TraderBalanceHistory").flat();

        special.put("Save/Warehouse", this::saveWarehouse);
        special.put("Delete/ProductLocation", this::deleteLocation);
        special.put("FetchList/SalesManageStatusSummaryList", this::summary);
        special.put("FetchList/SalesOutBillAmountByDayList", this::amountByDay);
        special.put("FetchList/SalesOutBillDetailsList", r -> {
            fillDetails();
            return ops.list(r, Schema.LISTS.get("SalesOutBillDetailsList"));
        });
        special.put("FetchList/TraderBalanceHistoryInfoList", r -> {
            fillBalances();
            return ops.list(r, Schema.LISTS.get("TraderBalanceHistoryInfoList"));
        });
    }

    // ------------------------------------------------------------------ 仓库

    /** 保存仓库：名称不能为空，编号不能与别的仓库重复。 */
    private JSONObject saveWarehouse(Ops.Req r) throws Exception {
        Schema.Kind k = Schema.KINDS.get("Warehouse");
        Object o = Ops.decodeJson(r.body);
        if (!(o instanceof JSONObject)) {
            throw new Ops.Fail("提交的数据格式不正确");
        }
        JSONObject rec = (JSONObject) o;
        String name = rec.getString("Name");
        if (name == null || name.trim().isEmpty()) {
            throw new Ops.Fail("仓库名称不能为空");
        }
        String code = rec.getString("Code");
        if (code != null && !code.trim().isEmpty()
                && store.count(k.table, null, "Code = ? AND Id <> ?", Arrays.<Object>asList(code, rec.getLongValue("Id"))) > 0) {
            throw new Ops.Fail("仓库编号已存在：" + code);
        }
        return Ops.ok(ops.saveRecord(k, rec));
    }

    /** 删除货位 Param [Id]；Id 为 0 的货位还没保存过，服务器上无事可做。 */
    private JSONObject deleteLocation(Ops.Req r) throws Exception {
        long id = r.param.isEmpty() ? 0 : r.param.getLongValue(0);
        if (id > 0 && store.delete(Schema.KINDS.get("ProductLocation").table, null, "Id = ?",
                Collections.<Object>singletonList(id)) == 0) {
            throw new Ops.Fail("货位不存在或已被删除");
        }
        JSONObject e = Ops.ok(null);
        e.put("Information", "删除成功");
        return e;
    }

    // ------------------------------------------------------------------ 统计

    /** 经营状况：Param [起, 止, …]（秒）之间的销售额、销售成本、毛利、采购额和收款额。 */
    private JSONObject summary(Ops.Req r) throws Exception {
        long[] range = range(r);
        Map<Long, Double> costs = costs(range[1]);
        double sales = 0;
        double cost = 0;
        for (JSONObject b : bills("SalesOutBill", POSTED, range)) {
            sales += b.getDoubleValue("Amount");
            for (JSONObject item : items(b, "SalesOutBillItemList")) {
                Double c = costs.get(item.getLongValue("ProductId"));
                cost += (item.getIntValue("SalesType") == 2 ? -1 : 1) * Math.abs(basicQuantity(item)) * (c == null ? 0 : c);
            }
        }
        double purchase = 0;
        for (JSONObject b : bills("PurchaseEnterBill", POSTED, range)) {
            purchase += b.getDoubleValue("Amount");
        }
        double received = 0;
        for (JSONObject b : bills("MoneyBill", AUDITED, range)) {
            received += b.getDoubleValue("Amount");
        }
        List<JSONObject> rows = new ArrayList<>();
        rows.add(row("SalesAmount", "销售额", sales));
        rows.add(row("SalesCost", "销售成本", cost));
        rows.add(row("GrossProfit", "销售毛利", sales - cost));
        rows.add(row("PurchaseAmount", "采购额", purchase));
        rows.add(row("ReceivedAmount", "收款额", received));
        return Ops.ok(rows);
    }

    /** 每天的销售额：Param [起, 止]（秒），起止之间每天一行（没有销售的天为 0），DateDay 为当天 0 点（秒）。 */
    private JSONObject amountByDay(Ops.Req r) throws Exception {
        long[] range = range(r);
        Map<Long, Double> days = new TreeMap<>();
        if (!r.param.isEmpty()) {
            for (long d = dayStart(range[0]); d <= range[1]; d = nextDay(d)) {
                days.put(d, 0d);
            }
        }
        for (JSONObject b : bills("SalesOutBill", POSTED, range)) {
            long d = dayStart(b.getLongValue("BillDate"));
            Double old = days.get(d);
            days.put(d, (old == null ? 0 : old) + b.getDoubleValue("Amount"));
        }
        List<JSONObject> rows = new ArrayList<>();
        for (Map.Entry<Long, Double> e : days.entrySet()) {
            JSONObject row = new JSONObject(true);
            row.put("DateDay", e.getKey());
            row.put("Amount", round(e.getValue()));
            rows.add(row);
        }
        return Ops.ok(rows);
    }

    /** 重建销售明细表：每张未删除销售单的每条明细一行，带单据、客户、货品和单位的名称。 */
    private void fillDetails() throws Exception {
        String table = Schema.KINDS.get("SalesOutBillDetails").table;
        store.delete(table, null, null, null);
        for (JSONObject b : bills("SalesOutBill", "(Status & 32) = 0", null)) {
            JSONObject trader = record("Trader", b.getLongValue("TraderId"));
            for (JSONObject item : items(b, "SalesOutBillItemList")) {
                JSONObject d = new JSONObject(true);
                d.put("Id", item.getLongValue("Id"));
                d.put("SalesOutId", b.getLongValue("Id"));
                for (String f : new String[]{"Code", "BillTypeId", "BillDate", "Status", "TraderId", "DepartmentName",
                        "EmployeeName", "CreatedTime"}) {
                    d.put(f, b.get(f));
                }
                d.put("TraderName", b.getString("TraderName") != null ? b.getString("TraderName")
                        : trader == null ? null : trader.getString("Name"));
                JSONObject product = record("Product", item.getLongValue("ProductId"));
                d.put("ProductId", item.getLongValue("ProductId"));
                d.put("ProductName", product == null ? null : product.getString("Name"));
                d.put("ProductCode", product == null ? null : product.getString("Code"));
                JSONObject unit = record("ProductUnit", item.getLongValue("UnitId"));
                d.put("UnitName", unit == null ? null : unit.getString("Name"));
                for (String f : new String[]{"WarehouseId", "SalesType", "Quantity", "BasicQuantity", "UnitPrice",
                        "BasicUnitPrice", "ActualPrice", "Discount", "TotalPrice"}) {
                    d.put(f, item.get(f));
                }
                store.put(table, d, null);
            }
        }
    }

    /**
     * 重建往来余额表：每个往来单位每个会计月一行。应收 = 已记账销售单 − 已审核收款单，
     * 应付 = 已记账采购入库单；期初为以前各月之和，期末 = 期初 + 本月。
     */
    private void fillBalances() throws Exception {
        String table = Schema.KINDS.get("TraderBalanceHistory").table;
        store.delete(table, null, null, null);
        Map<Long, TreeMap<Integer, double[]>> moves = new TreeMap<>();
        for (JSONObject b : bills("SalesOutBill", POSTED, null)) {
            move(moves, b, 0, b.getDoubleValue("Amount"));
        }
        for (JSONObject b : bills("MoneyBill", AUDITED, null)) {
            move(moves, b, 0, -b.getDoubleValue("Amount"));
        }
        for (JSONObject b : bills("PurchaseEnterBill", POSTED, null)) {
            move(moves, b, 1, b.getDoubleValue("Amount"));
        }
        long id = 0;
        for (Map.Entry<Long, TreeMap<Integer, double[]>> t : moves.entrySet()) {
            JSONObject trader = record("Trader", t.getKey());
            int flag = trader == null ? 1 : trader.getIntValue("Flag");
            double receivable = 0;
            double payable = 0;
            for (Map.Entry<Integer, double[]> m : t.getValue().entrySet()) {
                JSONObject row = new JSONObject(true);
                row.put("Id", ++id);
                row.put("AccMonthId", m.getKey());
                row.put("AccMonthName", m.getKey() / 100 + "年" + m.getKey() % 100 + "月");
                row.put("TraderId", t.getKey());
                row.put("TraderType", flag == 2 ? "S" : flag == 3 ? "CS" : "C");
                row.put("TraderTypeName", flag == 2 ? "供应商" : flag == 3 ? "客户/供应商" : "客户");
                row.put("TraderName", trader == null ? null : trader.getString("Name"));
                row.put("TraderMnemonic", trader == null ? null : trader.getString("Mnemonic"));
                row.put("TraderFullName", trader == null ? null : trader.getString("FullName"));
                row.put("StartReceivableAmount", round(receivable));
                row.put("StartPayableAmount", round(payable));
                row.put("ReceivableAmount", round(m.getValue()[0]));
                row.put("PayableAmount", round(m.getValue()[1]));
                receivable += m.getValue()[0];
                payable += m.getValue()[1];
                row.put("EndReceivableAmount", round(receivable));
                row.put("EndPayableAmount", round(payable));
                row.put("EndBalance", round(receivable - payable));
                row.put("Detail", "0");
                store.put(table, row, null);
            }
        }
    }

    private static void move(Map<Long, TreeMap<Integer, double[]>> moves, JSONObject bill, int column, double amount) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(bill.getLongValue("BillDate") * 1000L);
        int month = c.get(Calendar.YEAR) * 100 + c.get(Calendar.MONTH) + 1;
        TreeMap<Integer, double[]> months = moves.get(bill.getLongValue("TraderId"));
        if (months == null) {
            months = new TreeMap<>();
            moves.put(bill.getLongValue("TraderId"), months);
        }
        double[] sums = months.get(month);
        if (sums == null) {
            sums = new double[2];
            months.put(month, sums);
        }
        sums[column] += amount;
    }

    /** 每个货品基本单位的平均进价：截至 end 已记账采购入库明细的金额之和 / 基本数量之和。 */
    private Map<Long, Double> costs(long end) throws Exception {
        Map<Long, double[]> sums = new HashMap<>();
        for (JSONObject b : bills("PurchaseEnterBill", POSTED, new long[]{0, end})) {
            for (JSONObject item : items(b, "PurchaseEnterBillItemList")) {
                double[] s = sums.get(item.getLongValue("ProductId"));
                if (s == null) {
                    s = new double[2];
                    sums.put(item.getLongValue("ProductId"), s);
                }
                s[0] += item.getDoubleValue("TotalPrice");
                s[1] += basicQuantity(item);
            }
        }
        Map<Long, Double> costs = new HashMap<>();
        for (Map.Entry<Long, double[]> e : sums.entrySet()) {
            if (e.getValue()[1] != 0) {
                costs.put(e.getKey(), e.getValue()[0] / e.getValue()[1]);
            }
        }
        return costs;
    }

    /** 某种单据中合乎 cond、单据日期在 range（可为 null）之内的，带子列表。 */
    private List<JSONObject> bills(String kindName, String cond, long[] range) throws Exception {
        Schema.Kind k = Schema.KINDS.get(kindName);
        List<Object> args = new ArrayList<>();
        if (range != null) {
            cond += " AND BillDate BETWEEN ? AND ?";
            args.add(range[0]);
            args.add(range[1]);
        }
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject b : store.select(k.table, null, cond, args, "BillDate, Id", -1, 0)) {
            out.add(ops.load(k, b.getLongValue("Id")));
        }
        return out;
    }

    private static List<JSONObject> items(JSONObject bill, String field) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = bill.getJSONArray(field);
        if (a != null) {
            for (Object o : a) {
                if (o instanceof JSONObject) {
                    out.add((JSONObject) o);
                }
            }
        }
        return out;
    }

    private JSONObject record(String kindName, long id) throws Exception {
        return id <= 0 ? null : store.get(Schema.KINDS.get(kindName).table, id);
    }

    private static double basicQuantity(JSONObject item) {
        double q = item.getDoubleValue("BasicQuantity");
        return q != 0 ? q : item.getDoubleValue("Quantity");
    }

    /** Param 的 [起, 止]（秒）；没有时为全部。 */
    private static long[] range(Ops.Req r) {
        if (r.param.size() >= 2) {
            return new long[]{r.param.getLongValue(0), r.param.getLongValue(1)};
        }
        return new long[]{0, Long.MAX_VALUE};
    }

    private static long dayStart(long seconds) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(seconds * 1000L);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000L;
    }

    private static long nextDay(long dayStart) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dayStart * 1000L);
        c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis() / 1000L;
    }

    private static JSONObject row(String mark, String name, double value) {
        JSONObject row = new JSONObject(true);
        row.put("Mark", mark);
        row.put("ColumnName", name);
        row.put("TotalPrice", round(value));
        return row;
    }

    private static double round(double v) {
        return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
}
