/*
 * Shows sales summary totals for a chosen time range, one read-only row per returned column. The
 * start defaults to midnight today and the end to the current moment. Picking a start date sets
 * that day's 00:00:00, picking an end date sets that day's 23:59:59, and each pick reloads.
 * getData sends the range as Unix seconds to the FetchList endpoint of the experience or base
 * server and rebuilds the content layout from the reply.
 */
package com.valnevik.yifa.ui.activity;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.valnevik.yifa.R;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.BusinessConditionEntity;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.DateUtil;
import com.valnevik.yifa.util.NumberUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.view.CustomEditItem;
import com.valnevik.yifa.view.TitleView;

import java.util.Calendar;
import java.util.Locale;

/**
 * 经营情况（销售状况汇总）
 */
public class BusinessConditionActivity extends BaseActivity {

    TitleView titleView;
    TextView tvDateStart;
    TextView tvDateEnd;
    LinearLayout llContent;
    /**
     * Range bounds in epoch milliseconds, set in init before any request or picker can read them;
     * getData divides them by 1000.
     */
    private Long startTime;
    private Long endTime;
    private String mainUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_condition);
        initView();
    }

    private void initView() {
        titleView = (TitleView) findViewById(R.id.titleView);
        tvDateStart = (TextView) findViewById(R.id.tvDateStart);
        tvDateEnd = (TextView) findViewById(R.id.tvDateEnd);
        llContent = (LinearLayout) findViewById(R.id.llContent);
        init();
        // mainUrl must be set before the first getData call; by this point init has already filled
        // startTime and endTime.
        if (DataSaver.getCurrentAccount()) {
            mainUrl = Constants.CUrl.EXPERIENCE_URL;
        } else {
            mainUrl = Constants.CUrl.BASE_URL;
        }
        getData(mainUrl);
    }

    private void init() {
        titleView.setLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        //初始化起始时间----今天0点
        Calendar cStart = Calendar.getInstance(Locale.CHINA);
        // Clearing the hour through the millisecond makes the default start exactly midnight of
        // the current day in the device time zone.
        cStart.set(Calendar.HOUR_OF_DAY, 0);
        cStart.set(Calendar.MINUTE, 0);
        cStart.set(Calendar.SECOND, 0);
        cStart.set(Calendar.MILLISECOND, 0);
        tvDateStart.setText(DateUtil.getFormatDate(cStart.getTimeInMillis()));
        startTime = cStart.getTimeInMillis();
        tvDateStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance(Locale.CHINA);
                // The picker opens on the selected start date; the zero check falls back to today.
                if (startTime != 0) {
                    c.setTimeInMillis(startTime);
                }
                DatePickerDialog dialog = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar c = Calendar.getInstance(Locale.CHINA);
                        // Calendar.set with these fields keeps the millisecond field from the
                        // current time, and the division by 1000 in getData drops it.
                        c.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                        tvDateStart.setText(DateUtil.getFormatDate(c.getTimeInMillis()));
                        startTime = c.getTimeInMillis();
                        // Every date change reloads the summary at once.
                        getData(mainUrl);
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                dialog.show();

            }
        });
        //初始化结束时间--当前时钟
        Calendar cEnd = Calendar.getInstance(Locale.CHINA);
        tvDateEnd.setText(DateUtil.getFormatDate(cEnd.getTimeInMillis()));
        endTime = cEnd.getTimeInMillis();
        tvDateEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar c = Calendar.getInstance(Locale.CHINA);
                if (endTime != 0) {
                    c.setTimeInMillis(endTime);
                }
                DatePickerDialog dialog = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar c = Calendar.getInstance(Locale.CHINA);
                        // The end bound covers the whole chosen day: picking the 5th sends
                        // 23:59:59 on the 5th rather than midnight.
                        c.set(year, monthOfYear, dayOfMonth, 23, 59, 59);
                        tvDateEnd.setText(DateUtil.getFormatDate(c.getTimeInMillis()));
                        endTime = c.getTimeInMillis();
                        getData(mainUrl);
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });
    }

    /**
     * 请求服务器数据
     */
    private void getData(String url) {
        // Rows are cleared before sending, so an error reply leaves the list empty instead of
        // showing the previous range.
        llContent.removeAllViews();
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "SalesManageStatusSummaryList");
        params.put("Body", "");
        params.put("PageInfo", "");
        StringBuilder param = new StringBuilder();
        // Param is an array of start seconds, end seconds and the constants 0 and 1. For example,
        // a start of 1700000000000 ms and an end of 1700086399000 ms give
        // [1700000000,1700086399,0,1].
        param.append("[")
                .append(startTime / 1000).append(",")
                .append(endTime / 1000).append(",")
                .append(0).append(",")
                .append(1)
                .append("]");
        params.put("Param", param.toString());
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/FetchList", params, BusinessConditionEntity.class, new RequestListener<BusinessConditionEntity>() {
            @Override
            public void onSuccess(BusinessConditionEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError) {
                    if (entity.Value != null) {
                        // Clearing again here makes each reply replace the rows rather than append
                        // to them, so when picks overlap the list shows whichever reply arrived
                        // last.
                        llContent.removeAllViews();
                        for (BusinessConditionEntity.ValueEntity item : entity.Value) {
                            CustomEditItem ci = new CustomEditItem(mContext);
                            ci.setEditable(false);
                            ci.setItemName(item.ColumnName);
                            // Each row is read-only and shows the column name with its total
                            // formatted by NumberUtil.
                            ci.getEditText().setText(NumberUtil.formatDouble2String(item.TotalPrice));
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            llContent.addView(ci, params);
                        }
                    } else {
                        // A null Value gets a toast; an error reply shows nothing beyond the
                        // already emptied list.
                        ToastUtil.showToastLong(getString(R.string.nothing_data));
                    }
                }
            }
        });
    }
}
