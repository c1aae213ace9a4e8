/*
 * Drives a ScrollablePanel grid. The top-left cell shows a title, row 0 shows names from
 * productPropery1 as column headers, and column 0 shows names from productPropery2 as row headers.
 * Every other cell is an editable number with its stock, taken from numList. getItemViewType picks
 * each cell's kind from its row and column, and both onCreateViewHolder and onBindViewHolder
 * switch on that kind to inflate and fill the matching holder. An edit in a number cell is written
 * into that cell's SelectedPropery and reported to an OnItemTextChangeListener. The setters keep
 * the caller's lists by reference.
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
import com.valnevik.yifa.net.custom.entity.SaleGoodsItem;
import com.valnevik.yifa.vo.SelectedPropery;

import java.util.ArrayList;
import java.util.List;

public class ScrollablePanelAdapter extends PanelAdapter
{

    /**
     * View type codes shared by getItemViewType and both switches; they only need to be distinct.
     */
    private static final int TITLE_TYPE = 4;
    private static final int FIRST_TYPE = 0;
    private static final int SECOND_TYPE = 1;
    private static final int NUM_TYPE = 2;
    /**
     * Column headers: column c, for c of 1 or more, shows element c - 1.
     */
    private List<SaleGoodsItem.ValueEntity.ProperyListEntity> productPropery1 = new ArrayList<>();
    /**
     * Row headers: row r, for r of 1 or more, shows element r - 1.
     */
    private List<SaleGoodsItem.ValueEntity.ProperyListEntity> productPropery2 = new ArrayList<>();
    /**
     * Cell data indexed [row - 1][column - 1]. It needs productPropery2.size() inner lists, each
     * with productPropery1.size() entries, and entries may be null.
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
        // One extra row for the header row, so two row-header entries give three rows.
        return productPropery2.size() + 1;
    }

    @Override
    public int getColumnCount()
    {
        // One extra column for the header column: three column-header entries give four columns,
        // and with two row headers numList then needs 2 lists of 3.
        return productPropery1.size() + 1;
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
                // getItemViewType never returns another value, so this branch only treats anything
                // unexpected as a number cell.
                setNumProperyView(row,column,(NumProperyViewHolder) holder);
        }

    }

    @Override
    public int getItemViewType(int row, int column)
    {
        // The corner is checked first, so (0,0) is the title, and column 0 then takes precedence
        // over row 0. For example, (0,2) is FIRST_TYPE, (3,0) is SECOND_TYPE, and (3,2) is
        // NUM_TYPE and reads numList.get(2).get(1).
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
        // Column 0 never reaches here, but the guard keeps pos - 1 from going negative; a null
        // entry leaves the text unset.
        if (pos-1 >= 0)
        {
            SaleGoodsItem.ValueEntity.ProperyListEntity firstPropery = productPropery1.get(pos - 1);
            if (firstPropery != null && pos > 0)
            {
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
        if (pos-1 >= 0)
        {
            SaleGoodsItem.ValueEntity.ProperyListEntity secondPropery = productPropery2.get(pos - 1);
            if (secondPropery != null && pos > 0)
            {
                viewHolder.tvName.setText(secondPropery.Name);
            }
        }
    }

    private void setNumProperyView(final int row, final int column, NumProperyViewHolder viewHolder){
        // Row and column are both at least 1 here, because row 0 and column 0 are header cells.
        final SelectedPropery selectedPropery = numList.get(row - 1).get(column - 1);
        // The watcher left by the previous cell is removed before setText. Otherwise filling this
        // cell would fire it and overwrite the previous cell's SelectedPropery with this cell's
        // number.
        if (viewHolder.etNum.getTag() instanceof TextWatcher)
        {
            viewHolder.etNum.removeTextChangedListener((TextWatcher) viewHolder.etNum.getTag());
        }
        // A null cell shows empty number and stock fields, so a recycled view does not display the
        // previous cell's values.
        if (selectedPropery != null)
        {
            viewHolder.etNum.setText(selectedPropery.Number);
            viewHolder.tvStock.setText(selectedPropery.Stock);
        }
        else
        {
            viewHolder.etNum.setText("");
            viewHolder.tvStock.setText("");
        }
        final TextWatcher watcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Empty text is not reported, so clearing a cell leaves the last non-empty Number
                // in place. The watcher captures this cell's row, column and object, writes the
                // zero-based position and the trimmed text into the object, and passes it to the
                // listener.
                if (!TextUtils.isEmpty(s) && selectedPropery != null)
                {
                    selectedPropery.Row = column-1;
                    selectedPropery.Column = row-1;
                    selectedPropery.Number = s.toString().trim();
                    mOnItemTextChangeListener.onItemTextChange(selectedPropery);
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        };
        // The watcher is kept in the tag so the next bind of this view can remove it. With no
        // listener set, no watcher is attached and edits are not recorded.
        if (mOnItemTextChangeListener != null)
        {
            viewHolder.etNum.addTextChangedListener(watcher);
            viewHolder.etNum.setTag(watcher);

        }

    }

    public void setProductPropery1(List<SaleGoodsItem.ValueEntity.ProperyListEntity> productPropery1)
    {
        this.productPropery1 = productPropery1;
    }

    public void setProductPropery2(List<SaleGoodsItem.ValueEntity.ProperyListEntity> productPropery2)
    {
        this.productPropery2 = productPropery2;
    }

    public void setNumList(List<List<SelectedPropery>> selectedPropery){
        this.numList = selectedPropery;
    }

    /**
     * Returns the same list passed to setNumList, so it reflects the numbers the watchers have
     * written.
     */
    public List<List<SelectedPropery>> getNumList(){
        return this.numList;
    }

    /**
     * Text for the top-left cell. It is read only when that cell is bound, so a change shows once
     * the cell is bound again.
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
