/*
 * Supplies images for message previews: a static map of a location, a scaled thumbnail for an
 * image URI, and a processed copy of an image for sending. The map preview runs in an AsyncTask.
 * The background step sizes the request from the target view, downloads the map and decodes it
 * into a Drawable. The UI-thread step sets that Drawable on the view and then calls the optional
 * callback. Thumbnails and send copies are handed to ImageProcessor, with size limits taken from
 * the view or fixed in the code.
 */
package com.valtenia.ssms.backend;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.valtenia.ssms.R;
import com.valtenia.ssms.utils.ImageProcessor;
import com.valtenia.ssms.utils.Log;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class SSMSImageProvider {
    /**
     * Called on the UI thread when a preview attempt ends, whether or not an image was set.
     */
    public static interface OnLocationPreviewLoaded {
        void onPreviewLoaded();
    }

    private static final String TAG = SSMSImageProvider.class.getName();

    /**
     * Resource URI of the image shown in place of a thumbnail whose source cannot be opened.
     * getPreviewThumb falls back to it.
     */
    private static final Uri NOT_FOUND_INBOUND_URI = Uri.parse("android.resource://de.simyo.app.sayhey/"+ R.drawable.icon_sd_card);
    private static final Uri NOT_FOUND_OUTBOUND_URI =  Uri.parse("android.resource://de.simyo.app.sayhey/"+R.drawable.icon_sd_card_grey);

    public static void showLocationPreview(final Context ctx, final ImageView view,final Location location, final int zoom, final OnLocationPreviewLoaded callback) {
        new AsyncTask<Void,Void,Drawable>() {
            @Override public Drawable doInBackground(Void... params) {
                final double lat = location.getLatitude();
                final double lng = location.getLongitude();
                Drawable d = null;

                // the static maps service limits the image size to 640x640
                float width = view.getWidth();
                float height = view.getHeight();
                // Both sides are scaled by the same factor, so the aspect ratio is kept and the
                // larger side becomes 640. For example, a 1280x720 view gives scale min(0.5, 0.89)
                // = 0.5, which requests 640x360.
                if(width > 640 || height > 640) {
                    float scale = Math.min(640/width, 640/height);
                    width *= scale;
                    height *= scale;
                }

                // Any failure to build the URL, connect or read leaves d null, so onPostExecute
                // leaves the view's current image in place.
                try {
                    URL url = buildGmapUrl(lat, lng, zoom, (int) width, (int) height);
                    InputStream inputStream = (InputStream) url.getContent();
                    try {
                        d = Drawable.createFromStream(new BufferedInputStream(inputStream), null);
                    } finally {
                        // Closing in finally releases the stream even when decoding throws.
                        inputStream.close();
                    }
                } catch (MalformedURLException e) {
                } catch (IOException e) {
                }
                return d;
            }
            @Override public void onPostExecute(Drawable d) {
                if (d != null)
                    view.setImageDrawable(d);
                if(callback != null)
                    callback.onPreviewLoaded();
            }

            private URL buildGmapUrl(double lat, double lng, int zoom, int width, int height) throws MalformedURLException {
                String url = "https://maps.googleapis.com/maps/api/staticmap?key=YOUR_API_KEY&center=%f,%f&zoom=%d&size=%dx%d&markers=%f,%f&sensor=true";
                // Locale.ENGLISH keeps '.' as the decimal separator in the coordinates; a locale
                // that uses a comma would corrupt the center and markers parameters. The position
                // fills both, once as the map center and once as the marker.
                url = String.format(Locale.ENGLISH, url, lat, lng, zoom, width, height, lat, lng);
                Log.d(TAG, "gmap url: " + url);
                return new URL(url);
            }
        }.execute();
    }

    public static Bitmap getPreviewThumb(Context ctx, ImageView v, Uri imageUri) {
        try {
            int maxWidth = v.getWidth();
            int maxHeight = v.getHeight();
            return ImageProcessor.process(ctx, imageUri, maxWidth, maxHeight);
        } catch (FileNotFoundException e) {
            // Retries once with the placeholder image. If the placeholder cannot be opened either,
            // the URI check ends the recursion and null is returned.
            return imageUri.equals(NOT_FOUND_INBOUND_URI) ? null : getPreviewThumb(ctx, v, NOT_FOUND_INBOUND_URI);
        }
    }

    public static void prepareForSend(Context ctx, Uri src, String path) throws IOException {
        // The fixed size arguments are passed straight to ImageProcessor.store. I/O failures
        // propagate to the caller.
        ImageProcessor.store(ctx, src, path, 1920, 1920, 800, 800);
    }
}
