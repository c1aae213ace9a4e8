/*
 * An Android screen for editing one line of a stock allot bill: the product name, unit, quantity
 * and remark, plus a unit price and a total derived from the item's basic unit price. onCreate
 * reads the auto-merge preference and the price-viewing permission, then initView finds the item
 * to edit from intent extras or the shared list in DataSaver. A new item is built from a picked
 * product (createData); otherwise the existing one is shown (setUIData). init then wires the
 * listeners, which write every edit straight into stockItem, and doSave or the delete dialog adds
 * it to or removes it from DataSaver's list.
 */
package com.valnevik.yifa.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.wx.wheelview.widget.WheelView;
import com.valnevik.yifa.R;
import com.valnevik.yifa.listener.SimpleTextWatcher;
import com.valnevik.yifa.net.custom.entity.GoodsListEntity;
import com.valnevik.yifa.net.custom.entity.ProductUnitEntity;
import com.valnevik.yifa.net.custom.entity.StockAllotBillEntity;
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

import java.util.ArrayList;
import java.util.List;

public class StockAllotBillItemActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Intent key for the bill id; it is copied into items built by createData and defaults to 0
     * when absent.
     */
    public static final String EXTRA_BILL_ID = "bill_id";

    private int billId;

    TitleView titleView;
    CustomEditItem ciName;
    CustomEditItem ciUnit;
    CustomEditItem ciQuantity;
    CustomEditItem ciRemark;
    CustomEditItem ciPrice;
    DeleteItem deleteItem;
    CustomEditItem ciTotalPrice;
    CustomEditItem ciPackSpec;

    private GoodsListEntity.ValueEntity goodsEntity;
    /**
     * The item being edited; every field listener writes into it, and it is what doSave and the
     * delete dialog pass to DataSaver.
     */
    private StockAllotBillEntity.ValueEntity.StockAllotBillItemListEntity stockItem;
    /**
     * Unit whose name is shown and whose BasicFactor turns Quantity into BasicQuantity; the
     * quantity watcher makes no changes while it is null.
     */
    private ProductUnitEntity.ValueEntity currentUnit;
    /**
     * Picks between the merging add/removeOldM pair of DataSaver calls and the plain add/remove
     * pair.
     */
    private boolean isAutoMerge;
    /**
     * 价格类型
     */
    private int allotPriceId;

    /**
     * 是否有查看进价权限
     */
    private boolean VIEW_PURCHASEPRICE_PERMISSION;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_allot_bill_detail);
        isAutoMerge = PreferencesUtil.getBoolean("order_item_automatic_merge", false);
        initPermission();
        initView();
    }

    private void initPermission() {
        // The current account or an administrator may always see prices; anyone else depends on
        // the stored permission flag.
        if (DataSaver.getCurrentAccount() || DataSaver.getAdministrator()) {
            VIEW_PURCHASEPRICE_PERMISSION = true;
        } else {
            VIEW_PURCHASEPRICE_PERMISSION = PreferencesUtil.getBoolean("viewpurchaseprice_permission");
        }
    }

    private void initView(){
        titleView = (TitleView) findViewById(R.id.titleView);
        ciName = (CustomEditItem)findViewById(R.id.ciName);
        ciUnit = (CustomEditItem)findViewById(R.id.ciUnit);
        ciQuantity = (CustomEditItem)findViewById(R.id.ciQuantity);
        ciRemark = (CustomEditItem)findViewById(R.id.ciRemark);
        ciPrice = (CustomEditItem)findViewById(R.id.ciPrice);
        ciTotalPrice = (CustomEditItem)findViewById(R.id.ciTotalPrice);
        deleteItem = (DeleteItem)findViewById(R.id.deleteItem);
        ciPackSpec = (CustomEditItem)findViewById(R.id.ciPackSpec);
        deleteItem.setOnClickListener(this);
        // Three sources for the item: "stockItemEntity" carries an existing item, "stockItem" is
        // its position in the shared list, and "goodsEntity" is a newly picked product.
        billId = getIntent().getIntExtra(EXTRA_BILL_ID,0);
        stockItem = getIntent().getParcelableExtra("stockItemEntity");
        int itemPosition = getIntent().getIntExtra("stockItem",0);
        goodsEntity = getIntent().getParcelableExtra("goodsEntity");
        // Without permission the digits are masked with the password variation, but the price
        // fields are still filled.
        if (VIEW_PURCHASEPRICE_PERMISSION) {
            ciTotalPrice.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            ciPrice.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {
            // 无权限时价格以密码形式隐藏
            ciTotalPrice.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER
                    | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            ciPrice.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER
                    | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        }
        // Fallback when neither extra supplies data: the item at itemPosition (default 0) in the
        // shared list is taken, and an index past its end throws.
        if (goodsEntity == null && stockItem == null && DataSaver.getCurrentStockAllotItemList() != null && DataSaver.getCurrentStockAllotItemList().size() > 0) {
            stockItem = DataSaver.getCurrentStockAllotItemList().get(itemPosition);
        }
        // Read before createData runs, because it selects which of the product's price columns
        // becomes BasicUnitPrice.
        allotPriceId = getIntent().getIntExtra("allotBillPrice", 0);
        // A new item is built only when there is no existing one and a product was passed; delete
        // is hidden because the item is not in the list yet. Every other path needs stockItem to
        // be non-null, since setUIData dereferences it.
        if (stockItem == null && goodsEntity != null) {
            createData();
            deleteItem.setVisibility(View.GONE);
        } else {
            setUIData();
        }

        init();
    }

    /**
     * When several units match UnitId the last one wins; when none match, currentUnit keeps its
     * value and the unit field stays blank.
     */
    private void setUIData() {
        if (stockItem.ProductUnitList != null) {
            for (ProductUnitEntity.ValueEntity unit : stockItem.ProductUnitList) {
                if (stockItem.UnitId == unit.Id) {
                    ciUnit.getEditText().setText(unit.Name);
                    currentUnit = unit;
                }
            }
        }
        ciName.getEditText().setText(stockItem.ProductName);
        // A zero quantity shows as an empty field, so the user types into a blank box rather than
        // after a "0".
        ciQuantity.getEditText().setText(stockItem.Quantity == 0 ? "" : NumberUtil.formatDouble2String(stockItem.Quantity));
        ciRemark.getEditText().setText(stockItem.Remark);
        ciPackSpec.getEditText().setText(stockItem.PackSpec);
        // setPrice loops over ProductUnitList, so it is called only when that list exists.
        if (stockItem.ProductUnitList != null) {
            setPrice();
        }
    }

    private void init(){
        // Focus and select-all mean the first keystroke replaces the shown quantity.
        ciQuantity.getEditText().requestFocus();
        ciQuantity.getEditText().selectAll();
        titleView.setLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView.setRightTextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSave();
            }
        });
        TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Action id 6 is the IME "done" action set on the quantity field below; returning
                // false keeps the default editor handling.
                if(actionId == 6){
                    doSave();
                }
                return false;
            }
        };
        // The unit text is not editable; it changes only through the wheel dialog.
        ciUnit.getEditText().setEnabled(false);
        ciUnit.setOnItemClickListener(new View.OnClickListener() {
            // Holds the last position the wheel reported; the OK handler reads it to choose the
            // unit.
            private int mPosition;
            @Override
            public void onClick(View v) {
                if (stockItem.ProductUnitList != null) {
                    WheelViewBottomDialog dialog = new WheelViewBottomDialog(mActivity);
                    List<String> wheelData = new ArrayList<>();
                    for (ProductUnitEntity.ValueEntity item : stockItem.ProductUnitList) {
                        wheelData.add(item.Name);
                        if (item.Id == stockItem.UnitId) {
                            // Preselects the wheel at the item's current unit.
                            dialog.setIndex(stockItem.ProductUnitList.indexOf(item));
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
                            // Switching units keeps Quantity and rescales the rest: quantity 3
                            // with a unit of factor 12 gives BasicQuantity 36 and PackString "3"
                            // followed by the unit name, then setPrice refreshes both price
                            // fields.
                            currentUnit = stockItem.ProductUnitList.get(mPosition);
                            ciUnit.getEditText().setText(currentUnit.Name);
                            stockItem.UnitId = currentUnit.Id;
                            stockItem.BasicQuantity = currentUnit.BasicFactor * stockItem.Quantity;
                            stockItem.PackString = NumberUtil.formatDouble2String(stockItem.Quantity) + currentUnit.Name;
                            setPrice();
                        }
                    });
                    dialog.setTitle(getString(R.string.wheel_dialog_title_name_unit));
                    dialog.show();
                }
            }
        });
        // Gives the keyboard a "done" key, routed to the listener above, which saves.
        ciQuantity.getEditText().setImeOptions(6);
        ciQuantity.setOnEditTextActionListener(mOnEditorActionListener);
        ciQuantity.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Empty or unparsable text counts as 0, so clearing the field sets Quantity to 0, which
        // doSave treats as removal. Typing "2.5" with factor 12 gives BasicQuantity 30.
        ciQuantity.getEditText().addTextChangedListener(new SimpleTextWatcher(){
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                double number = 0;
                try {
                    number = Double.parseDouble(s.toString());
                } catch (NumberFormatException ignored) {
                }
                if(stockItem != null && currentUnit != null){
                    stockItem.Quantity = number;
                    stockItem.PackString = NumberUtil.formatDouble2String(stockItem.Quantity) + currentUnit.Name;
                    stockItem.BasicQuantity = currentUnit.BasicFactor * stockItem.Quantity;
                    setPrice();
                }
            }
        });
        ciRemark.getEditText().addTextChangedListener(new SimpleTextWatcher(){
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                if(stockItem != null){
                    // Stored trimmed, so surrounding spaces never reach the item.
                    stockItem.Remark = s.toString().trim();
                }
            }
        });
    }

    /**
     * 计算总金额
     */
    private void setPrice() {
            // Price per selected unit is BasicUnitPrice times the unit's BasicFactor, and the
            // total is that times Quantity, rounded by NumberUtil.formatDouble: basic price 2.5,
            // factor 12 and quantity 3 show 30 and 90. Only the unit matching UnitId is written,
            // so with no match both fields keep their old text.
            for (ProductUnitEntity.ValueEntity unit : stockItem.ProductUnitList) {
                if (stockItem.UnitId == unit.Id) {
                    ciPrice.getEditText().setText(NumberUtil.formatDouble2String(stockItem.BasicUnitPrice * unit.BasicFactor));
                    stockItem.TotalPrice = NumberUtil.formatDouble(stockItem.BasicUnitPrice * unit.BasicFactor * stockItem.Quantity);
                    ciTotalPrice.getEditText().setText(NumberUtil.formatDouble2String(stockItem.TotalPrice));
                }
            }

    }

    private void createData() {
        stockItem = new StockAllotBillEntity.ValueEntity.StockAllotBillItemListEntity();
        // Copies the product's identity and descriptive fields onto the new item, so it stands
        // alone once added to the list.
        stockItem.ProductId = goodsEntity.Id;
        stockItem.BillId = billId;
        stockItem.ProductName = goodsEntity.Name;
        stockItem.ProductCode = goodsEntity.Code;
        stockItem.Mnemonic = goodsEntity.Mnemonic;
        stockItem.PackSpec = goodsEntity.PackSpec;
        stockItem.CategoryName = goodsEntity.CategoryName;
        stockItem.BrandName = goodsEntity.BrandName;
        stockItem.Remark = "";
        stockItem.ProductUnitList = goodsEntity.ProductUnitList;
        stockItem.Mnemonic = goodsEntity.Mnemonic;
        // allotPriceId 0 to 10 chooses Price0 to Price10; any other value leaves BasicUnitPrice
        // unchanged.
        switch (allotPriceId) {
            case 0:
                stockItem.BasicUnitPrice = goodsEntity.Price0;
                break;
            case 1:
                stockItem.BasicUnitPrice = goodsEntity.Price1;
                break;
            case 2:
                stockItem.BasicUnitPrice = goodsEntity.Price2;
                break;
            case 3:
                stockItem.BasicUnitPrice = goodsEntity.Price3;
                break;
            case 4:
                stockItem.BasicUnitPrice = goodsEntity.Price4;
                break;
            case 5:
                stockItem.BasicUnitPrice = goodsEntity.Price5;
                break;
            case 6:
                stockItem.BasicUnitPrice = goodsEntity.Price6;
                break;
            case 7:
                stockItem.BasicUnitPrice = goodsEntity.Price7;
                break;
            case 8:
                stockItem.BasicUnitPrice = goodsEntity.Price8;
                break;
            case 9:
                stockItem.BasicUnitPrice = goodsEntity.Price9;
                break;
            case 10:
                stockItem.BasicUnitPrice = goodsEntity.Price10;
                break;
        }
        // Starts at zero so the quantity field shows empty and the user must enter a value.
        stockItem.Quantity = 0;
        // The product's unit list is iterated without a null check here; when several units are
        // marked basic, the last one supplies BasicUnitId.
        for (ProductUnitEntity.ValueEntity unit : stockItem.ProductUnitList) {
            if (unit.IsBasic) {
                stockItem.BasicUnitId = unit.Id;
            }
        }
        // The default unit must be chosen before setUIData, which looks the unit up by UnitId.
        getDefaultUnitId();
        setUIData();
    }

    /**
     * 设置默认单位
     */
    private void getDefaultUnitId() {
        if (stockItem.ProductUnitList != null) {
            for (ProductUnitEntity.ValueEntity unit : stockItem.ProductUnitList) {
                // When several units are marked default the last one wins, and BasicQuantity is
                // set to one unit's worth of basic units.
                if (unit.IsDefault) {
                    stockItem.UnitId = unit.Id;
                    stockItem.BasicQuantity = unit.BasicFactor;
                    currentUnit = unit;
                }
            }

            // A UnitId of 0 counts as "no default found", so the first unit in the list is used;
            // an empty list throws here.
            if (stockItem.UnitId == 0) {
                stockItem.UnitId = stockItem.ProductUnitList.get(0).Id;
                stockItem.BasicQuantity = stockItem.ProductUnitList.get(0).BasicFactor;
                currentUnit = stockItem.ProductUnitList.get(0);
            }
            // PackString is the quantity text followed by the unit name.
            stockItem.PackString = NumberUtil.formatDouble2String(stockItem.Quantity) + currentUnit.Name;
        }
    }



    private void doSave(){
        // Empty quantity text only shows a toast and keeps the screen open; any other text is
        // saved using Quantity as already parsed by the watcher.
        if(StringUtil.isEmpty(ciQuantity.getEditText().getText().toString())){
            ToastUtil.showToastShort(getString(R.string.quantity_none));
        }else{
            List<StockAllotBillEntity.ValueEntity
                            .StockAllotBillItemListEntity> itemList = DataSaver.getCurrentStockAllotItemList();
            // With no shared list nothing is stored and the screen stays open.
            if(itemList != null){
                if(isAutoMerge){
                    // With auto-merge, a zero quantity removes the item, and any other quantity
                    // goes through the merging add.
                    if(stockItem.Quantity == 0){
                        DataSaver.removeStockAllotItemOldM(stockItem);
                    }else{
                        DataSaver.addStockAllotItem(stockItem,true);
                    }
                }else{
                    if(stockItem.Quantity == 0){
                        DataSaver.removeStockAllotItem(stockItem);
                    }else{
                        // Without auto-merge, only a newly built item is added; an item opened
                        // from the list is not added again.
                        if(goodsEntity != null){
                            DataSaver.addStockAllotItem(stockItem, false);
                        }
                    }
                }
                // The keyboard is hidden while a focused view still exists, before the activity
                // finishes.
                hideInputMethod();
                finish();
            }
        }
    }

    public void hideInputMethod(){
        // getCurrentFocus can be null when no view has focus, and its window token is needed to
        // close the keyboard.
        if(getCurrentFocus() != null){
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void onDeleteClick(){
        // Reuses the edit dialog as a plain confirmation by hiding its input field.
        EditAlertDialog dialog = new EditAlertDialog(this);
        dialog.setTitle(getString(R.string.delete_dialog_title));
        dialog.setOkText(getString(R.string.ok));
        dialog.setContent(getString(R.string.delete_dialog_content));
        dialog.getEditText().setVisibility(View.GONE);
        dialog.setOkBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal uses the same auto-merge choice as doSave, so an item goes out of the
                // list through the call that matches how it was added.
                List<StockAllotBillEntity.ValueEntity.StockAllotBillItemListEntity> itemList = DataSaver.getCurrentStockAllotItemList();
                if(itemList != null){
                    if(isAutoMerge){
                        DataSaver.removeStockAllotItemOldM(stockItem);
                    }else{
                        DataSaver.removeStockAllotItem(stockItem);
                    }
                    finish();
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Only the delete row registers this listener.
        switch (v.getId()){
            case R.id.deleteItem:
                onDeleteClick();
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = true;
        // Enter is handled on key release anywhere in the activity: it saves and consumes the
        // event, while the key-down and all other keys go through normal dispatch.
        if(event.getKeyCode() ==  KeyEvent.KEYCODE_ENTER && KeyEvent.ACTION_UP == event.getAction()){
            doSave();
        }else{
            ret = super.dispatchKeyEvent(event);
        }
        return ret;
    }
}
