// Stand-in for MPAndroidChart v3.0.0-beta1 (com.github.mikephil.charting), written for this project: only what the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/**
 * 简单的柱状图：保存给它的数据，在 onDraw 里画出坐标标签、网格、边框和柱子；
 * 点中柱子时回调 OnChartValueSelectedListener。没有缩放、动画和图例。
 */
public class BarChart extends View {

    /**
     * Five evenly spaced grid lines and labels are drawn from the lowest to the highest value,
     * whatever the YAxis label count is. MPAndroidChart instead rounds its Y labels to even
     * intervals.
     */
    private static final int Y_LABEL_COUNT = 5;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF content = new RectF();

    private BarData data;
    private String description = "Description";
    private int borderColor = Color.BLACK;
    private float borderWidth = 1f;
    private boolean drawBorders;
    private boolean fitBars;
    private OnChartValueSelectedListener selectedListener;

    /** 当前横轴、纵轴的取值范围，onDraw 时算出，点击时用来反算位置。 */
    private float xMin, xMax, yMin, yMax;

    public BarChart(Context context) {
        this(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
                getResources().getDisplayMetrics()));
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public BarData getData() {
        return data;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setBorderColor(int color) {
        borderColor = color;
    }

    /** 边框线宽，单位 dp。 */
    public void setBorderWidth(float width) {
        borderWidth = width;
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectedListener = listener;
    }

    /** 为 true 时横轴两端各留半根柱宽，首尾柱子完整显示。 */
    public void setFitBars(boolean enabled) {
        fitBars = enabled;
    }

    private boolean hasEntries() {
        if (data == null) {
            return false;
        }
        for (BarDataSet set : data.getDataSets()) {
            if (set.getEntries() != null && !set.getEntries().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private void computeRange() {
        xMin = Float.MAX_VALUE;
        xMax = -Float.MAX_VALUE;
        // The value range is always stretched to include zero and ends exactly at the largest
        // value. MPAndroidChart by default leaves some space above the top bar.
        yMin = 0f;
        yMax = 0f;
        for (BarDataSet set : data.getDataSets()) {
            for (BarEntry e : set.getEntries()) {
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
        float half = data.getBarWidth() / 2f;
        if (fitBars || xMin == xMax) {
            xMin -= half;
            xMax += half;
        }
        if (yMin == yMax) {
            yMax = yMin + 1f;
        }
    }

    private float toPixelX(double x) {
        return (float) (content.left + (x - xMin) / ((double) xMax - xMin) * content.width());
    }

    private float toPixelY(double y) {
        return (float) (content.bottom - (y - yMin) / ((double) yMax - yMin) * content.height());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float textHeight = textPaint.getFontSpacing();
        if (!hasEntries()) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }
        computeRange();

        float yLabelWidth = Math.max(textPaint.measureText(axisLeft.getFormattedLabel(yMax)),
                textPaint.measureText(axisLeft.getFormattedLabel(yMin))) + 6 * density;
        float margin = 8 * density;
        boolean xOnTop = xAxis.getPosition() == XAxis.XAxisPosition.TOP;
        content.set(getPaddingLeft() + (axisLeft.isEnabled() ? yLabelWidth : margin),
                getPaddingTop() + (xAxis.isEnabled() && xOnTop ? textHeight : textHeight / 2) + margin,
                getWidth() - getPaddingRight() - (axisRight.isEnabled() ? yLabelWidth : margin),
                getHeight() - getPaddingBottom() - textHeight
                        - (xAxis.isEnabled() && !xOnTop ? textHeight + margin : margin));
        if (content.width() <= 0 || content.height() <= 0) {
            return;
        }

        if (drawBorders) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(borderColor);
            paint.setStrokeWidth(borderWidth * density);
            canvas.drawRect(content, paint);
        }

        // 纵轴标签和横向网格线
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density / 2);
        paint.setColor(Color.LTGRAY);
        for (int i = 0; i < Y_LABEL_COUNT; i++) {
            float value = yMin + (yMax - yMin) * i / (Y_LABEL_COUNT - 1);
            float py = toPixelY(value);
            canvas.drawLine(content.left, py, content.right, py, paint);
            if (axisLeft.isEnabled()) {
                textPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(axisLeft.getFormattedLabel(value), content.left - 3 * density,
                        py + textHeight / 3, textPaint);
            }
            if (axisRight.isEnabled()) {
                textPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(axisRight.getFormattedLabel(value), content.right + 3 * density,
                        py + textHeight / 3, textPaint);
            }
        }

        // 柱子
        paint.setStyle(Paint.Style.FILL);
        float half = data.getBarWidth() / 2f;
        for (BarDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor());
            for (BarEntry e : set.getEntries()) {
                float left = toPixelX((double) e.getX() - half);
                float right = toPixelX((double) e.getX() + half);
                float top = toPixelY(Math.max(0f, e.getY()));
                float bottom = toPixelY(Math.min(0f, e.getY()));
                canvas.drawRect(Math.max(left, content.left), top, Math.min(right, content.right), bottom, paint);
            }
        }

        // 横轴标签
        if (xAxis.isEnabled()) {
            int count = xAxis.getLabelCount();
            float baseline = xOnTop ? content.top - margin / 2 : content.bottom + textHeight;
            textPaint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < count; i++) {
                float value = (float) (xMin + ((double) xMax - xMin) * i / (count - 1));
                String label = xAxis.getFormattedLabel(value);
                float halfText = textPaint.measureText(label) / 2;
                float px = Math.max(halfText, Math.min(getWidth() - halfText, toPixelX(value)));
                canvas.drawText(label, px, baseline, textPaint);
            }
        }

        // 右下角说明文字
        if (description != null) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth() - getPaddingRight() - margin,
                    getHeight() - getPaddingBottom() - textHeight / 3, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!hasEntries() || content.width() <= 0) {
            return super.onTouchEvent(event);
        }
        // Every finger lift counts as a tap, even at the end of a drag, and the chosen bar is only
        // reported, not drawn highlighted. MPAndroidChart also pans, zooms and draws a highlight
        // on the bar.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            selectAt(event.getX(), event.getY());
            performClick();
        }
        return true;
    }

    /** 找出 (px, py) 处的柱子并回调；点在空白处回调 onNothingSelected。 */
    private void selectAt(float px, float py) {
        if (selectedListener == null) {
            return;
        }
        float half = data.getBarWidth() / 2f;
        for (int i = 0; i < data.getDataSets().size(); i++) {
            for (BarEntry e : data.getDataSets().get(i).getEntries()) {
                float left = toPixelX((double) e.getX() - half);
                float right = toPixelX((double) e.getX() + half);
                if (px >= left && px <= right && py >= content.top && py <= content.bottom) {
                    selectedListener.onValueSelected(e, new Highlight(e.getX(), e.getY(), i));
                    return;
                }
            }
        }
        selectedListener.onNothingSelected();
    }
}
