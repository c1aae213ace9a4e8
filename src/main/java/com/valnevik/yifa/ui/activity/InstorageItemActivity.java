/*
 * Lets the user edit one line item of a purchase entry bill (quantity, unit, prices, discount,
 * remark and storage location), stores it in DataSaver's current item list, then sends a local
 * broadcast with the operation type and list position and closes. onCreate picks the server URL
 * and the price permission, and initView chooses a path from the intent extras. An existing item
 * is shown at once. New goods with fewer than two properties get a blank item from the Create
 * endpoint. New goods with two properties first load stock, both property lists and a quantity
 * grid, then create the item. The text watchers write straight into the shared instorageItem and
 * recompute prices through setPrice, and doSave stores either that item or one clone per filled
 * grid cell.
 */
package com.valnevik.yifa.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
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
import com.valnevik.yifa.net.custom.entity.GoodsListEntity;
import com.valnevik.yifa.net.custom.entity.ProductLocationEntity;
import com.valnevik.yifa.net.custom.entity.ProductProperyEntity;
import com.valnevik.yifa.net.custom.entity.ProductProperyListEntity;
import com.valnevik.yifa.net.custom.entity.ProductUnitEntity;
import com.valnevik.yifa.net.custom.entity.PurchaseEnterBillItem;
import com.valnevik.yifa.net.custom.entity.RepositoryDetailEntity;
import com.valnevik.yifa.net.custom.entity.RepositoryInfoListEntity;
import com.valnevik.yifa.ui.adapter.ScrollablePanelAdapterIns;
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

/**
 * Registers itself only on the delete row. Every other edit goes through anonymous listeners made
 * in init, so the fields below act as both the form state and the record that gets saved.
 */
