/*
 * Holds app-wide state in static fields: login and permission flags, cached lookup data, the
 * in-progress item lists for several bill types, and the latest print data for four bill kinds.
 * Most members are plain static setters and getters that share these fields for the life of the
 * process, and nothing in this class clears them. Item lists must be installed through their
 * setCurrent… methods before the add and remove helpers have any effect. An add with merging swaps
 * out a matching entry at its old position. The warehouse list is either read from cache or
 * refetched over HTTP, with the result cached and passed to an OnGetDataListener. Type lists are
 * built once on first use, while state lists are built fresh on each call.
 */
package com.valnevik.yifa.util;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;

import com.loopj.android.http.RequestParams;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.AccSubjectListEntity;
import com.valnevik.yifa.net.custom.entity.AgentListEntity;
import com.valnevik.yifa.net.custom.entity.CheckBillItem;
import com.valnevik.yifa.net.custom.entity.CreateOrderEntity;
import com.valnevik.yifa.net.custom.entity.CurrentUserEntity;
import com.valnevik.yifa.net.custom.entity.DownPhoneUserInfoEntity;
import com.valnevik.yifa.net.custom.entity.InstorageDetailEntity;
import com.valnevik.yifa.net.custom.entity.MoneyBillEntity;
import com.valnevik.yifa.net.custom.entity.MoneyBillItemEntity;
import com.valnevik.yifa.net.custom.entity.OtherInsDetailEntity;
import com.valnevik.yifa.net.custom.entity.PhonePayTypeListEntity;
import com.valnevik.yifa.net.custom.entity.PurchaseEnterBillItem;
import com.valnevik.yifa.net.custom.entity.ReceiveMethodListEntity;
import com.valnevik.yifa.net.custom.entity.RepositoryListEntity;
import com.valnevik.yifa.net.custom.entity.SaleGoodsItem;
import com.valnevik.yifa.net.custom.entity.SalesDispatchBillEntity;
import com.valnevik.yifa.net.custom.entity.StockAllotBillEntity;
import com.valnevik.yifa.net.custom.entity.StockInBillItem;
import com.valnevik.yifa.net.custom.entity.TradeDeliveryAddressEntity;
import com.valnevik.yifa.net.custom.entity.TraderContactEntity;
import com.valnevik.yifa.vo.RepositoryTypeList;
import com.valnevik.yifa.vo.SaleTypeList;
import com.valnevik.yifa.vo.StateList;

import java.util.HashMap;
import java.util.List;

public class DataSaver {
    /**
     * Every item list and map below starts as null. Its add and remove helpers do nothing until a
     * setter stores a list. After that they change that same list object in place, so the code
     * that passed the list in sees every change.
     */
    private static List<SaleGoodsItem.ValueEntity> mSaleGoodsItemList;    //商品订单详细列表
    private static List<PurchaseEnterBillItem.ValueEntity> mInstorageItemList;    //进货单详细列表
    private static List<StockInBillItem.ValueEntity> mStockBillItemList;    //其他入库单详细列表
    private static List<CheckBillItem.ValueEntity> mStockGoodsItemList; //库存盘点购物车
    private static List<StockAllotBillEntity.ValueEntity.StockAllotBillItemListEntity> mStockAllotGoodsItemList;   //库存调拨
    private static HashMap<Integer, Double> mScanCheckGoodsHashMap; //扫码盘点购物车
    private static List<SalesDispatchBillEntity.ValueEntity.SalesDispatchBillItemListEntity> mSalesDispatchBillItemList; //销售单详细列表
    private static List<MoneyBillItemEntity.ValueEntity> mMoneyBillItemList; //收款单明细列表
    private static HashMap<Integer, Boolean> isSelected;  //订货过单列表是否选中
    private static List<TradeDeliveryAddressEntity> addressList; //收货地址
    private static List<TraderContactEntity> contactList;    //联系人
    private static TraderContactEntity modifiedContact;    //修改后的联系人
    /**
     * Starts at 0 and changes only through setCurrentOrderType; nothing here reads it to choose
     * behaviour.
     */
    private static int currentOrderType;  //当前订单类型
    private static int currentStockType;
    private static Bitmap bitmap; //单据二维码
    private static String currentPrinter; //当前打印方式
    private static boolean currentPcPrintIsSuccess; //PC客户端打印是否成功
    /**
     * This is the only field given a starting value. It stays at 1.00 until setOrderDiscount runs,
     * and nothing in this class puts it back to 1.00 afterwards.
     */
    private static double orderDiscount = 1.00; //销售整单折扣率
    private static CreateOrderEntity.ValueEntity saleOrderPrintInfo; //销售单打印信息
    private static InstorageDetailEntity.ValueEntity instorageOrderPrintInfo; //入库单打印预览数据
    private static OtherInsDetailEntity.ValueEntity otherInsOutOrderPrintInfo;    //其他出/入库单打印信息
    private static MoneyBillEntity.ValueEntity moneyBillOrderPrintInfo;    //收付款单打印信息
    /**
     * Filled only by setAgentListData. Unlike the warehouse list, this class has no request that
     * loads it.
     */
    private static AgentListEntity sAgentListData;
    /**
     * Written by setRepositoryList, both when a caller stores it directly and from the success
     * callback of the warehouse-list request.
     */
    private static RepositoryListEntity sRepositoryListData;    //仓库列表
    private static ReceiveMethodListEntity receiveMethodListData;  //收款方式列表
    private static CurrentUserEntity.ValueEntity currentUserData;  //当前登录人信息
    private static PhonePayTypeListEntity.ValueEntity phonePayTypeListData;  //手机端查询结款方式
    private static List<AccSubjectListEntity.ValueEntity> accSubjectListData;  //科目设置
    private static RepositoryTypeList sRepositoryTypeList;   //仓库类型列表
    private static SaleTypeList sSaleTypeList;   //销售类型列表
    private static DownPhoneUserInfoEntity.ValueEntity phoneUserInfo;   //用户信息
    /**
     * Mobile permission flag; it is false until setCurrentMobilePermission runs.
     */
    private static boolean mobile_Permission;
    /**
     * The experience flag read by getCurrentAccount. It decides whether the warehouse-list request
     * goes to the experience URL or the base URL.
     */
    private static boolean currentExperience;
    private static boolean isAdministrator;
    private static int currentUserId;


