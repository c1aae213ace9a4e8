/*
 * Builds a title bar from the view_title layout and gives setters that pass through to its five
 * child views. The constructor inflates the layout into this view, looks up the left icon, title,
 * two right icons and right text, and then applies any XML attributes that were given. Click
 * listeners are attached through bind, which also sets each view's visibility from whether a
 * listener is present, so the listener setters also show and hide views. The visibility setters
 * for the right icon and right text write the same property that bind writes, so whichever call
 * runs last wins.
 */
package com.valnevik.yifa.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnevik.yifa.R;

/**
 * 页面标题栏：左侧返回图标、居中标题，右侧依次为第二图标、文字和图标。
 * 左右的图标和文字在设置点击监听之前都不显示，设置非空监听后显示，设置 null 后隐藏。
 * 布局中可用 app:tvTitle 写标题、app:tvRightText 写右侧文字（不写时为“保存”），
 * app:tvLeftIcon / app:tvRightIcon / app:tvRightLeftIcon 换图标（不写时为“返回”“新增”“筛选”），代码再设置时以代码为准。
 */
public class TitleView extends RelativeLayout {

    /**
     * Assigned once in the constructor from the inflated layout, and every later method
     * dereferences them, so the layout must contain all five ids.
     */
    private ImageView ivLeft;
    private TextView tvTitle;
    private ImageView ivRightLeft;
    private TextView tvRight;
    private ImageView ivRight;

    /**
     * Code-created instance: the attributes are null, so no XML values are applied and the
     * layout's own text and images stay.
     */
    public TitleView(Context context) {
        this(context, null);
    }

    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot true adds the layout's views as children of this RelativeLayout, which lets
        // the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.view_title, this, true);
        ivLeft = (ImageView) findViewById(R.id.title_view_left);
        tvTitle = (TextView) findViewById(R.id.title_view_title);
        ivRightLeft = (ImageView) findViewById(R.id.title_view_right_left);
        tvRight = (TextView) findViewById(R.id.title_view_right_text);
        ivRight = (ImageView) findViewById(R.id.title_view_right);

        // All five values are read before recycle, because the TypedArray must not be used after
        // it is recycled.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitleView);
        CharSequence title = a.getText(R.styleable.TitleView_tvTitle);
        CharSequence rightText = a.getText(R.styleable.TitleView_tvRightText);
        Drawable leftIcon = a.getDrawable(R.styleable.TitleView_tvLeftIcon);
        Drawable rightIcon = a.getDrawable(R.styleable.TitleView_tvRightIcon);
        Drawable rightLeftIcon = a.getDrawable(R.styleable.TitleView_tvRightLeftIcon);
        a.recycle();
        // Each value is applied only when present, so an attribute that is left out keeps whatever
        // the inflated layout already shows.
        if (title != null) {
            tvTitle.setText(title);
        }
        if (rightText != null) {
            tvRight.setText(rightText);
        }
        if (leftIcon != null) {
            ivLeft.setImageDrawable(leftIcon);
        }
        if (rightIcon != null) {
            ivRight.setImageDrawable(rightIcon);
        }
        if (rightLeftIcon != null) {
            ivRightLeft.setImageDrawable(rightLeftIcon);
        }
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    public void setTitle(int resId) {
        tvTitle.setText(resId);
    }

    /**
     * 左侧返回图标的点击事件
     */
    public void setLeftIconClickListener(OnClickListener listener) {
        bind(ivLeft, listener);
    }

    /**
     * 最右侧图标的点击事件
     */
    public void setRightIconClickListener(OnClickListener listener) {
        bind(ivRight, listener);
    }

    /**
     * 右侧图标左边第二个图标的点击事件
     */
    public void setRightLeftIconClickListener(OnClickListener listener) {
        bind(ivRightLeft, listener);
    }

    /**
     * 右侧文字的点击事件
     */
    public void setRightTextClickListener(OnClickListener listener) {
        bind(tvRight, listener);
    }

    /**
     * Overrides the visibility that bind set. A later setRightIconClickListener call sets it again
     * from its listener.
     */
    public void setRightImageVisibility(int visibility) {
        ivRight.setVisibility(visibility);
    }

    public void setRightTextVisibility(int visibility) {
        tvRight.setVisibility(visibility);
    }

    /**
     * 更换最右侧图标
     */
    public void setImageRight(int drawableResId) {
        ivRight.setImageResource(drawableResId);
    }

    /**
     * 最右侧图标，弹出菜单时作锚点
     */
    public ImageView getImageViewContent() {
        return ivRight;
    }

    public void setTvRightEnabled(boolean enabled) {
        tvRight.setEnabled(enabled);
    }

    /**
     * @param colorResId 颜色资源 id，如 R.color.text_desc
     */
    public void setTvRightTextColor(int colorResId) {
        // ContextCompat.getColor turns the resource id into a color value, so callers pass an
        // R.color id and not a color int.
        tvRight.setTextColor(ContextCompat.getColor(getContext(), colorResId));
    }

    /**
     * Null hides the view with GONE, so it also gives up its space in the bar. Any non-null
     * listener shows it.
     */
    private static void bind(View view, OnClickListener listener) {
        view.setOnClickListener(listener);
        view.setVisibility(listener == null ? GONE : VISIBLE);
    }
}
