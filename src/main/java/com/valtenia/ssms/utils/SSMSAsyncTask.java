/*
 * Runs subclass work in the background and captures any thrown Exception instead of letting it
 * escape. On the UI thread it then routes either the exception to onError or the result to
 * onSafePostExecute.
 */
package com.valtenia.ssms.utils;

import android.os.AsyncTask;

import com.valtenia.ssms.ui.FragmentDetachedException;

public abstract class SSMSAsyncTask<Params, Progress, Result>
extends AsyncTask<Params, Progress, Result>
{

  private static final String TAG = SSMSAsyncTask.class.getName();

  private Exception ex;

  protected abstract Result onSafeBackground(Params... params);

  @Override
  protected Result doInBackground(Params... params) {
    Result result = null;
    try {
      result = onSafeBackground(params);
    } catch (Exception ex) {
      this.ex = ex;
    }
    return result;
  }

  @Override
  protected void onPostExecute(Result result){
    // A FragmentDetachedException thrown from either callback is swallowed, so handlers may throw
    // it once their fragment is gone.
    try{
      if (isError()) {
        onError(getException());
      } else {
        onSafePostExecute(result);
      }
    } catch (FragmentDetachedException e) {
      // fragment has gone already
    }
  }

  protected void onSafePostExecute(Result result) {}

  protected void onError(Exception ex) {
    Log.e(TAG, "an exception has ocurred during task execution", ex);
  }

  protected Exception getException() {
    return this.ex;
  }

  protected boolean isError() {
    return this.ex != null;
  }
}
