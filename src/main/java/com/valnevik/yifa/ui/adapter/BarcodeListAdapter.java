/*
 * Lists a product's barcodes in a RecyclerView, each row showing the barcode text and the name of
 * its unit. The barcode list and a separate unit list come in through the constructor.
 * onBindViewHolder joins the two by matching the barcode's UnitId to a unit's Id. Row clicks go to
 * an optional OnItemClickListener, whose method is named OnItemClick.
 */
package com.valnevik.yifa.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valnevik.yifa.R;
import com.valnevik.yifa.net.custom.entity.GoodsDetailEntity;
import com.valnevik.yifa.net.custom.entity.ProductUnitEntity;

import java.util.List;

public class BarcodeListAdapter extends RecyclerView.Adapter {

    private List<GoodsDetailEntity.ValueEntity.ProductBarcodeListEntity> productBarcodeList;
    /**
     * Lookup table for unit names. It is read only when a barcode has a nonzero UnitId and has no
     * effect on the row count.
     */
    private List<ProductUnitEntity.ValueEntity> productUnitList;
    private Context mContext;
    private BarcodeListAdapter.OnItemClickListener mOnItemClickListener;

    public BarcodeListAdapter(Context context, List<GoodsDetailEntity.ValueEntity.ProductBarcodeListEntity> productBarcodeList, List<ProductUnitEntity.ValueEntity> productUnitList) {
        this.productBarcodeList = productBarcodeList;
        this.productUnitList = productUnitList;
        mContext = context;
    }
    public void setOnItemClickListener(BarcodeListAdapter.OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BarcodeListAdapter.BarcodeListViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_barcode_list, parent, false));

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        BarcodeListAdapter.BarcodeListViewHolder viewHolder = (BarcodeListAdapter.BarcodeListViewHolder) holder;

        GoodsDetailEntity.ValueEntity.ProductBarcodeListEntity productBarcode = productBarcodeList.get(position);
        viewHolder.tvBarcode.setText(productBarcode.Barcode);
        // Clearing the unit name first means a recycled row never keeps the previous barcode's
        // unit when this one has none or no match.
        viewHolder.tvUnitName.setText("");
        // UnitId 0 skips the lookup, and tvUnitName stays empty for this row. Otherwise
        // productUnitList must be non-null, or the loop throws.
        if (productBarcode.UnitId != 0) {
            // This is a linear scan that does not stop at a match. If Ids repeat, the last
            // matching unit's Name is shown. If none match, tvUnitName stays empty.
            for (ProductUnitEntity.ValueEntity item : productUnitList) {
                if (item.Id == productBarcode.UnitId) {
                    viewHolder.tvUnitName.setText(item.Name);
                }
            }
        }

        // Rows bound before setOnItemClickListener is called get no click handler. The position is
        // read when the click happens, through getLayoutPosition.
        if (mOnItemClickListener != null)
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnItemClickListener.OnItemClick(holder.itemView, holder.getLayoutPosition());
                }
            });
    }

    @Override
    public int getItemCount() {
        // Only the barcode list sets the count, and a null list yields zero rows.
        return productBarcodeList == null ? 0 : productBarcodeList.size();
    }

    /**
     * Holds the two TextViews, looked up once per inflated item_barcode_list view, so binding
     * makes no findViewById calls.
     */
    static class BarcodeListViewHolder extends RecyclerView.ViewHolder {
        TextView tvUnitName, tvBarcode;

        public BarcodeListViewHolder(View itemView) {
            super(itemView);
            tvUnitName = itemView.findViewById(R.id.tvUnitName);
            tvBarcode = itemView.findViewById(R.id.tvBarcode);

        }

    }

    public interface OnItemClickListener {
        void OnItemClick(View view, int position);
    }
}
