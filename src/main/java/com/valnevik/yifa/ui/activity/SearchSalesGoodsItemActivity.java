/*
 * Shows the current goods item list from DataSaver in one RecyclerView and lets the user filter it
 * by keyword into a second RecyclerView. A local broadcast for the create-order action reloads the
 * shared list and tells the main adapter what kind of change happened, so the list keeps up with
 * edits made on other screens. Tapping a row in either list opens ChooseGoodsActivity with the
 * trader id and a goods item index. The left title icon opens ScanActivity with the same trader
 * id. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.valnevik.yifa.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnevik.yifa.R;
import com.valnevik.yifa.listener.SimpleTextWatcher;
import com.valnevik.yifa.net.custom.entity.SaleGoodsItem;
import com.valnevik.yifa.ui.adapter.SaleGoodsItemRecycleViewAdapter;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.view.CustomDecoration;
import com.valnevik.yifa.view.TitleView;

import java.util.ArrayList;
import java.util.List;

public class SearchSalesGoodsItemActivity extends BaseActivity {

    /**
     * The list object DataSaver returns. It is reloaded on each broadcast and serves as the main
     * adapter's items, the source for searching and the list used for index lookups.
     */
    private List<SaleGoodsItem.ValueEntity> itemList;
    /**
     * Holds the matches of the last search. The search adapter is bound to this same instance, so
     * it is cleared and refilled in place rather than replaced, and a notifyDataSetChanged call is
     * enough to redraw it.
     */
    private List<SaleGoodsItem.ValueEntity> searchedItemList = new ArrayList<>();
    private int traderId;
    private AutoSaveBroadcastReceiver mReceiver;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * True while the search box is open. It makes the collapsed card's click act only once, and
     * the clear icon resets it.
     */
    private boolean isShowing;
    TitleView mTitleView;
    RecyclerView mRecyclerView;
    RecyclerView recycleViewSearch;
    ImageView mSearchTextClear;
    EditText etSearch;
    RelativeLayout searchViewInit;
    RelativeLayout searchView;

    SaleGoodsItemRecycleViewAdapter mSaleGoodsItemRecycleViewAdapter;
    SaleGoodsItemRecycleViewAdapter mSearchSaleGoodsItemRecycleViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_sales_goods_item);

        itemList = DataSaver.getCurrentGoodsItemList();
        // Defaults to 0 when the caller sends no "tradeId" extra. It is passed on unchanged to
        // ScanActivity and ChooseGoodsActivity.
        traderId = getIntent().getIntExtra("tradeId", 0);
        // Registered here and unregistered in onDestroy, so the receiver stays active for the
        // activity's whole lifetime.
        registerAutoSaveReceiver();
        initView();
    }

    private void registerAutoSaveReceiver() {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mReceiver = new AutoSaveBroadcastReceiver();
        // Only this action is handled. Senders supply "operationItemType" and
        // "operationItemPosition" extras, and each defaults to -1 when absent.
        IntentFilter intentFilter = new IntentFilter("com.valnevik.yifa.BROADCAST_ACTION_CREATEORDER");
        mLocalBroadcastManager.registerReceiver(mReceiver, intentFilter);
    }

    private class AutoSaveBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloaded before refreshing because the sender may have changed DataSaver's list;
            // refreshList hands this reference to the adapter.
            itemList = DataSaver.getCurrentGoodsItemList();
            // A missing type gives -1, which falls to the default branch in refreshList and
            // triggers a full refresh.
            int operationItemType = intent.getIntExtra("operationItemType", -1);
            int operationItemPosition = intent.getIntExtra("operationItemPosition", -1);
            refreshList(operationItemType, operationItemPosition);
        }
    }

    /**
     * Gives the reloaded list to the main adapter and then picks the narrowest notify call: type 0
     * means inserted at the last position, 1 means changed at the position, 2 means removed at the
     * position, and 3 or any other value means a full refresh. For example, type 2 with position 4
     * calls notifyItemRemoved(4).
     */
    private void refreshList(int operationType, int operationItemPosition) {
        try {
            mSaleGoodsItemRecycleViewAdapter.setItems(itemList);
            switch (operationType) {
                case 0: {
                    //增加一个元素
                    mSaleGoodsItemRecycleViewAdapter.notifyItemInserted(mSaleGoodsItemRecycleViewAdapter.getItemCount() - 1);
                    break;
                }
                case 1: {
                    //更新一个元素
                    mSaleGoodsItemRecycleViewAdapter.notifyItemChanged(operationItemPosition);
                    break;
                }
                case 2: {
                    //删除一个元素
                    mSaleGoodsItemRecycleViewAdapter.notifyItemRemoved(operationItemPosition);
                    break;
                }
                case 3: {
                    //全部刷新
                    mSaleGoodsItemRecycleViewAdapter.notifyDataSetChanged();
                    break;
                }
                default: {
                    mSaleGoodsItemRecycleViewAdapter.notifyDataSetChanged();
                    break;
                }
            }
            // The search results are not filtered again here. When the result list has entries,
            // its adapter only redraws the existing matches.
            if (!this.searchedItemList.isEmpty()) {
                mSearchSaleGoodsItemRecycleViewAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            // Any exception from the targeted notify calls falls back to a full refresh of the
            // main list.
            mSaleGoodsItemRecycleViewAdapter.notifyDataSetChanged();
        }
    }

    private void initView() {
        mTitleView = (TitleView) findViewById(R.id.titleView);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycleView);
        recycleViewSearch = (RecyclerView) findViewById(R.id.recycleViewSearch);
        mSearchTextClear = (ImageView) findViewById(R.id.search_text_clear);
        etSearch = (EditText) findViewById(R.id.etSearch);
        searchViewInit = (RelativeLayout) findViewById(R.id.search_view_card_init);
        searchView = (RelativeLayout) findViewById(R.id.search_view_card);

        // Tapping the collapsed search card swaps it for the real search box, focuses the EditText
        // and shows the keyboard.
        searchViewInit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isShowing) {
                    searchView.setVisibility(View.VISIBLE);//显示搜索框
                    etSearch.requestFocus();//获取搜索框焦点
                    showInputMethod(etSearch);//显示输入法方法
                    searchViewInit.setVisibility(View.GONE);//隐藏父级布局
                    isShowing = true;
                }
            }
        });

        // Hides the keyboard before finishing so it does not stay open over the previous screen.
        mTitleView.setRightIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInputMethod();
                finish();
            }
        });

        mTitleView.setLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //跳转到扫描
                Intent intent = new Intent(SearchSalesGoodsItemActivity.this, ScanActivity.class);
                intent.putExtra("tradeId", traderId);
                startActivity(intent);
            }
        });

        etSearch.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Emptying the text shows the main list again and hides the clear icon. Any
                // non-empty text shows the icon.
                if (TextUtils.isEmpty(s)) {
                    mRecyclerView.setVisibility(View.VISIBLE);
                    mSearchTextClear.setVisibility(View.GONE);
                } else {
                    mSearchTextClear.setVisibility(View.VISIBLE);
                }
            }
        });

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search runs only on the keyboard's Search or Go action, not on each
                // keystroke. Returning true consumes that action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_GO) {
                    // The keyword is trimmed. An empty keyword matches every item whose name and
                    // mnemonic are non-null, because contains("") is true.
                    String keyWord = etSearch.getText().toString().trim();
                    doSearch(keyWord);
                    return true;
                }
                return false;
            }
        });

        mSearchTextClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the box to its collapsed state. setText("") also fires afterTextChanged,
                // which shows the main list and hides this icon.
                etSearch.setText("");//清空搜索编辑内容
                etSearch.clearFocus();//失去焦点
                searchView.setVisibility(View.GONE);//隐藏搜索框
                searchViewInit.setVisibility(View.VISIBLE);//显示父级布局内容
                mRecyclerView.setVisibility(View.VISIBLE);//显示主容器内容
                isShowing = false;
            }
        });

        initRecycleView();
    }

    private void initRecycleView() {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.addItemDecoration(new CustomDecoration(this, 1, R.drawable.divider_love, 0));
        mSaleGoodsItemRecycleViewAdapter = new SaleGoodsItemRecycleViewAdapter(this);
        mSaleGoodsItemRecycleViewAdapter.setItems(itemList);
        mRecyclerView.setAdapter(mSaleGoodsItemRecycleViewAdapter);

        mSaleGoodsItemRecycleViewAdapter.setOnItemClickListener(new SaleGoodsItemRecycleViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                //跳转到商品界面
                Intent intent = new Intent(mActivity, ChooseGoodsActivity.class);
                intent.putExtra("tradeId", traderId);
                // If the clicked position is past the end of itemList, it is clamped to the last
                // index. For example, position 5 with 5 items sends 4.
                if (position < itemList.size()) {
                    intent.putExtra("goodsItem", position);
                } else {
                    intent.putExtra("goodsItem", itemList.size() - 1);
                }
                startActivity(intent);
            }
        });

        recycleViewSearch.setLayoutManager(new LinearLayoutManager(this));
        recycleViewSearch.addItemDecoration(new CustomDecoration(this, 1, R.drawable.divider_love, 0));
        mSearchSaleGoodsItemRecycleViewAdapter = new SaleGoodsItemRecycleViewAdapter(this);
        // Bound to searchedItemList itself, so the in-place changes made by searchSaleGoodsItem
        // appear after a notify call.
        mSearchSaleGoodsItemRecycleViewAdapter.setItems(searchedItemList);
        recycleViewSearch.setAdapter(mSearchSaleGoodsItemRecycleViewAdapter);

        mSearchSaleGoodsItemRecycleViewAdapter.setOnItemClickListener(new SaleGoodsItemRecycleViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                //跳转到商品界面
                Intent intent = new Intent(mActivity, ChooseGoodsActivity.class);
                intent.putExtra("tradeId", traderId);
                if (position < searchedItemList.size()) {
                    // Converts a search-result position into the item's position in itemList using
                    // indexOf. indexOf matches by equals and returns -1 when the entry is no
                    // longer in a reloaded list.
                    intent.putExtra("goodsItem", itemList.indexOf(searchedItemList.get(position)));
                } else {
                    intent.putExtra("goodsItem", searchedItemList.size() - 1);
                }
                startActivity(intent);
            }
        });
    }

    //隐藏输入法
    public void hideInputMethod() {
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    //根据关键字搜索
    private void doSearch(String keyWord) {
        // Hides the main list and shows the results list first, then filters, redraws the results
        // adapter and shows a toast when nothing matched.
        mRecyclerView.setVisibility(View.GONE);
        recycleViewSearch.setVisibility(View.VISIBLE);
        searchSaleGoodsItem(keyWord);
        mSearchSaleGoodsItemRecycleViewAdapter.notifyDataSetChanged();
        if (this.searchedItemList.isEmpty()) {
            ToastUtil.showToastShort(getString(R.string.no_corresponding_goods_found));
        }
        hideInputMethod();
    }

    /**
     * Clears the previous results and scans itemList in order. It keeps items whose name or
     * mnemonic contains the keyword, or whose non-empty barcode equals it exactly. For example,
     * keyword "12" matches the name "A12" by substring, but does not match the barcode "123". A
     * null or empty itemList gives empty results.
     */
    private void searchSaleGoodsItem(String keyWord) {
        searchedItemList.clear();
        if (itemList != null && itemList.size() > 0) {
            for (SaleGoodsItem.ValueEntity item : itemList) {
                // The barcode is compared only when it is non-empty. The name and mnemonic are
                // always read, so they must not be null.
                if (!TextUtils.isEmpty(item.PrimaryBarcode)) {
                    if (item.ProductName.contains(keyWord) || item.ProductMenmonic.contains(keyWord) || item.PrimaryBarcode.equals(keyWord)) {
                        searchedItemList.add(item);
                    }
                } else {
                    if (item.ProductName.contains(keyWord) || item.ProductMenmonic.contains(keyWord)) {
                        searchedItemList.add(item);
                    }
                }
            }
        }
    }


    private void showInputMethod(EditText editText) {
        Context context = editText.getContext();
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(editText, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered in onCreate so that no broadcast reaches this finished
        // activity.
        mLocalBroadcastManager.unregisterReceiver(mReceiver);
    }
}
