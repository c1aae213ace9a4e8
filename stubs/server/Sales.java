/*
 * Stand-in for the app's business server, written for this project (not the original server).
 */
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 销售单（SalesOutBill）的特别规则：保存时带上查询用的客户助记码、联系人，并记下该客户、货品、单位最近一次的成交价
 * （TraderProductPrice），明细的基本单位数量按数量与单位换算率算出；没有客户的单据不能审核、记账。其余（状态、删除标记）走通用的单据规则。
 */
final class Sales {

    private final Ops ops;
    private final Store store;

    Sales(Ops ops, Store store) {
        this.ops = ops;
        this.store = store;
    }

    /** FetchList ProductList：开单读每行的价格体系（PriceSystemList），货品没有时给出价格1 到 价格10，都不是保护价。 */
    JSONObject productList(Ops.Req r) throws Exception {
        JSONObject e = ops.list(r, Schema.LISTS.get("ProductList"));
        for (Object o : e.getJSONArray("Value")) {
            JSONObject row = (JSONObject) o;
            JSONArray systems = row.getJSONArray("PriceSystemList");
            if (systems == null || systems.isEmpty()) {
                systems = new JSONArray();
                for (int id = 1; id <= 10; id++) {
                    JSONObject p = new JSONObject(true);
                    p.put("Id", id);
                    p.put("Name", "价格" + id);
                    p.put("IsProtectivePrice", false);
                    systems.add(p);
                }
                row.put("PriceSystemList", systems);
            }
        }
        return e;
    }

    /** Save SalesOutBill：补上查询列后保存，再记成交价。 */
    JSONObject save(Ops.Req r) throws Exception {
        JSONObject bill = Ops.asObject(Ops.decodeJson(r.body));
        if (bill == null) {
            throw new Ops.Fail("提交的数据格式不正确");
        }
        JSONObject saved = ops.saveRecord(Schema.KINDS.get("SalesOutBill"), prepare(bill));
        rememberPrices(saved);
        return Ops.ok(saved);
    }

    /** Execute SalesOutBill：审核 [1]、记账 [3] 要有客户；草稿先按提交的单据保存（同 Save）。 */
    JSONObject execute(Ops.Req r) throws Exception {
        JSONObject bill = Ops.asObject(Ops.decodeJson(r.body));
        int action = r.param.size() == 1 ? r.param.getIntValue(0) : 0;
        if (bill != null && (action == 1 || action == 3)) {
            JSONObject old = store.get("TS_SalesOutBill", bill.getLongValue("Id"));
            boolean draft = old == null || (old.getIntValue("Status") & 39) == 1;
            if ((draft ? bill : old).getLongValue("TraderId") <= 0) {
                throw new Ops.Fail("请先选择客户");
            }
            if (draft) {
                r.body = prepare(bill).toJSONString();
                rememberPrices(bill);
            }
        }
        return ops.execute(r, Schema.KINDS.get("SalesOutBill"));
    }

    /** 查询（SalesOutBillInfoList 的 Body）用到的客户助记码和联系人。 */
    private JSONObject prepare(JSONObject bill) throws Exception {
        JSONObject trader = bill.getLongValue("TraderId") > 0 ? store.get("TB_Trader", bill.getLongValue("TraderId")) : null;
        bill.put("Mnemonic", trader == null ? null : trader.getString("Mnemonic"));
        if (trader != null && bill.getString("TraderName") == null) {
            bill.put("TraderName", trader.getString("Name"));
        }
        bill.put("ContactName", bill.getString("TraderContactName"));
        // 开单界面把 BasicQuantity 记成所选单位的换算率，这里按数量算成基本单位数量（库存、配送按它计）
        JSONArray items = bill.getJSONArray("SalesOutBillItemList");
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject unit = item.getLongValue("UnitId") > 0 ? store.get("TB_ProductUnit", item.getLongValue("UnitId")) : null;
            if (unit != null) {
                item.put("BasicQuantity", item.getDoubleValue("Quantity") * unit.getDoubleValue("BasicFactor"));
            }
        }
        return bill;
    }

    /** 每条明细：成交单位记成交价，基本单位记基本单位成交价。 */
    private void rememberPrices(JSONObject bill) throws Exception {
        long trader = bill.getLongValue("TraderId");
        JSONArray items = bill.getJSONArray("SalesOutBillItemList");
        if (trader <= 0 || items == null) {
            return;
        }
        for (Object o : items) {
            JSONObject item = (JSONObject) o;
            if (item.getDoubleValue("Quantity") == 0) {
                continue;
            }
            remember(trader, item, item.getLongValue("UnitId"), item.getDoubleValue("ActualPrice"));
            if (item.getLongValue("BasicUnitId") != item.getLongValue("UnitId")) {
                remember(trader, item, item.getLongValue("BasicUnitId"), item.getDoubleValue("ActualUnitPrice"));
            }
        }
    }

    private void remember(long trader, JSONObject item, long unit, double price) throws Exception {
        if (unit <= 0) {
            return;
        }
        String table = "TB_TraderProductPrice";
        List<Object> args = new ArrayList<>(Arrays.asList((Object) trader, item.getLongValue("ProductId"), unit));
        List<JSONObject> l = store.select(table, null, "TraderId = ? AND ProductId = ? AND ProductUnitId = ?", args, null, 1, 0);
        JSONObject p = l.isEmpty() ? new JSONObject(true) : l.get(0);
        if (l.isEmpty()) {
            p.put("Id", store.nextId(table));
        }
        p.put("TraderId", trader);
        p.put("ProductId", item.getLongValue("ProductId"));
        p.put("ProductUnitId", unit);
        p.put("Price", price);
        p.put("PriceSystemId", item.getIntValue("PriceSystemId"));
        p.put("Discount", item.getDoubleValue("Discount"));
        store.put(table, p, null);
    }
}
