/*
 * Fills a scrollable grid. The cell at x = 0, y = 0 shows a title, the rest of the y = 0 line
 * shows names from productPropery2Ins, the rest of the x = 0 line shows names from
 * productPropery1Ins, and every other cell holds an editable quantity with a stock figure from
 * numList. getRowCount and getColumnCount size the grid to match the x - 1 and y - 1 indexes into
 * those lists. numList must therefore hold one inner list per productPropery2Ins entry, each with
 * one SelectedPropery per productPropery1Ins entry. Edits are written back into the
 * SelectedPropery objects and reported through OnItemTextChangeListener.
 */
package com.valnevik.yifa.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.kelin.scrollablepanel.library.PanelAdapter;
import com.valnevik.yifa.R;
import com.valnevik.yifa.net.custom.entity.StockInBillItem;
import com.valnevik.yifa.vo.SelectedPropery;

import java.util.ArrayList;
import java.util.List;

public class ScrollablePanelAdapterOtherIns extends PanelAdapter {

    private static final int FIRST_TYPE = 0;

    private static final int SECOND_TYPE = 1;

    private static final int NUM_TYPE = 2;

    private static final int TITLE_TYPE = 4;

    /**
     * Names for the x = 0 header line, read by setFirstProperyView at index y - 1; its size plus
     * one is the column count.
     */
    private List<StockInBillItem.ValueEntity.ProperyListEntity> productPropery1Ins;

    /**
     * Names for the y = 0 header line, read by setSecondProperyView at index x - 1; its size plus
     * one is the row count.
     */
    private List<StockInBillItem.ValueEntity.ProperyListEntity> productPropery2Ins;

    /**
     * Quantity cells addressed as numList.get(x - 1).get(y - 1); the objects are mutated in place
     * when the user edits a cell.
     */
    private List<List<SelectedPropery>> numList;

    private String title;

    private OnItemTextChangeListener mOnItemTextChangeListener;

    /**
     * Empty lists make the grid a single cell, the title, until the setters supply data.
     */
    public ScrollablePanelAdapterOtherIns() {
        productPropery1Ins = new ArrayList<>();
        productPropery2Ins = new ArrayList<>();
        numList = new ArrayList<>();
    }

    public interface OnItemTextChangeListener {
        void onItemTextChange(SelectedPropery selectedPropery);
    }

    public void setOnItemTextChangeListener(OnItemTextChangeListener listener) {
        mOnItemTextChangeListener = listener;
    }

    @Override
    public int getRowCount() {
        // The extra one is the header line; with 3 entries in productPropery2Ins there are 4 rows.
        return productPropery2Ins.size() + 1;
    }

    @Override
    public int getColumnCount() {
        return productPropery1Ins.size() + 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int x, int y) {
        int type = getItemViewType(x, y);
        switch (type) {
            case FIRST_TYPE:
                setFirstProperyView(y, (FirstProperyViewHolder) holder);
                break;
            case SECOND_TYPE:
                setSecondProperyView(x, (SecondProperyViewHolder) holder);
                break;
            case NUM_TYPE:
                setNumProperyView(x, y, (NumProperyViewHolder) holder);
                break;
            case TITLE_TYPE:
                setTitleView((TitleViewHolder) holder);
                break;
            default:
                setNumProperyView(x, y, (NumProperyViewHolder) holder);
        }

    }

