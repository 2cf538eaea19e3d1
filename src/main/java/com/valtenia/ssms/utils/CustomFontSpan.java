/*
 * Turns text with <b>...</b> markers into a styled CharSequence, with plain parts in the regular
 * asset font and marked parts in the bold one, each as its own span. format walks the markers,
 * strips them and appends each piece through append, which attaches a CustomFontSpan. The span
 * then applies its typeface to the paint at measure and draw time.
 */
package com.valtenia.ssms.utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class CustomFontSpan extends MetricAffectingSpan {
    
    private static final String TAG = CustomFontSpan.class.getName();
    
    private static final int BOLD_PLACEHOLDER_START_LENGTH = "<b>".length();
    private static final int BOLD_PLACEHOLDER_END_LENGTH = "</b>".length();

    public enum SupportedTypeface {

        BOLD("KyrialsansproBold.otf"),
        NORMAL("KyrialsansproReg.otf");

        private String font;

        private SupportedTypeface(String font) {
            this.font = font;
        }

        public Typeface typeface(Context ctx) {
            // Loads the font file from the app assets on every call, so each measure and draw pass
            // creates a new Typeface.
            return Typeface.createFromAsset(ctx.getAssets(), font);
        }

    }

    public static CharSequence format(Context ctx, String text) {
        SpannableStringBuilder f = new SpannableStringBuilder();
        int nextCopyStart = 0;
        // For "a<b>bc</b>d" the result is "abcd", with "a" and "d" regular and "bc" bold.
        int posBStart = text.indexOf("<b>");
        while (posBStart != -1) {
            append(ctx, f, text, nextCopyStart, posBStart, SupportedTypeface.NORMAL);
            int posBEnd = text.indexOf("</b>", posBStart);
            if (posBEnd == -1) {
                // An opening marker with no later closing marker makes the whole call fail.
                throw new RuntimeException("</b> expected");
            }
            else {
                append(ctx, f, text, posBStart + BOLD_PLACEHOLDER_START_LENGTH, posBEnd, SupportedTypeface.BOLD);
            }
            nextCopyStart = posBEnd + BOLD_PLACEHOLDER_END_LENGTH;
            posBStart = text.indexOf("<b>", posBEnd + BOLD_PLACEHOLDER_END_LENGTH);
        }

        append(ctx, f, text, nextCopyStart, text.length(), SupportedTypeface.NORMAL);
        return f;
    }

    private static void append(Context ctx, SpannableStringBuilder f, String text, int begin, int end, SupportedTypeface typeface) {
        int len = end - begin;
        // Empty pieces, such as the text before a marker at index 0, add no span.
        if (len > 0) {
            int insertionPoint = f.length();
            f.append(text, begin, end);
            CustomFontSpan fontSpan = new CustomFontSpan(ctx, typeface);
            f.setSpan(fontSpan, insertionPoint, insertionPoint + len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private Context mContext;
    private SupportedTypeface typeface;

    public CustomFontSpan(Context ctx, SupportedTypeface typeface) {
        mContext = ctx;
        this.typeface = typeface;
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        p.setTypeface(typeface.typeface(mContext));
        // Subpixel positioning is added to the existing paint flags rather than replacing them.
        p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setTypeface(typeface.typeface(mContext));
        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

}
