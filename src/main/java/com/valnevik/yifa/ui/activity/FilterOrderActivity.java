/*
 * Edits a date range and keyword for an order query and hands them back to the caller. The
 * incoming extras seed the fields. Each date label opens a DatePickerDialog that overwrites
 * startTime or endTime, and showDates redraws both labels after every change. Reset clears
 * everything to the no-limit state without closing the screen, while OK validates the values and
 * returns them.
 */
package com.valnevik.yifa.ui.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.valnevik.yifa.R;
import com.valnevik.yifa.util.DateUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.view.TitleView;

import java.util.Calendar;
import java.util.Locale;

/**
 * 单据筛选：日期范围 + 关键字。六个单据查询页面用它。
 * 传入和返回的 extra 相同：startTime、endTime（int，秒；0 表示不限）和 keyword（String）。
 * 确定时以 RESULT_OK 返回；开始取所选日期的 0:00:00，结束取所选日期的 23:59:59。
 */
public class FilterOrderActivity extends BaseActivity implements View.OnClickListener {

    TitleView titleView;
    TextView tvStartTime;
    TextView tvEndTime;
    EditText etKeyword;
    Button btnReset;
    Button btnOk;

    private int startTime;
    private int endTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_order);
        titleView = (TitleView) findViewById(R.id.titleView);
        tvStartTime = (TextView) findViewById(R.id.tvStartTime);
        tvEndTime = (TextView) findViewById(R.id.tvEndTime);
        etKeyword = (EditText) findViewById(R.id.etKeyword);
        btnReset = (Button) findViewById(R.id.btnReset);
        btnOk = (Button) findViewById(R.id.btnOk);

        titleView.setTitle(getString(R.string.filter_order_title));
        titleView.setRightImageVisibility(View.GONE);
        titleView.setRightTextVisibility(View.GONE);
        titleView.setLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvStartTime.setOnClickListener(this);
        tvEndTime.setOnClickListener(this);
        btnReset.setOnClickListener(this);
        btnOk.setOnClickListener(this);

        Intent intent = getIntent();
        startTime = intent.getIntExtra("startTime", 0);
        endTime = intent.getIntExtra("endTime", 0);
        String keyword = intent.getStringExtra("keyword");
        // A missing keyword extra leaves the box empty. The cursor is moved to the end of any
        // restored text.
        if (keyword != null) {
            etKeyword.setText(keyword);
            etKeyword.setSelection(keyword.length());
        }
        showDates();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvStartTime:
                pickDate(true);
                break;
            case R.id.tvEndTime:
                pickDate(false);
                break;
            case R.id.btnReset:
                startTime = 0;
                endTime = 0;
                etKeyword.setText("");
                showDates();
                break;
            case R.id.btnOk:
                doConfirm();
                break;
        }
    }

    /**
     * 弹出日期选择框，已选过的日期作为初始值，否则为今天
     */
    private void pickDate(final boolean start) {
        // Seconds are widened to milliseconds with 1000L, because an int product would overflow
        // for any current date.
        int current = start ? startTime : endTime;
        Calendar c = Calendar.getInstance(Locale.CHINA);
        if (current != 0) {
            c.setTimeInMillis(current * 1000L);
        }
        DatePickerDialog dialog = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar c = Calendar.getInstance(Locale.CHINA);
                if (start) {
                    // The zero-based month from the picker matches Calendar's, so it is passed as
                    // is. Calendar.set keeps the milliseconds from getInstance, and the division
                    // by 1000 drops them, so the stored value is the exact second the chosen day
                    // starts in the device's default time zone.
                    c.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                    startTime = (int) (c.getTimeInMillis() / 1000);
                } else {
                    // The end bound is the last whole second of the chosen day. A range with the
                    // same start and end date therefore covers the full day, ending 86399 seconds
                    // after the start.
                    c.set(year, monthOfYear, dayOfMonth, 23, 59, 59);
                    endTime = (int) (c.getTimeInMillis() / 1000);
                }
                showDates();
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    private void showDates() {
        tvStartTime.setText(getString(R.string.filter_order_start_time) + "  " + formatTime(startTime));
        tvEndTime.setText(getString(R.string.filter_order_end_time) + "  " + formatTime(endTime));
    }

    private String formatTime(int seconds) {
        // Zero shows the no-limit text instead of formatting the epoch.
        return seconds == 0 ? getString(R.string.filter_order_no_limit) : DateUtil.getFormatDate(seconds * 1000L);
    }

    /**
     * 日期要么都不选，要么都选且开始不晚于结束；关键字去掉首尾空格后返回
     */
    private void doConfirm() {
        // True when exactly one bound is zero, meaning only one date was chosen.
        if ((startTime == 0) != (endTime == 0)) {
            ToastUtil.showToastShort(getString(R.string.filter_order_need_both_dates));
            return;
        }
        // When both bounds are zero this check passes, so the unlimited case returns 0 and 0.
        if (startTime > endTime) {
            ToastUtil.showToastShort(getString(R.string.filter_order_start_after_end));
            return;
        }
        Intent data = new Intent();
        data.putExtra("startTime", startTime);
        data.putExtra("endTime", endTime);
        // An empty or all-space keyword comes back as an empty string, never null.
        data.putExtra("keyword", etKeyword.getText().toString().trim());
        setResult(RESULT_OK, data);
        finish();
    }
}
