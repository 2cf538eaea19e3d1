/*
 * Animates a view's layout height linearly from one value to another and starts itself on
 * construction. A growing view is made visible at once; a shrinking or unchanged view is set to
 * GONE when the animation ends.
 */
package com.valtenia.ssms.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class LeftMenuAnimation extends Animation {

    View view;

    int heightDiff;
    int fromHeight;
    int toHeight;

    public LeftMenuAnimation(View view, int fromHeight, int toHeight, int duration, long delay) {

        this.view = view;
        this.fromHeight = fromHeight;
        this.toHeight = toHeight;

        this.heightDiff = this.toHeight - this.fromHeight;

        setDuration(duration);
        setStartOffset(delay);

        if(heightDiff > 0) {
            view.setVisibility(View.VISIBLE);
        }

        view.setAnimation(this);
        view.invalidate();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Example: from 0 to 500 at interpolated time 0.5 gives 250; requestLayout applies the new
        // height on each frame.
        int height = (int) (fromHeight + heightDiff * interpolatedTime);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.requestLayout();

        // A heightDiff of 0 also ends with the view hidden.
        if(interpolatedTime >= 1 && heightDiff <= 0) {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

    @Override
    public boolean willChangeTransformationMatrix() {
        return true;
    }
}
