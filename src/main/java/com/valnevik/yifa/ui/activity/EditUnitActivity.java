/*
 * Lets the user create, view, edit or delete one product unit against a remote service. onCreate
 * chooses the server base URL, then initView reads the intent extras and registers listeners; with
 * no unit extra it asks the server's /Create endpoint for a blank unit before filling the fields,
 * otherwise it fills them from the passed unit. The text watchers and the default switch write
 * input straight into productUnit, which doSave validates and posts to /Save. Delete posts unitId
 * to /Delete after a confirmation dialog, and the name picker result comes back through
 * onActivityResult.
 */
package com.valnevik.yifa.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.RequestParams;
import com.sevenheaven.iosswitch.ShSwitchView;
import com.valnevik.yifa.R;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.GoodsDetailEntity;
import com.valnevik.yifa.net.custom.entity.ProductUnitEntity;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.NumberUtil;
import com.valnevik.yifa.util.StringUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.util.ZipUtil;
import com.valnevik.yifa.view.CustomEditItem;
import com.valnevik.yifa.view.CustomEditItemUnderline;
import com.valnevik.yifa.view.DeleteItem;
import com.valnevik.yifa.view.EditAlertDialog;
import com.valnevik.yifa.view.TitleView;

/**
 * Product unit edit
 */
