/*
 * Runs Tasks on a handler obtained through a HandlerCreator that delegates to createHandler,
 * either at once or after a delay. A task built with a frequency reposts itself that many
 * milliseconds after each run until destroy clears the handler's queue. UITask forwards its work
 * to an activity's UI thread. Subclasses can override createHandler or handleMessage to also
 * process Messages sent to the same handler.
 */
package com.valtenia.ssms.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

/**
 * Executes {@link Task}s, optionally delayed and repeated, on the queue's handler.
 *
 */
public class TaskQueue {

  private HandlerCreator creator = new HandlerCreator() {
    @Override
    protected Handler createHandler() {
      return TaskQueue.this.createHandler();
    }
  };

  public Handler handler() {
    return creator.handler();
  }

  public void post(Task task) {
    postTask(null, task);
  }

  public void postDelayed(long delay, Task task) {
    postTask(delay, task);
  }

  private void postTask(Long delay, final Task task) {
    // The frequency is read once, at posting time. The default of -1 means run once; any value of
    // 0 or more repeats, and 0 reposts immediately after each run.
    final long freq = task.getFrequency();
    Runnable r = new Runnable() {
      
      @Override
      public void run() {
        task.run();
        if (freq > -1) {
          handler().postDelayed(this, freq);
        }
      }
    };
    Handler h = handler();
    if (delay == null) {
      h.post(r);
    }
    else {
      h.postDelayed(r, delay);
    }
  }

  /**
   * Removes every pending callback and message, which also stops repeating tasks, because their
   * reposts sit on this same handler.
   */
  public void destroy() {
    handler().removeCallbacksAndMessages(null);
  }

  protected Handler createHandler() {
    // A Handler built without a Looper binds to the Looper of the thread that creates it, so tasks
    // run on that thread.
    return new Handler() {

      @Override
      public void handleMessage(Message msg) {
        TaskQueue.this.handleMessage(this, msg);
      }
    };
  }
  
  protected void handleMessage(Handler handler, Message msg) {}

  public static abstract class UITask extends Task {

    @Override
    public final void run() {
      Activity a = getActivity();
      // With no activity the work is skipped, but a repeating task is still reposted by postTask.
      if (a != null) {
        a.runOnUiThread(new Runnable() {
          
          @Override
          public void run() {
            runOnUI();
            
          }
        });
      }
    }

    public abstract void runOnUI();
    public abstract Activity getActivity();

  }

  public static abstract class Task {

    private long frequency;

    /**
     * Run only once.
     */
    public Task() {
      frequency = -1;
    }

    public Task(long frequency) {
      this.frequency = frequency;
    }

    public long getFrequency() {
      return frequency;
    }

    public abstract void run();
  }

}
