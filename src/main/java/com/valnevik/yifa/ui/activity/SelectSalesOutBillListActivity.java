/*
 * Loads a customer's sales-out bills for one warehouse, page by page, from the server's FetchList
 * endpoint and shows them in a ListView. The first response creates the adapter and a scroll
 * listener. Reaching the bottom while the list is idle requests the next page, and its entries are
 * appended to the same list. The requesting flag allows only one request at a time, and morePage
 * stops paging once a later page comes back empty or a request fails.
 */
package com.valnevik.yifa.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.RequestParams;
import com.valnevik.yifa.R;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.SelectSalesOutBillListEntity;
import com.valnevik.yifa.ui.adapter.SelectSalesOutBillListAdapter;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.view.TitleView;
import com.valnevik.yifa.vo.PageInfo;

public class SelectSalesOutBillListActivity extends BaseActivity {
    private int warehouseId;
    private int traderId;
    private String mainUrl;
    ListView lvContent;
    TitleView titleView;
    private PageInfo pageInfo;
    private SelectSalesOutBillListEntity orderList;
    private SelectSalesOutBillListAdapter orderListAdapter;
    /**
     * Set when a request is sent and cleared in onFinish, so a second page request cannot start
     * while one is in progress.
     */
    private boolean requesting;
    /**
     * Starts as true. It turns false on an empty later page or on any failure, and stays false for
     * the rest of this screen.
     */
    private boolean morePage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_sales_out_bill_list);
        pageInfo = new PageInfo();
        morePage = true;
        // Both ids default to 0 when the caller omits the extras.
        warehouseId = getIntent().getIntExtra("WarehouseId", 0);
        traderId = getIntent().getIntExtra("CustomerId", 0);
        initView();
    }

    private void initView() {
        titleView = (TitleView) findViewById(R.id.titleView);
        lvContent = (ListView) findViewById(R.id.lvContent);
        // The account flag chooses between the experience server URL and the normal base URL for
        // every request.
        if (DataSaver.getCurrentAccount()) {
            mainUrl = Constants.CUrl.EXPERIENCE_URL;
        } else {
            mainUrl = Constants.CUrl.BASE_URL;
        }
        titleView.setLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // These sort settings are sent unchanged with every page request.
        pageInfo.SortedColumn = "BillDate";
        pageInfo.SortOrder = 2;
        getListData(mainUrl);
    }

    public void getListData(String url) {
        if (!requesting) {
            requesting = true;
            RequestParams params = new RequestParams();
            params.put("DataTypeName", "SelectSalesOutBillList");
            // The page index advances before each request. onFailure and onError step it back, so
            // a failed request leaves the index where it was.
            pageInfo.PageIndex++;
            params.put("PageInfo", JSON.toJSONString(pageInfo));
            params.put("Body", "");
            // Sends the two ids as a bracketed pair; warehouse 3 and customer 7 give "[3,7]".
            params.put("Param", "[" + warehouseId + "," + traderId + "]");
            params.put("Token", AppInfoUtil.getToken());
            Requester.post(url + "/FetchList", params, SelectSalesOutBillListEntity.class, new RequestListener<SelectSalesOutBillListEntity>() {
                @Override
                public void onSuccess(SelectSalesOutBillListEntity entity) {
                    super.onSuccess(entity);
                    // A null orderList means this is the first response. It is kept even when it
                    // has an error or no rows. In those cases no adapter or scroll listener is set
                    // up, so no further pages are requested.
                    if (orderList == null) {
                        orderList = entity;
                        if (!orderList.HasError) {
                            if (orderList.Value == null || orderList.Value.size() == 0) {
                                ToastUtil.showToastShort(getString(R.string.toast_nothing_sale_order));
                            } else {
                                orderListAdapter = new SelectSalesOutBillListAdapter(mActivity, orderList);
                                lvContent.setAdapter(orderListAdapter);
                                lvContent.setOnScrollListener(new AbsListView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                                        switch (scrollState) {
                                            case 0:
                                                // State 0 is the idle scroll state. The list is at
                                                // the bottom when the last visible position is the
                                                // final row; with 20 rows, that is position 19.
                                                boolean isBottom = view.getLastVisiblePosition() == view.getCount() - 1;
                                                if (isBottom) {
                                                    if (!requesting) {
                                                        if (morePage) {
                                                            if (orderList != null) {
                                                                getListData(mainUrl);
                                                            }
                                                        }
                                                    }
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
                            }
                        } else {
                            ToastUtil.showToastShort(entity.Information == null ? getString(R.string.server_error) : entity.Information);
                        }
                    } else {
                        // For later pages, the new rows are appended to orderList.Value, which the
                        // adapter displays. A null or empty page turns paging off.
                        if (entity != null && entity.Value != null && entity.Value.size() > 0) {
                            orderList.Value.addAll(entity.Value);
                            orderListAdapter.notifyDataSetChanged();
                        } else {
                            morePage = false;
                        }
                    }
                }


                @Override
                public void onFinish(boolean isSuccess) {
                    super.onFinish(isSuccess);
                    // Clearing the flag lets the next scroll to the bottom start another request.
                    requesting = false;
                }

                @Override
                public void onFailure(int errorCode, String errorMsg, Throwable t) {
                    super.onFailure(errorCode, errorMsg, t);
                    ToastUtil.showToastShort(R.string.get_sale_out_bill_failed);
                    // Any failure turns paging off and undoes the index advance made before the
                    // request.
                    morePage = false;
                    pageInfo.PageIndex--;
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    super.onError(errorCode, errorMsg);
                    ToastUtil.showToastShort(R.string.the_web_is_deserted);
                    // A server-reported error is handled like a failure: paging stops and the page
                    // index is rolled back.
                    morePage = false;
                    pageInfo.PageIndex--;
                }
            });
        }
    }
}
