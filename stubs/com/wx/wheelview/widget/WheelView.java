// Stand-in for WheelView (com.wx.wheelview.widget), written for this project: only what the app calls.
package com.wx.wheelview.widget;

/**
 * 只提供应用用到的选中回调接口；滚轮控件本身不在此替身中。
 */
public class WheelView {

    /**
     * 滚轮选中某项时回调：position 为下标，t 为该项数据。
     */
    public interface OnWheelItemSelectedListener<T> {

        void onItemSelected(int position, T t);
    }
}