    /**
     * Each permission flag below is false by default. Each one changes only through its own setter
     * and has no logic beyond storing and returning the value.
     */
    private static boolean basicsettings_permission;          //基本设置权限
    private static boolean productmanagement_permission;      //商品管理权限
    private static boolean viewpurchaseprice_permission;      //查看采购价权限
    private static boolean warehousemanagement_permission;    //仓库管理权限
    private static boolean customermanagement_permission;     //会员管理权限
    private static boolean suppliermanagement_permission;     //供应商管理权限
    private static boolean salesmanagement_permission;        //销售单管理权限
    private static boolean billing_permission;                //订货权限
    private static boolean check_permission;                  //盘点管理权限
    private static boolean warehousemanagement_m_permission;  //仓库管理(m)权限
    private static boolean inventoryquery_permission;         //查看库存权限
    private static boolean returnorder_permission;            //采购退货权限
    private static boolean inventorylist_permission;          //库存列表权限
    private static boolean purchaseorder_permission;          //采购入库权限
    private static boolean otherwarehousing_permission;       //其他入库权限
    private static boolean otheroutoforder_permission;        //其他出库权限
    private static boolean statisticsquery_permission;        //报表 1.查看统计报表权限
    private static boolean operatingconditions_permission;    //    2.查看经营情况表权限
    private static boolean remaintable_permission;            //    3.查看库存余额表权限
    private static boolean salesreport_permission;            //    4.查看供应商销售报表权限
    private static boolean statisticalchart_permission;       //    5.查看统计图表权限


    //基本设置权限
    public static void setBasicsettingsPermission(boolean permission) {
        DataSaver.basicsettings_permission = permission;
    }

    public static boolean getBasicsettingsPermission() {
        return basicsettings_permission;
    }

    //商品管理权限
    public static void setProductmanagementPermission(boolean permission) {
        DataSaver.productmanagement_permission = permission;
    }

    public static boolean getProductmanagementPermission() {
        return productmanagement_permission;
    }

    //查看采购价权限
    public static void setViewPurchasepricePermission(boolean permission) {
        DataSaver.viewpurchaseprice_permission = permission;
    }

    public static boolean getViewPurchasepricePermission() {
        return viewpurchaseprice_permission;
    }

    //仓库管理权限
    public static void setWarehousemanagementPermission(boolean permission) {
        DataSaver.warehousemanagement_permission = permission;
    }

    public static boolean getWarehousemanagementPermission() {
        return warehousemanagement_permission;
    }

    //会员管理权限
    public static void setCustomermanagementPermission(boolean permission) {
        DataSaver.customermanagement_permission = permission;
    }

    public static boolean getCustomermanagementPermission() {
        return customermanagement_permission;
    }

    //供应商管理权限
    public static void setSuppliermanagementPermission(boolean permission) {
        DataSaver.suppliermanagement_permission = permission;
    }

    public static boolean getSuppliermanagementPermission() {
        return suppliermanagement_permission;
    }

    //销售单管理权限
    public static void setSalesmanagementPermission(boolean permission) {
        DataSaver.salesmanagement_permission = permission;
    }

    /**
     * Reads salesmanagement_permission rather than writing it. Java tells it apart from the
     * one-argument method above by its empty parameter list, so callers reach the getter with no
     * arguments.
     */
    public static boolean setSalesmanagementPermission() {
        return salesmanagement_permission;
    }

    //订货权限
    public static void setBillingPermission(boolean permission) {
        DataSaver.billing_permission = permission;
    }

    public static boolean getBillingPermission() {
        return billing_permission;
    }

    //盘点管理权限
    public static void setCheckPermission(boolean permission) {
        DataSaver.check_permission = permission;
    }

    public static boolean getCheckPermission() {
        return check_permission;
    }

    //仓库管理(m)权限
    public static void setWarehousemanagementMPermission(boolean permission) {
        DataSaver.warehousemanagement_m_permission = permission;
    }

    public static boolean getWarehousemanagementMPermission() {
        return warehousemanagement_m_permission;
    }

    //查看库存权限
    public static void setInventoryqueryPermission(boolean permission) {
        DataSaver.inventoryquery_permission = permission;
    }

