// Stand-in for MPAndroidChart v3.0.0-beta1 (com.github.mikephil.charting), written for this project: only what the app calls.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

/**
 * 把坐标轴上的值变成标签文字。
 */
public interface AxisValueFormatter {

    String getFormattedValue(float value, AxisBase axis);

    /** 默认格式用到的小数位数。 */
    int getDecimalDigits();
}
