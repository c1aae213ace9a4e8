/*
 * Stand-in for the app's business server, written for this project (not the original server).
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 货品的特别规则：保存货品时核对名称和条码（条码不能属于别的货品），列表行总带价格体系列表，
 * 图片按序号排列，新单位的名称为空串（app 取其长度），类别和品牌树各有一个根，按“货品Id_编码.jpg”取图时给该货品的第一张图。
 */
final class Products {

    private static final Pattern PRODUCT_PICTURE = Pattern.compile("^(\\d+)_[^/]*\\.jpg$");

    private Products() {
    }

    static void register(Map<String, Ops.Handler> special, Ops ops, Store store) {
        special.put("SaveLoad/Product", r -> saveProduct(ops, store, r));
        special.put("FetchList/ProductImageList", r -> {
            r.page = JSON.parseObject("{PageIndex:0,PageLength:0,SortedColumn:'Ordinal',SortOrder:1}");
            JSONObject e = ops.list(r, Schema.LISTS.get("ProductImageList"));
            e.put("PageInfo", null);
            return e;
        });
        special.put("Create/ProductUnit", r -> {
            JSONObject u = ops.create(r, Schema.KINDS.get("ProductUnit"));
            if (u.getString("Name") == null) {
                u.put("Name", "");
            }
            return Ops.ok(u);
        });
        try {
            root(store, "TB_ProductCategory", "全部类别");
            root(store, "TB_ProductBrand", "全部品牌");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** 树的根（ParentId 0）：新增类别、品牌都要先选中一个上级。 */
    private static void root(Store store, String table, String name) throws Exception {
        if (store.count(table, null, "ParentId = ?", Collections.singletonList((Object) 0)) == 0) {
            JSONObject rec = new JSONObject(true);
            rec.put("Id", store.nextId(table));
            rec.put("Name", name);
            rec.put("ParentId", 0);
            rec.put("Path", null);
            rec.put("Level", 1);
            rec.put("Ordinal", 0);
            rec.put("ProductCount", 0);
            store.put(table, rec, null);
        }
    }

    /** 保存货品：名称不能为空，条码不能已属于别的货品。 */
    private static JSONObject saveProduct(Ops ops, Store store, Ops.Req r) throws Exception {
        Object o = Ops.decodeJson(r.body);
        if (!(o instanceof JSONObject)) {
            throw new Ops.Fail("提交的数据格式不正确");
        }
        JSONObject p = (JSONObject) o;
        String name = p.getString("Name");
        if (name == null || name.trim().isEmpty()) {
            throw new Ops.Fail("货品名称不能为空");
        }
        JSONArray codes = p.getJSONArray("ProductBarcodeList");
        if (codes != null) {
            for (Object c : codes) {
                String code = c instanceof JSONObject ? ((JSONObject) c).getString("Barcode") : null;
                if (code == null || code.trim().isEmpty()) {
                    continue;
                }
                List<Object> args = new ArrayList<>();
                args.add(code);
                args.add(p.getLongValue("Id"));
                List<JSONObject> used = store.select("TB_ProductBarcode", null, "Barcode = ? AND ProductId <> ?", args, null, 1, 0);
                if (!used.isEmpty()) {
                    JSONObject other = store.get("TB_Product", used.get(0).getLongValue("ProductId"));
                    throw new Ops.Fail("条码" + code + "已被货品" + (other == null ? "" : other.getString("Name")) + "使用");
                }
            }
        }
        return Ops.ok(ops.saveRecord(Schema.KINDS.get("Product"), p));
    }

    /** 取存下的图片；没有这个文件而路径是“货品Id_编码.jpg”时，给该货品序号最前的一张。 */
    static byte[] picture(Store store, String path) throws Exception {
        byte[] data = store.getFile(path);
        Matcher m = PRODUCT_PICTURE.matcher(path);
        if (data == null && m.matches()) {
            List<Object> args = Collections.singletonList((Object) Long.parseLong(m.group(1)));
            List<JSONObject> l = store.select("TB_ProductPicture", null, "ProductId = ?", args, "Ordinal, Id", 1, 0);
            data = l.isEmpty() ? null : store.getFile(l.get(0).getString("Path"));
        }
        return data;
    }
}