    public static boolean getInventoryqueryPermission() {
        return inventoryquery_permission;
    }

    //采购退货权限
    public static void setReturnorderPermission(boolean permission) {
        DataSaver.returnorder_permission = permission;
    }

    public static boolean getReturnorderPermission() {
        return returnorder_permission;
    }

    //库存列表权限
    public static void setInventorylistPermission(boolean permission) {
        DataSaver.inventorylist_permission = permission;
    }

    public static boolean getInventorylistPermission() {
        return inventorylist_permission;
    }

    //采购入库权限
    public static void setPurchaseorderPermission(boolean permission) {
        DataSaver.purchaseorder_permission = permission;
    }

    public static boolean getPurchaseorderPermission() {
        return purchaseorder_permission;
    }

    //其他入库权限
    public static void setOtherwarehousingPermission(boolean permission) {
        DataSaver.otherwarehousing_permission = permission;
    }

    public static boolean getOtherwarehousingPermission() {
        return otherwarehousing_permission;
    }

    //其他出库权限
    public static void setOtheroutoforderPermission(boolean permission) {
        DataSaver.otheroutoforder_permission = permission;
    }

    public static boolean getOtheroutoforderPermission() {
        return otheroutoforder_permission;
    }

    //报表 1.查看统计报表权限
    public static void setStatisticsqueryPermission(boolean permission) {
        DataSaver.statisticsquery_permission = permission;
    }

    public static boolean getStatisticsqueryPermission() {
        return statisticsquery_permission;
    }

    //    2.查看经营情况表权限
    public static void setOperatingconditionsPermission(boolean permission) {
        DataSaver.operatingconditions_permission = permission;
    }

    public static boolean getOperatingconditionsPermission() {
        return operatingconditions_permission;
    }


    //    3.查看库存余额表权限
    public static void setRemaintablePermission(boolean permission) {
        DataSaver.remaintable_permission = permission;
    }

    public static boolean getRemaintablePermission() {
        return remaintable_permission;
    }

    //    4.查看供应商销售报表权限
    public static void setSalesreportPermission(boolean permission) {
        DataSaver.salesreport_permission = permission;
    }

    public static boolean getSalesreportPermission() {
        return salesreport_permission;
    }

    //    5.查看统计图表权限
    public static void setStatisticalchartPermission(boolean permission) {
        DataSaver.statisticalchart_permission = permission;
    }

    public static boolean getStatisticalchartPermission() {
        return statisticalchart_permission;
    }


    /**
     * Stores the given agent list by reference, replacing any earlier one; passing null clears the
     * cache.
     */
    public static void setAgentListData(AgentListEntity agentListData) {
        sAgentListData = agentListData;
    }

    public static AgentListEntity getAgentListData() {
        return sAgentListData;
    }

    public static void setReceiveMethodList(ReceiveMethodListEntity receiveMethodList) {
        receiveMethodListData = receiveMethodList;
    }

    public static ReceiveMethodListEntity getReceiveMethodList() {
        return receiveMethodListData;
    }

    /**
     * The current-user fields here and in setCurrentUserId, setAdministrator and setPhoneUserInfo
     * are separate slots. Setting one does not update the others.
     */
    public static void setCurrentUser(CurrentUserEntity.ValueEntity userData) {
        currentUserData = userData;
    }

    public static CurrentUserEntity.ValueEntity getCurrentUser() {
        return currentUserData;
    }

    public static void setPhonePayTypeList(PhonePayTypeListEntity.ValueEntity phonePayTypeList) {
        phonePayTypeListData = phonePayTypeList;
    }

    public static PhonePayTypeListEntity.ValueEntity getPhonePayTypeList() {
        return phonePayTypeListData;
    }

    public static void setAccSubjectListData(List<AccSubjectListEntity.ValueEntity> accSubjectListInfo) {
        accSubjectListData = accSubjectListInfo;
    }

    public static List<AccSubjectListEntity.ValueEntity> getAccSubjectListData() {
        return accSubjectListData;
    }

    /**
     * Turns a single-bit sales type flag into its bit position, which is a zero-based index. For
     * example, 16 is bit 4, so it gives 4, and 128 gives 7. Any value that is not exactly one of
     * the eight powers of two falls to index 0. That includes 0, negative values and combined
     * flags such as 3 (1|2). So an unknown type reads the same as type 1.
     */
    public static int determineSalesTypeIndex(int salesType) {
        int index;
        switch (salesType) {
            case 1:
                index = 0;
                break;
            case 2:
                index = 1;
                break;
            case 4:
                index = 2;
                break;
            case 8:
                index = 3;
                break;
            case 16:
                index = 4;
                break;
            case 32:
                index = 5;
                break;
            case 64:
                index = 6;
                break;
            case 128:
                index = 7;
                break;
            default:
                index = 0;
                break;
        }
        return index;

    }

    /**
     * Creates the SaleTypeList on first call and returns that same instance on every later call.
     */
    public static SaleTypeList getSaleTypeList() {
        if (sSaleTypeList == null) {
            // The outer null check skips the lock once the list exists. The inner check stops a
            // second thread that waited on the lock from building another instance. The lock
            // object is AppInfoUtil.class, which getRepositoryTypeList also uses, so the two lazy
            // creations hold the same lock.
            synchronized (AppInfoUtil.class) {
                if (sSaleTypeList == null) {
                    sSaleTypeList = new SaleTypeList();
                }
            }
        }

        return sSaleTypeList;
    }

