// Stand-in for MPAndroidChart v3.0.0-beta1 (com.github.mikephil.charting), written for this project: only what the app calls.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.AxisValueFormatter;

import java.util.Locale;

/**
 * 坐标轴的公共设置：是否显示、标签个数、标签格式。
 */
public class AxisBase {

    private boolean enabled = true;
    private int labelCount = 6;
    private AxisValueFormatter valueFormatter;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setLabelCount(int count) {
        labelCount = Math.max(2, count);
    }

    public int getLabelCount() {
        return labelCount;
    }

    public void setValueFormatter(AxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    /** 没设置格式时按两位小数显示。 */
    public String getFormattedLabel(float value) {
        if (valueFormatter != null) {
            return valueFormatter.getFormattedValue(value, this);
        }
        // With no formatter set, labels always show two decimals; MPAndroidChart chooses the
        // number of decimals from the axis range.
        return String.format(Locale.US, "%.2f", value);
    }
}
