/*
 * Horizontal scroll row whose wrapper's first child is stretched to this view's width, so the menu
 * buttons after it start off-screen and the menu width is how far the wrapper exceeds this view.
 * onTouchEvent lets the scroll view follow the finger, then on release stops its fling and snaps
 * open or closed, or treats a still tap as a click. Inside a RecyclerView whose adapter is a
 * LocalUnitListAdapter, it coordinates through that adapter: setScrollingMenu marks the row being
 * dragged from down to up, other rows refuse touches meanwhile, a closed row calls closeOpenMenu
 * on touch, and a row that snaps open calls holdOpenMenu. mOpen is the target position, reapplied
 * after layout changes.
 */
package com.valnevik.yifa.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;

import com.valnevik.yifa.ui.adapter.LocalUnitListAdapter;

/**
 * 左滑出操作菜单的列表行。唯一的子 ViewGroup 中第一个子 View 为内容（宽度撑满本控件），
 * 其余为菜单按钮。松手时滑出超过菜单一半则展开，否则收起。
 * 在 LocalUnitListAdapter 的列表中，同一时间只允许一行滑动、只保持一行展开。
 * 点内容（未滑动）时回调 CustomOnClickListener；本行已展开时点击只收起。
 */
public class SlidingMenu extends HorizontalScrollView {

    private final int mTouchSlop;
    private boolean mOpen;
    /**
     * Snapshot taken at ACTION_DOWN so the release decides the tap from the state the gesture
     * began in.
     */
    private boolean mWasOpen;
    /**
     * Set once the finger strays past touch slop on either axis; a moved gesture is never treated
     * as a tap.
     */
    private boolean mMoved;
    private float mDownX;
    private float mDownY;
    private CustomOnClickListener mCustomOnClickListener;

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() > 0 && getChildAt(0) instanceof ViewGroup) {
            ViewGroup wrapper = (ViewGroup) getChildAt(0);
            if (wrapper.getChildCount() > 0) {
                View content = wrapper.getChildAt(0);
                int width = MeasureSpec.getSize(widthMeasureSpec);
                // Only the layout params change, before super.onMeasure, so the content is
                // measured at the row width in this same pass. Example: row 1080 px with two 180
                // px buttons gives a 1440 px wrapper and a 360 px menu.
                if (width > 0 && content.getLayoutParams().width != width) {
                    content.getLayoutParams().width = width;
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            // changed is true when size or position changed; the remembered open or closed
            // position is then restored without animation.
            scrollTo(mOpen ? getMenuWidth() : 0, 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        LocalUnitListAdapter adapter = findAdapter();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (adapter != null) {
                    SlidingMenu scrolling = adapter.getScrollingMenu();
                    // Returning false on DOWN means this row gets no further events of this
                    // gesture.
                    if (scrolling != null && scrolling != this) {
                        // 另一行正在滑动
                        return false;
                    }
                    adapter.setScrollingMenu(this);
                    if (!mOpen) {
                        // A touch on a row that is already open leaves the adapter's open row
                        // alone.
                        adapter.closeOpenMenu();
                    }
                }
                mWasOpen = mOpen;
                mMoved = false;
                mDownX = ev.getX();
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - mDownX) > mTouchSlop || Math.abs(ev.getY() - mDownY) > mTouchSlop) {
                    mMoved = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (adapter != null) {
                    adapter.setScrollingMenu(null);
                }
                // 结束滚动控件自身的拖动，位置由下面决定
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
                // A CANCEL without movement skips this branch and snaps by position, so an
                // interrupted tap never clicks.
                if (!mMoved && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    if (mWasOpen) {
                        closeMenu();
                    } else {
                        performClick();
                    }
                } else if (getScrollX() > getMenuWidth() / 2) {
                    openMenu();
                    if (adapter != null) {
                        adapter.holdOpenMenu(this);
                    }
                } else {
                    closeMenu();
                }
                // UP and CANCEL are consumed so super never handles the real event.
                return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (mCustomOnClickListener != null) {
            mCustomOnClickListener.onClick();
            // Reports handled whenever the custom listener exists, even if no ordinary click
            // listener ran.
            return true;
        }
        return handled;
    }

    private void openMenu() {
        mOpen = true;
        smoothScrollTo(getMenuWidth(), 0);
    }

    public void closeMenu() {
        mOpen = false;
        smoothScrollTo(0, 0);
    }

    public boolean isOpen() {
        return mOpen;
    }

    public void setCustomOnClickListener(CustomOnClickListener listener) {
        mCustomOnClickListener = listener;
    }

    private int getMenuWidth() {
        if (getChildCount() == 0) {
            return 0;
        }
        // Wrapper width minus own width, floored at 0; before layout both widths are 0, so the
        // menu width is 0.
        return Math.max(getChildAt(0).getWidth() - getWidth(), 0);
    }

    /**
     * 所在 RecyclerView 的 LocalUnitListAdapter，不在这样的列表中时为 null
     */
    private LocalUnitListAdapter findAdapter() {
        ViewParent parent = getParent();
        // Walks up any number of parents and stops at the first RecyclerView.
        while (parent != null && !(parent instanceof RecyclerView)) {
            parent = parent.getParent();
        }
        if (parent != null) {
            RecyclerView.Adapter<?> adapter = ((RecyclerView) parent).getAdapter();
            if (adapter instanceof LocalUnitListAdapter) {
                return (LocalUnitListAdapter) adapter;
            }
        }
        return null;
    }

    /**
     * 内容被点击
     */
    public interface CustomOnClickListener {
        void onClick();
    }
}