    /**
     * Replaces the cached warehouse list. The fetch callback calls this before it notifies its
     * listener, so a listener reading getRepositoryList() already sees the new data.
     */
    public static void setRepositoryList(RepositoryListEntity entity) {
        sRepositoryListData = entity;
    }


    /**
     * Sends one asynchronous request for the warehouse list, caches a good result, and reports to
     * the listener through the callbacks below. The listener may be null, in which case the result
     * is only cached.
     */
    private static void getRepositoryList(OnGetDataListener<RepositoryListEntity> l) {
        String mainUrl;
        // The base URL depends on the experience flag, so setCurrentAccount must be called before
        // this request for it to reach the right server.
        if (getCurrentAccount()) {
            mainUrl = Constants.CUrl.EXPERIENCE_URL;
        } else {
            mainUrl = Constants.CUrl.BASE_URL;
        }
        LogUtil.e("获取仓库列表 url", mainUrl);
        // The request is a form post. The list type is named by DataTypeName, the Body, PageInfo
        // and Param fields are left empty, and the session token is read from AppInfoUtil at the
        // moment of the call.
        RequestParams urlParams = new RequestParams();
        urlParams.put("DataTypeName", "WarehouseInfoList");
        urlParams.put("Body", "");
        urlParams.put("PageInfo", "");
        urlParams.put("Param", "");
        urlParams.put("Token", AppInfoUtil.getToken());
        // The callback is an anonymous subclass, so the invoked flag belongs to this one request
        // only.
        Requester.post(mainUrl + "/FetchList", urlParams, RepositoryListEntity.class, new RequestListener<RepositoryListEntity>() {
            // Records whether onSuccess already handed an entity to the listener. This lets
            // onFinish report null only when no data was delivered.
            private boolean invoked;

            @Override
            public void onSuccess(RepositoryListEntity entity) {
                super.onSuccess(entity);
                // A response flagged HasError is neither cached nor delivered. Since invoked stays
                // false, the listener then gets null from onFinish.
                if (!entity.HasError) {
                    setRepositoryList(entity);
                    // With a null listener the entity is still cached, invoked stays false, and
                    // onFinish also skips the listener because of the same null check.
                    if (l != null) {
                        l.onGetData(entity);
                        invoked = true;
                    }
                }
            }


            @Override
            public void onFinish(boolean success) {
                // The superclass call comes first so RequestListener's own finish handling runs
                // before the listener is told of a failure.
                super.onFinish(success);
                // This is the fallback path. It covers a null listener being skipped, an error
                // response, and any outcome that never reached onSuccess. In each of these the
                // listener receives null instead of silence.
                if (!invoked && l != null) {
                    l.onGetData(null);
                }
            }

        });
    }

    /**
     * With refresh true this only starts the request and returns null at once. The data arrives
     * later through the listener and the cache. With refresh false it returns the cache, which may
     * still be null, and never calls the listener. So callers must handle a null result on both
     * paths.
     */
    public static RepositoryListEntity getRepositoryList(boolean refresh, OnGetDataListener<RepositoryListEntity> l) {
        if (refresh) {
            getRepositoryList(l);
            return null;
        } else {
            return sRepositoryListData;
        }
    }


    /**
     * Reads the cache only and never starts a request.
     */
    public static RepositoryListEntity getRepositoryList() {
        return sRepositoryListData;
    }

    /**
     * Builds a new StateList on every call and caches nothing, unlike the sale and repository type
     * lists.
     */
    public static StateList getStateList(int originalState) {
        return new StateList(originalState);
    }

    /**
     * Same as getStateList(0).
     */
    public static StateList getStateList() {
        return getStateList(0);
    }


    /**
     * Lazy single instance built the same way as getSaleTypeList, on the same lock.
     */
    public static RepositoryTypeList getRepositoryTypeList() {
        if (sRepositoryTypeList == null) {
            synchronized (AppInfoUtil.class) {
                if (sRepositoryTypeList == null) {
                    sRepositoryTypeList = new RepositoryTypeList();
                }
            }
        }

        return sRepositoryTypeList;
    }


    /**
     * Stores the caller's list itself. Later adds and removes through this class change that list,
     * and passing null turns the add and remove helpers off.
     */
    public static void setCurrentGoodsItemList(List<SaleGoodsItem.ValueEntity> saleGoodsItemList) {
        DataSaver.mSaleGoodsItemList = saleGoodsItemList;
    }

    public static void setCurrentMobilePermission(boolean isHas) {
        DataSaver.mobile_Permission = isHas;
    }

    public static boolean getCurrentMobilePermission() {
        return mobile_Permission;
    }


    /**
     * A true value makes warehouse requests go to the experience URL.
     */
    public static void setCurrentAccount(boolean isExperience) {
        DataSaver.currentExperience = isExperience;
    }

    public static boolean getCurrentAccount() {
        return currentExperience;
    }


    public static boolean getAdministrator() {
        return isAdministrator;
    }

