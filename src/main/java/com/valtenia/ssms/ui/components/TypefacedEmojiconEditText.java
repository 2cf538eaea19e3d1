/*
 * An EmojiconEditText that applies a font from the app's assets, named by the same typeface2
 * attribute TypefacedEditText reads, so emoji input fields can share that font.
 */
package com.valtenia.ssms.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.valtenia.ssms.R;
import com.rockerhieu.emojicon.EmojiconEditText;

public class TypefacedEmojiconEditText extends EmojiconEditText {
    private static final String TAG = TypefacedEmojiconEditText.class.getName();

    public TypefacedEmojiconEditText(Context context) {
        super(context);

        initialize(context, null);
    }

    public TypefacedEmojiconEditText(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet);

        initialize(context, attributeSet);
    }

    public TypefacedEmojiconEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        initialize(context, attributeSet);
    }

    public void initialize(Context context, AttributeSet attributeSet) {
        // Skipped in layout-editor previews and for instances built in code without attributes;
        // both keep the default typeface.
        if (!isInEditMode() && attributeSet != null) {
            TypedArray tf = context.obtainStyledAttributes(attributeSet, R.styleable.TypefacedEditText);
            String font = tf.getString(R.styleable.TypefacedEditText_typeface2);
            tf.recycle();

            // A missing attribute gives null, and the typeface is left alone.
            if (font != null) {
                Typeface tv = Typeface.createFromAsset(context.getAssets(), font);
                this.setTypeface(tv);
            }
        }
    }
}
