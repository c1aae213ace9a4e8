/*
 * For each listed field, reads the value by reflection; when it is a View whose context unwraps to
 * an activity that is finishing, sets the field to null. A failure on one field is swallowed and
 * the loop goes on to the next, so missing fields on some system versions do no harm.
 */
package com.valnevik.yifa.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;

/**
 * 描述:输入法相关。InputMethodManager 会一直持有最后获得焦点的View，界面关闭后泄漏其Activity；
 * fixFocusedViewLeak 在界面销毁时清掉指向已结束Activity的这些引用。
 */
public class InputUtil {

    /**
     * Hidden field names looked up with getDeclaredField; a name absent on a given system version
     * throws and is skipped.
     */
    private static final String[] VIEW_FIELDS = {"mCurRootView", "mServedView", "mNextServedView"};

    public static void fixFocusedViewLeak(Application application) {
        InputMethodManager imm = (InputMethodManager) application.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        for (String name : VIEW_FIELDS) {
            try {
                Field field = InputMethodManager.class.getDeclaredField(name);
                field.setAccessible(true);
                Object value = field.get(imm);
                if (value instanceof View) {
                    Activity activity = findActivity(((View) value).getContext());
                    // Only views of finishing activities are cleared; views of live activities or
                    // of non-activity contexts are left in place.
                    if (activity != null && activity.isFinishing()) {
                        field.set(imm, null);
                    }
                }
            } catch (Exception e) {
                // 该系统版本没有这个字段或不允许访问，忽略
            }
        }
    }

    private static Activity findActivity(Context context) {
        // Unwraps the context chain until an Activity is found; reaching a base context that is
        // not a wrapper gives null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
