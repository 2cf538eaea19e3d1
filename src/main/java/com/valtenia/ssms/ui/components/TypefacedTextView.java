/*
 * A TextView that sets its font from an asset path given in its XML typeface attribute.
 */
package com.valtenia.ssms.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.valtenia.ssms.R;

public class TypefacedTextView extends TextView {
    private static final String TAG = TypefacedTextView.class.getName();

    public TypefacedTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Layout-editor previews skip the asset lookup and render with the default typeface.
        if (!isInEditMode()) {
            TypedArray tf = context.obtainStyledAttributes(attributeSet, R.styleable.TypefacedTextView);
            String font = tf.getString(R.styleable.TypefacedTextView_typeface);
            tf.recycle();

            // Without the attribute, the text view keeps its default typeface.
            if (font != null) {
                Typeface tv = Typeface.createFromAsset(context.getAssets(), font);
                this.setTypeface(tv);
            }
        }
    }
}
