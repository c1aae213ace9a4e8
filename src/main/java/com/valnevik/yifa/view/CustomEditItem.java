/*
 * Builds a form row by inflating a layout with a name label and an input field into this
 * LinearLayout, then fills the label from the ceiName styled attribute. Callers reach the field
 * through getEditText and switch input on or off with setEditable. Once a row click listener is
 * set and the field is disabled, onInterceptTouchEvent sends every touch to the row itself so that
 * listener fires. The package-private constructor and getNameView let a subclass supply its own
 * layout and style the label.
 */
package com.valnevik.yifa.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnevik.yifa.R;

/**
 * 表单输入项：左侧名称，右侧输入框。
 * 输入框不可用时（setEditable(false) 或 getEditText().setEnabled(false)），点在整行任意处都交给
 * setOnItemClickListener 设置的监听，常用于弹出选择框。
 * 名称可在布局中用 app:ceiName 写（子类 CustomEditItemUnderline 同样），代码再设置时以代码为准。
 */
public class CustomEditItem extends LinearLayout {

    private TextView tvName;
    private EditText etContent;
    /**
     * Kept apart from the View's own click listener so onInterceptTouchEvent can check whether a
     * row handler exists.
     */
    private OnClickListener mItemClickListener;

    public CustomEditItem(Context context) {
        this(context, null);
    }

    public CustomEditItem(Context context, AttributeSet attrs) {
        this(context, attrs, R.layout.view_custom_edit_item);
    }

    /**
     * 子类换用自己的内部布局，布局中须有 edit_item_name 和 edit_item_edit。
     */
    CustomEditItem(Context context, AttributeSet attrs, int layoutResId) {
        super(context, attrs);
        // attachToRoot is true, so the children become children of this view and the findViewById
        // calls below can find them; a layout without either id leaves a null field.
        LayoutInflater.from(context).inflate(layoutResId, this, true);
        tvName = (TextView) findViewById(R.id.edit_item_name);
        etContent = (EditText) findViewById(R.id.edit_item_edit);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomEditItem);
        // getText returns null when the attribute is absent, which leaves the label empty.
        tvName.setText(a.getText(R.styleable.CustomEditItem_ceiName));
        a.recycle();
    }

    public EditText getEditText() {
        return etContent;
    }

    TextView getNameView() {
        return tvName;
    }

    public void setItemName(String name) {
        tvName.setText(name);
    }

    public void setItemName(int resId) {
        tvName.setText(resId);
    }

    /**
     * 输入框是否可输入
     */
    public void setEditable(boolean editable) {
        // All three flags are set together so the enabled and focus states match;
        // onInterceptTouchEvent reads only isEnabled.
        etContent.setEnabled(editable);
        etContent.setFocusable(editable);
        etContent.setFocusableInTouchMode(editable);
    }

    public void setOnEditTextActionListener(TextView.OnEditorActionListener listener) {
        etContent.setOnEditorActionListener(listener);
    }

    /**
     * 整行的点击事件
     */
    public void setOnItemClickListener(OnClickListener listener) {
        mItemClickListener = listener;
        // Also registered as the View's own listener, which runs when an intercepted touch ends in
        // this row's onTouchEvent.
        setOnClickListener(listener);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // 输入框不可用时它会吞掉触摸，这里截下来让整行响应点击
        if (mItemClickListener != null && !etContent.isEnabled()) {
            // Returning true takes the rest of the gesture from the children, so the release lands
            // on this row and triggers its click listener.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
