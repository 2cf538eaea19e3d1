/*
 * Builds and starts short height animations that open or close a list row together with its
 * phone-number text view. The heights run between zero and a fixed 50dp value, computed once per
 * instance from the display density. expand and collapse differ only in the direction of the range
 * they pass to createAnimation.
 */
package com.valtenia.ssms.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.TextView;

public class AnimationUtils {
    
    public int _50dp;

    public AnimationUtils(Context ctx) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        // Converts 50 density-independent pixels to device pixels, truncated to an int; on a
        // screen with density 2.0 this gives 100.
        _50dp = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, metrics);
    }
    
    public void expand(View row, TextView phoneNumber) {
        Animation a = createAnimation(row, phoneNumber, 0, _50dp);
        row.startAnimation(a);
    }
    
    public void collapse(View row, TextView phoneNumber) {
        Animation a = createAnimation(row, phoneNumber, _50dp, 0);
        row.startAnimation(a);
    }
    
    private Animation createAnimation(final View row, final TextView phoneNumber,
                                      final int from, final int to) {

        Animation a = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The direction comes from the range: expand passes 0 to _50dp and so takes the
                // else branch, while collapse passes _50dp to 0.
                boolean collapse = from > to;
                if (collapse ) {
                    int heightDiff = to - from;
                    // Interpolates linearly from the start height; with from 100 and to 0, at
                    // interpolatedTime 0.5 the height is 100 + (-100 * 0.5) = 50.
                    row.getLayoutParams().height = (int)(from + (heightDiff * interpolatedTime));
                    phoneNumber.getLayoutParams().height = (int)(from + (heightDiff * interpolatedTime));
                } else {
                    // Expanding does not interpolate: both views get the full target height on the
                    // first frame.
                    row.getLayoutParams().height = to;
                    phoneNumber.getLayoutParams().height = to;
                }
                // New layout params have no visible effect until a layout pass is requested.
                row.requestLayout();
                phoneNumber.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }

            @Override
            public boolean willChangeTransformationMatrix() {
                return true;
            }
        };

        a.setInterpolator(new DecelerateInterpolator());
        a.setDuration(200);
        a.setStartOffset(0);
        return a;
    }
    
}
