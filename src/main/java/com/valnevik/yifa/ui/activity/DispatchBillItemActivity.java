/*
 * Shows one line of a sales dispatch bill and lets the user edit or delete it; the line is taken
 * by position from the list cached in DataSaver. The user can change its unit, dispatch quantity,
 * remark, dispatcher and checker. onCreate reads the show type, then initView binds the fields,
 * fetches the item, fills the screen in setUIData and only afterwards attaches listeners in init.
 * Edits are written straight into the item object: the unit picker and quantity watcher call
 * setPrice to recompute basic quantity, pack string and total. Quantity is checked against the
 * remaining amount both while typing and in doSave, and saving and deleting both finish with
 * RESULT_OK.
 */
package com.valnevik.yifa.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.wx.wheelview.widget.WheelView;
import com.valnevik.yifa.R;
import com.valnevik.yifa.listener.SimpleTextWatcher;
import com.valnevik.yifa.net.custom.entity.AgentListEntity;
import com.valnevik.yifa.net.custom.entity.ProductUnitEntity;
import com.valnevik.yifa.net.custom.entity.SalesDispatchBillEntity;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.NumberUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.view.CustomEditItem;
import com.valnevik.yifa.view.DeleteItem;
import com.valnevik.yifa.view.EditAlertDialog;
import com.valnevik.yifa.view.TitleView;
import com.valnevik.yifa.view.WheelViewBottomDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen for a single dispatch bill line; all edits go directly into mSalesDispatchBillItem, with
 * no copy made here.
 */
