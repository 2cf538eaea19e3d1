/*
 * A background task that renders one attachment bitmap through AttachmentLoader. It holds the
 * context and view only weakly, so a pending task does not keep either alive. Before loading, it
 * checks for cancellation, a lost context, or a view that is gone or has a different key.
 * Afterwards it only invalidates the view; the bitmap is never handed over, and the loader has
 * already cached it.
 */
package com.valtenia.ssms.ui.conversation;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;

import com.valtenia.ssms.ui.cache.Cache;

import java.lang.ref.WeakReference;

/**
 * Background task that loads a bitmap into a {@link ConversationViewWithAttachment}
 */
public class LoadBitmapTask extends AsyncTask<Void, Void, Bitmap> {
    private final WeakReference<Context> contextReference;
    private final WeakReference<ConversationViewWithAttachment> viewReference;
    private final Cache.CacheKey cacheKey;

    public LoadBitmapTask(final Context context, final ConversationViewWithAttachment view,
            final Cache.CacheKey cacheKey) {
        contextReference = new WeakReference<Context>(context);
        viewReference = new WeakReference<ConversationViewWithAttachment>(view);
        this.cacheKey = cacheKey;
    }

    @Override
    public Bitmap doInBackground(final Void... parameters) {
        if (isCancelled()) {
            return null;
        }

        final Context context = contextReference.get();

        if (context == null) {
            cancel(true);
            return null;
        }

        // Skip loading if the view is gone or now shows another attachment
        final ConversationViewWithAttachment view = viewReference.get();

        // Keys are compared by reference, so a new key object counts as a different attachment
        // even when its contents are equal.
        if ((view == null) || (view.getVisibility() == View.GONE)
                || (view.cacheKey != cacheKey)) {
            cancel(true);
            return null;
        }

        // An OutOfMemoryError raised by the loader is not caught here.
        return AttachmentLoader.loadAttachment(context, cacheKey);
    }

    @Override
    public void onPostExecute(final Bitmap bitmap) {
        // Call invalidate() on the view if we loaded one successfully
        if (viewReference != null) {
            final View view = viewReference.get();

            // A null result, from a failure or a lost view, triggers no redraw. A cancelled task
            // does not reach this method, because AsyncTask calls onCancelled instead.
            if ((view != null) && (bitmap != null)) {
                view.invalidate();
            }
        }
    }
}
