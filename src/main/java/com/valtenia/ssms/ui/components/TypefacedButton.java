/*
 * A Button that takes a font file path from its XML typeface attribute and loads that font from
 * the app's assets.
 */
package com.valtenia.ssms.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.valtenia.ssms.R;

public class TypefacedButton extends Button {
    public TypefacedButton(Context context) {
        super(context);

        initialize(context, null);
    }

    public TypefacedButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        initialize(context, attributeSet);
    }

    public TypefacedButton(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet);

        initialize(context, attributeSet);
    }

    private void initialize(Context context, AttributeSet attributeSet) {
        // Buttons created in code get no attribute set and keep their default typeface.
        if (attributeSet != null) {
            TypedArray tf = context.obtainStyledAttributes(attributeSet, R.styleable.TypefacedTextView);
            String font = tf.getString(R.styleable.TypefacedButton_typeface);
            // The TypedArray is recycled as soon as the string is read, since nothing else is
            // needed from it.
            tf.recycle();

            // If the attribute is absent, the default typeface stays.
            if (font != null) {
                Typeface tv = Typeface.createFromAsset(context.getAssets(), font);
                this.setTypeface(tv);
            }
        }
    }
}
