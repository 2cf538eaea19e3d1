/*
 * Shows a status-bar notification with the given title and text, with sound, under id 1 (the id
 * NewMessageNotification also uses), targeting the main activity.
 */
package com.valtenia.ssms.backend;

import android.content.Context;
import android.content.Intent;

import com.valtenia.ssms.MainActivity;

class PermanentErrorNotification extends StatusBarNotification {
  private static final String TAG = PermanentErrorNotification.class.getName();
  public PermanentErrorNotification() {}

  public void showNotification(Context ctx, String title, String msg) {
    Intent resultIntent = MainActivity.createIntent(ctx);
    super.showNotification(ctx, 1, title, msg, true, resultIntent);
  }
}
