/*
 * Shows and edits three stored preferences: whether order items merge automatically, and the sort
 * order for products and for customers. onCreate loads the stored values into fields through
 * getSpData before initView, because initView uses those fields to set each switch's starting
 * state after wiring its listener. Every change is written to preferences straight from the switch
 * listeners, with no separate save step. The product switches form one radio-like group and the
 * customer switches another, each storing a numeric code for the chosen order.
 */
package com.valnevik.yifa.ui.activity;

import android.os.Bundle;

import com.sevenheaven.iosswitch.ShSwitchView;
import com.valnevik.yifa.R;
import com.valnevik.yifa.util.PreferencesUtil;
import com.valnevik.yifa.view.CustomItem;
import com.valnevik.yifa.view.TitleView;

public class OtherSettingsActivity extends BaseActivity {
    CustomItem ciName;
    TitleView titleView;
    ShSwitchView switchView;

    /**
     * Cached copies of the stored values; the sort fields hold the numeric codes that the sort
     * switches write.
     */
    private boolean isAutoMerge;
    private int productSortType;
    private int customerSortType;

    ShSwitchView sVSortProductCreatedTime;
    ShSwitchView sVSortProductStatus;
    ShSwitchView sVSortBalanceAmount;
    ShSwitchView sVSortBalanceAmountDesc;
    ShSwitchView sVSortCustomerCreatedTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_settings);
        getSpData();
        initView();
    }

    /**
     * Defaults apply when nothing is stored yet: no auto-merge, and code 1 (created time) for both
     * sort orders.
     */
    public void getSpData() {
        isAutoMerge = PreferencesUtil.getBoolean("order_item_automatic_merge", false);
        productSortType = PreferencesUtil.getInt("product_sort_type", 1);
        customerSortType = PreferencesUtil.getInt("customer_sort_type", 1);
    }

    private void initView() {
        ciName = (CustomItem) findViewById(R.id.ciName);
        titleView = (TitleView) findViewById(R.id.titleView);
        switchView = (ShSwitchView) findViewById(R.id.switchView);
        sVSortProductCreatedTime = (ShSwitchView) findViewById(R.id.sVSortProductCreatedTime);
        sVSortProductStatus = (ShSwitchView) findViewById(R.id.sVSortProductStatus);
        sVSortBalanceAmount = (ShSwitchView) findViewById(R.id.sVSortBalanceAmount);
        sVSortBalanceAmountDesc = (ShSwitchView) findViewById(R.id.sVSortBalanceAmountDesc);
        sVSortCustomerCreatedTime = (ShSwitchView) findViewById(R.id.sVSortCustomerCreatedTime);

        titleView.setLeftIconClickListener(v -> finish());

        switchView.setOnSwitchStateChangeListener(isOn -> {
            isAutoMerge = isOn;
            PreferencesUtil.putBoolean("order_item_automatic_merge", isOn);
        });

        // Turning a sort switch on writes its code and switches its partner off. Turning one off
        // by hand writes nothing, so the stored code stays that of the last switch turned on.
        sVSortProductCreatedTime.setOnSwitchStateChangeListener(isOn -> {
            if (isOn) {
                PreferencesUtil.putInt("product_sort_type", 1);
                sVSortProductStatus.setOn(false);
            }

        });

        sVSortProductStatus.setOnSwitchStateChangeListener(isOn -> {
            if (isOn) {
                PreferencesUtil.putInt("product_sort_type", 2);
                sVSortProductCreatedTime.setOn(false);
            }
        });

        // Customer sort codes are 1 for created time, 2 for balance amount and 3 for balance
        // amount descending; each switch clears the other two when it turns on.
        sVSortBalanceAmount.setOnSwitchStateChangeListener(isOn -> {
            if (isOn) {
                PreferencesUtil.putInt("customer_sort_type", 2);
                sVSortCustomerCreatedTime.setOn(false);
                sVSortBalanceAmountDesc.setOn(false);
            }
        });
        sVSortBalanceAmountDesc.setOnSwitchStateChangeListener(isOn -> {
            if (isOn) {
                PreferencesUtil.putInt("customer_sort_type", 3);
                sVSortCustomerCreatedTime.setOn(false);
                sVSortBalanceAmount.setOn(false);
            }
        });

        sVSortCustomerCreatedTime.setOnSwitchStateChangeListener(isOn -> {
            if (isOn) {
                PreferencesUtil.putInt("customer_sort_type", 1);
                sVSortBalanceAmount.setOn(false);
                sVSortBalanceAmountDesc.setOn(false);
            }
        });

        switchView.setOn(isAutoMerge);

        // Any stored code outside the known ones falls back to created time. For example, a stored
        // product code of 5 shows the created-time switch on.
        switch (productSortType) {
            case 1:
                sVSortProductCreatedTime.setOn(true);
                break;
            case 2:
                sVSortProductStatus.setOn(true);
                break;
            default:
                sVSortProductCreatedTime.setOn(true);
                break;
        }
        switch (customerSortType) {
            case 1:
                sVSortCustomerCreatedTime.setOn(true);
                break;
            case 2:
                sVSortBalanceAmount.setOn(true);
                break;
            case 3:
                sVSortBalanceAmountDesc.setOn(true);
                break;
            default:
                sVSortCustomerCreatedTime.setOn(true);
                break;
        }
    }
}
