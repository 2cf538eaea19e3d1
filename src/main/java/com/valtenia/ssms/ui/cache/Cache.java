/*
 * Process-wide bitmap cache for conversation attachments, plus factories for the keys that
 * describe how each attachment bitmap is sized. The static LruCache is created lazily by
 * ensureCache on the first get or put. Its byte budget is 30 percent of the memory class, and each
 * entry is weighed by its bitmap's byte size. The createCacheKey methods build image and location
 * keys, working out scale, bitmap size and result size, and for locations a static map URL.
 * loadBitmapAsynchronously hands a key to LoadBitmapTask. CacheKey equality compares the sizing
 * fields and then type-specific fields, so keys describing the same rendering hit the same entry.
 */
package com.valtenia.ssms.ui.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.support.v4.util.LruCache;

import com.valtenia.ssms.domain.ContactRef;
import com.valtenia.ssms.ui.conversation.ConversationViewWithAttachment;
import com.valtenia.ssms.ui.conversation.LoadBitmapTask;
import com.valtenia.ssms.ui.conversation.Values;
import com.valtenia.ssms.utils.ImageProcessor;
import com.valtenia.ssms.utils.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class Cache {

	/**
	 * Null until ensureCache runs; evictAll only empties it and never resets it to null.
	 */
	private static LruCache<ICacheKey, Bitmap> cache = null;

	public static Bitmap get(Context ctx, ICacheKey key) {
		ensureCache(ctx);
		return cache.get(key);
	}

	public static void put(Context ctx, ICacheKey key, Bitmap value) {
		ensureCache(ctx);
		cache.put(key, value);
	}

	public static void evictAll() {
		// Read into a local so the null check and evictAll use the same reference; before any get
		// or put there is nothing to evict.
		LruCache<ICacheKey, Bitmap> localCache = cache;
		if (localCache != null) {
			localCache.evictAll();
		}
	}

	/**
	 * Synchronized so concurrent first calls create only one cache; get and put always call this
	 * before touching the field.
	 */
	public static synchronized void ensureCache(Context ctx) {
		if (cache == null) {
			// The budget is in bytes, matching sizeOf: a memory class of 64 gives (int)(64 * 1024
			// * 1024 * 0.3) = 20132659.
			int cacheSize30Percent = (int) ((Utils.getMemoryClass(ctx) * 1024 * 1024) * 0.3);
			cache = new LruCache<ICacheKey, Bitmap>(cacheSize30Percent) {
				@Override
				protected int sizeOf(ICacheKey key, Bitmap value) {
					int size = 0;
					// Uses the byte count the running API level offers. The oldest branch
					// estimates 4 bytes per pixel, so 100 x 50 gives 20000.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						try {
							size = value.getAllocationByteCount();
						} catch (NullPointerException e) {

						}
					} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
						size = value.getByteCount();
					} else {
						size = value.getWidth() * value.getHeight() * 4; // supposing 32 bits
					}
					return size;
				}
			};
		}
	}

	public static CacheKey createCacheKeyForNotFoundImageAttachment(
			ContactRef cr, final int minWidthInPx, final int minHeightInPx,
			final boolean outbound) {
		// Not-found placeholder key: only type, direction and the minimum size as result size are
		// set, and the other sizes stay -1. By equals, all not-found keys with the same size and
		// direction therefore share one entry.
		CacheKey ret = new CacheKey();
		ret.type = 1;
		ret.notFound = true;
		ret.resultWidth = minWidthInPx;
		ret.resultHeight = minHeightInPx;
		ret.outbound = outbound;

		return ret;
	}

	public static CacheKey createCacheKeyForImageAttachment(ContactRef cr,
	                                                        Uri srcUri, Uri relSrcUri,
	                                                        ImageProcessor.WidthAndHeightAndOrientation dimSrcUri,
	                                                        final int maxWidthInpx,
	                                                        final int maxHeightInpx,
	                                                        final int minWidthInPx,
	                                                        final int minHeightInPx,
	                                                        boolean movedToSDCard,
	                                                        boolean notFound,
	                                                        boolean outbound) {

		assert Values.values != null;

		CacheKey ret = new CacheKey();

		ret.type = 1;
		ret.contactRef = cr;
		ret.srcBitmapWidth = dimSrcUri.width;
		ret.srcBitmapHeight = dimSrcUri.height;
		ret.imageUri = srcUri;
		ret.relocatedImageUri = relSrcUri;
		ret.outbound = outbound;
		ret.movedToSDCard = movedToSDCard;
		ret.rotate = dimSrcUri.orientation;

		// Scale is the smaller of the two fit ratios against the rotated source size, so the image
		// fits both bounds. Bounds of 400 x 300 on a rotated 800 x 400 source give 0.5 and 0.75,
		// so scale is 0.5 and the bitmap is 400 x 200.
		float scaleX = (float) maxWidthInpx / dimSrcUri.rotatedWidth;
		float scaleY = (float) maxHeightInpx / dimSrcUri.rotatedHeight;
		ret.scale = Math.min(scaleX, scaleY);
		if (ret.scale < 1.0f) {
			ret.bitmapWidth = (int) Math.floor(ret.scale * dimSrcUri.rotatedWidth);
			ret.bitmapHeight = (int) Math.floor(ret.scale * dimSrcUri.rotatedHeight);
		} else {
			// Images already inside the bounds are never enlarged: scale is pinned to 1 and the
			// rotated size is kept.
			ret.scale = 1.0f;
			ret.bitmapWidth = dimSrcUri.rotatedWidth;
			ret.bitmapHeight = dimSrcUri.rotatedHeight;
		}

		// A narrow bitmap is padded out to the minimum width. Normally half the gap becomes
		// xOffset, while a not-found image takes the whole gap as its offset.
		if (ret.bitmapWidth < minWidthInPx) {
			if (notFound) {
				ret.xOffset = minWidthInPx - ret.bitmapWidth;
				ret.resultWidth = minWidthInPx;
			} else {
				ret.xOffset = (minWidthInPx - ret.bitmapWidth) / 2;
				ret.resultWidth = minWidthInPx;
			}
		} else {
			ret.resultWidth = ret.bitmapWidth;
		}

		// Height padding always uses half the gap: a bitmap height of 200 with a minimum of 250
		// gives yOffset 25 and resultHeight 250.
		if (ret.bitmapHeight < minHeightInPx) {
			ret.yOffset = (minHeightInPx - ret.bitmapHeight) / 2;
			ret.resultHeight = minHeightInPx;
		} else {
			ret.resultHeight = ret.bitmapHeight;
		}

		return ret;
	}

	public static CacheKey createCacheKeyForLocationAttachment(ContactRef cr, final Location loc,
	                                                           final int maxSizeInPx,
	                                                           final int heightPx,
	                                                           boolean outbound) {

		CacheKey ret = new CacheKey();

		ret.type = 0;
		ret.outbound = outbound;

		// The requested map image width is capped at 640 px
		ret.scale = (float) maxSizeInPx / 640.0f;
		ret.resultWidth = maxSizeInPx;
		ret.resultHeight = heightPx;
		ret.contactRef = cr;

		// Wider requests fetch a 640-wide image and shrink the height by the same factor. For
		// example, maxSizeInPx 960 and heightPx 300 give scale 1.5 and a 640 x 200 request. At or
		// below 640, the requested size is used as is.
		if (ret.scale > 1.0f) {
			ret.bitmapWidth = 640;
			ret.bitmapHeight = (int) (heightPx / ret.scale);
		} else {
			ret.bitmapWidth = maxSizeInPx;
			ret.bitmapHeight = heightPx;
		}

		// The source size equals the requested map size, since the map image is fetched at exactly
		// that size.
		ret.srcBitmapWidth = ret.bitmapWidth;
		ret.srcBitmapHeight = ret.bitmapHeight;

		double loc_lat = loc.getLatitude();
		double loc_lng = loc.getLongitude();

		try {
			final String locationUrlFmt = "https://maps.googleapis.com/maps/api/staticmap?key=YOUR_API_KEY&center=%f,%f&zoom=%d&size=%dx%d&markers=%f,%f&sensor=true";

			// Locale.ENGLISH keeps a dot as the decimal separator in the %f coordinates. The
			// marker sits on the same point as the centre, at zoom level 15.
			ret.locationURL = new URL(String.format(Locale.ENGLISH, locationUrlFmt,
					loc_lat, loc_lng,
					15,
					ret.bitmapWidth,
					ret.bitmapHeight,
					loc_lat, loc_lng));
		} catch (MalformedURLException e) {
			// Could / should not get here.
		}

		return ret;
	}

	public static void loadBitmapAsynchronously(Context ctx, ConversationViewWithAttachment view,
	                                            Cache.CacheKey ck) {
		LoadBitmapTask job = new LoadBitmapTask(ctx, view, ck);
		job.execute();
	}

	/**
	 * Marker type for cache keys; the LruCache is keyed on it, and CacheKey is the implementation
	 * shown here.
	 */
	public interface ICacheKey {

	}

	/**
	 * -1 marks a field the factories did not set. The factories build location keys as type 0 and
	 * image keys as type 1, and equals branches on those values.
	 */
	public static class CacheKey implements ICacheKey {

		public int type = -1;
		public boolean outbound = false;
		public int srcBitmapWidth = -1;
		public int srcBitmapHeight = -1;
		public int bitmapWidth = -1;
		public int bitmapHeight = -1;
		public int resultWidth = -1;
		public int resultHeight = -1;
		public float scale = -1f;
		public boolean withText = false;

		public ContactRef contactRef = null;

		// Location specific
		public URL locationURL = null;

		// Image specific

		public Uri imageUri = null;
		public Uri relocatedImageUri = null;
		public int rotate = -1;
		public boolean movedToSDCard = false;
		public boolean notFound = false;
		public int xOffset = 0;
		public int yOffset = 0;

		@Override
		public boolean equals(Object o) {
			boolean ret = false;
			if ((o != null) && (o instanceof CacheKey)) {
				CacheKey other = (CacheKey) o;
				// Sizes, scale and flags must match first. Then type 0 compares location URLs,
				// while type 1 treats two not-found keys as equal and otherwise compares relocated
				// URI, rotation, SD-card flag and offsets. imageUri and contactRef never take
				// part, and a null URL or relocated URI on either side makes the keys unequal.
				if ((type == other.type)
						&& (outbound == other.outbound)
						&& (bitmapWidth == other.bitmapWidth)
						&& (bitmapHeight == other.bitmapHeight)
						&& (srcBitmapWidth == other.srcBitmapWidth)
						&& (srcBitmapHeight == other.srcBitmapHeight)
						&& (resultWidth == other.resultWidth)
						&& (resultHeight == other.resultHeight)
						&& (scale == other.scale)
						&& (withText == other.withText)) {
					switch (type) {
						case 0:
							if ((locationURL != null) && (other.locationURL != null)) {
								ret = locationURL.equals(other.locationURL);
							}
							break;
						case 1:
							if (notFound && other.notFound) {
								ret = true;
							} else if (!notFound && !other.notFound) {
								if ((relocatedImageUri != null)
										&& (other.relocatedImageUri != null)) {
									ret = !((!relocatedImageUri
											.equals(other.relocatedImageUri))
											|| (rotate != other.rotate)
											|| (movedToSDCard != other.movedToSDCard)
											|| (xOffset != other.xOffset)
											|| (yOffset != other.yOffset));

								}
							}
					}
				}
			}
			return ret;
		}

		@Override
		public int hashCode() {
			// A constant hash stays consistent with equals whatever fields equals compares, so
			// every key lands in the same bucket and lookups rest on equals.
			return 0;
		}

		@Override
		public CacheKey clone() {
			// Field-by-field copy: contactRef, locationURL and both URIs are shared references,
			// not new objects.
			CacheKey ret = new CacheKey();
			ret.type = type;
			ret.outbound = outbound;
			ret.srcBitmapWidth = srcBitmapWidth;
			ret.srcBitmapHeight = srcBitmapHeight;
			ret.bitmapWidth = bitmapWidth;
			ret.bitmapHeight = bitmapHeight;
			ret.resultWidth = resultWidth;
			ret.resultHeight = resultHeight;
			ret.scale = scale;
			ret.withText = withText;
			ret.contactRef = contactRef;

			ret.locationURL = locationURL;

			ret.imageUri = imageUri;
			ret.relocatedImageUri = relocatedImageUri;
			ret.rotate = rotate;
			ret.movedToSDCard = movedToSDCard;
			ret.notFound = notFound;
			ret.xOffset = xOffset;
			ret.yOffset = yOffset;

			return ret;
		}

		@Override
		public String toString() {
			return "type: " + type + ", \n" +
					"outbound: " + outbound + ", \n" +
					"srcBitmapWidth: " + srcBitmapWidth + ", \n" +
					"srcBitmapHeight: " + srcBitmapHeight + ", \n" +
					"bitmapWidth: " + bitmapWidth + ", \n" +
					"bitmapHeight: " + bitmapHeight + ", \n" +
					"resultWidth: " + resultWidth + ", \n" +
					"resultHeight: " + resultHeight + ", \n" +
					"scale: " + scale + ", \n" +
					"withText: " + withText + ", \n" +
					"locationURL: " + locationURL + ", \n" +
					"imageUri: " + imageUri + ", \n" +
					"relocatedImageUri: " + relocatedImageUri + ", \n" +
					"rotate: " + rotate + ", \n" +
					"movedToSDCard: " + movedToSDCard + ", \n" +
					"xOffset: " + xOffset + ", \n" +
					"yOffset: " + yOffset;
		}
	}
}
