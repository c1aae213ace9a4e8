/*
 * Home tab that inflates the main layout and, in init(), fills the menu grid with an adapter built
 * from six boolean permission flags read from preferences; a flag never saved reads as false.
 */
package com.valnevik.yifa.ui.fragment;

import android.widget.GridView;

import com.valnevik.yifa.R;
import com.valnevik.yifa.ui.adapter.MainMenuAdapter;
import com.valnevik.yifa.util.PreferencesUtil;

/**
 * 首页标签：六个快捷入口，权限在登录时写入偏好设置
 */
public class TabMainFragment extends BaseFragment {

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_main;
    }

    @Override
    public void init() {
        // Looked up through the activity rather than the fragment view; this works because init()
        // runs only after the fragment view is attached.
        GridView gvMenu = (GridView) getActivity().findViewById(R.id.gvMenu);
        gvMenu.setAdapter(new MainMenuAdapter(mContext,
                PreferencesUtil.getBoolean("mobile_permission"),
                PreferencesUtil.getBoolean("billing_permission"),
                PreferencesUtil.getBoolean("inventoryquery_permission"),
                PreferencesUtil.getBoolean("customermanagement_permission"),
                PreferencesUtil.getBoolean("productmanagement_permission"),
                PreferencesUtil.getBoolean("operatingconditions_permission")));
    }
}
