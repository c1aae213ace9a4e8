/*
 * Lets a user re-check the goods of the current sales order by scanning or typing barcodes, then
 * compares the checked counts with what is still unpicked on the order. On creation, the order
 * lines held by DataSaver are folded into per-product maps of remaining quantity, picked quantity
 * and unit name. Each barcode is resolved through a FetchList request. A hit raises that product's
 * checked count by one, capped at its remaining quantity, and moves its row to the top of the
 * list. Tapping a row lets the count be typed in directly. The done action reports products never
 * checked and products checked short, then finishes with RESULT_OK; the checked counts live in a
 * map shared with DataSaver, which the two back paths reset to null.
 */
package com.valnevik.yifa.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.valnevik.yifa.R;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.SaleGoodsItem;
import com.valnevik.yifa.net.custom.entity.ScanCheckGoodsListEntity;
import com.valnevik.yifa.ui.adapter.CheckGoodsListAdapter;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.NumberUtil;
import com.valnevik.yifa.util.ProductPictureUtil;
import com.valnevik.yifa.util.StringUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.util.VibrateUtil;
import com.valnevik.yifa.view.CustomDecoration;
import com.valnevik.yifa.view.CzechYuanEditDialog;
import com.valnevik.yifa.view.CzechYuanSearchView;
import com.valnevik.yifa.view.TitleView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 扫码复查
 */
public class ScanCheckActivity extends BaseActivity {
    TitleView titleView;
    CzechYuanSearchView searchView;
    TextView tvDone;
    TextView tvTotalGoods;
    /**
     * Request code that onActivityResult matches to recognise the barcode returned by the scanner
     * activity.
     */
    private static final int REQUEST_GOODS_BARCODE = 10;
    /**
     * Order lines taken from DataSaver; they feed the expected-quantity maps built in initView and
     * the missing/short report built in compare.
     */
    private List<SaleGoodsItem.ValueEntity> mSaleGoodsItemList;
    /**
     * Rows shown by the adapter, with the latest scanned product first; the list is not stored
     * anywhere, so it starts empty even when checked counts are restored.
     */
    private List<ScanCheckGoodsListEntity.ValueEntity> mCheckGoodsList;
    private CheckGoodsListAdapter mCheckGoodsListAdapter;
    /**
     * Remaining unpicked quantity per product in order units, summed over every order line of that
     * product; every checked count is capped by this value.
     */
    private HashMap<Integer, Double> mHashMap; //商品ID，数量的键值对
    /**
     * Picked quantity per product in basic units, summed from ReferencedQuantity; it is only used
     * to build the row's display text.
     */
    private HashMap<Integer, Double> mAlreadyPickHashMap; //商品ID，已分货数量的键值对
    private HashMap<Integer, String> mBasicUnitName; //ProductId与UnitName的键值对
    /**
     * Checked count per product; the same map object is registered with DataSaver in initView, so
     * its contents can be handed to a later instance until a back action stores null.
     */
    private HashMap<Integer, Double> mCheckHashMap; //商品ID，数量的键值对
    /**
     * Latest text of the search field as seen by the TextWatcher; dispatchKeyEvent searches with
     * it when Enter is released.
     */
    private String result;
    /**
     * Service root chosen in onCreate; every barcode lookup posts to it.
     */
    private String mainUrl;

