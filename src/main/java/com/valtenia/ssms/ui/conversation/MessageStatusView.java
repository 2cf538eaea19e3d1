/*
 * Draws a one-line status row for a chat message: a status icon bitmap, an optional coloured
 * status text and the display time, laid out from the left, from the right or around the centre of
 * the view. A caller must call initialize with the message's status, delivery, direction and time
 * before the first draw. onDraw then reads those fields, takes the icon from a shared cache keyed
 * by orientation and status, and places each piece. Font metrics live in a static block built by
 * the first constructor and reused by later instances. For read messages the status text shows
 * only for three seconds, after which a delayed invalidate redraws the row without it.
 */
package com.valtenia.ssms.ui.conversation;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.valtenia.ssms.R;
import com.valtenia.ssms.domain.Message;
import com.valtenia.ssms.ui.cache.Cache;
import com.valtenia.ssms.utils.HandlerCreator;

import java.lang.ref.WeakReference;

public class MessageStatusView extends View
{
	public enum StatusPosition
	{
		LEFT,
		CENTER,
		RIGHT
	}

	/**
	 * Key for the shared bitmap cache, built from screen orientation and combined status, so each
	 * icon is decoded once per orientation.
	 */
	private class StatusIconCacheKey implements Cache.ICacheKey
	{
		private int orientation = -1;
		private CombinedSimpleStatusAndDelivery status = null;

		/**
		 * Used only by clone, which then fills both fields directly.
		 */
		private StatusIconCacheKey()
		{
		}

		public StatusIconCacheKey(Resources resources, CombinedSimpleStatusAndDelivery status)
		{
			this.orientation = resources.getConfiguration().orientation;
			this.status = status;
		}

		@Override
		public int hashCode()
		{
			// Packs orientation above the low eight bits that hold the ordinal. With orientation 2
			// and SMS_READ (ordinal 3) the hash is 512 | 3 = 515. The ten ordinals all fit below
			// bit 8, so keys equal by orientation and status always share a hash.
			return (this.orientation << 8) | this.status.ordinal();
		}

		@Override
		public boolean equals(Object object)
		{
			boolean equals = this == object;
			if (!equals)
			{
				if (object == null || !(object instanceof StatusIconCacheKey)) equals = false;
				else
				{
					StatusIconCacheKey statusIconCacheKey = (StatusIconCacheKey)object;
					equals = this.orientation == statusIconCacheKey.orientation && this.status == statusIconCacheKey.status;
				}
			}
			return equals;
		}

		@Override
		public Object clone()
		{
			// Copies both fields into a fresh key; the status constant itself is shared, as enum
			// constants are singletons.
			StatusIconCacheKey statusIconCacheKey = new StatusIconCacheKey();
			statusIconCacheKey.orientation = this.orientation;
			statusIconCacheKey.status = this.status;
			return statusIconCacheKey;
		}

		@Override
		public String toString()
		{
			return "orientation: " + this.orientation + "\nstatus: " + this.status.toString();
		}
	}

	/**
	 * Text metrics shared by every view: an 11sp text size, the font, 5dp in pixels, and the
	 * widths of 'M' and '-' used to size the ' | ' separator.
	 */
	private static class Values
	{
		float textSizeInPx = 0;
		Typeface kyrial = null;
		float _5DPinPx = 0;
		float widthOfM = 0;
		float widthOfDash = 0;
	}

