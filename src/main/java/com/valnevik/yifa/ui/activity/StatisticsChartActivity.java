/*
 * Draws a bar chart of daily sales amounts between two dates the user picks. initView binds the
 * views, and init sets the range from today's midnight to the current moment and wires a date
 * picker to each bound. getData then posts the range to FetchList, and each picker choice updates
 * startTime or endTime and fetches again. A successful, non-empty reply goes to fillChartData,
 * which turns each day into a bar keyed by minutes and sets up the axes, the date labels and the
 * selection toast. startTime and endTime are millisecond fields shared by the pickers and the
 * request, so they must be set before the first getData call, which init ensures by running first.
 */
package com.valnevik.yifa.ui.activity;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.AxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.loopj.android.http.RequestParams;
import com.valnevik.yifa.R;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.StatisticsAmountByDayEntity;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.DateUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.view.TitleView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class StatisticsChartActivity extends BaseActivity {
    TitleView titleView;
    TextView tvDateStart;
    TextView tvDateEnd;
    BarChart chart;

    /**
     * Chosen once in onCreate from the current-account flag and reused by every refetch.
     */
    private String mainUrl;

    /**
     * Range bounds in milliseconds; getData sends them to the server in seconds.
     */
    private long startTime;
    private long endTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics_chart);
        if (DataSaver.getCurrentAccount()) {
            mainUrl = Constants.CUrl.EXPERIENCE_URL;
        } else {
            mainUrl = Constants.CUrl.BASE_URL;
        }
        initView();
    }

    private void initView() {
        titleView = (TitleView) findViewById(R.id.titleView);
        tvDateStart = (TextView) findViewById(R.id.tvDateStart);
        tvDateEnd = (TextView) findViewById(R.id.tvDateEnd);
        chart = (BarChart) findViewById(R.id.chart);

        // init must run before getData because it fills startTime and endTime, which the request
        // reads.
        init();

        getData(mainUrl);
    }


    private void init() {

        titleView.setLeftIconClickListener(new View.OnClickListener() {//返回
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The start defaults to today at 00:00:00.000, so the first range covers the whole current
        // day up to now.
        Calendar cStart = Calendar.getInstance(Locale.CHINA);
        cStart.set(Calendar.HOUR_OF_DAY, 0);
        cStart.set(Calendar.MINUTE, 0);
        cStart.set(Calendar.SECOND, 0);
        cStart.set(Calendar.MILLISECOND, 0);

        tvDateStart.setText(DateUtil.getFormatDate(cStart.getTimeInMillis()));
        startTime = cStart.getTimeInMillis();
        tvDateStart.setOnClickListener(new View.OnClickListener() {//开始日期
            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance(Locale.CHINA);
                // The picker opens on the currently chosen start date, and the zero check falls
                // back to today.
                if (startTime != 0) {
                    c.setTimeInMillis(startTime);
                }
                final DatePickerDialog dialog = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar c = Calendar.getInstance(Locale.CHINA);
                        // Calendar.set leaves the milliseconds from getInstance in place, but
                        // getData divides by 1000, so they never reach the request.
                        c.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                        tvDateStart.setText(DateUtil.getFormatDate(c.getTimeInMillis()));
                        startTime = c.getTimeInMillis();
                        // Each new date refetches at once, with the other bound left unchanged.
                        getData(mainUrl);
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });

        // The end defaults to the current moment, while a picked end date is pushed to the end of
        // that day.
        Calendar cEnd = Calendar.getInstance(Locale.CHINA);
        tvDateEnd.setText(DateUtil.getFormatDate(cEnd.getTimeInMillis()));
        endTime = cEnd.getTimeInMillis();
        tvDateEnd.setOnClickListener(new View.OnClickListener() {//结束日期
            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance(Locale.CHINA);
                if (endTime != 0) {
                    c.setTimeInMillis(endTime);
                }

                final DatePickerDialog dialog = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar c = Calendar.getInstance(Locale.CHINA);
                        // A picked end date runs up to 23:59:59, so that whole day falls inside
                        // the range.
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
     * Posts the range as it stands at call time; it runs once at startup and again after every
     * picker change.
     */
    private void getData(String url) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "SalesOutBillAmountByDayList");
        params.put("Body", "");
        params.put("PageInfo", "");
        // Bounds go as seconds in a two-element array string; for example, startTime 86400000 and
        // endTime 172799000 give "[86400,172799]".
        params.put("Param", "[" + startTime / 1000 + "," + endTime / 1000 + "]");
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/FetchList", params, StatisticsAmountByDayEntity.class, new RequestListener<StatisticsAmountByDayEntity>() {

            @Override
            public void onSuccess(StatisticsAmountByDayEntity entity) {
                super.onSuccess(entity);
                // Only an error-free reply is handled here: an error flag leaves the chart as it
                // was, and an empty or missing list shows the no-data toast.
                if (!entity.HasError) {
                    if (entity.Value != null && entity.Value.size() > 0) {
                        fillChartData(entity.Value);
                    } else {
                        ToastUtil.showToastShort(getString(R.string.nothing_data));
                    }
                }
            }
        });
    }

    /**
     * Rebuilds the whole chart from listData on each call, replacing any earlier data set rather
     * than adding to it.
     */
    private void fillChartData(List<StatisticsAmountByDayEntity.ValueEntity> listData) {
        List<BarEntry> entries = new ArrayList<BarEntry>();
        for (StatisticsAmountByDayEntity.ValueEntity item : listData) {
            // DateDay is in seconds. x is the day's midnight in minutes, which a float holds exactly
            // (milliseconds would round to a minute before midnight); the axis formatter and the
            // selection toast scale it back to milliseconds.
            entries.add(new BarEntry(item.DateDay / 60, Float.parseFloat(String.valueOf(item.Amount))));
        }
        // Every day in the reply becomes one bar in this single data set, with its label and
        // colour taken from resources.
        BarDataSet set = new BarDataSet(entries, getString(R.string.sales_statistics));
        set.setColor(getResources().getColor(R.color.main_orange));//柱状图设置颜色
        BarData data = new BarData(set);
        // Width is in x-axis units, which are minutes: 24 * 60 = 1440, so each bar spans one day.
        data.setBarWidth((float) 24 * 60);//柱状图设置宽度
        chart.setData(data);
        chart.setDescription(getString(R.string.sale_statistics));
        chart.setBorderColor(Color.WHITE);//设置图表边框的颜色
        chart.setBorderWidth(6000 * 60 * 20);//设置图表边框的线宽，单位dp
        chart.setDrawBorders(true);//设置显示图表的边框，默认为：false，即不显示
        //底部刻度自定义显示日期
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Four date labels run along the bottom axis, and the right axis is hidden so only the
        // left one shows amounts.
        xAxis.setLabelCount(4);
        chart.getAxisRight().setEnabled(false);//设置右侧隐藏
        // Axis values are minute timestamps, so each label is rendered as a date.
        chart.getXAxis().setValueFormatter(new AxisValueFormatter() {
            @Override
            public int getDecimalDigits() {
                return 1;
            }

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                Log.e("----------", String.valueOf(value));
                // The cast to long drops any fractional minute before scaling, so x = 1440.0
                // becomes 1440 * 60000 = 86400000 ms, the day that begins 86400 s after the epoch.
                return DateUtil.getFormatDate((long) value * 60000L);
            }
        });
        chart.setBackgroundColor(Color.WHITE);
        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                // The entry's x is the day in minutes, shown as a date.
                ToastUtil.showToastShort(DateUtil.getFormatDate((long) e.getX() * 60000L));
            }

            @Override
            public void onNothingSelected() {

            }
        });
        // Widens the x range so the first and last bars, each a day wide, are drawn in full.
        chart.setFitBars(true);//使柱子完整显示在X轴范围内
        // Forces a redraw so each refetch shows its bars right away.
        chart.invalidate();
    }
}
