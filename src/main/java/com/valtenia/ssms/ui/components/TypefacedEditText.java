/*
 * An EditText that loads the font named by its XML typeface2 attribute from the app's assets.
 */
package com.valtenia.ssms.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.valtenia.ssms.R;

public class TypefacedEditText extends EditText {
    private static final String TAG = TypefacedEditText.class.getName();

    public TypefacedEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Layout-editor previews skip the custom font and show the default typeface.
        if (!isInEditMode()) {
            TypedArray tf = context.obtainStyledAttributes(attributeSet, R.styleable.TypefacedEditText);
            String font = tf.getString(R.styleable.TypefacedEditText_typeface2);
            tf.recycle();

            // A missing attribute leaves the typeface unchanged.
            if (font != null) {
                Typeface tv = Typeface.createFromAsset(context.getAssets(), font);
                this.setTypeface(tv);
            }
        }
    }
}