public class InstorageItemActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Intent extra holding the bill id that setData copies onto a newly created item; getIntExtra
     * falls back to 0 when the extra is absent.
     */
    public static final String EXTRA_BILL_ID = "bill_id";
    TitleView titleView;
    DeleteItem deleteItem;
    CustomEditItem ciNumber;
    CustomEditItem ciUnit;
    CustomEditItem ciUnitPrice;
    CustomEditItem ciDiscount;
    CustomEditItem ciTotalPrice;
    CustomEditItem ciRemark;
    CustomEditItem ciProperyId1;
    CustomEditItem ciProperyId2;
    CustomEditItem ciProductLocation;
    View viewTop;
    View viewBottom;
    ScrollablePanel mScrollablePanel;
    LinearLayout llPropery;
    DetailsGoodsItem detailsGoodsItem;
    /**
     * Server base chosen once in onCreate; every request and the Retrofit call in this screen
     * build their endpoint from it.
     */
    private String mainUrl;
    /**
     * The line item being edited. It comes from the intent, from DataSaver's current list at
     * itemPosition, or from the Create response. On the new-goods paths it stays null until that
     * response arrives, which is why most listeners check it first.
     */
    private PurchaseEnterBillItem.ValueEntity instorageItem;
    /**
     * Set only when a product is being added. Its presence selects a create path in initView,
     * hides the delete row, and makes doSave report an add instead of an update.
     */
    private GoodsListEntity.ValueEntity goodsEntity;
    /**
     * Stock rows for the product, filled by getRepositoryCondition. generateData uses them to show
     * stock per property pair. They stay null when the request fails or reports HasError, and
     * every cell then shows zero stock.
     */
    private RepositoryInfoListEntity repositoryInfoListEntity;
    /**
     * Last warehouse fetched by getProductLocationListData; the location wheel's OK button indexes
     * its ProductLocationList with the wheel position.
     */
    private RepositoryDetailEntity repositoryEntity;
    /**
     * Unit the quantity is entered in. Its BasicFactor converts quantities and prices to the basic
     * unit. It is set by setUIData, initUnitId or the unit wheel, and the quantity and price
     * watchers read it directly, so it must be set before the user types.
     */
    private ProductUnitEntity.ValueEntity currentUnit;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * True when prices may be shown in clear. When false, the summary and both price fields use a
     * password variation of the number input type, though the values are still computed and saved.
     */
    private boolean VIEW_PURCHASEPRICE_PERMISSION;
    private int billId;
    /**
     * Read from preferences. When true, saving and deleting look up the matching existing list
     * entry and use the merge-aware DataSaver calls (addInstorageItem with true,
     * removeInstorageItemOldM).
     */
    private boolean isAutoMerge;
    /**
     * List index of the edited item, read from the "instorageItem" int extra with default 0.
     * Without merging it is the position reported in the broadcast.
     */
    private int itemPosition;
    private ScrollablePanelAdapterIns mScrollablePanelAdapter;
    /**
     * Grid cells that currently hold a quantity, kept in step by the adapter's text-change
     * listener. In doSave each entry becomes a separate saved item.
     */
    private List<SelectedPropery> mSelectedProperies = new ArrayList<>();
    private List<PurchaseEnterBillItem.ValueEntity.ProperyListEntity> productPropery1 = new ArrayList<>(); // 属性1list
    private List<PurchaseEnterBillItem.ValueEntity.ProperyListEntity> productPropery2 = new ArrayList<>(); // 属性2list
    /**
     * Warehouse of the bill, from the "WarehouseId" extra. A value of 0 disables the location
     * picker, and generateData only counts stock rows whose WarehouseId equals it.
     */
    private int warehouseId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instorage_item);
        // When DataSaver.getCurrentAccount() is true, every request in this screen goes to
        // Constants.CUrl.EXPERIENCE_URL; otherwise it goes to BASE_URL.
        if (DataSaver.getCurrentAccount())
            mainUrl = Constants.CUrl.EXPERIENCE_URL;
        else
            mainUrl = Constants.CUrl.BASE_URL;
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(InstorageItemActivity.this);
        // Read once per screen; a change to this preference affects only screens opened
        // afterwards.
        isAutoMerge = PreferencesUtil.getBoolean("order_item_automatic_merge", false);
        // Must run before initView, because init, called at its end, reads the permission flag to
        // choose the price input types.
        initPermission();
        initView();
    }

    private void initPermission() {
        // The same account flag used for the URL, or administrator status, grants price viewing
        // without reading the stored permission preference.
        if (DataSaver.getCurrentAccount() || DataSaver.getAdministrator()) {
            VIEW_PURCHASEPRICE_PERMISSION = true;
        } else {
            VIEW_PURCHASEPRICE_PERMISSION = PreferencesUtil.getBoolean("viewpurchaseprice_permission");
        }
    }

    private void initView() {
        detailsGoodsItem = (DetailsGoodsItem) findViewById(R.id.detailsGoodsItem);
        titleView = (TitleView) findViewById(R.id.titleView);
        deleteItem = (DeleteItem) findViewById(R.id.deleteItem);
        ciNumber = (CustomEditItem) findViewById(R.id.ciNumber);
        ciUnit = (CustomEditItem) findViewById(R.id.ciUnit);
        ciUnitPrice = (CustomEditItem) findViewById(R.id.ciUnitPrice);
        ciDiscount = (CustomEditItem) findViewById(R.id.ciDiscount);
        ciTotalPrice = (CustomEditItem) findViewById(R.id.ciTotalPrice);
        ciRemark = (CustomEditItem) findViewById(R.id.ciRemark);
        ciProperyId2 = (CustomEditItem) findViewById(R.id.ciProperyId2);
        ciProperyId1 = (CustomEditItem) findViewById(R.id.ciProperyId1);
        mScrollablePanel = (ScrollablePanel) findViewById(R.id.scrollable_panel);
        llPropery = (LinearLayout) findViewById(R.id.llPropery);
        ciProductLocation = (CustomEditItem) findViewById(R.id.ciProductLocation);
        viewTop = findViewById(R.id.viewTop);
        viewBottom = findViewById(R.id.viewBottom);
        deleteItem.setOnClickListener(this);
        // Integer extras default to 0 when missing. The two parcelable extras may be null, which
        // selects the fallback below.
        billId = getIntent().getIntExtra(EXTRA_BILL_ID, 0);
        itemPosition = getIntent().getIntExtra("instorageItem", 0);
        instorageItem = getIntent().getParcelableExtra("instorageItemEntity");
        goodsEntity = getIntent().getParcelableExtra("goodsEntity");
        warehouseId = getIntent().getIntExtra("WarehouseId", 0);
        // Fallback when neither entity came through the intent: take the entry at itemPosition
        // from DataSaver's current list. Because itemPosition defaults to 0, a missing position
        // edits the first entry.
        if (goodsEntity == null && instorageItem == null && DataSaver.getCurrentInstorageItemList() != null && DataSaver.getCurrentInstorageItemList().size() > 0) {
            instorageItem = DataSaver.getCurrentInstorageItemList().get(itemPosition);
        }
        // Three paths. New goods with a zero property id get a single blank item. New goods with
        // both property ids load stock and properties to build the quantity grid. An existing item
        // is shown immediately.
        if (goodsEntity != null) {
            // A new item has nothing to delete yet, and its property values are either chosen in
            // the grid or absent, so both rows are hidden.
            llPropery.setVisibility(View.GONE);
            deleteItem.setVisibility(View.GONE);
            // Either property id being 0 means there is no two-dimensional grid, so the panel and
            // its separators are hidden and createItem requests one blank item straight away.
            if (goodsEntity.ProperyId1 == 0 || goodsEntity.ProperyId2 == 0) {
                viewBottom.setVisibility(View.GONE);
                viewTop.setVisibility(View.GONE);
                mScrollablePanel.setVisibility(View.GONE);
                createItem(mainUrl);
            } else {
                // In the grid each cell carries its own quantity, so the single quantity field is
                // hidden. The request chain started here ends in createItem.
                ciNumber.setVisibility(View.GONE);
                getRepositoryCondition(mainUrl);
            }
        } else if (instorageItem != null) {
            viewBottom.setVisibility(View.GONE);
            viewTop.setVisibility(View.GONE);
            mScrollablePanel.setVisibility(View.GONE);
            // The item's own lists replace the initial empty lists. Unlike those, they may be null
            // here.
            productPropery1 = instorageItem.ProperyList1;
            productPropery2 = instorageItem.ProperyList2;
            // Headings come from the names stored on the item when both are present. Otherwise
            // they are fetched: parent 1 first, then parent 2 from inside parent 1's success
            // handler.
            if (!StringUtil.isEmpty(instorageItem.ProductProperyId1Name) && !StringUtil.isEmpty(instorageItem.ProductProperyId2Name)) {
                ciProperyId1.setItemName(instorageItem.ProductProperyId1Name);
                ciProperyId2.setItemName(instorageItem.ProductProperyId2Name);
            } else {
                getProductProperyParent1(mainUrl, instorageItem.ProductProperyId1);
            }
            // Shows the name of the list entry whose Id equals the chosen ProperyId1. With a null
            // or empty list the row is hidden only when no value was chosen; a non-zero id without
            // a list leaves the row visible and blank.
            if (instorageItem.ProperyList1 != null && instorageItem.ProperyList1.size() > 0) {
                LogUtil.e("属性1List", instorageItem.ProperyList1.size() + "");
                for (PurchaseEnterBillItem.ValueEntity.ProperyListEntity ProperyList1 : instorageItem.ProperyList1) {
                    if (ProperyList1.Id == instorageItem.ProperyId1) {
                        ciProperyId1.getEditText().setText(ProperyList1.Name);
                    }
                }
            } else {
                if (instorageItem.ProperyId1 == 0) {
                    ciProperyId1.setVisibility(View.GONE);
                }
            }
            // Same rule for the second property: match ProperyId2 against ProperyList2 by Id, and
            // hide the row only when there is no list and no chosen value.
            if (instorageItem.ProperyList2 != null && instorageItem.ProperyList2.size() > 0) {
                LogUtil.e("属性2List", instorageItem.ProperyList2.size() + "");
                LogUtil.e("instorageItem != null,instorageItem.ProperyId2=", instorageItem.ProperyId2 + "");
                for (PurchaseEnterBillItem.ValueEntity.ProperyListEntity ProperyList2 : instorageItem.ProperyList2) {
                    if (ProperyList2.Id == instorageItem.ProperyId2) {
                        ciProperyId2.getEditText().setText(ProperyList2.Name);
                    }
                }
            } else {
                if (instorageItem.ProperyId2 == 0) {
                    ciProperyId2.setVisibility(View.GONE);
                }
            }

            // Runs before init registers the text watchers, so filling the fields here does not
            // write back into instorageItem. Only setPrice's own recalculation applies.
            setUIData();
        }
        // Runs on every path, even when no item was found, so the title buttons and watchers
        // always exist.
        init();
    }

    /**
     * Wires the title buttons, pickers, input types and text watchers. Each watcher writes its
     * field into instorageItem and does nothing while that is still null.
     */
    private void init() {

        titleView.setLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back leaves without saving; the keyboard is hidden first.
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

        // Shared by the quantity and remark fields, where the Done action saves. Returning false
        // leaves the editor's default handling in place.
        TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    doSave();
                }
                return false;
            }
        };


        // The location text cannot be typed. Tapping the row fetches the warehouse's locations and
        // opens a picker, and does nothing when warehouseId is 0.
        ciProductLocation.getEditText().setEnabled(false);
        ciProductLocation.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (warehouseId != 0)
                    getProductLocationListData(mainUrl, warehouseId, true);
            }
        });


        // The unit is chosen from a wheel, not typed; unit price stays editable.
        ciUnit.getEditText().setEnabled(false);
        ciUnitPrice.setEditable(true);

        ciUnit.setOnItemClickListener(new View.OnClickListener() {

            // Last position the wheel reported. It is a field of this listener, so its value
            // persists between openings of the dialog.
            private int mPosition;

            @Override
            public void onClick(View v) {
                // Only items with a unit list get the picker. The wheel is preset to the index of
                // the unit whose Id equals UnitId.
                if (instorageItem != null && instorageItem.ProductUnitList != null) {
                    final WheelViewBottomDialog dialog = new WheelViewBottomDialog(mContext);
                    List<String> wheelData = new ArrayList<String>();
                    for (ProductUnitEntity.ValueEntity item : instorageItem.ProductUnitList) {
                        wheelData.add(item.Name);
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
                            ProductUnitEntity.ValueEntity unit = instorageItem.ProductUnitList.get(mPosition);
                            ciUnit.getEditText().setText(unit.Name);
                            instorageItem.UnitId = unit.Id;
                            currentUnit = unit;
                            // Rescales from the basic unit. Example: BasicUnitPrice 2.5 and a unit
                            // with BasicFactor 12 give ActualUnitPrice 30, and Quantity 3 gives
                            // BasicQuantity 36.
                            instorageItem.ActualUnitPrice = currentUnit.BasicFactor * instorageItem.BasicUnitPrice;
                            instorageItem.BasicQuantity = currentUnit.BasicFactor * instorageItem.Quantity;
                            // Keeps the actual unit price and recomputes the total. Note that
                            // setPrice rewrites the unit price field, whose watcher reassigns the
                            // price fields from that text.
                            setPrice(false, true);
                            detailsGoodsItem.setUnit(NumberUtil.formatDouble2String(instorageItem.Quantity) + unit.Name);
                        }
                    });
                    dialog.setTitle(getString(R.string.wheel_dialog_title_name_unit));
                    dialog.show();
                }
            }
        });


        // Decimal number keyboard, at most 7 characters, and Done saves. All text is selected on
        // focus, so typing replaces the old value.
        ciNumber.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        ciNumber.setOnEditTextActionListener(mOnEditorActionListener);
        ciNumber.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        ciNumber.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
        ciNumber.getEditText().setSelection(0, ciNumber.getEditText().getText().length());
        ciNumber.getEditText().setSelectAllOnFocus(true);
        ciNumber.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text is skipped, so clearing the field keeps the previous Quantity. Text
                // that does not parse, such as a lone ".", counts as 0.
                if (!TextUtils.isEmpty(s)) {
                    double number = 0;
                    try {
                        number = Double.parseDouble(s.toString().trim());
                    } catch (NumberFormatException e) {
                    }
                    if (instorageItem != null) {
                        instorageItem.Quantity = number;
                        // Keeps BasicQuantity in basic units. Then setPrice(true, true) resets the
                        // actual unit price to the basic one and recomputes the total.
                        instorageItem.BasicQuantity = instorageItem.Quantity * currentUnit.BasicFactor;
                        detailsGoodsItem.setUnit(NumberUtil.formatDouble2String(number) + currentUnit.Name);
                        setPrice(true, true);
                    }
                }
            }
        });

        ciRemark.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        ciRemark.setOnEditTextActionListener(mOnEditorActionListener);
        ciRemark.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (instorageItem != null) {
                    // The remark is stored trimmed on every keystroke, including when it is empty.
                    instorageItem.Remark = s.toString().trim();
                }
            }
        });

        ciDiscount.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        ciDiscount.getEditText().addTextChangedListener(new SimpleTextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Starts at 1, so an empty or unparsable field gives a discount of 1. A negative
                // value is refused with a toast and the previous Discount is kept. Example: typing
                // 0.85 stores 0.85 and recomputes the total.
                double discount = 1;
                try {
                    discount = Double.parseDouble(s.toString());
                } catch (NumberFormatException e) {
                }
                if (discount >= 0) {
                    if (instorageItem != null) {
                        instorageItem.Discount = discount;
                        detailsGoodsItem.setDiscount(getString(R.string.discount_title) + NumberUtil.formatDiscount(instorageItem.Discount));
                        setPrice(true, true);
                    }
                } else {
                    ToastUtil.showToastShort(getString(R.string.discount_nonsupport));
                }
            }
        });

        // Both price fields accept decimals. Without the permission, the summary and the fields
        // mask their digits.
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
                // The summary mirrors the raw text even when it does not parse; unparsable text
                // leaves every stored price unchanged.
                detailsGoodsItem.setPrice(s.toString().trim());
                if (instorageItem != null) {
                    try {
                        // A typed price counts as a basic-unit price, and ActualPrice scales it by
                        // the unit factor. Example: 2 per basic unit, factor 6, Quantity 5,
                        // Discount 1 and TaxRate 1 give ActualPrice 12 and TotalPrice 60.
                        double unitPrice = Double.parseDouble(s.toString().trim());
                        instorageItem.BasicUnitPrice = unitPrice;
                        instorageItem.ActualUnitPrice = unitPrice;
                        instorageItem.ActualPrice = instorageItem.BasicUnitPrice * currentUnit.BasicFactor;
                        instorageItem.TotalPrice = instorageItem.ActualPrice * instorageItem.Quantity * instorageItem.Discount * instorageItem.TaxRate;
                        // Writing the total field runs its own watcher, which parses the formatted
                        // text back into TotalPrice.
                        ciTotalPrice.getEditText().setText(NumberUtil.formatDouble2String(instorageItem.TotalPrice));
                        detailsGoodsItem.setTotalPrice("￥" + NumberUtil.formatDouble2String(instorageItem.TotalPrice));
                    } catch (NumberFormatException e) {
                    }
                }
            }
        });

        ciTotalPrice.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (instorageItem != null) {
                    try {
                        // A typed total overrides the computed one until the next quantity,
                        // discount, unit or price change recomputes it.
                        instorageItem.TotalPrice = Double.parseDouble(s.toString().trim());
                        detailsGoodsItem.setTotalPrice("￥" + NumberUtil.formatDouble2String(instorageItem.TotalPrice));
                    } catch (NumberFormatException e) {
                    }
                }
            }
        });

    }


    /**
     * @param isClearActualPrice 重置实际单价
     * @param isClearTotalPrice  重置总价
     */
    private void setPrice(boolean isClearActualPrice, boolean isClearTotalPrice) {
        // Resetting makes the actual unit price equal to the basic one, which drops any
        // unit-scaled value set by the unit picker.
        if (isClearActualPrice) {
            instorageItem.ActualUnitPrice = instorageItem.BasicUnitPrice;
        }
        // Once init has registered the watchers, this setText runs the unit price watcher. That
        // watcher reassigns BasicUnitPrice, ActualUnitPrice, ActualPrice and TotalPrice from the
        // text before the total is recomputed below, so the order of these steps matters.
        ciUnitPrice.getEditText().setText(NumberUtil.formatDouble2String(instorageItem.BasicUnitPrice));
        if (isClearTotalPrice) {
            // Uses basic quantity. Example: ActualUnitPrice 5, BasicQuantity 4, Discount 0.9 and
            // TaxRate 1 give 18, passed through NumberUtil.formatDouble.
            instorageItem.TotalPrice = NumberUtil.formatDouble(instorageItem.ActualUnitPrice * instorageItem.BasicQuantity * instorageItem.Discount * instorageItem.TaxRate);
        }
        // Even when isClearTotalPrice is false, the stored total is written back into the field,
        // which runs its watcher again.
        ciTotalPrice.getEditText().setText(NumberUtil.formatDouble2String(instorageItem.TotalPrice));
        String tempTotalPrice = NumberUtil.formatDouble2String(instorageItem.TotalPrice);
        detailsGoodsItem.setTotalPrice("￥" + tempTotalPrice);

        // In grid mode the summary shows the sum of all cell quantities and a total priced on that
        // sum, replacing the single-item figures just shown. Example: cells 2 and 3 with
        // ActualPrice 10, Discount 1 and TaxRate 1 show 5 units and 50.
        if (mSelectedProperies.size() > 0) {
            double count = 0;
            for (SelectedPropery item : mSelectedProperies) {
                double quantity = 0;
                try {
                    // Blank or unparsable cells count as 0; grid cells start with a single space,
                    // which does not parse.
                    quantity = Double.parseDouble(item.Number);
                } catch (NumberFormatException e) {
                }
                count += quantity;
            }
            detailsGoodsItem.setUnit(NumberUtil.formatDouble2String(count) + currentUnit.Name);
            double mapTotalPrice = NumberUtil.formatDouble(instorageItem.ActualPrice * count * instorageItem.Discount * instorageItem.TaxRate);
            detailsGoodsItem.setTotalPrice("￥" + NumberUtil.formatDouble2String(mapTotalPrice));
        }

    }


    /**
     * Pushes instorageItem into the form and summary. Precondition: ProductUnitList holds the unit
     * whose Id equals UnitId, because currentUnit is read below to build the quantity text.
     */
    private void setUIData() {
        if (instorageItem.ProductUnitList != null) {
            for (ProductUnitEntity.ValueEntity unit : instorageItem.ProductUnitList) {
                if (unit != null) {
                    if (instorageItem.UnitId == unit.Id) {
                        ciUnit.getEditText().setText(unit.Name);
                        currentUnit = unit;
                    }
                    // Fills in a missing basic unit id from the unit flagged IsBasic.
                    if (instorageItem.BasicUnitId == 0 && unit.IsBasic) {
                        instorageItem.BasicUnitId = unit.Id;
                    }
                }
            }
        }

        // A zero quantity shows as an empty field. The quantity watcher ignores empty text, so
        // Quantity stays 0 until a number is typed.
        ciNumber.getEditText().setText(instorageItem.Quantity == 0 ? "" : NumberUtil.formatDouble2String(instorageItem.Quantity));
        ciNumber.requestFocus();
        ciRemark.getEditText().setText(instorageItem.Remark);
        // The discount field is filled before any price text, so its watcher sees the item's own
        // Discount when watchers are active.
        ciDiscount.getEditText().setText(String.valueOf(NumberUtil.formatDiscount(instorageItem.Discount)));
        detailsGoodsItem.setName(instorageItem.ExProductName);
        detailsGoodsItem.setSpec(instorageItem.PackSpec);
        detailsGoodsItem.setPrice(NumberUtil.formatDouble2String(instorageItem.ActualPrice));
        detailsGoodsItem.setTotalPrice("￥" + NumberUtil.formatDouble2String(instorageItem.TotalPrice));
        detailsGoodsItem.setDiscount(getString(R.string.discount_title) + NumberUtil.formatDiscount(instorageItem.Discount));
        detailsGoodsItem.setUnit(NumberUtil.formatDouble2String(instorageItem.Quantity) + currentUnit.Name);
        // A TaxRate of 0 would make every total 0, since all totals multiply by it, so it is
        // treated as 1 before setPrice runs.
        if (instorageItem.TaxRate == 0) {
            instorageItem.TaxRate = 1;
        }
        // With neither flag set, the stored ActualUnitPrice and TotalPrice are kept and only the
        // fields and summary are refreshed.
        setPrice(false, false);
    }

    /**
     * Asks the Create endpoint for a blank PurchaseEnterBillItem and, on success, fills it from
     * goodsEntity in setData. A HasError response leaves instorageItem null, so doSave returns
     * without saving.
     */
    private void createItem(String url) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "PurchaseEnterBillItem");
        params.put("Param", "");
        params.put("Body", "");
        params.put("Token", AppInfoUtil.getToken());

        Requester.post(url + "/Create", params, PurchaseEnterBillItem.class, new RequestListener<PurchaseEnterBillItem>() {
            @Override
            public void onSuccess(PurchaseEnterBillItem entity) {
                super.onSuccess(entity);
                LogUtil.e("创建采购入库单明细 onSuccess", entity.HasError + "");
                if (!entity.HasError) {
                    instorageItem = entity.Value;
                    setData();
                }

            }
        });
    }

    private void setData() {
        // Requires goodsEntity; this method is reached only from createItem, which runs on the
        // new-goods paths.
        instorageItem.ProductProperyId1Name = goodsEntity.ProperyId1Name;
        instorageItem.ProductProperyId2Name = goodsEntity.ProperyId2Name;

        // The property lists are filled only on the grid path, by getProductProperyList1 and 2.
        // The first entry of each becomes the item's default property value.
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
        // initUnitId picks the basic and default units and sets currentUnit. The loop below
        // iterates ProductUnitList, so goodsEntity must supply one.
        initUnitId();
        instorageItem.BillId = billId;
        for (ProductUnitEntity.ValueEntity unit : instorageItem.ProductUnitList) {
            if (unit.IsDefault) {
                instorageItem.UnitId = unit.Id;
                // BasicQuantity becomes the default unit's factor, the basic amount in one unit.
                // Example: a default box of 12 gives 12.
                instorageItem.BasicQuantity = unit.BasicFactor;
            }
        }
        // Quantity starts at 0 and the field shows empty, so on the single-item path checkValid
        // refuses saving until a number is typed.
        instorageItem.Quantity = 0;
        instorageItem.ProductId = goodsEntity.Id;
        instorageItem.ProductCode = goodsEntity.Code;
        instorageItem.LocationId = goodsEntity.DefaultLocationId;
        instorageItem.LocationName = goodsEntity.DefaultLocationName;
        instorageItem.WarehouseId = goodsEntity.DefaultWarehouseId;
        instorageItem.ExProductName = goodsEntity.Name;
        instorageItem.ProductCode = goodsEntity.Code;
        instorageItem.PackSpec = goodsEntity.PackSpec;
        instorageItem.CategoryName = goodsEntity.CategoryName;
        instorageItem.BrandName = goodsEntity.BrandName;
        // Price0 of the goods is taken as the basic unit price; discount and tax start neutral at
        // 1.
        instorageItem.BasicUnitPrice = goodsEntity.Price0;
        instorageItem.Discount = 1;
        instorageItem.TaxRate = 1;
        instorageItem.ActualUnitPrice = instorageItem.BasicUnitPrice;
        instorageItem.BasicPrice = instorageItem.BasicUnitPrice;
        // UnitPrice is the price of one chosen unit: BasicUnitPrice times BasicQuantity, which
        // here equals the default unit's factor. Example: 2.5 per piece and a default box of 12
        // give 30, and TotalPrice stays 0 while Quantity is 0.
        instorageItem.UnitPrice = instorageItem.BasicUnitPrice * instorageItem.BasicQuantity;
        instorageItem.ActualPrice = instorageItem.UnitPrice;
        instorageItem.TotalPrice = instorageItem.ActualPrice * instorageItem.Quantity;
        // This runs after init, so unlike the call in initView, every setText in setUIData here
        // also runs that field's watcher.
        setUIData();
    }

    /**
     * Takes the last unit flagged IsBasic and the last one flagged IsDefault. When no default is
     * found and UnitId is still 0, the first unit is used.
     */
    private void initUnitId() {
        if (instorageItem.ProductUnitList != null && instorageItem.ProductUnitList.size() > 0) {
            for (ProductUnitEntity.ValueEntity unit : instorageItem.ProductUnitList) {
                if (unit.IsBasic) {
                    instorageItem.BasicUnitId = unit.Id;
                }
                if (unit.IsDefault) {
                    instorageItem.UnitId = unit.Id;
                    currentUnit = unit;
                }
            }
            if (instorageItem.UnitId == 0) {
                currentUnit = instorageItem.ProductUnitList.get(0);
                instorageItem.UnitId = currentUnit.Id;
            }
        }
    }

    /**
     * Validates, writes the item or items into DataSaver's current list, broadcasts and closes.
     * Operation types used here: 0 for an add, 1 for an update of an existing entry, 2 for a
     * removal, and -1 when nothing was recorded. The position stays -1 unless an index is known.
     */
    private void doSave() {
        // Without a network the save is refused with a toast and the screen stays open.
        if (!AppInfoUtil.isNetworkAvailable(InstorageItemActivity.this)) {
            ToastUtil.showToastShort(getString(R.string.network_available));
        } else {
            if (instorageItem == null) {
                return;
            }
            // These three checks apply on both paths. Quantity is checked only on the single-item
            // path, inside checkValid, because grid cells carry their own quantities.
            if (StringUtil.isEmpty(ciUnitPrice.getEditText().getText().toString())) {
                ToastUtil.showToastShort(getString(R.string.unit_price_none));
                return;
            }
            if (StringUtil.isEmpty(ciDiscount.getEditText().getText().toString())) {
                ToastUtil.showToastShort(getString(R.string.dicount_none));
                return;
            }
            if (StringUtil.isEmpty(ciTotalPrice.getEditText().getText().toString())) {
                ToastUtil.showToastShort(getString(R.string.total_price_none));
                return;
            }
            int operationItemType = -1;
            int operationItemPosition = -1;
            // Grid path, taken only for new goods with both property ids. At least one filled cell
            // is required.
            if (goodsEntity != null && goodsEntity.ProperyId1 != 0 && goodsEntity.ProperyId2 != 0) {
                if (mSelectedProperies.size() <= 0) {
                    ToastUtil.showToastShort(R.string.empty_number);
                    return;
                }
                for (SelectedPropery item : mSelectedProperies) {
                    double quantity = 0;
                    try {
                        quantity = Double.parseDouble(item.Number);
                    } catch (NumberFormatException e) {
                    }
                    // Each cell becomes a clone of the template item with its own property pair
                    // and quantity. Row indexes productPropery1 and Column indexes
                    // productPropery2.
                    PurchaseEnterBillItem.ValueEntity tempPurchaseEnterBillItem = instorageItem.clone();
                    tempPurchaseEnterBillItem.ProperyId1 = productPropery1.get(item.Row).Id;
                    tempPurchaseEnterBillItem.ProperyId2 = productPropery2.get(item.Column).Id;
                    tempPurchaseEnterBillItem.Quantity = quantity;
                    tempPurchaseEnterBillItem.BasicQuantity = currentUnit.BasicFactor * quantity;
                    tempPurchaseEnterBillItem.ActualPrice = instorageItem.ActualPrice;
                    // Example: ActualPrice 12, cell quantity 3, Discount 0.9 and TaxRate 1 give
                    // about 32.4.
                    tempPurchaseEnterBillItem.TotalPrice = NumberUtil.formatDouble(instorageItem.ActualPrice * quantity * instorageItem.Discount * instorageItem.TaxRate);
                    tempPurchaseEnterBillItem.ActualUnitPrice = instorageItem.ActualUnitPrice;
                    // Nothing is stored when DataSaver has no current list. The type and position
                    // are overwritten for each cell, so the broadcast reports only the last cell's
                    // operation.
                    List<PurchaseEnterBillItem.ValueEntity> itemList = DataSaver.getCurrentInstorageItemList();
                    if (itemList != null) {
                        // Matches an existing entry by product and both property ids, keeping the
                        // last match. A zero cell quantity removes that entry; otherwise the clone
                        // goes to addInstorageItem with true and reports 1 if a match existed, 0
                        // if not.
                        if (isAutoMerge) {
                            PurchaseEnterBillItem.ValueEntity oldItem = null;
                            for (PurchaseEnterBillItem.ValueEntity purchaseEnterBillItem : itemList) {
                                if (purchaseEnterBillItem.ProductId == tempPurchaseEnterBillItem.ProductId
                                        && purchaseEnterBillItem.ProperyId1 == tempPurchaseEnterBillItem.ProperyId1
                                        && purchaseEnterBillItem.ProperyId2 == tempPurchaseEnterBillItem.ProperyId2) {
                                    oldItem = purchaseEnterBillItem;
                                }
                            }
                            if (tempPurchaseEnterBillItem.Quantity == 0) {
                                operationItemType = 2;
                                operationItemPosition = itemList.indexOf(oldItem);
                                DataSaver.removeInstorageItemOldM(tempPurchaseEnterBillItem);
                            } else {
                                if (oldItem == null) {
                                    operationItemType = 0;
                                } else {
                                    operationItemType = 1;
                                    operationItemPosition = itemList.indexOf(oldItem);
                                }
                                DataSaver.addInstorageItem(tempPurchaseEnterBillItem, true);
                            }
                        } else {
                            // Without merging, zero-quantity cells are skipped and each other cell
                            // goes to addInstorageItem with false as an add.
                            if (tempPurchaseEnterBillItem.Quantity != 0) {
                                operationItemType = 0;
                                DataSaver.addInstorageItem(tempPurchaseEnterBillItem, false);
                            }
                        }
                    }
                }
            } else {
                // Single-item path. When checkValid fails, only its toast is shown here.
                if (checkValid()) {
                    List<PurchaseEnterBillItem.ValueEntity> itemList = DataSaver.getCurrentInstorageItemList();
                    if (itemList != null) {
                        if (isAutoMerge) {
                            PurchaseEnterBillItem.ValueEntity oldItem = null;
                            for (PurchaseEnterBillItem.ValueEntity item : itemList) {
                                // Matches by product only and keeps the last match; indexOf yields
                                // -1 when none is found.
                                if (item.ProductId == instorageItem.ProductId) {
                                    oldItem = item;
                                }
                            }
                            // A quantity of 0 removes the item instead of saving it.
                            if (instorageItem.Quantity == 0) {
                                operationItemType = 2;
                                operationItemPosition = itemList.indexOf(oldItem);
                                DataSaver.removeInstorageItemOldM(instorageItem);
                            } else {
                                // New goods report an add, and an edited item reports an update at
                                // the matched index; both go to addInstorageItem with true.
                                if (goodsEntity != null) {
                                    operationItemType = 0;
                                } else {
                                    operationItemType = 1;
                                    operationItemPosition = itemList.indexOf(oldItem);
                                }
                                DataSaver.addInstorageItem(instorageItem, true);
                            }
                        } else {
                            // Without merging, zero removes the entry at itemPosition. An edited
                            // item with a non-zero quantity is not passed to DataSaver here; only
                            // type 1 and itemPosition are broadcast.
                            if (instorageItem.Quantity == 0) {
                                operationItemType = 2;
                                operationItemPosition = itemPosition;
                                DataSaver.removeInstorageItem(instorageItem);
                            } else {
                                if (goodsEntity != null) {
                                    operationItemType = 0;
                                    DataSaver.addInstorageItem(instorageItem, false);
                                } else {
                                    operationItemType = 1;
                                    operationItemPosition = itemPosition;
                                }
                            }
                        }
                    }
                }
            }

            hideInputMethod();
            // Broadcast before finishing so listeners get the operation type and index while this
            // screen is closing.
            sendAutoSaveBroadcast(operationItemType, operationItemPosition);
            finish();
        }
    }


    /**
     * Hides the soft keyboard for the focused view; does nothing when no view has focus.
     */
    public void hideInputMethod() {
        if (getCurrentFocus() != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    /**
     * Checks the quantity, unit price, discount and total fields in that order and toasts only the
     * first empty one. The text is not parsed, so any non-empty text passes.
     */
    private boolean checkValid() {
        boolean valid = false;
        if (StringUtil.isEmpty(ciNumber.getEditText().getText().toString())) {
            ToastUtil.showToastShort(getString(R.string.quantity_none));
        } else if (StringUtil.isEmpty(ciUnitPrice.getEditText().getText().toString())) {
            ToastUtil.showToastShort(getString(R.string.unit_price_none));
        } else if (StringUtil.isEmpty(ciDiscount.getEditText().getText().toString())) {
            ToastUtil.showToastShort(getString(R.string.dicount_none));
        } else if (StringUtil.isEmpty(ciTotalPrice.getEditText().getText().toString())) {
            ToastUtil.showToastShort(getString(R.string.total_price_none));
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * Confirms deletion in an EditAlertDialog with its input hidden. On OK it removes the item,
     * broadcasts type 2 with a position and closes. When DataSaver has no current list, OK does
     * nothing and the screen stays open.
     */
    private void onDeleteClick() {
        EditAlertDialog dialog = new EditAlertDialog(this);
        dialog.setTitle(getString(R.string.delete_dialog_title));
        dialog.setOkText(getString(R.string.ok));
        dialog.setContent(getString(R.string.delete_dialog_content));
        dialog.getEditText().setVisibility(View.GONE);
        dialog.setOkBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int operationItemType = 2;
                List<PurchaseEnterBillItem.ValueEntity> itemList = DataSaver.getCurrentInstorageItemList();
                if (itemList != null) {
                    int operationItemPosition;
                    // When merging, the reported position is that of the last entry with the same
                    // product, or -1 if none matches. Without merging it is itemPosition.
                    if (isAutoMerge) {
                        PurchaseEnterBillItem.ValueEntity oldItem = null;
                        for (PurchaseEnterBillItem.ValueEntity item : itemList) {
                            if (item.ProductId == instorageItem.ProductId) {
                                oldItem = item;
                            }
                        }
                        operationItemPosition = itemList.indexOf(oldItem);
                        DataSaver.removeInstorageItemOldM(instorageItem);
                    } else {
                        operationItemPosition = itemPosition;
                        DataSaver.removeInstorageItem(instorageItem);
                    }
                    sendAutoSaveBroadcast(operationItemType, operationItemPosition);
                    hideInputMethod();
                    finish();
                }
            }
        });

        dialog.show();
    }

    /**
     * Sends an in-process broadcast through LocalBroadcastManager with the operation type and
     * position as int extras under a fixed action string.
     */
    public void sendAutoSaveBroadcast(int operationItemType, int operationItemPosition) {
        Intent intent = new Intent();
        intent.putExtra("operationItemType", operationItemType);
        intent.putExtra("operationItemPosition", operationItemPosition);
        intent.setAction("com.valnevik.yifa.BROADCAST_ACTION_INSTORAGEDETAIL");
        mLocalBroadcastManager.sendBroadcast(intent);
    }


    @Override
    public void onClick(View v) {
        // Only the delete row uses this listener; other ids are ignored.
        switch (v.getId()) {
            case R.id.deleteItem:
                onDeleteClick();
                break;
            default:
                break;
        }
    }

    /**
     * Fetches the first property's child values granted to this product and appends them to
     * productPropery1. A non-empty result continues to property 2. An empty result stops the chain
     * without a toast. HasError, failure or error stop it with a toast, and the item is then never
     * created.
     */
    private void getProductProperyList1(final String url, final int id, final int productId) {
        LogUtil.e("获取产品多属性1 ParentId:", String.valueOf(id));
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "ProductProperyList");
        // The Body is a filter expression built by concatenating the parent id and the product id.
        params.put("Body", "ParentId = " + id + " and  Id in (select ProductProperyId from TB_ProductProperyGrant where ProductId =  " + productId + ")");
        params.put("PageInfo", "");
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/FetchList", params, ProductProperyListEntity.class, new RequestListener<ProductProperyListEntity>() {

            @Override
            public void onSuccess(ProductProperyListEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError && entity.Value != null) {
                    for (ProductProperyListEntity.ValueEntity propery : entity.Value) {
                        PurchaseEnterBillItem.ValueEntity.ProperyListEntity ProperyList1 = new PurchaseEnterBillItem.ValueEntity.ProperyListEntity();
                        ProperyList1.Id = propery.Id;
                        ProperyList1.Level = propery.Level;
                        ProperyList1.Name = propery.Name;
                        ProperyList1.Ordinal = propery.Ordinal;
                        ProperyList1.ParentId = propery.ParentId;
                        ProperyList1.Path = propery.Path;
                        ProperyList1.ProductCount = propery.ProductCount;
                        productPropery1.add(ProperyList1);
                    }
                    if (productPropery1.size() > 0) {
                        // When the goods have no second property, the second row is hidden and the
                        // chain ends here.
                        if (goodsEntity.ProperyId2 == 0) {
                            ciProperyId2.setVisibility(View.GONE);
                        } else {
                            getProductProperyList2(mainUrl, goodsEntity.ProperyId2, productId);
                        }
                    }
                } else {
                    ToastUtil.showToastShort(R.string.get_property1_failed);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable t) {
                super.onFailure(errorCode, errorMsg, t);
                ToastUtil.showToastShort(R.string.get_property1_failed);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                ToastUtil.showToastShort(R.string.get_property1_failed);
            }

        });
    }

    /**
     * Same request for the second property, appending to productPropery2. On success it builds the
     * grid adapter and then creates the item, and onFinish fills in the location name without a
     * picker.
     */
    private void getProductProperyList2(final String url, final int id, final int productId) {
        LogUtil.e("获取产品多属性2 ParentId:", String.valueOf(id));
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "ProductProperyList");
        params.put("Body", "ParentId = " + id + " and  Id in (select ProductProperyId from TB_ProductProperyGrant where ProductId =  " + productId + ")");
        params.put("PageInfo", "");
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/FetchList", params, ProductProperyListEntity.class, new RequestListener<ProductProperyListEntity>() {


            @Override
            public void onSuccess(ProductProperyListEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError && entity.Value != null) {
                    for (ProductProperyListEntity.ValueEntity propery : entity.Value) {
                        PurchaseEnterBillItem.ValueEntity.ProperyListEntity ProperyList2 = new PurchaseEnterBillItem.ValueEntity.ProperyListEntity();
                        ProperyList2.Id = propery.Id;
                        ProperyList2.Level = propery.Level;
                        ProperyList2.Name = propery.Name;
                        ProperyList2.Ordinal = propery.Ordinal;
                        ProperyList2.ParentId = propery.ParentId;
                        ProperyList2.Path = propery.Path;
                        ProperyList2.ProductCount = propery.ProductCount;
                        productPropery2.add(ProperyList2);
                    }
                    // generateData needs both property lists, goodsEntity's unit list and the
                    // stock rows, all loaded earlier in this chain.
                    mScrollablePanelAdapter = new ScrollablePanelAdapterIns();
                    generateData(mScrollablePanelAdapter);
                    mScrollablePanel.setPanelAdapter(mScrollablePanelAdapter);
                    mScrollablePanelAdapter.setOnItemTextChangeListener(new ScrollablePanelAdapterIns.OnItemTextChangeListener() {
                        @Override
                        public void onItemTextChange(SelectedPropery selectedPropery) {
                            // contains uses SelectedPropery's equals. When the cell is already
                            // listed, the entry with the same Row and Column is replaced, or
                            // dropped if its Number is now empty; a new cell is simply added.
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
                            // Recomputes the summary over all cells and prices it with the item's
                            // ActualPrice. Example: cells 4 and 6 with ActualPrice 30, Discount 1
                            // and TaxRate 1 show 10 units and 300.
                            double count = 0;
                            for (SelectedPropery item : mSelectedProperies) {
                                String number = item.Number;
                                double quantity = 0;
                                try {
                                    quantity = Double.parseDouble(number);
                                } catch (NumberFormatException e) {
                                }
                                count += quantity;
                            }
                            detailsGoodsItem.setUnit(NumberUtil.formatDouble2String(count) + currentUnit.Name);
                            double tempTotalPrice = NumberUtil.formatDouble(instorageItem.ActualPrice * count * instorageItem.Discount * instorageItem.TaxRate);
                            detailsGoodsItem.setTotalPrice("￥" + NumberUtil.formatDouble2String(tempTotalPrice));
                        }
                    });
                    // The item is created only after both property lists are loaded, so setData
                    // can copy them and take their first entries as defaults.
                    createItem(mainUrl);
                } else {
                    ToastUtil.showToastShort(R.string.get_property2_failed);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable t) {
                super.onFailure(errorCode, errorMsg, t);
                ToastUtil.showToastShort(R.string.get_property2_failed);

            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                ToastUtil.showToastShort(R.string.get_property2_failed);
            }

            @Override
            public void onFinish(boolean success) {
                super.onFinish(success);
                // With a successful request the current location name is looked up with isShow
                // false, so no dialog or toast appears.
                if (success) {
                    getProductLocationListData(mainUrl, warehouseId, false);
                }

            }
        });
    }

    /**
     * Fetches the first parent property by id to use its name as the row heading, and on a value
     * chains to the second. A null value, failure or error falls back to the default heading
     * strings for both rows; a HasError response changes nothing.
     */
    private void getProductProperyParent1(final String url, int id) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "ProductPropery");
        params.put("Body", "id=" + id);
        params.put("Token", AppInfoUtil.getToken());
        params.put("Param", "");
        Requester.post(url + "/Fetch", params, ProductProperyEntity.class, new RequestListener<ProductProperyEntity>() {

            @Override
            public void onSuccess(ProductProperyEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError) {
                    if (entity.Value != null) {
                        ciProperyId1.setItemName(entity.Value.Name);
                        instorageItem.ProductProperyId1Name = entity.Value.Name;
                        getProductProperyParent2(mainUrl, instorageItem.ProductProperyId2);
                    } else {
                        ciProperyId1.setItemName(R.string.property1);
                        ciProperyId2.setItemName(R.string.property2);
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable t) {
                super.onFailure(errorCode, errorMsg, t);
                ciProperyId1.setItemName(R.string.property1);
                ciProperyId2.setItemName(R.string.property2);
                LogUtil.e("获取产品父属性1 ", "onFailure");
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                LogUtil.e("获取产品父属性1", "onError");
                ciProperyId1.setItemName(R.string.property1);
                ciProperyId2.setItemName(R.string.property2);
            }

        });
    }

    /**
     * Fetches the second parent property for its heading and stores the name on the item. A null
     * value, failure or error falls back to the default string.
     */
    private void getProductProperyParent2(final String url, final int id) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "ProductPropery");
        params.put("Body", "id=" + id);
        params.put("Token", AppInfoUtil.getToken());
        params.put("Param", "");
        Requester.post(url + "/Fetch", params, ProductProperyEntity.class, new RequestListener<ProductProperyEntity>() {

            @Override
            public void onSuccess(ProductProperyEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError) {
                    if (entity.Value != null) {
                        ciProperyId2.setItemName(entity.Value.Name);
                        instorageItem.ProductProperyId2Name = entity.Value.Name;
                    } else {
                        ciProperyId2.setItemName(R.string.property2);
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable t) {
                super.onFailure(errorCode, errorMsg, t);
                ciProperyId2.setItemName(R.string.property2);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                ciProperyId2.setItemName(R.string.property2);
            }

        });
    }


    /**
     * Gives the adapter both property lists, a title with property 2's name before property 1's,
     * and a grid of cells holding stock text. The grid has one list per productPropery2 entry,
     * each with one cell per productPropery1 entry.
     */
    private void generateData(ScrollablePanelAdapterIns scrollablePanelAdapter) {
        scrollablePanelAdapter.setProductPropery1Ins(this.productPropery1);
        scrollablePanelAdapter.setProductPropery2Ins(this.productPropery2);
        scrollablePanelAdapter.setTitle(goodsEntity.ProperyId2Name + "/" + goodsEntity.ProperyId1Name);

        HashMap<String, String> hashMap = new HashMap<>();
        String basicUnitName = "";
        // The basic unit name follows the zero shown as stock. goodsEntity.ProductUnitList must be
        // non-null here.
        for (ProductUnitEntity.ValueEntity unit : goodsEntity.ProductUnitList) {
            if (unit.IsBasic) {
                basicUnitName = unit.Name;
                break;
            }
        }
        // Stock rows for other warehouses are ignored. Keys take the form "ProperyId1,ProperyId2",
        // so ids 7 and 9 give "7,9", and rows without QuantityPackString show 0 followed by the
        // basic unit name.
        if (repositoryInfoListEntity != null && repositoryInfoListEntity.Value.size() > 0) {
            for (RepositoryInfoListEntity.ValueEntity item : repositoryInfoListEntity.Value) {
                if (item.WarehouseId == warehouseId) {
                    String key = item.ProperyId1 + "," + item.ProperyId2;
                    hashMap.put(key, !TextUtils.isEmpty(item.QuantityPackString) ? item.QuantityPackString : "0" + basicUnitName);
                }
            }
        }

        List<List<SelectedPropery>> selectedProperyList = new ArrayList<>();
        for (int i = 0; i < productPropery2.size(); i++) {
            List<SelectedPropery> selectedPropery = new ArrayList<>();
            for (int j = 0; j < productPropery1.size(); j++) {
                // The key puts property 1 first to match the map, even though the outer loop runs
                // over property 2.
                String key = productPropery1.get(j).Id + "," + productPropery2.get(i).Id;
                SelectedPropery propery = new SelectedPropery();
                // Number starts as a single space rather than empty; when summed it fails to parse
                // and counts as 0.
                propery.Number = " ";
                propery.Column = 0;
                propery.Row = 0;
                propery.Stock = hashMap.containsKey(key) ? hashMap.get(key) : "0" + basicUnitName;
                selectedPropery.add(propery);
            }
            selectedProperyList.add(selectedPropery);
        }

        scrollablePanelAdapter.setNumList(selectedProperyList);
    }


    /**
     * Fetches the warehouse with its location list. With isShow true it shows a loading dialog,
     * then a wheel whose choice sets the field and LocationId. With isShow false it only writes
     * the name of the location matching LocationId and stays silent on empty or failed results.
     */
    private void getProductLocationListData(final String url, final int warehouseId, final boolean isShow) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "Warehouse");
        params.put("Body", "Id=" + warehouseId);
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/Fetch", params, RepositoryDetailEntity.class, new RequestListener<RepositoryDetailEntity>() {

            // Created only when isShow is true, so each dismissal checks for null.
            LoadingDialog d;
            // Last wheel position; a new listener is made per call, so it starts at 0 each time.
            private int mPosition;

            @Override
            public void onStart() {
                super.onStart();
                if (isShow) {
                    d = new LoadingDialog(mActivity, getString(R.string.loading_dialog_title_product_location));
                }
            }

            @Override
            public void onSuccess(RepositoryDetailEntity entity) {
                super.onSuccess(entity);
                if (!entity.HasError && entity.Value != null) {
                    repositoryEntity = entity;
                    if (entity.Value.ProductLocationList != null && entity.Value.ProductLocationList.size() > 0) {

                        if (isShow) {
                            WheelViewBottomDialog dialog = new WheelViewBottomDialog(mActivity);
                            List<String> wheelData = new ArrayList<String>();
                            for (ProductLocationEntity.ValueEntity item : entity.Value.ProductLocationList) {
                                wheelData.add(item.Name);
                                // Presets the wheel to the item's current location; instorageItem
                                // must be non-null when the picker opens.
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
                                    // Indexes the list stored in repositoryEntity by the last
                                    // reported wheel position.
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
                            // Silent mode only sets the field text and leaves LocationId
                            // unchanged.
                            for (ProductLocationEntity.ValueEntity item : entity.Value.ProductLocationList) {
                                if (instorageItem != null && item.Id == instorageItem.LocationId) {
                                    ciProductLocation.getEditText().setText(item.Name);
                                }
                            }
                        }

                    } else {
                        if (isShow)
                            ToastUtil.showToastShort(getString(R.string.toast_content_product_location));
                    }
                } else {
                    if (isShow)
                        ToastUtil.showToastShort(getString(R.string.toast_content_product_location));
                }
            }

            @Override
            public void onFinish(boolean success) {
                super.onFinish(success);
                // Dismisses the loading dialog after any outcome that reaches onFinish.
                if (isShow && d != null)
                    d.dismiss();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                if (isShow) {
                    if (d != null)
                        d.dismiss();
                    ToastUtil.showToastShort(getString(R.string.toast_content_product_location));
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable t) {
                super.onFailure(errorCode, errorMsg, t);
                if (isShow) {
                    if (d != null)
                        d.dismiss();
                    ToastUtil.showToastShort(getString(R.string.toast_content_product_location));
                }
            }

        });
    }

    /**
     * Loads stock rows for the product through Retrofit and RxJava on a new thread. Results are
     * delivered on the main thread and bound to the activity lifecycle. Whether or not stock
     * arrives, the chain continues to the property lists.
     */
    private void getRepositoryCondition(final String url) {
        RetrofitHelper.getRepositoryInfoListApi(url).getRepositoryInfoList("StockInfoForToolTipList", "", "ProductId=" + goodsEntity.Id, "", AppInfoUtil.getToken()).compose(bindToLifecycle())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<RepositoryInfoListEntity>() {

                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                    }

                    @Override
                    public void onNext(@NonNull RepositoryInfoListEntity entity) {
                        // A HasError response leaves repositoryInfoListEntity null, so every grid
                        // cell shows zero stock.
                        if (!entity.HasError) {
                            repositoryInfoListEntity = entity;
                        }
                    }


                    @Override
                    public void onError(@NonNull Throwable e) {
                        // An error whose message contains "HTTP 500" repeats the whole request.
                        // Any other error goes straight to onComplete, so the grid is still built
                        // with zero stock.
                        if (!StringUtil.isEmpty(e.getMessage()) && e.getMessage().contains("HTTP 500")) {
                            getRepositoryCondition(url);
                        } else {
                            onComplete();
                        }
                    }

                    @Override
                    public void onComplete() {
                        // goodsEntity is set on this path; without it the screen closes instead of
                        // continuing.
                        if (goodsEntity != null) {
                            getProductProperyList1(mainUrl, goodsEntity.ProperyId1, goodsEntity.Id);
                        } else {
                            finish();
                        }
                    }
                });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // An Enter key release anywhere in the window saves and is consumed. The key-down and all
        // other keys still go through the normal dispatch.
        boolean handled = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && KeyEvent.ACTION_UP == event.getAction()) {
            doSave();
            handled = true;
        } else {
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }
}
