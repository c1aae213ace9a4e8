/*
 * Shows one trading partner's contacts from the list shared through DataSaver and lets the user
 * add or edit entries in a child screen. Opening a row, or tapping the add icon, puts that contact
 * or null into DataSaver and starts EditContactActivity for a result. The adapter keeps no copy of
 * the data and rereads DataSaver's list on every call. Because of this, calling
 * notifyDataSetChanged after the child returns RESULT_OK is enough to show its changes.
 */
package com.valnevik.yifa.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valnevik.yifa.R;
import com.valnevik.yifa.net.custom.entity.TraderContactEntity;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.StringUtil;
import com.valnevik.yifa.view.TitleView;

import java.util.List;

/**
 * 往来单位的联系人列表。列表是 CustomerDetailActivity 放进 DataSaver 的 contactList（即该单位的
 * TraderContactList），点一行把它设为 DataSaver 的 modifiedContact 后打开 EditContactActivity 编辑，
 * 右上角新增时 modifiedContact 为 null。增删改都直接作用在这个列表上，随单位一起保存。
 */
public class EditContactListActivity extends BaseActivity {

    /**
     * Request code that ties the result in onActivityResult to the edit screen started here.
     */
    private static final int REQUEST_EDIT_CONTACT = 10;

    TitleView titleView;
    ListView lvContent;

    private ContactListAdapter contactListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_contact_list);
        titleView = (TitleView) findViewById(R.id.titleView);
        lvContent = (ListView) findViewById(R.id.lvContent);

        titleView.setTitle(getString(R.string.edit_contact_list_title));
        // The title bar shows an add icon on the right instead of text, and tapping it opens an
        // empty contact.
        titleView.setRightTextVisibility(View.GONE);
        titleView.setRightImageVisibility(View.VISIBLE);
        titleView.setLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView.setRightIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContact(null);
            }
        });

        contactListAdapter = new ContactListAdapter();
        lvContent.setAdapter(contactListAdapter);
        lvContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openContact((TraderContactEntity) contactListAdapter.getItem(position));
            }
        });
    }

    /**
     * The contact must be in DataSaver before the start call, because the Intent built here
     * carries no extras.
     */
    private void openContact(TraderContactEntity contact) {
        DataSaver.setModifiedContact(contact);
        startActivityForResult(new Intent(mActivity, EditContactActivity.class), REQUEST_EDIT_CONTACT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other results, such as leaving with back, leave the list untouched; only a confirmed
        // edit triggers a redraw.
        if (requestCode == REQUEST_EDIT_CONTACT && resultCode == RESULT_OK) {
            contactListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 每次都从 DataSaver 读列表，列表为 null 时显示为空
     */
    private class ContactListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null list counts as zero rows, so the ListView asks for items and views only while
            // a list exists.
            List<TraderContactEntity> list = DataSaver.getContactList();
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int position) {
            return DataSaver.getContactList().get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id, so ids are not stable across inserts or deletes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TraderContactEntity item = DataSaver.getContactList().get(position);
            ViewHolder holder;
            // Inflates a row only when the ListView has no recycled view to reuse. The four
            // TextViews are cached in a ViewHolder tag so later binds skip findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_contact, parent, false);
                holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
                holder.tvMobile = (TextView) convertView.findViewById(R.id.tvMobile);
                holder.tvPhone = (TextView) convertView.findViewById(R.id.tvPhone);
                holder.tvAddress = (TextView) convertView.findViewById(R.id.tvAddress);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.tvName.setText(item.ContactName);
            setOptionalText(holder.tvMobile, R.string.edit_contact_list_mobile, item.Mobile);
            setOptionalText(holder.tvPhone, R.string.edit_contact_list_phone, item.Phone);
            setOptionalText(holder.tvAddress, R.string.edit_contact_list_address, item.Address);
            return convertView;
        }

        /** 空值的行隐藏 */
        private void setOptionalText(TextView textView, int labelId, String value) {
            // The label string is put directly in front of the value with no separator, so a
            // mobile row reads as the mobile label followed by the number.
            if (StringUtil.isEmpty(value)) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.VISIBLE);
                textView.setText(getString(labelId) + value);
            }
        }
    }

    /**
     * Holds the text views of one row layout and is attached to the row as its tag.
     */
    static class ViewHolder {
        TextView tvName;
        TextView tvMobile;
        TextView tvPhone;
        TextView tvAddress;
    }
}
