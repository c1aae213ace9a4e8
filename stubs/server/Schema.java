/*
 * Stand-in for the app's business server, written for this project (not the original server).
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 替身服务器认识的记录种类（DataTypeName → 表、子列表、新建模板）和列表（XxxList → 记录种类及其过滤方式）。
 * 后续的工作只需在这里加自己的种类/列表，特别规则写在 Ops 里。
 */
final class Schema {

    /** 一种记录：Create/Fetch/Save/SaveLoad/Delete/Execute 的 DataTypeName。 */
    static final class Kind {
        final String name;
        final String table;
        /** 新建模板（缺省值）；字符串缺省为 null，列表为 []。 */
        JSONObject template = new JSONObject(true);
        final List<Child> children = new ArrayList<>();
        /** 自动编号前缀，null 表示不编号。 */
        String codePrefix;
        /** 单据类型号，0 表示不是单据。单据有状态（1 草稿 2 已审 4 已记账，32 已删除），删除只做标记。 */
        int billTypeId;
        /** Create/Save 的 Param[0] 写入的字段（如 Trader 的 Flag、PhonePayType 的 Id）。 */
        String paramField;
        /** Save/Execute 的结果同时放在 Tag 里（app 从 Tag 读）。 */
        boolean resultInTag;
        /** Fetch 不到时回答模板（全零对象）而不是错误。 */
        boolean templateWhenMissing;

        Kind(String name, String table) {
            this.name = name;
            this.table = table;
        }

        boolean isBill() {
            return billTypeId != 0;
        }

        Kind tpl(String json) {
            template = JSON.parseObject(json, Feature.OrderedField);
            return this;
        }

        /** 子列表：记录的 field 存在子表 table 里，外键列 fk；owned 为 false 时只读（由别的调用维护）。 */
        Kind child(String field, String table, String fk, boolean owned) {
            children.add(new Child(field, table, fk, owned));
            return this;
        }

        Kind code(String prefix) {
            codePrefix = prefix;
            return this;
        }

        Kind bill(int typeId) {
            billTypeId = typeId;
            return this;
        }

        Kind param(String field) {
            paramField = field;
            return this;
        }

        Kind inTag() {
            resultInTag = true;
            return this;
        }

        Kind orTemplate() {
            templateWhenMissing = true;
            return this;
        }
    }

    static final class Child {
        final String field;
        final String table;
        final String fk;
        final boolean owned;

        Child(String field, String table, String fk, boolean owned) {
            this.field = field;
            this.table = table;
            this.fk = fk;
            this.owned = owned;
        }
    }

    /** 一个列表（FetchList 的 DataTypeName）：Body 作 WHERE，外加由 Param 生成的条件。 */
    static final class ListMap {
        final String name;
        final Kind kind;
        /** Param 各元素依次代入的条件，如 "ProductId = ?"；null 表示不用 Param。 */
        String paramCond;
        /** Param 为 [起, 止]（Unix 秒）时按此列过滤，null 表示不过滤。 */
        String dateColumn;
        /** 是否带出子列表。 */
        boolean withChildren = true;

        ListMap(String name, Kind kind) {
            this.name = name;
            this.kind = kind;
        }

        ListMap cond(String c) {
            paramCond = c;
            return this;
        }

        ListMap dates(String column) {
            dateColumn = column;
            return this;
        }

        ListMap flat() {
            withChildren = false;
            return this;
        }
    }

    static final Map<String, Kind> KINDS = new HashMap<>();
    static final Map<String, ListMap> LISTS = new HashMap<>();

    static Kind kind(String name, String table) {
        Kind k = new Kind(name, table);
        KINDS.put(name, k);
        return k;
    }

    static ListMap list(String name, String kind) {
        ListMap l = new ListMap(name, KINDS.get(kind));
        LISTS.put(name, l);
        return l;
    }

