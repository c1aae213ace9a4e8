/*
 * Builds a tab of entry points to the goods, warehouse, customer, supplier, refund and settings
 * screens, plus logout. init finds the items in the host activity's view hierarchy, sends all
 * their clicks to onClick, and then reads permission flags from preferences once. Each click
 * handler checks those cached flags before it starts its activity. The flags apply only when
 * DataSaver.getCurrentAccount() and DataSaver.getAdministrator() both return false; otherwise the
 * checks are skipped. Flag changes made in preferences after init are not seen until init runs
 * again.
 */
package com.valnevik.yifa.ui.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.valnevik.yifa.R;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.custom.entity.LoginEntity;
import com.valnevik.yifa.ui.activity.ChooseCustomerActivity;
import com.valnevik.yifa.ui.activity.GoodsManagementActivity;
import com.valnevik.yifa.ui.activity.LoginActivity;
import com.valnevik.yifa.ui.activity.RefundActivity;
import com.valnevik.yifa.ui.activity.RepositoryManagementActivity;
import com.valnevik.yifa.ui.activity.SettingsActivity;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.LogUtil;
import com.valnevik.yifa.util.PreferencesUtil;
import com.valnevik.yifa.util.PrintPageUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.view.CustomItem;

public class TabBaseFragment extends BaseFragment implements View.OnClickListener {

