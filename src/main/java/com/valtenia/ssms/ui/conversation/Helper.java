/*
 * Static drawing helpers for conversation bubbles and avatars. The outer bubble is an ear bitmap
 * above a rounded body. The inner bubble insets that shape by the stroke width, and the attachment
 * loader uses it as the mask for source-in drawing. drawAvatar composites a contact picture into a
 * white rounded frame. Avatar bitmaps are kept in a small LRU cache shared by all callers.
 */
package com.valtenia.ssms.ui.conversation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;

import com.valtenia.ssms.domain.ContactRef;
import com.valtenia.ssms.domain.IContact;

/**
 * Common helper methods for view rendering.
 */
public class Helper {
    private static final String TAG = Helper.class.getName();

    /**
     * LruCache counts entries by default, so at most five avatars stay in memory, keyed by
     * ContactRef equality.
     */
    private static final LruCache<ContactRef, Bitmap> cache = new LruCache<ContactRef, Bitmap>(5);

    public static void drawOuterBubble(final Canvas canvas, final Values values, final int width,
            final int height, final boolean outbound) {
        final Paint bitmapPaint = new Paint();

        // This paint keeps the default source-over mode, so the outer bubble blends onto whatever
        // is already drawn.
        bitmapPaint.setColor((outbound) ? Values.SAYHEY_BLUE : Values.SAYHEY_WHITE);
        drawOuterBubble(canvas, values, width, height, outbound, bitmapPaint);
    }

    public static void drawOuterBubble(final Canvas canvas, final Values values, final int width,
            final int height, final boolean outbound, final Paint bitmapPaint) {
        // The ear sits at y = 0. An outbound ear is placed earMarginRightInPx in from the right
        // edge, an inbound one earMarginLeftInPx from the left. The body starts below the ear
        // height.
        canvas.drawBitmap((outbound) ? values.blueEarBitmap : values.whiteEarBitmap, (outbound)
                ? (width - values.earMarginRightInPx) : values.earMarginLeftInPx, 0, bitmapPaint);

        final RectF r = new RectF(0, values.earHeightInPx, width, height);

        // Draw the outer bubble
        canvas.drawRoundRect(r, 5, 5, bitmapPaint);
    }

    public static void drawInnerBubble(final Canvas canvas, final Values values,
            final int outerWidth, final int outerHeight, final boolean outbound,
            final Paint bitmapPaint) {
        // The body is inset by the stroke width on every side and begins a stroke width below the
        // ear. The corner radius is fixed at 5 pixels.
        final RectF r =
                new RectF(values.strokeWidthInPx, values.earHeightInPx + values.strokeWidthInPx,
                        (outerWidth - values.strokeWidthInPx),
                        (outerHeight - values.strokeWidthInPx));

        canvas.drawRoundRect(r, 5, 5, bitmapPaint);

        // Only the outbound ear moves by a stroke width. The inbound ear keeps the outer ear's
        // left edge.
        final float earLeft =
                (outbound) ? (outerWidth - values.earMarginRightInPx + values.strokeWidthInPx)
                        : values.earMarginLeftInPx;
        // The ear's source rectangle is scaled into a box from 2 x stroke down to the ear height
        // plus one stroke, so it overlaps the top of the inner body.
        final float earTop = 2 * values.strokeWidthInPx;

        // Draw the inner bubble's ear
        canvas.drawBitmap((outbound) ? values.blueEarBitmap : values.whiteEarBitmap,
                values.earSourceRect,
                new RectF(earLeft, earTop,
                        earLeft + values.innerEarWidthInPx + values.strokeWidthInPx,
                        values.earHeightInPx + values.strokeWidthInPx), bitmapPaint);
    }

    public static void drawAvatar(final Context context, final ContactRef contactRef,
            final Canvas canvas, final Values values) {
        // If there is no contact reference or no contact, nothing is drawn.
        final IContact iContact = ((contactRef == null) ? null : contactRef.getIContact());

        if (iContact != null) {
            Bitmap avatarBitmap = cache.get(contactRef);

            if (avatarBitmap == null) {
                // Any exception counts as a missing avatar. A failure is not cached, so the lookup
                // is tried again on the next call.
                try {
                    avatarBitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(),
                            iContact.getAvatar());
                } catch (final Exception e) {
                    // No avatar available; handled below
                }

                if (avatarBitmap == null) {
                    return;
                }

                cache.put(contactRef, avatarBitmap);
            }

            final RectF outerRect = values.avatarOuterRectF;
            final RectF innerRect = values.avatarInnerRectF;
            final Paint avatarPaint = new Paint();

            avatarPaint.setColor(Color.WHITE);
            // The avatar is drawn in three passes: an opaque white frame in copy mode, a
            // transparent inner rectangle cleared into it, then the picture in destination-atop
            // mode. That last pass shows the picture where the canvas is transparent and keeps the
            // frame where it is opaque.
            avatarPaint.setXfermode(Values.PDXM_SRC); // Src copy mode

            // White outer rect
            canvas.drawRoundRect(outerRect, 5, 5, avatarPaint);

            // Transparent Rectangle to draw picture (inner rect)
            avatarPaint.setAntiAlias(true);
            avatarPaint.setFilterBitmap(true);
            avatarPaint.setXfermode(Values.PDXM_CLEAR); // Clear mode
            // Anti-aliasing the clear softens the inner rounded corners. Those soft edges then let
            // the avatar show through partly at the corners.
            canvas.drawRoundRect(innerRect, 5, 5, avatarPaint);

            avatarPaint.setAntiAlias(false);
            avatarPaint.setFilterBitmap(false);
            avatarPaint.setXfermode(Values.PDXM_DST_ATOP); // Destination Atop
            canvas.drawBitmap(avatarBitmap, new Rect(0, 0, avatarBitmap.getWidth(),
                    avatarBitmap.getHeight()), innerRect, avatarPaint);
        }
    }
}
