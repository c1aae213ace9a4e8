/*
 * Shows a paged list of sales orders fetched from the server's FetchList endpoint, and loads the
 * next page when the list comes to rest on its last row. getListData builds each request from the
 * shared pageInfo and the given filters. The first reply installs the adapter and a scroll
 * listener, and later replies are appended. requesting drops new loads while one is in flight.
 * requestGeneration is raised on each restart in onActivityResult so replies to older requests are
 * ignored. Four tabs switch the adapter's filter index without fetching anything.
 */
package com.valnevik.yifa.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.RequestParams;
import com.valnevik.yifa.R;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.SaleOrderListEntity;
import com.valnevik.yifa.ui.adapter.OrderListAdapter;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.StringUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.view.TitleView;
import com.valnevik.yifa.vo.PageInfo;

public class QueryOrderActivity extends BaseActivity implements View.OnClickListener {

    /**
     * REQUEST_FILTER_DATE marks results from the filter screen; an OK result for
     * REQUEST_ORDER_DETAIL also restarts the list.
     */
    private static final int REQUEST_FILTER_DATE = 0xb;
    public static final int REQUEST_ORDER_DETAIL = 0xa;

    private OrderListAdapter orderListAdapter;
    private SaleOrderListEntity orderList;
    /**
     * Serialized whole into every request; PageIndex is raised before each send, lowered on
     * failure or error and set to -1 on a restart.
     */
    private PageInfo pageInfo = new PageInfo();
    /**
     * Set to false by an empty page or a failed request, after which scrolling loads nothing more
     * until a restart.
     */
    private boolean morePage = true;
    /**
     * Calls to getListData made while this is set are dropped; onFinish of the current request,
     * or a reset in onActivityResult, clears it.
     */
    private boolean requesting = false;
    /**
     * Raised on each reset so replies to requests sent before it are ignored.
     */
    private int requestGeneration = 0;
    /**
     * Filters last returned by the filter screen, sent back to it when it opens; 0 in either time
     * field means no date range.
     */
    private int startTime;
    private int endTime;
    private String keyword;

