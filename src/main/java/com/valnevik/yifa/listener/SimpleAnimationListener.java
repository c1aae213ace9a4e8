/*
 * Gives all three animation callbacks empty bodies. The class is abstract, so it is always used as
 * a subclass.
 */
package com.valnevik.yifa.listener;

import android.view.animation.Animation;

/**
 * 描述:Animation.AnimationListener的空实现，使用时只重写需要的方法
 */
public abstract class SimpleAnimationListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
