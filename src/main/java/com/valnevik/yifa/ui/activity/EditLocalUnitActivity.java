/*
 * Adds or edits a measurement unit stored in the local DBFlow database, where each unit has a name
 * and an ordinal of at least 1. The "type" intent extra picks the mode (1 add, 2 edit). The caller
 * also passes the unit's current name and ordinal and the highest ordinal in use. On save the
 * input is checked against a snapshot of all units read at start-up, and a unit already holding
 * the chosen ordinal is given another ordinal before the edited unit is written.
 */
package com.valnevik.yifa.ui.activity;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.raizlabs.android.dbflow.sql.language.Select;
import com.valnevik.yifa.R;
import com.valnevik.yifa.database.model.UnitModel;
import com.valnevik.yifa.database.model.UnitModel_Table;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.view.CustomEditItem;
import com.valnevik.yifa.view.TitleView;

import java.util.List;

public class EditLocalUnitActivity extends BaseActivity implements View.OnClickListener {
    TitleView mTitleView;
    CustomEditItem ciName;
    CustomEditItem ciOrdinal;
    Button btnSave;
    //type 1为新增，2为编辑
    private int type;
    /**
     * Snapshot of all units taken at the end of onCreate and never reloaded, so name and ordinal
     * checks see the table as it was when the screen opened.
     */
    private List<UnitModel> allUnitModels;
    /**
     * Highest ordinal in use, supplied by the caller; the add form proposes maxOrdinal + 1, and a
     * displaced unit is moved there.
     */
    private int maxOrdinal;
    private String name;
    /**
     * Ordinal of the unit being edited; edit mode uses it to find the unit's row and to exclude
     * that row from the duplicate-name check.
     */
    private int ordinal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_unit_edit);

        mTitleView = (TitleView) findViewById(R.id.titleView);
        ciName = (CustomEditItem) findViewById(R.id.ciName);
        ciOrdinal = (CustomEditItem) findViewById(R.id.ciOrdinal);
        btnSave = (Button) findViewById(R.id.btnSave);
        // Signed number input, so a negative value can be typed; the save check rejects anything
        // below 1.
        ciOrdinal.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        name = getIntent().getStringExtra("Name");
        ordinal = getIntent().getIntExtra("Ordinal", 0);
        type = getIntent().getIntExtra("type", 0);
        maxOrdinal = getIntent().getIntExtra("maxOrdinal", 0);
        btnSave.setOnClickListener(this);

        if (type == 1) {
            ciOrdinal.getEditText().setText(String.valueOf(maxOrdinal + 1));
        } else if (type == 2) {
            ciName.getEditText().setText(name);
            ciName.getEditText().setSelection(name.length());
            ciOrdinal.getEditText().setText(String.valueOf(ordinal));
        }

        // The right icon closes without saving and without setting a result.
        mTitleView.setRightIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideInputMethod();
                finish();
            }
        });

        allUnitModels = new Select().from(UnitModel.class).queryList();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSave:
                String unitName = ciName.getEditText().getText().toString().trim();
                // Stays 0 when the text is empty or not a number, which the check below then
                // rejects as below 1.
                int inputOrdinal = 0;
                try {
                    inputOrdinal = Integer.parseInt(ciOrdinal.getEditText().getText().toString().trim());
                } catch (Exception e) {
                }

                if (TextUtils.isEmpty(unitName)) {//单位为空
                    ToastUtil.showToastShort(getString(R.string.edit_local_unit_name));
                    break;
                }
                if (inputOrdinal < 1) {//编号小于1
                    ToastUtil.showToastShort(getString(R.string.edit_local_unit_number));
                    break;
                }

                // Add mode: the name must not match any existing unit exactly.
                if (type == 1) {
                    for (UnitModel item : allUnitModels) {
                        if (item.Name.equals(unitName)) {//单位名称重复
                            ToastUtil.showToastShort(getString(R.string.edit_local_unit_exist));
                            return;
                        }
                    }

                    // 占用该编号的单位移到末尾
                    UnitModel existUnitModel = null;
                    for (UnitModel item : allUnitModels) {
                        if (inputOrdinal == item.Ordinal) {
                            existUnitModel = item;
                            break;
                        }
                    }
                    // Example: with maxOrdinal 5 and a new unit entered at ordinal 3, the unit
                    // holding 3 moves to 6 and the new unit takes 3.
                    if (existUnitModel != null) {
                        existUnitModel.Ordinal = maxOrdinal + 1;
                        existUnitModel.update();
                    }


                    UnitModel unitModel = new UnitModel();
                    unitModel.Name = unitName;
                    unitModel.Ordinal = inputOrdinal;
                    // save writes the new row; the displaced unit above was changed with update.
                    unitModel.save();

                    ToastUtil.showToastShort(R.string.save_success);

                    hideInputMethod();
                    setResult(RESULT_OK);
                    finish();
                } else if (type == 2) {

                    // Looks the unit up again by its original ordinal, not by name, and uses the
                    // first match.
                    List<UnitModel> unitModels = new Select().from(UnitModel.class).where(UnitModel_Table.Ordinal.eq(ordinal)).queryList();
                    if (unitModels.isEmpty()) {//未找到该计量单位
                        ToastUtil.showToastShort(getString(R.string.edit_local_unit_null));
                        break;
                    }

                    UnitModel unitModel = unitModels.get(0);
                    int unitOrdinal = unitModel.Ordinal;

                    for (UnitModel item : allUnitModels) {
                        // Units holding the original ordinal are skipped, so keeping the unit's
                        // own name does not count as a duplicate.
                        if (item.Ordinal != ordinal) {
                            if (item.Name.equals(unitName)) {//单位名称重复
                                ToastUtil.showToastShort(R.string.edit_local_unit_exist);
                                return;
                            }
                        }
                    }

                    // 占用该编号的单位与当前单位交换编号
                    UnitModel existUnitModel = null;
                    for (UnitModel item : allUnitModels) {
                        if (inputOrdinal == item.Ordinal) {
                            existUnitModel = item;
                            break;
                        }
                    }
                    // Example: moving the unit at ordinal 2 to ordinal 4 gives the unit that held
                    // 4 the ordinal 2, a swap. If the ordinal is unchanged, the match is the
                    // unit's own row, which is rewritten with the same ordinal.
                    if (existUnitModel != null) {
                        existUnitModel.Ordinal = unitOrdinal;
                        existUnitModel.update();
                    }
                    unitModel.Name = unitName;
                    unitModel.Ordinal = inputOrdinal;

                    // The new name and ordinal are written after the swap, so the edited row ends
                    // with the chosen ordinal.
                    unitModel.update();

                    ToastUtil.showToastShort(R.string.save_success);

                    hideInputMethod();
                    setResult(RESULT_OK);
                    finish();
                }


                break;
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
}
