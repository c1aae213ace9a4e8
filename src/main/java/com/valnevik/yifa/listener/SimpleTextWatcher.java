/*
 * Declared abstract, so it must be subclassed even when only one callback is used, and any
 * callback left unoverridden ignores the edit.
 */
package com.valnevik.yifa.listener;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * 描述:TextWatcher的空实现，使用时只重写需要的方法
 */
public abstract class SimpleTextWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