    public static void setAdministrator(boolean administrator) {
        isAdministrator = administrator;
    }

    public static int getCurrentUserId() {
        return currentUserId;
    }

    public static void setCurrentUserId(int currentUserId) {
        DataSaver.currentUserId = currentUserId;
    }

    public static List<SaleGoodsItem.ValueEntity> getCurrentGoodsItemList() {
        return mSaleGoodsItemList;
    }

    /**
     * When there is no list, the item is dropped. Without merging the item is always appended,
     * even if it duplicates an entry. With merging, a matching entry is removed and the new item
     * takes its place. For example, with [A,B,C] and B' matching B, the index is 1, removal leaves
     * [A,C], and the insert gives [A,B',C]. The merge replaces the old object and does not combine
     * its quantities.
     */
    public static void addSaleGoodsItem(SaleGoodsItem.ValueEntity saleGoodsItem, boolean isAutoMerge) {
        if (DataSaver.mSaleGoodsItemList != null) {
            if (isAutoMerge) {
                int index = removeSaleGoodsItemOldM(saleGoodsItem);
                // The size check covers a list whose only entry was the match. After removal it is
                // empty, so the item is appended, and that ends at position 0 anyway. No match
                // gives -1, which also appends. A match at the last position inserts at index
                // size, which the List contract allows and which appends.
                if (mSaleGoodsItemList.size() > 0 && index != -1) {
                    mSaleGoodsItemList.add(index, saleGoodsItem);
                } else {
                    DataSaver.mSaleGoodsItemList.add(saleGoodsItem);
                }
            } else {
                DataSaver.mSaleGoodsItemList.add(saleGoodsItem);
            }
        }
    }

    public static void removeSaleGoodsItem(SaleGoodsItem.ValueEntity saleGoodsItem) {
        // Skips the call on an empty list. Removal goes through List.remove(Object), so which
        // entry goes depends on the item type's equals.
        if (DataSaver.mSaleGoodsItemList != null && mSaleGoodsItemList.size() > 0) {
            DataSaver.mSaleGoodsItemList.remove(saleGoodsItem);
        }
    }

    /**
     * Finds the entry the new item replaces, removes it, and returns its former index, or -1 when
     * nothing matched. The loop does not stop early, so if several entries match, the last one
     * found is removed and its index returned.
     */
    public static int removeSaleGoodsItemOldM(SaleGoodsItem.ValueEntity saleGoodsItem) {
        int index = -1;
        if (DataSaver.mSaleGoodsItemList != null) {
            SaleGoodsItem.ValueEntity deleteVS = null;
            for (SaleGoodsItem.ValueEntity orderItem : mSaleGoodsItemList) {
                // The matching rule depends on the property ids of the existing entry, not of the
                // new item. For an entry whose two property ids are both 0, a match needs the same
                // ProductId and SalesType only. For example, entry (product 7, type 1, no
                // properties) matches a new item (7, 1, ProperyId1 3). Entries with any property
                // id set must also match both property ids.
                if (orderItem.ProperyId1 == 0 && orderItem.ProperyId2 == 0) {
                    if (orderItem.ProductId == saleGoodsItem.ProductId && orderItem.SalesType == saleGoodsItem.SalesType) {
                        deleteVS = orderItem;
                        // The index comes from indexOf on the matched element, so it relies on the
                        // same equals as the removal below.
                        index = mSaleGoodsItemList.indexOf(orderItem);
                    }
                } else {
                    if (orderItem.ProductId == saleGoodsItem.ProductId
                            && orderItem.SalesType == saleGoodsItem.SalesType
                            && orderItem.ProperyId2 == saleGoodsItem.ProperyId2
                            && orderItem.ProperyId1 == saleGoodsItem.ProperyId1) {
                        deleteVS = orderItem;
                        index = mSaleGoodsItemList.indexOf(orderItem);
                    }
                }
            }
            // When nothing matched, this removes null. Under the List contract that changes
            // nothing unless the list holds a null element.
            DataSaver.mSaleGoodsItemList.remove(deleteVS);
        }
        return index;
    }


    public static void setCurrentInstorageItemList(List<PurchaseEnterBillItem.ValueEntity> instorageItemList) {
        DataSaver.mInstorageItemList = instorageItemList;
    }

    public static List<PurchaseEnterBillItem.ValueEntity> getCurrentInstorageItemList() {
        return mInstorageItemList;
    }

    /**
     * Works like addSaleGoodsItem: append, or replace a matching entry at its old position when
     * merging.
     */
    public static void addInstorageItem(PurchaseEnterBillItem.ValueEntity instorageItem, boolean isAutoMerge) {
        if (DataSaver.mInstorageItemList != null) {
            if (isAutoMerge) {
                int index = removeInstorageItemOldM(instorageItem);
                if (mInstorageItemList.size() > 0 && index != -1) {
                    mInstorageItemList.add(index, instorageItem);

                } else {
                    DataSaver.mInstorageItemList.add(instorageItem);
                }
            } else {
                DataSaver.mInstorageItemList.add(instorageItem);
            }
        }
    }

    public static void removeInstorageItem(PurchaseEnterBillItem.ValueEntity instorageItem) {
        if (DataSaver.mInstorageItemList != null) {
            DataSaver.mInstorageItemList.remove(instorageItem);
        }
    }