public class EditUnitActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Matched in onActivityResult to recognise the result coming back from SelectUnitListActivity.
     */
    private static final int REQUEST_CODE_SELECT_UNIT = 10;

    TitleView titleView;
    DeleteItem deleteItem;
    CustomEditItemUnderline ciName;
    CustomEditItem ciTransFactor, ciBasicTrans;
    ShSwitchView defaultSwitchView, switchView;

    /**
     * The unit being edited; null until it arrives in the intent or from the /Create response, and
     * every listener skips its update while it is null.
     */
    private ProductUnitEntity.ValueEntity productUnit   ;
    private boolean           basicUnit;          //是否基础单位
    /**
     * Prefix for the basic-conversion field; the factor text is appended to it.
     */
    private String            basicTransStr;
    /**
     * Defaults to 1.0 when the extra is absent; multiplied by the typed factor to get BasicFactor,
     * e.g. 12 times a typed 2 gives 24.
     */
    private double            transFactor;        //基础单位转化因子
    private int               ordinal;            //序号order,新增商品时确定转化率和默认的顺序
    private int               productId;          //商品id
    private int               unitId;             //单位id，便于edit;
    private boolean           itemEditable;
    /**
     * The /Create, /Save and /Delete endpoints are all appended to this base.
     */
    private String            mainUrl;            //测试时的服务器和正式服务器

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_unit);

        // Must be set before initView, because initView may call createUnit(mainUrl) straight
        // away.
        if (DataSaver.getCurrentAccount()) {
            mainUrl = Constants.CUrl.EXPERIENCE_URL;
        } else {
            mainUrl = Constants.CUrl.BASE_URL;
        }
        initView();
    }

    private void initView() {
        titleView = (TitleView) findViewById(R.id.titleView);
        deleteItem = (DeleteItem) findViewById(R.id.deleteItem);
        ciName = (CustomEditItemUnderline) findViewById(R.id.ciName);
        ciTransFactor = (CustomEditItem) findViewById(R.id.ciTransFactor);
        ciBasicTrans = (CustomEditItem) findViewById(R.id.ciBasicTrans);
        switchView = (ShSwitchView) findViewById(R.id.switchView);
        defaultSwitchView = (ShSwitchView) findViewById(R.id.defaultSwitchView);
        deleteItem.setOnClickListener(this);

        // Defaults when an extra is missing: itemEditable true, transFactor 1.0, the ints 0 and
        // basicUnit false.
        productUnit = (ProductUnitEntity.ValueEntity) getIntent().getParcelableExtra("productUnit");
        productId = getIntent().getIntExtra("productId", 0);
        basicUnit = getIntent().getBooleanExtra("basicUnit", false);
        itemEditable = getIntent().getBooleanExtra("itemEditable", true);
        unitId = getIntent().getIntExtra("unitId", 0);
        basicTransStr = getIntent().getStringExtra("transStr");
        transFactor = getIntent().getDoubleExtra("transFactor", 1.0);
        ordinal = getIntent().getIntExtra("ordinal", 0);

        titleView.setLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInputMethod();
                EditUnitActivity.this.finish();
            }
        });
        titleView.setRightTextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSave(mainUrl);
            }
        });
        // Listeners are registered before setData fills the fields, so setData's setText calls run
        // the watchers and copy the name and factor back into productUnit.
        init();
        // A null unit means a new unit: there is no delete button, and the fields are filled only
        // once the /Create response arrives.
        if (productUnit == null) {
            titleView.setTitle(getString(R.string.new_unit));
            deleteItem.setVisibility(View.GONE);
            createUnit(mainUrl);
        }
        //修改和查看
        else {
            // Read-only viewing (itemEditable false) hides the delete button.
            deleteItem.setVisibility(itemEditable ? View.VISIBLE : View.GONE);
            setData();
        }
    }

    private void init() {
        //限制EditText设置
        ciTransFactor.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        ciName.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (productUnit != null) {
                    productUnit.Name = s.toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        ciTransFactor.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text is ignored, so clearing the field keeps the previous Factor. Typing
                // 2.5 with transFactor 4 gives Factor 2.5, BasicFactor 10, and the basic field
                // shows basicTransStr followed by the formatted 2.5.
                if (productUnit != null && !TextUtils.isEmpty(s)) {
                    try {
                        productUnit.Factor = Double.parseDouble(s.toString());
                        productUnit.BasicFactor = transFactor * productUnit.Factor;
                        // Overwrites the plain basicTransStr that setData put in this field.
                        ciBasicTrans.getEditText().setText(basicTransStr + NumberUtil.formatDouble2String(productUnit.Factor));
                    } catch (NumberFormatException e) {
                        ToastUtil.showToastShort(getString(R.string.basic_factor_catch));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Selecting the whole text lets the first keystroke replace the shown factor.
        ciTransFactor.getEditText().setSelection(0, ciTransFactor.getEditText().getText().length());
        ciTransFactor.getEditText().setSelectAllOnFocus(true);
        defaultSwitchView.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChange(boolean isOn) {
                // doSave reads the switch again before saving, so this only keeps the entity
                // current while editing.
                if (productUnit != null) {
                    productUnit.IsDefault = isOn;
                }
            }
        });
        // Tapping the name title opens the unit picker; the chosen name is applied in
        // onActivityResult.
        ciName.setTitleNameOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EditUnitActivity.this, SelectUnitListActivity.class);
                startActivityForResult(intent, REQUEST_CODE_SELECT_UNIT);
            }
        });
    }

    /**
     * Requests a new blank ProductUnit from the server; Param is empty and only the token
     * identifies the caller.
     */
    private void createUnit(String url) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("DataTypeName", "ProductUnit");
        requestParams.put("Param", "");
        requestParams.put("Token", AppInfoUtil.getToken());

        Requester.post(url + "/Create", requestParams, ProductUnitEntity.class, new RequestListener<ProductUnitEntity>() {
            @Override
            public void onSuccess(ProductUnitEntity entitys) {
                super.onSuccess(entitys);
                // The response's Value is used directly; the product id from the intent is
                // attached before anything else.
                productUnit = entitys.Value;
                productUnit.ProductId = productId;
                // A server Id of 0 is replaced by the intent's unitId, but only when that unitId
                // is nonzero.
                if (unitId != 0) {
                    if (productUnit.Id == 0) {
                        productUnit.Id = unitId;
                    }
                }
                // A basic unit gets factor 1 for both Factor and BasicFactor; other units take
                // their ordinal from the intent instead.
                if (basicUnit) {
                    productUnit.Factor = 1;
                    productUnit.BasicFactor = 1;
                } else {
                    productUnit.Ordinal = ordinal;
                }
                setData();
            }
        });

    }

    /**
     * Needs productUnit to be set, since IsDefault and Name are read from it; both callers set it
     * first.
     */
    private void setData() {
        //基础单位，转化因子和进货基本转化率不可编辑
        if (basicUnit) {
            ciBasicTrans.setEditable(false);
            ciTransFactor.setEditable(false);
        }
        if (itemEditable) {
            ciBasicTrans.getEditText().setText(basicTransStr);
        } else {
            ciBasicTrans.setVisibility(View.GONE);
        }
        // The basic switch is display only, reflecting the intent flag.
        switchView.setEnabled(false);
        switchView.setOn(basicUnit);
        defaultSwitchView.setOn(productUnit.IsDefault);
        if (productUnit != null) {
            productUnit.IsBasic = basicUnit;
        }
        ciName.getEditText().setText(productUnit.Name);
        // Puts the cursor after the name; Name must not be null.
        ciName.getEditText().setSelection(productUnit.Name.length());
        // Runs the factor watcher, which recomputes BasicFactor as transFactor times the factor,
        // provided the formatted text parses.
        ciTransFactor.getEditText().setText(NumberUtil.formatDouble2String(productUnit.Factor));
    }

    /**
     * Net request save
     */
    private void doSave(String url) {
        if (productUnit != null) {
            // Done before the null check so the switch state is captured whenever a unit exists.
            productUnit.IsDefault = defaultSwitchView.isOn();   //saving product unit uses the default switch state
        }
        if (productUnit == null) {
            ToastUtil.showToastShort(getString(R.string.edit_unit_activity_save_item_none));
            return;
        }
        // A zero Factor or BasicFactor blocks the save; a transFactor extra of 0 would make
        // BasicFactor 0 for any typed factor.
        if (productUnit.BasicFactor == 0 || productUnit.Factor == 0) {
            ToastUtil.showToastShort(getString(R.string.edit_unit_activity_save_factor_none));
            return;
        }
        if (StringUtil.isEmpty(productUnit.Name)) {
            ToastUtil.showToastShort(getString(R.string.edit_contact_activity_save_name_toast));
            return;
        }

        RequestParams requestParams = new RequestParams();
        requestParams.put("DataTypeName", "ProductUnit");
        // The entity is serialised to JSON with fastjson and then gzipped before it is sent.
        requestParams.put("Body", ZipUtil.gzip(JSON.toJSONString(productUnit)));
        requestParams.put("Param", "");
        requestParams.put("Token", AppInfoUtil.getToken());

        // The response is parsed as GoodsDetailEntity, but only HasError and Information are read.
        Requester.post(url + "/Save", requestParams, GoodsDetailEntity.class, new RequestListener<GoodsDetailEntity>() {
            @Override
            public void onSuccess(GoodsDetailEntity entitys) {
                super.onSuccess(entitys);
                // On success the updated unit is returned to the caller and the screen closes; a
                // server error keeps the screen open and shows the server's message.
                if (!entitys.HasError) {
                    ToastUtil.showToastShort(getString(R.string.save_success));
                    hideInputMethod();
                    Intent intent = new Intent();
                    intent.putExtra("productUnit", productUnit);
                    setResult(Activity.RESULT_OK, intent);
                    EditUnitActivity.this.finish();
                } else {
                    String error = entitys.Information;
                    ToastUtil.showToastShort(getString(R.string.save_failure) + error);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                super.onFailure(errorCode, errorMsg, throwable);
                ToastUtil.showToastShort(getString(R.string.network_request_failure));
            }
        });
    }

    /**
     * 隐藏键盘
     */
    public void hideInputMethod() {
        // Does nothing when no view has focus; it is called before finishing so the keyboard does
        // not linger.
        if (getCurrentFocus() != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 删除单位
     */
    private void doDelete(String url) {
        // The dialog's edit text is hidden so it serves only as a yes/no confirmation.
        EditAlertDialog editAlertDialog = new EditAlertDialog(this);
        editAlertDialog.setTitle(getString(R.string.delete_dialog_title));
        editAlertDialog.setOkText(getString(R.string.ok));
        editAlertDialog.setContent(getString(R.string.delete_dialog_content));
        editAlertDialog.getEditText().setVisibility(View.GONE);
        editAlertDialog.setOkBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestParams requestParams = new RequestParams();
                requestParams.put("DataTypeName", "ProductUnit");
                requestParams.put("Body", "");
                // Sends the intent's unitId as a one-element array, e.g. unitId 15 becomes "[15]";
                // productUnit.Id is not used here.
                requestParams.put("Param", "[" + unitId + "]");
                requestParams.put("Token", AppInfoUtil.getToken());
                Requester.post(url + "/Delete", requestParams, GoodsDetailEntity.class, new RequestListener<GoodsDetailEntity>() {
                    @Override
                    public void onSuccess(GoodsDetailEntity entitys) {
                        super.onSuccess(entitys);
                        if (!entitys.HasError) {
                            ToastUtil.showToastShort(getString(R.string.delete_success));
                            hideInputMethod();
                            Intent intent = new Intent();
                            intent.putExtra("productUnit", productUnit);
                            // The removeUnit flag tells the caller to drop this unit rather than
                            // update it.
                            intent.putExtra("removeUnit",true);
                            setResult(Activity.RESULT_OK, intent);
                        } else {
                            String error = entitys.Information;
                            ToastUtil.showToastLong(getString(R.string.delete_failure) + error);
                        }
                        // Finishes in both outcomes; on a server error no result is set, so the
                        // caller receives Android's default RESULT_CANCELED.
                        EditUnitActivity.this.finish();
                    }
                });
            }
        });
        editAlertDialog.show();
    }

    @Override
    public void onClick(View v) {
        // The delete item is the only view registered with this listener.
        switch (v.getId()) {
            case R.id.deleteItem:
                doDelete(mainUrl);
                break;
        }
    }

    /**
     * 获取单位
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is read without a null check on RESULT_OK; setting the name text runs the name
        // watcher, so the picked name also lands in productUnit.Name.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_SELECT_UNIT) {
                String unitName = data.getStringExtra("UnitName");
                if (!TextUtils.isEmpty(unitName)) {
                    ciName.getEditText().setText(unitName);
                    ciName.getEditText().setSelection(unitName.length());
                }

            }
        }
    }
}