	/**
	 * Merges message status with delivery channel. Each constant carries its icon, a format string
	 * filled with the contact name (0 means no text, as for both failed states) and the colour
	 * used to draw that text.
	 */
	private static enum CombinedSimpleStatusAndDelivery
	{
		SMS_PENDING (R.drawable.status_sms_pending, R.string.message_status_pending, 0xFFBBBBBB),
		SMS_SENT (R.drawable.status_sms_sent, R.string.message_status_sent, 0xFF777777),
		SMS_UNREAD (R.drawable.status_sms_unread, R.string.sms_message_status_unread, 0xFF0A8CB4),
		SMS_READ (R.drawable.status_sms_read, R.string.sms_message_status_read, 0xFFFF6C00),
		SMS_FAILED (R.drawable.status_sms_failed, 0, 0xFFFF6C00),
		SAYHEY_PENDING (R.drawable.status_sayhey_pending, R.string.message_status_pending, 0xFFBBBBBB),
		SAYHEY_SENT (R.drawable.status_sayhey_sent, R.string.message_status_sent, 0xFF777777),
		SAYHEY_UNREAD (R.drawable.status_sayhey_unread, R.string.ip_message_status_unread, 0xFF0A8CB4),
		SAYHEY_READ (R.drawable.status_sayhey_read, R.string.ip_message_status_read, 0xFFFF6C00),
		SAYHEY_FAILED (R.drawable.status_sayhey_failed, 0, 0xFFFF6C00);

		private int iconResource = 0;
		private int formatStringResource = 0;
		private int color = 0;

		private CombinedSimpleStatusAndDelivery(int iconResource, int formatStringResource, int color)
		{
			this.iconResource = iconResource;
			this.formatStringResource = formatStringResource;
			this.color = color;
		}

		int toIconResource()
		{
			return this.iconResource;
		}

		String toStatusText(Context context, String firstName, long messageReadSince)
		{
			// Returns null for the failed states, and for the read states once more than 3000 ms
			// have passed since messageReadSince. Example: read at t and drawn at t+2000 gives the
			// formatted text; drawn at t+3500 gives null.
			return this.formatStringResource != 0 &&
				(
					(this != SMS_READ && this != SAYHEY_READ) ||
					(System.currentTimeMillis() - messageReadSince) <= 3000
				) ?
				context.getString(this.formatStringResource, firstName) :
				null;
		}

		int toColor()
		{
			return this.color;
		}
	}

	/**
	 * Built once by whichever constructor runs first, from that context's display metrics; later
	 * instances only read it.
	 */
	private static Values values = null;
	/**
	 * Each view owns its paint because onDraw switches its colour between the time and the status
	 * text.
	 */
	private TextPaint textPaint = null;
	private String firstNameOrPhoneNumber = null;
	private boolean outbound = false;
	private CombinedSimpleStatusAndDelivery status = null;
	private long messageReadSince = 0;
	private String displayTime = null;
	private StatusPosition statusPosition = null;
	private StatusIconCacheKey statusIconCacheKey = null;
	/**
	 * One handler for all views, used to post the delayed redraw for read messages.
	 */
	private static Handler handler = new HandlerCreator().handler();

