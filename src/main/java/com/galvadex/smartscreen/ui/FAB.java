/*
 * Button that turns visible or gone, optionally playing a slide-in-from-top or slide-out-to-top
 * animation.
 */
package com.galvadex.smartscreen.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.galvadex.smartscreen.R;

/**
 * Floating sync button that slides in from the top and out again.
 */
public class FAB extends Button {

    public FAB(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show(boolean animate) {
        setVisibility(View.VISIBLE);
        if (animate) {
            startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.abc_slide_in_top));
        }
    }

    public void hide(boolean animate) {
        if (animate) {
            startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.abc_slide_out_top));
        }
        // Visibility changes to GONE straight away, whether or not an animation was started.
        setVisibility(View.GONE);
    }

    public boolean isVisible() {
        // Checks only this view's own flag, not whether a parent hides it.
        return getVisibility() == View.VISIBLE;
    }
}
