/*
 * Drives a ScrollablePanel grid for PurchaseEnterBillItem properties. The corner cell holds the
 * title, row 0 holds names from productPropery1Ins, column 0 holds names from productPropery2Ins,
 * and every other cell holds an editable number plus stock taken from numList. getItemViewType
 * chooses each cell's kind from its position alone, and both onCreateViewHolder and
 * onBindViewHolder switch on that kind. Typing a non-empty number stores it in that cell's
 * SelectedPropery and notifies the OnItemTextChangeListener. The setters only store the given
 * lists by reference.
 */
package com.valnevik.yifa.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.kelin.scrollablepanel.library.PanelAdapter;
import com.valnevik.yifa.R;
import com.valnevik.yifa.net.custom.entity.PurchaseEnterBillItem;
import com.valnevik.yifa.vo.SelectedPropery;

import java.util.ArrayList;
import java.util.List;

public class ScrollablePanelAdapterIns extends PanelAdapter
{

    /**
     * View type codes; the two switches and getItemViewType must agree on them.
     */
    private static final int TITLE_TYPE = 4;
    private static final int FIRST_TYPE = 0;
    private static final int SECOND_TYPE = 1;
    private static final int NUM_TYPE = 2;
    /**
     * Column headers: column c, for c of 1 or more, shows element c - 1, and the column count is
     * this size plus one.
     */
    private List<PurchaseEnterBillItem.ValueEntity.ProperyListEntity> productPropery1Ins = new ArrayList<>();
    /**
     * Row headers: row r, for r of 1 or more, shows element r - 1, and the row count is this size
     * plus one.
     */
    private List<PurchaseEnterBillItem.ValueEntity.ProperyListEntity> productPropery2Ins = new ArrayList<>();
    /**
     * Cell data indexed [row - 1][column - 1], with one inner list per row header and one entry
     * per column header.
     */
    private List<List<SelectedPropery>> numList = new ArrayList<>();

    private OnItemTextChangeListener mOnItemTextChangeListener;

    public void setOnItemTextChangeListener(OnItemTextChangeListener onItemTextChangeListener)
    {
        mOnItemTextChangeListener = onItemTextChangeListener;
    }

    @Override
    public int getRowCount()
    {
        // Adds the header row, so three row-header entries give four rows.
        return productPropery2Ins.size() + 1;
    }

    @Override
    public int getColumnCount()
    {
        // Adds the header column, so two column-header entries give three columns.
        return productPropery1Ins.size() + 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int row, int column)
    {
        int viewType = getItemViewType(row, column);
        switch (viewType)
        {
            case FIRST_TYPE :
                setFirstProperyView(column,(FirstProperyViewHolder) holder);
                break;
            case SECOND_TYPE :
                setSecondProperyView(row,(SecondProperyViewHolder) holder);
                break;
            case NUM_TYPE :
                setNumProperyView(row,column,(NumProperyViewHolder) holder);
                break;

            case TITLE_TYPE :
                setTitleView((TitleViewHolder) holder);
                break;
            default:
                setNumProperyView(row,column,(NumProperyViewHolder) holder);
        }

    }

