/*
 * Lists goods for a scan check, one row per element of the entity's Value list, using the
 * scan_check_items layout. Each row shows the name with an optional category, the pack spec, the
 * code, a picture, the dispatched and undispatched quantities, and the checked quantity read from
 * the shared map in DataSaver. The caller passes in three maps, all keyed by item Id: two can
 * override the quantity texts, and the third gives the unit name appended to them. A click on the
 * picture is forwarded to an OnImageClickListener with the row position.
 */
package com.valnevik.yifa.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

public class ScanCheckGoodsListAdapter extends BaseAdapter
{
    private ScanCheckGoodsListEntity mData;
    private Context mContext;
    /**
     * Item Id to the quantity shown as not yet dispatched.
     */
    private HashMap<Integer, Double> mHashMap;
    /**
     * Item Id to the quantity shown as already dispatched.
     */
    private HashMap<Integer, Double> mAlreadyPickHashMap;
    /**
     * Item Id to the unit name appended after either quantity.
     */
    private HashMap<Integer, String> mBasicUnitName;
    private OnImageClickListener mOnImageClickListener;

    public void setOnImageClickListener(OnImageClickListener onImageClickListener)
    {
        mOnImageClickListener = onImageClickListener;
    }

    public ScanCheckGoodsListAdapter(Context mContext, ScanCheckGoodsListEntity mData, HashMap<Integer, Double> hashMap,
                                     HashMap<Integer, Double> alreadyPickHashMap, HashMap<Integer, String> basicUnitName)
    {
        this.mData = mData;
        this.mContext = mContext;
        this.mHashMap = hashMap;
        mAlreadyPickHashMap = alreadyPickHashMap;
        mBasicUnitName = basicUnitName;
    }

    @Override
    public int getCount()
    {
        // Null data or a null Value list counts as empty; getItem also returns null in those cases
        // and for an empty list.
        return mData != null && mData.Value != null ? mData.Value.size() : 0;
    }

    @Override
    public Object getItem(int position)
    {
        return mData == null || mData.Value == null || mData.Value.size() == 0 ? null : mData.Value.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup)
    {
        final ScanCheckGoodsListEntity.ValueEntity item = mData.Value.get(position);
        ViewHolder holder;
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.scan_check_items, viewGroup, false);
            holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            holder.tvSpec = (TextView) convertView.findViewById(R.id.tvSpec);
            holder.tvNumber = (TextView) convertView.findViewById(R.id.tvNumber);
            holder.tvPrice = (TextView) convertView.findViewById(R.id.tvPrice);
            holder.ivPic = (ImageView) convertView.findViewById(R.id.ivPic);
            holder.tvAlreadyDispatchQuantity = (TextView) convertView.findViewById(R.id.tvAlreadyDispatchQuantity);
            holder.tvNotDispatchQuantity = (TextView) convertView.findViewById(R.id.tvNotDispatchQuantity);
            convertView.setTag(holder);
        } else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        String appendStr;
        // The category is added in parentheses only when present: Name "Tea" with CategoryName
        // "Green" gives "Tea(Green)", and with an empty category just "Tea".
        if (TextUtils.isEmpty(item.CategoryName))
        {
            appendStr = item.Name;
        } else
        {
            appendStr = item.Name + "(" + item.CategoryName + ")";
        }
        holder.tvName.setText(appendStr);
        holder.tvSpec.setText(item.PackSpec);
        // The entity's own quantity strings are shown first. The map lookups below may replace
        // them and write the composed text back into the entity, so later binds of the same item
        // show it directly.
        holder.tvAlreadyDispatchQuantity.setText(item.AlreadyDispatchQuantity);
        holder.tvNotDispatchQuantity.setText(item.NotDispatchQuantity);
        // The checked quantity comes from the shared DataSaver map, keyed by item Id. If that map
        // is absent or empty, or lacks this Id, the row shows the prompt string instead, which
        // also replaces any value left by a recycled row.
        if (DataSaver.getCurrentScanCheckGoods() != null && DataSaver.getCurrentScanCheckGoods().size() > 0)
        {
            HashMap<Integer, Double> map = DataSaver.getCurrentScanCheckGoods();
            if (map.containsKey(item.Id))
            {
                holder.tvNumber.setText(mContext.getString(R.string.scan_check_num_title) + NumberUtil.formatDouble2String(map.get(item.Id)) + "）");
            } else
            {
                holder.tvNumber.setText(R.string.click_set_check_number);
            }
        } else
        {
            holder.tvNumber.setText(R.string.click_set_check_number);
        }
        holder.tvPrice.setText(item.Code);
        // The default picture is set on every bind so a recycled row never keeps the previous
        // product's image; it also stays in place when the item has no pictures.
        holder.ivPic.setImageResource(R.drawable.default_image);
        // The already-dispatched text is replaced only when both a quantity and a unit name are
        // known for this Id.
        if (mAlreadyPickHashMap.containsKey(item.Id) && mBasicUnitName.containsKey(item.Id))
        {
            item.AlreadyDispatchQuantity = NumberUtil.formatDouble2String(mAlreadyPickHashMap.get(item.Id)) + mBasicUnitName.get(item.Id);
            holder.tvAlreadyDispatchQuantity.setText(item.AlreadyDispatchQuantity);
        }
        if (mHashMap.containsKey(item.Id))
        {
            item.NotDispatchQuantity = NumberUtil.formatDouble2String(mHashMap.get(item.Id)) + mBasicUnitName.get(item.Id);
            holder.tvNotDispatchQuantity.setText(item.NotDispatchQuantity);
        }
        if (item.ProductPictureList != null && item.ProductPictureList.size() > 0)
        {
            // Only the first picture is loaded. Both the disk cache and the memory cache are
            // bypassed, so every bind loads the image from its source again.
            Glide.with(mContext).load(AppInfoUtil.genPicUrl(item.ProductPictureList.get(0).Path)).fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                    .placeholder(R.drawable.default_image).dontAnimate().into(holder.ivPic);
        }
        // A click is ignored for items without pictures; otherwise the bound position is passed
        // on. The listener is called without a null check, so setOnImageClickListener has to be
        // called before such a click can happen.
        holder.ivPic.setOnClickListener(v ->
        {
            if (item.ProductPictureList == null || item.ProductPictureList.size() <= 0)
            {
                return;
            }
            mOnImageClickListener.onImageClick(position);
        });

        return convertView;
    }

    static class ViewHolder
    {
        TextView tvName;
        TextView tvSpec;
        TextView tvNumber;
        TextView tvPrice;
        ImageView ivPic;
        TextView tvAlreadyDispatchQuantity;
        TextView tvNotDispatchQuantity;
    }

    public interface OnImageClickListener
    {
        void onImageClick(int position);
    }
}
