/*
 * Stand-in for the app's business server, written for this project (not the original server).
 */
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 销售配货单（SalesDispatchBill，单据类型 301）的特别规则：没有明细的单据不能保存或审核；
 * 审核时把各行的基本数量加到所引用销售单行的 ReferencedQuantity 上，反审时减回；
 * 销售单各行全部配完时销售单状态加 16（已发货），不再全部配完时去掉。
 * 另有可配货的销售单列表（SelectSalesOutBillList）与销售单未配完的明细（SelectSalesOutBillItemList）。
 */
final class Dispatch {

    private static final String ITEMS = "TS_SalesOutBillItem";
    /** 销售单明细连同单据字段的平铺表，每次查询前重建，app 的条件（BillId、WarehouseId、TraderId…）原样用在它上面。 */
    private static final String FLAT = "TS_SelectSalesOutBillItem";

    private final Ops ops;
    private final Store store;

    Dispatch(Ops ops, Store store) {
        this.ops = ops;
        this.store = store;
    }

    void register(Map<String, Ops.Handler> special) {
        special.put("Save/SalesDispatchBill", this::save);
        special.put("Execute/SalesDispatchBill", this::execute);
        special.put("FetchList/SelectSalesOutBillItemList", this::items);
    }

    private static Schema.Kind kind() {
        return Schema.KINDS.get("SalesDispatchBill");
    }

    private JSONObject save(Ops.Req r) throws Exception {
        JSONObject bill = Ops.asObject(Ops.decodeJson(r.body));
        if (bill == null) {
            throw new Ops.Fail("提交的数据格式不正确");
        }
        checkLines(bill);
        Set<String> codes = new LinkedHashSet<>();
        for (Object o : bill.getJSONArray("SalesDispatchBillItemList")) {
            String c = ((JSONObject) o).getString("ExSalesOutCode");
            if (c != null && !c.isEmpty()) {
                codes.add(c);
            }
        }
        bill.put("SalesOutCode", String.join(",", codes));
        JSONObject e = Ops.ok(ops.saveRecord(kind(), bill));
        e.put("Tag", e.get("Value"));
        return e;
    }

    private static void checkLines(JSONObject bill) {
        JSONArray lines = bill.getJSONArray("SalesDispatchBillItemList");
        if (lines == null || lines.isEmpty()) {
            throw new Ops.Fail("配货单没有明细，不能保存");
        }
    }

    /** 审核 [1] / 反审 [2]：先按通用规则改状态，再增减销售单行的已配数量。 */
    private JSONObject execute(Ops.Req r) throws Exception {
        JSONObject given = Ops.asObject(Ops.decodeJson(r.body));
        boolean audit = r.param.size() == 1 && "1".equals(String.valueOf(r.param.get(0)));
        if (audit && given != null) {
            JSONObject old = store.get(kind().table, given.getLongValue("Id"));
            checkLines(old == null || (old.getIntValue("Status") & 7) == 1 ? given : ops.load(kind(), old.getLongValue("Id")));
        }
        JSONObject e = ops.execute(r, kind());
        if (e.getBooleanValue("HasError")) {
            return e;
        }
        JSONObject bill = e.getJSONObject("Value");
        int action = r.param.getIntValue(0);
        if (action == 1 || action == 2) {
            refer(bill, action == 1 ? 1 : -1);
        }
        return e;
    }