    /**
     * Works like removeSaleGoodsItemOldM but has no SalesType field to compare. An entry with no
     * properties matches on ProductId alone, and others also need both property ids equal.
     */
    public static int removeInstorageItemOldM(PurchaseEnterBillItem.ValueEntity instorageItem) {
        int index = -1;
        if (DataSaver.mInstorageItemList != null) {
            PurchaseEnterBillItem.ValueEntity oldItem = null;
            for (PurchaseEnterBillItem.ValueEntity orderItem : mInstorageItemList) {
                if (orderItem.ProperyId1 == 0 && orderItem.ProperyId2 == 0) {
                    if (orderItem.ProductId == instorageItem.ProductId) {
                        oldItem = orderItem;
                        index = mInstorageItemList.indexOf(orderItem);
                    }
                } else {
                    if (orderItem.ProductId == instorageItem.ProductId && orderItem.ProperyId2 == instorageItem.ProperyId2 && orderItem.ProperyId1 == instorageItem.ProperyId1) {
                        oldItem = orderItem;
                        index = mInstorageItemList.indexOf(orderItem);
                    }
                }
            }
            DataSaver.mInstorageItemList.remove(oldItem);
        }
        return index;
    }


    /**
     * Stores the caller's list by reference. The other-stock-in add and remove helpers below work
     * on it.
     */
    public static void setCurrentOtherInsItemList(List<StockInBillItem.ValueEntity> instorageItemList) {
        DataSaver.mStockBillItemList = instorageItemList;
    }

    public static List<StockInBillItem.ValueEntity> getOtherInsItemList() {
        return mStockBillItemList;
    }

    /**
     * Same append-or-replace-in-place logic as addInstorageItem, using removeOtherInsItemOldM to
     * find the entry to replace.
     */
    public static void addOtherInsItem(StockInBillItem.ValueEntity instorageItem, boolean isAutoMerge) {
        if (DataSaver.mStockBillItemList != null) {
            if (isAutoMerge) {
                int index = removeOtherInsItemOldM(instorageItem);
                if (mStockBillItemList.size() > 0 && index != -1) {
                    mStockBillItemList.add(index, instorageItem);

                } else {
                    DataSaver.mStockBillItemList.add(instorageItem);
                }
            } else {
                DataSaver.mStockBillItemList.add(instorageItem);
            }
        }
    }

    public static void removeOtherInsItem(StockInBillItem.ValueEntity instorageItem) {
        if (DataSaver.mStockBillItemList != null) {
            DataSaver.mStockBillItemList.remove(instorageItem);
        }
    }

    /**
     * Same matching rule as removeInstorageItemOldM: ProductId for entries with no properties, and
     * ProductId plus both property ids otherwise.
     */
    public static int removeOtherInsItemOldM(StockInBillItem.ValueEntity instorageItem) {
        int index = -1;
        if (DataSaver.mStockBillItemList != null) {
            StockInBillItem.ValueEntity oldItem = null;
            for (StockInBillItem.ValueEntity orderItem : mStockBillItemList) {
                if (orderItem.ProperyId1 == 0 && orderItem.ProperyId2 == 0) {
                    if (orderItem.ProductId == instorageItem.ProductId) {
                        oldItem = orderItem;
                        index = mStockBillItemList.indexOf(orderItem);
                    }
                } else {
                    if (orderItem.ProductId == instorageItem.ProductId && orderItem.ProperyId2 == instorageItem.ProperyId2 && orderItem.ProperyId1 == instorageItem.ProperyId1) {
                        oldItem = orderItem;
                        index = mStockBillItemList.indexOf(orderItem);
                    }
                }
            }
            DataSaver.mStockBillItemList.remove(oldItem);
        }
        return index;
    }

    public static void setCurrentMoneyBillItemList(List<MoneyBillItemEntity.ValueEntity> moneyBillItemList) {
        DataSaver.mMoneyBillItemList = moneyBillItemList;
    }

    public static List<MoneyBillItemEntity.ValueEntity> getCurrentMoneyBillItemList() {
        return mMoneyBillItemList;
    }


    /**
     * Keeps at most one entry per Id by removing any entry with the new item's Id before adding.
     * The new item is always appended at the end and does not take the old position. For example,
     * [1,2,3] plus a new 2 gives [1,3,2].
     */
    public static void addMoneyBillItem(MoneyBillItemEntity.ValueEntity moneyBillItemList) {
        if (DataSaver.mMoneyBillItemList != null) {
            removeMoneyBillItem(moneyBillItemList);
            DataSaver.mMoneyBillItemList.add(moneyBillItemList);
        }
    }

    /**
     * Empties the stored list in place, so the list the caller set also becomes empty. A null list
     * is left null.
     */
    public static void clearMoneyBillItem() {
        if (DataSaver.mMoneyBillItemList != null) {
            DataSaver.mMoneyBillItemList.clear();
        }
    }


