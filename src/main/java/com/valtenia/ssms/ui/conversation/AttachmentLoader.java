/*
 * Builds the bitmap for one attachment bubble and stores it in the shared cache. A cache hit
 * returns at once. Otherwise it paints the inner bubble in copy mode onto a transparent canvas of
 * the result size, then switches the paint to source-in so the map or image pixels land only
 * inside that bubble shape. An image attachment may then get a placeholder overlay, and an inbound
 * bubble gets the contact avatar. The method is static and synchronized, so only one load runs at
 * a time across all background tasks.
 */
package com.valtenia.ssms.ui.conversation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.valtenia.ssms.ui.cache.Cache;
import com.valtenia.ssms.utils.ImageProcessor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Load attachments to display in conversation view. Used by {@link LoadBitmapTask}.
 */
public class AttachmentLoader {

    /**
     * Bitmap loading function. Load attachment and return a bitmap that can be drawn into a
     * conversation view, applying all rotation etc. and the bubble border, if applicable.
     *
     * @param context the context
     */
    static final synchronized Bitmap loadAttachment(final Context context,
            final Cache.CacheKey cacheKey) {
        // Values.values must already be set. With assertions off, a null here only fails later,
        // when drawInnerBubble reads its fields.
        assert Values.values != null;
        final Values values = Values.values;

        // A hit returns the cached bitmap as is, and nothing is redrawn.
        Bitmap result = Cache.get(context, cacheKey);

        if (result != null) {
            return result;
        }

        Bitmap bitmap = null;
        Bitmap bitmapToRecycle = null;
        Canvas canvas;

        try {
            // ARGB_8888 takes four bytes per pixel, so a 300 x 200 result needs 240,000 bytes. An
            // allocation failure here lands in the OutOfMemoryError handler below.
            bitmap = Bitmap.createBitmap(cacheKey.resultWidth, cacheKey.resultHeight,
                    Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            final Paint bitmapPaint = new Paint();

            canvas.drawColor(Color.TRANSPARENT); // Transparent canvas bitmap
            // Copy mode makes the bubble replace the transparent pixels instead of blending with
            // them, so its alpha marks exactly the drawable area.
            bitmapPaint.setXfermode(Values.PDXM_SRC); // IMPORTANT! Copy mode.
            bitmapPaint.setColor((cacheKey.outbound) ? Values.SAYHEY_BLUE : Values.SAYHEY_WHITE);

            Helper.drawInnerBubble(
                    canvas, values, cacheKey.resultWidth, cacheKey.resultHeight, cacheKey.outbound,
                    bitmapPaint);

            // From here on, source pixels survive only where the bubble already has alpha, which
            // clips the attachment to the rounded bubble and its ear.
            bitmapPaint.setXfermode(Values.PDXM_SRC_IN); // Source in

            switch (cacheKey.type) {
            // The map image is stretched to the full result rectangle, and source-in trims it to
            // the bubble. An IOException returns null before anything is cached.
            case 0: { // Location attachment
                InputStream content;

                try {
                    content = (InputStream) cacheKey.locationURL.getContent();

                    try {
                        bitmapToRecycle = BitmapFactory.decodeStream(content);
                    } finally {
                        content.close();
                    }
                } catch (IOException e) {
                    if (bitmapToRecycle != null) {
                        bitmapToRecycle.recycle();
                    }

                    return null;
                }

                // decodeStream returns null for undecodable data; the bubble is then left in its
                // plain fill colour.
                if (bitmapToRecycle != null) {
                    canvas.drawBitmap(
                            bitmapToRecycle,
                            new Rect(0, 0, bitmapToRecycle.getWidth(),
                                    bitmapToRecycle.getHeight()),
                            new Rect(0, 0, cacheKey.resultWidth, cacheKey.resultHeight),
                            bitmapPaint);
                }
                break;
            }

            case 1: { // Image attachment
                // A missing file skips loading and drawing the image entirely, leaving only the
                // bubble and the placeholder below.
                if (!cacheKey.notFound) {
                    try {
                        bitmapToRecycle = ImageProcessor.loadScaleAndRotate(context,
                                cacheKey.imageUri, cacheKey.srcBitmapWidth,
                                cacheKey.srcBitmapHeight, cacheKey.scale, cacheKey.bitmapWidth,
                                cacheKey.bitmapHeight, cacheKey.rotate);
                    } catch (FileNotFoundException e) {
                        if (bitmapToRecycle != null) {
                            bitmapToRecycle.recycle();
                        }

                        return null;
                    }
                }

                if (bitmapToRecycle != null) {
                    // The image is drawn unscaled at the key's offsets. It is recycled and nulled
                    // so the variable can hold the overlay, and so the error handler cannot
                    // recycle it twice.
                    canvas.drawBitmap(bitmapToRecycle, cacheKey.xOffset, cacheKey.yOffset,
                            bitmapPaint);
                    bitmapToRecycle.recycle();
                    bitmapToRecycle = null;
                }

                // An overlay is loaded when the file is missing or not yet moved to the SD card,
                // bounded by sdcardMaxDimensionInPx on both axes. If it cannot be opened, the
                // variable stays null and nothing is drawn.
                if (cacheKey.notFound || !cacheKey.movedToSDCard) {
                    try {
                        bitmapToRecycle = ImageProcessor.process(context,
                                (cacheKey.outbound) ? Values.NOT_FOUND_OUTBOUND_URI
                                        : Values.NOT_FOUND_INBOUND_URI,
                                values.sdcardMaxDimensionInPx, values.sdcardMaxDimensionInPx);
                    } catch (FileNotFoundException e) {
                        // Placeholder image unavailable; nothing is drawn over the bubble
                    }
                }

                if (bitmapToRecycle != null) {
                    float left;
                    final float top;

                    // A found image gets the overlay in its bottom-right corner, inset by 5dp.
                    // Example: resultWidth 300, overlay 40 and _5DPinPx 10 give left = 250. A
                    // missing image centres it horizontally, and inbound bubbles shift it right by
                    // half the avatar margin plus half the avatar width.
                    if (!cacheKey.notFound) {
                        left = cacheKey.resultWidth - bitmapToRecycle.getWidth()
                                - values._5DPinPx;
                    } else {
                        if (cacheKey.outbound) {
                            left = cacheKey.resultWidth / 2 - bitmapToRecycle.getWidth() / 2;
                        } else {
                            left = (cacheKey.resultWidth / 2 - bitmapToRecycle.getWidth() / 2)
                                    + (values.avatarMarginLeftPx / 2)
                                    + (values.avatarWidthPx / 2);
                        }
                    }

                    // For a missing image, the overlay is centred in the area below the ear.
                    // Example: height 200, ear 20 and overlay 40 give 100 + 10 - 20 = 90.
                    if (cacheKey.notFound) {
                        top = (cacheKey.resultHeight / 2 + values.earHeightInPx / 2)
                                - bitmapToRecycle.getHeight() / 2;
                    } else {
                        top = cacheKey.resultHeight - bitmapToRecycle.getHeight()
                                - values._5DPinPx;
                    }

                    // A null paint uses the default source-over mode, so the overlay is drawn on
                    // top without being clipped by source-in.
                    canvas.drawBitmap(bitmapToRecycle, left, top, null);
                    bitmapToRecycle.recycle();
                }

                break;
            }

            default:
                break;
            }
        } catch (final OutOfMemoryError e) {
            if (bitmapToRecycle != null) {
                bitmapToRecycle.recycle();
            }

            if (bitmap != null) {
                bitmap.recycle();
            }

            throw e;
        }

        if (bitmap != null) {
            // Only inbound bubbles carry an avatar. It is drawn after the attachment so its own
            // compositing modes work on the finished bubble.
            if (!cacheKey.outbound) {
                Helper.drawAvatar(context, cacheKey.contactRef, canvas, values);
            }

            // The composed result is cached, so a later call for the same key returns at the cache
            // lookup above.
            Cache.put(context, cacheKey, bitmap);
        }

        return bitmap;
    }
}
