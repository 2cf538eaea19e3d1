/*
 * Posts and cancels status bar notifications under a caller-chosen id. Swiping a notification away
 * and tapping it both send the same notification_cancelled broadcast, which carries the id. The
 * tap broadcast also carries a "next" intent, and onDismissed starts it when given that
 * broadcast's extras. The LED color and the sound come from the current Settings.
 */
package com.valtenia.ssms.backend;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.valtenia.ssms.R;
import com.valtenia.ssms.ui.dialog.LedColorDialog;

// Shows and hides notifications in the status bar
class StatusBarNotification {
	private static final String TAG = StatusBarNotification.class.getName();
	/**
	 * No initial delay, then 100 ms of vibration and a 1000 ms pause.
	 */
	private static final long[] VIBRATE_PATTERN = { 0, 100, 1000 };

	public void onDismissed(Context ctx, Bundle bundle) {
		if (bundle != null && bundle.containsKey("next")) {
			Intent nextIntent = bundle.getParcelable("next");
			// NEW_TASK is needed because the activity is started from a plain Context rather than
			// an Activity.
			nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(nextIntent);
		}
	}
	protected void showNotification(Context ctx, int notification, CharSequence title, CharSequence msg, boolean soundOn, Intent resultIntent) {
		Intent intent = new Intent("com.valtenia.ssms.notification_cancelled");
		intent.putExtra("id", notification);
		// The delete intent uses request code 2n and the content intent uses 2n+1, so for id 3
		// they are 6 and 7. Distinct codes stop FLAG_UPDATE_CURRENT from merging the two intents,
		// or those of other ids, into one PendingIntent.
		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(ctx)
						.setSmallIcon(R.drawable.ic_stat_notification)
						.setAutoCancel(true)
						.setContentTitle(title)
						.setContentText(msg)
						.setDeleteIntent(PendingIntent.getBroadcast(ctx, 2 * notification, intent, PendingIntent.FLAG_UPDATE_CURRENT));

		LedColorDialog.LedColor ledColor = Backend.getSettings().getNotificationLedColor();
		// The LED is on for 2000 ms and off for 1000 ms.
		builder.setLights(ledColor.color, 2000, 1000);

		if (soundOn) {
			Uri sound = Backend.getSettings().getNotificationSound();
			if(sound != null)
				builder.setSound(sound);
			builder.setVibrate(VIBRATE_PATTERN);
		}

		Intent cancelIntent = new Intent("com.valtenia.ssms.notification_cancelled");
		cancelIntent.putExtra("next", resultIntent);
		cancelIntent.putExtra("id", notification);

		PendingIntent resultPendingIntent = PendingIntent.getBroadcast(ctx, 2 * notification + 1, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(notification, builder.build());
	}

	protected void hide(Context ctx, int notification) {
		NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(notification);
	}
}
