/*
 * Creates a new product category or product brand in two server steps and lets the user name it.
 * On start the activity picks the experience or base server from the current account flag and
 * reads the mode and the parent id and level from the intent. It then posts a Create request,
 * stamps the blank record it gets back with its parent and level, and shows the record's name in
 * the edit item. A text watcher copies every edit back into that record. The title bar's right
 * text posts the record, gzipped as JSON, to Save and closes with RESULT_OK when the server
 * reports no error.
 */
package com.valnevik.yifa.ui.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.RequestParams;
import com.valnevik.yifa.R;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.ProductBrandEntity;
import com.valnevik.yifa.net.custom.entity.ProductCategoryEntity;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.LogUtil;
import com.valnevik.yifa.util.StringUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.util.ZipUtil;
import com.valnevik.yifa.view.CustomEditItem;
import com.valnevik.yifa.view.TitleView;

public class AddCategoryActivity extends BaseActivity {

    TitleView titleViewCategory;
    CustomEditItem ciCategoryName;
    /**
     * Server root chosen once in onCreate; the Create and Save calls both append their action path
     * to it.
     */
    private String mainUrl;
    /**
     * Filled only by a successful Create response; until then saves are ignored and typed text is
     * not recorded.
     */
    private ProductCategoryEntity.ValueEntity productCategory;//商品类别
    private ProductBrandEntity.ValueEntity productBrand;//商品品牌
    /**
     * Parent brand id and level from the intent, 0 when the extra is absent; a new brand gets
     * level brandParentLevel + 1.
     */
    private int brandParentId;
    private int brandParentLevel;
    /**
     * Parent category id and level from the intent, 0 when absent; a new category gets level
     * categoryParentLevel + 1.
     */
    private int categoryParentId;
    private int categoryParentLevel;
    /**
     * Read from the "addGoodsCategory" extra with a default of true, so a caller that passes
     * nothing creates a category; every request and the text watcher branch on it.
     */
    private boolean isRequestAddCategory;//表示请求创建类别，false表示请求创建品牌

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_category);
        // The account flag switches every request on this screen between the experience server and
        // the base server.
        if (DataSaver.getCurrentAccount()) {
            mainUrl = Constants.CUrl.EXPERIENCE_URL;
        } else {
            mainUrl = Constants.CUrl.BASE_URL;
        }
        isRequestAddCategory = getIntent().getBooleanExtra("addGoodsCategory", true);
        initView();
    }

    private void initView() {
        titleViewCategory = (TitleView) findViewById(R.id.titleViewCategory);
        ciCategoryName = (CustomEditItem) findViewById(R.id.ciCategoryName);
        // The parent ids and levels must be read before createCategory runs, because its response
        // handler stamps them onto the new record.
        categoryParentId = getIntent().getIntExtra("categoryId", 0);
        categoryParentLevel = getIntent().getIntExtra("categoryLevel", 0);
        brandParentId = getIntent().getIntExtra("brandId", 0);
        brandParentLevel = getIntent().getIntExtra("brandLevel", 0);
        titleViewCategory.setLeftIconClickListener(view -> finish());
        titleViewCategory.setRightTextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving uses whatever record Create returned; tapping before that response
                // arrives does nothing.
                doSave(mainUrl);
            }
        });
        // The text watcher is attached before any Create response can arrive, so both setData's
        // setText and later typing reach the record's Name.
        init();
        if (isRequestAddCategory) {
            //请求创建类别
            if (productCategory == null) {
                titleViewCategory.setTitle(getString(R.string.new_category));
                ciCategoryName.setItemName(R.string.category_name);
                createCategory(mainUrl);
            } else {
                setData();
            }
        } else {
            //请求创建品牌
            if (productBrand == null) {
                titleViewCategory.setTitle(R.string.new_brand);
                ciCategoryName.setItemName(R.string.brand_name);
                createCategory(mainUrl);
            } else {
                setData();
            }
        }
    }

    /**
     * 初始化
     */
    private void init() {
        //初始化输入框的内容
        ciCategoryName.setEnabled(false);
        ciCategoryName.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keystrokes typed before the record exists are dropped, since there is nothing to
                // write them into; the mode flag decides which record receives the text.
                if (isRequestAddCategory) {
                    //类别
                    if (productCategory != null)
                        productCategory.Name = s.toString();
                } else {
                    //品牌
                    if (productBrand != null)
                        productBrand.Name = s.toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * 创建类别或品牌
     */
    private void createCategory(String url) {
        // Both modes send the same Create form and differ only in DataTypeName and the response
        // type.
        if (isRequestAddCategory) {
            //类别
            RequestParams params = new RequestParams();
            params.put("DataTypeName", "ProductCategory");
            params.put("Param", "");
            params.put("Token", AppInfoUtil.getToken());
            Requester.post(url + "/Create", params, ProductCategoryEntity.class, new RequestListener<ProductCategoryEntity>() {
                @Override
                public void onSuccess(ProductCategoryEntity entity) {
                    super.onSuccess(entity);
                    // The record is kept only when the server reports no error and returns a
                    // value; otherwise no record is set and doSave returns early.
                    if (!entity.HasError) {
                        if (entity.Value != null) {
                            productCategory = entity.Value;
                            //赋值
                            productCategory.Level = categoryParentLevel + 1;
                            productCategory.ParentId = categoryParentId;
                            // The category-only fields are reset to an empty abbreviation and a
                            // zero rate before the record is shown and later saved.
                            productCategory.Abbreviate = "";
                            productCategory.GQIntermediaryRate = 0;
                            // Showing the name also fires the text watcher, which writes the same
                            // name back into the record.
                            setData();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, String message, Throwable t) {
                    super.onFailure(statusCode, message, t);
                    LogUtil.e("创建类别 onFailure", t.getMessage());
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    super.onError(errorCode, errorMessage);
                    LogUtil.e("创建类别", " onError");
                }
            });
        } else {
            //品牌
            RequestParams params = new RequestParams();
            params.put("DataTypeName", "ProductBrand");
            params.put("Param", "");
            params.put("Token", AppInfoUtil.getToken());
            Requester.post(url + "/Create", params, ProductBrandEntity.class, new RequestListener<ProductBrandEntity>() {
                @Override
                public void onSuccess(ProductBrandEntity entity) {
                    super.onSuccess(entity);
                    if (!entity.HasError) {
                        if (entity.Value != null) {
                            productBrand = entity.Value;
                            //赋值
                            productBrand.Level = brandParentLevel + 1;
                            productBrand.ParentId = brandParentId;
                            setData();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, String message, Throwable t) {
                    super.onFailure(statusCode, message, t);
                    LogUtil.e("创建品牌 onFailure", t.getMessage());
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    super.onError(errorCode, errorMessage);
                    LogUtil.e("创建品牌", " onError");
                }
            });
        }
    }

    /**
     * 设置显示数据
     */
    private void setData() {
        // Needs the record for the current mode to be non-null; both callers reach this only after
        // that record is set.
        if (isRequestAddCategory) {
            //类别
            ciCategoryName.getEditText().setText(productCategory.Name);
            LogUtil.e("ciCategoryName", "" + productCategory.Name);
        } else {
            //品牌
            ciCategoryName.getEditText().setText(productBrand.Name);
        }
    }

    /**
     * 保存数据到服务器
     */
    private void doSave(String url) {
        LogUtil.e("保存", "" + isRequestAddCategory);
        // Returns without feedback when no record exists for the current mode, for example when
        // the Create request failed.
        if (isRequestAddCategory ? productCategory == null : productBrand == null) {
            return;
        }
        if (isRequestAddCategory) {
            //类别
            LogUtil.e("保存_productCategoryName", "" + productCategory.Name);
            //如果名称为空，提示
            if (StringUtil.isEmpty(productCategory.Name)) {
                ToastUtil.showToastShort(getString(R.string.edit_contact_activity_save_name_toast));
            } else {
                RequestParams params = new RequestParams();
                params.put("DataTypeName", "ProductCategory");
                // The Body is the record serialized by fastjson and gzipped by ZipUtil, so the
                // server receives the full record, including the stamped parent and level.
                params.put("Body", ZipUtil.gzip(JSON.toJSONString(productCategory)));
                params.put("Param", "");
                params.put("Token", AppInfoUtil.getToken());
                Requester.post(url + "/Save", params, ProductCategoryEntity.class, new RequestListener<ProductCategoryEntity>() {
                    @Override
                    public void onSuccess(ProductCategoryEntity entity) {
                        super.onSuccess(entity);
                        // Only an error-free reply closes the screen with RESULT_OK; an error
                        // reply keeps the screen open and adds the server's Information to the
                        // failure toast.
                        if (!entity.HasError) {
                            ToastUtil.showToastShort(getString(R.string.save_success));
                            // The keyboard is hidden while this window still holds focus, because
                            // hideInputMethod takes its token from the focused view.
                            hideInputMethod();
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            ToastUtil.showToastShort(getString(R.string.save_failure) + entity.Information);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String message, Throwable t) {
                        super.onFailure(statusCode, message, t);
                        // A transport failure only shows a toast; the record is kept, so the user
                        // can tap save again.
                        ToastUtil.showToastShort(getString(R.string.network_request_failure));
                    }
                });
            }
        } else {
            //品牌
            //如果名称为空，提示
            if (StringUtil.isEmpty(productBrand.Name)) {
                ToastUtil.showToastShort(getString(R.string.edit_contact_activity_save_name_toast));
            } else {
                RequestParams params = new RequestParams();
                params.put("DataTypeName", "ProductBrand");
                // Brands are saved the same way, without the category-only fields that the
                // category Create handler resets.
                params.put("Body", ZipUtil.gzip(JSON.toJSONString(productBrand)));
                params.put("Param", "");
                params.put("Token", AppInfoUtil.getToken());
                Requester.post(url + "/Save", params, ProductBrandEntity.class, new RequestListener<ProductBrandEntity>() {
                    @Override
                    public void onSuccess(ProductBrandEntity entity) {
                        super.onSuccess(entity);
                        if (!entity.HasError) {
                            ToastUtil.showToastShort(getString(R.string.save_success));
                            hideInputMethod();
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            ToastUtil.showToastShort(getString(R.string.save_failure) + entity.Information);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String message, Throwable t) {
                        super.onFailure(statusCode, message, t);
                        ToastUtil.showToastShort(getString(R.string.network_request_failure));
                    }
                });
            }
        }
    }

    public void hideInputMethod() {
        // Does nothing when no view has focus, since the window token comes from the focused view;
        // HIDE_NOT_ALWAYS does not hide a keyboard that was forced open.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
