/*
 * Lists printers by name in a RecyclerView, colouring each row by its isSelected flag. When a
 * click listener is set, each tap flips that row's colour and reports the position and new
 * selection state to the listener. The adapter itself never writes isSelected, so keeping the data
 * in step is left to the listener.
 */
package com.valnevik.yifa.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valnevik.yifa.R;
import com.valnevik.yifa.net.custom.entity.PrinterListEntity;

import java.util.List;

/**
 * 打印机列表的适配器
 */

public class PrinterListAdapter extends RecyclerView.Adapter<PrinterListAdapter.MyViewHolder> {
    private Context mContext;
    /**
     * The caller's list is used directly and must be non-null, since getItemCount reads its size
     * without a check.
     */
    private List<PrinterListEntity.ValueEntity> items;
    private OnItemClickListener mOnItemClickListener;

    public PrinterListAdapter(Context context, List<PrinterListEntity.ValueEntity> data) {
        this.mContext = context;
        this.items = data;
    }

    /**
     * 创建一个回调接口
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position, boolean isSelected);
    }

    //设置回调监听
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //实例化viewHolder
        MyViewHolder viewHolder = new MyViewHolder(LayoutInflater.from(mContext).inflate(R.layout.part_printer_view, parent, false));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final PrinterListEntity.ValueEntity item = items.get(position);
        holder.tvPrinter.setText(item.Name);
        // The background is set in both branches because a recycled row keeps its previous colour.
        if (item.isSelected) {
            holder.itemView.setBackgroundResource(R.color.light_blue);
        } else {
            holder.itemView.setBackgroundResource(R.color.content_bg);
        }
        // The click handler is attached only if a listener is set at bind time.
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                // Starts from the item's isSelected at bind time and afterwards changes only
                // inside this listener, so taps alternate: false, then true, then false, until the
                // row is bound again.
                boolean flag = item.isSelected;

                /**
                 * holder.getLayoutPosition() 点击的时候获取position
                 * 不要用position
                 */
                @Override
                public void onClick(View view) {
                    // getLayoutPosition is read at click time so the reported index matches the
                    // row's current place.
                    int pos = holder.getLayoutPosition();
                    if (!flag) {
                        holder.itemView.setBackgroundResource(R.color.light_blue);
                        flag = true;
                    } else {
                        holder.itemView.setBackgroundResource(R.color.content_bg);
                        flag = false;
                    }
                    // Called after the toggle, so the listener receives the state now shown.
                    mOnItemClickListener.onItemClick(holder.itemView, pos, flag);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tvPrinter;

        public MyViewHolder(View view) {
            super(view);
            tvPrinter = (TextView) view.findViewById(R.id.tvPrinter);
        }
    }
}
