/*
 * Edits a single product barcode and its unit, either creating a new entry or changing one picked
 * from a list, and returns the result to the launching screen. The intent supplies the entry to
 * edit (absent means new), its position, the full barcode list and the available units. The
 * barcode can be typed, scanned through ScanQrcodeActivity or fetched from the server; a text
 * watcher copies the field into productBarcode, which the unit picker also updates. Saving checks
 * the entry against the other entries for a repeated barcode or unit, then puts the entry, its
 * position and a new-entry flag into the result; deleting returns only the position with a removal
 * flag.
 */
package com.valnevik.yifa.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.loopj.android.http.RequestParams;
import com.wx.wheelview.widget.WheelView;
import com.valnevik.yifa.R;
import com.valnevik.yifa.listener.SimpleTextWatcher;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.GoodsDetailEntity;
import com.valnevik.yifa.net.custom.entity.ProductBarcodeRuleEntity;
import com.valnevik.yifa.net.custom.entity.ProductUnitEntity;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.StringUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.view.CustomEditItem;
import com.valnevik.yifa.view.DeleteItem;
import com.valnevik.yifa.view.EditAlertDialog;
import com.valnevik.yifa.view.TitleView;
import com.valnevik.yifa.view.WheelViewBottomDialog;

import java.util.ArrayList;
import java.util.List;

public class EditBarcodeActivity extends BaseActivity implements View.OnClickListener {

    private EditText etBarcode;
    private LinearLayout llTitleBarcode;
    private Button btnAutomaticGenerate;
    private CustomEditItem ciUnit;
    private TitleView titleView;
    private DeleteItem deleteItem;

