/*
 * Supplies the rows of a stock goods list from a StockGoodsListEntity, one row per element of its
 * Value list. Each row shows the product name, the pack spec and a stock line. getView marks a row
 * selected when a product with the same ProductId is in DataSaver.getCurrentStockItemList(), so
 * the highlight follows that shared list each time a row is bound.
 */
package com.valnevik.yifa.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnevik.yifa.R;
import com.valnevik.yifa.net.custom.entity.CheckBillItem;
import com.valnevik.yifa.net.custom.entity.StockGoodsListEntity;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.NumberUtil;

import java.util.List;

public class StockGoodsListAdapter extends BaseAdapter {
    private final Context mContext;
    /**
     * Set once at construction, but getCount reads mData.Value on every call, so changes to that
     * list show once the owner calls notifyDataSetChanged.
     */
    private final StockGoodsListEntity mData;

    public StockGoodsListAdapter(Context context, StockGoodsListEntity data) {
        this.mContext = context;
        this.mData = data;
    }

    @Override
    public int getCount() {
        // A null entity or a null Value list counts as zero rows, so an adapter built before data
        // arrives shows an empty list.
        return (mData == null || mData.Value == null) ? 0 : mData.Value.size();
    }

    @Override
    public Object getItem(int position) {
        return (mData == null || mData.Value == null || mData.Value.size() == 0) ? null : mData.Value.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // Reads mData.Value without the null checks of getCount, relying on the list asking only
        // for positions below a positive count.
        StockGoodsListEntity.ValueEntity item = mData.Value.get(position);
        ViewHolder viewHolder;
        // A new row inflates the layout and caches its child views in a ViewHolder stored as the
        // tag; a recycled row reuses that holder and skips findViewById.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.item_stock_goods, viewGroup, false);
            viewHolder.rlContentBg = (RelativeLayout) view.findViewById(R.id.rlContentBg);
            viewHolder.tvName = (TextView) view.findViewById(R.id.tvName);
            viewHolder.tvSpec = (TextView) view.findViewById(R.id.tvSpec);
            viewHolder.tvStock = (TextView) view.findViewById(R.id.tvStock);
            viewHolder.ivPic = (ImageView) view.findViewById(R.id.ivPic);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.tvName.setText(item.ProductName);
        viewHolder.tvSpec.setText(item.PackSpec);
        viewHolder.tvStock.setText(NumberUtil.formatDouble2String(item.Quantity) + item.BasicUnitName + "（" + item.PackString + "）");
        // The picture and the selection are reset on every bind because a recycled row still holds
        // the state of the product it showed before; without the reset an old highlight would
        // carry over.
        viewHolder.ivPic.setImageResource(R.drawable.default_image);
        viewHolder.rlContentBg.setSelected(false);
        // Mark goods that are already in the current stock item list
        List<CheckBillItem.ValueEntity> currentStockItemList = DataSaver.getCurrentStockItemList();
        if (currentStockItemList != null && currentStockItemList.size() > 0) {
            for (CheckBillItem.ValueEntity billItem : currentStockItemList) {
                if (billItem.ProductId == item.ProductId) {
                    viewHolder.rlContentBg.setSelected(true);
                }
            }
        }
        return view;
    }

    static class ViewHolder {
        RelativeLayout rlContentBg;
        TextView tvName;
        TextView tvSpec;
        TextView tvStock;
        ImageView ivPic;
    }
}
