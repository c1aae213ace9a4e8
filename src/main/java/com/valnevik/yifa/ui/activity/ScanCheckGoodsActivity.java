/*
 * Lets the user collect several sales-out bills by typing or scanning a number or code, checks
 * each one against the server reply and against the first bill kept, and passes them on together
 * for dispatch. onCreate picks the base URL from the stored account type, then initView binds the
 * views and init wires the listeners. A search submit calls getOrderData, whose success callback
 * appends to the shared lists mSaleOrderList and mSaleGoodsItemList and refreshes the adapter and
 * totals. The check button merges every kept item onto the first bill, starts the dispatch screen
 * and empties both lists.
 */
package com.valnevik.yifa.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.valnevik.yifa.R;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.loadview.LoadingDialog;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.CreateOrderEntity;
import com.valnevik.yifa.net.custom.entity.SaleGoodsItem;
import com.valnevik.yifa.ui.adapter.ScanCheckAdapter;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.LogUtil;
import com.valnevik.yifa.util.NumberUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.view.CzechYuanDialog;
import com.valnevik.yifa.view.SearchView;
import com.valnevik.yifa.view.TitleView;

import java.util.ArrayList;
import java.util.List;

public class ScanCheckGoodsActivity extends BaseActivity {

    /**
     * Request code for the scanner screen; onActivityResult only handles results that carry this
     * code.
     */
    private static final int REQUEST_GOODS_BARCODE = 10;
    /**
     * Set once in onCreate and used as the prefix for the "/Fetch" request.
     */
    private String mainUrl;
    TitleView titleView;
    SearchView searchView;
    RelativeLayout rlBottomView;
    TextView tvCheckGoods;
    TextView tvReentry;
    TextView tvTotalPrice;
    TextView tvTotalGoods;
    /**
     * 销售出库单集合
     */
    private List<CreateOrderEntity.ValueEntity> mSaleOrderList;
    /**
     * 销售出库单货品详情
     */
    private List<SaleGoodsItem.ValueEntity> mSaleGoodsItemList;
    /**
     * Created on the first successful fetch and bound to mSaleOrderList itself, so it is non-null
     * whenever that list holds a bill; the click handlers rely on this.
     */
    private ScanCheckAdapter mScanCheckAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_check_goods);
        // 从本地获取当前账套
        boolean isTryAccount = DataSaver.getCurrentAccount();
        if (isTryAccount) {// 试用账套
            mainUrl = Constants.CUrl.EXPERIENCE_URL;
        } else {// 正式账套
            mainUrl = Constants.CUrl.BASE_URL;
        }
        initView();
    }

    private void initView() {
        titleView = (TitleView) this.findViewById(R.id.titleView);
        searchView = (SearchView) this.findViewById(R.id.searchView);
        rlBottomView = (RelativeLayout) this.findViewById(R.id.rlBottomView);
        tvCheckGoods = (TextView) this.findViewById(R.id.tvCheckGoods);
        tvReentry = (TextView) this.findViewById(R.id.tvReentry);
        tvTotalPrice = (TextView) this.findViewById(R.id.tvTotalPrice);
        tvTotalGoods = (TextView) this.findViewById(R.id.tv_totalGoods);
        init();
    }

    /**
     * 隐藏软键盘
     */
    public void hideInputMethod(Activity activity) {
        // With no focused view there is no window token to pass, so nothing is hidden.
        if (activity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 根据搜索框编辑的条码或编号从服务器端查询销售出库单
     */
    private void getOrderData(String url, String Name) {
        String Body;
        // A purely numeric entry is matched by Id, anything else by Code: "1024" becomes "Id =
        // 1024" and "SO-7" becomes "Code = 'SO-7'". The search listener has already rejected empty
        // text.
        if (TextUtils.isDigitsOnly(Name)) {
            Body = "Id = " + Name;
        } else {
            // 转义单引号，避免破坏查询条件
            Body = "Code = '" + Name.replace("'", "''") + "'";
        }
        // The request names the data type, sends Body as the filter, leaves Param empty and adds
        // the login token.
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "SalesOutBill");
        params.put("Body", Body);
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/Fetch", params,
                CreateOrderEntity.class,
                new RequestListener<CreateOrderEntity>() {
                    // One dialog per request: shown in onStart and dismissed in each of onSuccess,
                    // onError and onFailure.
                    LoadingDialog mLoadingDialog = new LoadingDialog(ScanCheckGoodsActivity.this,
                            getString(R.string.get_sales_out_bill));

                    @Override
                    public void onStart() {
                        super.onStart();
                        if (mLoadingDialog != null) {
                            mLoadingDialog.show();
                        }
                    }

                    @Override
                    public void onSuccess(CreateOrderEntity createOrderEntity) {
                        super.onSuccess(createOrderEntity);
                        if (mLoadingDialog != null) {
                            mLoadingDialog.dismiss();
                        }
                        // A reply with an error flag, no Value or an Id of 0 counts as "not
                        // found"; the server's Information text is shown when present, otherwise a
                        // default message.
                        if (createOrderEntity.HasError
                                || createOrderEntity.Value == null
                                || createOrderEntity.Value.Id == 0) {
                            ToastUtil.showToastShort(createOrderEntity.Information == null
                                    ? getString(R.string.toast_nothing_sale_order)
                                    : createOrderEntity.Information.toString());
                            return;
                        }
                        // 状态低3位与4-6位决定是否可以出库
                        if ((createOrderEntity.Value.Status & 7) != 4
                                || (createOrderEntity.Value.Status & 0x38) == 32
                                || (createOrderEntity.Value.Status & 0x38) == 16) {
                            ToastUtil.showToastShort(getString(R.string.remind_sale_order_dispatched));
                            return;
                        }
                        // The first success creates both lists; after a submit or re-entry clears
                        // them, the size-0 branch refills them without the trader and warehouse
                        // checks.
                        if (mSaleOrderList == null) {   // 第一次请求该接口，从无到有
                            mSaleOrderList = new ArrayList<>();
                            mSaleGoodsItemList = new ArrayList<>();
                            mSaleOrderList.add(createOrderEntity.Value);
                            mSaleGoodsItemList.addAll(createOrderEntity.Value.SalesOutBillItemList);
                        } else if (mSaleOrderList.size() == 0) {
                            mSaleOrderList.add(createOrderEntity.Value);
                            mSaleGoodsItemList.addAll(createOrderEntity.Value.SalesOutBillItemList);
                        } else {
                            // Stays false on a trader or warehouse mismatch, so that path only
                            // shows the dialog and adds nothing.
                            boolean isHasOrder = false;
                            // 以第一次的数据为标准
                            CreateOrderEntity.ValueEntity orderInfo = mSaleOrderList.get(0);
                            // 判断销售出库单往来单位和仓库是否相同
                            if (createOrderEntity.Value.TraderId != orderInfo.TraderId
                                    || createOrderEntity.Value.WarehouseId != orderInfo.WarehouseId) {
                                // setCancelable(false) is applied to the dialog returned by
                                // show(), so it can only be closed with the OK button.
                                new AlertDialog.Builder(mActivity)
                                        .setTitle(R.string.receive_dialog_title)
                                        .setMessage(R.string.scan_check_goods_diff_trader)
                                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show()
                                        .setCancelable(false);
                            } else {
                                isHasOrder = true;
                                // Duplicates are found by Id; scanning a bill already in the list
                                // shows a toast and leaves both lists unchanged.
                                for (CreateOrderEntity.ValueEntity item : mSaleOrderList) {
                                    // 判断当前扫描出来的单子在集合中是否已经存在
                                    if (item.Id == createOrderEntity.Value.Id) {
                                        ToastUtil.showToastShort(getString(R.string.remind_sale_order_exist));
                                        isHasOrder = false;
                                        break;
                                    }
                                }
                            } // 结束判断是否可以加入销售出库单集合
                            if (isHasOrder) {
                                mSaleOrderList.add(createOrderEntity.Value);
                                mSaleGoodsItemList.addAll(createOrderEntity.Value.SalesOutBillItemList);
                            }
                        }
                        if (mScanCheckAdapter == null) {
                            mScanCheckAdapter = new ScanCheckAdapter(ScanCheckGoodsActivity.this,
                                    mSaleOrderList);
                            searchView.getListView().setAdapter(mScanCheckAdapter);
                        } else {
                            mScanCheckAdapter.notifyDataSetChanged();
                        }
                        // Runs for every valid reply, including a rejected duplicate or mismatch,
                        // so the totals always match the current lists.
                        setTotalPriceAndGoodsCount(false);
                    }   // Succeed

                    @Override
                    public void onError(int statusCode, String exception) {
                        super.onError(statusCode, exception);
                        ToastUtil.showToastShort(R.string.the_web_is_deserted);
                        if (mLoadingDialog != null) {
                            mLoadingDialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, responseString, throwable);
                        // Both the response body and the exception message go to the log; the user
                        // only sees a generic toast.
                        LogUtil.e("onFailure", responseString + throwable.getMessage());
                        ToastUtil.showToastShort(R.string.get_sale_out_bill_failed);
                        if (mLoadingDialog != null) {
                            mLoadingDialog.dismiss();
                        }
                    }
                }
        );
    }

    private void init() {
        searchView.setIsAutoHideInputMethod(false);
        // Hides the keyboard before finishing because the search box may still hold focus.
        titleView.setLeftIconClickListener(v -> {
            hideInputMethod(this);
            finish();
        });
        titleView.setRightIconClickListener(v -> {
            // 打开扫码页面
            Intent intent = new Intent(mActivity, ScanQrcodeActivity.class);
            // The scanned code comes back through onActivityResult.
            startActivityForResult(intent, REQUEST_GOODS_BARCODE);
            overridePendingTransition(R.anim.slide_in_up, R.anim.fake_fade_out);
        });
        searchView.show();
        searchView.hideCancelView();

        tvCheckGoods.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing has been collected yet, so there is nothing to submit.
                if (mSaleOrderList == null || mSaleOrderList.size() == 0) {
                    return;
                }
                // 拼接所有销售出库单Id
                StringBuilder builder = new StringBuilder();
                for (CreateOrderEntity.ValueEntity item : mSaleOrderList) {
                    builder.append(item.Id);
                    // Adds a comma after every bill except the last: bills 5, 9 and 12 give
                    // "5,9,12".
                    if (mSaleOrderList.indexOf(item) != mSaleOrderList.size() - 1) {
                        builder.append(",");
                    }
                }
                // The first bill carries all items to the next screen. Clearing its list does not
                // lose its own items, because mSaleGoodsItemList got separate references to them
                // when the bill was fetched. Example: bill 5 (code A) with two items and bill 9
                // (code B) with one item give a list of three, two stamped A and one stamped B.
                CreateOrderEntity.ValueEntity mOrderInfo = mSaleOrderList.get(0);
                mOrderInfo.SalesOutBillItemList.clear();
                for (SaleGoodsItem.ValueEntity item : mSaleGoodsItemList) {
                    for (CreateOrderEntity.ValueEntity order : mSaleOrderList) {
                        // 将货品归到所属单据，并记录单据编号
                        if (item.BillId == order.Id) {
                            // The clone gets the BillCode, so the entries in mSaleGoodsItemList
                            // are left unchanged.
                            SaleGoodsItem.ValueEntity salesOutBillItem = item.clone();
                            salesOutBillItem.BillCode = order.Code;
                            mOrderInfo.SalesOutBillItemList.add(salesOutBillItem);
                        }
                    }
                }
                // 将销售单号传给下一个页面
                Intent intent = new Intent(ScanCheckGoodsActivity.this, CreateSalesDispatchBillActivity.class);
                intent.putExtra("SaleOrderInfo", mOrderInfo);
                intent.putExtra("SaleOrderId", builder.toString());
                startActivity(intent);
                // Emptying the lists and zeroing the totals starts the next batch from scratch
                // once this screen is shown again.
                mSaleGoodsItemList.clear();
                mSaleOrderList.clear();
                mScanCheckAdapter.notifyDataSetChanged();
                setTotalPriceAndGoodsCount(true);
            }
        });

        tvReentry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to re-enter when no bill is held or the adapter was never created.
                if (mSaleOrderList == null || mSaleOrderList.size() <= 0 ||
                        mScanCheckAdapter == null) {
                    return;
                }
                CzechYuanDialog mDialog = new CzechYuanDialog(mActivity, R.style.CzechYuanDialog);
                mDialog.setContent(getString(R.string.remind_dialog_reentry));
                // Confirming empties both lists and resets the totals, keeping the lists and the
                // adapter in step.
                mDialog.setConfirmClickListener(view -> {
                    mSaleOrderList.clear();
                    mSaleGoodsItemList.clear();
                    mScanCheckAdapter.notifyDataSetChanged();
                    setTotalPriceAndGoodsCount(true);
                });
            }
        });

        // 搜索框监听事件
        searchView.setOnSearchClickListener(name -> {
            // The box is cleared before the request is sent, so the next scan or entry starts from
            // an empty field.
            if (!TextUtils.isEmpty(name)) {
                searchView.clearText();
                /** 根据条码或编号查询某张销售出库单 */
                getOrderData(mainUrl, name);
            } else {
                ToastUtil.showToastShort(getString(R.string.no_result_scan_again));
            }
        });
        // 文本框的"×"监听事件
        searchView.setOnTextClearListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.clearText();
            }
        });
    }

    /**
     * With isReset the labels show zeros without reading the lists; otherwise both lists are read,
     * which holds because this path is only reached after a successful fetch has created them.
     * Example: items with quantities 2, 1.5 and 4 show a count of 3 and a total of 7.5.
     */
    private void setTotalPriceAndGoodsCount(boolean isReset) {
        if (isReset) {
            tvTotalPrice.setText("￥" + 0);
            tvTotalGoods.setText(getString(R.string.common) + 0
                    + getString(R.string.statistics_goods) + 0);
        } else {
            tvTotalPrice.setText("￥" + getOrderTotalAmount());
            tvTotalGoods.setText(getString(R.string.common) + mSaleGoodsItemList.size()
                    + getString(R.string.statistics_goods) + getGoodsTotalCount());
        }
    }

    /**
     * Sums Quantity over every collected item, across all bills.
     */
    private String getGoodsTotalCount() {
        double goodsCount = 0;
        try {
            for (int i = 0; i < mSaleGoodsItemList.size(); i++) {
                SaleGoodsItem.ValueEntity item = mSaleGoodsItemList.get(i);
                goodsCount += item.Quantity;
            }
        } catch (Exception e) {
            LogUtil.e("计算货品总数", "ConcurrentModificationException");
        }
        return NumberUtil.formatDouble2String(goodsCount);
    }

    /**
     * Sums the bill-level Amount of each kept bill, not the item prices.
     */
    private String getOrderTotalAmount() {
        double totalAmount = 0;
        try {
            for (int i = 0; i < mSaleOrderList.size(); i++) {
                CreateOrderEntity.ValueEntity item = mSaleOrderList.get(i);
                totalAmount += item.Amount;
            }
        } catch (Exception e) {
            LogUtil.e("计算总金额", "ConcurrentModificationException");
        }
        return NumberUtil.formatDouble2String(totalAmount);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores cancelled scans and results from other requests.
        if (requestCode == REQUEST_GOODS_BARCODE && resultCode == RESULT_OK && data != null) {
            String code = data.getStringExtra("barcode");
            if (searchView != null && code != null) {
                // Only fills the search box with the trimmed code; the lookup runs when the search
                // is submitted.
                searchView.getEditText().setText(code.trim());
            }
        }
    }

}
