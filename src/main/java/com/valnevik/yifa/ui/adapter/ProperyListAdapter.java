/*
 * Shows one editable entry per property in a list view and collects the typed text in the public
 * hashMap, keyed by row position. Each bind swaps in a new text watcher for that row, so edits
 * store the text under the row's position and clearing the text removes the key. When the first
 * row is inflated it is prefilled with "1" and that value is recorded in the map.
 */
package com.valnevik.yifa.ui.adapter;

import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valnevik.yifa.R;
import com.valnevik.yifa.listener.SimpleTextWatcher;
import com.valnevik.yifa.net.custom.entity.SaleGoodsItem;
import com.valnevik.yifa.util.StringUtil;
import com.valnevik.yifa.view.CustomEditItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Deprecated
public class ProperyListAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<SaleGoodsItem.ValueEntity.ProperyListEntity> mData;
    /**
     * Read by callers; holds only non-empty values, keyed by row position.
     */
    public Map<Integer,String> hashMap = new HashMap<Integer,String>();

    public ProperyListAdapter(Context context, List<SaleGoodsItem.ValueEntity.ProperyListEntity> addressList) {
        mContext = context;
        mData = addressList;
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData == null || mData.size() == 0 ? null : mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final SaleGoodsItem.ValueEntity.ProperyListEntity item = mData.get(position);
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_propery, parent, false);
            holder.ciProperyTitle = (CustomEditItem) convertView.findViewById(R.id.ciProperyTitle);
            // The prefill happens only when the row is inflated, not when a recycled view is
            // rebound.
            if (position == 0) {
                holder.ciProperyTitle.getEditText().setText("1");
                hashMap.put(0,"1");
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Only the label is set here; the edit text keeps whatever the view already held.
        holder.ciProperyTitle.setItemName(item.Name);

        // Detaching the previous watcher keeps a recycled row from writing into the map under the
        // position it showed before.
        if (holder.watcher != null) {
            holder.ciProperyTitle.getEditText().removeTextChangedListener(holder.watcher);
        }
        holder.watcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
               String str = s.toString();
                // Non-empty text is stored and empty text removes the entry, so the map never
                // holds empty strings.
                if (!StringUtil.isEmpty(str))
                {
                    hashMap.put(position, s.toString());
                }else{
                    hashMap.remove(position);
                }
            }
        };
        holder.ciProperyTitle.getEditText().addTextChangedListener(holder.watcher);
        return convertView;
    }

    static class ViewHolder {
        CustomEditItem ciProperyTitle;
        SimpleTextWatcher watcher;

    }
}
