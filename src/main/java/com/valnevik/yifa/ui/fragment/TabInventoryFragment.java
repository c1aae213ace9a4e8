/*
 * Builds a tab of entry points to the inventory screens. init finds the items in the host
 * activity's view hierarchy, sends their clicks to onClick, and caches permission flags from
 * preferences once. Each handler checks the cached flags before starting its activity, and the
 * flags apply only when DataSaver.getCurrentAccount() and DataSaver.getAdministrator() both return
 * false. Most handlers require mobile access plus one feature flag, but onStockAllotBillClick
 * requires only mobile access and onOrderClick checks nothing.
 */
package com.valnevik.yifa.ui.fragment;

import android.content.Intent;
import android.view.View;

import com.valnevik.yifa.R;
import com.valnevik.yifa.ui.activity.CheckListActivity;
import com.valnevik.yifa.ui.activity.ChooseCustomerActivity;
import com.valnevik.yifa.ui.activity.DepositoryListActivity;
import com.valnevik.yifa.ui.activity.InventoryQueryActivity;
import com.valnevik.yifa.ui.activity.QueryInstorageActivity;
import com.valnevik.yifa.ui.activity.QueryOtherInsActivity;
import com.valnevik.yifa.ui.activity.QueryStockAllotBillActivity;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.PreferencesUtil;
import com.valnevik.yifa.util.PrintPageUtil;
import com.valnevik.yifa.view.CustomItem;

public class TabInventoryFragment extends BaseFragment implements View.OnClickListener {

    CustomItem ciSearch;
    CustomItem ciInstorage;
    CustomItem ciOtherInstorage;
    CustomItem ciOtherOutStorage;
    CustomItem ciCheck;
    CustomItem ciReturned;
    CustomItem ciOrder;
    CustomItem ciStockAllotBill;

