/*
 * Stand-in for the app's business server, written for this project (not the original server).
 */
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 收款单（MoneyBill，单据类型 401）与收款配置的规则：
 * 保存时明细按本单重新编号；审核后按已审收款单重算所引用销售单的已收金额（反审再算回去）；
 * 客户未收完的已记账销售单列表；手机收款配置按 PhoneCode 保存一条（ConfigContent 原样保存）。
 */
final class Money {

    private final Ops ops;
    private final Store store;
    private final Schema.Kind bill = Schema.KINDS.get("MoneyBill");
    private final Schema.Kind order = Schema.KINDS.get("SalesOutBill");

    private Money(Ops ops, Store store) {
        this.ops = ops;
        this.store = store;
    }

    static void register(Ops ops, Store store, Map<String, Ops.Handler> special) {
        Money m = new Money(ops, store);
        special.put("Fetch/MoneyBill", r -> m.decorate(m.ops.fetch(r, m.bill)));
        special.put("Save/MoneyBill", r -> m.decorate(m.ops.save(m.ownItems(r), m.bill)));
        special.put("Execute/MoneyBill", m::execute);
        special.put("FetchList/UnfinishedMoneyBillList", m::unfinished);
        special.put("Save/PhonePaymentConfig", m::savePaymentConfig);
    }

    /** 明细的 Id 不属于本单时（app 以选单序号作 Id）改为新明细，免得写到别的单上。 */
    private Ops.Req ownItems(Ops.Req r) throws Exception {
        Object o = Ops.decodeJson(r.body);
        if (!(o instanceof JSONObject)) {
            return r;
        }
        JSONObject rec = (JSONObject) o;
        JSONArray items = rec.getJSONArray("MoneyBillItemList");
        if (items != null) {
            for (Object i : items) {
                JSONObject item = (JSONObject) i;
                JSONObject old = item.getLongValue("Id") > 0 ? store.get("TS_MoneyBillItem", item.getLongValue("Id")) : null;
                if (old == null || old.getLongValue("BillId") != rec.getLongValue("Id")) {
                    item.put("Id", 0);
                }
            }
        }
        r.body = rec.toJSONString();
        return r;
    }

    /** 审核 [1] / 反审 [2]，之后重算各引用销售单的已收金额。 */
    private JSONObject execute(Ops.Req r) throws Exception {
        JSONObject e = ops.execute(ownItems(r), bill);
        JSONObject rec = e.getJSONObject("Value");
        if (!e.getBooleanValue("HasError") && rec != null) {
            Set<Long> done = new HashSet<>();
            for (Object i : rec.getJSONArray("MoneyBillItemList")) {
                long id = ((JSONObject) i).getLongValue("ReferenceBillId");
                if (done.add(id)) {
                    refreshOrder(id);
                }
            }
        }
        return decorate(e);
    }

    /** 销售单的已收金额 = 引用它的已审（未删除）收款单明细金额之和；已收部分置 64，收完置 128。 */
    private void refreshOrder(long orderId) throws Exception {
        JSONObject o = store.get(order.table, orderId);
        if (o == null) {
            return;
        }
        double finished = received(orderId);
        double amount = o.getDoubleValue("Amount");
        int s = o.getIntValue("Status") & ~(64 | 128);
        if (finished > 0.0001) {
            s |= finished + 0.0001 >= amount ? 128 : 64;
        }
        o.put("FinishedAmount", round(finished));
        o.put("UnFinishedAmount", round(amount - finished));
        o.put("Status", s);
        ops.putParent(order, o);
    }

    private double received(long orderId) throws Exception {
        double sum = 0;
        List<Object> args = Collections.singletonList((Object) orderId);
        for (JSONObject item : store.select("TS_MoneyBillItem", null, "ReferenceBillId = ?", args, null, -1, 0)) {
            JSONObject b = store.get(bill.table, item.getLongValue("BillId"));
            if (b != null && (b.getIntValue("Status") & 39) == 2) {
                sum += item.getDoubleValue("Amount");
            }
        }
        return sum;
    }

