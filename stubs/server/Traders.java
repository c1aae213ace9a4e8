/*
 * Stand-in for the app's business server, written for this project (not the original server).
 */
package server;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 往来单位与收付款方式的规则：保存往来单位时名称必填，余额随期初应收/应付一起变；
 * 保存一个默认的收付款方式时，同类的其它方式不再默认。其余（列表、新建、读取、删除、联系人与收货地址子表）走通用路径。
 */
final class Traders {

    private final Ops ops;
    private final Store store;

    private Traders(Ops ops, Store store) {
        this.ops = ops;
        this.store = store;
    }

    static void register(Map<String, Ops.Handler> special, Ops ops, Store store) {
        Traders t = new Traders(ops, store);
        special.put("SaveLoad/Trader", t::saveTrader);
        special.put("Save/Trader", t::saveTrader);
        special.put("Save/SettleMethod", t::saveSettleMethod);
    }

    /** 客户（Flag 1）的余额为应收减应付，供应商反之；已有单位只把期初的变化加到原余额上。 */
    private JSONObject saveTrader(Ops.Req r) throws Exception {
        Schema.Kind k = Schema.KINDS.get("Trader");
        JSONObject rec = record(r);
        if (rec.getString("Name") == null || rec.getString("Name").trim().isEmpty()) {
            throw new Ops.Fail("名称不能为空");
        }
        JSONObject old = rec.getLongValue("Id") > 0 ? store.get(k.table, rec.getLongValue("Id")) : null;
        int sign = rec.getIntValue("Flag") == 2 ? -1 : 1;
        double opening = sign * (rec.getDoubleValue("ReceivableAmount") - rec.getDoubleValue("PayableAmount"));
        double before = old == null ? 0
                : old.getDoubleValue("BalanceAmount") - sign * (old.getDoubleValue("ReceivableAmount") - old.getDoubleValue("PayableAmount"));
        rec.put("BalanceAmount", before + opening);
        return Ops.ok(ops.saveRecord(k, rec));
    }

    private JSONObject saveSettleMethod(Ops.Req r) throws Exception {
        Schema.Kind k = Schema.KINDS.get("SettleMethod");
        JSONObject rec = record(r);
        if (rec.getString("Name") == null || rec.getString("Name").trim().isEmpty()) {
            throw new Ops.Fail("名称不能为空");
        }
        JSONObject saved = ops.saveRecord(k, rec);
        if (saved.getBooleanValue("IsDefault")) {
            List<Object> args = new ArrayList<>();
            args.add(saved.getIntValue("Type"));
            args.add(saved.getLongValue("Id"));
            for (JSONObject other : store.select(k.table, null, "Type = ? AND Id <> ? AND IsDefault = 1", args, null, -1, 0)) {
                other.put("IsDefault", false);
                store.put(k.table, other, null);
            }
        }
        return Ops.ok(saved);
    }

    private static JSONObject record(Ops.Req r) {
        Object o = Ops.decodeJson(r.body);
        if (!(o instanceof JSONObject)) {
            throw new Ops.Fail("提交的数据格式不正确");
        }
        return (JSONObject) o;
    }
}