    CustomItem ciGoods;
    CustomItem ciRepository;
    CustomItem ciCustomer;
    CustomItem ciSupplier;
    CustomItem ciSettings;
    CustomItem ciRefund;
    /**
     * Cached copies of preference flags, filled by initPermission; each one gates one or more
     * click handlers.
     */
    private boolean basicsettingsPermission; // 基础设置权限
    private boolean productmanagementPermission; // 货品管理
    private boolean warehousemanagementPermission; // 仓库管理
    private boolean customermanagementPermission; // 客户管理
    private boolean suppliermanagementPermission; // 供应商管理
    private boolean mobile_Permission; // 手机APP登录
    TextView tvLogout;

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_base;
    }

    @Override
    public void init() {
        // Lookups go through getActivity(), not the fragment's own view, so the fragment layout
        // must already be in the activity's hierarchy when init runs; otherwise these fields stay
        // null and the setOnClickListener calls below throw.
        ciGoods = (CustomItem) getActivity().findViewById(R.id.ciGoods);
        ciRepository = (CustomItem) getActivity().findViewById(R.id.ciRepository);
        ciCustomer = (CustomItem) getActivity().findViewById(R.id.ciCustomer);
        ciSupplier = (CustomItem) getActivity().findViewById(R.id.ciSupplier);
        ciSettings = (CustomItem) getActivity().findViewById(R.id.ciSettings);
        ciRefund = (CustomItem) getActivity().findViewById(R.id.ciRefund);
        tvLogout = (TextView) getActivity().findViewById(R.id.tvLogout);

        ciGoods.setOnClickListener(this);
        ciRepository.setOnClickListener(this);
        ciCustomer.setOnClickListener(this);
        ciSupplier.setOnClickListener(this);
        ciSettings.setOnClickListener(this);
        ciRefund.setOnClickListener(this);
        tvLogout.setOnClickListener(this);

        initPermission();
    }

    /**
     * Reads each flag under a fixed preference key into the matching field; nothing in this class
     * refreshes them later.
     */
    private void initPermission() {
        basicsettingsPermission = PreferencesUtil.getBoolean("basicsettings_permission"); // 基础设置权限
        productmanagementPermission = PreferencesUtil.getBoolean("productmanagement_permission"); // 货品管理
        warehousemanagementPermission = PreferencesUtil.getBoolean("warehousemanagement_permission"); // 仓库管理
        customermanagementPermission = PreferencesUtil.getBoolean("customermanagement_permission"); // 客户管理
        suppliermanagementPermission = PreferencesUtil.getBoolean("suppliermanagement_permission"); // 供应商管理
        mobile_Permission = PreferencesUtil.getBoolean("mobile_permission"); // 手机APP
    }

    /**
     * Checks run in a fixed order: mobile access, then basic settings, then product management.
     * The first missing one shows its message through PrintPageUtil.pcPrintDialog and returns. A
     * user lacking both basic settings and product management therefore sees only the basic
     * settings message.
     */
    private void onGoodsClick() {
        // The flags are consulted only when both DataSaver calls return false; if either returns
        // true the activity opens directly.
        if (!DataSaver.getCurrentAccount() && !DataSaver.getAdministrator()) { // 如果不是系统管理员
            if (!mobile_Permission) {
                PrintPageUtil.pcPrintDialog(mContext,getString(R.string.do_not_have_phone_permission));
                return;
            }
            if (!basicsettingsPermission) {
                PrintPageUtil.pcPrintDialog(mContext,getString(R.string.do_not_have_basic_settings_permission));
                return;
            }
            if (!productmanagementPermission) {
                PrintPageUtil.pcPrintDialog(mContext,getString(R.string.do_not_have_product_m_permission));
                return;
            }
        }
        Intent intent = new Intent(mContext, GoodsManagementActivity.class);
        startActivity(intent);
    }

    /**
     * Uses the same three-step gate as onGoodsClick, with warehouse management as the last check.
     */
    private void onRepositoryClick() {
        if (!DataSaver.getCurrentAccount() && !DataSaver.getAdministrator()) { // 如果不是系统管理员
            if (!mobile_Permission) {
                PrintPageUtil.pcPrintDialog(mContext,getString(R.string.do_not_have_phone_permission));
                return;
            }
            if (!basicsettingsPermission) {
                PrintPageUtil.pcPrintDialog(mContext,getString(R.string.do_not_have_basic_settings_permission));
                return;
            }
            if (!warehousemanagementPermission) {
                PrintPageUtil.pcPrintDialog(mContext,getString(R.string.do_not_have_warehouse_m_permission));
                return;
            }
        }

        Intent intent = new Intent(mContext, RepositoryManagementActivity.class);
        startActivity(intent);
    }

    /**
     * Uses the same gate, ending in customer management. It opens ChooseCustomerActivity with type
     * 2, while onSupplierClick opens the same screen with type 4, so this extra is the only thing
     * that separates the two uses.
     */
    private void onCustomerClick() {
        if (!DataSaver.getCurrentAccount() && !DataSaver.getAdministrator()) { // 如果不是系统管理员
            if (!mobile_Permission) {
                PrintPageUtil.pcPrintDialog(mContext,getString(R.string.do_not_have_phone_permission));
                return;
            }
            if (!basicsettingsPermission) {
                PrintPageUtil.pcPrintDialog(mContext,getString(R.string.do_not_have_basic_settings_permission));
                return;
            }
            if (!customermanagementPermission) {
                PrintPageUtil.pcPrintDialog(mContext,getString(R.string.do_not_have_customer_m_permission));
                return;
            }
        }
        Intent intent = new Intent(mContext, ChooseCustomerActivity.class);
        intent.putExtra("type", 2);
        startActivity(intent);
    }

    private void onSupplierClick() {
        if (!DataSaver.getCurrentAccount() && !DataSaver.getAdministrator()) { // 如果不是系统管理员
            if (!mobile_Permission) {
                PrintPageUtil.pcPrintDialog(mContext,getString(R.string.do_not_have_phone_permission));
                return;
            }
            if (!basicsettingsPermission) {
                PrintPageUtil.pcPrintDialog(mContext,getString(R.string.do_not_have_basic_settings_permission));
                return;
            }
            if (!suppliermanagementPermission) {
                PrintPageUtil.pcPrintDialog(mContext,getString(R.string.do_not_have_supplier_m_permission));
                return;
            }
        }
        Intent intent = new Intent(mContext, ChooseCustomerActivity.class);
        intent.putExtra("type", 4);
        startActivity(intent);
    }

    /**
     * Needs only mobile access and basic settings; no refund-specific flag is checked.
     */
    private void onRefundClick() {
        if (!DataSaver.getCurrentAccount() && !DataSaver.getAdministrator()) { // 如果不是系统管理员
            if (!mobile_Permission) {
                PrintPageUtil.pcPrintDialog(mContext,getString(R.string.do_not_have_phone_permission));
                return;
            }
            if (!basicsettingsPermission) {
                PrintPageUtil.pcPrintDialog(mContext,getString(R.string.do_not_have_basic_settings_permission));
                return;
            }
        }

        Intent intent = new Intent(mContext, RefundActivity.class);
        startActivity(intent);
    }

    /**
     * Gated like onRefundClick, by mobile access and basic settings only.
     */
    private void onSettingsClick() {
        if (!DataSaver.getCurrentAccount() && !DataSaver.getAdministrator()) { // 如果不是系统管理员
            if (!mobile_Permission) {
                PrintPageUtil.pcPrintDialog(mContext,getString(R.string.do_not_have_phone_permission));
                return;
            }
            if (!basicsettingsPermission) {
                PrintPageUtil.pcPrintDialog(mContext,getString(R.string.do_not_have_basic_settings_permission));
                return;
            }
        }

        Intent intent = new Intent(mContext, SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Sends the logout request and, without waiting for its result, opens LoginActivity and
     * finishes the host activity. The success toast or the failure message therefore arrives after
     * this screen is gone.
     */
    private void onLogout() {
        AppInfoUtil.doLogout(new RequestListener<LoginEntity>() {
            @Override
            public void onSuccess(LoginEntity responseBean) {
                super.onSuccess(responseBean);
                ToastUtil.showToastShort(R.string.logout_success);
            }

            @Override
            public void onFailure(int httpErrorCode, String errorMsg, Throwable throwable) {
                super.onFailure(httpErrorCode, errorMsg, throwable);
                // getString needs the fragment to be attached to an activity. The host activity is
                // finished right after the request is sent, so a late failure callback can find
                // the fragment detached, and the catch keeps that from throwing. onSuccess avoids
                // the issue by passing the resource id straight to ToastUtil.
                try {
                    ToastUtil.showToastShort(getString(R.string.network_exception));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                LogUtil.e("Logout", errorMsg);
            }
        });
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);
        // Called right after startActivity so that the fade animations apply to this switch of
        // screens.
        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        getActivity().finish();
    }

    /**
     * Dispatches by view id. Every item registered in init has a case here, and any other id falls
     * through to default and does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ciCustomer:
                onCustomerClick();
                break;
            case R.id.ciGoods:
                onGoodsClick();
                break;
            case R.id.ciRefund:
                onRefundClick();
                break;
            case R.id.ciRepository:
                onRepositoryClick();
                break;
            case R.id.ciSettings:
                onSettingsClick();
                break;
            case R.id.ciSupplier:
                onSupplierClick();
                break;
            case R.id.tvLogout:
                onLogout();
                break;
            default:
                break;
        }
    }

}
