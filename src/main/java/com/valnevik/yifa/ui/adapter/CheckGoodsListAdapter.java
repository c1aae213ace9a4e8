/*
 * Lists goods for a scan check in a RecyclerView: name with category, pack spec, code, dispatch
 * quantities, a picture, and the quantity already checked. The checked quantity comes from the
 * shared map returned by DataSaver.getCurrentScanCheckGoods, keyed by goods Id, so a row shows
 * that map as it was at the row's last bind. Pictures load through Glide from the first
 * ProductPictureList entry. An optional OnItemClickListener receives both row clicks and picture
 * clicks.
 */
package com.valnevik.yifa.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.valnevik.yifa.R;
import com.valnevik.yifa.net.custom.entity.ScanCheckGoodsListEntity;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.NumberUtil;

import java.util.HashMap;
import java.util.List;

public class CheckGoodsListAdapter extends RecyclerView.Adapter {
    private List<ScanCheckGoodsListEntity.ValueEntity> mData;

    private OnItemClickListener mOnItemClickListener;
    private Context mContext;

    public CheckGoodsListAdapter(Context mContext, List<ScanCheckGoodsListEntity.ValueEntity> goodsListEntityList) {

        mData = goodsListEntityList;
        this.mContext = mContext;
    }

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CheckGoodsListViewHolder(LayoutInflater.from(mContext).inflate(R.layout.scan_check_items, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final CheckGoodsListViewHolder viewHolder = (CheckGoodsListViewHolder) holder;
        final ScanCheckGoodsListEntity.ValueEntity item = mData.get(position);
        // The category is appended in parentheses only when it is non-empty. For example, Name
        // "Tea" with CategoryName "Green" shows "Tea(Green)".
        if (TextUtils.isEmpty(item.CategoryName)) {
            viewHolder.tvName.setText(item.Name);
        } else {
            viewHolder.tvName.setText(item.Name + "(" + item.CategoryName + ")");
        }
        viewHolder.tvSpec.setText(item.PackSpec);

        // A null or empty map, or an Id missing from the map, falls back to the click-to-set
        // prompt. Otherwise the stored quantity is formatted and placed between the
        // scan_check_num_title text and a closing parenthesis.
        if (DataSaver.getCurrentScanCheckGoods() != null && DataSaver.getCurrentScanCheckGoods().size() > 0) {
            HashMap<Integer, Double> map = DataSaver.getCurrentScanCheckGoods();
            if (map.containsKey(item.Id)) {
                viewHolder.tvNumber.setText(mContext.getString(R.string.scan_check_num_title) + NumberUtil.formatDouble2String(map.get(item.Id)) + "）");
            } else {
                viewHolder.tvNumber.setText(R.string.click_set_check_number);
            }
        } else {
            viewHolder.tvNumber.setText(R.string.click_set_check_number);
        }

        viewHolder.tvPrice.setText(item.Code);
        viewHolder.tvAlreadyDispatchQuantity.setText(item.AlreadyDispatchQuantity);
        viewHolder.tvNotDispatchQuantity.setText(item.NotDispatchQuantity);
        // Resetting to the default image before any load means a recycled row does not keep
        // another item's picture when this item has none.
        viewHolder.ivPic.setImageResource(R.drawable.default_image);
        if (item.ProductPictureList != null && item.ProductPictureList.size() > 0) {
            // Only the first picture is used. Both the disk cache and the memory cache are
            // skipped, so each bind fetches the image again.
            Glide.with(mContext).load(AppInfoUtil.genPicUrl(item.ProductPictureList.get(0).Path)).fitCenter().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)//不读缓存文件，更不读内存缓存
                    .placeholder(R.drawable.default_image).dontAnimate().into(viewHolder.ivPic);
        }
        if (mOnItemClickListener != null) {
            // Picture taps reach onImageClick only when the item has at least one picture;
            // otherwise they are ignored. Both handlers read the position through
            // getLayoutPosition when the click happens.
            viewHolder.ivPic.setOnClickListener(v -> {
                if (item.ProductPictureList != null && item.ProductPictureList.size() > 0) {
                    mOnItemClickListener.onImageClick(v, holder.getLayoutPosition());
                }
            });
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.onItemClick(v, holder.getLayoutPosition());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    static class CheckGoodsListViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvSpec, tvNumber, tvPrice, tvAlreadyDispatchQuantity, tvNotDispatchQuantity;
        ImageView ivPic;

        public CheckGoodsListViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            tvSpec = itemView.findViewById(R.id.tvSpec);
            tvNumber = itemView.findViewById(R.id.tvNumber);
            tvPrice = itemView.findViewById(R.id.tvPrice);
            ivPic = itemView.findViewById(R.id.ivPic);
            tvAlreadyDispatchQuantity = itemView.findViewById(R.id.tvAlreadyDispatchQuantity);
            tvNotDispatchQuantity = itemView.findViewById(R.id.tvNotDispatchQuantity);
        }

    }

    /**
     * Both methods must be implemented. With no listener set, neither the row nor the picture gets
     * a click handler.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onImageClick(View view, int position);
    }
}
