/*
 * An AsyncTask whose background work is a single sleep of the given milliseconds; subclasses act
 * once it is over.
 */
package com.valtenia.ssms.utils;

import android.os.AsyncTask;

/**
 * Waits the given time in the background; subclasses act in onPostExecute.
 */
public class TimerAsyncTask extends AsyncTask<Void, Void, Void> {

  private final long millis;

  public TimerAsyncTask(long millis) {
    this.millis = millis;
  }

  @Override
  protected Void doInBackground(Void... params) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      // Restores the interrupt flag so a cancel is not lost; the wait then ends early.
      Thread.currentThread().interrupt();
    }
    return null;
  }
}