public class DispatchBillItemActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key for the show type; a missing extra falls back to TYPE_CREATE.
     */
    public static final String INTENT_SHOW_TYPE = "intent_show_type";
    /**
     * Only TYPE_QUERY is ever compared against showType, and both branches of that comparison
     * compute the same remaining quantity.
     */
    public static final int TYPE_CREATE = 1, TYPE_QUERY = 2, TYPE_QUERY2 = 3;
    private int showType;
    TitleView titleView;
    CustomEditItem ciName, ciSalesOutCode, ciProductCode, ciDefaultLocationName, ciBrandName,
            ciCategoryName, ciBasicPrice, ciSaleType, ciSalesQuantity, ciAlreadyQuantity,
            ciQuantity, ciExDispatcher, ciExChecker, ciUnit, ciRemark, ciTotalPrice, ciExProductUnitName,
            ciAlreadyQuantitySpec;

    DeleteItem deleteItem;


    /**
     * Index into DataSaver's current item list, read from the "itemPosition" extra and defaulting
     * to 0.
     */
    private int itemPosition;
    /**
     * Item object taken from DataSaver's list; the quantity, unit, remark and people pickers
     * mutate it in place.
     */
    private SalesDispatchBillEntity.ValueEntity.SalesDispatchBillItemListEntity mSalesDispatchBillItem;
    /**
     * Unit the dispatch quantity is expressed in. It stays null when no unit in ProductUnitList
     * matches ProductUnitId, and then every quantity check shows the reminder toast and setPrice
     * does nothing.
     */
    private ProductUnitEntity.ValueEntity currentUnit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dispatch_bill_item);
        showType = getIntent().getIntExtra(INTENT_SHOW_TYPE, TYPE_CREATE);
        initView();
    }

    private void initView() {
        titleView = (TitleView) findViewById(R.id.titleView);
        ciName = (CustomEditItem) findViewById(R.id.ciName);
        ciSalesOutCode = (CustomEditItem) findViewById(R.id.ciSalesOutCode);
        ciProductCode = (CustomEditItem) findViewById(R.id.ciProductCode);
        ciDefaultLocationName = (CustomEditItem) findViewById(R.id.ciDefaultLocationName);
        ciBrandName = (CustomEditItem) findViewById(R.id.ciBrandName);
        ciCategoryName = (CustomEditItem) findViewById(R.id.ciCategoryName);
        ciBasicPrice = (CustomEditItem) findViewById(R.id.ciBasicPrice);
        ciSaleType = (CustomEditItem) findViewById(R.id.ciSaleType);
        ciSalesQuantity = (CustomEditItem) findViewById(R.id.ciSalesQuantity);
        ciAlreadyQuantity = (CustomEditItem) findViewById(R.id.ciAlreadyQuantity);
        ciQuantity = (CustomEditItem) findViewById(R.id.ciQuantity);
        ciExDispatcher = (CustomEditItem) findViewById(R.id.ciExDispatcher);
        ciExChecker = (CustomEditItem) findViewById(R.id.ciExChecker);
        ciUnit = (CustomEditItem) findViewById(R.id.ciUnit);
        ciRemark = (CustomEditItem) findViewById(R.id.ciRemark);
        ciTotalPrice = (CustomEditItem) findViewById(R.id.ciTotalPrice);
        ciExProductUnitName = (CustomEditItem) findViewById(R.id.ciExProductUnitName);
        ciAlreadyQuantitySpec = (CustomEditItem) findViewById(R.id.ciAlreadyQuantitySpec);
        deleteItem = (DeleteItem) findViewById(R.id.deleteItem);
        deleteItem.setOnClickListener(this);

        // The item at itemPosition must exist before setUIData runs, since its fields are read
        // there without a null check.
        itemPosition = getIntent().getIntExtra("itemPosition", 0);
        if (DataSaver.getCurrentSalesDispatchBillItemList() != null && DataSaver.getCurrentSalesDispatchBillItemList()
                .size() > 0) {
            mSalesDispatchBillItem = DataSaver.getCurrentSalesDispatchBillItemList().get(itemPosition);
        }


        // setUIData runs before init, so its setText calls fill the quantity and remark fields
        // before their TextWatchers are attached and do not trigger them.
        setUIData();

        init();
    }

    /**
     * Only acts when some view has focus, because the window token comes from the focused view; it
     * is called before each finish so the keyboard does not linger.
     */
    public void hideInputMethod() {
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    /**
     * Copies the item's fields into the read-only and editable rows, turning null strings into ""
     * and formatting numbers with NumberUtil.
     */
    private void setUIData() {
        ciSalesOutCode.getEditText()
                .setText(mSalesDispatchBillItem.ExSalesOutCode == null ? "" : mSalesDispatchBillItem.ExSalesOutCode);
        ciProductCode.getEditText()
                .setText(mSalesDispatchBillItem.ExProductCode == null ? "" : mSalesDispatchBillItem.ExProductCode);
        ciDefaultLocationName.getEditText().setText(
                mSalesDispatchBillItem.DefaultLocationName == null ? "" : mSalesDispatchBillItem.DefaultLocationName);
        ciBrandName.getEditText()
                .setText(mSalesDispatchBillItem.ExBrandName == null ? "" : mSalesDispatchBillItem.ExBrandName);
        ciCategoryName.getEditText()
                .setText(mSalesDispatchBillItem.ExCategoryName == null ? "" : mSalesDispatchBillItem.ExCategoryName);
        ciBasicPrice.getEditText().setText(NumberUtil.formatDouble2String(mSalesDispatchBillItem.BasicUnitPrice));
        ciSaleType.getEditText()
                .setText(mSalesDispatchBillItem.SalesTypeName == null ? "" : mSalesDispatchBillItem.SalesTypeName);
        ciSalesQuantity.getEditText().setText(NumberUtil.formatDouble2String(mSalesDispatchBillItem.ExSalesQuantity));
        ciQuantity.getEditText().setText(NumberUtil.formatDouble2String(mSalesDispatchBillItem.Quantity));
        ciExDispatcher.getEditText()
                .setText(mSalesDispatchBillItem.ExDispatcher == null ? "" : mSalesDispatchBillItem.ExDispatcher);
        ciExChecker.getEditText()
                .setText(mSalesDispatchBillItem.ExChecker == null ? "" : mSalesDispatchBillItem.ExChecker);
        ciName.getEditText().setText(mSalesDispatchBillItem.ExProductName == null ? "" : mSalesDispatchBillItem.ExProductName);
        ciTotalPrice.getEditText().setText(NumberUtil.formatDouble2String(mSalesDispatchBillItem.TotalPrice));
        ciUnit.getEditText()
                .setText(mSalesDispatchBillItem.ExProductUnitName == null ? "" : mSalesDispatchBillItem.ExProductUnitName);

        // Unit lookup and remaining-quantity display are skipped entirely for an empty unit list,
        // which leaves currentUnit null.
        if (!mSalesDispatchBillItem.ProductUnitList.isEmpty()) {
            //设置默认单位
            for (ProductUnitEntity.ValueEntity u : mSalesDispatchBillItem.ProductUnitList
                    ) {
                // Picks the first unit whose Id equals ProductUnitId as the default current unit.
                if (u.Id == mSalesDispatchBillItem.ProductUnitId) {
                    currentUnit = u;
                    ciExProductUnitName.getEditText()
                            .setText(u.Name == null ? "" : u.Name);
                    break;
                }
            }

            // Remaining quantity in basic units: sold quantity times the sales unit's BasicFactor
            // minus what was already dispatched. For example, 5 sold in a unit with factor 12 and
            // 20 already dispatched give 5*12-20 = 40; with no matching sales unit it stays 0.
            double allQuantity = 0;
            for(ProductUnitEntity.ValueEntity entity : mSalesDispatchBillItem.ProductUnitList){
                if(entity.Id == mSalesDispatchBillItem.SalesProductUnitId){
                    if(showType == TYPE_QUERY){
                        allQuantity = mSalesDispatchBillItem.ExSalesQuantity * entity.BasicFactor -
                                mSalesDispatchBillItem.ExAlreadyQuantity;
                    }else {
                        allQuantity = mSalesDispatchBillItem.ExSalesQuantity * entity.BasicFactor -
                                mSalesDispatchBillItem.ExAlreadyQuantity;
                    }
                    break;
                }
            }
            // ciAlreadyQuantity shows the remaining amount computed above, not the already
            // dispatched amount itself.
            ciAlreadyQuantity.getEditText()
                    .setText(
                            NumberUtil.formatDouble2String(allQuantity)
                    );

            // Expresses the remaining basic quantity as a mixed-unit pack string; the row is left
            // untouched when the string is null or empty.
            String packString = getPackString(mSalesDispatchBillItem.ProductUnitList, allQuantity);
            if (!TextUtils.isEmpty(packString)) {
                ciAlreadyQuantitySpec.getEditText().setText(packString);
            }

        }

        // Only the part before the first "|" is shown, so "note|extra" displays "note"; once the
        // user edits the field, the remark watcher replaces the whole Remark with the field's
        // trimmed text.
        if (mSalesDispatchBillItem.Remark != null) {
            if (mSalesDispatchBillItem.Remark.contains("|")) {
                ciRemark.getEditText()
                        .setText(mSalesDispatchBillItem.Remark.substring(0, mSalesDispatchBillItem.Remark.indexOf("|")));
            } else {
                ciRemark.getEditText().setText(mSalesDispatchBillItem.Remark);
            }
        }
    }

    /**
     * 根据产品单位列表和库存数量得到拼包规格
     */
    private String getPackString(List<ProductUnitEntity.ValueEntity> productUnitList, double repositoryQuantity) {
        // Returns null for a null or empty unit list, which callers must allow for.
        String packString = null;
        if (null != productUnitList && productUnitList.size() > 0) {
            // A zero quantity yields "0" plus the name of the basic unit, or "" when no unit is
            // marked IsBasic.
            if (repositoryQuantity == 0) {
                //库存数量为0时取基准单位
                for (ProductUnitEntity.ValueEntity productUnit : productUnitList) {
                    if (productUnit.IsBasic) {
                        return "0" + productUnit.Name;
                    }
                }
                return "";
            } else {
                StringBuilder packSb = new StringBuilder();
                double basicFactor;
                double tmpRepositoryQuantity = repositoryQuantity;
                ProductUnitEntity.ValueEntity entity;

                // Walks the list from its last entry to its first, so it expects larger units
                // later in the list. Each unit takes what it can hold and passes the remainder on.
                // With [piece factor 1 basic, box factor 12] and 30, box gives 30/12 = 2.5 floored
                // to 2 with remainder 6, then piece gives 6, producing "2box6piece".
                for (int i = productUnitList.size() - 1; i >= 0; i--) {
                    entity = productUnitList.get(i);
                    basicFactor = entity.BasicFactor;
                    // Units with a zero factor are skipped to avoid division by zero.
                    if (0 == basicFactor) {
                        continue;
                    }
                    // Java's % keeps the dividend's sign, so a negative quantity such as -30
                    // leaves a remainder of -6 for the next unit.
                    double mod = tmpRepositoryQuantity % basicFactor;
                    double packCount = tmpRepositoryQuantity / basicFactor;
                    // Only non-basic units are rounded toward zero (floor for positive, ceil for
                    // negative); the basic unit keeps any fractional part.
                    if (!entity.IsBasic) {
                        if (packCount >= 0) {
                            packCount = Math.floor(packCount);
                        } else {
                            packCount = Math.ceil(packCount);
                        }
                    }
                    packCount = NumberUtil.formatDouble(packCount);
                    // Units with a zero count are left out of the string, so 36 with the units
                    // above gives just "3box".
                    if (0 != packCount) {
                        packSb.append(NumberUtil.formatDouble2String(packCount));
                        packSb.append(entity.Name);
                    }
                    tmpRepositoryQuantity = mod;
                }
                packString = packSb.toString();
            }
        }
        return packString;
    }

    /**
     * Attaches every listener after the fields have been filled. The back icon leaves without
     * setting a result, while the title's right text and the IME Done action both go through
     * doSave.
     */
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


        TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    doSave();
                }
                // Returning false lets the editor's default Done handling still run after doSave.
                return false;
            }
        };

        // The unit row's text field is disabled so the unit can only change through the picker
        // dialog.
        ciExProductUnitName.getEditText().setEnabled(false);
        ciExProductUnitName.setOnItemClickListener(new View.OnClickListener() {
            // Last wheel position reported by the dialog. It lives in this listener object, which
            // is created once, so it starts at 0 and carries over between dialog openings.
            private int mPosition;

            @Override
            public void onClick(View v) {
                if (null != mSalesDispatchBillItem.ProductUnitList && mSalesDispatchBillItem.ProductUnitList.size() > 0) {
                    final WheelViewBottomDialog wheelViewBottomDialog = new WheelViewBottomDialog(mActivity);

                    List<String> list1 = new ArrayList<>();
                    for (ProductUnitEntity.ValueEntity valueEntity : mSalesDispatchBillItem.ProductUnitList
                            ) {
                        list1.add(valueEntity.Name);
                        // Preselects the wheel on the unit whose Id matches the item's current
                        // ProductUnitId.
                        if (valueEntity.Id == mSalesDispatchBillItem.ProductUnitId) {
                            wheelViewBottomDialog.setIndex(mSalesDispatchBillItem.ProductUnitList.indexOf(valueEntity));
                        }
                    }

                    wheelViewBottomDialog.setWheelData(list1);
                    wheelViewBottomDialog.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
                        @Override
                        public void onItemSelected(int position, Object o) {
                            mPosition = position;
                        }
                    });
                    wheelViewBottomDialog.setOkBtnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // On OK, the chosen unit becomes currentUnit and its Id and factor are
                            // stored on the item. setPrice then recomputes totals, but the entered
                            // quantity is not rechecked against the remaining amount here.
                            currentUnit = mSalesDispatchBillItem.ProductUnitList.get(mPosition);
                            mSalesDispatchBillItem.ProductUnitId = currentUnit.Id;
                            mSalesDispatchBillItem.BasicFactor = currentUnit.BasicFactor;
                            ciExProductUnitName.getEditText().setText(currentUnit.Name);
                            setPrice();
                        }
                    });
                    wheelViewBottomDialog.setTitle(getString(R.string.wheel_dialog_title_name_unit));
                    wheelViewBottomDialog.show();
                }
            }
        });

        ciQuantity.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        ciQuantity.setOnEditTextActionListener(mOnEditorActionListener);
        // Signed decimal input is allowed, but the watcher below rejects anything not greater than
        // zero.
        ciQuantity.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED);
        ciQuantity.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text is ignored. Text that fails to parse counts as 0 and therefore
                // triggers the reminder toast.
                if (!TextUtils.isEmpty(s.toString())) {
                    double inputQuantity = 0;
                    try {
                        inputQuantity = Double.parseDouble(s.toString());
                    } catch (NumberFormatException ignored) {
                    }

                    if (mSalesDispatchBillItem != null) {
                        // Accepts the input only if it, converted to basic units, fits the
                        // remaining amount. With 40 remaining and a unit of factor 12, 3 (36) is
                        // stored and priced, while 4 (48) only shows the toast. A rejected value
                        // stays in the field while Quantity keeps its last accepted value.
                        if (inputQuantity > 0) {
                            double allQuantity = 0;
                            for(ProductUnitEntity.ValueEntity entity : mSalesDispatchBillItem.ProductUnitList){
                                if(entity.Id == mSalesDispatchBillItem.SalesProductUnitId){
                                    if(showType == TYPE_QUERY){
                                        allQuantity = mSalesDispatchBillItem.ExSalesQuantity * entity.BasicFactor -
                                                mSalesDispatchBillItem.ExAlreadyQuantity;
                                    }else {
                                        allQuantity = mSalesDispatchBillItem.ExSalesQuantity * entity.BasicFactor -
                                                mSalesDispatchBillItem.ExAlreadyQuantity;
                                    }
                                    break;
                                }
                            }

                            if (currentUnit != null && (allQuantity >= (inputQuantity * (currentUnit.BasicFactor)))) {
                                mSalesDispatchBillItem.Quantity = inputQuantity;
                                setPrice();
                            } else {
                                ToastUtil.showToastShort(getString(R.string.remind_dispatch_quantity));
                            }
                        } else {
                            ToastUtil.showToastShort(getString(R.string.remind_dispatch_quantity));
                        }
                    }

                }
            }
        });

        ciRemark.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        ciRemark.setOnEditTextActionListener(mOnEditorActionListener);
        ciRemark.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                if (mSalesDispatchBillItem != null) {
                    // Every keystroke overwrites the item's Remark with the trimmed field text.
                    mSalesDispatchBillItem.Remark = s.toString().trim();
                }
            }
        });

        // Picker listeners are always attached and read the agent list on each click; they open
        // only once the list has been cached.
        ciExDispatcher.setOnItemClickListener(new View.OnClickListener() {
            // Same lifetime as the unit picker's mPosition: persists across openings and starts at
            // 0.
            private int mPosition;

            @Override
            public void onClick(View v) {
                if (DataSaver.getAgentListData() == null) {
                    return;
                }
                final WheelViewBottomDialog wheelViewBottomDialog = new WheelViewBottomDialog(
                        DispatchBillItemActivity.this);

                List<String> list1 = new ArrayList<>();
                if (DataSaver.getAgentListData().Value != null) {
                    for (AgentListEntity.ValueEntity valueEntity : DataSaver.getAgentListData().Value
                            ) {
                        list1.add(valueEntity.Name);
                        // Preselects the agent whose Id equals the item's current Dispatcher.
                        if (valueEntity.Id == mSalesDispatchBillItem.Dispatcher) {
                            wheelViewBottomDialog.setIndex(DataSaver.getAgentListData().Value.indexOf(valueEntity));
                        }
                    }
                }
                wheelViewBottomDialog.setWheelData(list1);
                wheelViewBottomDialog.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
                    @Override
                    public void onItemSelected(int position, Object o) {
                        mPosition = position;
                    }
                });
                wheelViewBottomDialog.setOkBtnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // OK stores both the agent Id and Name on the item, and the Name is also
                        // shown in the row.
                        mSalesDispatchBillItem.Dispatcher = DataSaver.getAgentListData().Value.get(mPosition).Id;
                        mSalesDispatchBillItem.ExDispatcher = DataSaver.getAgentListData().Value.get(mPosition).Name;
                        ciExDispatcher.getEditText().setText(mSalesDispatchBillItem.ExDispatcher);
                    }
                });
                wheelViewBottomDialog.setTitle(getString(R.string.select_dispatcher));
                wheelViewBottomDialog.show();
            }
        });


        ciExChecker.setOnItemClickListener(new View.OnClickListener() {
            private int mPosition;

            @Override
            public void onClick(View v) {
                if (DataSaver.getAgentListData() == null) {
                    return;
                }
                final WheelViewBottomDialog wheelViewBottomDialog = new WheelViewBottomDialog(
                        DispatchBillItemActivity.this);

                List<String> list1 = new ArrayList<>();
                if (DataSaver.getAgentListData().Value != null) {
                    for (AgentListEntity.ValueEntity valueEntity : DataSaver.getAgentListData().Value
                            ) {
                        list1.add(valueEntity.Name);
                        if (valueEntity.Id == mSalesDispatchBillItem.Checker) {
                            wheelViewBottomDialog.setIndex(DataSaver.getAgentListData().Value.indexOf(valueEntity));
                        }
                    }
                }
                wheelViewBottomDialog.setWheelData(list1);
                wheelViewBottomDialog.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
                    @Override
                    public void onItemSelected(int position, Object o) {
                        mPosition = position;
                    }
                });
                wheelViewBottomDialog.setOkBtnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSalesDispatchBillItem.Checker = DataSaver.getAgentListData().Value.get(mPosition).Id;
                        mSalesDispatchBillItem.ExChecker = DataSaver.getAgentListData().Value.get(mPosition).Name;
                        ciExChecker.getEditText().setText(mSalesDispatchBillItem.ExChecker);
                    }
                });
                wheelViewBottomDialog.setTitle(getString(R.string.select_checker));
                wheelViewBottomDialog.show();
            }
        });

    }

    /**
     * Works in basic units: BasicQuantity = factor * Quantity and TotalPrice = BasicUnitPrice *
     * factor * Quantity. For example, price 2.5, factor 12 and quantity 3 give 36 basic units and
     * a total of 90.
     */
    private void setPrice() {
        //计算商品合计金额 = 商品价格 * 购买数量
        if (mSalesDispatchBillItem != null && currentUnit != null) {
            // The pack string is built from the basic quantity, so 3 boxes of 12 gives "3box" with
            // the piece/box units above.
            mSalesDispatchBillItem.PackString = getPackString(mSalesDispatchBillItem.ProductUnitList,
                    mSalesDispatchBillItem.Quantity * currentUnit.BasicFactor);
            mSalesDispatchBillItem.BasicQuantity = currentUnit.BasicFactor * mSalesDispatchBillItem.Quantity;
            mSalesDispatchBillItem.TotalPrice = mSalesDispatchBillItem.BasicUnitPrice * currentUnit.BasicFactor
                    * mSalesDispatchBillItem.Quantity;
            ciTotalPrice.getEditText().setText(NumberUtil.formatDouble2String(mSalesDispatchBillItem.TotalPrice));
        }
    }

    /**
     * Rechecks the quantity field as typed, because the watcher leaves rejected text in place. The
     * item itself already holds all accepted edits, so success only needs to finish with
     * RESULT_OK.
     */
    private void doSave() {
        // Without a network connection the save returns silently, with no message.
        if (!AppInfoUtil.isNetworkAvailable(this)) {
            return;
        }
        if (mSalesDispatchBillItem != null) {
            double allQuantity = 0;
            for(ProductUnitEntity.ValueEntity entity : mSalesDispatchBillItem.ProductUnitList){
                if(entity.Id == mSalesDispatchBillItem.SalesProductUnitId){
                    if(showType == TYPE_QUERY){
                        allQuantity = mSalesDispatchBillItem.ExSalesQuantity * entity.BasicFactor -
                                mSalesDispatchBillItem.ExAlreadyQuantity;
                    }else {
                        allQuantity = mSalesDispatchBillItem.ExSalesQuantity * entity.BasicFactor -
                                mSalesDispatchBillItem.ExAlreadyQuantity;
                    }
                    break;
                }
            }

            // An empty or unparsable field counts as 0, which always passes the check while the
            // remaining amount is not negative.
            double inputQuantity = 0;
            try {
                inputQuantity = Double.parseDouble(ciQuantity.getEditText().getText().toString().trim());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Uses the same remaining-amount rule as the quantity watcher and also fails when no
            // current unit is set.
            if (currentUnit != null && (allQuantity >= (inputQuantity * (currentUnit.BasicFactor)))) {
                hideInputMethod();
                setResult(RESULT_OK);
                finish();
            } else {
                ToastUtil.showToastShort(R.string.remind_dispatch_quantity);
                // Puts back the last accepted Quantity and moves the cursor to its end. That
                // setText fires the quantity watcher again, which re-accepts the value and
                // reprices.
                ciQuantity.getEditText().setText(NumberUtil.formatDouble2String(mSalesDispatchBillItem.Quantity));
                ciQuantity.getEditText().setSelection(NumberUtil.formatDouble2String(mSalesDispatchBillItem.Quantity).length());
            }
        }

    }


    /**
     * Asks for confirmation in an EditAlertDialog with its input hidden; only OK removes the item
     * from DataSaver and finishes.
     */
    private void onDeleteClick() {
        final EditAlertDialog dialog = new EditAlertDialog(this);
        dialog.setTitle(getString(R.string.delete_dialog_title));
        dialog.setOkText(getString(R.string.ok));
        dialog.setContent(getString(R.string.delete_dialog_content));
        dialog.getEditText().setVisibility(View.GONE);
        dialog.setOkBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DataSaver.removeSalesDispatchBillItem(mSalesDispatchBillItem);
                hideInputMethod();
                dialog.dismiss();
                // Deleting returns the same RESULT_OK as saving, so a caller cannot tell the two
                // apart by result code alone.
                setResult(RESULT_OK);
                finish();
            }
        });
        dialog.show();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.deleteItem:
                onDeleteClick();
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result;
        // Action 1 is KeyEvent.ACTION_UP, so a hardware Enter saves once on release and the event
        // is consumed; all other keys follow normal dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && 1 == event.getAction()) {
            doSave();
            result = true;
        } else {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }
}