    /**
     * Chooses the experience or the base service root from the current account flag before
     * initView runs, because lookups started from the views need mainUrl.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_check);
        if (DataSaver.getCurrentAccount()) {
            mainUrl = Constants.CUrl.EXPERIENCE_URL;
        } else {
            mainUrl = Constants.CUrl.BASE_URL;
        }
        initView();
    }

    private void initView() {
        titleView = (TitleView) findViewById(R.id.titleView);
        searchView = (CzechYuanSearchView) findViewById(R.id.searchView);
        tvDone = (TextView) findViewById(R.id.tvDone);
        tvTotalGoods = (TextView) findViewById(R.id.tvTotalGoods);
        // The loop below iterates this list directly, so DataSaver must already hold the order
        // lines when the screen opens.
        mSaleGoodsItemList = DataSaver.getCurrentGoodsItemList();
        mHashMap = new HashMap<>();
        mAlreadyPickHashMap = new HashMap<>();
        mBasicUnitName = new HashMap<>();
        // Reuses stored counts, so a re-opened screen keeps earlier checks; otherwise a new empty
        // map is created and registered with DataSaver.
        if (DataSaver.getCurrentScanCheckGoods() != null) {
            mCheckHashMap = DataSaver.getCurrentScanCheckGoods();
        } else {
            mCheckHashMap = new HashMap<>();
            DataSaver.setCurrentScanCheckGoods(mCheckHashMap);
        }
        for (SaleGoodsItem.ValueEntity item : mSaleGoodsItemList) {
            // Converts the unpicked basic quantity back to order units. Example: Quantity 2,
            // BasicQuantity 24 gives a factor of 12; ReferencedQuantity 6 leaves 18 basic units,
            // stored as 18 / 12 = 1.5.
            double basicFactor = item.BasicQuantity / item.Quantity;
            double notPickingQuantity = item.BasicQuantity - item.ReferencedQuantity;
            if (mHashMap.containsKey(item.ProductId)) {
                double oldQuantity = mHashMap.get(item.ProductId);
                oldQuantity += (notPickingQuantity / basicFactor);
                mHashMap.put(item.ProductId, oldQuantity);
            } else {
                mHashMap.put(item.ProductId, notPickingQuantity / basicFactor);
            }
            // Picked quantity stays in basic units and is summed across all lines of the same
            // product.
            if (mAlreadyPickHashMap.containsKey(item.ProductId)) {
                double oldQuantity = mAlreadyPickHashMap.get(item.ProductId);
                oldQuantity += item.ReferencedQuantity;
                mAlreadyPickHashMap.put(item.ProductId, oldQuantity);
            } else {
                mAlreadyPickHashMap.put(item.ProductId, item.ReferencedQuantity);
            }
            // When a product appears on several lines, the unit name of the first line is kept.
            if (!mBasicUnitName.containsKey(item.ProductId)) {
                mBasicUnitName.put(item.ProductId, item.BasicUnitName);
            }
        }
        mCheckGoodsList = new ArrayList<>();
        searchView.getRecyclerView().setLayoutManager(new LinearLayoutManager(this));
        searchView.getRecyclerView().addItemDecoration(new CustomDecoration(this, 1, R.drawable.divider_love, 0));
        mCheckGoodsListAdapter = new CheckGoodsListAdapter(this, mCheckGoodsList);
        // An image tap enlarges the first entry of the row's ProductPictureList; a row tap opens
        // the count editor for that product at that adapter position.
        mCheckGoodsListAdapter.setOnItemClickListener(new CheckGoodsListAdapter.OnItemClickListener() {
            @Override
            public void onImageClick(View view, int position) {
                ProductPictureUtil.createLargeImageDialog(mContext, AppInfoUtil.genPicUrl(mCheckGoodsList.get(position).ProductPictureList.get(0).Path));
            }

            @Override
            public void onItemClick(View view, int position) {
                showEditDialog(mCheckGoodsList.get(position).Id, position);
            }
        });
        searchView.getRecyclerView().setAdapter(mCheckGoodsListAdapter);
        // Called last so the title and search listeners are wired only after the adapter and maps
        // exist.
        init();
    }

    /**
     * Both the keyboard Done action and the confirm button route to getInputQuantity; cancel only
     * hides the keyboard. The editor listener returns false, so the input method's default Done
     * handling still runs.
     */
    private void showEditDialog(int productId, int position) {
        CzechYuanEditDialog mDialog = new CzechYuanEditDialog(this, R.style.CzechYuanDialog);
        mDialog.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    getInputQuantity(mDialog, productId, position);
                }
                return false;
            }
        });
        mDialog.setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getInputQuantity(mDialog, productId, position);
            }
        });
        mDialog.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeKeybord(mDialog.getEditText(), ScanCheckActivity.this);
            }
        });
        // Keyboard is raised immediately so the count can be typed without tapping the field
        // first.
        openKeybord(mDialog.getEditText(), this);// 弹出键盘
    }

    /**
     * A non-number or a value of zero or less shows a toast and returns with the dialog still
     * open. A value above the remaining quantity shows a toast and closes the dialog without
     * changes. Otherwise the typed count replaces the stored one rather than adding to it.
     * Example: with 1.5 remaining, 2 is refused and 1.5 is accepted.
     */
    private void getInputQuantity(CzechYuanEditDialog mDialog, int productId, int position) {
        double count = 1;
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
        // productId comes from a row, and rows are only added for products present in mHashMap.
        if (count > mHashMap.get(productId)) {
            ToastUtil.showToastShort(getString(R.string.remind_scan_check_exceed));
        } else {
            mCheckHashMap.put(productId, count);
            mCheckGoodsListAdapter.notifyItemChanged(position);
            setTotalGoods(false);
        }
        closeKeybord(mDialog.getEditText(), this);// 关闭键盘
        mDialog.dismiss();
    }

    /**
     * 关闭键盘
     */
    public void closeKeybord(EditText mEditText, Context mContext) {
        // Hides the soft keyboard of the window that holds the given field; the cancel button and
        // getInputQuantity use it.
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

    /**
     * 打开键盘
     */
    private void openKeybord(EditText mEditText, Context mContext) {
        // Issues both a direct show request for the field and a forced toggle through the input
        // method manager.
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    private void hideInputMethod(Activity activity) {
        // Hides only when some view has focus, because the window token is taken from that view.
        if (activity.getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); // 隐藏键盘
        }
    }

    /**
     * Wires the title icons, search field and done button; it runs once, from initView.
     */
    private void init() {
        // Left icon stores null in DataSaver so the next opening starts with no checked counts.
        titleView.setLeftIconClickListener(v -> {
            DataSaver.setCurrentScanCheckGoods(null);
            hideInputMethod(ScanCheckActivity.this);
            finish();
        });
        // Right icon opens the scanner for a result; the barcode comes back through
        // onActivityResult.
        titleView.setRightIconClickListener(v -> {
            Intent intent = new Intent(mActivity, ScanQrcodeActivity.class);
            startActivityForResult(intent, REQUEST_GOODS_BARCODE);
            overridePendingTransition(R.anim.slide_in_up, R.anim.fake_fade_out);
        });

        searchView.getEditText().setHint(getString(R.string.scan_with_scanner));
        searchView.show();
        searchView.hideCancelView();
        searchView.setOnSearchClickListener(keyword -> doGoodsItemSearch(keyword.trim(), mainUrl));
        searchView.setOnTextClearListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchView.clearText();
            }
        });
        searchView.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                result = s.toString();
                // Only non-empty, digit-only text of length 8, 12 or 13 starts a lookup, so
                // partial typing such as "123" sends nothing. doGoodsItemSearch clears the field,
                // which fires this watcher again with empty text, so no second lookup follows.
                if (!StringUtil.isEmpty(result) && TextUtils.isDigitsOnly(result) && (result.length() == 13 || result.length() == 12 || result.length() == 8)) {
                    doGoodsItemSearch(result.trim(), mainUrl);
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

    /**
     * This guard tests the displayed rows, not the stored counts.
     */
    private void compare() {
        if (mCheckGoodsList.size() == 0) {
            ToastUtil.showToastShort(getString(R.string.please_check_goods_first));
        } else {
            // lessMap holds expected minus checked for each checked product whose count differs;
            // for example, 3 remaining and 2 checked gives 1. Checked products absent from
            // mHashMap are skipped.
            HashMap<Integer, Double> lessMap = new HashMap<>();
            for (Integer key : mCheckHashMap.keySet()) {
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
            // Walks order lines rather than products, so a product on several lines adds one entry
            // per line. Short entries are clones whose Quantity is overwritten with the shortfall,
            // leaving the original lines unchanged.
            for (SaleGoodsItem.ValueEntity item : mSaleGoodsItemList) {
                if (!mCheckHashMap.containsKey(item.ProductId)) {
                    notPickingItemList.add(item);
                } else {
                    if (lessMap.containsKey(item.ProductId)) {
                        SaleGoodsItem.ValueEntity temp = item.clone();
                        temp.Quantity = lessMap.get(item.ProductId);
                        lessPickingItemList.add(temp);
                    }
                }
            }
            String notPickingString = null;
            String lessPickingString = null;
            StringBuilder notPickingBuilder = new StringBuilder();
            StringBuilder lessPickingBuilder = new StringBuilder();
            if (notPickingItemList.size() > 0) {
                for (SaleGoodsItem.ValueEntity item : notPickingItemList) {
                    notPickingBuilder.append(item.ProductName);
                    // Separator goes after every name except the one indexOf places last.
                    if (notPickingItemList.indexOf(item) != notPickingItemList.size() - 1) {
                        notPickingBuilder.append("、");
                    }
                }
                notPickingString = notPickingBuilder.toString();
            }

            if (lessPickingItemList.size() > 0) {
                for (SaleGoodsItem.ValueEntity item : lessPickingItemList) {
                    // Separator goes before every entry except the first; each entry is the name,
                    // a shortfall label and the shortfall formatted by NumberUtil.
                    if (lessPickingBuilder.length() > 0) {
                        lessPickingBuilder.append("、");
                    }
                    lessPickingBuilder.append(item.ProductName);
                    lessPickingBuilder.append(",缺检数量 ");
                    lessPickingBuilder.append(NumberUtil.formatDouble2String(item.Quantity));
                }
                lessPickingString = lessPickingBuilder.toString();
            }

            // Shows both sections, either one, or nothing; with nothing missing or short, the
            // screen closes at once with RESULT_OK.
            if (notPickingString != null && lessPickingString != null) {
                final String message = "漏检商品：" + notPickingString + "\n缺检商品：" + lessPickingString;
                showDialog(message);
            } else if (notPickingString != null) {
                final String message = "漏检商品：" + notPickingString;
                showDialog(message);
            } else if (lessPickingString != null) {
                final String message = "缺检商品：" + lessPickingString;
                showDialog(message);
            } else {
                hideInputMethod(ScanCheckActivity.this);
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * 显示复查结果对话框
     *
     * @param message Message
     */
    private void showDialog(String message) {
        // Confirming the report also finishes with RESULT_OK, so a mismatch is shown but does not
        // stop completion.
        new AlertDialog.Builder(ScanCheckActivity.this)
                .setTitle(R.string.check_goods_result)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        hideInputMethod(ScanCheckActivity.this);
                        setResult(RESULT_OK);
                        finish();
                    }
                })
                .show();
    }

    /**
     * Summary shows the number of distinct checked products and the sum of their counts; isReset
     * true shows zeros instead.
     */
    private void setTotalGoods(boolean isReset) {
        if (isReset) {
            tvTotalGoods.setText(getString(R.string.common) + "0" + getString(R.string.statistics_goods) + "0");
        } else {
            tvTotalGoods.setText(getString(R.string.common) + mCheckHashMap.size() + getString(R.string.statistics_goods) + getGoodsTotalCount());
        }
    }

    /**
     * Adds every checked count regardless of unit, e.g. 1.5 and 2 give 3.5, formatted by
     * NumberUtil.
     */
    private String getGoodsTotalCount() {
        double totalQuantity = 0;
        for (Integer key : mCheckHashMap.keySet()) {
            double val = mCheckHashMap.get(key);
            totalQuantity += val;
        }
        return NumberUtil.formatDouble2String(totalQuantity);
    }

    /**
     * Resolves a barcode to a product through the service and applies one scan to the checked
     * counts and rows.
     */
    private void doGoodsItemSearch(String keyword, String url) {
        // Clears the field first so the next scan starts from empty text.
        searchView.clearText();
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "ProductList");
        params.put("PageInfo", "");
        // escape single quotes so the barcode cannot break out of the SQL string literal
        params.put("Body", " id in (select productId from TB_ProductBarcode where Barcode = '" + keyword.replace("'", "''") + "')");
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());

        // Posts to FetchList and maps the reply onto ScanCheckGoodsListEntity; only the first
        // returned product is used.
        Requester.post(url + "/FetchList", params, ScanCheckGoodsListEntity.class,
                new RequestListener<ScanCheckGoodsListEntity>() {
                    @Override
                    public void onSuccess(ScanCheckGoodsListEntity entity) {
                        super.onSuccess(entity);
                        // Responses flagged with HasError are dropped with no message.
                        if (!entity.HasError) {
                            if (entity.Value != null && entity.Value.size() > 0) {
                                boolean flag = false;
                                ScanCheckGoodsListEntity.ValueEntity goodEntity = entity.Value.get(0);
                                // Product already checked: the count rises by one. If that exceeds
                                // the remaining quantity, the device warns and vibrates for 300 ms
                                // and nothing changes.
                                if (mCheckHashMap.containsKey(goodEntity.Id)) {
                                    double oldQuantity = mCheckHashMap.get(goodEntity.Id);
                                    oldQuantity += 1;
                                    if (oldQuantity > mHashMap.get(goodEntity.Id)) {
                                        ToastUtil.showToastShort(getString(R.string.remind_scan_check_exceed));
                                        VibrateUtil.Vibrate(ScanCheckActivity.this, 300);
                                    } else {
                                        ScanCheckGoodsListEntity.ValueEntity oldItem = null;
                                        if (mCheckGoodsList.size() > 0) {
                                            // The loop leaves flag true only when no row has this
                                            // Id, so a product with a restored count but no row
                                            // gets a new row.
                                            for (ScanCheckGoodsListEntity.ValueEntity item : mCheckGoodsList) {
                                                if (item.Id == goodEntity.Id) {
                                                    oldItem = item;
                                                    flag = false;
                                                    break;
                                                } else {
                                                    flag = true;
                                                }
                                            }
                                            if (flag) {
                                                //更新分货数量
                                                if (mAlreadyPickHashMap.containsKey(goodEntity.Id) && mBasicUnitName.containsKey(goodEntity.Id)) {
                                                    goodEntity.AlreadyDispatchQuantity = NumberUtil.formatDouble2String(mAlreadyPickHashMap.get(goodEntity.Id)) + mBasicUnitName.get(goodEntity.Id);
                                                    goodEntity.NotDispatchQuantity = NumberUtil.formatDouble2String(mHashMap.get(goodEntity.Id)) + mBasicUnitName.get(goodEntity.Id);
                                                }
                                                mCheckGoodsList.add(0, goodEntity);
                                            } else {
                                                // The old row is replaced by the fresh entity at
                                                // position 0, so the scanned product moves to the
                                                // top with refreshed text.
                                                if (oldItem != null) {
                                                    mCheckGoodsList.remove(oldItem);
                                                    if (mAlreadyPickHashMap.containsKey(goodEntity.Id) && mBasicUnitName.containsKey(goodEntity.Id)) {
                                                        goodEntity.AlreadyDispatchQuantity = NumberUtil.formatDouble2String(mAlreadyPickHashMap.get(goodEntity.Id)) + mBasicUnitName.get(goodEntity.Id);
                                                        goodEntity.NotDispatchQuantity = NumberUtil.formatDouble2String(mHashMap.get(goodEntity.Id)) + mBasicUnitName.get(goodEntity.Id);
                                                    }
                                                    mCheckGoodsList.add(0, goodEntity);
                                                }
                                            }
                                        } else {
                                            if (mAlreadyPickHashMap.containsKey(goodEntity.Id) && mBasicUnitName.containsKey(goodEntity.Id)) {
                                                goodEntity.AlreadyDispatchQuantity = NumberUtil.formatDouble2String(mAlreadyPickHashMap.get(goodEntity.Id)) + mBasicUnitName.get(goodEntity.Id);
                                                goodEntity.NotDispatchQuantity = NumberUtil.formatDouble2String(mHashMap.get(goodEntity.Id)) + mBasicUnitName.get(goodEntity.Id);
                                            }
                                            mCheckGoodsList.add(0, goodEntity);
                                        }
                                        // A full refresh is used because the row may have moved
                                        // from another position.
                                        mCheckHashMap.put(goodEntity.Id, oldQuantity);
                                        mCheckGoodsListAdapter.notifyDataSetChanged();
                                        setTotalGoods(false);
                                    }
                                } else {
                                    // First scan of a product: accepted only if it is on the
                                    // order, and its count starts at 1.0; otherwise the device
                                    // warns and vibrates.
                                    if (mHashMap.containsKey(goodEntity.Id)) {
                                        if (mAlreadyPickHashMap.containsKey(goodEntity.Id) && mBasicUnitName.containsKey(goodEntity.Id)) {
                                            goodEntity.AlreadyDispatchQuantity = NumberUtil.formatDouble2String(mAlreadyPickHashMap.get(goodEntity.Id)) + mBasicUnitName.get(goodEntity.Id);
                                            goodEntity.NotDispatchQuantity = NumberUtil.formatDouble2String(mHashMap.get(goodEntity.Id)) + mBasicUnitName.get(goodEntity.Id);
                                        }
                                        mCheckGoodsList.add(0, goodEntity);
                                        mCheckHashMap.put(goodEntity.Id, 1.0);
                                        // Only a new row at position 0 appeared, so an insert
                                        // notification is enough.
                                        mCheckGoodsListAdapter.notifyItemInserted(0);
                                        setTotalGoods(false);
                                    } else {
                                        ToastUtil.showToastShort(getString(R.string.remind_scan_check_not_in));
                                        VibrateUtil.Vibrate(ScanCheckActivity.this, 300);
                                    }
                                }
                            } else {
                                // Empty result: the barcode matches no product in the system.
                                ToastUtil.showToastShort(getString(R.string.product_not_in_system));
                                VibrateUtil.Vibrate(ScanCheckActivity.this, 300);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                        super.onFailure(errorCode, errorMsg, throwable);
                        // Transport failures and service errors show different messages and leave
                        // counts unchanged.
                        ToastUtil.showToastShort(getString(R.string.remind_network));
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        super.onError(errorCode, errorMsg);
                        ToastUtil.showToastShort(R.string.the_web_is_deserted);
                    }
                });
    }

    /**
     * Writes the scanned barcode into the search field. The TextWatcher then searches
     * automatically for 8, 12 or 13 digits; any other code waits for a search or an Enter key.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_GOODS_BARCODE && resultCode == RESULT_OK && data != null) {
            String barcode = data.getStringExtra("barcode");
            if (searchView != null && barcode != null) {
                searchView.getEditText().setText(barcode.trim());
            }
        }
    }

    /**
     * The back key clears the stored counts, as the left title icon does, then falls through to
     * the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DataSaver.setCurrentScanCheckGoods(null);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Enter is intercepted. On key release (action 1, ACTION_UP), it searches with the last
     * watched text. Both press and release are consumed by returning true without calling super,
     * so Enter never reaches the focused view. Other keys follow the normal dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = true;
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && 1 == (event.getAction())) {
            if (!StringUtil.isEmpty(result)) {
                doGoodsItemSearch(result.trim(),mainUrl);
            }
        } else {
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }
}
