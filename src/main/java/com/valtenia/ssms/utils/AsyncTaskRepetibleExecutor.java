/*
 * Runs SSMSServiceAsyncTask instances one at a time, once a ConnectionMixin reports its caches
 * ready, and keeps at most one pending task. launch either submits a task at once or stores it as
 * nextTask, replacing any earlier pending one; onCacheReady and onTaskFinished then drain it
 * through executeNextTask. Each task is given this executor and calls back onTaskFinished through
 * it. destroy clears the ready flag and both task slots.
 */
package com.valtenia.ssms.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.valtenia.ssms.ui.base.ConnectionMixin;

public class AsyncTaskRepetibleExecutor<Params> implements ConnectionMixin.ConnectionMixinListener {

    private static final String TAG = AsyncTaskRepetibleExecutor.class.getName();

    private ConnectionMixin mConnectionMixin;
    private SSMSServiceAsyncTask<Params, ?, ?> currentTask;

    private class TaskData {
        public Context ctx;
        public SSMSServiceAsyncTask<Params, ?, ?> task;
        public Params[] params;

        public TaskData(Context ctx, SSMSServiceAsyncTask<Params, ?, ?> task, Params[] params) {
            this.ctx = ctx;
            this.task = task;
            this.params = params;
        }
    }

    private TaskData nextTask = null;
    /**
     * Stays false until onCacheReady, so every launch before that point only stores the task as
     * pending.
     */
    private boolean ready = false;

    @Override
    public ConnectionMixin.CacheDependency requireCache() {
        return ConnectionMixin.CacheDependency.ALL;
    }

    @Override
    public void onBackendReady() {
    }

    @Override
    public void onBackendReady(boolean contactCacheReady, boolean conversationCacheReady) {
        mConnectionMixin.onBackendReady(contactCacheReady, conversationCacheReady);
    }

    @Override
    public void onCacheReady() {
        Log.d(TAG, "onCacheReady");
        ready = true;
        executeNextTask();
    }

    public synchronized void cancelAndLaunch(Context ctx, SSMSServiceAsyncTask<Params, ?, ?> task, Params... params) {
        cancelCurrentTask();
        launch(ctx, task, params);
    }

    public synchronized void launch(Context ctx, SSMSServiceAsyncTask<Params, ?, ?> task, Params... params) {
        if (mConnectionMixin == null) {
            // The mixin is created lazily on the first launch, using that call's context.
            mConnectionMixin = new ConnectionMixin(this, ctx, this);
        }

        task.setRepetibleExecutor(this);

        boolean canExecuteTask = ready && !isCurrentTaskActive();
        if (canExecuteTask) {
            submit(ctx, task, params);
        }
        else {
            // Only one pending task is kept; a newer launch overwrites it.
            nextTask = new TaskData(ctx, task, params);
        }
    }

    public synchronized void onTaskFinished() {
        currentTask = null;
        executeNextTask();
    }

    public synchronized void destroy() {
        ready = false;
        currentTask = null;
        nextTask = null;
        if (mConnectionMixin != null)
            mConnectionMixin.onDestroy();
    }

    public void cancelCurrentTask() {
        if (currentTask != null) {
            currentTask.cancel(true);
        }
    }

    private synchronized boolean isCurrentTaskActive() {
        // A task counts as active unless none is set or it finished after being cancelled; after a
        // normal completion, onTaskFinished clears currentTask instead.
        boolean isActive = true;

        if (currentTask != null) {
            AsyncTask.Status status = currentTask.getStatus();
            boolean isFinishedButCancelled = (status == AsyncTask.Status.FINISHED && currentTask.isCancelled());

            if (isFinishedButCancelled) {
                isActive = false;
            }
        }
        else {
            isActive = false;
        }

        return isActive;
    }

    private synchronized void executeNextTask() {
        if (ready && nextTask != null) {
            submit(nextTask.ctx, nextTask.task, nextTask.params);
            // Cleared after submitting so the same task is not launched twice.
            nextTask = null;
        }
    }

    private void submit(Context ctx, SSMSServiceAsyncTask<Params, ?, ?> task, Params... params) {
        currentTask = task;
        currentTask.launch(ctx, params);
    }
    
}
