/*
 * Lets the user add, edit and remove delivery addresses held in the list returned by
 * DataSaver.getAddressList(), and shows them in a ListView. The title's right icon opens the
 * dialog empty for a new address, and tapping a row opens it filled with that row's address. The
 * left icon closes the screen. Confirming the dialog changes the shared list in place and then
 * refreshes the adapter, which was built over that same list object.
 */
package com.valnevik.yifa.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valnevik.yifa.R;
import com.valnevik.yifa.net.custom.entity.TradeDeliveryAddressEntity;
import com.valnevik.yifa.ui.adapter.AddressListAdapter;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.view.EditAlertDialog;
import com.valnevik.yifa.view.TitleView;

import java.util.List;

public class EditAddressActivity extends BaseActivity {
    ListView lvContent;

    TitleView titleView;
    private List<TradeDeliveryAddressEntity> addressList;
    private AddressListAdapter addressListAdapter;
    /**
     * Trader id from the launching intent's "traderId" extra, or 0 when the extra is absent; it is
     * copied into each address created here.
     */
    private int traderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_address);
        titleView = findViewById(R.id.titleView);
        lvContent = findViewById(R.id.lvContent);

        addressList = DataSaver.getAddressList();
        traderId = getIntent().getIntExtra("traderId", 0);
        init();
    }

    private void init() {
        titleView.setLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        titleView.setRightIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditAddressDialog(null);
            }
        });

        // The adapter and the click handlers share addressList, so the row position from a click
        // indexes the same entries the adapter draws.
        addressListAdapter = new AddressListAdapter(this, addressList);
        lvContent.setAdapter(addressListAdapter);
        lvContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TradeDeliveryAddressEntity addressEntity = addressList.get(position);
                showEditAddressDialog(addressEntity);
            }
        });
    }

    /**
     * 新增或编辑地址对话框
     */
    private void showEditAddressDialog(final TradeDeliveryAddressEntity addressEntity) {
        final EditAlertDialog dialog = new EditAlertDialog(EditAddressActivity.this);
        if (addressEntity == null) {
            dialog.setTitle(getString(R.string.new_address));
        } else {
            dialog.setTitle(getString(R.string.edit_address));
        }
        dialog.setContent(getString(R.string.edit_address_activity_dialog_content));
        if (addressEntity != null) {
            dialog.getEditText().setText(addressEntity.Address);
        }
        dialog.setOkBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String address = dialog.getEditText().getText().toString().trim();
                // 如果传递进来的地址实体不为空,则为编辑操作
                if (addressEntity != null) {
                    // Clearing the text of an existing address deletes it, while an empty entry
                    // for a new address is simply dropped, so this dialog never adds a blank
                    // address.
                    if (address.length() == 0) {
                        addressList.remove(addressEntity);
                    } else {
                        addressEntity.Address = address;
                    }
                } else if (address.length() > 0) {
                    TradeDeliveryAddressEntity newAddressEntity = new TradeDeliveryAddressEntity();
                    newAddressEntity.TraderId = traderId;
                    newAddressEntity.Address = address;
                    addressList.add(newAddressEntity);
                }
                // Called on every confirmation, even when nothing changed, so the rows redraw from
                // the changed list.
                addressListAdapter.notifyDataSetChanged();
            }
        });
        dialog.show();
    }
}
