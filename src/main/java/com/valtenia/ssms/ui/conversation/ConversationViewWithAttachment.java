/*
 * A custom view whose size and drawing follow from a cache key. initialize clears the key, and
 * onMeasure rebuilds it from the measure spec and the shared Values and lays out the text. onDraw
 * paints the bubble, then either the cached bitmap or starts a load, then the text. Subclasses
 * supply the key and the direction. Nothing is measured or drawn before initialize has run and
 * Values.values is set.
 */
package com.valtenia.ssms.ui.conversation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.valtenia.ssms.domain.ContactRef;
import com.valtenia.ssms.ui.cache.Cache;

/**
 * Message bubble with an attachment and its text below. The attachment is drawn from the bitmap
 * cached for the view's cache key; while it is missing, {@link LoadBitmapTask} renders it and the
 * view draws again. Values.values must be set before the first measure.
 */
public abstract class ConversationViewWithAttachment extends View {
    /**
     * Computed on measure. LoadBitmapTask compares it by reference to tell whether its result is
     * still wanted.
     */
    Cache.CacheKey cacheKey = null;

    private ContactRef contactRef = null;
    private CharSequence text = null;
    /**
     * Built on each measure from the text and the current width; onDraw uses it, so new text shows
     * only after a measure.
     */
    private StaticLayout textLayout = null;
    /**
     * The key a load was last started for, so each key is loaded at most once.
     */
    private Cache.CacheKey requestedKey = null;
    /**
     * False until initialize runs; onMeasure reports a size of 0 by 0 until then.
     */
    private boolean initialized = false;

    public ConversationViewWithAttachment(final Context context) {
        super(context);
    }

    public ConversationViewWithAttachment(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ConversationViewWithAttachment(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * contactRef is the inbound author whose avatar goes into the bubble, or null for outbound.
     * Subclasses set their attachment after calling this; the key is built on the next measure.
     */
    public void initialize(final ContactRef contactRef) {
        this.contactRef = contactRef;
        // Clearing the key makes onDraw skip drawing until the next measure builds a key for the
        // new content.
        this.cacheKey = null;
        this.initialized = true;
        requestLayout();
        invalidate();
    }

    public void setText(final CharSequence text) {
        this.text = text;
        // Text changes the height, so a new measure is needed, not just a redraw.
        requestLayout();
        invalidate();
    }

    /**
     * maxWidth and maxHeight bound the attachment; parentWidth and parentHeight are the smallest
     * bubble it is padded up to.
     */
    public abstract Cache.CacheKey getCacheKey(ContactRef contactRef, int maxWidth, int maxHeight,
            int parentWidth, int parentHeight);

    public abstract boolean isOutbound();

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final Values values = Values.values;

        if (!initialized || (values == null)) {
            // A zero size keeps the view invisible until it can compute its key.
            setMeasuredDimension(0, 0);
            return;
        }

        // An unspecified spec carries no usable bound, so the display width is used instead.
        final int maxWidth = (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
                ? getResources().getDisplayMetrics().widthPixels
                : MeasureSpec.getSize(widthMeasureSpec);
        final Cache.CacheKey key = getCacheKey(contactRef, maxWidth, values.maxHeightInPx,
                values.minWidthInPx, values.minHeightInPx);

        // An equal key is kept, so a load already under way for it stays wanted.
        if (!key.equals(cacheKey)) {
            cacheKey = key;
        }

        // The view is exactly as wide as the key's result, and the text wraps to that width.
        final int width = cacheKey.resultWidth;
        int height = cacheKey.resultHeight;

        textLayout = null;
        if (!TextUtils.isEmpty(text)) {
            // Example: width 300 and padding 12 give a text width of 276; max(1, …) keeps the
            // width positive when the padding is wider than the attachment.
            final int textWidth = Math.max(1, (int) (width - 2 * values.paddingAroundTextInPx));
            textLayout = new StaticLayout(text, isOutbound() ? values.outboundTextPaint
                    : values.inboundTextPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0,
                    false);
            // Example: a result height of 200, text 60 high and padding 12 give 200 + 60 + 24 =
            // 284.
            height += textLayout.getHeight() + (int) (2 * values.paddingAroundTextInPx);
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        final Values values = Values.values;
        final Cache.CacheKey key = cacheKey;

        // Before the first full measure there is no key, so nothing is drawn.
        if ((key == null) || (values == null)) {
            return;
        }

        // The outer bubble spans the whole view and holds the text below the attachment.
        Helper.drawOuterBubble(canvas, values, getWidth(), getHeight(), isOutbound());

        final Bitmap bitmap = Cache.get(getContext(), key);

        if (bitmap != null) {
            // The bitmap is drawn at the top left over the outer bubble, with the text laid out
            // below it.
            canvas.drawBitmap(bitmap, 0, 0, null);
        } else if (requestedKey != key) {
            requestedKey = key;
            Cache.loadBitmapAsynchronously(getContext(), this, key);
        }

        if (textLayout != null) {
            canvas.save();
            // Example: a result height of 200 and padding 12 put the text's top left at (12, 212),
            // matching the height added in onMeasure.
            canvas.translate(values.paddingAroundTextInPx,
                    key.resultHeight + values.paddingAroundTextInPx);
            textLayout.draw(canvas);
            canvas.restore();
        }
    }
}
