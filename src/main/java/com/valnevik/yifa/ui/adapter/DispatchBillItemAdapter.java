/*
 * Binds each line of a sales dispatch bill to a row of item_dispatch_bill in an AdapterView.
 * getView reuses rows through a ViewHolder kept in the view tag, loads the product picture with
 * Glide and fills text fields from the line. It then derives a remaining quantity from the unit
 * whose Id matches SalesProductUnitId, and getPackString breaks that quantity down across the
 * line's unit list. Tapping the picture opens a larger view of the same image URL.
 */
package com.valnevik.yifa.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.valnevik.yifa.R;
import com.valnevik.yifa.net.custom.entity.ProductUnitEntity;
import com.valnevik.yifa.net.custom.entity.SalesDispatchBillEntity;
import com.valnevik.yifa.util.NumberUtil;
import com.valnevik.yifa.util.ProductPictureUtil;

import java.util.List;

public class DispatchBillItemAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Held by reference; every row reads from its SalesDispatchBillItemList, and getCount treats a
     * null bill or a null list as zero rows.
     */
    private final SalesDispatchBillEntity.ValueEntity mData;
    /**
     * Only read in getView's quantity step.
     */
    private int showType;

    public DispatchBillItemAdapter(Context context, SalesDispatchBillEntity.ValueEntity itemList, int showType) {
        this.mContext = context;
        this.mData = itemList;
        this.showType = showType;
    }

    @Override
    public int getCount() {
        if (mData == null || mData.SalesDispatchBillItemList == null)
            return 0;
        return mData.SalesDispatchBillItemList.size();
    }

    @Override
    public Object getItem(int position) {
        // Expects SalesDispatchBillItemList to be non-null; an empty list gives null instead of
        // indexing into it.
        return mData.SalesDispatchBillItemList.size() == 0 ? null : mData.SalesDispatchBillItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // The line is fetched before the view is built or recycled, so the click listener below
        // can capture it.
        final SalesDispatchBillEntity.ValueEntity.SalesDispatchBillItemListEntity item = mData.SalesDispatchBillItemList.get(position);
        // A row is inflated only when nothing can be recycled; its child views are looked up once
        // and kept in the tag, so recycled rows skip findViewById.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_dispatch_bill, parent, false);
            viewHolder.tvCode = (TextView) convertView.findViewById(R.id.tvCode);
            viewHolder.tv1 = (TextView) convertView.findViewById(R.id.tv1);
            viewHolder.tv2 = (TextView) convertView.findViewById(R.id.tv2);
            viewHolder.tv3 = (TextView) convertView.findViewById(R.id.tv3);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            viewHolder.tv5 = (TextView) convertView.findViewById(R.id.tv5);
            viewHolder.tv6 = (TextView) convertView.findViewById(R.id.tv6);
            viewHolder.tv7 = (TextView) convertView.findViewById(R.id.tv7);
            viewHolder.tv8 = (TextView) convertView.findViewById(R.id.tv8);
            viewHolder.tv9 = (TextView) convertView.findViewById(R.id.tv9);
            viewHolder.tv10 = (TextView) convertView.findViewById(R.id.tv10);
            viewHolder.tv11 = (TextView) convertView.findViewById(R.id.tv11);
            viewHolder.tvRemark = (TextView) convertView.findViewById(R.id.tvRemark);
            viewHolder.ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The URL comes from ProductId and ExProductCode. With disk caching off and the memory
        // cache skipped, it is fetched again on every bind, decoded at most 300x300 and shown over
        // default_image while loading. Loading into a recycled ImageView replaces the request
        // Glide had running on it.
        Glide.with(mContext)
                .load(ProductPictureUtil.getProductImageUrl(item.ProductId, item.ExProductCode))
                .override(300, 300)
                .fitCenter()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .placeholder(R.drawable.default_image)
                .dontAnimate()
                .into(viewHolder.ivImage);
        viewHolder.tvCode.setText(item.ExSalesOutCode);
        viewHolder.tv1.setText(item.ExBrandName == null ? "" : item.ExBrandName);
        viewHolder.tv2.setText(item.ExCategoryName == null ? "" : item.ExCategoryName);
        viewHolder.tv3.setText(item.ExProductCode == null ? "" : item.ExProductCode);
        viewHolder.tvName.setText(item.ExProductName == null ? "" : item.ExProductName);
        // Any exception in this block is only logged, including one from a null ProductUnitList.
        // In that case tv6 and tv7 stay empty for this row.
        viewHolder.tv6.setText("");
        viewHolder.tv7.setText("");
        try {
            String packingStr = "";
            // An empty unit list leaves tv6 and tv7 empty, since no unit can match.
            if (!item.ProductUnitList.isEmpty()) {
                for (ProductUnitEntity.ValueEntity unit : item.ProductUnitList) {
                    // Only the first unit whose Id equals SalesProductUnitId is used; the break
                    // below ends the search.
                    if (unit.Id == item.SalesProductUnitId) {
                        double wareQuantity;
                        // For either showType the result is ExSalesQuantity converted by the
                        // unit's BasicFactor, less ExAlreadyQuantity: 3, 12 and 10 give 3 * 12 -
                        // 10 = 26.
                        if (showType == 2) {
                            wareQuantity = item.ExSalesQuantity * unit.BasicFactor - item.ExAlreadyQuantity;
                        } else
                            wareQuantity = item.ExSalesQuantity * unit.BasicFactor - item.ExAlreadyQuantity;
                        viewHolder.tv7.setText(NumberUtil.formatDouble2String(wareQuantity));
                        // The same quantity is split across all units of the line for tv6; for
                        // example 26 becomes two of a factor-12 unit plus two basic units.
                        packingStr = getPackString(item.ProductUnitList, wareQuantity);
                        viewHolder.tv6.setText(packingStr);
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        viewHolder.tv9.setText(item.SalesTypeName == null ? "" : item.SalesTypeName);
        viewHolder.tv8.setText(NumberUtil.formatDouble2String(item.Quantity));
        viewHolder.tv10.setText(item.ExDispatcher == null ? "" : item.ExDispatcher);
        viewHolder.tv11.setText(item.ExChecker == null ? "" : item.ExChecker);
        // Only text before the first '|' is shown, so "abc|def" displays "abc". A null Remark
        // clears tvRemark.
        if (item.Remark != null)
            if (item.Remark.contains("|"))
                viewHolder.tvRemark.setText(item.Remark.substring(0, item.Remark.indexOf("|")));
            else
                viewHolder.tvRemark.setText(item.Remark);
        else
            viewHolder.tvRemark.setText("");

        // Cleared first so a recycled row does not keep the previous line's unit name when no unit
        // matches ProductUnitId.
        viewHolder.tv5.setText("");
        if (item.ProductUnitList != null) {
            for (ProductUnitEntity.ValueEntity unit : item.ProductUnitList) {
                // The unit named here is chosen by ProductUnitId, a separate field from the
                // SalesProductUnitId used for the quantity columns.
                if (unit.Id == item.ProductUnitId) {
                    viewHolder.tv5.setText(unit.Name == null ? "" : unit.Name);
                    break;
                }
            }
        }

        // A new listener is set on each bind, so a tap opens the picture of the line now shown and
        // not that of the row's earlier line.
        viewHolder.ivImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProductPictureUtil.createLargeImageDialog(mContext, ProductPictureUtil.getProductImageUrl(item.ProductId, item.ExProductCode));
            }
        });
        return convertView;
    }

    /**
     * One holder per inflated row, stored as its tag; each field is the view found by the matching
     * ID at inflation.
     */
    static class ViewHolder {
        TextView tvCode;
        TextView tv1;
        TextView tv2;
        TextView tv3;
        TextView tvName;
        TextView tv5;
        TextView tv6;
        TextView tv7;
        TextView tv8;
        TextView tv9;
        TextView tv10;
        TextView tv11;
        TextView tvRemark;
        ImageView ivImage;
    }

    /**
     * Returns null for a null or empty unit list. A zero quantity gives "0" plus the first basic
     * unit's name, or "" if there is none. Any other quantity gives a run of count-and-name pairs.
     */
    private String getPackString(List<ProductUnitEntity.ValueEntity> units, double orderQuantity) {
        String result = null;
        if (units != null && units.size() > 0) {
            if (orderQuantity == 0) {
                ProductUnitEntity.ValueEntity basicUnit = null;
                for (ProductUnitEntity.ValueEntity unit : units) {
                    if (unit.IsBasic) {
                        basicUnit = unit;
                        break;
                    }
                }
                if (basicUnit == null)
                    return "";
                return "0" + basicUnit.Name;
            } else {
                StringBuilder builder = new StringBuilder();
                double quantity = orderQuantity;
                // Units are walked from last to first, each taking its count and passing the
                // remainder on, so the breakdown runs largest first only when the list ends with
                // the largest factor. With units [piece 1 basic, box 12] and 26, box takes
                // floor(26 / 12) = 2, leaving 26 % 12 = 2; piece then takes 2, leaving 0.
                for (int i = units.size() - 1; i >= 0; i--) {
                    ProductUnitEntity.ValueEntity unit = units.get(i);
                    // Units whose BasicFactor is zero are skipped, so there is no division by
                    // zero.
                    if (unit.BasicFactor != 0) {
                        double remain = quantity % unit.BasicFactor;
                        double dquantity = quantity / unit.BasicFactor;
                        // Non-basic units take whole counts truncated toward zero: -26 gives -2
                        // boxes, and % leaves -2 for the next unit. The basic unit keeps any
                        // fraction.
                        if (!unit.IsBasic)
                            if (dquantity >= 0)
                                dquantity = Math.floor(dquantity);
                            else
                                dquantity = Math.ceil(dquantity);
                        dquantity = NumberUtil.formatDouble(dquantity);

                        // A zero count adds no text, but the remainder is still carried to the
                        // next unit.
                        if (dquantity != 0) {
                            builder.append(NumberUtil.formatDouble2String(dquantity));
                            builder.append(unit.Name);
                        }
                        quantity = remain;
                    }
                }
                result = builder.toString();
            }
        }
        return result;
    }
}
