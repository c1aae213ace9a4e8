/*
 * Shows a paged list of purchase entry records fetched from the server's FetchList endpoint, with
 * four tabs that switch the adapter's filter over rows already loaded. initView wires the title
 * bar and tabs and requests the first page; getListData sends one page per call, building the
 * adapter from the first reply and appending later pages when the user scrolls to the bottom. The
 * fields requesting, loadGeneration, pageInfo and morePage are shared by the scroll listener, the
 * request callbacks and onActivityResult. onActivityResult resets them after the filter or
 * customer screen returns RESULT_OK, and bumps loadGeneration so late replies from the previous
 * query are ignored.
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
import com.valnevik.yifa.net.custom.entity.InstorageListEntity;
import com.valnevik.yifa.ui.adapter.InstorageListAdapter;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.LogUtil;
import com.valnevik.yifa.util.StringUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.view.TitleView;
import com.valnevik.yifa.vo.PageInfo;

public class QueryInstorageActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Both codes restart the list from page zero on RESULT_OK; only the filter code reads new
     * dates and a keyword from the returned intent.
     */
    private static final int REQUEST_FILTER_DATE = 11;
    public static final int REQUEST_ORDER_REFRESH = 10;
    TitleView titleView;
    RelativeLayout rlTab1;
    RelativeLayout rlTab2;
    RelativeLayout rlTab3;
    RelativeLayout rlTab4;
    ListView lvContent;

    /**
     * Backing list taken from the first reply; later pages are appended to its Value, and null
     * marks that the next reply starts a new list.
     */
    private InstorageListEntity orderList;
    private InstorageListAdapter orderListAdapter;
    /**
     * Guards against overlapping page requests: a call made while it is true is dropped, not
     * queued.
     */
    private boolean requesting;
    /**
     * Captured by each request and incremented on every reset, so callbacks whose captured value
     * no longer matches leave the state alone.
     */
    private int loadGeneration;
    private PageInfo pageInfo = new PageInfo();
    /**
     * Becomes false on an empty page or a failed request, which stops scroll-triggered loading
     * until the next reset.
     */
    private boolean morePage = true;
    private String mainUrl;
    /**
     * Last filter returned by the filter screen, passed back to it so it opens pre-filled.
     */
    private int startTime;
    private int endTime;
    private String keyword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_instorage);
        // The account flag chooses which base URL all of this screen's requests post to.
        if (DataSaver.getCurrentAccount()) {
            mainUrl = Constants.CUrl.EXPERIENCE_URL;
        } else {
            mainUrl = Constants.CUrl.BASE_URL;
        }
        initView();
    }

    private void initView() {
        titleView = (TitleView) findViewById(R.id.titleView);
        rlTab1 = (RelativeLayout) findViewById(R.id.rlTab1);
        rlTab2 = (RelativeLayout) findViewById(R.id.rlTab2);
        rlTab3 = (RelativeLayout) findViewById(R.id.rlTab3);
        rlTab4 = (RelativeLayout) findViewById(R.id.rlTab4);
        rlTab1.setOnClickListener(this);
        rlTab2.setOnClickListener(this);
        rlTab3.setOnClickListener(this);
        rlTab4.setOnClickListener(this);
        lvContent = (ListView) findViewById(R.id.lvContent);


        titleView.setLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView.setRightIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The customer screen is opened with type 3, and a RESULT_OK from it reloads the
                // list without a filter.
                Intent intent = new Intent(mActivity, ChooseCustomerActivity.class);
                intent.putExtra("type", 3);
                startActivityForResult(intent, REQUEST_ORDER_REFRESH);
            }
        });
        titleView.setRightLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, FilterOrderActivity.class);
                intent.putExtra("startTime", startTime);
                intent.putExtra("endTime", endTime);
                intent.putExtra("keyword", keyword);
                startActivityForResult(intent, REQUEST_FILTER_DATE);
            }
        });
        // These sort settings travel with every page request inside the serialized PageInfo.
        pageInfo.SortedColumn = "BillDate";
        pageInfo.SortOrder = 2;

        setCheckedItem(0);
        getListData();
    }

    /**
     * Unfiltered load; note that the overload takes the URL before the keyword.
     */
    public void getListData() {
        getListData(0, 0, mainUrl, null);
    }

    public void getListData(final int startTime, final int endTime, final String url, final String keyword) {
        if (requesting) return;
        requesting = true;
        // The parameters shadow the fields of the same names, so the scroll listener built on the
        // first reply keeps paging with the filter of the call that started the query.
        final int generation = loadGeneration;
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "PurchaseEnterInfoList");
        // The index is incremented before serializing, so after a reset to -1 the first request
        // asks for page 0; failure callbacks step it back.
        pageInfo.PageIndex++;
        params.put("PageInfo", JSON.toJSONString(pageInfo));
        if (StringUtil.isEmpty(keyword)) params.put("Body", "");
        else {
            // quotes are doubled so the keyword stays inside the LIKE literals
            String escaped = keyword.replace("'", "''");
            // The keyword is matched as a substring in four columns joined with or; after quote
            // doubling, the keyword x'y appears as '%x''y%' in each clause.
            params.put("Body", "WarehouseName like '%" + escaped + "%' or" +
                    " EmployeeName like '%" + escaped + "%'" + " or Code like '%" + escaped + "%' or TraderName like '%" + escaped + "%'");
        }

        // A date range is sent only when both values are non-zero: startTime 5 and endTime 9 give
        // Param "[5,9]", while a single zero sends an empty Param.
        if (startTime != 0 && endTime != 0) {
            params.put("Param", "[" + startTime + "," + endTime + "]");
        } else {
            params.put("Param", "");
        }
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/FetchList", params, InstorageListEntity.class, new RequestListener<InstorageListEntity>() {
            @Override
            public void onSuccess(InstorageListEntity entity) {
                super.onSuccess(entity);
                // A reply from an earlier generation is dropped so it cannot mix into the new
                // list.
                if (generation != loadGeneration) return;
                // The first reply becomes the list even if HasError is set. The adapter and scroll
                // listener are attached only for a clean reply, so after an error reply no page
                // loads by scrolling.
                if (orderList == null) {
                    orderList = entity;
                    if (!orderList.HasError) {
                        orderListAdapter = new InstorageListAdapter(mActivity, orderList);
                        lvContent.setAdapter(orderListAdapter);
                        lvContent.setOnScrollListener(new AbsListView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                                switch (scrollState) {
                                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                                        // At the bottom, the last visible position equals count
                                        // minus one; with 15 rows that is position 14.
                                        boolean isBottom = absListView.getLastVisiblePosition()
                                                == absListView.getCount() - 1;
                                        if (isBottom) {
                                            if (!requesting && morePage && orderList != null) {
                                                getListData(startTime, endTime, mainUrl, keyword);
                                            }
                                        }
                                        break;
                                }
                            }

                            @Override
                            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                            }
                        });
                    } else {
                        ToastUtil.showToastShort(getString(R.string.network_exception));
                    }
                } else {
                    // An appended page is refiltered by the adapter so the selected tab also
                    // applies to the new rows; a null or empty page ends paging.
                    if (entity != null && entity.Value.size() > 0) {
                        orderList.Value.addAll(entity.Value);
                        orderListAdapter.filterData();
                        orderListAdapter.notifyDataSetChanged();
                    } else {
                        morePage = false;
                    }
                }
            }

            @Override
            public void onFinish(boolean isOk) {
                super.onFinish(isOk);
                // A stale request must not clear the flag, because a newer request may already
                // hold it after a reset.
                if (generation == loadGeneration) requesting = false;
            }

            @Override
            public void onFailure(int statusCode, String errorMessage, Throwable error) {
                super.onFailure(statusCode, errorMessage, error);
                if (generation != loadGeneration) return;
                // The page index is restored so the same page would be asked for again, but paging
                // stays off until the next reset.
                morePage = false;
                pageInfo.PageIndex--;
            }

            @Override
            public void onError(int errorId, String errorMessage) {
                super.onError(errorId, errorMessage);
                if (generation != loadGeneration) return;
                morePage = false;
                pageInfo.PageIndex--;
            }
        });
    }

    /**
     * Clears all four tabs, then selects the one at position 0 to 3; any other value leaves none
     * selected.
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
        }
    }

    private void onTab1Click() {
        setCheckedItem(0);
        // Before the first clean reply the adapter is null, and the click only moves the
        // highlight.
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
            if (requestCode == REQUEST_ORDER_REFRESH) {
                // Bumping the generation and clearing requesting must happen before getListData,
                // or the guard would drop the new call and old replies could still apply.
                loadGeneration++;
                requesting = false;
                orderList = null;
                pageInfo.PageIndex = -1;
                morePage = true;
                setCheckedItem(0);
                // The reload ignores the stored filter fields, which keep their values for the
                // next visit to the filter screen.
                getListData();
            } else if (requestCode == REQUEST_FILTER_DATE) {
                loadGeneration++;
                requesting = false;
                orderList = null;
                pageInfo.PageIndex = -1;
                morePage = true;
                setCheckedItem(0);
                startTime = data.getIntExtra("startTime", 0);
                endTime = data.getIntExtra("endTime", 0);
                keyword = data.getStringExtra("keyword");
                // A missing keyword becomes empty, which getListData treats as no text filter.
                if (keyword == null) keyword = "";
                getListData(startTime, endTime, mainUrl, keyword);
                LogUtil.e("startTime：", String.valueOf(startTime));
                LogUtil.e("startTime：", String.valueOf(endTime));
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
        }
    }
}
