/*
 * Shows the sales tab. init reads six permission flags from preferences into fields, finds six
 * menu items in the hosting activity, and registers the fragment as their click listener. onClick
 * routes by view id to one handler per item. Five handlers gate their action and one opens its
 * screen directly. A gated handler lets the user through when either DataSaver account flag is
 * set. Otherwise it needs the mobile flag and then the feature's own flag, and it shows a dialog
 * and returns at the first one missing.
 */
package com.valnevik.yifa.ui.fragment;

import android.content.Intent;
import android.view.View;

import com.valnevik.yifa.R;
import com.valnevik.yifa.ui.activity.ChooseCustomerActivity;
import com.valnevik.yifa.ui.activity.QueryDispatchBillActivity;
import com.valnevik.yifa.ui.activity.QueryMoneyBillActivity;
import com.valnevik.yifa.ui.activity.QueryOrderActivity;
import com.valnevik.yifa.ui.activity.ScanCheckGoodsActivity;
import com.valnevik.yifa.ui.activity.TransOrderActivity;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.PreferencesUtil;
import com.valnevik.yifa.util.PrintPageUtil;
import com.valnevik.yifa.view.CustomItem;
import com.valnevik.yifa.view.TitleView;

public class TabSellFragment extends BaseFragment implements View.OnClickListener {

    CustomItem ciCreate;
    CustomItem ciQuery;
    CustomItem ciTrans;//调货功能
    CustomItem ciPickingOrder;
    CustomItem ciScanReduction;
    CustomItem ciGatheringOrder;//收款单

    TitleView title;

    //开单权限
    private boolean billingPermission;
    private boolean checkPermission;
    /**
     * Needed by every gated handler besides its feature flag. It is checked first, so a user
     * lacking both flags sees only the phone-permission dialog.
     */
    private boolean mobile_Permission;
    private boolean moneybill_permission;//是否有查询收款单的权限
    private boolean scan_check_product_permission;//是否有扫码调货的权限
    private boolean salesdispatchbill_permission;//是否有查询销售出库单的权限

    /**
     * Takes a snapshot of the stored flags. The handlers read only these fields and never
     * preferences, so a value stored later is seen only after init calls this again.
     */
    private void intPermission() {
        billingPermission = PreferencesUtil.getBoolean("billing_permission");
        checkPermission = PreferencesUtil.getBoolean("check_permission");
        mobile_Permission = PreferencesUtil.getBoolean("mobile_permission");
        moneybill_permission = PreferencesUtil.getBoolean("moneybill_permission");
        scan_check_product_permission = PreferencesUtil.getBoolean("scan_check_product_permission");
        salesdispatchbill_permission = PreferencesUtil.getBoolean("salesdispatchbill_permission");
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_sell;
    }

    @Override
    public void init() {
        // Loaded first, so the fields are set before any listener registered below can fire.
        intPermission();

        title = getActivity().findViewById(R.id.title);//titleView

        // These lookups search the activity's view tree, not a fragment root, so the ids must
        // exist there when init runs; a null result makes the matching setOnClickListener call
        // below throw.
        ciGatheringOrder = getActivity().findViewById(R.id.ciGatheringOrder);//收款单列表
        ciCreate = getActivity().findViewById(R.id.ciCreate);//创建销售单
        ciQuery = getActivity().findViewById(R.id.ciQuery);//查询销售单
        ciTrans = getActivity().findViewById(R.id.ciTrans);//调货功能
        ciPickingOrder = getActivity().findViewById(R.id.ciPickingOrder);//查询销售出库单
        ciScanReduction = getActivity().findViewById(R.id.ciScanReduction);//扫码调货

        ciCreate.setOnClickListener(this);
        ciQuery.setOnClickListener(this);
        ciPickingOrder.setOnClickListener(this);
        ciScanReduction.setOnClickListener(this);
        ciGatheringOrder.setOnClickListener(this);
        ciTrans.setOnClickListener(this);

    }

