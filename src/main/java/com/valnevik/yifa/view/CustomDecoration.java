/*
 * getItemOffsets reserves space after each item, below it in vertical lists and to its right in
 * horizontal ones, and onDraw paints the divider into that gap for each attached child, adding the
 * child's translation so dividers follow animating items. Without a drawable no space is reserved
 * and nothing is drawn.
 */
package com.valnevik.yifa.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * RecyclerView 分割线，用给定的 drawable 画在每一项之后。
 * 纵向列表画横线（高度取 drawable 的固有高度），横向列表画竖线（宽度取固有宽度）。
 */
public class CustomDecoration extends RecyclerView.ItemDecoration {

    private final Drawable mDivider;
    private final int mOrientation;
    /**
     * Applies only to the start side of each divider: left in vertical mode, top in horizontal
     * mode.
     */
    private final int mInset;

    /**
     * @param orientation  LinearLayoutManager.VERTICAL(1) 或 HORIZONTAL(0)
     * @param drawableId   分割线 drawable
     * @param inset        分割线起始端的缩进，单位 px
     */
    public CustomDecoration(Context context, int orientation, int drawableId, int inset) {
        mDivider = ContextCompat.getDrawable(context, drawableId);
        // Any value other than VERTICAL is treated as horizontal.
        mOrientation = orientation;
        mInset = inset;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null) {
            return;
        }
        int childCount = parent.getChildCount();
        if (mOrientation == LinearLayoutManager.VERTICAL) {
            // Example: paddingLeft 16 and inset 24 start the line at x 40; it ends at the inner
            // edge of the right padding.
            int left = parent.getPaddingLeft() + mInset;
            int right = parent.getWidth() - parent.getPaddingRight();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Begins just below the child's bottom margin, inside the space reserved by
                // getItemOffsets.
                int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
                // Every attached child, the last one included, gets a divider, matching the offset
                // given to every item.
                mDivider.setBounds(left, top, right, top + dividerHeight());
                mDivider.draw(c);
            }
        } else {
            int top = parent.getPaddingTop() + mInset;
            int bottom = parent.getHeight() - parent.getPaddingBottom();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                int left = child.getRight() + params.rightMargin + Math.round(child.getTranslationX());
                mDivider.setBounds(left, top, left + dividerWidth(), bottom);
                mDivider.draw(c);
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null) {
            outRect.set(0, 0, 0, 0);
        } else if (mOrientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, dividerHeight());
        } else {
            outRect.set(0, 0, dividerWidth(), 0);
        }
    }

    private int dividerHeight() {
        // At least 1 px, because drawables with no fixed size, such as plain colors, report -1; -1
        // becomes 1 so the line stays visible.
        return Math.max(mDivider.getIntrinsicHeight(), 1);
    }

    private int dividerWidth() {
        // Same minimum of 1 px for the width used by horizontal lists.
        return Math.max(mDivider.getIntrinsicWidth(), 1);
    }
}
