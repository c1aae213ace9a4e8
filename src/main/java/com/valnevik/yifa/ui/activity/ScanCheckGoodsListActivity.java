/*
 * Lets the user check the goods on one or more sales-out bills against what is still unpicked,
 * then reports what was missed or short. initView sums, per product, the unpicked and
 * already-picked quantities from the goods lines held by DataSaver, then loads a paged product
 * list restricted to the given bill ids. Tapping a row, in the main list or in search results,
 * opens a quantity dialog whose value is stored in mCheckHashMap, a map shared through DataSaver.
 * Searches can be typed, scanned or auto-triggered by digit input, and use a request id so late
 * replies are dropped. The done button runs compare, which builds the shortfall message and
 * finishes with RESULT_OK.
 */
package com.valnevik.yifa.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.RequestParams;
import com.valnevik.yifa.R;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.SaleGoodsItem;
import com.valnevik.yifa.net.custom.entity.ScanCheckGoodsListEntity;
import com.valnevik.yifa.ui.adapter.ScanCheckGoodsListAdapter;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.NumberUtil;
import com.valnevik.yifa.util.ProductPictureUtil;
import com.valnevik.yifa.util.StringUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.util.VibrateUtil;
import com.valnevik.yifa.view.CzechYuanEditDialog;
import com.valnevik.yifa.view.SearchView;
import com.valnevik.yifa.view.TitleView;
import com.valnevik.yifa.vo.PageInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ScanCheckGoodsListActivity extends BaseActivity {

    TitleView titleView;
    ListView lvContent;
    SearchView searchView;

    TextView tvDone;
    TextView tvTotalGoods;

    /**
     * Request code for the scanner started from the title bar; its reply is handled in
     * onActivityResult.
     */
    private static final int REQUEST_BARCODE = 10;
    /**
     * Request code whose OK result resets the main list's paging state and reloads it from the
     * first page.
     */
    private static final int REQUEST_REFRESH = 11;

    /**
     * Endpoint root chosen in initView from DataSaver.getCurrentAccount(); every FetchList call
     * here appends to it.
     */
    private String mainUrl;
    /**
     * Comma-joined numeric bill ids from toIdList, pasted inside "BillId in (...)" in both the
     * list and the search query.
     */
    private String saleOrderId;
    private PageInfo pageInfo = new PageInfo();
    /**
     * Set while a main-list page request is in flight so scroll events cannot start a second one;
     * cleared in onFinish.
     */
    private boolean requesting;
    /**
     * Turns false once a page comes back empty or a request fails, which stops further
     * scroll-triggered paging.
     */
    private boolean morePage = true;


    /**
     * First main-list response; later pages are appended into its Value list so the adapter sees
     * one growing list.
     */
    private ScanCheckGoodsListEntity goodsList;
    private ScanCheckGoodsListAdapter goodsListAdapter;

    private PageInfo searchPageInfo = new PageInfo();
    private boolean searchRequesting;
    /**
     * Incremented whenever a new search replaces the old one; each doSearch call captures it so
     * replies from an older search can be told apart.
     */
    private int searchId;
    private boolean searchMorePage = true;
    /**
     * Only read by the delete-key handler; while false, deleting text also detaches the search
     * list adapter.
     */
    private boolean isClearText = false;

    private ScanCheckGoodsListEntity searchGoodsList;
    private ScanCheckGoodsListAdapter searchGoodsListAdapter;

    /**
     * Unpicked quantity per product, summed over all goods lines and divided by each line's
     * basic-units-per-unit factor.
     */
    private HashMap<Integer, Double> mHashMap;  //ProductId,QuantityUnpick
    /**
     * Already referenced quantity per product, summed straight from ReferencedQuantity without any
     * factor.
     */
    private HashMap<Integer, Double> mAlreadyPickHashMap;  //ProductId,QuantityPick
    private List<SaleGoodsItem.ValueEntity> mSaleGoodsItemList;

    /**
     * Quantity the user entered per product; this same map object is what DataSaver hands back on
     * the next open until it is set to null.
     */
    private HashMap<Integer, Double> mCheckHashMap;
    /**
     * Basic unit name per product, taken from the first goods line seen for that product.
     */
    private HashMap<Integer, String> mBasicUnitName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_check_goods_list);
        initView();
    }

    private void initView() {

        // DataSaver.getCurrentAccount() returning true selects the experience endpoint; otherwise
        // the base endpoint is used for all requests.
        if (DataSaver.getCurrentAccount()) {
            mainUrl = Constants.CUrl.EXPERIENCE_URL;
        } else {
            mainUrl = Constants.CUrl.BASE_URL;
        }

        titleView = ((TitleView) findViewById(R.id.titleView));
        lvContent = ((ListView) findViewById(R.id.lvContent));
        searchView = ((SearchView) findViewById(R.id.searchView));
        tvDone = ((TextView) findViewById(R.id.tvDone));
        tvTotalGoods = ((TextView) findViewById(R.id.tvTotalGoods));

        // Sanitised before use because the ids are concatenated into the server query text.
        saleOrderId = toIdList(getIntent().getStringExtra("SaleOrderId"));
        mSaleGoodsItemList = DataSaver.getCurrentGoodsItemList();
        mHashMap = new HashMap<>();
        mAlreadyPickHashMap = new HashMap<>();
        mBasicUnitName = new HashMap<>();

        // A non-null map means checks from an earlier visit are kept, so the totals line is filled
        // right away; otherwise a fresh map is created and registered.
        if (DataSaver.getCurrentScanCheckGoods() != null) {
            mCheckHashMap = DataSaver.getCurrentScanCheckGoods();
            setTotalGoods(false);
        } else {
            mCheckHashMap = new HashMap<>();
            DataSaver.setCurrentScanCheckGoods(mCheckHashMap);
        }

        //汇总每个商品的未拣数量、已拣数量和基本单位名称
        for (SaleGoodsItem.ValueEntity item : mSaleGoodsItemList) {
            // Factor of basic units per unit on this line; e.g. BasicQuantity 24 and Quantity 2
            // give 12.
            double _mBaseFactor = item.BasicQuantity / item.Quantity;
            // Still unpicked in basic units; with ReferencedQuantity 6 this is 24 - 6 = 18, stored
            // below as 18 / 12 = 1.5.
            double _mQuantity = item.BasicQuantity - item.ReferencedQuantity;

            // A product may appear on several goods lines, so the per-line values are added to any
            // total already stored for it.
            if (mHashMap.containsKey(item.ProductId)) {
                double oldQuantity = mHashMap.get(item.ProductId);
                oldQuantity += _mQuantity / _mBaseFactor;
                mHashMap.put(item.ProductId, oldQuantity);
            } else {
                mHashMap.put(item.ProductId, _mQuantity / _mBaseFactor);
            }

            if (mAlreadyPickHashMap.containsKey(item.ProductId)) {
                double oldQuantity = mAlreadyPickHashMap.get(item.ProductId);
                oldQuantity += item.ReferencedQuantity;
                mAlreadyPickHashMap.put(item.ProductId, oldQuantity);
            } else {
                mAlreadyPickHashMap.put(item.ProductId, item.ReferencedQuantity);
            }

            if (!mBasicUnitName.containsKey(item.ProductId)) {
                mBasicUnitName.put(item.ProductId, item.BasicUnitName);
            }
        }

        // Listeners must be wired before the first page is fetched so the search and title actions
        // work while it loads.
        init();
        getGoodsListData(mainUrl);
    }

    /**
     * Keeps only the comma-separated parts that parse as long, rejoined without spaces: "1, 2,x,3"
     * becomes "1,2,3". A null input or one with no valid id yields the text "null", so the query
     * reads "in (null)".
     */
    private static String toIdList(String ids) {
        StringBuilder builder = new StringBuilder();
        if (ids != null) {
            for (String part : ids.split(",")) {
                try {
                    long id = Long.parseLong(part.trim());
                    if (builder.length() > 0) {
                        builder.append(",");
                    }
                    builder.append(id);
                } catch (NumberFormatException e) {
                    // An unparseable part is logged and skipped; the remaining ids are still used.
                    e.printStackTrace();
                }
            }
        }
        return builder.length() > 0 ? builder.toString() : "null";
    }

    /**
     * Does nothing when no view has focus, since there is no window token to hide the keyboard
     * from.
     */
    public void hideInputMethod() {
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Shows the number of distinct checked products followed by the sum of their checked
     * quantities; isReset prints zeros without touching mCheckHashMap.
     */
    private void setTotalGoods(boolean isReset) {
        if (isReset) {
            tvTotalGoods.setText(
                    getString(R.string.common)
                            + "0"
                            + getString(R.string.statistics_goods)
                            + "0");
        } else {
            tvTotalGoods.setText(
                    getString(R.string.common)
                            + mCheckHashMap.size()
                            + getString(R.string.statistics_goods)
                            + getGoodsTotalCount());
        }
    }

    /**
     * Adds up every value in mCheckHashMap; e.g. {5: 2.0, 9: 1.5} gives 3.5, formatted by
     * NumberUtil.formatDouble2String.
     */
    private String getGoodsTotalCount() {
        double totalQuantity = 0;
        Iterator iterator = mCheckHashMap.keySet().iterator();
        while (iterator.hasNext()) {
            int key = (int) iterator.next();
            double val = mCheckHashMap.get(key);
            totalQuantity += val;
        }
        return NumberUtil.formatDouble2String(totalQuantity);
    }

    private void init() {

        titleView.setLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving by the back icon drops the shared check map, so the next open of this
                // screen starts with an empty one in initView.
                DataSaver.setCurrentScanCheckGoods(null);
                hideInputMethod();
                finish();
            }
        });

        titleView.setRightIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.show();
            }
        });

        // Opens the search panel first so the scanned barcode written into its edit text in
        // onActivityResult is visible.
        titleView.setRightLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!searchView.isShowing()) {
                    searchView.show();
                }
                Intent intent = new Intent(mActivity, ScanQrcodeActivity.class);
                startActivityForResult(intent, REQUEST_BARCODE);
                overridePendingTransition(R.anim.slide_in_up, R.anim.fake_fade_out);
            }
        });

        searchView.setOnSearchClickListener(new SearchView.OnSearchClickListener() {
            @Override
            public void onSearch(String keyword) {
                // A new search discards old results, resets paging to before the first page and
                // bumps searchId so replies for the previous keyword are ignored.
                searchView.getListView().setAdapter(null);
                searchGoodsList = null;
                searchPageInfo.PageIndex = -1;
                searchMorePage = true;
                searchId++;
                searchRequesting = false;
                doSearch(keyword, mainUrl);
            }
        });

        searchView.setOnTextClearListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing resets the search paging state but does not change searchId.
                searchView.getListView().setAdapter(null);
                searchView.getEditText().setText("");
                searchGoodsList = null;
                searchPageInfo.PageIndex = -1;
                searchRequesting = false;
                searchMorePage = true;
            }
        });

        searchView.setOnCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchView.getListView().setAdapter(null);
                searchView.getEditText().setText("");
                searchGoodsList = null;
                searchPageInfo.PageIndex = -1;
                searchRequesting = false;
                searchMorePage = true;
            }
        });

        searchView.getEditText().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Deleting a character once results exist drops them, so the next search starts
                // again from the first page.
                if (keyCode == KeyEvent.KEYCODE_DEL && searchGoodsList != null) {
                    searchGoodsList = null;
                    searchPageInfo.PageIndex = -1;
                    searchRequesting = false;
                    searchMorePage = true;
                    if (!isClearText) {
                        searchView.getListView().setAdapter(null);
                    }
                }
                // Returning false lets the edit text still apply the delete itself.
                return false;
            }
        });

        searchView.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String result = s.toString();
                // Digit-only text of length 8, 12 or 13 starts a search at once without pressing
                // search; this is also the path a scanned barcode takes after onActivityResult
                // sets the text.
                if (!StringUtil.isEmpty(result)
                        && TextUtils.isDigitsOnly(result)
                        && (result.length() == 13 || result.length() == 12 || result.length() == 8)) {
                    searchView.getListView().setAdapter(null);
                    searchGoodsList = null;
                    searchPageInfo.PageIndex = -1;
                    searchMorePage = true;
                    searchId++;
                    searchRequesting = false;
                    doSearch(result, mainUrl);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                compare();
            }
        });
    }

    //result of check
    private void compare() {
        // With nothing checked there is nothing to compare, so the screen stays open and only a
        // toast is shown.
        if (mCheckHashMap.size() == 0) {
            ToastUtil.showToastShort(getString(R.string.please_check_goods_first));
        } else {
            // Holds, for each checked product whose entered value differs from its unpicked total,
            // unpicked minus checked; e.g. unpicked 3 and checked 2 give 1. Checked products
            // absent from mHashMap are skipped.
            HashMap<Integer, Double> lessMap = new HashMap<>();
            Iterator iterator = mCheckHashMap.keySet().iterator();
            while (iterator.hasNext()) {
                int key = (int) iterator.next();
                double val = mCheckHashMap.get(key);
                if (mHashMap.containsKey(key)) {
                    double quantity = mHashMap.get(key);
                    if (val != quantity) {
                        lessMap.put(key, quantity - val);
                    }
                }
            }
            List<SaleGoodsItem.ValueEntity> notPickingItemList = new ArrayList<>();
            List<SaleGoodsItem.ValueEntity> lessPickingItemList = new ArrayList<>();

            // Walks the goods lines rather than the products, so a product spread over several
            // lines is listed once per line in either group.
            for (SaleGoodsItem.ValueEntity item : mSaleGoodsItemList) {
                if (!mCheckHashMap.containsKey(item.ProductId)) {
                    notPickingItemList.add(item);
                } else if (lessMap.containsKey(item.ProductId)) {
                    // A clone is used so the shortfall can be carried in Quantity without changing
                    // the goods line held by mSaleGoodsItemList.
                    SaleGoodsItem.ValueEntity temp = item.clone();
                    temp.Quantity = lessMap.get(item.ProductId);
                    lessPickingItemList.add(temp);
                }
            }

            String notPickingString = null;
            String lessPickingString = null;

            StringBuilder stringBuilder = new StringBuilder();
            StringBuilder stringBuilder2 = new StringBuilder();
            if (notPickingItemList.size() > 0) {
                for (SaleGoodsItem.ValueEntity item : notPickingItemList) {
                    stringBuilder.append(item.ProductName);
                    // The separator is added unless the item is the last one, found by indexOf on
                    // the list.
                    if (notPickingItemList.indexOf(item) != notPickingItemList.size() - 1) {
                        stringBuilder.append("、");
                    }
                }
                notPickingString = stringBuilder.toString();
            }
            if (lessPickingItemList.size() > 0) {
                for (SaleGoodsItem.ValueEntity item : lessPickingItemList) {
                    if (stringBuilder2.length() > 0) {
                        stringBuilder2.append("、");
                    }
                    stringBuilder2.append(item.ProductName);
                    stringBuilder2.append(",缺检数量 ");
                    stringBuilder2.append(NumberUtil.formatDouble2String(item.Quantity));
                }
                lessPickingString = stringBuilder2.toString();
            }

            // Missed and short products are shown together when both exist; with neither, the
            // check passed and the screen finishes directly with RESULT_OK.
            if (notPickingString != null && lessPickingString != null) {
                String message = "漏检商品：" + notPickingString + "\n缺检商品：" + lessPickingString;
                showDialog(message);
            } else if (notPickingString != null) {
                String message = "漏检商品：" + notPickingString;
                showDialog(message);
            } else if (lessPickingString != null) {
                String message = "缺检商品：" + lessPickingString;
                showDialog(message);
            } else {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * The OK button also sets RESULT_OK and finishes, so a reported mismatch still ends the check
     * with the same result as a clean one.
     */
    private void showDialog(String message) {
        new android.support.v7.app.AlertDialog.Builder(ScanCheckGoodsListActivity.this).setTitle(R.string.check_goods_result)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        setResult(RESULT_OK);
                        finish();
                    }
                }).show();
    }

    private void getGoodsListData(final String url) {
        // Calls made while a page is loading are ignored; the index is advanced before the request
        // so the first call after a reset to -1 asks for page 0.
        if (!requesting) {
            requesting = true;
            RequestParams params = new RequestParams();
            params.put("DataTypeName", "ProductList");
            pageInfo.PageIndex++;
            params.put("PageInfo", JSON.toJSONString(pageInfo));
            // Restricts the list to products that still have BasicQuantity above
            // ReferencedQuantity on the given bills.
            params.put("Body", "id in (select ProductId from TS_SalesOutBillItem where BillId in " +
                    "(" + saleOrderId + ") and BasicQuantity > ReferencedQuantity)");
            params.put("Param", "");
            params.put("Token", AppInfoUtil.getToken());

            Requester.post(url + "/FetchList", params, ScanCheckGoodsListEntity.class, new RequestListener<ScanCheckGoodsListEntity>() {
                @Override
                public void onSuccess(final ScanCheckGoodsListEntity entity) {
                    super.onSuccess(entity);
                    // The first reply becomes the backing list and sets up the adapter and
                    // listeners; later replies only append rows.
                    if (goodsList == null) {
                        goodsList = entity;
                        if (!goodsList.HasError) {
                            goodsListAdapter = new ScanCheckGoodsListAdapter(
                                    mContext, goodsList, mHashMap, mAlreadyPickHashMap, mBasicUnitName);
                            lvContent.setAdapter(goodsListAdapter);
                            lvContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // The row's product Id keys the quantity dialog; the adapter
                                    // refresh runs right away, before a value is entered.
                                    showEditDialog(goodsList.Value.get(position).Id);
                                    goodsListAdapter.notifyDataSetChanged();
                                }
                            });

                            lvContent.setOnScrollListener(new AbsListView.OnScrollListener() {
                                @Override
                                public void onScrollStateChanged(AbsListView view, int scrollState) {
                                    switch (scrollState) {
                                        case SCROLL_STATE_IDLE:
                                            // Loads the next page when scrolling stops with the
                                            // last row visible and no request or end-of-data flag
                                            // blocks it.
                                            boolean isBottom = view.getLastVisiblePosition() == view.getCount() - 1;
                                            if (isBottom && !requesting && morePage) {
                                                if (goodsList != null) {
                                                    getGoodsListData(mainUrl);
                                                }
                                            }
                                            break;
                                    }
                                }

                                @Override
                                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                }
                            });

                            goodsListAdapter.setOnImageClickListener(new ScanCheckGoodsListAdapter.OnImageClickListener() {
                                @Override
                                public void onImageClick(int position) {
                                    // Enlarges the first picture in the product's picture list.
                                    ProductPictureUtil.createLargeImageDialog(mContext, AppInfoUtil.genPicUrl(goodsList.Value.get(position).ProductPictureList.get(0).Path));
                                }
                            });
                        } else {
                            ToastUtil.showToastShort((entity.Information == null) ? getString(R.string.network_exception) : entity.Information.toString());
                        }

                    } else if (entity != null && entity.Value.size() > 0) {
                        goodsList.Value.addAll(entity.Value);
                        goodsListAdapter.notifyDataSetChanged();
                    } else {
                        // A later reply with no rows marks the end of data so scrolling stops
                        // requesting.
                        morePage = false;
                    }
                }

                @Override
                public void onFinish(boolean success) {
                    super.onFinish(success);
                    // Runs after each request so the next page can be asked for.
                    requesting = false;
                }

                @Override
                public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                    super.onFailure(errorCode, errorMsg, throwable);
                    morePage = false;
                    // Rolls the page index back so a later reload asks for the same page again
                    // instead of skipping it.
                    pageInfo.PageIndex--;
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    super.onError(errorCode, errorMsg);
                    morePage = false;
                    pageInfo.PageIndex--;
                }
            });
        }
    }

    /**
     * Parses the dialog text; empty, non-numeric, zero or negative input shows a toast and returns
     * with the dialog left open. A valid value replaces any earlier one for the product rather
     * than adding to it.
     */
    private void getInputQuantity(CzechYuanEditDialog mDialog, int productId) {
        double count = 1d;
        try {
            double tempEditText = Double.parseDouble(mDialog.getEditText().getText().toString().trim());
            if (tempEditText <= 0) {
                ToastUtil.showToastShort(getString(R.string.number_input_invalid));
                return;
            } else {
                count = tempEditText;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            ToastUtil.showToastShort(getString(R.string.number_input_invalid));
            return;
        }

        // A value above the product's unpicked total is refused with a toast and a 300 ms
        // vibration, yet the dialog still closes below.
        if (count > mHashMap.get(productId)) {
            ToastUtil.showToastShort(getString(R.string.remind_scan_check_exceed));
            VibrateUtil.Vibrate(ScanCheckGoodsListActivity.this, 300);
        } else {
            mCheckHashMap.put(productId, count);
            setTotalGoods(false);
        }

        closeKeybord(mDialog.getEditText(), ScanCheckGoodsListActivity.this);
        mDialog.dismiss();
    }

    private void showEditDialog(final int productId) {
        final CzechYuanEditDialog mDialog = new CzechYuanEditDialog(ScanCheckGoodsListActivity.this, R.style.CzechYuanDialog);
        mDialog.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The editor action with id 6 confirms the dialog the same way as its confirm
                // button.
                if (actionId == 6) {
                    getInputQuantity(mDialog, productId);
                }
                return false;
            }
        });
        mDialog.setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getInputQuantity(mDialog, productId);
            }
        });
        mDialog.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeKeybord(mDialog.getEditText(), ScanCheckGoodsListActivity.this);
            }
        });
        // Brings up the keyboard for the dialog's edit text as soon as the listeners are set.
        openKeybord(mDialog.getEditText(), ScanCheckGoodsListActivity.this);
    }

    public void closeKeybord(EditText mEditText, Context mContext) {
        InputMethodManager imm = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

    private void openKeybord(EditText mEditText, Context mContext) {
        InputMethodManager imm = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
        // Toggling after showSoftInput forces the keyboard open even when the plain show request
        // is not applied.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Requests one page of products matching the keyword by name, Mnemonic or barcode, limited to
     * those still unpicked on the bills. The captured searchId ties each reply to the search that
     * sent it.
     */
    private void doSearch(final String keyword, final String url) {
        if (!searchRequesting) {
            searchRequesting = true;
            final int requestSearchId = searchId;
            // escape single quotes so the keyword stays a literal inside the query
            String safeKeyword = keyword == null ? null : keyword.replace("'", "''");
            String body = "(name like '%" + safeKeyword + "%' or Mnemonic like '%" + safeKeyword + "%' or id in " +
                    "(select productid from TB_ProductBarcode where Barcode like '%" + safeKeyword + "%'))and  " +
                    "id in (select ProductId from TS_SalesOutBillItem where BillId in (" + saleOrderId + ") and BasicQuantity > ReferencedQuantity)";
            // The page index advances before the request; callers reset it to -1, so a new search
            // starts at page 0.
            searchPageInfo.PageIndex += 1;
            RequestParams params = new RequestParams();
            params.put("DataTypeName", "ProductList");
            params.put("PageInfo", JSON.toJSONString(searchPageInfo));
            params.put("Body", body);
            params.put("Param", "");
            params.put("Token", AppInfoUtil.getToken());
            Requester.post(url + "/FetchList", params, ScanCheckGoodsListEntity.class, new RequestListener<ScanCheckGoodsListEntity>() {
                @Override
                public void onSuccess(final ScanCheckGoodsListEntity entity) {
                    super.onSuccess(entity);
                    // A reply for a search that was replaced meanwhile is dropped; e.g. a reply
                    // sent under id 3 arriving after searchId became 4.
                    if (requestSearchId != searchId) {
                        return;
                    }
                    // The first page becomes searchGoodsList even when it is empty, so an empty or
                    // failed first page shows a toast and no adapter is attached.
                    if (searchGoodsList == null) {
                        searchGoodsList = entity;
                        if (!searchGoodsList.HasError) {
                            if (entity.Value != null && entity.Value.size() > 0) {
                                searchGoodsListAdapter = new ScanCheckGoodsListAdapter(mContext,
                                        searchGoodsList, mHashMap, mAlreadyPickHashMap,mBasicUnitName);
                                searchView.getListView().setAdapter(searchGoodsListAdapter);
                                searchView.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        showEditDialog(searchGoodsList.Value.get(position).Id);
                                        searchGoodsListAdapter.notifyDataSetChanged();
                                    }
                                });
                                searchView.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                                        switch (scrollState) {
                                            case SCROLL_STATE_IDLE:
                                                boolean isBottom = view.getLastVisiblePosition() == view.getCount() - 1;
                                                if (isBottom && !searchRequesting && searchMorePage) {
                                                    if (searchGoodsList != null) {
                                                        // Scrolling to the bottom repeats the same keyword
                                                        // and url for the next page.
                                                        doSearch(keyword, url);
                                                    }
                                                }
                                                break;
                                        }
                                    }

                                    @Override
                                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                    }
                                });

                                searchGoodsListAdapter.setOnImageClickListener(new ScanCheckGoodsListAdapter.OnImageClickListener() {
                                    @Override
                                    public void onImageClick(int position) {
                                        // entity here is the first page, the same object as
                                        // searchGoodsList, so rows appended later are reached too.
                                        ProductPictureUtil.createLargeImageDialog(mContext, AppInfoUtil.genPicUrl(entity.Value.get(position).ProductPictureList.get(0).Path));
                                    }
                                });
                            } else {
                                ToastUtil.showToastShort(getString(R.string.nothing_result));
                            }
                        } else {
                            ToastUtil.showToastShort((entity.Information == null) ? getString(R.string.network_exception) : entity.Information.toString());
                        }
                    } else if (entity.Value != null && entity.Value.size() > 0) {
                        // The adapter check matters because a first page with no rows left
                        // searchGoodsList set but no adapter.
                        if (searchGoodsList != null && searchGoodsListAdapter != null) {
                            searchGoodsList.Value.addAll(entity.Value);
                            searchGoodsListAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // An empty later page ends paging for this search and tells the user
                        // everything is loaded.
                        searchMorePage = false;
                        ToastUtil.showToastShort(getString(R.string.load_all));
                    }

                }

                @Override
                public void onFinish(boolean success) {
                    super.onFinish(success);
                    // Only the current search may clear the flag; a stale reply must not unblock a
                    // newer request.
                    if (requestSearchId == searchId) {
                        searchRequesting = false;
                    }
                }

                @Override
                public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                    super.onFailure(errorCode, errorMsg, throwable);
                    // The toast is shown for stale searches too, but the state is rolled back only
                    // for the current one.
                    ToastUtil.showToastShort(R.string.remind_network);
                    if (requestSearchId != searchId) {
                        return;
                    }
                    searchRequesting = false;
                    // Steps the page back so the next scroll retries the page that failed.
                    searchPageInfo.PageIndex--;
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    super.onError(errorCode, errorMsg);
                    ToastUtil.showToastShort(R.string.remind_network);
                    if (requestSearchId != searchId) {
                        return;
                    }
                    searchRequesting = false;
                    searchPageInfo.PageIndex--;
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open search panel; only when it is closed does back drop the shared
        // check map and leave the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (searchView.isShowing()) {
                searchView.hide();
                return true;
            }
            DataSaver.setCurrentScanCheckGoods(null);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            //扫码回调
            if (requestCode == REQUEST_BARCODE) {
                // A scanner result with no data hides the search panel; an empty barcode hides it
                // as well.
                if (data != null) {
                    String barcode = data.getStringExtra("barcode");
                    if (searchView != null) {
                        if (!StringUtil.isEmpty(barcode)) {
                            // Setting the text triggers the TextWatcher, which searches at once
                            // when the barcode is 8, 12 or 13 digits.
                            searchView.getEditText().setText(barcode);
                        } else {
                            searchView.hide();
                        }
                    }
                } else { //分辨不出二维码
                    if (searchView != null && searchView.isShowing()) {
                        searchView.hide();
                    }
                }
            }

            //刷新界面回调
            if (requestCode == REQUEST_REFRESH) {
                // Clears the in-flight flag and the old list so getGoodsListData builds a fresh
                // list and adapter from page 0.
                requesting = false;
                morePage = true;
                goodsList = null;
                pageInfo.PageIndex = -1;
                getGoodsListData(mainUrl);
            }
        }
    }
}
