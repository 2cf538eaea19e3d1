/*
 * Shows a preview of one pending message attachment, either an image thumbnail or a location map,
 * with a loading wheel and a remove button. update() stores the attachment and switches which
 * preview view is visible. setupAttachLayout() then waits for that view's next layout or pre-draw
 * pass, and only then does setupAttachment() ask SSMSImageProvider to fill it.
 * showLocationLoading() can show the map placeholder and wheel before any location attachment is
 * set. Pressing remove clears the panel through update(null) and then tells the registered
 * OnRemoveAttachListener.
 */
package com.valtenia.ssms.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valtenia.ssms.R;
import com.valtenia.ssms.backend.SSMSImageProvider;
import com.valtenia.ssms.domain.ImageAttachment;
import com.valtenia.ssms.domain.LocationAttachment;
import com.valtenia.ssms.domain.MessageAttachment;
import com.valtenia.ssms.utils.VersionUtils;

public class AttachPreviewPanel extends LinearLayout {
    public static final String TAG = AttachPreviewPanel.class.getName();

    /**
     * Null while nothing is attached. Any non-null value that is not an ImageAttachment is later
     * cast to LocationAttachment.
     */
    private MessageAttachment attachment = null;

    private OnRemoveAttachListener onRemoveListener = null;

    public AttachPreviewPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(getContext()).inflate(R.layout.attach_preview_panel, this, true);

        setupRemoveAttachButton();
    }

    public void setOnRemoveListener(OnRemoveAttachListener onRemoveListener) {
        this.onRemoveListener = onRemoveListener;
    }

    public MessageAttachment getAttachment() {
        return attachment;
    }

    /**
     * Shows the map placeholder with the wheel and remove button while a location is being
     * fetched. If a LocationAttachment is already set, only the section is made visible, so its
     * loaded map is not replaced.
     */
    public void showLocationLoading() {
        findViewById(R.id.attach_preview).setVisibility(VISIBLE);

        if (!(attachment != null && attachment instanceof LocationAttachment)) {
            setWheelVisibility(VISIBLE);
            setCloseVisibility(VISIBLE);

            findViewById(R.id.preview_img).setVisibility(GONE);
            findViewById(R.id.preview_map).setVisibility(VISIBLE);
        }
    }

    public void toogleAttachmentLoadingWheel(boolean on) {
        View wheel = findViewById(R.id.wheel);
        ImageView close = (ImageView)findViewById(R.id.remove_img);

        if (on) {
            close.setVisibility(GONE);
            wheel.setVisibility(VISIBLE);
        } else {
            close.setVisibility(VISIBLE);
            wheel.setVisibility(GONE);
        }

        // While the wheel spins, the remove button can't be clicked; update(null) turns clicking
        // back on.
        close.setClickable(!on);
    }

    public void update(MessageAttachment attachment) {
        this.attachment = attachment;

        View previewSection = findViewById(R.id.attach_preview);
        ImageView previewImage = (ImageView)findViewById(R.id.preview_img);
        ImageView previewMap = (ImageView)findViewById(R.id.preview_map);

        if (attachment != null) {
            previewSection.setVisibility(VISIBLE);

            if (attachment instanceof ImageAttachment) {
                previewMap.setVisibility(GONE);

                setupAttachLayout(previewImage);
            } else {
                previewImage.setVisibility(GONE);

                setupAttachLayout(previewMap);
            }
        } else {
            // Re-enables the remove button in case toogleAttachmentLoadingWheel(true) left it
            // unclickable, so the next attachment can be removed.
            findViewById(R.id.remove_img).setClickable(true);
            previewSection.setVisibility(GONE);
        }
    }

    /**
     * Loads the preview only once the view has been laid out. API 11 and above use a one-shot
     * layout-change listener, and older versions use a one-shot pre-draw listener. Each listener
     * removes itself so later layouts don't reload the preview.
     */
    private void setupAttachLayout(final ImageView view) {
        if (VersionUtils.atLeast(11)) {
            view.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    setupAttachment((ImageView) v);

                    v.removeOnLayoutChangeListener(this);
                }
            });

            view.setVisibility(View.VISIBLE);
            // Asks for a layout pass so the listener just added gets called.
            view.requestLayout();
        } else {
            view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    setupAttachment(view);
                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                    // Returning true lets the current draw go ahead.
                    return true;
                }
            });

            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An image gets its thumbnail bitmap straight away. A location gets its map through a
     * callback, and the wheel stays shown until onPreviewLoaded hides it.
     */
    private void setupAttachment(ImageView view) {
        if (attachment instanceof ImageAttachment) {
            Uri imageUri = ((ImageAttachment) attachment).getUri();

            Bitmap previewBitmap = SSMSImageProvider.getPreviewThumb(getContext(), view, imageUri);
            view.setImageBitmap(previewBitmap);
        } else {
            Location location = ((LocationAttachment) attachment).asLocation();

            setWheelVisibility(VISIBLE);

            SSMSImageProvider.showLocationPreview(getContext(), view, location, 14, new SSMSImageProvider.OnLocationPreviewLoaded() {
                @Override
                public void onPreviewLoaded() {
                    setWheelVisibility(GONE);
                }
            });
        }
    }

    private void setupRemoveAttachButton() {
        View removeButton = findViewById(R.id.remove_img);
        removeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing first hides the section and nulls the attachment, so the listener sees
                // getAttachment() return null.
                update(null);
                if (onRemoveListener != null) {
                    onRemoveListener.onAttachRemoved();
                }
            }
        });
    }

    private void setCloseVisibility(int visible) {
        findViewById(R.id.remove_img).setVisibility(visible);
    }

    private void setWheelVisibility(int visible) {
        findViewById(R.id.wheel).setVisibility(visible);
    }

    public interface OnRemoveAttachListener {
        public void onAttachRemoved();
    }
}
