/*
 * Lets the user create or edit one product location (a name and a remark) and hands it back to the
 * calling screen. An existing location arrives as a Parcelable extra. Without one, a blank entity
 * is built using the ordinal the caller passed. Text watchers copy each field's trimmed text into
 * the shared entity, so saving reads the entity rather than the views. Saving makes no network
 * call and simply returns the entity, while deleting first posts to the server and then returns
 * the entity flagged for removal.
 */
package com.valnevik.yifa.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.loopj.android.http.RequestParams;
import com.valnevik.yifa.R;
import com.valnevik.yifa.listener.SimpleTextWatcher;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.ProductLocationEntity;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.StringUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.view.CustomEditItem;
import com.valnevik.yifa.view.DeleteItem;
import com.valnevik.yifa.view.EditAlertDialog;
import com.valnevik.yifa.view.TitleView;

public class EditProductLocationActivity extends BaseActivity implements View.OnClickListener {
    TitleView titleView;
    DeleteItem deleteItem;
    CustomEditItem ciSlot;
    CustomEditItem ciRemark;
    private ProductLocationEntity.ValueEntity productLocation;
    /**
     * Server id sent in the delete request; it is 0 when the caller passes no "locationId" extra.
     */
    private int locationId;
    /**
     * Used only as the Ordinal of a newly created entity; it defaults to 0.
     */
    private int ordinal;
    private String mainUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_product_location);
        // A true account flag selects the experience endpoint and false selects the base endpoint,
        // before initView wires up the delete row that uses the URL.
        if (DataSaver.getCurrentAccount()) {
            this.mainUrl = Constants.CUrl.EXPERIENCE_URL;
        } else {
            this.mainUrl = Constants.CUrl.BASE_URL;
        }
        initView();
    }

    private void initView() {
        titleView = (TitleView) findViewById(R.id.titleView);
        deleteItem = (DeleteItem) findViewById(R.id.deleteItem);
        ciSlot = (CustomEditItem) findViewById(R.id.ciSlot);
        ciRemark = (CustomEditItem) findViewById(R.id.ciRemark);
        deleteItem.setOnClickListener(this);

        productLocation = getIntent().getParcelableExtra("productLocation");
        locationId = getIntent().getIntExtra("locationId", 0);
        ordinal = getIntent().getIntExtra("ordinal", 0);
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

        // These watchers are registered before setData runs below because setText fires
        // afterTextChanged, which writes the trimmed text back into the entity. Both branches
        // assign the entity before calling setData.
        ciSlot.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The text is trimmed, so "  Shelf A " in the field is stored as "Shelf A".
                productLocation.Name = s.toString().trim();
            }
        });

        ciRemark.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                productLocation.Remark = s.toString().trim();
            }
        });

        // With no incoming entity the screen is in create mode. The delete row is hidden, so
        // deleting is only possible for a location passed in by the caller.
        if (productLocation == null) {
            titleView.setTitle(getString(R.string.new_product_location));
            deleteItem.setVisibility(View.GONE);
            createProductLocation();
        } else {
            setData();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean dispatchKeyEvent = true;
        // Only the release of Enter saves, and that event is consumed by returning true without
        // calling super. The press of Enter and every other key are dispatched normally.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && KeyEvent.ACTION_UP == event.getAction()) {
            doSave();
        } else {
            dispatchKeyEvent = super.dispatchKeyEvent(event);
        }
        return dispatchKeyEvent;
    }

    private void createProductLocation() {
        productLocation = new ProductLocationEntity.ValueEntity();
        productLocation.Ordinal = ordinal;
        productLocation.Name = "";
        productLocation.Remark = "";
        setData();
    }

    private void setData() {
        ciSlot.getEditText().setText(productLocation.Name);
        ciRemark.getEditText().setText(productLocation.Remark);
    }

    /**
     * Validation happens in memory only, and nothing is sent to the server here. The caller
     * receives the entity under "productLocation" with RESULT_OK.
     */
    private void doSave() {
        if (productLocation == null) {
            ToastUtil.showToastShort(getString(R.string.edit_unit_activity_save_item_none));
            return;
        }
        // Whitespace-only input has already been trimmed to an empty string by the watcher, so it
        // is rejected here and the screen stays open.
        if (StringUtil.isEmpty(productLocation.Name)) {
            ToastUtil.showToastShort(getString(R.string.edit_contact_activity_save_name_toast));
            return;
        }

        ToastUtil.showToastShort(getString(R.string.save_success));
        hideInputMethod();
        Intent intent = new Intent();
        intent.putExtra("productLocation", productLocation);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * The soft keyboard is hidden only when some view holds focus, because the window token is
     * taken from that view.
     */
    public void hideInputMethod() {
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Shows a confirmation dialog with its input box hidden; the request is only sent when OK is
     * pressed.
     */
    private void doDelete(final String url) {
        EditAlertDialog dialog = new EditAlertDialog(EditProductLocationActivity.this);
        dialog.setTitle(getString(R.string.delete_dialog_title));
        dialog.setOkText(getString(R.string.ok));
        dialog.setContent(getString(R.string.delete_dialog_content));
        dialog.getEditText().setVisibility(View.GONE);
        dialog.setOkBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RequestParams params = new RequestParams();
                params.put("DataTypeName", "ProductLocation");
                params.put("Body", "");
                // The id is sent as a one-element array, so locationId 12 becomes "[12]".
                params.put("Param", "[" + locationId + "]");
                params.put("Token", AppInfoUtil.getToken());
                Requester.post(url + "/Delete", params, ProductLocationEntity.class, new RequestListener<ProductLocationEntity>() {
                    @Override
                    public void onSuccess(ProductLocationEntity entity) {
                        super.onSuccess(entity);
                        // The removeLocation flag lets the caller tell this result apart from a
                        // plain save, which carries the entity alone.
                        if (!entity.HasError) {
                            ToastUtil.showToastShort(getString(R.string.delete_success));
                            hideInputMethod();
                            Intent intent = new Intent();
                            intent.putExtra("productLocation", productLocation);
                            intent.putExtra("removeLocation", true);
                            setResult(Activity.RESULT_OK, intent);
                        } else {
                            ToastUtil.showToastShort(getString(R.string.delete_failure) + entity.Information);
                        }
                        // The screen closes after any server response. When the server reports an
                        // error, no result is set before closing.
                        finish();
                    }
                });
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Only the delete row is handled here; clicks from other views fall through.
        switch (v.getId()) {
            case R.id.deleteItem:
                doDelete(mainUrl);
                break;
        }
    }
}
