/*
 * Lets the user rename or delete one product category or one product brand on the server, chosen
 * by the "editGoodsCategory" intent extra (category when the extra is absent). On open it posts a
 * Fetch request for the record by id, keeps the returned Value and shows its name; a TextWatcher
 * then copies each edit of the name field into that kept object. Saving posts the object as
 * gzipped JSON to Save. Deleting asks for confirmation and then posts the id to Delete. A
 * successful save or delete returns RESULT_OK to the caller. All requests go to a base URL chosen
 * once in onCreate from the current account.
 */
package com.valnevik.yifa.ui.activity;

import android.app.Activity;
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
import com.valnevik.yifa.util.StringUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.util.ZipUtil;
import com.valnevik.yifa.view.CustomEditItem;
import com.valnevik.yifa.view.DeleteItem;
import com.valnevik.yifa.view.EditAlertDialog;
import com.valnevik.yifa.view.TitleView;

/**
 * One screen serves both record kinds; requests, labels and save logic all branch on
 * isRequestEditCategory.
 */
public class EditCategoryActivity extends BaseActivity implements View.OnClickListener {

    TitleView editCategoryTitleView;
    DeleteItem deleteCategoryItem;
    CustomEditItem ciCategoryName;

    /**
     * Record returned by the category Fetch. It stays null until that request succeeds, and while
     * it is null the text watcher ignores edits and doSave refuses to save.
     */
    private ProductCategoryEntity.ValueEntity productCategory;
    /**
     * Brand counterpart of productCategory, with the same null rules in brand mode.
     */
    private ProductBrandEntity.ValueEntity productBrand;
    /**
     * True for category mode, false for brand mode; read from the intent once in initView.
     */
    private boolean isRequestEditCategory;
    /**
     * Id of the category to fetch and delete; 0, the default when the extra is missing, makes the
     * Fetch body empty instead of "Id=0".
     */
    private int categoryId;
    /**
     * Name passed in by the caller, shown in the field until the Fetch result overwrites it;
     * brandName plays the same role in brand mode.
     */
    private String categoryName;
    private String brandName;
    /**
     * Brand id, with the same 0 rule as categoryId.
     */
    private int brandId;
    /**
     * Server root that each request path is appended to, for example mainUrl + "/Fetch".
     */
    private String mainUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_category);
        // The URL must be chosen before initView runs, because initView already starts the Fetch
        // with mainUrl.
        if (DataSaver.getCurrentAccount()) {
            mainUrl =  Constants.CUrl.EXPERIENCE_URL;
        } else {
            mainUrl = Constants.CUrl.BASE_URL;
        }
        initView();
    }

    private void initView() {
        editCategoryTitleView = (TitleView) findViewById(R.id.editCategoryTitleView);
        deleteCategoryItem = (DeleteItem) findViewById(R.id.deleteCategoryItem);
        ciCategoryName = (CustomEditItem) findViewById(R.id.ciCategoryName);

        // Defaults to category mode when the caller passes no flag.
        isRequestEditCategory = getIntent().getBooleanExtra("editGoodsCategory", true);
        categoryId = getIntent().getIntExtra("categoryId", 0);
        categoryName = getIntent().getStringExtra("categoryName");
        brandName = getIntent().getStringExtra("brandName");
        brandId = getIntent().getIntExtra("brandId", 0);
        deleteCategoryItem.setOnClickListener(this);

        editCategoryTitleView.setLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Save reads the fetched entity, not the text field, so it depends on the watcher having
        // copied the edits over.
        editCategoryTitleView.setRightTextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSave(mainUrl);
            }
        });

        // The watcher is registered before any name is loaded; the setText calls below fire it
        // while the entity is still null, so they leave the entity unchanged.
        init();

        // Both branches start the same fetch; editCategory branches again on the mode to pick the
        // data type and id.
        if (isRequestEditCategory) {
            editCategoryTitleView.setTitle(R.string.edit_category);
            ciCategoryName.setItemName(R.string.category_name);
            deleteCategoryItem.setTitle(R.string.delete_category);
            ciCategoryName.getEditText().setText(categoryName);
            editCategory(mainUrl);
        } else {
            editCategoryTitleView.setTitle(R.string.edit_brand);
            ciCategoryName.setItemName(R.string.brand_name);
            deleteCategoryItem.setTitle(R.string.delete_brand);
            ciCategoryName.getEditText().setText(brandName);
            editCategory(mainUrl);
        }
    }

    /**
     * Disables the name item and ties its edit text to the fetched entity, so that entity's Name
     * follows the field once the Fetch has arrived.
     */
    private void init() {
        ciCategoryName.setEnabled(false);
        ciCategoryName.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text typed before the Fetch returns is not stored here, and setData later
                // replaces it with the server name.
                if (isRequestEditCategory) {
                    if (productCategory != null) {
                        productCategory.Name = s.toString();
                    }
                } else {
                    if (productBrand != null) {
                        productBrand.Name = s.toString();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    /**
     * Posts a Fetch for the current mode's record. The Body is "Id=" plus the id (categoryId 12
     * gives "Id=12"), and an id of 0 sends an empty Body. A reply with HasError set is ignored,
     * which leaves the entity null and keeps saving blocked.
     */
    private void editCategory(String url) {
        if (isRequestEditCategory) {
            RequestParams params = new RequestParams();
            params.put("DataTypeName", "ProductCategory");
            if (categoryId != 0) {
                params.put("Body", "Id=" + categoryId);
            } else {
                params.put("Body", "");
            }
            params.put("Param", "");
            params.put("Token", AppInfoUtil.getToken());
            Requester.post(url + "/Fetch", params, ProductCategoryEntity.class, new RequestListener<ProductCategoryEntity>() {
                @Override
                public void onSuccess(ProductCategoryEntity entity) {
                    super.onSuccess(entity);
                    if (!entity.HasError) {
                        productCategory = entity.Value;
                        // setData runs after the entity is assigned, so its setText passes through
                        // the watcher and writes the same name back into the entity.
                        setData();
                    }
                }
            });
        } else {
            RequestParams params2 = new RequestParams();
            params2.put("DataTypeName", "ProductBrand");
            if (brandId != 0) {
                params2.put("Body", "Id=" + brandId);
            } else {
                params2.put("Body", "");
            }
            params2.put("Param", "");
            params2.put("Token", AppInfoUtil.getToken());
            Requester.post(url + "/Fetch", params2, ProductBrandEntity.class, new RequestListener<ProductBrandEntity>() {
                @Override
                public void onSuccess(ProductBrandEntity entity) {
                    super.onSuccess(entity);
                    if (!entity.HasError) {
                        productBrand = entity.Value;
                        setData();
                    }
                }
            });
        }
    }

    /**
     * Shows the fetched name and puts the cursor after its last character. It reads the entity for
     * the current mode, which the Fetch callbacks that call it have just assigned.
     */
    private void setData() {
        if (isRequestEditCategory) {
            ciCategoryName.getEditText().setText(productCategory.Name);
            ciCategoryName.getEditText().setSelection(productCategory.Name.length());
        } else {
            ciCategoryName.getEditText().setText(productBrand.Name);
            ciCategoryName.getEditText().setSelection(productBrand.Name.length());
        }
    }

    /**
     * Validates the fetched entity and then posts it to Save. On success it closes with RESULT_OK;
     * on a server error it stays open and shows the failure text with the server's Information
     * appended.
     */
    private void doSave(String url) {
        if (isRequestEditCategory) {
            // Null here means the Fetch has not succeeded yet; an empty name is rejected with the
            // same toast.
            if (productCategory == null || StringUtil.isEmpty(productCategory.Name)) {
                ToastUtil.showToastShort(getString(R.string.edit_contact_activity_save_name_toast));
            } else {
                // Only the category path clears Abbreviate before serialising; the brand entity is
                // sent as it stands.
                productCategory.Abbreviate = "";
                RequestParams params = new RequestParams();
                params.put("DataTypeName", "ProductCategory");
                // The entity is serialised to JSON with fastjson and gzipped by ZipUtil before it
                // is put in the Body field.
                params.put("Body", ZipUtil.gzip(JSON.toJSONString(productCategory)));
                params.put("Param", "");
                params.put("Token", AppInfoUtil.getToken());
                Requester.post(url + "/Save", params, ProductCategoryEntity.class, new RequestListener<ProductCategoryEntity>() {
                    @Override
                    public void onSuccess(ProductCategoryEntity entity) {
                        super.onSuccess(entity);
                        if (!entity.HasError) {
                            ToastUtil.showToastShort(getString(R.string.save_success));
                            hideInputMethod();
                            setResult(Activity.RESULT_OK);
                            finish();
                        } else {
                            ToastUtil.showToastShort(getString(R.string.save_failure) + entity.Information);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                        super.onFailure(errorCode, errorMsg, throwable);
                        ToastUtil.showToastShort(getString(R.string.network_request_failure));
                    }
                });
            }
        } else {
            if (productBrand == null || StringUtil.isEmpty(productBrand.Name)) {
                ToastUtil.showToastShort(getString(R.string.edit_contact_activity_save_name_toast));
            } else {
                RequestParams params = new RequestParams();
                params.put("DataTypeName", "ProductBrand");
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
                            setResult(Activity.RESULT_OK);
                            finish();
                        } else {
                            ToastUtil.showToastShort(getString(R.string.save_failure) + entity.Information);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg, Throwable throwable) {
                        super.onFailure(errorCode, errorMsg, throwable);
                        ToastUtil.showToastShort(getString(R.string.network_request_failure));
                    }
                });
            }
        }
    }

    /**
     * Hides the soft keyboard using the window token of the focused view; does nothing when no
     * view has focus.
     */
    public void hideInputMethod() {
        if (this.getCurrentFocus() != null) {

            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Asks for confirmation in a dialog with its text input hidden. It then posts the record's id
     * in brackets as Param with an empty Body; for example, brandId 7 gives "[7]".
     */
    private void doDelete(String url) {
        EditAlertDialog dialog = new EditAlertDialog(EditCategoryActivity.this);
        dialog.setTitle(getString(R.string.delete_dialog_title));
        dialog.setOkText(getString(R.string.ok));
        dialog.setContent(getString(R.string.delete_dialog_content));
        dialog.getEditText().setVisibility(View.GONE);
        dialog.setOkBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isRequestEditCategory) {
                    RequestParams params = new RequestParams();
                    params.put("DataTypeName", "ProductCategory");
                    params.put("Body", "");
                    params.put("Param", "[" + categoryId + "]");
                    params.put("Token", AppInfoUtil.getToken());
                    Requester.post(url + "/Delete", params, ProductCategoryEntity.class, new RequestListener<ProductCategoryEntity>() {
                        @Override
                        public void onSuccess(ProductCategoryEntity entity) {
                            super.onSuccess(entity);
                            if (!entity.HasError) {
                                ToastUtil.showToastShort(getString(R.string.delete_success));
                                hideInputMethod();
                                // The screen closes after any server reply, but RESULT_OK is set
                                // only when HasError is false, so the caller can tell whether the
                                // delete went through.
                                setResult(Activity.RESULT_OK);
                            } else {
                                ToastUtil.showToastLong(getString(R.string.delete_failure) + entity.Information);
                            }
                            finish();
                        }
                    });
                } else {
                    RequestParams params = new RequestParams();
                    params.put("DataTypeName", "ProductBrand");
                    params.put("Body", "");
                    params.put("Param", "[" + brandId + "]");
                    params.put("Token", AppInfoUtil.getToken());
                    Requester.post(url + "/Delete", params, ProductBrandEntity.class, new RequestListener<ProductBrandEntity>() {
                        @Override
                        public void onSuccess(ProductBrandEntity entity) {
                            super.onSuccess(entity);
                            if (!entity.HasError) {
                                ToastUtil.showToastShort(getString(R.string.delete_success));
                                hideInputMethod();
                                setResult(Activity.RESULT_OK);
                            } else {
                                ToastUtil.showToastLong(getString(R.string.delete_failure) + entity.Information);
                            }
                            finish();
                        }
                    });
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.deleteCategoryItem:
                doDelete(mainUrl);
                break;
        }
    }
}
