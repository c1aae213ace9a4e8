/*
 * Lists inventory summaries page by page with endless scrolling. initView picks the server URL,
 * sorts by ProductId and requests the first page. Each getData call advances PageIndex and posts a
 * StockHistorySummaryInfoList FetchList request. The first successful entity becomes the adapter's
 * backing list and installs a scroll listener, and later pages are appended to it when the list
 * comes to rest at its last row. The requesting flag blocks overlapping requests, and morePage
 * stops paging after an empty page or a failure.
 */
package com.valnevik.yifa.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.RequestParams;
import com.valnevik.yifa.R;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.InventoryListEntity;
import com.valnevik.yifa.ui.adapter.InventoryAdapter;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.view.TitleView;
import com.valnevik.yifa.vo.PageInfo;

public class InventoryQueryActivity extends BaseActivity {
    TitleView titleView;
    ListView lvContent;

    private InventoryAdapter inventoryAdapter;
    /**
     * Holds the first response. Later pages are added to its Value list, so it is the adapter's
     * data for the whole session.
     */
    private InventoryListEntity inventoryList;
    /**
     * Serialized to JSON with every request. PageIndex is advanced before each send and stepped
     * back when a request fails.
     */
    private PageInfo pageInfo = new PageInfo();
    private String mainUrl;
    /**
     * True from the moment a request is posted until onFinish; getData and the scroll listener
     * both refuse to start a page while it is set.
     */
    private boolean requesting;
    /**
     * Cleared by an empty page, a failure or an error, and never set back to true in this class,
     * so paging ends for the rest of the activity's life.
     */
    private boolean morePage = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory_query);

        initView();
    }

    private void initView() {
        if (DataSaver.getCurrentAccount()) {
            mainUrl = Constants.CUrl.EXPERIENCE_URL;
        } else {
            mainUrl = Constants.CUrl.BASE_URL;
        }

        titleView = (TitleView) findViewById(R.id.titleView);
        lvContent = (ListView) findViewById(R.id.lvContent);

        titleView.setLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView.setRightIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mActivity, InventorySearchActivity.class);
                startActivity(intent);
            }
        });

        // Set before the first getData so that every serialized PageInfo sorts by ProductId.
        pageInfo.SortedColumn = "ProductId";
        getData(mainUrl);
    }

    private void getData(String url) {
        // A call made while a request is in flight does nothing, so fast scrolling cannot send the
        // same page twice.
        if (!requesting) {
            requesting = true;

            RequestParams params = new RequestParams();

            params.put("DataTypeName", "StockHistorySummaryInfoList");

            // The index is incremented before serializing, so each call asks for the next page; if
            // it starts at 0, the first request sends 1.
            pageInfo.PageIndex = pageInfo.PageIndex + 1;
            params.put("PageInfo", JSON.toJSONString(pageInfo));

            params.put("Body", "");
            params.put("Param", "");
            params.put("Token", AppInfoUtil.getToken());

            Requester.post(url + "/FetchList", params, InventoryListEntity.class,
                    new RequestListener<InventoryListEntity>() {
                        @Override
                        public void onSuccess(InventoryListEntity entity) {
                            super.onSuccess(entity);
                            // inventoryList is null only until the first response arrives, so this
                            // branch handles page one and the else branch handles every later
                            // page.
                            if (inventoryList == null) {
                                inventoryList = entity;
                                // The adapter and the scroll listener are installed only when page
                                // one has no error; otherwise only a toast appears and the list
                                // stays empty.
                                if (!inventoryList.HasError) {
                                    inventoryAdapter = new InventoryAdapter(mContext, inventoryList);
                                    lvContent.setAdapter(inventoryAdapter);

                                    lvContent.setOnScrollListener(new AbsListView.OnScrollListener() {
                                        @Override
                                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                                            switch (scrollState) {
                                                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                                                    break;
                                                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:

                                                    break;
                                                //SCROLL_STATE_IDLE 空闲状态
                                                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                                                    // The bottom is reached when the last visible
                                                    // position equals count minus one, for example
                                                    // position 19 of 20 rows.
                                                    boolean isBottom = view.getLastVisiblePosition() == (view.getCount() - 1);
                                                    if (isBottom && !requesting && morePage && inventoryList != null) {
                                                        getData(mainUrl);
                                                    }
                                                    break;
                                            }
                                        }

                                        @Override
                                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                                        }
                                    });
                                } else {
                                    ToastUtil.showToastShort(getString(R.string.network_exception));
                                }
                            } else {
                                // A non-empty page is appended and the adapter refreshed; an empty
                                // one clears morePage so scrolling requests no more.
                                if (entity != null && entity.Value.size() > 0) {
                                    inventoryList.Value.addAll(entity.Value);
                                    inventoryAdapter.notifyDataSetChanged();
                                } else {
                                    morePage = false;
                                }

                            }
                        }

                        @Override
                        public void onFinish(boolean success) {
                            super.onFinish(success);
                            // requesting is reset only here, so every further page depends on
                            // RequestListener calling onFinish after each request.
                            requesting = false;
                        }

                        @Override
                        public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                            super.onFailure(errorCode, errorMsg, throwable);
                            // Stops further paging and undoes the increment made in getData, so
                            // after a failed page 3 PageIndex is 2 again.
                            morePage = false;
                            pageInfo.PageIndex = pageInfo.PageIndex - 1;
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            super.onError(errorCode, errorMsg);
                            // An error is handled like a failure: paging stops and the page index
                            // is stepped back.
                            morePage = false;
                            pageInfo.PageIndex = pageInfo.PageIndex - 1;
                        }
                    });
        }

    }
}