    static {
        // ---- 登录、参数与基础资料（种子数据，app 没有新建界面） ----
        kind("User", "TS_User");
        kind("Resource", "TS_Resource");
        kind("UserPermission", "TS_UserPermission");
        kind("AccountSet", "TS_AccountSet");
        kind("PhoneUserInfo", "TS_PhoneUserInfo");
        kind("SysParam", "TS_SysParam").tpl("{IsSysParam:true,Name:null,Text:null,Value:'False'}");
        kind("UserParam", "TS_UserParam").tpl("{UserId:0,SysParamName:null,Value:'False'}");
        kind("Department", "TB_Department").tpl("{Id:0,Name:null,ParentId:0,Level:1,Ordinal:0}");
        kind("Employee", "TB_Employee").tpl("{Id:0,Code:null,Name:null,Status:2,DepartmentId:0,DepartmentName:null}").code("ZY");
        kind("AccSubject", "TB_AccSubject").tpl("{Id:0,Code:null,Name:null,ClassId:1,ParentId:0,Level:1}");
        kind("SettleMethod", "TB_SettleMethod").tpl("{Id:0,Type:1,Name:null,IsDefault:false,Ordinal:0}");
        kind("PhonePayType", "TB_PhonePayType").tpl("{WeiXinPayId:0,ZhiFuBaoPayId:0,YinLianPosPayId:0,XianJinPosPayId:0}")
                .param("Id").orTemplate();
        kind("ReportConfig", "TS_ReportConfig");
        kind("PhonePaymentConfig", "TB_PhonePaymentConfig").tpl("{PhoneCode:null,ConfigContent:null}").orTemplate();
        list("SettleMethodList", "SettleMethod");
        list("EmployeeInfoList", "Employee");
        list("DepartmentList", "Department");
        list("AccSubjectList", "AccSubject");
        list("ReportConfigInfoList", "ReportConfig");

        // ---- 仓库 ----
        kind("Warehouse", "TB_Warehouse").tpl("{Id:0,Code:null,Name:null,Sign:null,Status:2,TypeId:2,LockStock:false,TraderId:0,"
                + "TraderName:null,ProductLocationList:[],DeletedLocationList:[],DepartmentWarehouseList:[]}").code("CK")
                .child("ProductLocationList", "TB_ProductLocation", "WarehouseId", true);
        kind("ProductLocation", "TB_ProductLocation").tpl("{Id:0,WarehouseId:0,Name:null,Remark:null,Ordinal:0}");
        list("WarehouseInfoList", "Warehouse").flat();

        // ---- 货品 ----
        kind("Product", "TB_Product").tpl("{Id:0,Code:null,Name:null,Mnemonic:null,Specification:null,Status:1,TypeId:0,"
                + "CategoryId:0,BrandId:0,DefaultWarehouseId:0,DefaultLocationId:0,CostCalcMethodId:0,CanAssembly:false,"
                + "IsSimple:false,TraderId:0,Price0:0,Price1:0,Price2:0,Price3:0,Price4:0,Price5:0,Price6:0,Price7:0,Price8:0,"
                + "Price9:0,Price10:0,Remark:null,ModifiedTime:0,ProductUnitList:[],DeletingProductUnitList:[],"
                + "ProductBarcodeList:[],ProductPictureList:[],PriceSystemList:[]}").code("SP")
                .child("ProductUnitList", "TB_ProductUnit", "ProductId", true)
                .child("ProductBarcodeList", "TB_ProductBarcode", "ProductId", true)
                .child("ProductPictureList", "TB_ProductPicture", "ProductId", false);
        kind("ProductUnit", "TB_ProductUnit").tpl("{Id:0,ProductId:0,Name:null,Factor:1,BasicFactor:1,IsBasic:false,IsDefault:false,Ordinal:0}");
        kind("ProductBarcode", "TB_ProductBarcode");
        kind("ProductImage", "TB_ProductPicture").tpl("{Id:0,ProductId:0,Name:null,Description:null,Ordinal:0,Path:null}");
        kind("ProductPicture", "TB_ProductPicture");
        kind("ProductCategory", "TB_ProductCategory").tpl("{Id:0,Name:null,ParentId:0,Path:null,Level:1,Ordinal:0,"
                + "ProductCount:0,GQIntermediaryRate:0,Abbreviate:null}").orTemplate();
        kind("ProductBrand", "TB_ProductBrand").tpl("{Id:0,Name:null,ParentId:0,Path:null,Level:1,Ordinal:0,ProductCount:0}").orTemplate();
        kind("ProductPropery", "TB_ProductPropery").tpl("{Id:0,Name:null,ParentId:0,Path:null,Level:1,Ordinal:0,ProductCount:0}");
        kind("ProductProperyGrant", "TB_ProductProperyGrant");
        kind("TraderProductPrice", "TB_TraderProductPrice")
                .tpl("{TraderId:0,ProductId:0,ProductUnitId:0,Price:0,PriceSystemId:0,Discount:0}").orTemplate();
        list("ProductList", "Product");
        list("ProductBarcodeList", "ProductBarcode");
        list("ProductCategoryList", "ProductCategory");
        list("ProductBrandList", "ProductBrand");
        list("ProductProperyList", "ProductPropery");
        list("ProductImageList", "ProductImage").cond("ProductId = ?");

        // ---- 往来单位 ----
        kind("Trader", "TB_Trader").tpl("{Id:0,Code:null,Name:null,FullName:null,Mnemonic:null,Flag:1,Status:2,"
                + "BalanceAmount:0,DefaultPriceSystemId:0,DefaultSettleMethodId:0,DepartmentId:0,EmployeeId:0,"
                + "ModifiedTime:0,TraderContactList:[],DeletingContactList:[],TraderDeliveryAddressList:[],"
                + "PriceSystemList:[],ShipperAddressList:[]}").code("WL").param("Flag")
                .child("TraderContactList", "TB_TraderContact", "TraderId", true)
                .child("TraderDeliveryAddressList", "TB_TraderDeliveryAddress", "TraderId", true);
        list("TraderList", "Trader");

        // ---- 销售单 ----
        kind("SalesOutBill", "TS_SalesOutBill").tpl("{Id:0,Code:null,BillDate:0,BillTypeId:202,Status:1,TraderId:0,"
                + "DepartmentId:0,EmployeeId:0,WarehouseId:0,TotalAmount:0,Discount:0,DiscountAmount:0,Amount:0,"
                + "FinishedAmount:0,UnFinishedAmount:0,PrintedCount:0,CreatedTime:0,ModifiedTime:0,"
                + "SalesOutBillItemList:[]}").code("XS").bill(202)
                .child("SalesOutBillItemList", "TS_SalesOutBillItem", "BillId", true);
        kind("SalesOutBillItem", "TS_SalesOutBillItem").tpl("{Id:0,BillId:0,ProductId:0,UnitId:0,BasicUnitId:0,Quantity:0,"
                + "BasicQuantity:0,ReferencedQuantity:0,PriceSystemId:0,BasicUnitPrice:0,UnitPrice:0,ActualPrice:0,"
                + "Discount:1,TotalPrice:0,SalesType:1,WarehouseId:0,LocationId:0,ProperyId1:0,ProperyId2:0,"
                + "ProductUnitList:[],ProperyList1:[],ProperyList2:[]}");
        list("SalesOutBillInfoList", "SalesOutBill").dates("BillDate").flat();

        // ---- 销售配货单 ----
        kind("SalesDispatchBill", "TS_SalesDispatchBill").tpl("{Id:0,Code:null,BillDate:0,BillTypeId:301,Status:1,TraderId:0,"
                + "ExTraderName:null,WarehouseId:0,ExWarehouseName:null,DepartmentId:0,DepartmentName:null,EmployeeId:0,"
                + "EmployeeName:null,Amount:0,Remark:null,SalesOutCode:null,CreatedTime:0,ModifiedTime:0,"
                + "SalesDispatchBillItemList:[]}").code("PH").bill(301).inTag()
                .child("SalesDispatchBillItemList", "TS_SalesDispatchBillItem", "BillId", true);
        list("SalesDispatchBillInfoList", "SalesDispatchBill").dates("BillDate").flat();
        list("SelectSalesOutBillList", "SalesOutBill").cond("(Status & 7) = 4 AND (Status & 48) = 0 AND Id IN (SELECT BillId FROM "
                + "TS_SalesOutBillItem WHERE WarehouseId = ? AND SalesType != 2 AND BasicQuantity > ReferencedQuantity) AND TraderId = ?").flat();
        // ---- 收款单 ----
        kind("MoneyBill", "TS_MoneyBill").tpl("{Id:0,Code:null,BillDate:0,BillTypeId:401,Status:1,TraderId:0,TraderName:null,"
                + "DepartmentId:0,EmployeeId:0,AccSubjectId:0,AccSubjectName:null,Amount:0,DiscardedAmount:0,Remark:null,"
                + "PrintedCount:0,CreatedTime:0,ModifiedTime:0,MoneyBillItemList:[]}").code("SK").bill(401).inTag()
                .child("MoneyBillItemList", "TS_MoneyBillItem", "BillId", true);
        list("MoneyBillInfoList", "MoneyBill").dates("BillDate").flat();
        // ---- 库存单据与库存列表 ----
        Stock.declare();
    }

    private Schema() {
    }
}
