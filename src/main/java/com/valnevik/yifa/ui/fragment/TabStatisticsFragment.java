/*
 * Shows the statistics tab with four report entries, each opening its activity after a permission
 * gate. init wires the four items found in the hosting activity to this fragment's onClick, then
 * loads five flags from preferences. Only the click handlers read those flags. Every handler
 * passes when either DataSaver account flag is set. Otherwise it checks the mobile flag before its
 * own report flag, showing a dialog and stopping at the first one missing.
 */
package com.valnevik.yifa.ui.fragment;

import android.content.Intent;
import android.view.View;

import com.valnevik.yifa.R;
import com.valnevik.yifa.ui.activity.BusinessConditionActivity;
import com.valnevik.yifa.ui.activity.RemainTableActivity;
import com.valnevik.yifa.ui.activity.SaleReportActivity;
import com.valnevik.yifa.ui.activity.StatisticsChartActivity;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.PreferencesUtil;
import com.valnevik.yifa.util.PrintPageUtil;
import com.valnevik.yifa.view.CustomItem;

public class TabStatisticsFragment extends BaseFragment implements View.OnClickListener {
    CustomItem ciBusiness;
    CustomItem ciRemain;
    CustomItem ciSale;
    CustomItem ciStatistics;

    //经营状况
    private boolean operatingconditionsPermission;
    //进销存汇总表
    private boolean remaintablePermission;
    //销售报表
    private boolean salesreportPermission;
    //统计图表
    private boolean statisticalchartPermission;
    private boolean mobile_Permission;

    /**
     * Takes a snapshot of the five flags; values stored later are not seen until init calls this
     * again.
     */
    private void initPermission(){
        //经营状况
        operatingconditionsPermission = PreferencesUtil.getBoolean("operatingconditions_permission");
        //进销存汇总表
        remaintablePermission = PreferencesUtil.getBoolean("remaintable_permission");
        //销售报表
        salesreportPermission = PreferencesUtil.getBoolean("salesreport_permission");
        //统计图表
        statisticalchartPermission = PreferencesUtil.getBoolean("statisticalchart_permission");
        //是否有手机端的权限
        mobile_Permission = PreferencesUtil.getBoolean("mobile_permission");

    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_statistics;
    }

    @Override
    public void init() {
        // These lookups search the activity's view tree, so the items must already be there; a
        // null result makes the listener calls below throw.
        ciBusiness = (CustomItem) getActivity().findViewById(R.id.ciBusiness);
        ciRemain = (CustomItem) getActivity().findViewById(R.id.ciRemain);
        ciSale = (CustomItem) getActivity().findViewById(R.id.ciSale);
        ciStatistics = (CustomItem) getActivity().findViewById(R.id.ciStatistics);

        ciBusiness.setOnClickListener(this);
        ciRemain.setOnClickListener(this);
        ciSale.setOnClickListener(this);
        ciStatistics.setOnClickListener(this);

        // Runs after the listeners are set; the handlers read the fields only when a click
        // arrives.
        initPermission();
    }

    /**
     * With neither account flag set, mobile on and operating-conditions off for example, the
     * condition-permission dialog shows and the activity is not started.
     */
    private void onBusinessClick(){

        //经营状况
        if (!DataSaver.getCurrentAccount() && !DataSaver.getAdministrator()) {
            if (!mobile_Permission) {
                PrintPageUtil.pcPrintDialog(mContext,getString(R.string.do_not_have_phone_permission));
                return;
            }

            if (!operatingconditionsPermission) {
                PrintPageUtil.pcPrintDialog(mContext,getString(R.string.do_not_have_condition_permission));
                return;
            }
        }
        Intent intent = new Intent(mContext, BusinessConditionActivity.class);
        startActivity(intent);
    }

    /**
     * Same gate shape, with the summary-table flag as the second check.
     */
    private void onRemainClick(){

        //进销存汇总表
        if (!DataSaver.getCurrentAccount() && !DataSaver.getAdministrator()) {
            if (!mobile_Permission) {
                PrintPageUtil.pcPrintDialog(mContext,getString(R.string.do_not_have_phone_permission));
                return;
            }

            if (!remaintablePermission) {
                PrintPageUtil.pcPrintDialog(mContext,getString(R.string.remaintable_permission));
                return;
            }
        }
        Intent intent = new Intent(mContext, RemainTableActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the sales report only when an account flag is set, or when both the mobile and sales
     * report flags are true.
     */
    private void onSaleClick(){

        //销售报表
        if (!DataSaver.getCurrentAccount() && !DataSaver.getAdministrator()) {
            if (!mobile_Permission) {
                PrintPageUtil.pcPrintDialog(mContext,getString(R.string.do_not_have_phone_permission));
                return;
            }

            if (!salesreportPermission) {
                PrintPageUtil.pcPrintDialog(mContext,getString(R.string.sales_report_permission));
                return;
            }
        }
        Intent intent = new Intent(mContext, SaleReportActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the chart screen only when an account flag is set, or when both the mobile and chart
     * flags are true.
     */
    private void onStatisticsClick(){

        //统计图表
        if (!DataSaver.getCurrentAccount() && !DataSaver.getAdministrator()) {
            if (!mobile_Permission) {
                PrintPageUtil.pcPrintDialog(mContext,getString(R.string.do_not_have_phone_permission));
                return;
            }

            if (!statisticalchartPermission) {
                PrintPageUtil.pcPrintDialog(mContext,getString(R.string.statistical_chart_permission));
                return;
            }
        }
        Intent intent = new Intent(mContext, StatisticsChartActivity.class);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Routes by view id; ids other than the four items are ignored.
        switch (v.getId()) {

            case R.id.ciBusiness:

                onBusinessClick();
                break;

            case R.id.ciRemain:

                onRemainClick();
                break;

            case R.id.ciSale:

                onSaleClick();
                break;
            case R.id.ciStatistics:
                onStatisticsClick();
                break;
        }
    }
}
