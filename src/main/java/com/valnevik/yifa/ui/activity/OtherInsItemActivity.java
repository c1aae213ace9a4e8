/*
 * Edits one line item of a stock-in bill, either for a newly picked product or for an item already
 * held in DataSaver's item list. For a new product, the code asks the server to create a blank
 * item and fills it from the product. If the product has two property ids, it first loads stock
 * info and both property value lists and builds a quantity grid. Text watchers write every edit
 * straight into instorageItem, using currentUnit for unit conversion. doSave and the delete dialog
 * then add, merge or remove rows in DataSaver's list. They report what changed through a local
 * broadcast and close the screen.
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

import com.kelin.scrollablepanel.library.ScrollablePanel;
import com.loopj.android.http.RequestParams;
import com.wx.wheelview.widget.WheelView;
import com.valnevik.yifa.R;
import com.valnevik.yifa.listener.SimpleTextWatcher;
import com.valnevik.yifa.net.RetrofitHelper;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.loadview.LoadingDialog;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.GoodsDetailEntity;
import com.valnevik.yifa.net.custom.entity.GoodsListEntity;
import com.valnevik.yifa.net.custom.entity.ProductLocationEntity;
import com.valnevik.yifa.net.custom.entity.ProductProperyEntity;
import com.valnevik.yifa.net.custom.entity.ProductProperyListEntity;
import com.valnevik.yifa.net.custom.entity.ProductUnitEntity;
import com.valnevik.yifa.net.custom.entity.RepositoryDetailEntity;
import com.valnevik.yifa.net.custom.entity.RepositoryInfoListEntity;
import com.valnevik.yifa.net.custom.entity.StockInBillItem;
import com.valnevik.yifa.ui.adapter.ScrollablePanelAdapterOtherIns;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.LogUtil;
import com.valnevik.yifa.util.NumberUtil;
import com.valnevik.yifa.util.PreferencesUtil;
import com.valnevik.yifa.util.StringUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.view.CustomEditItem;
import com.valnevik.yifa.view.DeleteItem;
import com.valnevik.yifa.view.DetailsGoodsItem;
import com.valnevik.yifa.view.EditAlertDialog;
import com.valnevik.yifa.view.TitleView;
import com.valnevik.yifa.view.WheelViewBottomDialog;
import com.valnevik.yifa.vo.SelectedPropery;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OtherInsItemActivity extends BaseActivity implements View.OnClickListener {
    TitleView titleView;
    DeleteItem deleteItem;
    DetailsGoodsItem detailsGoodsItem;
    CustomEditItem ciNumber;
    CustomEditItem ciUnit;
    CustomEditItem ciUnitPrice;
    CustomEditItem ciDiscount;
    CustomEditItem ciTotalPrice;
    CustomEditItem ciRemark;
    CustomEditItem ciProperyId1;
    CustomEditItem ciProperyId2;
    CustomEditItem ciProductLocation;
    /**
     * Grid of property1 × property2 quantity cells; initView keeps it visible only when the picked
     * product has both property ids non-zero.
     */
    ScrollablePanel mScrollablePanel;
    View viewTop;
    View viewBottom;


    /**
     * 入库单条目实体
     */
    private StockInBillItem.ValueEntity instorageItem;

    /**
     * 入库单条目位置
     */
    private int itemPosition;

    /**
     * 商品条目
     */
    private GoodsListEntity.ValueEntity goodsEntity;

    /**
     * Intent extra key for the bill id; the value read (default 0) is copied into the new item's
     * BillId by setData.
     */
    public static final String EXTRA_BILL_ID = "bill_id";
    private int billId;
    /**
     * Unit that converts Quantity to BasicQuantity and prices via BasicFactor. setUIData,
     * getDefaultUnitId or the unit dialog set it, and the quantity, price and grid handlers read
     * it without a null check, so it has to be assigned before those fire.
     */
    private ProductUnitEntity.ValueEntity currentUnit;

    /**
     * True for the current account or an administrator, otherwise taken from a preference; when
     * false, init gives the price fields a password input variation.
     */
    private boolean VIEW_PURCHASEPRICE_PERMISSION = false;
    /**
     * Created only after the second property list has loaded, in getProductProperyList2.
     */
    private ScrollablePanelAdapterOtherIns mScrollablePanelAdapter;
    /**
     * 已选择属性
     */
    private List<SelectedPropery> mSelectedProperies = new ArrayList<>();
    /**
     * 属性1的集合
     */
    private List<StockInBillItem.ValueEntity.ProperyListEntity> productPropery1 = new ArrayList<>();
    /**
     * 属性2的集合
     */
    private List<StockInBillItem.ValueEntity.ProperyListEntity> productPropery2 = new ArrayList<>();
    /**
     * Result of the latest successful warehouse fetch; the location dialog's OK handler reads the
     * chosen location from it by wheel position.
     */
    private RepositoryDetailEntity repositoryEntity;
    /**
     * Read from the "WarehouseId" extra; 0 disables the location picker and makes generateData
     * match no stock rows.
     */
    private int warehouseId;

    /**
     * 是否合并
     */
    private boolean isAutoMerge;
    /**
     * Server base address picked in onCreate from DataSaver.getCurrentAccount(); every request in
     * this class is sent to it.
     */
    private String mainUrl;

    /**
     * 库存信息
     */
    private RepositoryInfoListEntity repositoryInfoListEntity;
    private LocalBroadcastManager mLocalBroadcastManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mainUrl, isAutoMerge and the permission flag are set before initView, because initView
        // may start requests and init chooses input types from the flag.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instorage_item);
        if (DataSaver.getCurrentAccount()){
            mainUrl = Constants.CUrl.EXPERIENCE_URL;
        } else {
            mainUrl=Constants.CUrl.BASE_URL;
        }
        mLocalBroadcastManager=LocalBroadcastManager.getInstance(this);
        isAutoMerge = PreferencesUtil.getBoolean("order_item_automatic_merge", false);
        initPermission();
        initView();
    }

    private void initPermission() {
        // Current account or administrator always see purchase prices; other users depend on the
        // stored permission preference.
        if (DataSaver.getCurrentAccount() || DataSaver.getAdministrator()) {
            VIEW_PURCHASEPRICE_PERMISSION = true;
        } else {
            VIEW_PURCHASEPRICE_PERMISSION = PreferencesUtil.
                    getBoolean("viewpurchaseprice_permission");
        }
    }

    private void initView() {
        detailsGoodsItem = findViewById(R.id.detailsGoodsItem);
        titleView = findViewById(R.id.titleView);
        deleteItem = findViewById(R.id.deleteItem);
        ciNumber = findViewById(R.id.ciNumber);
        ciUnit = findViewById(R.id.ciUnit);
        ciUnitPrice = findViewById(R.id.ciUnitPrice);
        ciDiscount = findViewById(R.id.ciDiscount);
        ciTotalPrice = findViewById(R.id.ciTotalPrice);
        ciRemark = findViewById(R.id.ciRemark);
        ciProperyId2 = findViewById(R.id.ciProperyId2);
        ciProperyId1 = findViewById(R.id.ciProperyId1);
        mScrollablePanel = findViewById(R.id.scrollable_panel);
        ciProductLocation = findViewById(R.id.ciProductLocation);
        viewTop = findViewById(R.id.viewTop);
        viewBottom = findViewById(R.id.viewBottom);

        // Only the delete row is routed through this activity's onClick.
        deleteItem.setOnClickListener(this);

        // Title depends on the current stock type: type 303 gets the instorage title, every other
        // type the other-ins title.
        if (DataSaver.getCurrentStockType() == 303) {
            titleView.setTitle(getString(R.string.instorage_item_title));
        } else {
            titleView.setTitle(getString(R.string.otherins_item_activity_title));
        }

        ciDiscount.setVisibility(View.GONE);

        billId = getIntent().getIntExtra(EXTRA_BILL_ID, 0);

        // "instorageItemEntity" carries an existing item, "instorageItem" its list index and
        // "goodsEntity" a newly picked product; at most one mode is expected to be used.
        instorageItem = getIntent().getParcelableExtra("instorageItemEntity");
        itemPosition = getIntent().getIntExtra("instorageItem", 0);
        goodsEntity = getIntent().getParcelableExtra("goodsEntity");
        //仓库ID
        warehouseId = getIntent().getIntExtra("WarehouseId", 0);

        // With neither object in the intent, the item is taken from DataSaver's list at
        // itemPosition; for example, only a position of 3 selects the fourth stored row.
        if (goodsEntity == null && instorageItem == null) {
            if (DataSaver.getOtherInsItemList() != null && DataSaver.getOtherInsItemList().size() > 0) {
                instorageItem = DataSaver.getOtherInsItemList().get(itemPosition);
            }
        }
        if (goodsEntity != null) {
            deleteItem.setVisibility(View.GONE);
            //有属性
            if (goodsEntity.ProperyId1 != 0 && goodsEntity.ProperyId2 != 0) {
                ciProperyId1.setVisibility(View.GONE);
                ciProperyId2.setVisibility(View.GONE);
                ciNumber.setVisibility(View.GONE);
                getRepositoryCondition(mainUrl);
            } else {
                // Product without two properties: the grid and its separators are hidden and the
                // blank item is created at once.
                viewBottom.setVisibility(View.GONE);
                viewTop.setVisibility(View.GONE);
                ciProperyId1.setVisibility(View.GONE);
                ciProperyId2.setVisibility(View.GONE);
                mScrollablePanel.setVisibility(View.GONE);
                createItem(mainUrl);
            }
        } else if (instorageItem != null) {
            viewBottom.setVisibility(View.GONE);
            viewTop.setVisibility(View.GONE);
            mScrollablePanel.setVisibility(View.GONE);
            // An existing item brings its own property value lists, so they become the lists this
            // screen works on.
            productPropery1 = instorageItem.ProperyList1;
            productPropery2 = instorageItem.ProperyList2;
            // If either property name is missing, both labels are fetched from the server;
            // getProductProperyParent1 starts that and chains to the second.
            if (StringUtil.isEmpty(instorageItem.ProductProperyId1Name) || StringUtil.isEmpty(instorageItem.ProductProperyId2Name)) {
                getProductProperyParent1(mainUrl, instorageItem.ProductProperyId1);
            } else {
                ciProperyId1.setItemName(instorageItem.ProductProperyId1Name);
                ciProperyId2.setItemName(instorageItem.ProductProperyId2Name);
            }
            if (instorageItem.ProperyList1 != null && instorageItem.ProperyList1.size() > 0) {
                LogUtil.e("属性1List", "" + instorageItem.ProperyList1.size());
                // Shows the name of the value whose Id equals the item's ProperyId1; with no match
                // the field stays empty.
                for (StockInBillItem.ValueEntity.ProperyListEntity ProperyList1 : instorageItem.ProperyList1) {
                    if (ProperyList1.Id == instorageItem.ProperyId1) {
                        ciProperyId1.getEditText().setText(ProperyList1.Name);
                    }
                }
            } else {
                // An item without a value list hides the row only when it also has no property id.
                if (instorageItem.ProperyId1 == 0) {
                    ciProperyId1.setVisibility(View.GONE);
                }
            }
            if (instorageItem.ProperyList2 != null && instorageItem.ProperyList2.size() > 0) {
                LogUtil.e("属性2List", "" + instorageItem.ProperyList2.size());
                LogUtil.e("instorageItem != null,instorageItem.ProperyId2=", "" + instorageItem.ProperyId2);
                for (StockInBillItem.ValueEntity.ProperyListEntity ProperyList2 : instorageItem.ProperyList2) {
                    if (ProperyList2.Id == instorageItem.ProperyId2) {
                        ciProperyId2.getEditText().setText(ProperyList2.Name);
                    }
                }
            } else {
                if (instorageItem.ProperyId2 == 0) {
                    ciProperyId2.setVisibility(View.GONE);
                }
            }
            // The existing item is displayed before init attaches the text watchers, so the
            // setText calls in setUIData do not fire them; in create mode setUIData runs later
            // from a response, after the watchers exist.
            setUIData();
        }
        init();
    }

    private void init() {
        titleView.setLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back leaves without saving; edits already written into instorageItem are not put
                // back into DataSaver's list here.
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

        // Location text cannot be typed; tapping the row fetches the warehouse and offers a wheel,
        // but only when a warehouse id was passed.
        ciProductLocation.getEditText().setEnabled(false);
        ciProductLocation.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (warehouseId != 0) {
                    getProductLocationListData(mainUrl, warehouseId, true);
                }
            }
        });
        /**
         * 软键盘完成键监听事件
         */
        TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == 6) {
                    // 完成键执行保存
                    doSave();
                }
                return false;
            }
        };

        ciUnitPrice.setEditable(true);
        //单位选择
        ciUnit.getEditText().setEnabled(false);
        ciUnit.setOnItemClickListener(new View.OnClickListener() {
            // Last wheel position reported; it is a field of this listener, so it starts at 0 and
            // keeps its value between openings of the dialog.
            private int mPosition;

            @Override
            public void onClick(View v) {
                // The dialog is offered only when the item has a unit list, which also needs
                // instorageItem to exist.
                if (instorageItem.ProductUnitList != null) {
                    final WheelViewBottomDialog dialog = new WheelViewBottomDialog(mActivity);
                    List<String> wheelData = new ArrayList<>();
                    for (ProductUnitEntity.ValueEntity item : instorageItem.ProductUnitList) {
                        wheelData.add(item.Name);
                        // Preselects the wheel at the index of the item's current unit.
                        if (item.Id == instorageItem.UnitId) {
                            dialog.setIndex(instorageItem.ProductUnitList.indexOf(item));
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
                            // Applying a unit recomputes BasicQuantity as BasicFactor × Quantity,
                            // e.g. factor 12 and quantity 2 give 24, then setPrice(true)
                            // recomputes the total and the pack string is rebuilt.
                            ProductUnitEntity.ValueEntity unit = instorageItem.ProductUnitList.get(mPosition);
                            ciUnit.getEditText().setText(unit.Name);
                            instorageItem.UnitId = unit.Id;
                            currentUnit = unit;
                            instorageItem.BasicQuantity = currentUnit.BasicFactor * instorageItem.Quantity;
                            setPrice(true);
                            detailsGoodsItem.setUnit(NumberUtil.formatDouble2String(instorageItem.Quantity) + unit.Name);
                            setPackString();
                        }
                    });
                    dialog.setTitle(getString(R.string.wheel_dialog_title_name_unit));
                    dialog.show();
                }
            }
        });

        // Without the permission, both the summary and the edit fields mask prices while keeping
        // decimal number input.
        if (VIEW_PURCHASEPRICE_PERMISSION) {
            ciTotalPrice.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            ciUnitPrice.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {
            detailsGoodsItem.setPriceInputTypePassword();
            detailsGoodsItem.setTotalPriceInputTypePassword();
            ciTotalPrice.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            ciUnitPrice.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        }
        ciUnitPrice.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!TextUtils.isEmpty(s.toString())) {
                    detailsGoodsItem.setPrice(s.toString().trim());
                    if (instorageItem != null) {
                        try {
                            instorageItem.BasicUnitPrice = Double.parseDouble(s.toString().trim());
                            instorageItem.TotalPrice = NumberUtil.formatDouble(instorageItem.BasicUnitPrice * currentUnit.BasicFactor * instorageItem.Quantity);
                            ciTotalPrice.getEditText().setText(NumberUtil.formatDouble2String(instorageItem.TotalPrice));
                            detailsGoodsItem.setTotalPrice("￥" + NumberUtil.formatDouble2String(instorageItem.TotalPrice));
                        } catch (NumberFormatException e) {
                        }
                    }
                }
            }
        });

        ciNumber.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        ciNumber.setOnEditTextActionListener(mOnEditorActionListener);
        ciNumber.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Selection and select-all-on-focus make the first keystroke replace the shown quantity
        // instead of appending to it.
        ciNumber.getEditText().setSelection(0, ciNumber.getEditText().getText().length());
        ciNumber.getEditText().setSelectAllOnFocus(true);
        ciNumber.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!TextUtils.isEmpty(s.toString())) {
                    try {
                        double number = Double.parseDouble(s.toString().trim());
                        if (instorageItem != null) {
                            instorageItem.Quantity = number;
                            instorageItem.BasicQuantity = currentUnit.BasicFactor * instorageItem.Quantity;
                            detailsGoodsItem.setUnit(NumberUtil.formatDouble2String(number) + currentUnit.Name);
                            setPrice(true);
                            setPackString();
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        });

        ciRemark.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                if (instorageItem != null) {
                    instorageItem.Remark = s.toString().trim();
                }
            }
        });

        ciTotalPrice.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (instorageItem != null) {
                    try {
                        instorageItem.TotalPrice = Double.parseDouble(s.toString().trim());
                        detailsGoodsItem.setTotalPrice("￥" + NumberUtil.formatDouble2String(instorageItem.TotalPrice));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        });
    }

    /**
     * Pack string is the formatted quantity directly followed by the unit name, with no separator;
     * nothing is set until a unit is known.
     */
    private void setPackString() {
        if (instorageItem != null && currentUnit != null) {
            instorageItem.PaskString = NumberUtil.formatDouble2String(instorageItem.Quantity) + currentUnit.Name;
        }
    }

    /**
     * 刷新价格
     */
    private void setPrice(boolean resetTotalPrice) {
        // With true the total is recomputed from price, factor and quantity; with false the stored
        // total is kept, so a total loaded with the item is shown as it is.
        if (resetTotalPrice) {
            instorageItem.TotalPrice = NumberUtil.formatDouble(instorageItem.BasicUnitPrice * currentUnit.BasicFactor * instorageItem.Quantity);
        }
        // Rewriting both fields fires their watchers, which store the parsed values back into the
        // item.
        ciUnitPrice.getEditText().setText(NumberUtil.formatDouble2String(instorageItem.BasicUnitPrice));
        ciTotalPrice.getEditText().setText(NumberUtil.formatDouble2String(instorageItem.TotalPrice));
        String tempTotalPrice = NumberUtil.formatDouble2String(instorageItem.TotalPrice);
        detailsGoodsItem.setTotalPrice("￥" + tempTotalPrice);
        // In grid mode the summary shows the sum of all cell quantities, counting unparseable
        // cells as 0: cells "2", "3" and "x" give 5, and with price 1.5 and factor 1 the shown
        // total is 7.5.
        if (mSelectedProperies.size() > 0) {
            double count = 0;
            for (SelectedPropery item : mSelectedProperies) {
                String number = item.Number;
                double quantity = 0;
                try {
                    quantity = Double.parseDouble(number);
                } catch (NumberFormatException ignored) {
                }
                count += quantity;
            }
            detailsGoodsItem.setUnit(NumberUtil.formatDouble2String(count) + currentUnit.Name);
            double mapTotalPrice = NumberUtil.formatDouble(instorageItem.BasicUnitPrice * currentUnit.BasicFactor * count);
            detailsGoodsItem.setTotalPrice("￥" + NumberUtil.formatDouble2String(mapTotalPrice));
        }
    }

    private void setUIData() {
        // Picks currentUnit as the unit whose Id equals UnitId and fills BasicUnitId from the unit
        // marked IsBasic when it is still 0; null entries are skipped.
        if (instorageItem.ProductUnitList != null) {
            for (ProductUnitEntity.ValueEntity unit : instorageItem.ProductUnitList) {
                if (unit != null) {
                    if (instorageItem.UnitId == unit.Id) {
                        ciUnit.getEditText().setText(unit.Name);
                        currentUnit = unit;
                    }
                    if (instorageItem.BasicUnitId == 0 && unit.IsBasic) {
                        instorageItem.BasicUnitId = unit.Id;
                    }
                }
            }
        }
        // A zero quantity shows as an empty field so the user types a fresh value; focus goes to
        // the quantity.
        ciNumber.getEditText().setText(instorageItem.Quantity == 0 ? "" : NumberUtil.formatDouble2String(instorageItem.Quantity));
        ciNumber.requestFocus();
        ciRemark.getEditText().setText(instorageItem.Remark);

        detailsGoodsItem.setName(instorageItem.ProductName);
        detailsGoodsItem.setSpec(instorageItem.PackSpec);
        detailsGoodsItem.setPrice(NumberUtil.formatDouble2String(instorageItem.BasicUnitPrice));
        // Reads currentUnit.Name, so UnitId must match a unit in the list or currentUnit must
        // already be set.
        detailsGoodsItem.setUnit(NumberUtil.formatDouble2String(instorageItem.Quantity) + currentUnit.Name);
        setPrice(false);
    }

    /**
     * 创建入库单条目
     *
     * @param url 请求的地址
     */
    private void createItem(String url) {
        // Asks the server for a new blank bill item; its Value becomes instorageItem and setData
        // fills it from the picked product.
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "StockInOutBillItem");
        params.put("Param", "");
        params.put("Body", "");
        params.put("Token", AppInfoUtil.getToken());

        Requester.post(url + "/Create", params, StockInBillItem.class, new RequestListener<StockInBillItem>() {
            @Override
            public void onSuccess(StockInBillItem entity) {
                super.onSuccess(entity);
                instorageItem = entity.Value;
                setData();
            }
        });
    }

    /**
     * Fetches the product by id and copies its unit list into the item before setData.
     */
    private void getGoodsInfo(String url) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "Product");
        params.put("Param", "");
        params.put("Body", "Id=" + goodsEntity.Id);
        params.put("Token", AppInfoUtil.getToken());

        Requester.post(url + "/Fetch", params, GoodsDetailEntity.class, new RequestListener<GoodsDetailEntity>() {
            @Override
            public void onSuccess(GoodsDetailEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError) {
                    instorageItem.ProductUnitList = entity.Value.ProductUnitList;
                    setData();
                } else {
                    ToastUtil.showToastShort(getString(R.string.get_goods_info_none));
                }
            }
        });
    }

    private void setData() {
        // Copies property names and ids from the product. In grid mode the value lists are already
        // loaded, so the item defaults to the first value of each; in simple mode they are empty
        // and the ids stay as returned by the server.
        instorageItem.ProductProperyId1Name = goodsEntity.ProperyId1Name;
        instorageItem.ProductProperyId2Name = goodsEntity.ProperyId2Name;
        if (productPropery1.size() > 0) {
            instorageItem.ProperyId1 = productPropery1.get(0).Id;
            instorageItem.ProperyList1 = productPropery1;
        }
        if (productPropery2.size() > 0) {
            instorageItem.ProperyId2 = productPropery2.get(0).Id;
            instorageItem.ProperyList2 = productPropery2;
        }
        instorageItem.ProductProperyId1 = goodsEntity.ProperyId1;
        instorageItem.ProductProperyId2 = goodsEntity.ProperyId2;

        if (instorageItem.ProductUnitList == null) {
            instorageItem.ProductUnitList = new ArrayList<>();
        }
        instorageItem.ProductUnitList = goodsEntity.ProductUnitList;
        // Bill, product, default location, naming and category fields come from the picked
        // product; the product's Price0 becomes the starting per-basic-unit price.
        instorageItem.BillId = billId;
        instorageItem.ProductId = goodsEntity.Id;
        instorageItem.ProductCode = goodsEntity.Code;
        instorageItem.LocationId = goodsEntity.DefaultLocationId;
        instorageItem.LocationName = goodsEntity.DefaultLocationName;
        instorageItem.ProductName = goodsEntity.Name;
        instorageItem.ProductCode = goodsEntity.Code;
        instorageItem.PackSpec = goodsEntity.PackSpec;
        instorageItem.CategoryName = goodsEntity.CategoryName;
        instorageItem.BrandName = goodsEntity.BrandName;
        instorageItem.BasicUnitPrice = goodsEntity.Price0;
        instorageItem.BillTypeId = DataSaver.getCurrentStockType();

        // BasicUnitId is the Id of the unit marked IsBasic; if several are marked, the last one
        // wins.
        if (instorageItem.ProductUnitList != null && instorageItem.ProductUnitList.size() > 0) {
            for (ProductUnitEntity.ValueEntity item : instorageItem.ProductUnitList) {
                if (item.IsBasic) {
                    instorageItem.BasicUnitId = item.Id;
                }
            }
        }
        // The default unit must be chosen before setUIData, which looks up currentUnit by UnitId.
        getDefaultUnitId();
        setUIData();
    }

    private void getDefaultUnitId() {
        // Units [piece (IsBasic), box (IsDefault)] give UnitId = box and BasicUnitId = piece. If
        // no unit is default and UnitId is still 0, the first unit is used, which needs a
        // non-empty list.
        if (instorageItem.ProductUnitList != null) {
            for (ProductUnitEntity.ValueEntity unit : instorageItem.ProductUnitList) {
                if (unit.IsDefault) {
                    instorageItem.UnitId = unit.Id;
                    currentUnit = unit;
                }
                if (unit.IsBasic) {
                    instorageItem.BasicUnitId = unit.Id;
                }
            }
            if (instorageItem.UnitId == 0) {
                currentUnit = instorageItem.ProductUnitList.get(0);
                instorageItem.UnitId = currentUnit.Id;
            }
        }
    }

    /**
     * 获取库位详情的数据
     *
     * @param url         请求的地址
     * @param warehouseId 仓库的Id
     * @param isShow      是否弹出库位选择框
     */
    private void getProductLocationListData(String url, final int warehouseId, final boolean isShow) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "Warehouse");
        params.put("Body", "Id=" + warehouseId);
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());

        Requester.post(url + "/Fetch", params, RepositoryDetailEntity.class, new RequestListener<RepositoryDetailEntity>() {
            // Position last reported by the location wheel; starts at 0 for each request, because
            // a new listener is created per call.
            private int mPosition;
            LoadingDialog d;

            @Override
            public void onStart() {
                super.onStart();
                // The loading dialog exists only when a picker will be shown; the silent lookup
                // shows no progress.
                if (isShow) {
                    d = new LoadingDialog(mActivity, getString(R.string.loading_dialog_title_product_location));
                }
            }

            @Override
            public void onSuccess(RepositoryDetailEntity entity) {
                super.onSuccess(entity);
                // The response is kept in repositoryEntity, so the OK handler below indexes the
                // same list the wheel was built from.
                if (!entity.HasError && entity.Value != null) {
                    repositoryEntity = entity;
                    if (entity.Value.ProductLocationList != null && entity.Value.ProductLocationList.size() > 0) {
                        if (isShow) {
                            final WheelViewBottomDialog dialog = new WheelViewBottomDialog(mActivity);
                            List<String> wheelData = new ArrayList<>();
                            for (ProductLocationEntity.ValueEntity item : entity.Value.ProductLocationList) {
                                wheelData.add(item.Name);
                                // Preselects the location the item already has.
                                if (item.Id == instorageItem.LocationId) {
                                    dialog.setIndex(repositoryEntity.Value.ProductLocationList.indexOf(item));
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
                                    ProductLocationEntity.ValueEntity productLocation = repositoryEntity.Value.ProductLocationList.get(mPosition);
                                    ciProductLocation.getEditText().setText(productLocation.Name);
                                    if (instorageItem != null) {
                                        instorageItem.LocationId = productLocation.Id;
                                    }
                                }
                            });
                            dialog.setTitle(getString(R.string.wheel_dialog_select_slot));
                            dialog.show();
                        } else {
                            // Silent mode only writes the name of the item's current location into
                            // the field; with no match it stays as it was.
                            for (ProductLocationEntity.ValueEntity item : entity.Value.ProductLocationList) {
                                if (item.Id == instorageItem.LocationId) {
                                    ciProductLocation.getEditText().setText(item.Name);
                                }
                            }
                        }
                    } else {
                        // Missing or empty locations are reported only when the user asked for the
                        // picker.
                        if (isShow) {
                            ToastUtil.showToastShort(getString(R.string.toast_content_product_location));
                        }
                    }
                } else {
                    if (isShow) {
                        ToastUtil.showToastShort(getString(R.string.toast_content_product_location));
                    }
                }
            }

            @Override
            public void onFinish(boolean success) {
                super.onFinish(success);
                // Loading dialog is dismissed on finish as well as on error and failure; only the
                // picker mode creates one.
                if (isShow && d != null) {
                    d.dismiss();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                if (isShow) {
                    if (d != null) {
                        d.dismiss();
                    }
                    ToastUtil.showToastShort(getString(R.string.toast_content_product_location));
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                if (isShow) {
                    if (d != null) {
                        d.dismiss();
                    }
                    ToastUtil.showToastShort(getString(R.string.toast_content_product_location));
                }
            }
        });
    }

    /**
     * 隐藏软键盘
     */
    public void hideInputMethod() {
        // Without a focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (getCurrentFocus() != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 保存编辑商品数量，价格，备注等信息
     */
    private void doSave() {
        // Network is checked first, though this method only updates the local list and sends a
        // local broadcast.
        if (!AppInfoUtil.isNetworkAvailable(this)) {
            ToastUtil.showToastShort(getString(R.string.network_available));
            return;
        }
        // Until the item exists (for example, while createItem is still pending) a save does
        // nothing and the screen stays open.
        if (instorageItem != null) {
            if (StringUtil.isEmpty(ciTotalPrice.getEditText().getText().toString())) {
                ToastUtil.showToastShort(getString(R.string.total_price_none));
                return;
            }
            if (StringUtil.isEmpty(ciUnitPrice.getEditText().getText().toString())) {
                ToastUtil.showToastShort(getString(R.string.unit_price_none));
                return;
            }
            // 自动保存时使用
            int operationItemType = -1;
            int operationItemPosition = -1;
            //有属性
            if (goodsEntity != null && goodsEntity.ProperyId1 != 0 && goodsEntity.ProperyId2 != 0) {
                if (mSelectedProperies.size() <= 0) {
                    ToastUtil.showToastShort(getString(R.string.empty_number));
                    return;
                }
                // The operation values are reassigned for every cell, so the broadcast carries the
                // ones from the last cell in mSelectedProperies.
                for (SelectedPropery item : mSelectedProperies) {
                    String number = item.Number;
                    double quantity = 0;
                    try {
                        quantity = Double.parseDouble(number);
                    } catch (NumberFormatException ignored) {
                    }
                    StockInBillItem.ValueEntity tempStockInBillItem = instorageItem.clone();
                    tempStockInBillItem.ProperyId1 = productPropery1.get(item.Row).Id;
                    tempStockInBillItem.ProperyId2 = productPropery2.get(item.Column).Id;
                    tempStockInBillItem.Quantity = quantity;
                    // Without a unit, a factor of 1 is assumed, so BasicQuantity equals the cell
                    // quantity.
                    if (currentUnit != null) {
                        tempStockInBillItem.BasicQuantity = currentUnit.BasicFactor * quantity;
                        tempStockInBillItem.TotalPrice = NumberUtil.formatDouble(instorageItem.BasicUnitPrice * currentUnit.BasicFactor * quantity);
                    } else {
                        tempStockInBillItem.BasicQuantity = quantity;
                        tempStockInBillItem.TotalPrice = NumberUtil.formatDouble(instorageItem.BasicUnitPrice * quantity);
                    }
                    List<StockInBillItem.ValueEntity> itemList = DataSaver.getOtherInsItemList();
                    if (itemList != null) {
                        if (isAutoMerge) { // 自动合并
                            StockInBillItem.ValueEntity oldItem = null;
                            // An existing row matches only on the same product and both property
                            // ids; the last match in the list is kept.
                            for (StockInBillItem.ValueEntity purchaseEnterBillItem : itemList) {
                                // 如果商品ID相同并且属性1的ID和属性2的ID也相同，则表示是相同商品
                                if (purchaseEnterBillItem.ProductId == tempStockInBillItem.ProductId
                                        && purchaseEnterBillItem.ProperyId1 == tempStockInBillItem.ProperyId1
                                        && purchaseEnterBillItem.ProperyId2 == tempStockInBillItem.ProperyId2
                                        ) {
                                    oldItem = purchaseEnterBillItem;
                                }
                            }
                            // A zero cell removes the matching row. Otherwise the clone is added
                            // with merging on, reported as 0 when no row matched or 1 with the
                            // matched index; indexOf(null) yields -1.
                            if (tempStockInBillItem.Quantity == 0) {
                                operationItemType = 2;
                                operationItemPosition = itemList.indexOf(oldItem);
                                DataSaver.removeOtherInsItemOldM(tempStockInBillItem);
                            } else {
                                if (oldItem == null) {
                                    operationItemType = 0;
                                } else {
                                    operationItemType = 1;
                                    operationItemPosition = itemList.indexOf(oldItem);
                                }
                                DataSaver.addOtherInsItem(tempStockInBillItem, true);
                            }
                        } else { // 不合并
                            // Without merging, every non-zero cell is appended as a new row and
                            // zero cells are skipped.
                            if (tempStockInBillItem.Quantity != 0) {
                                operationItemType = 0;
                                DataSaver.addOtherInsItem(tempStockInBillItem, false);
                            }
                        }
                    }
                }
            } else {
                // Simple save needs a quantity and a total; if checkValid fails, no list change is
                // made.
                if (checkValid()) {
                    List<StockInBillItem.ValueEntity> itemList = DataSaver.getOtherInsItemList();
                    if (itemList != null) {
                        if (isAutoMerge) { // 自动合并
                            StockInBillItem.ValueEntity oldItem = null;
                            for (StockInBillItem.ValueEntity item : itemList) {
                                // Merging here matches on ProductId alone, keeping the last
                                // matching row.
                                if (item.ProductId == instorageItem.ProductId) {
                                    oldItem = item;
                                }
                            }
                            if (instorageItem.Quantity == 0) {
                                operationItemType = 2;
                                operationItemPosition = itemList.indexOf(oldItem);
                                DataSaver.removeOtherInsItemOldM(instorageItem);
                            } else {
                                // A new product is reported as added; an edited item is reported
                                // as changed at its matched index.
                                if (goodsEntity != null) {
                                    operationItemType = 0;
                                } else {
                                    operationItemType = 1;
                                    operationItemPosition = itemList.indexOf(oldItem);
                                }
                                DataSaver.addOtherInsItem(instorageItem, true);
                            }
                        } else { // 不合并
                            // Without merging, a zero quantity removes the item and reports
                            // itemPosition. A new product is appended, while an edited item only
                            // reports its position, with no list call.
                            if (instorageItem.Quantity == 0) {
                                operationItemType = 2;
                                operationItemPosition = itemPosition;
                                DataSaver.removeOtherInsItem(instorageItem);
                            } else {
                                if (goodsEntity != null) {
                                    operationItemType = 0;
                                    DataSaver.addOtherInsItem(instorageItem, false);
                                } else {
                                    operationItemType = 1;
                                    operationItemPosition = itemPosition;
                                }
                            }
                        }
                    }
                }
            }
            // Reached after any branch above that did not return early; the screen closes after
            // broadcasting.
            hideInputMethod();

            //保存
            sendAutoSaveBroadcast(operationItemType, operationItemPosition);
            finish();
        }

    }

    /**
     * 通知自动保存
     */
    public void sendAutoSaveBroadcast(int operationItemType, int operationItemPosition) {
        // Local broadcast only reaches receivers registered through LocalBroadcastManager in this
        // app process.
        Intent intent = new Intent();
        intent.putExtra("operationItemType", operationItemType);
        intent.putExtra("operationItemPosition", operationItemPosition);
        intent.setAction("com.valnevik.yifa.BROADCAST_ACTION_OTHERINSDETAIL");
        //发送broadcast
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    private boolean checkValid() {
        boolean isValid = false;
        // Checks quantity first and then total, toasting the first empty one; only non-empty text
        // is checked, not its value.
        if (StringUtil.isEmpty(ciNumber.getEditText().getText().toString())) {
            ToastUtil.showToastShort(getString(R.string.quantity_none));
        } else if (StringUtil.isEmpty(ciTotalPrice.getEditText().getText().toString())) {
            ToastUtil.showToastShort(getString(R.string.total_price_none));
        } else {
            isValid = true;
        }
        return isValid;
    }

    /**
     * 删除操作
     */
    private void onDeleteClick() {
        final EditAlertDialog dialog = new EditAlertDialog(this);
        dialog.setTitle(getString(R.string.delete_dialog_title));
        dialog.setOkText(getString(R.string.ok));
        dialog.setContent(getString(R.string.delete_dialog_content));
        // Plain confirmation: the dialog's input field is hidden.
        dialog.getEditText().setVisibility(View.GONE);
        dialog.setOkBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delete is always reported as type 2. With merging, the position is the index of
                // the last row with the same ProductId (-1 if none); otherwise it is itemPosition.
                int operationItemType = 2;
                int operationItemPosition = -1;
                List<StockInBillItem.ValueEntity> itemList = DataSaver.getOtherInsItemList();
                // With no list in DataSaver, confirming does nothing and the screen stays open.
                if (itemList != null) {
                    if (isAutoMerge) {
                        StockInBillItem.ValueEntity oldItem = null;
                        for (StockInBillItem.ValueEntity item : itemList) {
                            if (item.ProductId == instorageItem.ProductId) {
                                oldItem = item;
                            }
                        }
                        operationItemPosition = itemList.indexOf(oldItem);
                        DataSaver.removeOtherInsItemOldM(instorageItem);
                    } else {
                        operationItemPosition = itemPosition;
                        DataSaver.removeOtherInsItem(instorageItem);
                    }
                    hideInputMethod();
                    sendAutoSaveBroadcast(operationItemType, operationItemPosition);
                    finish();
                }
            }
        });
        dialog.show();
    }

    /**
     * 获取属性详情第一个属性的集合
     *
     * @param url       请求的地址
     * @param ParenId   第一属性的Id
     * @param productId 商品的Id
     */
    private void getProductProperyList1(final String url, int ParenId, final int productId) {
        LogUtil.e("获取产品多属性1 ParentId:", String.valueOf(ParenId));

        RequestParams params = new RequestParams();
        params.put("DataTypeName", "ProductProperyList");
        // Server filter selects values under the given parent id that are granted to the product,
        // e.g. parent 5 and product 42 give values of property 5 that product 42 has.
        params.put("Body", "ParentId = " + ParenId + " and  Id in (select ProductProperyId from TB_ProductProperyGrant where " +
                "ProductId =  " + productId + ")");
        params.put("PageInfo", "");
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());

        Requester.post(url + "/FetchList", params, ProductProperyListEntity.class,
                new RequestListener<ProductProperyListEntity>() {
                    @Override
                    public void onSuccess(ProductProperyListEntity entity) {
                        super.onSuccess(entity);
                        if (!entity.HasError && entity.Value != null) {
                            // Values are appended to productPropery1 without clearing it,
                            // converted into the bill item's property entry type.
                            for (ProductProperyListEntity.ValueEntity propery : entity.Value) {
                                StockInBillItem.ValueEntity.ProperyListEntity ProperyList1 = new StockInBillItem.ValueEntity.ProperyListEntity();
                                ProperyList1.Id = propery.Id;
                                ProperyList1.Level = propery.Level;
                                ProperyList1.Name = propery.Name;
                                ProperyList1.Ordinal = propery.Ordinal;
                                ProperyList1.ParentId = propery.ParentId;
                                ProperyList1.Path = propery.Path;
                                ProperyList1.ProductCount = propery.ProductCount;
                                productPropery1.add(ProperyList1);
                            }
                            // The next step starts only when at least one value came back; a
                            // product whose second property id is 0 just hides that row.
                            if (productPropery1.size() > 0) {
                                if (goodsEntity.ProperyId2 == 0) {
                                    ciProperyId2.setVisibility(View.GONE);
                                } else {
                                    getProductProperyList2(mainUrl, goodsEntity.ProperyId2, productId);
                                }
                            }
                        } else {
                            ToastUtil.showToastShort(getString(R.string.get_property1_failed));
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                        super.onFailure(errorCode, errorMsg, throwable);
                        ToastUtil.showToastShort(getString(R.string.get_property1_failed));
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        super.onError(errorCode, errorMsg);
                        ToastUtil.showToastShort(getString(R.string.get_property1_failed));
                    }
                });
    }

    /**
     * 获取属性详情第二个属性的集合
     */
    private void getProductProperyList2(final String url, int ParenId, final int productId) {
        LogUtil.e("获取产品多属性2 ParentId:", String.valueOf(ParenId));
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "ProductProperyList");
        params.put("Body", "ParentId = " + ParenId + " and  Id in (select ProductProperyId from TB_ProductProperyGrant where " +
                "ProductId =  " + productId + ")");
        params.put("PageInfo", "");
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/FetchList", params, ProductProperyListEntity.class,
                new RequestListener<ProductProperyListEntity>() {
                    @Override
                    public void onSuccess(ProductProperyListEntity entity) {
                        super.onSuccess(entity);
                        if (!entity.HasError && entity.Value != null) {
                            // Fills productPropery2 the same way; both lists must be complete
                            // before generateData builds the grid from them.
                            for (ProductProperyListEntity.ValueEntity propery : entity.Value) {
                                StockInBillItem.ValueEntity.ProperyListEntity ProperyList2 = new StockInBillItem.ValueEntity.ProperyListEntity();
                                ProperyList2.Id = propery.Id;
                                ProperyList2.Level = propery.Level;
                                ProperyList2.Name = propery.Name;
                                ProperyList2.Ordinal = propery.Ordinal;
                                ProperyList2.ParentId = propery.ParentId;
                                ProperyList2.Path = propery.Path;
                                ProperyList2.ProductCount = propery.ProductCount;
                                productPropery2.add(ProperyList2);
                            }
                            mScrollablePanelAdapter = new ScrollablePanelAdapterOtherIns();
                            generateData(mScrollablePanelAdapter);
                            mScrollablePanel.setPanelAdapter(mScrollablePanelAdapter);
                            mScrollablePanelAdapter.setOnItemTextChangeListener(new ScrollablePanelAdapterOtherIns.OnItemTextChangeListener() {
                                @Override
                                public void onItemTextChange(SelectedPropery selectedPropery) {
                                    if (mSelectedProperies.contains(selectedPropery)) {
                                        SelectedPropery oldSP = null;
                                        for (SelectedPropery item : mSelectedProperies) {
                                            if (item.Row == selectedPropery.Row && item.Column == selectedPropery.Column) {
                                                oldSP = item;
                                                break;
                                            }
                                        }
                                        mSelectedProperies.remove(oldSP);
                                        if (!TextUtils.isEmpty(selectedPropery.Number)) {
                                            mSelectedProperies.add(selectedPropery);
                                        }
                                    } else {
                                        mSelectedProperies.add(selectedPropery);
                                    }

                                    // Sums all cell quantities (unparseable as 0) and recomputes
                                    // the total. Cells 2 and 3 with price 1.5 and factor 12 give 5
                                    // units and 90; writing the total field also fires its
                                    // watcher.
                                    double count = 0;
                                    for (SelectedPropery item : mSelectedProperies) {
                                        String number = item.Number;
                                        double quantity = 0;
                                        try {
                                            quantity = Double.parseDouble(number);
                                        } catch (NumberFormatException ignored) {
                                        }
                                        count += quantity;
                                    }
                                    detailsGoodsItem.setUnit(NumberUtil.formatDouble2String(count) + currentUnit.Name);
                                    double tempTotalPrice = NumberUtil.formatDouble(instorageItem.BasicUnitPrice * currentUnit.BasicFactor * count);
                                    detailsGoodsItem.setTotalPrice("￥" + NumberUtil.formatDouble2String(tempTotalPrice));
                                    ciTotalPrice.getEditText().setText(NumberUtil.formatDouble2String(tempTotalPrice));
                                }
                            });
                            // The blank item is created only after the grid exists, so setData can
                            // default the property ids from the loaded lists.
                            createItem(mainUrl);
                        } else {
                            ToastUtil.showToastShort(getString(R.string.get_property2_failed));
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                        super.onFailure(errorCode, errorMsg, throwable);
                        ToastUtil.showToastShort(getString(R.string.get_property2_failed));
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        super.onError(errorCode, errorMsg);
                        ToastUtil.showToastShort(getString(R.string.get_property2_failed));
                    }

                    @Override
                    public void onFinish(boolean success) {
                        super.onFinish(success);
                        // After a successful list load, the warehouse is fetched silently so the
                        // item's default location name shows.
                        if (success) {
                            getProductLocationListData(mainUrl, warehouseId, false);
                        }
                    }
                });
    }

    /**
     * 获取属性详情第一个属性的名称
     *
     * @param url 请求的地址
     * @param id  属性的Id
     */
    private void getProductProperyParent1(String url, int id) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "ProductPropery");
        // Fetches a single property by id to use its name as the row label.
        params.put("Body", "id=" + id);
        params.put("Token", AppInfoUtil.getToken());
        params.put("Param", "");
        Requester.post(url + "/Fetch", params, ProductProperyEntity.class, new RequestListener<ProductProperyEntity>() {
            @Override
            public void onSuccess(ProductProperyEntity entity) {
                super.onSuccess(entity);
                // A response with HasError leaves the labels unchanged; a null value falls back to
                // the generic labels for both rows.
                if (!entity.HasError) {
                    if (entity.Value != null) {
                        ciProperyId1.setItemName(entity.Value.Name);
                        instorageItem.ProductProperyId1Name = entity.Value.Name;
                        // The second name is requested only after the first succeeded with a
                        // value.
                        getProductProperyParent2(mainUrl, instorageItem.ProductProperyId2);
                    } else {
                        ciProperyId1.setItemName(getString(R.string.property1));
                        ciProperyId2.setItemName(getString(R.string.property2));
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                ciProperyId1.setItemName(getString(R.string.property1));
                ciProperyId2.setItemName(getString(R.string.property2));
                LogUtil.e("获取产品父属性1 ", "onFailure");
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                LogUtil.e("获取产品父属性1", "onError");
                ciProperyId1.setItemName(getString(R.string.property1));
                ciProperyId2.setItemName(getString(R.string.property2));
            }
        });
    }

    /**
     * 获取属性详情第二个属性的名称
     *
     * @param url 请求的地址
     * @param id  属性的Id
     */
    private void getProductProperyParent2(String url, int id) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "ProductPropery");
        params.put("Body", "id=" + id);
        params.put("Token", AppInfoUtil.getToken());
        params.put("Param", "");
        Requester.post(url + "/Fetch", params, ProductProperyEntity.class, new RequestListener<ProductProperyEntity>() {
            @Override
            public void onSuccess(ProductProperyEntity entity) {
                super.onSuccess(entity);
                // Only a successful response with a value stores the name in the item; other
                // outcomes show the generic label.
                if (!entity.HasError) {
                    if (entity.Value != null) {
                        ciProperyId2.setItemName(entity.Value.Name);
                        instorageItem.ProductProperyId2Name = entity.Value.Name;
                    } else {
                        ciProperyId2.setItemName(getString(R.string.property2));
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                ciProperyId2.setItemName(getString(R.string.property2));
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                ciProperyId2.setItemName(getString(R.string.property2));
            }
        });
    }

    /**
     * 生成属性数据
     *
     * @param scrollablePanelAdapter 适配器实例
     */
    private void generateData(ScrollablePanelAdapterOtherIns scrollablePanelAdapter) {
        scrollablePanelAdapter.setProductPropery1Ins(productPropery1);
        scrollablePanelAdapter.setProductPropery2Ins(productPropery2);
        // Header reads property 2 name, then a slash, then property 1 name.
        scrollablePanelAdapter.setTitle(goodsEntity.ProperyId2Name + "/" + goodsEntity.ProperyId1Name);
        HashMap<String, String> hashMap = new HashMap<>();
        String date;
        String basicUnitName = "";
        // Basic unit name is the suffix for a zero stock text; the product's unit list must not be
        // null here.
        for (ProductUnitEntity.ValueEntity unit : goodsEntity.ProductUnitList) {
            if (unit.IsBasic) {
                basicUnitName = unit.Name;
                break;
            }
        }
        // Stock texts for this warehouse are keyed "ProperyId1,ProperyId2", e.g. "7,9"; an empty
        // pack string becomes "0" plus the basic unit name.
        if (repositoryInfoListEntity != null && repositoryInfoListEntity.Value.size() > 0) {
            for (RepositoryInfoListEntity.ValueEntity item : repositoryInfoListEntity.Value) {
                if (item.WarehouseId == warehouseId) {
                    date = item.ProperyId1 + "," + item.ProperyId2;
                    hashMap.put(date, !TextUtils.isEmpty(item.QuantityPackString) ? item.QuantityPackString : "0" + basicUnitName);
                }
            }
        }
        List<List<SelectedPropery>> selectedProperyList = new ArrayList<>();
        // Outer list runs over property 2 values and inner over property 1 values; each cell looks
        // up the stock text under the key of its property 1 and property 2 ids.
        for (int i = 0; i < productPropery2.size(); i++) {
            List<SelectedPropery> selectedPropery = new ArrayList<>();
            for (int j = 0; j < productPropery1.size(); j++) {
                date = productPropery1.get(j).Id + "," + productPropery2.get(i).Id;
                SelectedPropery propery = new SelectedPropery();
                // Cells start with no quantity and Row/Column 0; stock falls back to "0" plus the
                // basic unit name when no row matched.
                propery.Number = "";
                propery.Column = 0;
                propery.Row = 0;
                propery.Stock = hashMap.containsKey(date) ? hashMap.get(date) : "0" + basicUnitName;
                selectedPropery.add(propery);
            }
            selectedProperyList.add(selectedPropery);
        }
        scrollablePanelAdapter.setNumList(selectedProperyList);
    }

    private void getRepositoryCondition(String url) {
        // Loads stock rows for the product, bound to the activity lifecycle, with the request on a
        // new thread and the callbacks on the main thread.
        RetrofitHelper.getRepositoryInfoListApi(url).getRepositoryInfoList("StockInfoForToolTipList", "", "ProductId=" + goodsEntity.Id,
                "", AppInfoUtil.getToken())
                .compose(this.<RepositoryInfoListEntity>bindToLifecycle())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<RepositoryInfoListEntity>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onNext(@NonNull RepositoryInfoListEntity entity) {
                        // A response with HasError leaves repositoryInfoListEntity null, and
                        // generateData then shows zero stock in every cell.
                        if (!entity.HasError) {
                            repositoryInfoListEntity = entity;
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // An error whose message contains "HTTP 500" starts a new identical
                        // request each time; any other error goes on as if completed, so the grid
                        // is built without stock info.
                        if (!StringUtil.isEmpty(e.getMessage()) && e.getMessage().contains("HTTP 500")) {
                            getRepositoryCondition(url);
                        } else {
                            onComplete();
                        }
                    }

                    @Override
                    public void onComplete() {
                        // Completion continues the chain with the first property list; without a
                        // picked product the screen is closed.
                        if (goodsEntity != null) {
                            getProductProperyList1(mainUrl, goodsEntity.ProperyId1, goodsEntity.Id);
                        } else {
                            finish();
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Only the delete row is registered with this listener.
        switch (v.getId()) {
            case R.id.deleteItem:
                onDeleteClick();
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean dispatch;
        // Enter is handled on key-up from any focused view: it saves and is consumed. Key-down and
        // all other keys pass on to the default dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && KeyEvent.ACTION_UP == event.getAction()) {
            doSave();
            dispatch = true;
        } else {
            dispatch = super.dispatchKeyEvent(event);
        }
        return dispatch;
    }

}
