/*
 * Draws the contact icon at the top-right corner over a two-colour backdrop that keeps redrawing
 * while animation is on. Each second a white/black boundary rises from the icon's bottom edge to
 * its top, and the colours above and below it swap every other second. shouldAnimate(false) leaves
 * a plain white backdrop.
 */
package com.valtenia.ssms.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.valtenia.ssms.R;

public class ContactSyncIcon extends View {
    private Bitmap contactIcon = null;
    private int iconWidth = 0;
    private int iconHeight = 0;
    /**
     * Start time of the animation; onDraw measures elapsed milliseconds from it.
     */
    private long createdAt = 0;
    private Paint paint = new Paint();
    private boolean shouldAnimate = true;

    public ContactSyncIcon(Context context) {
        super(context);
        initialize();
    }

    public ContactSyncIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    public ContactSyncIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public void initialize() {
        contactIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_contacts);

        iconWidth = contactIcon.getWidth();
        iconHeight = contactIcon.getHeight();

        createdAt = System.currentTimeMillis();
    }

    @Override
    public void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        if (shouldAnimate) {
            long currentMillis = System.currentTimeMillis();

            // Fraction of the icon's height given to the top band, falling from 1 toward 0 within
            // each second: 1250 ms elapsed gives 1 - 250/1000 = 0.75.
            float cut = 1.0f - (float)((currentMillis - createdAt) % 1000) / 1000.0f;

            // Even seconds put white on top. At 1250 ms, 1250/1000 = 1 is odd, so the top 75% is
            // black and the bottom 25% white.
            boolean drawState = (currentMillis - createdAt) / 1000 % 2 == 0;

            drawColorRect(canvas, drawState ? Color.WHITE : Color.BLACK, width - iconWidth, 0, width, iconHeight * cut);
            drawColorRect(canvas, drawState ? Color.BLACK : Color.WHITE, width - iconWidth, iconHeight * cut, width, iconHeight);
        } else {
            drawColorRect(canvas, Color.WHITE, width - iconWidth, 0, width, iconHeight);
        }

        canvas.drawBitmap(contactIcon, width - iconWidth, 0, paint);

        if (shouldAnimate) {
            // Requesting another draw at once keeps the animation running frame after frame until
            // shouldAnimate(false).
            invalidate();
        }
    }

    public void shouldAnimate(boolean animate) {
        shouldAnimate = animate;

        invalidate();
    }

    private void drawColorRect(Canvas canvas, int color, float left, float top, float right, float bottom) {
        paint.setColor(color);
        canvas.drawRect(left, top, right, bottom, paint);
    }
}
