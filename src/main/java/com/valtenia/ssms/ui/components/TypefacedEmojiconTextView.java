/*
 * An EmojiconTextView that reads the same typeface attribute as TypefacedTextView to load a font
 * from the app's assets.
 */
package com.valtenia.ssms.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.valtenia.ssms.R;
import com.rockerhieu.emojicon.EmojiconTextView;

public class TypefacedEmojiconTextView extends EmojiconTextView {
    public TypefacedEmojiconTextView(Context context) {
        super(context);

        initialize(context, null);
    }

    public TypefacedEmojiconTextView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet);

        initialize(context, attributeSet);
    }

    public TypefacedEmojiconTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        initialize(context, attributeSet);
    }

    private void initialize(Context context, AttributeSet attributeSet) {
        // Edit-mode previews and code-built views without attributes keep the default typeface.
        if (!isInEditMode() && attributeSet != null) {
            TypedArray tf = context.obtainStyledAttributes(attributeSet, R.styleable.TypefacedTextView);
            String font = tf.getString(R.styleable.TypefacedTextView_typeface);
            // Recycled straight away, since only the font path string is kept.
            tf.recycle();

            // Null when the attribute isn't set in XML.
            if (font != null) {
                Typeface tv = Typeface.createFromAsset(context.getAssets(), font);
                this.setTypeface(tv);
            }
        }
    }
}
