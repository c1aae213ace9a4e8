/*
 * Draws from a single state field in onDraw: a 90-degree arc turning once a second while loading,
 * or a full circle with a tick or a cross after loadingComplete, and nothing after clear. The
 * loading arc animates by reading uptime on each frame and scheduling the next frame itself. Every
 * state setter keeps the public isLoading flag in step with the state and then invalidates.
 * onMeasure defaults to 64dp in each direction.
 */
package com.valnevik.yifa.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.valnevik.yifa.R;

/**
 * 圆形加载进度：加载中显示转动的圆弧，结束后显示整圆和对勾（成功）或叉（失败）。
 * 初始即为加载中。
 */
public class LoadingBar extends View {

    private static final int STATE_NONE = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_SUCCESS = 2;
    private static final int STATE_FAILURE = 3;

    /**
     * 是否正在加载
     */
    public boolean isLoading = true;

    private int mState = STATE_LOADING;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private final int mDefaultSize;

    public LoadingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Example: at density 2.0 this is 128 px.
        mDefaultSize = (int) (64 * density);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // The stroke width is subtracted in onDraw so the line stays inside the view.
        mPaint.setStrokeWidth(3 * density);
        mPaint.setColor(ContextCompat.getColor(context, R.color.main_blue));
    }

    /**
     * 开始加载，显示转动的圆弧
     */
    public void loading() {
        isLoading = true;
        mState = STATE_LOADING;
        invalidate();
    }

    /**
     * 加载结束
     *
     * @param success true 显示对勾，false 显示叉
     */
    public void loadingComplete(boolean success) {
        isLoading = false;
        mState = success ? STATE_SUCCESS : STATE_FAILURE;
        invalidate();
    }

    /**
     * @param color ARGB 颜色值
     */
    public void setProgressColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    /**
     * 清空结果，什么也不画
     */
    public void clear() {
        isLoading = false;
        mState = STATE_NONE;
        invalidate();
    }

    /**
     * 回到初始状态：加载中
     */
    public void reset() {
        loading();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize uses 64dp whole when the spec is unspecified, caps it at an AT_MOST size,
        // and ignores it for an exact size.
        setMeasuredDimension(resolveSize(mDefaultSize, widthMeasureSpec), resolveSize(mDefaultSize, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = mPaint.getStrokeWidth();
        // Half the stroke is lost on each side: a 128x100 view with stroke 6 gives size 94 and r
        // 47, so the ring's outer edge reaches 50 from centre and touches the shorter sides.
        float size = Math.min(getWidth(), getHeight()) - stroke;
        if (size <= 0 || mState == STATE_NONE) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = size / 2f;
        mOval.set(cx - r, cy - r, cx + r, cy + r);
        switch (mState) {
            case STATE_LOADING:
                // Maps the millisecond within the current second to degrees: uptime ending in 250
                // gives 90, so the arc turns once per second.
                float start = (SystemClock.uptimeMillis() % 1000) * 360f / 1000f;
                canvas.drawArc(mOval, start, 90, false, mPaint);
                // Schedules the next frame; nothing posts another once the state leaves loading,
                // so the animation stops by itself.
                postInvalidateOnAnimation();
                break;
            case STATE_SUCCESS:
                canvas.drawCircle(cx, cy, r, mPaint);
                // Tick drawn as two strokes scaled by r: from left of centre down to a low vertex,
                // then up to the upper right.
                canvas.drawLine(cx - r * 0.45f, cy, cx - r * 0.1f, cy + r * 0.35f, mPaint);
                canvas.drawLine(cx - r * 0.1f, cy + r * 0.35f, cx + r * 0.5f, cy - r * 0.3f, mPaint);
                break;
            case STATE_FAILURE:
                canvas.drawCircle(cx, cy, r, mPaint);
                // Cross drawn as two diagonals from -0.35r to +0.35r on both axes.
                canvas.drawLine(cx - r * 0.35f, cy - r * 0.35f, cx + r * 0.35f, cy + r * 0.35f, mPaint);
                canvas.drawLine(cx + r * 0.35f, cy - r * 0.35f, cx - r * 0.35f, cy + r * 0.35f, mPaint);
                break;
        }
    }
}
