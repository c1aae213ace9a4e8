/*
 * A compound view for one account-subject row: it inflates part_accsubject_item, keeps references
 * to the icon, name, title and subject views, and attaches the inflated tree to itself. When the
 * view is built from XML, the styled attributes fill those views once, during construction. After
 * that, only the subject text can be changed, through setAccSubject. Every constructor funnels
 * into initContent(Context, TypedArray), which has to run before any setter so that the view
 * fields are populated. The code-only constructor passes no attributes, so its views keep the
 * layout's defaults.
 */
package com.valnevik.yifa.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnevik.yifa.R;
import com.valnevik.yifa.util.StringUtil;

/**
 * 科目录单项
 */

public class AccSubjectItem extends RelativeLayout {

    /**
     * These are assigned once in initContent and stay null only if the layout lacks the matching
     * id, which is why setAccSubject checks before use.
     */
    private ImageView ivIcon;
    private TextView tvName;
    private TextView tvAccSubjectTitle;
    private TextView tvAccSubject;
    public AccSubjectItem(Context context) {
        super(context);
        initContent(context);
    }

    public AccSubjectItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        // This TypedArray is recycled inside initContent, not here.
        final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AccSubjectItem);
        initContent(context, ta);
    }

    public AccSubjectItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AccSubjectItem, defStyleAttr, 0);
        initContent(context, ta);
    }

    private void initContent(Context context) {
        initContent(context, null);
    }

    private void initContent(Context context, TypedArray ta) {
        // Inflating with this view as parent but attachToRoot false lets the root get
        // RelativeLayout params; addView at the end then attaches it.
        final View root = LayoutInflater.from(context).inflate(R.layout.part_accsubject_item, this, false);
        ivIcon = (ImageView) root.findViewById(R.id.ivIcon);
        tvName = (TextView) root.findViewById(R.id.tvName);
        tvAccSubjectTitle = (TextView) root.findViewById(R.id.tvAccSubjectTitle);
        tvAccSubject = (TextView) root.findViewById(R.id.tvAccSubject);

        if (ta != null) {
            // getIndexCount covers only attributes actually present, so absent ones leave the
            // layout's defaults untouched.
            for (int i = 0; i < ta.getIndexCount(); i++) {
                int idx = ta.getIndex(i);
                // indices into R.styleable.AccSubjectItem
                switch (idx) {
                    case 0:
                        // A reference such as @string/x yields an id above 0 and is set by id; a
                        // literal like "Cash" yields id 0 and falls back to the string itself.
                        int resIdContent = ta.getResourceId(idx, 0);
                        String content = ta.getString(idx);
                        // In the layout editor preview the resource-id path is skipped, and only
                        // non-empty literal text is applied.
                        if (!isInEditMode()) {
                            if (resIdContent > 0) {
                                tvAccSubject.setText(resIdContent);
                            } else {
                                tvAccSubject.setText(content);
                            }
                        }else{
                            if(!StringUtil.isEmpty(content)){
                                tvAccSubject.setText(content);
                            }
                        }
                        break;
                    case 1:
                        Drawable drawable = ta.getDrawable(idx);
                        if (drawable != null) {
                            ivIcon.setImageDrawable(drawable);
                        }
                        break;
                    case 2:
                        int resId = ta.getResourceId(idx, 0);
                        String text = ta.getString(idx);
                        if (!isInEditMode()) {
                            if (resId > 0) {
                                tvName.setText(resId);
                            } else {
                                tvName.setText(text);
                            }
                        }else{
                            if(!StringUtil.isEmpty(text)){
                                tvName.setText(text);
                            }
                        }
                        break;
                    case 3:
                        int resIdTitle = ta.getResourceId(idx, 0);
                        String title = ta.getString(idx);
                        if (!isInEditMode()) {
                            if (resIdTitle > 0) {
                                tvAccSubjectTitle.setText(resIdTitle);
                            } else {
                                tvAccSubjectTitle.setText(title);
                            }
                        }else{
                            if(!StringUtil.isEmpty(title)){
                                tvAccSubjectTitle.setText(title);
                            }
                        }
                        break;
                }
            }
            // Recycling returns the array to the system pool, so it must not be read afterwards;
            // it is skipped when no attributes were supplied.
            ta.recycle();
        }
        addView(root);
    }

    /**
     * Empty input is ignored, so this can replace the subject text but never clear it.
     */
    public void setAccSubject(String accSubject) {
        if (!StringUtil.isEmpty(accSubject)) {
            if (tvAccSubject != null) {
                tvAccSubject.setText(accSubject);
            }
        }
    }
}