    //创建销售单
    private void onCreateClick() {
        // Setting either account flag skips both checks. Otherwise, with mobile on and billing off
        // for example, the sell-permission dialog appears and no screen opens.
        if (!DataSaver.getCurrentAccount()
                && !DataSaver.getAdministrator()) {

            if (!mobile_Permission) {
                PrintPageUtil.pcPrintDialog(mContext, getString(R.string.do_not_have_phone_permission));
                return;
            }
            if (!billingPermission) {
                PrintPageUtil.pcPrintDialog(mContext, getString(R.string.do_not_have_sell_permission));
                return;
            }
        }
        Intent intent = new Intent(mActivity, ChooseCustomerActivity.class);
        intent.putExtra("type", 0);
        startActivity(intent);
    }

    //查询销售单
    private void onQueryClick() {
        // Same gate as order creation, except the second check uses checkPermission.
        if (!DataSaver.getCurrentAccount()
                && !DataSaver.getAdministrator()) {

            if (!mobile_Permission) {
                PrintPageUtil.pcPrintDialog(mContext, getString(R.string.do_not_have_phone_permission));
                return;
            }
            if (!checkPermission) {
                PrintPageUtil.pcPrintDialog(mContext, getString(R.string.do_not_have_check_permission));
                return;
            }
        }
        Intent intent = new Intent(mActivity, QueryOrderActivity.class);
        startActivity(intent);
    }

    //查询收款单列表
    private void onGatheringOrderClick() {
        // Same gate, with the money bill flag as the second check.
        if (!DataSaver.getCurrentAccount()
                && !DataSaver.getAdministrator()) {
            if (!mobile_Permission) {
                PrintPageUtil.pcPrintDialog(mContext, getString(R.string.do_not_have_phone_permission));
                return;
            }
            if (!moneybill_permission) {
                PrintPageUtil.pcPrintDialog(mContext, getString(R.string.do_not_have_money_bill_permission));
                return;
            }
        }
        Intent intent = new Intent(mActivity, QueryMoneyBillActivity.class);
        startActivity(intent);
    }

    //调货功能
    private void onTransClick() {
        // Opens the transfer screen with no permission check, unlike the other handlers.
        Intent intent = new Intent(mActivity, TransOrderActivity.class);
        startActivity(intent);
    }

    //查询销售出库单列表
    private void onPickingOrderClick() {
        // Same gate, with salesdispatchbill_permission as the second check.
        if (!DataSaver.getCurrentAccount()
                && !DataSaver.getAdministrator()) {
            if (!mobile_Permission) {
                PrintPageUtil.pcPrintDialog(mContext, getString(R.string.do_not_have_phone_permission));
                return;
            }
            if (!salesdispatchbill_permission) {
                PrintPageUtil.pcPrintDialog(mContext, getString(R.string.do_not_have_slae_dispatch_permission));
                return;
            }
        }
        Intent intent = new Intent(mActivity, QueryDispatchBillActivity.class);
        startActivity(intent);
    }

    //扫码调货
    private void onScanCodeCheckClick() {
        // Same gate, with scan_check_product_permission as the second check.
        if (!DataSaver.getCurrentAccount()
                && !DataSaver.getAdministrator()) {

            if (!mobile_Permission) {
                PrintPageUtil.pcPrintDialog(mContext, getString(R.string.do_not_have_phone_permission));
                return;
            }
            if (!scan_check_product_permission) {
                PrintPageUtil.pcPrintDialog(mContext, getString(R.string.do_not_have_scan_check_product_permission));
                return;
            }
        }
        Intent intent = new Intent(mActivity, ScanCheckGoodsActivity.class);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {//点击事件,缺少权限时弹出对应的提示对话框
        // Only routes here, since each handler does its own gating; ids not listed fall through
        // with no action.
        switch (v.getId()) {

            case R.id.ciGatheringOrder://查询收款单列表
                onGatheringOrderClick();
                break;
            case R.id.ciCreate://创建销售单
                onCreateClick();
                break;

            case R.id.ciQuery://查询销售单
                onQueryClick();
                break;

            case R.id.ciTrans://调货功能
                onTransClick();
                break;

            case R.id.ciPickingOrder://查询销售出库单列表
                onPickingOrderClick();
                break;

            case R.id.ciScanReduction://扫码调货
                onScanCodeCheckClick();
                break;

        }
    }
}
