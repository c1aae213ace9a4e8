/*
 * Search overlay that starts hidden: a search bar above a result ListView and a preview pane for
 * one goods item, both filled by the caller through getListView and a group of setters. The static
 * bindSearchBar and hideInputMethod are also called by CzechYuanSearchView, so changing them
 * changes both bars. search hides the keyboard only while isAutoHideInputMethod is true, then
 * forwards the raw text. The cancel button goes through cancelSearchView, which hides the keyboard
 * and the view before calling the cancel listener, whereas hide calls no listener.
 */
package com.valnevik.yifa.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valnevik.yifa.R;
import com.valnevik.yifa.net.custom.entity.GoodsListEntity;
import com.valnevik.yifa.util.AppInfoUtil;

/**
 * 覆盖在列表页上的搜索框：输入框、清空图标、搜索和取消按钮，下面是结果列表和单个商品的大图预览。
 * 初始隐藏，show() 显示。点搜索按钮或键盘的搜索/回车键时回调 OnSearchClickListener。
 */
public class SearchView extends LinearLayout {

    private EditText etSearch;
    private ImageView ivClear;
    private TextView tvCancel;
    private ListView lvResult;
    private View llPreview;
    private ImageView ivImage;
    private TextView tvName;
    private TextView tvSpec;
    private TextView tvPrice;
    private TextView tvNumber;

    private OnSearchClickListener mOnSearchClickListener;
    private OnClickListener mOnTextClearListener;
    private OnClickListener mOnCancelListener;
    /**
     * Read on every search, so a change applies from the next search on.
     */
    private boolean isAutoHideInputMethod = true;

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_search, this, true);
        etSearch = (EditText) findViewById(R.id.search_view_edit);
        ivClear = (ImageView) findViewById(R.id.search_view_clear);
        tvCancel = (TextView) findViewById(R.id.search_view_cancel);
        lvResult = (ListView) findViewById(R.id.search_view_list);
        llPreview = findViewById(R.id.search_view_preview);
        ivImage = (ImageView) findViewById(R.id.search_view_image);
        tvName = (TextView) findViewById(R.id.search_view_name);
        tvSpec = (TextView) findViewById(R.id.search_view_spec);
        tvPrice = (TextView) findViewById(R.id.search_view_price);
        tvNumber = (TextView) findViewById(R.id.search_view_number);

        // The clear lambda reads mOnTextClearListener at click time, so setting it after
        // construction works.
        bindSearchBar(etSearch, ivClear, findViewById(R.id.search_view_submit), this::search, v -> {
            if (mOnTextClearListener != null) {
                mOnTextClearListener.onClick(v);
            }
        });
        tvCancel.setOnClickListener(v -> cancelSearchView());
        setVisibility(GONE);
    }

    /**
     * SearchView 与 CzechYuanSearchView 共用的搜索栏：有文字时显示清空图标；点搜索按钮或键盘的搜索/回车键时 search；
     * 点清空图标先清空文字再 onClear
     */
    static void bindSearchBar(EditText etSearch, ImageView ivClear, View submit, Runnable search, OnClickListener onClear) {
        // afterTextChanged also fires for text set from code, so clearText and the clear icon hide
        // the icon too; its initial visibility comes from the layout.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                ivClear.setVisibility(s.length() > 0 ? VISIBLE : GONE);
            }
        });
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            // Enter can arrive as a key event instead of IME_ACTION_SEARCH; event may be null,
            // hence the null check before reading its key code.
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            if (actionId == EditorInfo.IME_ACTION_SEARCH || enter) {
                // A key press sends both a down and an up event; only the down (or a null event)
                // runs search, so one press searches once, while returning true consumes both.
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    search.run();
                }
                return true;
            }
            // Other editor actions fall back to the default handling.
            return false;
        });
        submit.setOnClickListener(v -> search.run());
        ivClear.setOnClickListener(v -> {
            // Clearing first fires the TextWatcher, so the icon is already hidden when onClear
            // runs.
            etSearch.setText("");
            onClear.onClick(v);
        });
    }

    static void hideInputMethod(EditText etSearch) {
        // getSystemService may return null; the keyboard is then simply left alone.
        InputMethodManager imm = (InputMethodManager) etSearch.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
        }
    }

    private void search() {
        // With auto-hide off, the keyboard stays open after a search.
        if (isAutoHideInputMethod) {
            hideInputMethod(etSearch);
        }
        if (mOnSearchClickListener != null) {
            mOnSearchClickListener.onSearch(etSearch.getText().toString());
        }
    }

    public void show() {
        setVisibility(VISIBLE);
        etSearch.requestFocus();
    }

    public void hide() {
        // Unlike cancelSearchView, this calls no listener.
        hideInputMethod(etSearch);
        setVisibility(GONE);
    }

    public boolean isShowing() {
        // Only VISIBLE counts; INVISIBLE and GONE both report false.
        return getVisibility() == VISIBLE;
    }

    /**
     * 隐藏取消按钮，用于常驻的扫码输入框
     */
    public void hideCancelView() {
        tvCancel.setVisibility(GONE);
    }

    /**
     * 搜索后是否自动收起软键盘，默认收起
     */
    public void setIsAutoHideInputMethod(boolean autoHide) {
        isAutoHideInputMethod = autoHide;
    }

    public void clearText() {
        // The watcher hides the clear icon, but the clear listener is not called.
        etSearch.setText("");
    }

    /**
     * 与点取消按钮相同：隐藏，再回调 setOnCancelListener 设置的监听
     */
    public void cancelSearchView() {
        hide();
        if (mOnCancelListener != null) {
            // Passes the cancel button as the source view even when this is called from code.
            mOnCancelListener.onClick(tvCancel);
        }
    }

    public void setHint(String hint) {
        etSearch.setHint(hint);
    }

    public EditText getEditText() {
        return etSearch;
    }

    public ListView getListView() {
        return lvResult;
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
     * 点取消时，先隐藏再回调
     */
    public void setOnCancelListener(OnClickListener listener) {
        mOnCancelListener = listener;
    }

    /**
     * 单个商品的大图预览区域
     */
    public View getGoodsPreview() {
        return llPreview;
    }

    public void setGoodsPreviewClickListener(OnClickListener listener) {
        llPreview.setOnClickListener(listener);
    }

    /**
     * 预览区显示商品的第一张图片，没有图片时显示默认图
     */
    public void setImage(GoodsListEntity.ValueEntity goods) {
        // Falls back to the default image when goods, its picture list, or the list is empty; only
        // the first picture's Path is used.
        if (goods != null && goods.ProductPictureList != null && goods.ProductPictureList.size() > 0) {
            // The URL comes from AppInfoUtil.genPicUrl on the stored path; Glide shows the
            // placeholder until the image arrives.
            Glide.with(getContext())
                    .load(AppInfoUtil.genPicUrl(goods.ProductPictureList.get(0).Path))
                    .placeholder(R.drawable.default_image)
                    .into(ivImage);
        } else {
            ivImage.setImageResource(R.drawable.default_image);
        }
    }

    public void setName(String name) {
        tvName.setText(name);
    }

    public void setSpec(String spec) {
        tvSpec.setText(spec);
    }

    public void setPrice(String price) {
        tvPrice.setText(price);
    }

    /**
     * Returns the view itself, not its text.
     */
    public TextView getPrice() {
        return tvPrice;
    }

    public void setNumber(String number) {
        tvNumber.setText(number);
    }

    /**
     * 搜索回调，keyword 为输入框当前文字（未去空格）
     */
    public interface OnSearchClickListener {
        void onSearch(String keyword);
    }
}
