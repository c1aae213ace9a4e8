/*
 * Lets the user create or edit one settle method (a name, an ordinal and a default flag) of the
 * type given in the "Type" extra, and saves or deletes it on the server. An existing entity
 * arrives as a Parcelable extra, and otherwise a blank one is built with that type. Text watchers
 * and the switch listener write each edit straight into the shared entity. Saving serialises that
 * entity to JSON, gzips it and posts it to the chosen URL plus "/Save". Only a server-confirmed
 * save or delete sets RESULT_OK, with no data attached, and a confirmed save is the only one that
 * closes the screen.
 */
package com.valnevik.yifa.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.RequestParams;
import com.sevenheaven.iosswitch.ShSwitchView;
import com.valnevik.yifa.R;
import com.valnevik.yifa.listener.SimpleTextWatcher;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.SettleMethodEntity;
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

public class EditSettleMethodActivity extends BaseActivity implements View.OnClickListener {

    private TitleView titleView;
    private DeleteItem deleteItem;
    private ShSwitchView switchView;
    private CustomEditItem ciName;
    private CustomEditItem ciOrdinary;
    private SettleMethodEntity.ValueEntity mSettleMethodEntity;
    /**
     * Chosen once in onCreate from the account flag and passed into doSave and doDelete, which
     * append "/Save" or "/Delete".
     */
    private String mainUrl;
    /**
     * Read from the "Type" extra with 1 as the default. It picks the titles and becomes the Type
     * of a newly created entity.
     */
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_settle_method);
        if (DataSaver.getCurrentAccount()) {
            this.mainUrl = Constants.CUrl.EXPERIENCE_URL;
        } else {
            this.mainUrl = Constants.CUrl.BASE_URL;
        }
        initView();
    }

    private void initView() {
        titleView = (TitleView) findViewById(R.id.titleView);
        ciName = (CustomEditItem) findViewById(R.id.ciName);
        ciOrdinary = (CustomEditItem) findViewById(R.id.ciOrdinary);
        switchView = (ShSwitchView) findViewById(R.id.switchView);
        deleteItem = (DeleteItem) findViewById(R.id.deleteItem);
        deleteItem.setOnClickListener(this);
        mSettleMethodEntity = getIntent().getParcelableExtra("SettleMethodEntity");
        type = getIntent().getIntExtra("Type", 1);

        titleView.setLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView.setRightTextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSave(mainUrl);
            }
        });
        // The null checks in this listener and the watchers below only matter before an entity is
        // assigned; both branches at the end of initView leave one in place.
        switchView.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChange(boolean isOn) {
                if (mSettleMethodEntity != null) {
                    mSettleMethodEntity.IsDefault = isOn;
                }
            }
        });

        ciName.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (mSettleMethodEntity != null) {
                    mSettleMethodEntity.Name = s.toString().trim();
                }
            }
        });

        ciOrdinary.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Any text that is not a plain int is stored as 0. For example, "12 " becomes 12,
                // while "", "1.5" and "99999999999" all become 0.
                int ordinary = 0;
                try {
                    ordinary = Integer.parseInt(s.toString().trim());
                } catch (NumberFormatException ignore) {
                }
                if (mSettleMethodEntity != null) {
                    mSettleMethodEntity.Ordinal = ordinary;
                }
            }
        });

        // type 1: receive method, type 2: payment method
        if (mSettleMethodEntity == null) {
            // A type other than 1 or 2 matches no case, so the title is not changed.
            switch (type) {
                case 1:
                    titleView.setTitle(getString(R.string.add_receive_method));
                    break;
                case 2:
                    titleView.setTitle(getString(R.string.add_payment_method));
                    break;
            }
            // Hiding the delete row in create mode means doDelete, which reads the entity's Id,
            // only runs for an entity passed in by the caller.
            deleteItem.setVisibility(View.GONE);
            createSettleMethod();
        } else {
            // In edit mode the delete row's label is also changed to match the type.
            switch (type) {
                case 1:
                    titleView.setTitle(getString(R.string.edit_receive_method));
                    deleteItem.setTitle(getString(R.string.delete_receive_method));
                    break;
                case 2:
                    titleView.setTitle(getString(R.string.edit_payment_method));
                    deleteItem.setTitle(getString(R.string.delete_payment_method));
                    break;
            }
            setData();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean dispatchKeyEvent = true;
        // Releasing Enter starts the same save as the title's right text and is not passed to
        // super. All other key events reach super as usual.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && KeyEvent.ACTION_UP == event.getAction()) {
            doSave(mainUrl);
        } else {
            dispatchKeyEvent = super.dispatchKeyEvent(event);
        }
        return dispatchKeyEvent;
    }

    private void createSettleMethod() {
        // A new entity starts with Ordinal 0, an empty name, IsDefault false and this screen's
        // type. setData then displays these values, so the ordinal field starts as "0".
        mSettleMethodEntity = new SettleMethodEntity.ValueEntity();
        mSettleMethodEntity.Ordinal = 0;
        mSettleMethodEntity.Name = "";
        mSettleMethodEntity.IsDefault = false;
        mSettleMethodEntity.Type = type;
        setData();
    }

    private void setData() {
        ciName.getEditText().setText(mSettleMethodEntity.Name);
        // Setting this text fires the ordinal watcher, which parses it and writes the number back
        // into the entity.
        ciOrdinary.getEditText().setText(String.valueOf(mSettleMethodEntity.Ordinal));
        switchView.setOn(mSettleMethodEntity.IsDefault);
    }

    private void doSave(String mainUrl) {
        if (mSettleMethodEntity == null) {
            ToastUtil.showToastShort(getString(R.string.edit_unit_activity_save_item_none));
            return;
        }
        // A name that is empty after trimming stops the save before any request is made.
        if (StringUtil.isEmpty(mSettleMethodEntity.Name)) {
            ToastUtil.showToastShort(getString(R.string.edit_contact_activity_save_name_toast));
            return;
        }

        RequestParams params = new RequestParams();
        params.put("DataTypeName", "SettleMethod");
        // The body is the entity as fastjson JSON, compressed by ZipUtil.gzip. Param stays empty
        // for a save, whereas a delete passes the id there.
        params.put("Body", ZipUtil.gzip(JSON.toJSONString(mSettleMethodEntity)));
        params.put("Param", "");
        params.put("Token", AppInfoUtil.getToken());
        Requester.post(mainUrl + "/Save", params, SettleMethodEntity.class, new RequestListener<SettleMethodEntity>() {
            @Override
            public void onSuccess(SettleMethodEntity entity) {
                super.onSuccess(entity);
                // A response can arrive and still report HasError. In that case the server's
                // Information text is appended to the failure toast, and the screen stays open
                // with the edits intact so the user can retry.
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
            public void onFailure(int errorCode, String specificInfo, Throwable error) {
                // Transport failures and error callbacks show the same long toast and keep the
                // screen open, so the user can try again without retyping.
                super.onFailure(errorCode, specificInfo, error);
                ToastUtil.showToastLong(getString(R.string.network_request_failure));
            }

            @Override
            public void onError(int errorCode, String specificInfo) {
                super.onError(errorCode, specificInfo);
                ToastUtil.showToastLong(getString(R.string.network_request_failure));
            }
        });

    }

    public void hideInputMethod() {
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Asks for confirmation in a dialog with its input box hidden, and only sends the delete when
     * OK is pressed.
     */
    private void doDelete(final String url) {
        EditAlertDialog dialog = new EditAlertDialog(EditSettleMethodActivity.this);
        dialog.setTitle(getString(R.string.delete_dialog_title));
        dialog.setOkText(getString(R.string.ok));
        dialog.setContent(getString(R.string.delete_dialog_content));
        dialog.getEditText().setVisibility(View.GONE);
        dialog.setOkBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RequestParams params = new RequestParams();
                params.put("DataTypeName", "SettleMethod");
                params.put("Body", "");
                // The entity's server Id is sent as a one-element array, so Id 5 becomes "[5]".
                params.put("Param", "[" + mSettleMethodEntity.Id + "]");
                params.put("Token", AppInfoUtil.getToken());
                Requester.post(url + "/Delete", params, SettleMethodEntity.class, new RequestListener<SettleMethodEntity>() {
                    @Override
                    public void onSuccess(SettleMethodEntity entity) {
                        super.onSuccess(entity);
                        if (!entity.HasError) {
                            ToastUtil.showToastShort(getString(R.string.delete_success));
                            hideInputMethod();
                            setResult(Activity.RESULT_OK);
                        } else {
                            ToastUtil.showToastShort(getString(R.string.delete_failure) + entity.Information);
                        }
                        // Unlike a failed save, the screen closes after any delete response. On a
                        // server-reported error it closes with no result set.
                        finish();
                    }
                });
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Only the delete row is routed to this handler.
        switch (v.getId()) {
            case R.id.deleteItem:
                doDelete(mainUrl);
                break;
        }
    }
}
