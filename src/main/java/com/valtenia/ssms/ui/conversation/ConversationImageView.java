/*
 * A conversation view for an image attachment. initialize records the contact, the original and
 * relocated URIs and the direction, then reads the image's size and orientation. If that read
 * throws FileNotFoundException, the view switches to not-found mode. getCacheKey turns this state
 * into either a placeholder key or a full image key, and the loader renders from that key.
 * setMovedToSDCard changes one input to that key and forces a new layout and redraw.
 */
package com.valtenia.ssms.ui.conversation;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.valtenia.ssms.domain.ContactRef;
import com.valtenia.ssms.ui.cache.Cache;
import com.valtenia.ssms.utils.ImageProcessor;

import java.io.FileNotFoundException;

public class ConversationImageView extends ConversationViewWithAttachment {
    private Uri imageUri = null;
    private Uri relocatedImageUri = null;
    private boolean outbound;
    private ImageProcessor.WidthAndHeightAndOrientation widthAndHeightAndOrientation = null;
    private boolean fileNotFound = false;
    private boolean movedToSDCard = true;

    public ConversationImageView(final Context context) {
        super(context);
    }

    public ConversationImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ConversationImageView(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
    }

    public void initialize(final ContactRef contactRef, final Uri imageUri,
            final Uri relocatedImageUri, final boolean outbound) {
        this.outbound = outbound;
        super.initialize(contactRef);

        final Context context = getContext();

        try {
            // The URIs are stored before the metadata read, so they are kept even when the read
            // fails.
            this.imageUri = imageUri;
            this.relocatedImageUri = relocatedImageUri;
            widthAndHeightAndOrientation =
                    ImageProcessor.getWidthAndHeightAndOrientation(context, imageUri);
            // The flag is reset explicitly, so a view reused after a failed load can recover.
            this.fileNotFound = false;
        } catch (final FileNotFoundException e) {
            // The earlier widthAndHeightAndOrientation is left untouched, but getCacheKey ignores
            // it while this flag is set.
            this.fileNotFound = true;
        }
    }

    public void setMovedToSDCard(final boolean movedToSDCard) {
        this.movedToSDCard = movedToSDCard;
        // The flag feeds the image cache key and decides whether the loader draws the overlay, so
        // the view is laid out and redrawn again.
        requestLayout();
        invalidate();
    }

    @Override
    public Cache.CacheKey getCacheKey(final ContactRef contactRef, final int maxWidth,
            final int maxHeight, final int parentWidth, final int parentHeight) {
        // The not-found key takes only the parent size, without maxWidth or maxHeight, so the
        // placeholder bubble is sized from the parent view.
        return fileNotFound ? Cache
                .createCacheKeyForNotFoundImageAttachment(contactRef, parentWidth, parentHeight,
                        outbound) : Cache
                .createCacheKeyForImageAttachment(contactRef, imageUri, relocatedImageUri,
                        widthAndHeightAndOrientation, maxWidth, maxHeight, parentWidth, parentHeight,
                        movedToSDCard, fileNotFound, outbound);
    }

    @Override
    public boolean isOutbound() {
        return outbound;
    }
}
