/*
 * Search bar above a RecyclerView that starts hidden. Its wiring comes from
 * SearchView.bindSearchBar: typing toggles the clear icon, the submit button or the keyboard
 * search/enter key calls search, and the clear icon empties the field before the clear listener
 * runs. search always hides the keyboard and then passes on the raw text, while cancel hides the
 * keyboard and the view without a callback. The caller sets up the RecyclerView through
 * getRecyclerView.
 */
package com.valnevik.yifa.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnevik.yifa.R;

/**
 * 搜索框加 RecyclerView 结果列表：输入框、清空图标、搜索和取消按钮。
 * 初始隐藏，show() 显示。点搜索按钮或键盘的搜索/回车键时回调 OnSearchClickListener。
 */
public class CzechYuanSearchView extends LinearLayout {

    private EditText etSearch;
    private ImageView ivClear;
    private TextView tvCancel;
    private RecyclerView recyclerView;

    private OnSearchClickListener mOnSearchClickListener;
    private OnClickListener mOnTextClearListener;

    public CzechYuanSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_czech_yuan_search, this, true);
        etSearch = (EditText) findViewById(R.id.czech_search_edit);
        ivClear = (ImageView) findViewById(R.id.czech_search_clear);
        tvCancel = (TextView) findViewById(R.id.czech_search_cancel);
        recyclerView = (RecyclerView) findViewById(R.id.czech_search_recycler);

        // this::search is adapted to the Runnable parameter; the clear lambda reads the listener
        // at click time, so it may be set later.
        SearchView.bindSearchBar(etSearch, ivClear, findViewById(R.id.czech_search_submit), this::search, v -> {
            if (mOnTextClearListener != null) {
                mOnTextClearListener.onClick(v);
            }
        });
        tvCancel.setOnClickListener(v -> {
            SearchView.hideInputMethod(etSearch);
            // Cancel has no listener hook here and leaves the typed text in place.
            setVisibility(GONE);
        });
        // Stays hidden until show() or another visibility change.
        setVisibility(GONE);
    }

    private void search() {
        SearchView.hideInputMethod(etSearch);
        if (mOnSearchClickListener != null) {
            mOnSearchClickListener.onSearch(etSearch.getText().toString());
        }
    }

    public void show() {
        setVisibility(VISIBLE);
        // Only focus is moved; the code makes no explicit request to show the soft keyboard.
        etSearch.requestFocus();
    }

    /**
     * 隐藏取消按钮，用于常驻的扫码输入框
     */
    public void hideCancelView() {
        tvCancel.setVisibility(GONE);
    }

    public void clearText() {
        // setText fires the TextWatcher, so the clear icon hides as well, but the clear listener
        // is not called.
        etSearch.setText("");
    }

    public EditText getEditText() {
        return etSearch;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setOnSearchClickListener(OnSearchClickListener listener) {
        mOnSearchClickListener = listener;
    }

    /**
     * 点清空图标时，先清空文字再回调
     */
    public void setOnTextClearListener(OnClickListener listener) {
        mOnTextClearListener = listener;
    }

    /**
     * 搜索回调，keyword 为输入框当前文字（未去空格）
     */
    public interface OnSearchClickListener {
        void onSearch(String keyword);
    }
}
