/*
 * Edits one line item of a stock-check bill: it counts a product in one warehouse, lets the user
 * pick a unit and enter a quantity and a remark, and shows the price and total. There are two
 * modes. With a "goodsEntity" extra, the item is created on the server, the product's units are
 * fetched and the item is filled from the product. Otherwise the item at "goodsItem" is taken from
 * DataSaver's current list and edited in place. The text watchers and the unit picker write
 * straight into stockItem. Saving or deleting updates DataSaver's list, sends a local broadcast
 * telling which operation happened and at which position, and closes the screen.
 */
package com.valnevik.yifa.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.wx.wheelview.widget.WheelView;
import com.valnevik.yifa.R;
import com.valnevik.yifa.listener.SimpleTextWatcher;
import com.valnevik.yifa.net.RetrofitHelper;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.loadview.LoadingDialog;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.CheckBillItem;
import com.valnevik.yifa.net.custom.entity.GoodsDetailEntity;
import com.valnevik.yifa.net.custom.entity.ProductUnitEntity;
import com.valnevik.yifa.net.custom.entity.RepositoryInfoListEntity;
import com.valnevik.yifa.net.custom.entity.StockGoodsListEntity;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.NumberUtil;
import com.valnevik.yifa.util.PreferencesUtil;
import com.valnevik.yifa.util.StringUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.view.CustomEditItem;
import com.valnevik.yifa.view.DeleteItem;
import com.valnevik.yifa.view.EditAlertDialog;
import com.valnevik.yifa.view.TitleView;
import com.valnevik.yifa.view.WheelViewBottomDialog;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements View.OnClickListener only so that onClick can route the delete button; the other
 * views get anonymous listeners in init.
 */
