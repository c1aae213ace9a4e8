/*
 * Lets the user search stock records by keyword, optionally limited to one warehouse, and shows
 * the results in a paged list that loads more as the user scrolls. A search starts from the search
 * button or the Enter key. doSearch resets the paging state and bumps a search counter, then
 * getData posts a filter and page info to the FetchList endpoint. Responses from any earlier
 * search are dropped by comparing that counter. The first page creates the adapter and a scroll
 * listener, and each later page is appended to the same list. A barcode scanner can fill the
 * keyword field, and a wheel dialog picks the warehouse.
 */
package com.valnevik.yifa.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.RequestParams;
import com.wx.wheelview.widget.WheelView;
import com.valnevik.yifa.R;
import com.valnevik.yifa.listener.SimpleAnimationListener;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.InventoryListEntity;
import com.valnevik.yifa.net.custom.entity.RepositoryListEntity;
import com.valnevik.yifa.ui.adapter.InventoryAdapter;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.view.CustomEditItem;
import com.valnevik.yifa.view.TitleView;
import com.valnevik.yifa.view.WheelViewBottomDialog;
import com.valnevik.yifa.vo.PageInfo;

import java.util.ArrayList;
import java.util.List;

public class InventorySearchActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code used to match the scanner's result in onActivityResult.
     */
    private static final int REQUEST_BAR_CODE = 10;

    TitleView titleView;
    ListView lvContent;

    LinearLayout llSearchView;
    CustomEditItem ciKeywords;
    CustomEditItem ciRepository;
    TextView tvSearch;

    private String mainUrl;
    /**
     * True while a page request for the current search is in flight, so scroll events cannot start
     * a second overlapping request.
     */
    private boolean requesting;
    /**
     * Incremented by each new search. Every request captures its value so callbacks from an older
     * search can tell they are stale.
     */
    private int searchId;

    private List<RepositoryListEntity.ValueEntity> repositoryList = new ArrayList<>();
    /**
     * Stays 0 until a warehouse is confirmed in the dialog, and 0 makes doSearch run the summary
     * query across all warehouses.
     */
    private int selectedRepositoryId;

    /**
     * Holds the first page's entity, and later pages are appended to its Value list. Null means no
     * page of the current search has arrived yet.
     */
    private InventoryListEntity inventoryList;
    private InventoryAdapter inventoryAdapter;
    private PageInfo pageInfo = new PageInfo();
    /**
     * Cleared when a later page comes back empty or fails, which stops the scroll listener from
     * asking for more.
     */
    private boolean morePage = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory_search);

        // The account flag picks which server every request of this screen goes to.
        if (DataSaver.getCurrentAccount()) {
            mainUrl = Constants.CUrl.EXPERIENCE_URL;
        } else {
            mainUrl = Constants.CUrl.BASE_URL;
        }
        initView();
    }

    private void initView() {
        titleView = (TitleView) findViewById(R.id.titleView);
        lvContent = (ListView) findViewById(R.id.lvContent);

        llSearchView = (LinearLayout) findViewById(R.id.llSearchView);
        ciKeywords = (CustomEditItem) findViewById(R.id.ciKeywords);
        ciRepository = (CustomEditItem) findViewById(R.id.ciRepository);
        tvSearch = (TextView) findViewById(R.id.tvSearch);

        tvSearch.setOnClickListener(this);

        init();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean isSearchKey = true;
        // Action 1 is the key-up event. Only the release of Enter starts a search and is consumed
        // by returning true, while the key-down and all other keys pass to the normal dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && 1 == event.getAction()) {
            doSearch();
        } else {
            isSearchKey = super.dispatchKeyEvent(event);
        }
        return isSearchKey;
    }

    private void init() {
        // Results are sorted by product id on every page request, since the same PageInfo object
        // is serialised each time.
        pageInfo.SortedColumn = "ProductId";

        titleView.setLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        titleView.setRightIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, ScanQrcodeActivity.class);
                startActivityForResult(intent, REQUEST_BAR_CODE);
                // The search panel is shown and the keyword field focused so the scanned code
                // appears in place. The scan only fills the field and does not run a search.
                llSearchView.setVisibility(View.VISIBLE);
                ciKeywords.getEditText().requestFocus();
            }
        });

        titleView.setRightLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fading in only when the panel is hidden avoids replaying the animation on a
                // visible panel, and the panel is made visible only after the animation ends.
                if (llSearchView.getVisibility() != View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.fade_in);
                    animation.setAnimationListener(new SimpleAnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            llSearchView.setVisibility(View.VISIBLE);
                        }
                    });

                    llSearchView.startAnimation(animation);

                }
            }
        });

        // The saved warehouse list is copied and an extra entry is put at index 0 only when the
        // list is non-empty. With no saved warehouses the list stays empty and the picker below
        // never opens.
        if (DataSaver.getRepositoryList() != null
                && DataSaver.getRepositoryList().Value != null
                && DataSaver.getRepositoryList().Value.size() > 0) {
            repositoryList.addAll(DataSaver.getRepositoryList().Value);

            RepositoryListEntity.ValueEntity totalRepositoryEntity = new RepositoryListEntity.ValueEntity();
            totalRepositoryEntity.Name = "总仓";
            repositoryList.add(0, totalRepositoryEntity);
        }
        ciKeywords.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The field starts showing the first entry's name, which is the prepended entry whenever
        // the list has items.
        if (repositoryList != null && repositoryList.size() > 0) {
            ciRepository.getEditText().setText(repositoryList.get(0).Name);
        }

        ciRepository.setOnItemClickListener(new View.OnClickListener() {

            // Belongs to the one listener object, so it keeps the last wheel position between
            // dialog openings and starts at 0. OK reads the entry at this position, so confirming
            // without moving the wheel picks index 0.
            private int mPosition;

            @Override
            public void onClick(View view) {
                if (repositoryList != null && repositoryList.size() > 0) {
                    WheelViewBottomDialog wheelViewBottomDialog = new WheelViewBottomDialog(mActivity);
                    List<String> wheelData = new ArrayList<>();
                    for (RepositoryListEntity.ValueEntity valueEntity : repositoryList) {
                        wheelData.add(valueEntity.Name);
                    }
                    wheelViewBottomDialog.setWheelData(wheelData);
                    wheelViewBottomDialog.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
                        @Override
                        public void onItemSelected(int position, Object o) {
                            mPosition = position;
                        }
                    });

                    wheelViewBottomDialog.setOkBtnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            RepositoryListEntity.ValueEntity repository = repositoryList.get(mPosition);
                            ciRepository.getEditText().setText(repository.Name);
                            selectedRepositoryId = repository.Id;
                        }
                    });

                    wheelViewBottomDialog.setTitle(getString(R.string.wheel_dialog_title_name_select_warehouse));
                    wheelViewBottomDialog.show();
                }
            }
        });
    }

    private void doSearch() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        animation.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // INVISIBLE rather than GONE keeps the panel's space in the layout after it fades
                // out.
                llSearchView.setVisibility(View.INVISIBLE);
            }
        });
        llSearchView.startAnimation(animation);

        String keyword = ciKeywords.getEditText().getText().toString();

        // Set to -1 because getData increments before sending, so the first request asks for page
        // 0.
        pageInfo.PageIndex = -1;
        inventoryList = null;
        morePage = true;
        lvContent.setAdapter(null);
        // Bumping the counter and clearing requesting lets the new search start at once, even
        // while an older request is still pending. Its late callbacks are then ignored.
        searchId++;
        requesting = false;

        // A selected id of 0 means no specific warehouse, so the summary data type is queried
        // without a WarehouseId condition.
        getData(selectedRepositoryId == 0, keyword, mainUrl);

        hideInputMethod();
    }

    public void hideInputMethod() {
        if (getCurrentFocus() != null)
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_BAR_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                String barcode = data.getStringExtra("barcode");
                ciKeywords.getEditText().setText(barcode);
            }
        }
    }

    private void getData(final boolean totalFlag, final String keyword, String url) {
        // Only one request may be pending per search. Calls made while one is in flight are
        // dropped and are not queued.
        if (requesting)
            return;
        requesting = true;
        final int requestSearchId = searchId;

        // Quotes are doubled so the keyword stays a literal inside the filter
        String safeKeyword = keyword.replace("'", "''");

        RequestParams params = new RequestParams();
        if (totalFlag) {
            params.put("DataTypeName", "StockHistorySummaryInfoList");
            params.put("Body", "ProductName like '%" + safeKeyword + "%' or Mnemonic like '%"
                    + safeKeyword + "%' or ProductId in (select Productid from TB_ProductBarcode where Barcode= '" + safeKeyword + "')");
        } else {
            params.put("DataTypeName", "StockHistoryInfoList");
            // The OR alternatives are wrapped in parentheses so the WarehouseId condition applies
            // to all three. Without them, barcode and mnemonic matches from other warehouses would
            // get through.
            params.put("Body", "WarehouseId=" + selectedRepositoryId + " and (ProductName like '%"
                    + safeKeyword + "%' or Mnemonic like '%" + safeKeyword + "%'"
                    + " or ProductId in (select Productid from TB_ProductBarcode where Barcode= '" + safeKeyword + "'))");
        }
        // Example: after doSearch sets -1, the first call sends 0 and the next scroll sends 1. A
        // failure or error brings the index back down by one.
        pageInfo.PageIndex++;
        params.put("PageInfo", JSON.toJSONString(pageInfo));
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());

        Requester.post(url + "/FetchList", params, InventoryListEntity.class, new RequestListener<InventoryListEntity>() {
            @Override
            public void onFinish(boolean success) {
                super.onFinish(success);
                // A stale request finishing must not clear the flag, because it now belongs to the
                // newer search's request.
                if (requestSearchId == searchId)
                    requesting = false;
            }

            @Override
            public void onSuccess(InventoryListEntity entity) {
                super.onSuccess(entity);
                if (requestSearchId != searchId)
                    return;

                // The first page for this search becomes the list that the adapter is built over.
                // Only a non-empty, error-free first page installs the adapter and the scroll
                // listener, so later paging depends on it.
                if (inventoryList == null) {
                    inventoryList = entity;
                    if (!inventoryList.HasError) {
                        if (inventoryList.Value == null || inventoryList.Value.size() == 0) {
                            ToastUtil.showToastShort(getString(R.string.nothing_result));
                        } else {
                            inventoryAdapter = new InventoryAdapter(mContext, inventoryList);
                            lvContent.setAdapter(inventoryAdapter);
                            lvContent.setOnScrollListener(new AbsListView.OnScrollListener() {
                                @Override
                                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                                    switch (scrollState) {
                                        case SCROLL_STATE_IDLE:
                                            // 判断滚动到底部
                                            boolean scrollEnd = absListView.getLastVisiblePosition() == absListView.getCount() - 1;
                                            if (scrollEnd && !requesting && morePage && inventoryList != null) {
                                                getData(totalFlag, keyword, mainUrl);
                                            }
                                            break;
                                    }
                                }

                                @Override
                                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                }
                            });
                        }
                    } else {
                        ToastUtil.showToastShort(getString(R.string.network_exception));
                    }
                } else {
                    // Later pages are appended to the first page's list in place, so
                    // notifyDataSetChanged is enough to show them. An empty or error response ends
                    // the paging.
                    if (entity != null && !entity.HasError && entity.Value != null && entity.Value.size() > 0) {
                        inventoryList.Value.addAll(entity.Value);
                        inventoryAdapter.notifyDataSetChanged();
                    } else {
                        morePage = false;
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                if (requestSearchId != searchId)
                    return;
                // Paging stops, and the page index is rolled back so it again names the last page
                // that loaded.
                morePage = false;
                pageInfo.PageIndex--;
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                if (requestSearchId != searchId)
                    return;
                // Handled the same as onFailure: paging stops and the page index is decremented.
                morePage = false;
                pageInfo.PageIndex--;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the search button is registered with this listener, so it runs the same search as
        // the Enter key.
        switch (v.getId()) {
            case R.id.tvSearch:
                doSearch();
                break;
        }
    }
}
