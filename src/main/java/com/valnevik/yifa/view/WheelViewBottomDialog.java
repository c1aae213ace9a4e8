/*
 * Wraps a Dialog pinned to the bottom of the screen around a single-choice ListView whose
 * ArrayAdapter reads the mData list directly. setWheelData refills that list in place, and
 * setIndex records a wanted position. Both then call checkIndex, which checks the row and scrolls
 * to it only once the position fits the current data, so the two calls work in either order. Item
 * clicks update mIndex and pass the position and item to the listener. The OK and cancel buttons
 * both dismiss the dialog, and OK then runs its callback.
 */
package com.valnevik.yifa.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valnevik.yifa.R;
import com.wx.wheelview.widget.WheelView;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部弹出的单选列表，列表项显示各数据的 toString()。
 * 点某项即选中并回调 onItemSelected(position, 该项)；setIndex 只决定初始选中项，不回调。
 * 点“确定”先关闭对话框再回调 setOkBtnClickListener 设置的监听，点“取消”只关闭。
 */
public class WheelViewBottomDialog {

    private Dialog mDialog;
    private TextView tvTitle;
    private ListView lvItems;
    /**
     * The adapter holds this same list, so the list is only cleared and refilled, never replaced.
     */
    private List<Object> mData = new ArrayList<>();
    private ArrayAdapter<Object> mAdapter;
    /**
     * Last clicked or requested position. It may be out of range until data arrives.
     */
    private int mIndex;
    private WheelView.OnWheelItemSelectedListener mItemSelectedListener;
    private View.OnClickListener mOkListener;

    public WheelViewBottomDialog(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_wheel_view_bottom_dialog, null);
        tvTitle = (TextView) view.findViewById(R.id.wheel_dialog_title);
        lvItems = (ListView) view.findViewById(R.id.wheel_dialog_list);
        mAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, mData);
        lvItems.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lvItems.setAdapter(mAdapter);
        // mIndex is updated even when no listener is set, so a later setWheelData keeps the user's
        // choice checked.
        lvItems.setOnItemClickListener((parent, itemView, position, id) -> {
            mIndex = position;
            // notifySelected dereferences the listener without a check, so this null check has to
            // stay here.
            if (mItemSelectedListener != null) {
                notifySelected(position);
            }
        });
        // The lambdas read mDialog only when clicked, so it is fine that mDialog is assigned
        // further down.
        view.findViewById(R.id.wheel_dialog_cancel).setOnClickListener(v -> mDialog.dismiss());
        view.findViewById(R.id.wheel_dialog_ok).setOnClickListener(v -> {
            // Dismissing first means the OK listener runs with the dialog already closed.
            mDialog.dismiss();
            if (mOkListener != null) {
                mOkListener.onClick(v);
            }
        });

        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(view);
        Window window = mDialog.getWindow();
        if (window != null) {
            // A transparent background replaces the default dialog frame, so the inflated layout's
            // own background is what shows.
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setGravity(Gravity.BOTTOM);
            // Full screen width and content height, at the bottom edge.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @SuppressWarnings("unchecked")
    private void notifySelected(int position) {
        mItemSelectedListener.onItemSelected(position, mData.get(position));
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    /**
     * 列表数据，字符串或任意对象（显示其 toString()）
     */
    public void setWheelData(List<?> data) {
        mData.clear();
        // Null data leaves the list empty instead of failing.
        if (data != null) {
            mData.addAll(data);
        }
        mAdapter.notifyDataSetChanged();
        // Reapplies an index that was given earlier. For example, after setIndex(2) with no data,
        // nothing is checked until a list of at least three items arrives here.
        checkIndex();
    }

    /**
     * 初始选中项，可在 setWheelData 之前调用
     */
    public void setIndex(int index) {
        mIndex = index;
        checkIndex();
    }

    private void checkIndex() {
        // Negative or too-large indexes are ignored without any error.
        if (mIndex >= 0 && mIndex < mData.size()) {
            lvItems.setItemChecked(mIndex, true);
            lvItems.setSelection(mIndex);
        }
    }

    public void setOnWheelItemSelectedListener(WheelView.OnWheelItemSelectedListener listener) {
        mItemSelectedListener = listener;
    }

    public void setOkBtnClickListener(View.OnClickListener listener) {
        mOkListener = listener;
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}