    /**
     * Compares the Id fields with ==, as the entity defines them. If several entries share an Id,
     * only the last one seen is removed. With no match, remove(null) leaves a list without null
     * elements unchanged.
     */
    public static void removeMoneyBillItem(MoneyBillItemEntity.ValueEntity moneyBillItemList) {
        if (DataSaver.mMoneyBillItemList != null) {
            MoneyBillItemEntity.ValueEntity moneyBillItem = null;
            for (MoneyBillItemEntity.ValueEntity billItem : mMoneyBillItemList) {
                if (billItem.Id == moneyBillItemList.Id) {
                    moneyBillItem = billItem;
                }
            }
            DataSaver.mMoneyBillItemList.remove(moneyBillItem);
        }
    }


    /**
     * Stores the caller's map itself, so selection changes made through that map show up here.
     */
    public static void setCurrentSelectSaleOrderList(HashMap<Integer, Boolean> currentSelectSaleOrderList) {
        DataSaver.isSelected = currentSelectSaleOrderList;
    }

    public static HashMap<Integer, Boolean> getCurrentSelectSaleOrderList() {
        return isSelected;
    }

    public static void setCurrentOrderType(int currentOrderType) {
        DataSaver.currentOrderType = currentOrderType;
    }

    public static int getCurrentOrderType() {
        return currentOrderType;
    }


    public static void setAddressList(List<TradeDeliveryAddressEntity> addressList) {
        DataSaver.addressList = addressList;
    }

    public static List<TradeDeliveryAddressEntity> getAddressList() {
        return addressList;
    }

    public static void setContactList(List<TraderContactEntity> contactList) {
        DataSaver.contactList = contactList;
    }

    public static List<TraderContactEntity> getContactList() {
        return contactList;
    }

    public static void setModifiedContact(TraderContactEntity modifiedContact) {
        DataSaver.modifiedContact = modifiedContact;
    }

    public static TraderContactEntity getModifiedContact() {
        return modifiedContact;
    }

    public static void setCurrentStockType(int currentStockType) {
        DataSaver.currentStockType = currentStockType;
    }

    public static int getCurrentStockType() {
        return currentStockType;
    }

    /**
     * Any value is accepted and stored without a range check.
     */
    public static void setOrderDiscount(double orderDiscount) {
        DataSaver.orderDiscount = orderDiscount;
    }

    public static double getOrderDiscount() {
        return orderDiscount;
    }


    /**
     * Stores the caller's list by reference. addStockGoodsItem and removeStockGoodsItem change it
     * in place.
     */
    public static void setCurrentStockItemList(List<CheckBillItem.ValueEntity> saleStockItemList) {
        DataSaver.mStockGoodsItemList = saleStockItemList;
    }

    public static List<CheckBillItem.ValueEntity> getCurrentStockItemList() {
        return mStockGoodsItemList;
    }

    /**
     * No merging here, so adding the same product twice leaves two entries.
     */
    public static void addStockGoodsItem(CheckBillItem.ValueEntity stockGoodsItem) {
        if (DataSaver.mStockGoodsItemList != null) {
            DataSaver.mStockGoodsItemList.add(stockGoodsItem);
        }
    }

    public static void removeStockGoodsItem(CheckBillItem.ValueEntity stockGoodsItem) {
        if (DataSaver.mStockGoodsItemList != null) {
            DataSaver.mStockGoodsItemList.remove(stockGoodsItem);
        }
    }

    public static void setCurrentSalesDispatchBillItemList(List<SalesDispatchBillEntity.ValueEntity.SalesDispatchBillItemListEntity> salesDispatchBillItemList) {
        DataSaver.mSalesDispatchBillItemList = salesDispatchBillItemList;
    }

    public static List<SalesDispatchBillEntity.ValueEntity.SalesDispatchBillItemListEntity> getCurrentSalesDispatchBillItemList() {
        return mSalesDispatchBillItemList;
    }

    /**
     * Appends without checking for duplicates. It does nothing while no list has been set.
     */
    public static void addCurrentSalesDispatchBillItem(SalesDispatchBillEntity.ValueEntity.SalesDispatchBillItemListEntity salesDispatchBillItem) {
        if (DataSaver.mSalesDispatchBillItemList != null) {
            DataSaver.mSalesDispatchBillItemList.add(salesDispatchBillItem);
        }
    }

    public static void removeSalesDispatchBillItem(SalesDispatchBillEntity.ValueEntity.SalesDispatchBillItemListEntity salesDispatchBillItem) {
        if (DataSaver.mSalesDispatchBillItemList != null) {
            DataSaver.mSalesDispatchBillItemList.remove(salesDispatchBillItem);
        }
    }

    public static void setCurrentStockAllotItemList(List<StockAllotBillEntity.ValueEntity.StockAllotBillItemListEntity> stockAllotItemList) {
        DataSaver.mStockAllotGoodsItemList = stockAllotItemList;
    }

    public static List<StockAllotBillEntity.ValueEntity.StockAllotBillItemListEntity> getCurrentStockAllotItemList() {
        return mStockAllotGoodsItemList;
    }