    @Override
    public int getItemViewType(int x, int y) {
        if (y == 0 && x == 0) {
            return TITLE_TYPE;
        } else if (y == 0) {
            return SECOND_TYPE;
        } else if (x == 0) {
            return FIRST_TYPE;
        } else {
            return NUM_TYPE;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View view;
        switch (viewType) {
            case FIRST_TYPE:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.listitem_propery_first, parent, false);
                holder = new FirstProperyViewHolder(view);
                break;
            case SECOND_TYPE:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.listitem_propery_second, parent, false);
                holder = new SecondProperyViewHolder(view);
                break;
            case NUM_TYPE:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.listitem_propery_num, parent, false);
                holder = new NumProperyViewHolder(view);
                break;
            case TITLE_TYPE:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.listitem_title, parent, false);
                holder = new TitleViewHolder(view);
                break;
            default:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.listitem_propery_num, parent, false);
                holder = new NumProperyViewHolder(view);
        }
        return holder;
    }

    private void setFirstProperyView(int y, FirstProperyViewHolder viewHolder) {
        // The y - 1 guard keeps the corner column out of the list lookup. A null entry leaves
        // tvName as it was.
        if ((y - 1) >= 0) {
            StockInBillItem.ValueEntity.ProperyListEntity pro = productPropery1Ins.get(y - 1);
            if (pro != null && y > 0) {
                viewHolder.tvName.setText(pro.Name);
            }
        }
    }

    private void setTitleView(TitleViewHolder viewHolder) {
        viewHolder.titleTextView.setText(title);
    }

    private void setSecondProperyView(int x, SecondProperyViewHolder viewHolder) {
        if ((x - 1) >= 0) {
            StockInBillItem.ValueEntity.ProperyListEntity pro = productPropery2Ins.get(x - 1);
            if (pro != null && x > 0) {
                viewHolder.tvName.setText(pro.Name);
            }
        }
    }

    /**
     * The order matters: detach the old watcher, fill the fields, then attach a new one. Otherwise
     * the setText below would fire afterTextChanged and report an edit that the user never made.
     */
    private void setNumProperyView(final int x, final int y, NumProperyViewHolder viewHolder) {
        // a recycled holder still carries the watcher of the cell it showed before
        if (viewHolder.textWatcher != null) {
            viewHolder.etNum.removeTextChangedListener(viewHolder.textWatcher);
            viewHolder.textWatcher = null;
        }
        // Cell x = 2, y = 3 reads numList.get(1).get(2). A null entry leaves the fields unchanged
        // and attaches no watcher.
        final SelectedPropery selectedPropery = numList.get(x - 1).get(y - 1);
        if (selectedPropery != null) {
            viewHolder.etNum.setText(selectedPropery.Number);
            viewHolder.tvStock.setText(selectedPropery.Stock);

            // A watcher is attached only if a listener exists at bind time. A listener set later
            // affects only cells bound after it, and without one edits are not copied into
            // SelectedPropery.
            if (mOnItemTextChangeListener != null) {
                viewHolder.textWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Row comes from y and Column from x, so cell x = 2, y = 3 reports Row 2,
                        // Column 1. Number is the trimmed text, so " 5 " is stored as "5". The
                        // object inside numList already holds the new value when the listener
                        // runs.
                        selectedPropery.Row = y - 1;
                        selectedPropery.Column = x - 1;
                        selectedPropery.Number = editable.toString().trim();
                        mOnItemTextChangeListener.onItemTextChange(selectedPropery);
                    }
                };
                viewHolder.etNum.addTextChangedListener(viewHolder.textWatcher);
            }

        }

    }

    private static class TitleViewHolder extends RecyclerView.ViewHolder {
        public TextView titleTextView;

        public TitleViewHolder(View itemView) {
            super(itemView);
            titleTextView = (TextView) itemView.findViewById(R.id.title);
        }

    }

    private static class FirstProperyViewHolder extends RecyclerView.ViewHolder {
        public TextView tvName;

        public FirstProperyViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tvName);
        }
    }

    private static class SecondProperyViewHolder extends RecyclerView.ViewHolder {
        public TextView tvName;

        public SecondProperyViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tvName);
        }
    }

    private static class NumProperyViewHolder extends RecyclerView.ViewHolder {
        public EditText etNum;

        private TextView tvStock;

        /**
         * The watcher now attached to etNum, kept so the next bind of this holder can detach it.
         */
        private TextWatcher textWatcher;

        public NumProperyViewHolder(View itemView) {
            super(itemView);
            etNum = (EditText) itemView.findViewById(R.id.etNum);
            tvStock = (TextView) itemView.findViewById(R.id.tvStock);
        }
    }

    /**
     * Each setter stores the reference as given and does not refresh the panel, so the caller
     * refreshes after changing data.
     */
    public void setProductPropery1Ins(List<StockInBillItem.ValueEntity.ProperyListEntity> productPropery1Ins) {
        this.productPropery1Ins = productPropery1Ins;
    }

    public void setProductPropery2Ins(List<StockInBillItem.ValueEntity.ProperyListEntity> productPropery2Ins) {
        this.productPropery2Ins = productPropery2Ins;
    }

    public void setNumList(List<List<SelectedPropery>> numList) {
        this.numList = numList;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
