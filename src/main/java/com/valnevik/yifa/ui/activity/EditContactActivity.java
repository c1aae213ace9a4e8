/*
 * Creates, edits or deletes a trader contact held in memory through DataSaver, with no network
 * calls. The contact to edit is DataSaver's modified contact; when that is null the screen acts as
 * a new-contact form and hides the delete item. Saving writes the trimmed fields straight into the
 * entity, which is already in DataSaver's contact list or is added to it, and deleting removes it
 * from that list. Both paths clear the modified contact and return RESULT_OK.
 */
package com.valnevik.yifa.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.valnevik.yifa.R;
import com.valnevik.yifa.net.custom.entity.TraderContactEntity;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.StringUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.view.CustomEditItem;
import com.valnevik.yifa.view.DeleteItem;
import com.valnevik.yifa.view.EditAlertDialog;
import com.valnevik.yifa.view.TitleView;

/**
 * 编辑联系人
 */

public class EditContactActivity extends BaseActivity {
    TitleView titleView;
    CustomEditItem ciName;
    CustomEditItem ciPhone;
    CustomEditItem ciMobile;
    CustomEditItem ciAddress;
    DeleteItem deleteItem;

    /**
     * The object taken from DataSaver, so assigning its fields in doSave changes the stored
     * contact directly; null means a new contact.
     */
    private TraderContactEntity contactEntity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_contact);
        titleView = (TitleView) findViewById(R.id.titleView);
        ciName = (CustomEditItem) findViewById(R.id.ciName);
        ciPhone = (CustomEditItem) findViewById(R.id.ciPhone);
        ciMobile = (CustomEditItem) findViewById(R.id.ciMobile);
        ciAddress = (CustomEditItem) findViewById(R.id.ciAddress);
        deleteItem = (DeleteItem) findViewById(R.id.deleteItem);
        contactEntity = DataSaver.getModifiedContact();

        init();
    }

    private void init() {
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

        // The delete item is offered only for an existing contact, since a new one has nothing to
        // remove yet.
        if (contactEntity == null) {
            titleView.setTitle(getString(R.string.new_contact));
            deleteItem.setVisibility(View.GONE);
        } else {
            titleView.setTitle(getString(R.string.edit_contact));
            deleteItem.setVisibility(View.VISIBLE);
            deleteItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditAlertDialog dialog = new EditAlertDialog(mActivity);
                    dialog.setTitle(getString(R.string.delete_dialog_title));
                    dialog.setOkText(getString(R.string.ok));
                    dialog.setContent(getString(R.string.delete_dialog_content));
                    dialog.getEditText().setVisibility(View.GONE);
                    dialog.setOkBtnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Removes the entity itself from the shared list, then clears the
                            // modified contact so a later opening of this screen starts as a new
                            // contact.
                            DataSaver.getContactList().remove(contactEntity);
                            setResult(Activity.RESULT_OK);
                            DataSaver.setModifiedContact(null);
                            finish();
                        }
                    });
                    dialog.show();
                }
            });

            ciName.getEditText().setText(contactEntity.ContactName);
            ciAddress.getEditText().setText(contactEntity.Address);
            ciMobile.getEditText().setText(contactEntity.Mobile);
            ciPhone.getEditText().setText(contactEntity.Phone);
            // Places the cursor at the end of the loaded name.
            ciName.getEditText().setSelection(contactEntity.ContactName.length());
        }
    }

    /**
     * Hides the soft keyboard using the focused view's window token; does nothing when no view has
     * focus.
     */
    public void hideInputMethod() {
        if (this.getCurrentFocus() != null) {

            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Only the trimmed name is required; phone, mobile and address may be empty. A name of only
     * spaces trims to empty and is rejected with a toast. A new entity is created on the first
     * valid save and is added to the shared list only when that list exists.
     */
    private void doSave() {
        String tempName = ciName.getEditText().getText().toString().trim();
        if (!StringUtil.isEmpty(tempName)) {
            if (contactEntity == null) {
                contactEntity = new TraderContactEntity();
                if (DataSaver.getContactList() != null) {
                    DataSaver.getContactList().add(contactEntity);
                }
            }
            contactEntity.ContactName = tempName;
            contactEntity.Address = ciAddress.getEditText().getText().toString().trim();
            contactEntity.Mobile = ciMobile.getEditText().getText().toString().trim();
            contactEntity.Phone = ciPhone.getEditText().getText().toString().trim();
            // Clearing the modified contact after saving keeps a later opening from loading this
            // contact again.
            setResult(Activity.RESULT_OK);
            DataSaver.setModifiedContact(null);
            hideInputMethod();
            finish();
        } else {
            ToastUtil.showToastShort(getString(R.string.edit_contact_activity_save_name_toast));
        }
    }

}