	public MessageStatusView(Context context)
	{
		super(context);
		// Fills the shared metrics only if no earlier view has. The other two constructors repeat
		// the same steps, so every inflation path leaves them set before the per-view paint below
		// reads the font and size.
		if (MessageStatusView.values == null)
		{
			DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
			Values values = new Values();
			values.textSizeInPx = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 11, displayMetrics);
			values.kyrial = Typeface.createFromAsset(this.getContext().getAssets(), "KyrialsansproReg.otf");
			values._5DPinPx = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);
			TextPaint textPaint = new TextPaint();
			textPaint.setAntiAlias(true);
			textPaint.setSubpixelText(true);
			textPaint.setTypeface(values.kyrial);
			textPaint.setTextSize(values.textSizeInPx);
			values.widthOfM = textPaint.measureText("M");
			values.widthOfDash = textPaint.measureText("-");
			MessageStatusView.values = values;
		}
		// The per-view paint copies the shared font and size; its colour is set later in onDraw.
		this.textPaint = new TextPaint();
		this.textPaint.setAntiAlias(true);
		this.textPaint.setSubpixelText(true);
		this.textPaint.setTypeface(MessageStatusView.values.kyrial);
		this.textPaint.setTextSize(MessageStatusView.values.textSizeInPx);
	}

	public MessageStatusView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		if (MessageStatusView.values == null)
		{
			DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
			Values values = new Values();
			values.textSizeInPx = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 11, displayMetrics);
			values.kyrial = Typeface.createFromAsset(this.getContext().getAssets(), "KyrialsansproReg.otf");
			values._5DPinPx = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);
			TextPaint textPaint = new TextPaint();
			textPaint.setAntiAlias(true);
			textPaint.setSubpixelText(true);
			textPaint.setTypeface(values.kyrial);
			textPaint.setTextSize(values.textSizeInPx);
			values.widthOfM = textPaint.measureText("M");
			values.widthOfDash = textPaint.measureText("-");
			MessageStatusView.values = values;
		}
		this.textPaint = new TextPaint();
		this.textPaint.setAntiAlias(true);
		this.textPaint.setSubpixelText(true);
		this.textPaint.setTypeface(MessageStatusView.values.kyrial);
		this.textPaint.setTextSize(MessageStatusView.values.textSizeInPx);
	}

	public MessageStatusView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		if (MessageStatusView.values == null)
		{
			DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
			Values values = new Values();
			values.textSizeInPx = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 11, displayMetrics);
			values.kyrial = Typeface.createFromAsset(this.getContext().getAssets(), "KyrialsansproReg.otf");
			values._5DPinPx = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);
			TextPaint textPaint = new TextPaint();
			textPaint.setAntiAlias(true);
			textPaint.setSubpixelText(true);
			textPaint.setTypeface(values.kyrial);
			textPaint.setTextSize(values.textSizeInPx);
			values.widthOfM = textPaint.measureText("M");
			values.widthOfDash = textPaint.measureText("-");
			MessageStatusView.values = values;
		}
		this.textPaint = new TextPaint();
		this.textPaint.setAntiAlias(true);
		this.textPaint.setSubpixelText(true);
		this.textPaint.setTypeface(MessageStatusView.values.kyrial);
		this.textPaint.setTextSize(MessageStatusView.values.textSizeInPx);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Uses the spec sizes directly, whatever their mode, so the view takes the full width and
		// height its parent offers.
		int widthInPx = MeasureSpec.getSize(widthMeasureSpec);
		int heightInPx = MeasureSpec.getSize(heightMeasureSpec);

		setMeasuredDimension(widthInPx, heightInPx);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		// Requires initialize to have run, since status, statusPosition and displayTime are read
		// without null checks.
		int canvasWidth = this.getWidth();
		int canvasHeight = this.getHeight();

		Bitmap statusIcon = this.getStatusIcon();
		float statusIconWidth = statusIcon.getWidth();

		// Inbound messages never get status text, only the icon and the time.
		String statusText = this.outbound ? this.status.toStatusText(this.getContext(), this.firstNameOrPhoneNumber, this.messageReadSince) : null;
		// While a read status text is visible, each draw posts another delayed redraw. Once the
		// 3000 ms window has passed, toStatusText returns null and the posting stops.
		if
		(
			this.outbound &&
			(
				(this.status == CombinedSimpleStatusAndDelivery.SAYHEY_READ) ||
				(this.status == CombinedSimpleStatusAndDelivery.SMS_READ)
			) &&
			statusText != null
		)
			this.changeReadMessageStatusAfterThreeSeconds();

		float statusTextWidth = 0;
		if (statusText != null) statusTextWidth = this.textPaint.measureText(statusText);

		String displayTime;
		float displayTimeWidth;
		if (statusText == null)
		{
			displayTime = this.displayTime;
			displayTimeWidth = this.textPaint.measureText(this.displayTime);
		}
		else
		{
			displayTime = " | " + this.displayTime;
			// The ' | ' prefix is sized as one 'M' plus two dashes rather than by measuring the
			// whole string.
			displayTimeWidth = this.textPaint.measureText(this.displayTime) + MessageStatusView.values.widthOfM + (2 * MessageStatusView.values.widthOfDash);
		}

		float statusIconPosition = 0;
		float statusTextPosition = 0;
		float displayTimePosition = 0;

		// LEFT lays pieces out left to right from x = 0: icon, a 5dp gap, status text, then time.
		// RIGHT and CENTER work leftward from the icon: the time ends 5dp before the icon, and the
		// status text ends where the time starts. Example for RIGHT with width 300, icon 20, time
		// 40 and 5dp = 10px: the icon is at 280, the time at 230, and the text at 230 minus its
		// width.
		switch (this.statusPosition)
		{
			case LEFT:
			{
				statusIconPosition = 0;
				statusTextPosition = statusIconPosition + statusIconWidth + MessageStatusView.values._5DPinPx;
				displayTimePosition = statusTextPosition + statusTextWidth;
				break;
			}
			case CENTER:
			{
				// The icon's x is half of (canvas width minus icon width plus text and time
				// widths); the time and text then follow leftward exactly as in RIGHT.
				statusIconPosition = (canvasWidth - statusIconWidth + statusTextWidth + displayTimeWidth) / 2;
				displayTimePosition = statusIconPosition - displayTimeWidth - MessageStatusView.values._5DPinPx;
				statusTextPosition = displayTimePosition - statusTextWidth;
				break;
			}
			case RIGHT:
			{
				statusIconPosition = canvasWidth - statusIconWidth;
				displayTimePosition = statusIconPosition - displayTimeWidth - MessageStatusView.values._5DPinPx;
				statusTextPosition = displayTimePosition - statusTextWidth;
				break;
			}
		}

		// The icon is drawn at the top edge; both texts use a baseline at 0.9 of the text size.
		canvas.drawBitmap(statusIcon, statusIconPosition, 0, null);

		// The time always uses this fixed colour; the status text, drawn only when it has width,
		// uses its status colour instead.
		this.textPaint.setColor(0xFF777777);
		canvas.drawText(displayTime, displayTimePosition, MessageStatusView.values.textSizeInPx * 0.9f, this.textPaint);

		if (statusTextWidth > 0)
		{
			this.textPaint.setColor(this.status.toColor());
			canvas.drawText(statusText, statusTextPosition, MessageStatusView.values.textSizeInPx * 0.9f, this.textPaint);
		}
	}

	/**
	 * Calls toString on displayTime, so it must be non-null. The cache key records the orientation
	 * current at this call.
	 */
	public void initialize(String firstNameOrPhoneNumber, boolean outbound, Message.MessageStatus messageStatus, Message.MessageDelivery messageDelivery, CharSequence displayTime, long messageReadSince)
	{
		this.statusPosition = getStatusPositionFor(messageStatus, outbound);
		this.firstNameOrPhoneNumber = firstNameOrPhoneNumber;
		this.outbound = outbound;
		this.status = getCombinedStatus(messageStatus, messageDelivery);
		this.messageReadSince = messageReadSince;
		this.displayTime = displayTime.toString();

		this.statusIconCacheKey = new StatusIconCacheKey(this.getResources(), this.status);
	}

	private StatusPosition getStatusPositionFor(Message.MessageStatus messageStatus, boolean outbound)
	{
		// FAILED always centres. Other inbound messages go left, except an inbound
		// insufficient-balance status, which goes right like every outbound one.
		return messageStatus == Message.MessageStatus.FAILED ? StatusPosition.CENTER : ((!outbound && messageStatus != Message.MessageStatus.GATEWAY_SMS_BALANCE_INSUFFICIENT) ? StatusPosition.LEFT : StatusPosition.RIGHT);
	}
	private CombinedSimpleStatusAndDelivery getCombinedStatus(Message.MessageStatus messageStatus, Message.MessageDelivery messageDelivery)
	{
		// Both SMS delivery kinds select the SMS_ constants; any other delivery, null included,
		// selects the SAYHEY_ ones.
		boolean isSMS = messageDelivery == Message.MessageDelivery.SAY_HEY_SMS || messageDelivery == Message.MessageDelivery.SMS;
		CombinedSimpleStatusAndDelivery ret;
		switch (messageStatus)
		{
			case PENDING: ret = isSMS ? CombinedSimpleStatusAndDelivery.SMS_PENDING : CombinedSimpleStatusAndDelivery.SAYHEY_PENDING; break;
			case SENT: ret = isSMS ? CombinedSimpleStatusAndDelivery.SMS_SENT : CombinedSimpleStatusAndDelivery.SAYHEY_SENT; break;
			case UNREAD: ret = isSMS ? CombinedSimpleStatusAndDelivery.SMS_UNREAD : CombinedSimpleStatusAndDelivery.SAYHEY_UNREAD; break;
			case READ: ret = isSMS ? CombinedSimpleStatusAndDelivery.SMS_READ : CombinedSimpleStatusAndDelivery.SAYHEY_READ; break;
			// Insufficient balance reuses the failed state; statuses not listed here fall back to
			// the read state.
			case GATEWAY_SMS_BALANCE_INSUFFICIENT: ret = isSMS ? CombinedSimpleStatusAndDelivery.SMS_FAILED : CombinedSimpleStatusAndDelivery.SAYHEY_FAILED; break;
			case FAILED: ret = isSMS ? CombinedSimpleStatusAndDelivery.SMS_FAILED : CombinedSimpleStatusAndDelivery.SAYHEY_FAILED; break;
			default: ret = isSMS ? CombinedSimpleStatusAndDelivery.SMS_READ : CombinedSimpleStatusAndDelivery.SAYHEY_READ;
		}
		return ret;
	}

	private Bitmap getStatusIcon()
	{
		StatusIconCacheKey statusIconCacheKey = this.statusIconCacheKey;
		Context context = this.getContext();
		// On a miss, the icon is decoded and stored under the same key, so later views with that
		// status and orientation reuse it.
		Bitmap statusIcon = Cache.get(context, statusIconCacheKey);
		if (statusIcon == null)
		{
			statusIcon = BitmapFactory.decodeResource(this.getResources(), this.status.toIconResource());
			Cache.put(context, statusIconCacheKey, statusIcon);
		}
		return statusIcon;
	}

	private void changeReadMessageStatusAfterThreeSeconds()
	{
		Context context = this.getContext();
		// Only an Activity context lets the redraw run on its UI thread. With any other context
		// nothing is scheduled, and the read text stays until something else invalidates the view.
		if (context instanceof Activity)
		{
			handler.postDelayed(new ChangeReadMessageStatusRunnable(new WeakReference<Activity>((Activity)context), new WeakReference<MessageStatusView>(this)), 3000);
		}
	}

	/**
	 * Holds weak references so a pending post does not keep a finished activity or a dropped view
	 * reachable; if either has been cleared, the redraw is skipped.
	 */
	private class ChangeReadMessageStatusRunnable implements Runnable
	{
		final WeakReference<Activity> _activityReference;
		final WeakReference<MessageStatusView> _messageStatusViewReference;
		ChangeReadMessageStatusRunnable(WeakReference<Activity> activityReference, WeakReference<MessageStatusView> messageStatusViewReference)
		{
			this._activityReference = activityReference;
			this._messageStatusViewReference = messageStatusViewReference;
		}
		public void run()
		{
			Activity activity = this._activityReference.get();
			if (activity != null)
			{
				// invalidate is meant for the UI thread, so it is posted through the activity
				// rather than called from the handler's thread.
				activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							MessageStatusView messageStatusView = _messageStatusViewReference.get();
							if (messageStatusView != null)
							{
								messageStatusView.invalidate();
							}
						}
					});
			}
		}
	}
}