public class CheckBillItemActivity extends BaseActivity implements
        View.OnClickListener {
    DeleteItem deleteItem;
    TitleView titleView;
    CustomEditItem ciStock, ciName, ciUnit, ciCheckNum, ciRemark, ciPrice, ciTotalPrice;
    /**
     * Unit whose BasicFactor converts the entered quantity; it is set by setUIData,
     * getDefaultUnitId or the unit picker, and the quantity watcher reads it.
     */
    private ProductUnitEntity.ValueEntity currentUnit;
    /**
     * In edit mode this is the element object held in DataSaver's list, so changes to its fields
     * are already in the list before saving; in create mode it is the Value returned by /Create.
     */
    private CheckBillItem.ValueEntity stockItem;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Non-null only when adding a new product; doSave and initView use this to tell create mode
     * from edit mode.
     */
    private StockGoodsListEntity.ValueEntity goodsEntity;
    /**
     * Index into DataSaver's current item list, 0 when the extra is absent; it is also sent as the
     * broadcast position.
     */
    private int itemPosition;
    /**
     * Warehouse id from the intent, used in the stock query filter and copied into WarehouseId of
     * a new item.
     */
    private int repositoryId;
    /**
     * When false, the price fields mask their digits.
     */
    private boolean VIEW_PURCHASEPRICE_PERMISSION;
    /**
     * Base address for every request in this activity, chosen once in onCreate.
     */
    private String mainUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_bill_detail);
        //设置公共的地址
        if (DataSaver.getCurrentAccount()) {
            mainUrl = Constants.CUrl.EXPERIENCE_URL;
        } else {
            mainUrl = Constants.CUrl.BASE_URL;
        }
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The extras and the permission flag must be read before initView, because initView
        // branches on goodsEntity, itemPosition and VIEW_PURCHASEPRICE_PERMISSION.
        itemPosition = getIntent().getIntExtra("goodsItem", 0);
        goodsEntity = getIntent().getParcelableExtra("goodsEntity");
        repositoryId = getIntent().getIntExtra("repositoryId", 0);
        initPermission();
        initView();
    }

    private void initPermission() {
        // The same account flag, or the administrator flag, grants the permission outright;
        // otherwise the stored "viewpurchaseprice_permission" preference decides.
        if (DataSaver.getCurrentAccount() || DataSaver.getAdministrator()) {
            VIEW_PURCHASEPRICE_PERMISSION = true;
        } else {
            VIEW_PURCHASEPRICE_PERMISSION = PreferencesUtil.getBoolean("viewpurchaseprice_permission");
        }
    }

    private void initView() {
        titleView = (TitleView) findViewById(R.id.titleView);
        ciStock = (CustomEditItem) findViewById(R.id.ciStock);
        ciName = (CustomEditItem) findViewById(R.id.ciName);
        ciUnit = (CustomEditItem) findViewById(R.id.ciUnit);
        ciCheckNum = (CustomEditItem) findViewById(R.id.ciCheckNum);
        ciRemark = (CustomEditItem) findViewById(R.id.ciRemark);
        ciPrice = (CustomEditItem) findViewById(R.id.ciPrice);
        ciTotalPrice = (CustomEditItem) findViewById(R.id.ciTotalPrice);
        deleteItem = (DeleteItem) findViewById(R.id.deleteItem);

        if (VIEW_PURCHASEPRICE_PERMISSION) {
            ciTotalPrice.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            ciPrice.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {
            // Adding the password variation keeps these numeric fields but shows their digits
            // masked, so users without the permission cannot read the prices.
            ciTotalPrice.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            ciPrice.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        }

        deleteItem.setOnClickListener(this);

        //从列表中取出当前条目，使详情与列表中的状态一致
        if (goodsEntity == null && DataSaver.getCurrentStockItemList() != null && DataSaver.getCurrentStockItemList().size() > 0) {
            stockItem = DataSaver.getCurrentStockItemList().get(itemPosition);
        }

        // Create mode: the delete button is hidden because the item is not in the list yet, and
        // the UI is filled later from the request callbacks.
        if (stockItem == null && goodsEntity != null) {
            createItem(mainUrl);
            deleteItem.setVisibility(View.GONE);
        } else {
            setUIData();
        }
        // In edit mode setUIData has already run, so its setText calls reach none of the watchers
        // that init attaches.
        init();
    }

    /**
     * The receiver gets the operation type and position: 0 for added, 1 for edited, 2 for deleted,
     * and -1 from doSave when no list exists; the position is -1 except for edits and deletes.
     */
    public void sendAutoSaveBroadcast(int operationItemType, int operationItemPosition) {
        Intent intent = new Intent();
        intent.putExtra("operationItemType", operationItemType);
        intent.putExtra("operationItemPosition", operationItemPosition);
        intent.setAction("com.valnevik.yifa.BROADCAST_ACTION_CREATECHECKBILL");
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    /**
     * 隐藏软键盘
     */
    public void hideInputMethod() {
        // Without a focused view there is no window token to use, so nothing is hidden.
        if (getCurrentFocus() != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(getCurrentFocus()
                            .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        }
    }

    /**
     * Starts the stock query, shows the name of the unit matching UnitId and makes it currentUnit,
     * then fills the name, quantity and remark and recomputes the prices. If no unit matches,
     * currentUnit keeps its earlier value.
     */
    private void setUIData() {
        //网络请求获取当前商品指定仓库下库存信息
        getRepositoryCondition(mainUrl);
        if (stockItem.ProductUnitList != null) {
            for (ProductUnitEntity.ValueEntity u : stockItem.ProductUnitList) {
                if (stockItem.UnitId == u.Id) {
                    ciUnit.getEditText().setText(u.Name);
                    currentUnit = u;
                }
            }
        }
        ciName.getEditText().setText(stockItem.ProductName);
        // A quantity of 0 leaves the field empty instead of showing a zero.
        ciCheckNum.getEditText().setText(stockItem.Quantity == 0 ? "" : NumberUtil.formatDouble2String(stockItem.Quantity));
        ciRemark.getEditText().setText(stockItem.Remark);
        setPrice();
    }

    private void init() {
        titleView.setLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInputMethod();
                finish();
            }
        });
        titleView.setRightTextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSave();
            }
        });
        // Pressing Done on the quantity or remark keyboard saves; returning false lets the default
        // editor handling continue.
        TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    doSave();
                }
                return false;
            }
        };
        // The unit text cannot be typed; it changes only through the wheel dialog opened below.
        ciUnit.getEditText().setEnabled(false);
        ciUnit.setOnItemClickListener(new View.OnClickListener() {
            // Updated only by the wheel's selection callback. It is a field of this listener, so
            // it keeps its value between openings of the dialog and is what OK reads.
            private int mPosition;

            @Override
            public void onClick(View v) {
                if (stockItem.ProductUnitList != null) {
                    final WheelViewBottomDialog dialog = new WheelViewBottomDialog(mActivity);
                    List<String> wheelData = new ArrayList<>();
                    for (ProductUnitEntity.ValueEntity unit : stockItem.ProductUnitList) {
                        wheelData.add(unit.Name);
                        // Preselects the wheel row of the unit currently on the item.
                        if (unit.Id == stockItem.UnitId) {
                            dialog.setIndex(stockItem.ProductUnitList.indexOf(unit));
                        }
                    }
                    dialog.setWheelData(wheelData);
                    dialog.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
                        @Override
                        public void onItemSelected(int position, Object o) {
                            mPosition = position;
                        }
                    });
                    dialog.setOkBtnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            currentUnit = stockItem.ProductUnitList.get(mPosition);
                            ciUnit.getEditText().setText(currentUnit.Name);
                            stockItem.UnitId = currentUnit.Id;
                            // Converts the count to basic units: with a factor of 12 and a
                            // quantity of 3, BasicQuatity becomes 36.
                            stockItem.BasicQuatity = currentUnit.BasicFactor * stockItem.Quantity;
                            setPrice();
                        }
                    });
                    dialog.setTitle(getString(R.string.wheel_dialog_title_name_unit));
                    dialog.show();
                }
            }
        });

        //添加手动输入
        ciCheckNum.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        ciCheckNum.setOnEditTextActionListener(mOnEditorActionListener);
        // The signed flag allows a negative count to be typed.
        ciCheckNum.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        ciCheckNum.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text that does not parse, such as "", "-" or ".", leaves the number at 0, so
                // clearing the field sets Quantity to 0.
                double number = 0;
                try {
                    number = Double.parseDouble(s.toString());
                } catch (NumberFormatException e) {
                }
                if (stockItem != null) {
                    stockItem.Quantity = number;
                    // Keeps BasicQuatity in step with the typed count in the current unit, then
                    // refreshes price and total.
                    stockItem.BasicQuatity = currentUnit.BasicFactor * stockItem.Quantity;
                    setPrice();
                }

            }
        });

        //添加手动输入备注
        ciRemark.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        ciRemark.setOnEditTextActionListener(mOnEditorActionListener);
        ciRemark.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                if (stockItem != null) {
                    // The remark is stored trimmed on every keystroke, so the item already holds
                    // it when saving.
                    stockItem.Remark = s.toString().trim();
                }
            }
        });


    }

    /**
     * For the unit matching UnitId, the unit price is BasicUnitPrice times BasicFactor and the
     * total is that times Quantity, rounded by NumberUtil.formatDouble. Example: basic price 2.5,
     * factor 12 and quantity 3 give a price of 30 and a total of 90. If no unit matches, both
     * fields stay unchanged.
     */
    private void setPrice() {
        for (ProductUnitEntity.ValueEntity unit : stockItem.ProductUnitList) {
            if (stockItem.UnitId == unit.Id) {
                ciPrice.getEditText().setText(NumberUtil.formatDouble2String(stockItem.BasicUnitPrice * unit.BasicFactor));
                stockItem.TotalPrice = NumberUtil.formatDouble(stockItem.BasicUnitPrice * unit.BasicFactor * stockItem.Quantity);
                ciTotalPrice.getEditText().setText(NumberUtil.formatDouble2String(stockItem.TotalPrice));
            }
        }

    }


    //创建盘点单明细
    private void createItem(String main) {
        // Asks the server for a new StockCheckBillItem with empty Param and Body; on success the
        // returned Value becomes stockItem and the product fetch is chained. If Value is null,
        // nothing further happens.
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "StockCheckBillItem");
        params.put("Param", "");
        params.put("Body", "");
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(main + "/Create", params, CheckBillItem.class, new RequestListener<CheckBillItem>() {
            @Override
            public void onSuccess(CheckBillItem entity) {
                super.onSuccess(entity);
                stockItem = entity.Value;
                if (stockItem != null) {
                    getGoodsInfo(mainUrl);
                }
            }
        });
    }

    //获取指定商品的详细
    private void getGoodsInfo(String main) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "Product");
        params.put("Param", "");
        // Body carries the filter selecting the product, e.g. "Id=15".
        params.put("Body", "Id=" + goodsEntity.ProductId);
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(main + "/Fetch", params, GoodsDetailEntity.class, new RequestListener<GoodsDetailEntity>() {
            @Override
            public void onSuccess(GoodsDetailEntity entity) {
                super.onSuccess(entity);
                // Only the product's unit list is taken from the reply; on an error a toast is
                // shown and the item stays without units or filled fields.
                if (!entity.HasError) {
                    stockItem.ProductUnitList = entity.Value.ProductUnitList;
                    //获取数据后填充明细
                    setData();

                } else {
                    ToastUtil.showToastShort(getString(R.string.get_goods_info_none));
                }
            }
        });
    }

    /**
     * Copies product, location, batch and stock fields from the chosen goods entry into the
     * created item: KKQuantity goes to OldEndQuantity, Quantity to StockQuantity, and Price0 to
     * BasicUnitPrice, which setPrice multiplies by the unit factor.
     */
    private void setData() {
        stockItem.ProductId = goodsEntity.ProductId;
        stockItem.LocationId = goodsEntity.LocationId;
        stockItem.LocationName = goodsEntity.LocationName;
        stockItem.WarehouseId = repositoryId;
        stockItem.ProductName = goodsEntity.ProductName;
        stockItem.BatchId = goodsEntity.BatchId;
        stockItem.ProductCode = goodsEntity.Code;
        stockItem.Mnemonic = goodsEntity.Mnemonic;
        stockItem.PackSpec = goodsEntity.PackSpec;
        stockItem.CategoryName = goodsEntity.ProductCategoryName;
        stockItem.BrandName = goodsEntity.ProductBrandName;
        stockItem.OldEndQuantity = goodsEntity.KKQuantity;
        stockItem.StockQuantity = goodsEntity.Quantity;
        stockItem.BasicUnitPrice = goodsEntity.Price0;
        //设置基本单位的Id
        for (ProductUnitEntity.ValueEntity unit : stockItem.ProductUnitList) {
            if (unit.IsBasic) {
                stockItem.BasicUnitId = unit.Id;
            }
        }
        //获取默认的单位值
        getDefaultUnitId();
        //设置UI展示
        setUIData();
    }

    /**
     * Picks the last unit flagged IsDefault and sets BasicQuatity to its factor, i.e. one of that
     * unit. Example: box (factor 12, default) and piece (factor 1) gives UnitId of box and
     * BasicQuatity 12. When no unit is default and UnitId is still 0, the first unit in the list
     * is used.
     */
    private void getDefaultUnitId() {
        if (stockItem.ProductUnitList != null) {
            for (ProductUnitEntity.ValueEntity u : stockItem.ProductUnitList) {
                if (u.IsDefault) {
                    stockItem.UnitId = u.Id;
                    currentUnit = u;
                    //为后面计算金额提供
                    stockItem.BasicQuatity = u.BasicFactor;
                }
            }
            if (stockItem.UnitId == 0) {
                stockItem.UnitId = stockItem.ProductUnitList.get(0).Id;
                stockItem.BasicQuatity = stockItem.ProductUnitList.get(0).BasicFactor;
                currentUnit = stockItem.ProductUnitList.get(0);
            }
        }
    }


    private void doSave() {
        // Without network or an item, nothing is saved and the screen stays open.
        if (!AppInfoUtil.isNetworkAvailable(this) || stockItem == null) {
            return;
        }
        int operationItemType = -1;
        int operationItemPosition = -1;
        List<CheckBillItem.ValueEntity> stockGoodsItemList = DataSaver.getCurrentStockItemList();
        if (stockGoodsItemList != null) {
            // A new item is appended to DataSaver's list here. An existing item needs no list
            // change because its fields were edited in place, so only its position is reported.
            if (goodsEntity != null) {//goodsEntity不为空表示新增的商品
                operationItemType = 0;
                DataSaver.addStockGoodsItem(stockItem);
            } else {
                operationItemType = 1;
                operationItemPosition = itemPosition;
            }
        }
        // The broadcast is sent even when the list is null, carrying type -1.
        sendAutoSaveBroadcast(operationItemType, operationItemPosition);
        hideInputMethod();
        finish();
    }


    private void onDeleteClick() {
        // The shared edit dialog is reused as a plain confirmation by hiding its input field.
        final EditAlertDialog dialog = new EditAlertDialog(this);
        dialog.setTitle(getString(R.string.delete_dialog_title));
        dialog.setOkText(getString(R.string.ok));
        dialog.setContent(getString(R.string.delete_dialog_content));
        dialog.getEditText().setVisibility(View.GONE);
        dialog.setOkBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int operationItemType = 2;
                int operationItemPosition = itemPosition;
                // The item is removed from DataSaver's list before the broadcast, so the receiver
                // sees the list without it.
                DataSaver.removeStockGoodsItem(stockItem);
                sendAutoSaveBroadcast(operationItemType, operationItemPosition);
                hideInputMethod();
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Only the delete button is registered with this listener.
        switch (v.getId()) {
            case R.id.deleteItem:
                onDeleteClick();
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // An Enter key release anywhere in the window saves and consumes the event; matching only
        // ACTION_UP gives one save per press.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && KeyEvent.ACTION_UP == event.getAction()) {
            doSave();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Looks up the product's stock in the chosen warehouse with a filter like "ProductId=15 and
     * WarehouseId=3". The request runs on a new thread, the results arrive on the main thread, and
     * bindToLifecycle ties the subscription to this activity.
     */
    private void getRepositoryCondition(final String urlMain) {
        final LoadingDialog mLoadingDialog = new LoadingDialog(this, getString(R.string.remind_get_stock));
        RetrofitHelper.getRepositoryInfoListApi(urlMain)
                .getRepositoryInfoList("StockInfoForToolTipList", "", "ProductId=" + stockItem.ProductId + " and WarehouseId=" + repositoryId, "", AppInfoUtil.getToken())
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<RepositoryInfoListEntity>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        // The loading dialog is shown when subscribing and dismissed in onNext,
                        // onError and onComplete, whichever runs.
                        mLoadingDialog.show();
                    }

                    @Override
                    public void onNext(@NonNull RepositoryInfoListEntity entity) {
                        mLoadingDialog.dismiss();
                        // Shows the first record's QuantityPackString, or the "nothing" text when
                        // that string is empty, the reply has an error or no record came back.
                        if (!entity.HasError && entity.Value.size() > 0) {
                            ciStock.getEditText().setText(TextUtils.isEmpty(entity.Value.get(0).QuantityPackString) ? getString(R.string.nothing) : entity.Value.get(0).QuantityPackString);
                        } else {
                            ciStock.getEditText().setText(R.string.nothing);
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        mLoadingDialog.dismiss();
                        // The field is set to "nothing" only when the error carries a message;
                        // otherwise its text is left unchanged.
                        if (!StringUtil.isEmpty(e.getMessage())) {
                            ciStock.getEditText().setText(R.string.nothing);
                        }
                    }

                    @Override
                    public void onComplete() {
                        mLoadingDialog.dismiss();
                    }
                });
    }
}
