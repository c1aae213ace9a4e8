/*
 * Fills a fixed menu of six entries, each with an icon and a label, and starts the matching
 * activity when an entry is tapped. Names, icons and the click switch all use position as the
 * index, so entry i's label, icon and target go together. Entries 0 to 4 are gated by permission.
 * If DataSaver reports the current account or an administrator, the target opens directly.
 * Otherwise the mobile permission and then the entry's own flag must both be true, or a dialog
 * explains which one is missing. Entry 5 is never gated.
 */
package com.valnevik.yifa.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnevik.yifa.R;
import com.valnevik.yifa.ui.activity.BusinessConditionActivity;
import com.valnevik.yifa.ui.activity.ChooseCustomerActivity;
import com.valnevik.yifa.ui.activity.CommodityManagementActivity;
import com.valnevik.yifa.ui.activity.InventoryQueryActivity;
import com.valnevik.yifa.ui.activity.YifaSchoolActivity;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.PrintPageUtil;

public class MainMenuAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Kept parallel to mNames: entry i draws icons[i] beside mNames[i], so both arrays must stay
     * the same length and order as the cases in the click switch.
     */
    private final int[] icons;
    private final int[] mNames;

    /**
     * Permission flags are fixed at construction, so a change in permissions needs a new adapter.
     * mobile_Permission is checked before each entry's own flag.
     */
    private boolean mobile_Permission;
    private boolean sell_document;
    private boolean search_inventory;
    private boolean customer_management;
    private boolean commodity_management;
    private boolean operating_conditions;

    public MainMenuAdapter(Context context, boolean mobile_Permission, boolean sell_document, boolean search_inventory, boolean customer_management, boolean commodity_management, boolean operating_conditions) {
        mContext = context;
        this.mobile_Permission = mobile_Permission;
        this.sell_document = sell_document;
        this.search_inventory = search_inventory;
        this.customer_management = customer_management;
        this.commodity_management = commodity_management;
        this.operating_conditions = operating_conditions;
        mNames = new int[]{R.string.sell_document, R.string.search_inventory, R.string.customer_management, R.string.commodity_management, R.string.operating_conditions, R.string.yifa_school};

        icons = new int[]{
                R.drawable.ic_sell_documents,
                R.drawable.ic_search_stock,
                R.drawable.ic_customer_manage,
                R.drawable.ic_commodity_manage,
                R.drawable.ic_operating_conditions,
                R.drawable.ic_quick_help,
        };
    }

    @Override
    public int getCount() {
        // The entry count comes from mNames alone, so icons must have at least as many elements.
        return mNames.length;
    }

    @Override
    public Object getItem(int position) {
        // There are no item objects; callers work from the position alone.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is never reused. The lint warning
        // about this is suppressed by the annotation above.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_main_menu, parent, false);
        ImageView ivIcon = (ImageView) view.findViewById(R.id.ivIcon);
        TextView tvName = (TextView) view.findViewById(R.id.tvName);
        ivIcon.setImageResource(icons[position]);
        tvName.setText(mNames[position]);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // intent stays null only for a position outside 0 to 5, and then nothing starts.
                // Every case ends in either return or break, so no case falls through.
                Intent intent = null;
                switch (position) {
                    case 0:
                        // DataSaver is read at tap time, so a change in account or administrator
                        // status applies without rebuilding the adapter. If either check is true,
                        // the permission flags are skipped. Otherwise mobile_Permission is tested
                        // first, so when it is false the phone-permission dialog appears even if
                        // sell_document is true.
                        if (!DataSaver.getCurrentAccount() && !DataSaver.getAdministrator()) {
                            if (!mobile_Permission) {
                                PrintPageUtil.pcPrintDialog(mContext, mContext.getString(R.string.do_not_have_phone_permission));
                                return;
                            } else if (!sell_document) {
                                PrintPageUtil.pcPrintDialog(mContext, mContext.getString(R.string.do_not_have_sell_permission));
                                return;
                            } else {
                                intent = new Intent(mContext, ChooseCustomerActivity.class);
                                // Entries 0 and 2 open the same activity and differ only in the
                                // type extra, 0 or 2.
                                intent.putExtra("type", 0);
                                break;
                            }
                        } else {
                            intent = new Intent(mContext, ChooseCustomerActivity.class);
                            intent.putExtra("type", 0);
                            break;
                        }
                    case 1:
                        if (!DataSaver.getCurrentAccount() && !DataSaver.getAdministrator()) {
                            if (!mobile_Permission) {
                                PrintPageUtil.pcPrintDialog(mContext, mContext.getString(R.string.do_not_have_phone_permission));
                                return;
                            } else if (!search_inventory) {
                                PrintPageUtil.pcPrintDialog(mContext, mContext.getString(R.string.do_not_have_search_permission));
                                return;
                            } else {
                                intent = new Intent(mContext, InventoryQueryActivity.class);
                                break;
                            }
                        } else {
                            intent = new Intent(mContext, InventoryQueryActivity.class);
                            break;
                        }
                    case 2:
                        if (!DataSaver.getCurrentAccount() && !DataSaver.getAdministrator()) {
                            if (!mobile_Permission) {
                                PrintPageUtil.pcPrintDialog(mContext, mContext.getString(R.string.do_not_have_phone_permission));
                                return;
                            } else if (!customer_management) {
                                PrintPageUtil.pcPrintDialog(mContext, mContext.getString(R.string.do_not_have_customer_m_permission));
                                return;
                            } else {
                                intent = new Intent(mContext, ChooseCustomerActivity.class);
                                intent.putExtra("type", 2);
                                break;
                            }
                        } else {
                            intent = new Intent(mContext, ChooseCustomerActivity.class);
                            intent.putExtra("type", 2);
                            break;
                        }
                    case 3:
                        if (!DataSaver.getCurrentAccount() && !DataSaver.getAdministrator()) {
                            if (!mobile_Permission) {
                                PrintPageUtil.pcPrintDialog(mContext, mContext.getString(R.string.do_not_have_phone_permission));
                                return;
                            } else if (!commodity_management) {
                                PrintPageUtil.pcPrintDialog(mContext, mContext.getString(R.string.do_not_have_product_m_permission));
                                return;
                            } else {
                                intent = new Intent(mContext, CommodityManagementActivity.class);
                                break;
                            }
                        } else {
                            intent = new Intent(mContext, CommodityManagementActivity.class);
                            break;
                        }
                    case 4:
                        if (!DataSaver.getCurrentAccount() && !DataSaver.getAdministrator()) {
                            if (!mobile_Permission) {
                                PrintPageUtil.pcPrintDialog(mContext, mContext.getString(R.string.do_not_have_phone_permission));
                                return;
                            } else if (!operating_conditions) {
                                PrintPageUtil.pcPrintDialog(mContext, mContext.getString(R.string.do_not_have_condition_permission));
                                return;
                            } else {
                                intent = new Intent(mContext, BusinessConditionActivity.class);
                                break;
                            }
                        } else {
                            intent = new Intent(mContext, BusinessConditionActivity.class);
                            break;
                        }
                    case 5:
                        // Entry 5 skips every permission check and always opens its activity.
                        intent = new Intent(mContext, YifaSchoolActivity.class);
                        break;
                }

                if (intent != null) {
                    // Started from a plain Context with no request code, so no result comes back
                    // to the menu.
                    mContext.startActivity(intent);
                }
            }
        });

        return view;
    }
}
