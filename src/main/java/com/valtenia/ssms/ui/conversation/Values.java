/*
 * Holds app-wide drawing constants for conversation bubbles: colours, shared Porter-Duff transfer
 * modes, placeholder image URIs, and a static instance of pixel sizes, bitmaps and text paints
 * derived from the display. createValues must run before Values.values is read. Each call builds a
 * fresh instance from the given resources and assigns it to the static field only as its last
 * step.
 */
package com.valtenia.ssms.ui.conversation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.valtenia.ssms.R;

public class Values
{
	public static final int SAYHEY_BACKGROUND_LIGHT = Color.argb(255, 230, 230, 230);
	public static final int SAYHEY_BLUE = Color.argb(255, 10, 140, 180);
	public static final int SAYHEY_WHITE = Color.argb(255, 255, 255, 255);
	public static final int SAYHEY_FONT_COLOR_DARK = Color.argb(255, 51, 51, 51);

	public static final PorterDuffXfermode PDXM_CLEAR = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
	public static final PorterDuffXfermode PDXM_DST_ATOP = new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP);
	public static final PorterDuffXfermode PDXM_SRC = new PorterDuffXfermode(PorterDuff.Mode.SRC);
	public static final PorterDuffXfermode PDXM_SRC_IN = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

	/**
	 * Resource URIs that point at placeholder drawables by their generated resource id.
	 */
	public static final Uri NOT_FOUND_INBOUND_URI = Uri.parse("android.resource://de.simyo.app.sayhey/" + R.drawable.icon_sd_card);
	public static final Uri NOT_FOUND_OUTBOUND_URI = Uri.parse("android.resource://de.simyo.app.sayhey/" + R.drawable.icon_sd_card_grey);

	/**
	 * Null until createValues first runs; replaced as a whole by each later call.
	 */
	public static Values values = null;

	float _1DPinPx = 0;
	float _5DPinPx = 0;
	float _1SPinPx = 0;
	float _14SPinPx = 0;

	TextPaint inboundTextPaint = null;
	TextPaint outboundTextPaint = null;

	float paddingAroundTextInPx = 0;

	Rect earSourceRect = null;
	Bitmap whiteEarBitmap = null;
	Bitmap blueEarBitmap = null;
	int earMarginLeftInPx = 0;
	int earMarginRightInPx = 0;
	int earWidthInPx = 0;
	int earHeightInPx = 0;
	float innerEarWidthInPx = 0;

	RectF avatarOuterRectF = null;
	RectF avatarInnerRectF = null;
	int avatarMarginTopPx = 0;
	int avatarMarginLeftPx = 0;
	int avatarWidthPx = 0;
	int avatarHeightPx = 0;

	float strokeWidthInPx = 0;

	int minWidthInPx = 0;
	int minHeightInPx = 0;
	int maxHeightInPx = 0;

	int sdcardMaxDimensionInPx = 0;

	/**
	 * Synchronized, so concurrent calls build and assign their instances one at a time.
	 */
	public static synchronized void createValues(Context context, Resources resources)
	{
		DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		Values values = new Values();
		// Every dp and sp size goes through TypedValue. At density 2 one dp is 2px, so the 46dp
		// ear margins below become 92px and the 50dp placeholder limit becomes 100px.
		values._1DPinPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);
		values._5DPinPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);
		values._1SPinPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, displayMetrics);
		values._14SPinPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, displayMetrics);
		values.paddingAroundTextInPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);
		values.sdcardMaxDimensionInPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, displayMetrics);
		values.strokeWidthInPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);

		Bitmap whiteEarBitmap = BitmapFactory.decodeResource(resources, R.drawable.message_indicator_white);
		Bitmap blueEarBitmap = BitmapFactory.decodeResource(resources, R.drawable.message_indicator_blue);
		values.whiteEarBitmap = whiteEarBitmap;
		values.blueEarBitmap = blueEarBitmap;
		values.earMarginLeftInPx = (int)(46 * values._1DPinPx);
		values.earMarginRightInPx = (int)(46 * values._1DPinPx);
		// Ear size is read from the white bitmap only, and earSourceRect spans that whole bitmap;
		// the blue bitmap is not measured.
		values.earWidthInPx = whiteEarBitmap.getWidth();
		values.earHeightInPx = whiteEarBitmap.getHeight();
		values.earSourceRect = new Rect(0, 0, values.earWidthInPx, values.earHeightInPx);
		// Ear width minus one stroke on each side; a 30px ear with a 2px stroke gives 26px.
		values.innerEarWidthInPx = values.earWidthInPx - 2 * values.strokeWidthInPx;

		values.avatarMarginLeftPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
		values.avatarMarginTopPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
		values.avatarWidthPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, displayMetrics);
		values.avatarHeightPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, displayMetrics);

		// The avatar box sits below the ear: its top is the top margin plus the ear height. The
		// inner box is the outer one inset by one stroke width on every side.
		values.avatarOuterRectF = new RectF(values.avatarMarginLeftPx, values.avatarMarginTopPx + values.earHeightInPx, values.avatarMarginLeftPx + values.avatarWidthPx, values.avatarMarginTopPx + values.earHeightInPx + values.avatarHeightPx);
		values.avatarInnerRectF = new RectF(values.avatarMarginLeftPx + values.strokeWidthInPx, values.avatarMarginTopPx + values.strokeWidthInPx + values.earHeightInPx, values.avatarMarginLeftPx + values.avatarWidthPx - values.strokeWidthInPx, values.avatarMarginTopPx + values.avatarHeightPx - values.strokeWidthInPx + values.earHeightInPx);

		Typeface kyrial = Typeface.createFromAsset(context.getAssets(), "KyrialsansproReg.otf");

		values.inboundTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		values.inboundTextPaint.setTypeface(kyrial);
		values.inboundTextPaint.setTextSize(values._14SPinPx);
		values.inboundTextPaint.setColor(SAYHEY_FONT_COLOR_DARK);
		values.outboundTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		values.outboundTextPaint.setTypeface(kyrial);
		values.outboundTextPaint.setTextSize(values._14SPinPx);
		values.outboundTextPaint.setColor(SAYHEY_WHITE);

		// Screen-based limits: the minimum width is half the screen width and the maximum height
		// is 70% of the longer side, so a 1080x1920 screen gives 540 and 1344. The minimum height
		// fits the ear, the avatar and its top margin counted twice.
		int heightInPx = displayMetrics.heightPixels;
		int widthInPx = displayMetrics.widthPixels;
		values.minWidthInPx =  (int)(widthInPx * 0.5f);
		values.minHeightInPx = values.earHeightInPx + (values.avatarMarginTopPx * 2) + values.avatarHeightPx;
		values.maxHeightInPx = (int)((float)Math.max(widthInPx, heightInPx) * 0.7f);

		// Assigned last, so the static field is set only after every member has been filled.
		Values.values = values;
	}
}