    ListView lvContent;
    TitleView titleView;
    RelativeLayout rlTab1;
    RelativeLayout rlTab2;
    RelativeLayout rlTab3;
    RelativeLayout rlTab4;
    private String mainUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_order);

        //初始化界面
        initView();

    }

    private void initView() {
        titleView = findViewById(R.id.titleView);
        rlTab1 = findViewById(R.id.rlTab1);
        rlTab2 = findViewById(R.id.rlTab2);
        rlTab3 = findViewById(R.id.rlTab3);
        rlTab4 = findViewById(R.id.rlTab4);

        rlTab1.setOnClickListener(this);
        rlTab2.setOnClickListener(this);
        rlTab3.setOnClickListener(this);
        rlTab4.setOnClickListener(this);

        lvContent = findViewById(R.id.lvContent);
        // mainUrl is set before the first getListData call at the end of this method, which sends
        // to it.
        if (DataSaver.getCurrentAccount()) {
            mainUrl = Constants.CUrl.EXPERIENCE_URL;
        } else {
            mainUrl = Constants.CUrl.BASE_URL;
        }

        //标题栏设置
        titleView.setLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView.setRightTextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the filter screen with the current filters; its OK result restarts the
                // list in onActivityResult.
                Intent intent = new Intent(mActivity, FilterOrderActivity.class);
                intent.putExtra("startTime", startTime);
                intent.putExtra("endTime", endTime);
                intent.putExtra("keyword", keyword);
                startActivityForResult(intent, REQUEST_FILTER_DATE);
            }
        });

        //排序设置
        pageInfo.SortedColumn = "BillDate";
        // Set once, before the first request, so every page asks for the same sort.
        pageInfo.SortOrder = 2;

        //默认选中第一个标签
        setCheckedItem(0);
        // First page with no date range and no keyword; note the argument order puts keyword
        // before url.
        getListData(0, 0, null, mainUrl);

    }


    /**
     * Sends one page request unless another is in flight, in which case the call is dropped. The
     * given start time, end time and keyword are captured by the scroll listener made on the first
     * reply, so all later pages reuse them, always from mainUrl.
     */
    public void getListData(final int startTime, final int endTime, String keyword, final String url) {
        if (!requesting) {
            requesting = true;
            // Callbacks compare this with the current generation and do nothing once a restart has
            // raised it.
            final int generation = requestGeneration;

            RequestParams params = new RequestParams();

            params.put("DataTypeName", "SalesOutBillInfoList");

            // From -1 after a restart this becomes 0 for the first page, then 1, 2 and so on.
            pageInfo.PageIndex++;//当前页数：从零开始计数
            params.put("PageInfo", JSON.toJSONString(pageInfo));//分页信息对象

            if (StringUtil.isEmpty(keyword)) {
                // With no keyword an empty filter is sent.
                params.put("Body", "");//筛选表达式
            } else {
                // 单引号转义，防止破坏筛选表达式
                String escapedKeyword = keyword.replace("'", "''");
                // Quotes in the keyword are doubled, so ab'c is matched as ab''c inside each
                // quoted literal. The keyword is tried against four columns joined by OR.
                params.put("Body", "TraderName LIKE '%" + escapedKeyword + "%' OR Mnemonic LIKE '%" + escapedKeyword + "%' OR Code like '%" + escapedKeyword + "%' OR ContactName LIKE '%" + escapedKeyword + "%'");//筛选表达式
            }

            // Both ends must be non-zero; 100 and 200 give "[100,200]", otherwise Param is empty.
            if (!(startTime == 0 || endTime == 0)) {
                params.put("Param", "[" + startTime + "," + endTime + "]");
            } else {
                params.put("Param", "");
            }
            params.put("Token", AppInfoUtil.getToken());

            Requester.post(url + "/FetchList",
                    params,
                    SaleOrderListEntity.class,
                    new RequestListener<SaleOrderListEntity>() {

                        @Override
                        public void onSuccess(final SaleOrderListEntity entity) {
                            super.onSuccess(entity);
                            // Replies to requests sent before the last restart are dropped.
                            if (generation != requestGeneration) {
                                return;
                            }
                            // orderList is null only for the first reply after creation or a
                            // restart, so later pages go to the else branch.
                            if (orderList == null) {//第一页只处理一次
                                orderList = entity;
                                // Only an error-free first page gets an adapter and scroll
                                // listener; otherwise a toast is shown and scrolling fetches
                                // nothing more.
                                if (!orderList.HasError) {
                                    orderListAdapter = new OrderListAdapter(mActivity, orderList);
                                    lvContent.setAdapter(orderListAdapter);

                                    lvContent.setOnScrollListener(new AbsListView.OnScrollListener() {

                                        /**
                                         * 滚动状态改变时调用
                                         */
                                        @Override
                                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                                            switch (scrollState) {
                                                // 当不滚动时
                                                case SCROLL_STATE_IDLE:
                                                    // 判断是否滚动到底部
                                                    boolean scrollEnd = false;
                                                    // With 20 rows the list is at the bottom when the
                                                    // last visible position is 19.
                                                    if (view.getLastVisiblePosition() == view.getCount() - 1) {
                                                        scrollEnd = true;
                                                    }
                                                    if (scrollEnd && !requesting && morePage && orderList != null) {
                                                        // Uses the parameters of the call that loaded page
                                                        // one, so later pages keep its filters.
                                                        getListData(startTime, endTime, keyword, mainUrl);
                                                    }
                                                    break;
                                                default:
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
                                // New rows are added to the shared list, then the adapter
                                // reapplies its filter and redraws.
                                if (entity != null && entity.Value.size() > 0) {
                                    orderList.Value.addAll(entity.Value);
                                    orderListAdapter.filterData();
                                    orderListAdapter.notifyDataSetChanged();
                                } else {
                                    // An empty page ends paging for this list.
                                    morePage = false;
                                }
                            }
                        }

                        @Override
                        public void onFinish(boolean isSuccess) {
                            super.onFinish(isSuccess);
                            // Only the current generation clears the flag; an older request
                            // finishing after a restart must not clear the flag of the newer
                            // request.
                            if (generation == requestGeneration) {
                                requesting = false;
                            }
                        }

                        @Override
                        public void onFailure(int errorNo, String strMsg, Throwable t) {
                            super.onFailure(errorNo, strMsg, t);
                            if (generation != requestGeneration) {
                                return;
                            }
                            // Stepping the page back means a later request asks for the same page,
                            // while morePage stops scroll loads until a restart.
                            morePage = false;
                            pageInfo.PageIndex--;//没有请求到数据，则翻回上页
                        }

                        @Override
                        public void onError(int errorType, String msg) {
                            super.onError(errorType, msg);
                            if (generation != requestGeneration) {
                                return;
                            }
                            morePage = false;
                            pageInfo.PageIndex--;//没有请求到数据，则翻回上页
                        }
                    });
        }
    }

    /**
     * All four tabs are cleared first; a position outside 0 to 3 leaves none selected.
     */
    public void setCheckedItem(int position) {
        rlTab1.setSelected(false);
        rlTab2.setSelected(false);
        rlTab3.setSelected(false);
        rlTab4.setSelected(false);
        switch (position) {
            case 0:
                rlTab1.setSelected(true);
                break;
            case 1:
                rlTab2.setSelected(true);
                break;
            case 2:
                rlTab3.setSelected(true);
                break;
            case 3:
                rlTab4.setSelected(true);
                break;
            default:
                break;
        }
    }

    /**
     * Without an adapter yet, only the tab selection changes.
     */
    private void onTab1Click() {
        setCheckedItem(0);
        if (orderListAdapter != null) {
            orderListAdapter.setFilterIndex(0);
        }
    }

    private void onTab2Click() {
        setCheckedItem(1);
        if (orderListAdapter != null) {
            orderListAdapter.setFilterIndex(1);
        }
    }

    private void onTab3Click() {
        setCheckedItem(2);
        if (orderListAdapter != null) {
            orderListAdapter.setFilterIndex(2);
        }
    }

    private void onTab4Click() {
        setCheckedItem(3);
        if (orderListAdapter != null) {
            orderListAdapter.setFilterIndex(3);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Both codes share the same reset; the generation is raised before requesting is
            // cleared so the new request can't be cleared by the old one's onFinish.
            if (requestCode == REQUEST_ORDER_DETAIL || requestCode == REQUEST_FILTER_DATE) {
                orderList = null;
                // -1 so the next increment requests page 0.
                pageInfo.PageIndex = -1;
                morePage = true;
                requestGeneration++;
                requesting = false;
                if (requestCode == REQUEST_FILTER_DATE) {
                    setCheckedItem(0);
                    // Missing extras give 0, which means no date range, and a null keyword is
                    // stored as empty.
                    startTime = data.getIntExtra("startTime", 0);
                    endTime = data.getIntExtra("endTime", 0);
                    keyword = data.getStringExtra("keyword");
                    if (keyword == null) {
                        keyword = "";
                    }
                    getListData(startTime, endTime, keyword, mainUrl);
                } else {
                    setCheckedItem(0);
                    // The detail result reloads without filters, though the stored filter fields
                    // keep their values.
                    getListData(0, 0, null, mainUrl);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rlTab1:
                onTab1Click();
                break;
            case R.id.rlTab2:
                onTab2Click();
                break;
            case R.id.rlTab3:
                onTab3Click();
                break;
            case R.id.rlTab4:
                onTab4Click();
                break;
            default:
                break;
        }
    }
}