    private int ordinal;//编号
    private int productId;//货品id
    private List<ProductUnitEntity.ValueEntity> productUnitList;
    private List<GoodsDetailEntity.ValueEntity.ProductBarcodeListEntity> productBarcodeList;
    private GoodsDetailEntity.ValueEntity.ProductBarcodeListEntity productBarcode;
    private boolean isNewProduct;//是否新增条码
    /**
     * Base address for requests, chosen in onCreate between the experience and base URLs according
     * to DataSaver.getCurrentAccount().
     */
    private String mainUrl;
    /**
     * Index of the edited entry within productBarcodeList, or 0 when the extra is missing; it is
     * returned in both kinds of result and, when editing, excludes that entry from the duplicate
     * check.
     */
    private int position;
    /**
     * Request code used to recognise the scanner's reply in onActivityResult.
     */
    private static final int REQUEST_BARCODE = 99;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_barcode);

        if (DataSaver.getCurrentAccount()) {
            mainUrl = Constants.CUrl.EXPERIENCE_URL;
        } else {
            mainUrl = Constants.CUrl.BASE_URL;
        }

        initView();
    }

    private void initView() {
        titleView = findViewById(R.id.titleView);
        etBarcode = findViewById(R.id.etBarcode);
        llTitleBarcode = findViewById(R.id.llTitleBarcode);
        btnAutomaticGenerate = findViewById(R.id.btnAutomaticGenerate);
        ciUnit = findViewById(R.id.ciUnit);
        deleteItem = findViewById(R.id.deleteItem);

        ordinal = getIntent().getIntExtra("ordinal", 0);
        productId = getIntent().getIntExtra("productId", 0);
        productUnitList = getIntent().getParcelableArrayListExtra("productUnitList");
        productBarcodeList = getIntent().getParcelableArrayListExtra("productBarcodeList");
        productBarcode = getIntent().getParcelableExtra("productBarcode");
        position = getIntent().getIntExtra("position", 0);

        llTitleBarcode.setOnClickListener(this);
        btnAutomaticGenerate.setOnClickListener(this);

        // 右上角保存
        titleView.setRightTextClickListener((View v) -> doSave());

        // 左上角返回
        titleView.setLeftIconClickListener((View v)-> {
                hideInputMethod();
                finish();
        });

        // Keeps productBarcode.Barcode equal to the trimmed field text after each change,
        // including changes made by setText in code; productBarcode is assigned by the end of
        // initView, before the field can be typed into.
        etBarcode.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                productBarcode.Barcode = editable.toString().trim();
            }
        });

        // 是否可编辑
        ciUnit.getEditText().setEnabled(false);
        ciUnit.setOnItemClickListener(new View.OnClickListener() {
            // Last wheel index reported by the dialog. It lives in this listener, so it starts at
            // 0 and carries over between openings, and OK reads whatever index was last reported.
            private int mPosition;

            @Override
            public void onClick(View view) {
                if (productUnitList != null) {
                    WheelViewBottomDialog dialog = new WheelViewBottomDialog(mActivity);

                    List<String> wheelData = new ArrayList<>();
                    for (ProductUnitEntity.ValueEntity valueEntity : productUnitList) {
                        wheelData.add(valueEntity.Name);
                        // Starts the wheel on the unit currently set on the barcode; if no unit id
                        // matches, no index is set.
                        if (valueEntity.Id == productBarcode.UnitId) {
                            dialog.setIndex(productUnitList.indexOf(valueEntity));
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
                        public void onClick(View view) {
                            ProductUnitEntity.ValueEntity unit = productUnitList.get(mPosition);
                            productBarcode.UnitId = unit.Id;
                            ciUnit.getEditText().setText(unit.Name);
                        }
                    });
                    dialog.setTitle(getString(R.string.wheel_dialog_title_name_unit));
                    dialog.show();
                }
            }
        });

        // 新增条码或编辑已有条码
        if (productBarcode == null) {
            // A new entry gets the ordinal and product id from the intent and hides the delete
            // item, whose click listener is only registered in setData.
            titleView.setTitle(getString(R.string.new_Barcode));
            deleteItem.setVisibility(View.GONE);
            productBarcode = new GoodsDetailEntity.ValueEntity.ProductBarcodeListEntity();
            productBarcode.Ordinal = ordinal;
            productBarcode.ProductId = productId;
            isNewProduct = true;
        }else {
            setData();
        }
    }

    private void setData() {
        deleteItem.setOnClickListener(this);
        btnAutomaticGenerate.setVisibility(View.GONE);
        etBarcode.setText(productBarcode.Barcode);
        // Requires productUnitList to be non-null when editing; the matching unit's name is shown,
        // and the field stays empty when none matches.
        for (ProductUnitEntity.ValueEntity valueEntity : productUnitList) {
            if (valueEntity.Id == productBarcode.UnitId) {
                ciUnit.getEditText().setText(valueEntity.Name);
            }
        }
        // The setText above fired the watcher, so Barcode now holds the trimmed field text and is
        // not null; for example, a stored "6901234" puts the cursor at position 7.
        etBarcode.setSelection(productBarcode.Barcode.length());
    }


    private void doSave() {
        // Rejects an empty field before anything else; the check uses the untrimmed text, so a
        // field of only spaces passes here with Barcode set to an empty string.
        if (TextUtils.isEmpty(etBarcode.getText().toString())) {
            ToastUtil.showToastShort(getString(R.string.barcode_save));
            return;
        }
        if (productBarcode.Barcode == null) {
            ToastUtil.showToastShort(getString(R.string.barcode_save));
        } else {
            if (isNewProduct) {
                // Each existing entry is compared in turn, and the first one with the same
                // barcode, or with the same non-zero unit, stops the save; for example, with an
                // entry {"A", unit 2}, a new {"B", unit 2} is refused for its unit while {"B",
                // unit 0} is accepted.
                for (GoodsDetailEntity.ValueEntity.ProductBarcodeListEntity productBarcodeListEntity : productBarcodeList) {
                    if (productBarcodeListEntity.Barcode.equals(productBarcode.Barcode)) {
                        //条码已存在,请勿重复保存
                        ToastUtil.showToastShort(getString(R.string.barcode_save_exist));
                        return;
                    } else if (productBarcode.UnitId != 0 && productBarcodeListEntity.UnitId == productBarcode.UnitId) {
                        //单位重复,请检查
                        ToastUtil.showToastShort(getString(R.string.barcode_unit_exist));
                        return;
                    }
                }

            } else {
                // Works on a copy with the edited entry removed, so the entry does not clash with
                // itself and the caller's list is left unchanged. As when adding, a UnitId of 0 may
                // repeat.
                List<GoodsDetailEntity.ValueEntity.ProductBarcodeListEntity> list = new ArrayList<>(productBarcodeList);
                // An int argument selects List.remove(int), so this drops the entry at that index
                // rather than by equality; position must be a valid index into productBarcodeList.
                list.remove(position);
                for (GoodsDetailEntity.ValueEntity.ProductBarcodeListEntity barcodeListEntity : list) {
                    if (barcodeListEntity.Barcode.equals(productBarcode.Barcode)) {
                        ToastUtil.showToastShort(getString(R.string.barcode_save_exist));
                        return;
                    } else if (productBarcode.UnitId != 0 && barcodeListEntity.UnitId == productBarcode.UnitId) {
                        ToastUtil.showToastShort(getString(R.string.barcode_unit_exist));
                        return;
                    }
                }
            }

            ToastUtil.showToastShort(getString(R.string.save_success));

            hideInputMethod();

            // The result carries the entry, its position and the new-entry flag, so a new entry
            // can be told apart from a replacement at position.
            Intent intent = new Intent();
            intent.putExtra("productBarcode", productBarcode);
            intent.putExtra("position", position);
            intent.putExtra("newProduct", isNewProduct);
            setResult(RESULT_OK, intent);
            finish();
        }

    }


    /**
     * 隐藏软键盘(可用于Activity，不可用于Fragment)
     */
    public void hideInputMethod() {
        // Does nothing when no view has focus, since the window token is taken from the focused
        // view.
        if (getCurrentFocus() != null)
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Asks the server at url + "/Create" for a barcode of data type ProductBarcodeRule, passing
     * the login token and an empty Param.
     */
    private void automaticGenerateBarcode(String url) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", "ProductBarcodeRule");
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(url + "/Create", params, ProductBarcodeRuleEntity.class, new RequestListener<ProductBarcodeRuleEntity>() {
            @Override
            public void onSuccess(ProductBarcodeRuleEntity barcodeRuleEntity) {
                super.onSuccess(barcodeRuleEntity);
                // On success the returned Tag becomes the barcode, and setText also fires the
                // watcher, which stores the trimmed Tag again. Otherwise the failure text is shown
                // with the server's Information appended when present.
                if (!barcodeRuleEntity.HasError && barcodeRuleEntity.Tag != null) {// 如果生成成功
                    productBarcode.Barcode = barcodeRuleEntity.Tag;
                    etBarcode.setText(productBarcode.Barcode);
                    etBarcode.setSelection(productBarcode.Barcode.length());
                } else {
                    ToastUtil.showToastShort(getString(R.string.generation_failure) + (barcodeRuleEntity.Information == null ? "" : barcodeRuleEntity.Information.toString()));
                }

            }

            // onFailure and onError each show a fixed message and leave the barcode unchanged.
            @Override
            public void onFailure(int statusCode, String content, Throwable error) {
                super.onFailure(statusCode, content, error);
                ToastUtil.showToastShort(R.string.generation_failure);
            }

            @Override
            public void onError(int errorNo, String strMsg) {
                super.onError(errorNo, strMsg);
                ToastUtil.showToastShort(R.string.generation_failure_network);
            }
        });
    }

    /**
     * Asks for confirmation only, with the text field hidden. On OK the result carries just the
     * position and removeBarcode set to true, and the entry itself is not sent back.
     */
    private void doDelete() {
        final EditAlertDialog dialog = new EditAlertDialog(EditBarcodeActivity.this);
        dialog.setTitle(getString(R.string.delete_dialog_title));
        dialog.setOkText(getString(R.string.ok));
        dialog.setContent(getString(R.string.delete_dialog_content));
        dialog.getEditText().setVisibility(View.GONE);
        dialog.setOkBtnClickListener((View v) -> {
                ToastUtil.showToastShort(getString(R.string.delete_success));
                hideInputMethod();
                Intent intent = new Intent();
                intent.putExtra("position", position);
                intent.putExtra("removeBarcode", true);
                setResult(RESULT_OK, intent);
                finish();
        });
        dialog.show();
    }


    @Override
    public void onClick(View v) {
        // deleteItem only reaches here when editing, because setData is the only place it gets
        // this listener.
        switch (v.getId()) {
            case R.id.btnAutomaticGenerate://自动生成
                automaticGenerateBarcode(mainUrl);
                break;
            case R.id.llTitleBarcode:
                // 启动扫描二维码
                Intent intent = new Intent(mActivity, ScanQrcodeActivity.class);
                startActivityForResult(intent, REQUEST_BARCODE);
                overridePendingTransition(R.anim.slide_in_up, R.anim.fake_fade_out);
                break;
            case R.id.deleteItem:
                doDelete();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the scanner's reply with RESULT_OK is handled. A reply without data shows a toast,
        // and an empty barcode leaves the field as it is. A scanned value goes through the watcher
        // into productBarcode and is fully selected, so typing replaces it.
        if (requestCode == REQUEST_BARCODE && resultCode == RESULT_OK) {// 获取二维码的扫描结果
            if (data != null) {
                String barcode = data.getStringExtra("barcode");
                if (!StringUtil.isEmpty(barcode)) {
                    etBarcode.setText(barcode);
                    etBarcode.selectAll();
                }
            } else {
                ToastUtil.showToastShort(getString(R.string.scan_barcode_no_result));
            }
        }
    }
}