    /** 明细带上所引用销售单的单号、金额、已收与未收金额。 */
    private JSONObject decorate(JSONObject e) throws Exception {
        for (String key : new String[]{"Value", "Tag"}) {
            Object v = e.get(key);
            if (!(v instanceof JSONObject) || ((JSONObject) v).getJSONArray("MoneyBillItemList") == null) {
                continue;
            }
            for (Object i : ((JSONObject) v).getJSONArray("MoneyBillItemList")) {
                JSONObject item = (JSONObject) i;
                JSONObject o = store.get(order.table, item.getLongValue("ReferenceBillId"));
                if (o != null) {
                    item.put("ReferenceBillCode", o.getString("Code"));
                    item.put("ReferenceBillTypeName", "销售单");
                    item.put("ReferenceBillAmount", o.getDoubleValue("Amount"));
                    item.put("ReferenceBillFinishedAmount", o.getDoubleValue("FinishedAmount"));
                    item.put("ReferenceBillUnfinishedAmount", round(o.getDoubleValue("Amount") - o.getDoubleValue("FinishedAmount")));
                }
            }
        }
        return e;
    }

    /** Param [401, 客户Id, 部门Id]：客户已记账、未删除、未收完的销售单，已收金额按已审收款单计算。 */
    private JSONObject unfinished(Ops.Req r) throws Exception {
        long trader = r.param.size() > 1 ? r.param.getLongValue(1) : 0;
        long dept = r.param.size() > 2 ? r.param.getLongValue(2) : 0;
        List<Object> args = new ArrayList<>();
        args.add(trader);
        String cond = "TraderId = ? AND (Status & 4) = 4 AND (Status & 32) = 0";
        if (dept > 0) {
            cond += " AND DepartmentId = ?";
            args.add(dept);
        }
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject o : store.select(order.table, null, cond, args, "BillDate ASC, Id ASC", -1, 0)) {
            double finished = received(o.getLongValue("Id"));
            double amount = o.getDoubleValue("Amount");
            if (finished + 0.0001 >= amount) {
                continue;
            }
            JSONObject row = new JSONObject(true);
            row.put("Id", o.getIntValue("Id"));
            row.put("BillTypeId", order.billTypeId);
            row.put("BillTypeName", "销售单");
            row.put("Code", o.getString("Code"));
            row.put("BillDate", o.getLongValue("BillDate"));
            row.put("TraderId", o.getIntValue("TraderId"));
            row.put("TraderName", o.getString("TraderName"));
            row.put("Amount", amount);
            row.put("FinishedAmount", round(finished));
            row.put("UnfinishedAmount", round(amount - finished));
            row.put("Remark", o.getString("Remark"));
            rows.add(row);
        }
        return Ops.ok(rows);
    }

    /** 每台手机（PhoneCode）一条配置，再次保存即覆盖。 */
    private JSONObject savePaymentConfig(Ops.Req r) throws Exception {
        Schema.Kind k = Schema.KINDS.get("PhonePaymentConfig");
        Object o = Ops.decodeJson(r.body);
        JSONObject rec = new JSONObject(true);
        if (o instanceof JSONObject) {
            // app 以 fastjson 按 getter 序列化，键为 phoneCode/configContent
            for (Map.Entry<String, Object> en : ((JSONObject) o).entrySet()) {
                rec.put(Character.toUpperCase(en.getKey().charAt(0)) + en.getKey().substring(1), en.getValue());
            }
        }
        if (rec.getString("PhoneCode") == null) {
            throw new Ops.Fail("提交的数据格式不正确");
        }
        List<Object> args = Collections.singletonList((Object) rec.getString("PhoneCode"));
        List<JSONObject> old = store.select(k.table, null, "PhoneCode = ?", args, null, 1, 0);
        rec.put("Id", old.isEmpty() ? 0 : old.get(0).getLongValue("Id"));
        return Ops.ok(ops.saveRecord(k, rec));
    }

    private static double round(double d) {
        return Math.round(d * 100) / 100.0;
    }
}
