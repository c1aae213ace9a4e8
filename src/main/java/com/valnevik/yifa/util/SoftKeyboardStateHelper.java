/*
 * Registers itself as a global-layout listener in the constructor; on every layout pass it
 * recomputes whether the keyboard is open and notifies the listeners only when that state changes,
 * kept in isSoftKeyboardOpened. Listeners are called in the order they were added.
 */
package com.valnevik.yifa.util;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.LinkedList;
import java.util.List;

/**
 * 描述:监听软键盘的弹出与收起。根据给定View所在窗口的可见区域变化判断：被遮住的高度超过窗口的
 * 四分之一即认为键盘已弹出。
 */
public class SoftKeyboardStateHelper implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface SoftKeyboardStateListener {
        void onSoftKeyboardOpened(int keyboardHeightInPx);

        void onSoftKeyboardClosed();
    }

    private final List<SoftKeyboardStateListener> listeners = new LinkedList<>();
    private final View activityRootView;
    /**
     * Starts false, so a window laid out with the keyboard already up reports opened on its first
     * pass.
     */
    private boolean isSoftKeyboardOpened;

    public SoftKeyboardStateHelper(View activityRootView) {
        this.activityRootView = activityRootView;
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        activityRootView.getWindowVisibleDisplayFrame(r);
        int rootHeight = activityRootView.getRootView().getHeight();
        // Example: root height 1920 with a visible frame from 0 to 1100 gives heightDiff 820,
        // above 480, so listeners get 820; the figure includes anything else outside the visible
        // frame.
        int heightDiff = rootHeight - (r.bottom - r.top);
        // A zero root height, before the view is measured, always counts as closed.
        boolean opened = rootHeight > 0 && heightDiff > rootHeight / 4;
        if (!isSoftKeyboardOpened && opened) {
            isSoftKeyboardOpened = true;
            for (SoftKeyboardStateListener listener : listeners) {
                listener.onSoftKeyboardOpened(heightDiff);
            }
        } else if (isSoftKeyboardOpened && !opened) {
            isSoftKeyboardOpened = false;
            for (SoftKeyboardStateListener listener : listeners) {
                listener.onSoftKeyboardClosed();
            }
        }
    }

    public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        // A listener added twice is notified twice.
        listeners.add(listener);
    }
}
