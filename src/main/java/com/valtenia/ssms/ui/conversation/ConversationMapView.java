/*
 * A conversation view for a location attachment. initialize converts the attachment to a Location
 * and stores it with the direction. The cache key uses maxWidth and a fixed 100dp height, and
 * ignores the parent size and maxHeight. The loader then fetches the map image from the key and
 * stretches it over that whole area.
 */
package com.valtenia.ssms.ui.conversation;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;

import com.valtenia.ssms.domain.ContactRef;
import com.valtenia.ssms.domain.LocationAttachment;
import com.valtenia.ssms.ui.cache.Cache;
import com.valtenia.ssms.utils.UIUtils;

/**
 * Conversation map (location attachment) view. Renders a map attachment on the Conversation screen.
 */
public class ConversationMapView extends ConversationViewWithAttachment {
    private Location location = null;
    private boolean outbound;

    public ConversationMapView(final Context context) {
        super(context);
    }

    public ConversationMapView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ConversationMapView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public void initialize(final ContactRef contactRef, final LocationAttachment attachment,
            final boolean outbound) {
        super.initialize(contactRef);
        // The attachment must be non-null, since asLocation is called on it directly.
        this.location = attachment.asLocation();
        this.outbound = outbound;
    }

    @Override
    public Cache.CacheKey getCacheKey(final ContactRef contactRef, final int maxWidth,
            final int maxHeight, final int parentWidth, final int parentHeight) {
        // 100dp is converted to pixels for the current display, so the map's pixel height varies
        // between screens while its physical height stays the same.
        return Cache.createCacheKeyForLocationAttachment(contactRef, location, maxWidth, UIUtils
                .dipsToPixels(getContext(), 100.0F), outbound);
    }

    @Override
    public boolean isOutbound() {
        return outbound;
    }
}
