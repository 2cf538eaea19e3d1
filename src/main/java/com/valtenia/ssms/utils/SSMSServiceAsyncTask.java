/*
 * An AsyncTask that, unless a repeatable executor is attached, does not start until a service
 * connection reports its cache ready, and that releases that connection and notifies the executor
 * when it ends. launch stores the params and context. With an executor set it executes at once;
 * otherwise it creates a ConnectionMixin, and onCacheReady, when called, executes with the stored
 * params. end runs from both onPostExecute and onCancelled, so cleanup happens on either outcome.
 * setRepetibleExecutor only takes effect if called before launch.
 */
package com.valtenia.ssms.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.valtenia.ssms.ui.base.ConnectionMixin;

public abstract class SSMSServiceAsyncTask<Params, Progress, Result> extends SSMSAsyncTask<Params, Progress, Result>
    implements ConnectionMixin.ConnectionMixinListener {

  protected Context mContext;
  protected ConnectionMixin mConnectionMixin;

  /**
   * Kept by launch so that a later onCacheReady can execute with the same arguments.
   */
  private Params[] params;
  private static final String TAG = SSMSServiceAsyncTask.class.getName();

  private AsyncTaskRepetibleExecutor<Params> executor;

  @Override
  public ConnectionMixin.CacheDependency requireCache() {
    return ConnectionMixin.CacheDependency.ALL;
  }

  @Override
  public void onBackendReady(boolean isContactsCacheReady, boolean isConversationCacheReady) {
    Log.d(TAG, "onBackendReady");
    // Forwards the backend state to the mixin this task created in launch.
    mConnectionMixin.onBackendReady(isContactsCacheReady, isConversationCacheReady);
    
  }

  @Override
  public void onBackendReady() {

  }

  @Override
  public void onCacheReady() {
    Log.d(TAG, "onCacheReady");
    // Only a task without an executor can start here, because an executor-driven task already
    // executed in launch. Only a PENDING, uncancelled task can start, because AsyncTask.execute
    // throws IllegalStateException on a running or finished task.
    if (executor == null && getStatus() == AsyncTask.Status.PENDING && !isCancelled()) {
      execute(params);
    }

  }

  public void setRepetibleExecutor(AsyncTaskRepetibleExecutor<Params> executor) {
    this.executor = executor;
  }
  protected synchronized void onPostExecute(Result result) {
    super.onPostExecute(result);
    end();
  }
  
  
  protected synchronized void onCancelled(Result result) {
    super.onCancelled(result);
    end();
  }
  
  private synchronized void end() {
    // The mixin is null when an executor was set, because launch then never creates one.
    if (mConnectionMixin != null) {
      Log.d(TAG, this + " unbindService");
      mConnectionMixin.onDestroy();
    }
    if (executor != null) {
      executor.onTaskFinished();
    }
  }

  /**
   * Executes directly when a repetible executor is set, otherwise once the cache is ready.
   * @param ctx the context used to bind the service
   * @param params
   */
  public void launch(Context ctx, Params... params) {
    this.params = params;
    mContext = ctx;
    if (executor != null) {
      execute(params);
    }
    else {
      mConnectionMixin = new ConnectionMixin(this, ctx, this);
    }
  }

}