    /**
     * Same append-or-replace-in-place logic as addSaleGoodsItem, using removeStockAllotItemOldM to
     * find the entry.
     */
    public static void addStockAllotItem(StockAllotBillEntity.ValueEntity.StockAllotBillItemListEntity stockGoodsItem, boolean isAutoMerge) {
        if (DataSaver.mStockAllotGoodsItemList != null) {
            if (isAutoMerge) {
                int index = removeStockAllotItemOldM(stockGoodsItem);
                if (mStockAllotGoodsItemList.size() > 0 && index != -1) {
                    mStockAllotGoodsItemList.add(index, stockGoodsItem);

                } else {
                    DataSaver.mStockAllotGoodsItemList.add(stockGoodsItem);
                }
            } else {
                DataSaver.mStockAllotGoodsItemList.add(stockGoodsItem);
            }
        }
    }

    public static void removeStockAllotItem(StockAllotBillEntity.ValueEntity.StockAllotBillItemListEntity stockGoodsItem) {
        if (DataSaver.mStockAllotGoodsItemList != null) {
            DataSaver.mStockAllotGoodsItemList.remove(stockGoodsItem);
        }

    }

    /**
     * Matches on ProductId alone, with no property id or sales type checks. For example, a second
     * line for product 7 replaces the first one whatever its other fields. As in the other
     * helpers, the last match wins, and -1 means nothing was removed.
     */
    public static int removeStockAllotItemOldM(StockAllotBillEntity.ValueEntity.StockAllotBillItemListEntity stockGoodsItem) {
        int index = -1;
        if (DataSaver.mStockAllotGoodsItemList != null) {
            StockAllotBillEntity.ValueEntity.StockAllotBillItemListEntity oldItem1 = null;
            for (StockAllotBillEntity.ValueEntity.StockAllotBillItemListEntity orderItem : mStockAllotGoodsItemList) {
                if (orderItem.ProductId == stockGoodsItem.ProductId) {
                    oldItem1 = orderItem;
                    index = mStockAllotGoodsItemList.indexOf(orderItem);
                }
            }
            DataSaver.mStockAllotGoodsItemList.remove(oldItem1);
        }
        return index;

    }

    /**
     * Stores the print mode string as given, and null is accepted.
     */
    public static void setCurrentPrinter(String printer) {
        DataSaver.currentPrinter = printer;

    }

    public static String getCurrentPrinter() {
        return currentPrinter;
    }

    public static void setCurrentPcPrintIsSuccess(boolean pcPrintIsSuccess) {
        DataSaver.currentPcPrintIsSuccess = pcPrintIsSuccess;
    }

    public static boolean getCurrentPcPrintIsSuccess() {
        return currentPcPrintIsSuccess;
    }

    public static void setPhoneUserInfo(DownPhoneUserInfoEntity.ValueEntity data) {
        phoneUserInfo = data;
    }

    public static DownPhoneUserInfoEntity.ValueEntity getPhoneUserInfo() {
        return phoneUserInfo;
    }


    /**
     * Holds a single bitmap reference. Setting a new one replaces the old reference without any
     * other handling of the previous bitmap.
     */
    public static void setBitmap(Bitmap mBitmap) {
        bitmap = mBitmap;
    }


    public static Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Sends the data to one of four print slots by its runtime type, and only the matching slot is
     * overwritten. For example, a MoneyBillEntity.ValueEntity replaces moneyBillOrderPrintInfo and
     * leaves the sale slot as it was. A null or any other type matches none of the checks and is
     * ignored without error. The method has package access, so only code in this package can set
     * print data.
     */
    static <T> void setOrderPrintInfo(T data) {
        if (data instanceof InstorageDetailEntity.ValueEntity) {
            instorageOrderPrintInfo = (InstorageDetailEntity.ValueEntity) data;
        } else if (data instanceof CreateOrderEntity.ValueEntity) {
            saleOrderPrintInfo = (CreateOrderEntity.ValueEntity) data;
        } else if (data instanceof OtherInsDetailEntity.ValueEntity) {
            otherInsOutOrderPrintInfo = (OtherInsDetailEntity.ValueEntity) data;
        } else if (data instanceof MoneyBillEntity.ValueEntity) {
            moneyBillOrderPrintInfo = (MoneyBillEntity.ValueEntity) data;
        }
    }


    /**
     * Each print getter returns whatever was last stored for its type. This is null until
     * setOrderPrintInfo has received that type.
     */
    public static CreateOrderEntity.ValueEntity getSaleOrderPrintInfo() {
        return saleOrderPrintInfo;
    }

    public static InstorageDetailEntity.ValueEntity getPurchaseOrderPrintInfo() {
        return instorageOrderPrintInfo;
    }

    public static MoneyBillEntity.ValueEntity getMoneyBillOrderPrintInfo() {
        return moneyBillOrderPrintInfo;
    }

    public static OtherInsDetailEntity.ValueEntity getOtherInsOutOrderPrintInfo() {
        return otherInsOutOrderPrintInfo;
    }

    /**
     * Stores the caller's map by reference, replacing any earlier map.
     */
    public static void setCurrentScanCheckGoods(HashMap<Integer, Double> hashMap) {
        DataSaver.mScanCheckGoodsHashMap = hashMap;
    }

    public static HashMap<Integer, Double> getCurrentScanCheckGoods() {
        return mScanCheckGoodsHashMap;
    }


    /**
     * Callback for the warehouse-list request. It receives the entity when the data was delivered,
     * or null for an error response or any outcome without delivery.
     */
    public interface OnGetDataListener<T> {
        void onGetData(@Nullable T data);
    }

}
