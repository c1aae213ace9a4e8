/*
 * Supplies the home pager's fragments from a caller-given list and builds custom tab views. Each
 * tab view pairs the caller's icon at a position with the fixed title at the same position. The
 * fragment list, the icon array and TAB_NAMES are all read by the same position, so callers must
 * keep them in the same order.
 */
package com.valnevik.yifa.ui.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnevik.yifa.R;

import java.util.List;

/**
 * 首页五个标签页的适配器；getTabView给TabLayout每个标签提供图标和名称
 */
public class MyFragmentPagerAdapter extends FragmentPagerAdapter {

    /**
     * Holds the five tab titles in tab order. getTabView indexes this array directly, so a
     * position of five or more throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] TAB_NAMES = new int[]{
            R.string.tab_main, R.string.tab_sell, R.string.tab_inventory, R.string.tab_statistics, R.string.tab_base
    };

    private final List<Fragment> mFragmentList;
    private final int[] mIcons;
    private final Context mContext;

    public MyFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragmentList, int[] icons, Context context) {
        super(fm);
        mFragmentList = fragmentList;
        mIcons = icons;
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    public View getTabView(int position) {
        // A new view is inflated on every call, and nothing is cached, so each tab should request
        // its view only once.
        View view = View.inflate(mContext, R.layout.part_tab_indicator_view, null);
        ((ImageView) view.findViewById(R.id.image)).setImageResource(mIcons[position]);
        ((TextView) view.findViewById(R.id.tvName)).setText(TAB_NAMES[position]);
        return view;
    }
}