    /**
     * Filled only by initPermission. purchaseorderPermission gates onInstorageClick, and none of
     * these flags is checked by onOrderClick.
     */
    private boolean inventoryqueryPermission; // 库存查询权限
    private boolean purchaseorderPermission; // 采购订单(未入库功能处)
    private boolean otherwarehousingPermission; // 其他入库
    private boolean otheroutoforderPermission; // 其他出库
    private boolean returnorderPermission; // 销售退货单
    private boolean inventorylistPermission; // 盘点单权限
    private boolean mobile_Permission; // 手机APP登录

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_inventory;
    }

    @Override
    public void init() {
        // Looked up through getActivity(), so this fragment's layout must already be attached to
        // the activity; a missing id leaves a field null, and the listener call below then throws.
        ciSearch = (CustomItem) getActivity().findViewById(R.id.ciSearch);
        ciInstorage = (CustomItem) getActivity().findViewById(R.id.ciInstorage);
        ciOtherInstorage = (CustomItem) getActivity().findViewById(R.id.ciOtherInstorage);
        ciOtherOutStorage = (CustomItem) getActivity().findViewById(R.id.ciOtherOutStorage);
        ciReturned = (CustomItem) getActivity().findViewById(R.id.ciReturned);
        ciOrder = (CustomItem) getActivity().findViewById(R.id.ciOrder);
        ciCheck = (CustomItem) getActivity().findViewById(R.id.ciCheck);
        ciStockAllotBill = (CustomItem) getActivity().findViewById(R.id.ciStockAllotBill);

        ciSearch.setOnClickListener(this);
        ciInstorage.setOnClickListener(this);
        ciOtherInstorage.setOnClickListener(this);
        ciOtherOutStorage.setOnClickListener(this);
        ciReturned.setOnClickListener(this);
        ciOrder.setOnClickListener(this);
        ciCheck.setOnClickListener(this);
        ciStockAllotBill.setOnClickListener(this);

        initPermission();
    }

    /**
     * Reads each flag once under its fixed key; preference changes made later are not seen until
     * init runs again.
     */
    private void initPermission() {
        inventoryqueryPermission = PreferencesUtil.getBoolean("inventoryquery_permission"); // 库存查询权限
        purchaseorderPermission = PreferencesUtil.getBoolean("purchaseorder_permission"); // 采购订单(未入库功能处)
        otherwarehousingPermission = PreferencesUtil.getBoolean("otherwarehousing_permission"); // 其他入库
        otheroutoforderPermission = PreferencesUtil.getBoolean("otheroutoforder_permission"); // 其他出库
        returnorderPermission = PreferencesUtil.getBoolean("returnorder_permission"); // 销售退货单
        inventorylistPermission = PreferencesUtil.getBoolean("inventorylist_permission"); // 盘点单权限
        mobile_Permission = PreferencesUtil.getBoolean("mobile_permission"); // 手机APP
    }

    /**
     * Two-step gate: mobile access first, then inventory query. The first missing permission shows
     * its message through PrintPageUtil.pcPrintDialog and stops, so a user lacking both sees only
     * the mobile-access message.
     */
    private void onSearchClick() {
        // The flags matter only when both DataSaver calls return false; otherwise the query screen
        // opens at once.
        if (!DataSaver.getCurrentAccount() && !DataSaver.getAdministrator()) { // 如果不是系统管理员
            if (!mobile_Permission) {
                PrintPageUtil.pcPrintDialog(mContext,getString(R.string.do_not_have_phone_permission));
                return;
            }
            if (!inventoryqueryPermission) {
                PrintPageUtil.pcPrintDialog(mContext,getString(R.string.do_not_have_search_permission));
                return;
            }
        }
        Intent intent = new Intent(mContext, InventoryQueryActivity.class);
        startActivity(intent);
    }

    /**
     * Gated by purchaseorderPermission, whose denial shows the do_not_have_inventory_permission
     * message, before QueryInstorageActivity is opened.
     */
    private void onInstorageClick() {
        if (!DataSaver.getCurrentAccount() && !DataSaver.getAdministrator()) { // 如果不是系统管理员
            if (!mobile_Permission) {
                PrintPageUtil.pcPrintDialog(mContext,getString(R.string.do_not_have_phone_permission));
                return;
            }
            if (!purchaseorderPermission) {
                PrintPageUtil.pcPrintDialog(mContext,getString(R.string.do_not_have_inventory_permission));
                return;
            }
        }

        Intent intent = new Intent(mContext, QueryInstorageActivity.class);
        startActivity(intent);
    }

    /**
     * Other in-storage and other out-storage share QueryOtherInsActivity. They differ only in the
     * flag checked and in the contentType extra, which is 303 here and 304 in
     * onOtherOutstorageClick, so that value is the only thing passed to tell the two apart.
     */
    private void onOtherInstorageClick() {
        if (!DataSaver.getCurrentAccount() && !DataSaver.getAdministrator()) { // 如果不是系统管理员
            if (!mobile_Permission) {
                PrintPageUtil.pcPrintDialog(mContext,getString(R.string.do_not_have_phone_permission));
                return;
            }
            if (!otherwarehousingPermission) {
                PrintPageUtil.pcPrintDialog(mContext,getString(R.string.do_not_have_other_in_permission));
                return;
            }
        }

        Intent intent = new Intent(mContext, QueryOtherInsActivity.class);
        intent.putExtra("contentType", 303);
        startActivity(intent);
    }

    private void onOtherOutstorageClick() {
        if (!DataSaver.getCurrentAccount() && !DataSaver.getAdministrator()) { // 如果不是系统管理员
            if (!mobile_Permission) {
                PrintPageUtil.pcPrintDialog(mContext,getString(R.string.do_not_have_phone_permission));
                return;
            }
            if (!otheroutoforderPermission) {
                PrintPageUtil.pcPrintDialog(mContext,getString(R.string.do_not_have_other_out_permission));
                return;
            }
        }
        Intent intent = new Intent(mContext, QueryOtherInsActivity.class);
        intent.putExtra("contentType", 304);
        startActivity(intent);
    }

    /**
     * Gated by the return-order flag. It opens ChooseCustomerActivity with type 1, the same screen
     * the base tab opens with types 2 and 4.
     */
    private void onReturnedClick() {
        if (!DataSaver.getCurrentAccount() && !DataSaver.getAdministrator()) { // 如果不是系统管理员
            if (!mobile_Permission) {
                PrintPageUtil.pcPrintDialog(mContext,getString(R.string.do_not_have_phone_permission));
                return;
            }
            if (!returnorderPermission) {
                PrintPageUtil.pcPrintDialog(mContext,getString(R.string.do_not_have_return_order_permission));
                return;
            }
        }

        Intent intent = new Intent(mContext, ChooseCustomerActivity.class);
        intent.putExtra("type", 1);
        startActivity(intent);
    }

    /**
     * Opens DepositoryListActivity directly, with no account or permission check.
     */
    private void onOrderClick() {
        Intent intent = new Intent(mContext, DepositoryListActivity.class);
        startActivity(intent);
    }

    /**
     * Gated by inventorylistPermission before CheckListActivity is opened.
     */
    private void onCheckClick() {
        if (!DataSaver.getCurrentAccount() && !DataSaver.getAdministrator()) { // 如果不是系统管理员
            if (!mobile_Permission) {
                PrintPageUtil.pcPrintDialog(mContext,getString(R.string.do_not_have_phone_permission));
                return;
            }
            if (!inventorylistPermission) {
                PrintPageUtil.pcPrintDialog(mContext,getString(R.string.do_not_have_inventory_list_permission));
                return;
            }
        }

        Intent intent = new Intent(mContext, CheckListActivity.class);
        startActivity(intent);
    }

    private void onStockAllotBillClick() {
        // A single combined condition: the dialog shows only when both DataSaver calls return
        // false and mobile access is missing. No feature flag is checked here.
        if (!DataSaver.getCurrentAccount() && !DataSaver.getAdministrator() && !mobile_Permission) {
            PrintPageUtil.pcPrintDialog(mContext,getString(R.string.do_not_have_phone_permission));
            return;
        }

        Intent intent = new Intent(mContext, QueryStockAllotBillActivity.class);
        startActivity(intent);
    }

    /**
     * Every item registered in init has a case here; unknown ids do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ciCheck:
                onCheckClick();
                break;
            case R.id.ciInstorage:
                onInstorageClick();
                break;
            case R.id.ciOrder:
                onOrderClick();
                break;
            case R.id.ciOtherInstorage:
                onOtherInstorageClick();
                break;
            case R.id.ciOtherOutStorage:
                onOtherOutstorageClick();
                break;
            case R.id.ciReturned:
                onReturnedClick();
                break;
            case R.id.ciSearch:
                onSearchClick();
                break;
            case R.id.ciStockAllotBill:
                onStockAllotBillClick();
                break;
            default:
                break;
        }
    }

}