    /** 把配货单各行的基本数量（sign 为 1 加、-1 减）记到所引用的销售单行上。 */
    private void refer(JSONObject bill, int sign) throws Exception {
        Set<Long> bills = new LinkedHashSet<>();
        for (Object o : bill.getJSONArray("SalesDispatchBillItemList")) {
            JSONObject line = (JSONObject) o;
            JSONObject item = store.get(ITEMS, line.getLongValue("ReferencedBillItemId"));
            if (item == null) {
                continue;
            }
            bills.add(item.getLongValue("BillId"));
            List<JSONObject> all = lines(item.getLongValue("BillId"));
            for (int i = 0; i < all.size(); i++) {
                JSONObject it = all.get(i);
                if (it.getLongValue("Id") == item.getLongValue("Id")) {
                    it.put("ReferencedQuantity", it.getDoubleValue("ReferencedQuantity") + sign * line.getDoubleValue("BasicQuantity"));
                    store.put(ITEMS, it, i);
                }
            }
        }
        Schema.Kind sales = Schema.KINDS.get("SalesOutBill");
        for (long id : bills) {
            JSONObject s = store.get(sales.table, id);
            boolean done = true;
            for (JSONObject it : lines(id)) {
                if (it.getIntValue("SalesType") != 2 && it.getDoubleValue("BasicQuantity") > it.getDoubleValue("ReferencedQuantity")) {
                    done = false;
                }
            }
            s.put("Status", done ? s.getIntValue("Status") | 16 : s.getIntValue("Status") & ~16);
            ops.putParent(sales, s);
        }
    }

    private List<JSONObject> lines(long billId) throws Exception {
        return store.select(ITEMS, null, "BillId = ?", Collections.singletonList((Object) billId), null, -1, 0);
    }

    /** 销售单未配完的明细，带上单据的往来单位、联系人、编号，以及货品与单位的名称。 */
    private JSONObject items(Ops.Req r) throws Exception {
        store.delete(FLAT, null, null, null);
        Schema.Kind sales = Schema.KINDS.get("SalesOutBill");
        for (JSONObject bill : store.select(sales.table, null, "(Status & 48) = 0", null, null, -1, 0)) {
            int pos = 0;
            for (JSONObject it : lines(bill.getLongValue("Id"))) {
                JSONObject row = new JSONObject(true);
                row.putAll(it);
                row.put("Code", bill.getString("Code"));
                row.put("TraderId", bill.getIntValue("TraderId"));
                row.put("TraderName", bill.getString("TraderName"));
                row.put("TraderPhone", bill.getString("TraderPhone"));
                row.put("ContactId", bill.getIntValue("ContactId"));
                row.put("ContactName", bill.getString("TraderContactName"));
                row.put("DeliveryAddress", bill.getString("DeliveryAddress"));
                row.put("SalesOutRemark", bill.getString("Remark"));
                row.put("DetailRemark", it.getString("Remark"));
                row.put("SalesTypeName", it.getIntValue("SalesType") == 2 ? "赠品" : "销售");
                JSONObject p = store.get("TB_Product", it.getLongValue("ProductId"));
                row.put("ExProductName", p == null ? it.getString("ProductName") : p.getString("Name"));
                row.put("ProductCode", p == null ? it.getString("ProductCode") : p.getString("Code"));
                row.put("ExBrandName", p == null ? null : p.getString("BrandName"));
                row.put("ExCategoryName", p == null ? null : p.getString("CategoryName"));
                row.put("DefaultLocationName", p == null ? null : p.getString("DefaultLocationName"));
                double factor = it.getDoubleValue("Quantity") == 0 ? 1 : it.getDoubleValue("BasicQuantity") / it.getDoubleValue("Quantity");
                JSONArray units = it.getJSONArray("ProductUnitList");
                if ((units == null || units.isEmpty()) && p != null) {
                    units = new JSONArray(new ArrayList<Object>(store.select("TB_ProductUnit", null, "ProductId = ?",
                            Collections.singletonList((Object) p.getLongValue("Id")), null, -1, 0)));
                    row.put("ProductUnitList", units);
                }
                for (Object u : units == null ? new JSONArray() : units) {
                    if (((JSONObject) u).getLongValue("Id") == it.getLongValue("UnitId")) {
                        factor = ((JSONObject) u).getDoubleValue("BasicFactor");
                        row.put("ExProductUnitName", ((JSONObject) u).getString("Name"));
                    }
                }
                row.put("BasicFactor", factor);
                if (row.getDoubleValue("BasicUnitPrice") == 0) {
                    row.put("BasicUnitPrice", it.getDoubleValue("ActualPrice") / factor);
                }
                store.put(FLAT, row, pos++);
            }
        }
        List<JSONObject> rows = store.select(FLAT, r.body, "BasicQuantity > ReferencedQuantity", null, null, -1, 0);
        return Ops.ok(rows);
    }
}
