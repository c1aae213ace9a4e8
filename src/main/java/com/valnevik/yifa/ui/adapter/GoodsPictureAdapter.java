/*
 * Feeds a grid of product pictures from a list of path strings, one cell per path. Each cell shows
 * a picture and a delete icon whose taps go to the registered listener with the cell position.
 * Paths containing "file" or "drawable" show the ic_upload_picture resource instead. The delete
 * icon is hidden for "drawable" entries, or for every cell when deleteVisibility is false.
 */
package com.valnevik.yifa.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.valnevik.yifa.R;
import com.valnevik.yifa.util.AppInfoUtil;

import java.util.List;

/**
 * 商品图片GridView的适配器
 */

public class GoodsPictureAdapter extends BaseAdapter {


    /**
     * Held by reference and read on every bind; getCount returns its size, so it must not be null.
     */
    private List<String> ProductPicturePathList;
    private Context mContext;
    private boolean mDeleteVisibility;
    /**
     * When true, other paths are loaded exactly as given; when false they are first turned into
     * URLs by AppInfoUtil.genPicUrl.
     */
    private boolean mIsCreateProduct;
    private OnItemGoodsDeleteClickListener onItemGoodsDeleteClickListener;

    public GoodsPictureAdapter(Context context, List<String> ProductPicturePathList, boolean deleteVisibility, boolean isCreateProduct) {
        mContext = context;
        this.ProductPicturePathList = ProductPicturePathList;
        mDeleteVisibility = deleteVisibility;
        mIsCreateProduct = isCreateProduct;
    }

    //item删除点击监听接口
    public interface OnItemGoodsDeleteClickListener {
        /**
         * Gets the delete icon view and the position of its cell.
         */
        void OnItemGoodsDelete(View v, int position);
    }

    public void setOnItemGoodsDeleteClickListener(OnItemGoodsDeleteClickListener mOnItemGoodsDeleteClickListener) {
        this.onItemGoodsDeleteClickListener = mOnItemGoodsDeleteClickListener;
    }

    @Override
    public int getCount() {
        return ProductPicturePathList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position; paths are reachable only through the list passed to the
        // constructor.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_grid_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.itemImage = (ImageView) convertView.findViewById(R.id.iv_goodsImage);
            viewHolder.itemGoodsDelete = (ImageView) convertView.findViewById(R.id.iv_GoodsDelete);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The listener is attached on each bind so it reports the position now shown; if no
        // listener has been set, no click handler is attached here.
        if (onItemGoodsDeleteClickListener != null) {
            final ViewHolder finalViewHolder = viewHolder;
            viewHolder.itemGoodsDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemGoodsDeleteClickListener.OnItemGoodsDelete(finalViewHolder.itemGoodsDelete, position);
                }
            });
        }

        // Made visible first so a recycled cell that was hidden for an earlier path shows the icon
        // again before the checks below run.
        viewHolder.itemGoodsDelete.setVisibility(View.VISIBLE);
        // The match is by substring, so any path containing "file" or "drawable" shows the upload
        // icon rather than its own image.
        if (ProductPicturePathList.get(position).contains("file") || ProductPicturePathList.get(position).contains("drawable")) {
            if (ProductPicturePathList.get(position).contains("drawable")) {
                viewHolder.itemGoodsDelete.setVisibility(View.GONE);
            }
            Glide.with(mContext)
                    .load(R.drawable.ic_upload_picture)
                    .fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .placeholder(R.drawable.default_image)
                    .dontAnimate()
                    .into(viewHolder.itemImage);
        } else {
            String path;
            if (mIsCreateProduct) {
                path = ProductPicturePathList.get(position);
            } else {
                path = AppInfoUtil.genPicUrl(ProductPicturePathList.get(position));
            }
            Glide.with(mContext)
                    .load(path)
                    .fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .placeholder(R.drawable.default_image)
                    .dontAnimate()
                    .into(viewHolder.itemImage);
        }

        // Runs last, so a false deleteVisibility hides the icon in every cell whatever the path
        // checks chose.
        if (!mDeleteVisibility) {
            viewHolder.itemGoodsDelete.setVisibility(View.GONE);
        }
        return convertView;
    }


    class ViewHolder {
        ImageView itemImage;
        ImageView itemGoodsDelete;
    }

}
