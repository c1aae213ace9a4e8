/*
 * Shows one numeric entry per product property in a RecyclerView and forwards each text change,
 * trimmed, with the row's current position, to an optional listener. Each bind resets the field:
 * the first item gets "1" and every other item is cleared. The old watcher is detached before the
 * reset so the reset is not reported, and a new watcher is attached only if a listener is already
 * set.
 */
package com.valnevik.yifa.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnevik.yifa.R;
import com.valnevik.yifa.net.custom.entity.SaleGoodsItem;
import com.valnevik.yifa.view.CustomEditItem;

import java.util.List;

/**
 * 商品属性列表的适配器
 */

public class ProperyListRecycleViewAdapter extends RecyclerView.Adapter {
    private final Context mContext;
    private final List<SaleGoodsItem.ValueEntity.ProperyListEntity> mData;
    /**
     * Must be set before rows are bound, because binding attaches a watcher only when this is
     * non-null.
     */
    private OnItemTextChangedListener mOnItemTextChangedListener;

    public interface OnItemTextChangedListener {
        void OnItemTextChanged(View view, int position, String text);
    }

    public ProperyListRecycleViewAdapter(Context context, List<SaleGoodsItem.ValueEntity.ProperyListEntity> producProperyList) {
        mData = producProperyList;
        mContext = context;
    }

    public void setOnItemTextChangedListener(OnItemTextChangedListener onItemTextChangedListener) {
        this.mOnItemTextChangedListener = onItemTextChangedListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ProperyListViewHolder holder = new ProperyListViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_propery, parent, false));
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final ProperyListViewHolder viewHolder = ((ProperyListViewHolder) holder);
        SaleGoodsItem.ValueEntity.ProperyListEntity item = mData.get(position);

        viewHolder.ciProperyTitle.setItemName(item.Name);
        // Detaching before setText keeps the reset value from reaching the listener.
        viewHolder.ciProperyTitle.getEditText().removeTextChangedListener(viewHolder.textWatcher);

        // indexOf finds the first equal element, so "1" goes to any row whose item equals the
        // list's first element; if the same entry sits at positions 0 and 3, both rows get "1".
        if (mData.indexOf(item) == 0) {
            viewHolder.ciProperyTitle.getEditText().setText("1");
        } else {
            viewHolder.ciProperyTitle.getEditText().setText("");
        }

        if (mOnItemTextChangedListener != null) {
            // The watcher is kept in the holder so the next bind of this holder can detach it.
            viewHolder.ciProperyTitle.getEditText().addTextChangedListener(viewHolder.textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Position is read when the text changes, and the text is trimmed, so " 2 " is
                    // reported as "2".
                    mOnItemTextChangedListener.OnItemTextChanged(viewHolder.ciProperyTitle, holder.getLayoutPosition(), s.toString().trim());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        // Limits input to digits with an optional decimal point.
        viewHolder.ciProperyTitle.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    static class ProperyListViewHolder extends RecyclerView.ViewHolder {
        CustomEditItem ciProperyTitle;
        TextWatcher textWatcher;

        public ProperyListViewHolder(View itemView) {
            super(itemView);
            ciProperyTitle = (CustomEditItem) itemView.findViewById(R.id.ciProperyTitle);
        }
    }

}