    @Override
    public int getItemViewType(int row, int column)
    {
        // (0,0) is the title; otherwise column 0 makes a row header and row 0 a column header. For
        // example, (2,0) is SECOND_TYPE, (0,1) is FIRST_TYPE and (2,1) is NUM_TYPE.
        return (column == 0 && row == 0) ? TITLE_TYPE : (column == 0) ? SECOND_TYPE : (row == 0) ? FIRST_TYPE : NUM_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder holder;
        switch(viewType){
            case FIRST_TYPE :
                holder = new FirstProperyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_propery_first,parent, false));
                break;
            case SECOND_TYPE :
                holder = new SecondProperyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_propery_second,parent, false));
                break;
            case NUM_TYPE :
                holder = new NumProperyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_propery_num,parent, false));
                break;

            case TITLE_TYPE :
                holder = new TitleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_title,parent, false));
                break;
            default:
                holder = new NumProperyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_propery_num,parent, false));
        }
        return holder;
    }

    private void setFirstProperyView(int pos,FirstProperyViewHolder viewHolder)
    {
        // Header cells start at column 1, so pos - 1 is the list index; a null entry leaves the
        // text unset.
        if(pos-1 >= 0){
            PurchaseEnterBillItem.ValueEntity.ProperyListEntity firstPropery = productPropery1Ins.get(pos-1);
            if(firstPropery != null && pos > 0){
                viewHolder.tvName.setText(firstPropery.Name);
            }
        }
    }

    private void setTitleView(TitleViewHolder viewHolder)
    {
        viewHolder.titleTextView.setText(title);
    }


    private void setSecondProperyView(int pos,SecondProperyViewHolder viewHolder)
    {
        // Row headers start at row 1, so pos - 1 is the list index.
        if(pos-1 >= 0)
        {
            PurchaseEnterBillItem.ValueEntity.ProperyListEntity secondPropery = productPropery2Ins.get(pos - 1);

            if(secondPropery != null && pos > 0){
                viewHolder.tvName.setText(secondPropery.Name);
            }
        }
    }

    private void setNumProperyView(final int row, final int column, NumProperyViewHolder viewHolder){
        // Both indices are at least 1 here. With 2 row headers and 3 column headers, numList must
        // hold 2 lists of 3, and cell (2,3) reads numList.get(1).get(2).
        final SelectedPropery selectedPropery = numList.get(row - 1).get(column - 1);
        if (selectedPropery != null)
        {
            // A recycled view still carries the watcher bound to its previous cell
            if (viewHolder.etNum.getTag() instanceof TextWatcher)
            {
                viewHolder.etNum.removeTextChangedListener((TextWatcher) viewHolder.etNum.getTag());
            }
            // Stock and number are set after the old watcher is detached and before a new one is
            // attached, so this setText reports nothing to the listener.
            viewHolder.tvStock.setText(selectedPropery.Stock);
            viewHolder.etNum.setText(selectedPropery.Number);
            // Without a listener no watcher is attached, so typed numbers are not stored in the
            // SelectedPropery.
            if (mOnItemTextChangeListener != null)
            {
                final TextWatcher watcher = new TextWatcher()
                {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        // An empty field is ignored, so deleting the whole number keeps the
                        // previous value in Number.
                        if (!TextUtils.isEmpty(s))
                        {
                            // Each index is the cell position minus the header row or column,
                            // which gives zero-based positions within numList.
                            selectedPropery.Row = column - 1;
                            selectedPropery.Column = row - 1;
                            selectedPropery.Number = s.toString().trim();
                            mOnItemTextChangeListener.onItemTextChange(selectedPropery);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s)
                    {

                    }
                };
                viewHolder.etNum.addTextChangedListener(watcher);
                // The tag holds the watcher so the next bind of this recycled view can detach it
                // before setting new text.
                viewHolder.etNum.setTag(watcher);
            }
        }

    }

    public void setProductPropery1Ins(List<PurchaseEnterBillItem.ValueEntity.ProperyListEntity> productPropery1)
    {
        this.productPropery1Ins = productPropery1;
    }

    public void setProductPropery2Ins(List<PurchaseEnterBillItem.ValueEntity.ProperyListEntity> productPropery2)
    {
        this.productPropery2Ins = productPropery2;
    }

    public void setNumList(List<List<SelectedPropery>> selectedPropery){
        this.numList = selectedPropery;
    }

    /**
     * Text for the top-left cell. It is read only when that cell is bound, so a later change
     * appears once the cell is bound again.
     */
    private String title;

    public void setTitle(String title){
        this.title = title;
    }

    private static class TitleViewHolder extends RecyclerView.ViewHolder
    {
        public TextView titleTextView;
        public TitleViewHolder(View view)
        {
            super(view);
            titleTextView = (TextView) view.findViewById(R.id.title);
        }
    }

    private static class SecondProperyViewHolder extends RecyclerView.ViewHolder
    {
        public TextView tvName;
        public SecondProperyViewHolder(View view)
        {
            super(view);
            tvName = (TextView)view.findViewById(R.id.tvName);
        }
    }

    private static class FirstProperyViewHolder extends RecyclerView.ViewHolder
    {
        public TextView tvName;
        public FirstProperyViewHolder(View itemView)
        {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tvName);
        }
    }

    private static class NumProperyViewHolder extends RecyclerView.ViewHolder{
        public EditText etNum;
        private TextView tvStock;

        public NumProperyViewHolder(View view)
        {
            super(view);
            etNum = (EditText) view.findViewById(R.id.etNum);
            tvStock = (TextView) view.findViewById(R.id.tvStock);
        }
    }

    public interface OnItemTextChangeListener
    {
        void onItemTextChange(SelectedPropery selectedPropery);
    }
}
