/*
 * Base for tab fragments: onAttach stores the host activity and context, onCreateView inflates the
 * subclass layout, and onActivityCreated calls init() once the host activity exists, so subclasses
 * can look up views there.
 */
package com.valnevik.yifa.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 首页各标签页的基类：子类给出布局，视图挂到界面后再调用init()
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Set in onAttach; null until the fragment is attached.
     */
    protected Activity mActivity;
    protected Context mContext;

    public abstract int getLayoutResId();

    public abstract void init();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = getActivity();
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the returned view to the fragment manager, which adds it
        // itself.
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after the view exists, so init() can find its views.
        init();
    }
}
