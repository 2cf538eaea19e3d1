/*
 * Each logging method writes to android.util.Log and then appends a formatted line to a bounded
 * queue; getLogData joins the queue's lines. Both sides lock on the queue, so threads can go on
 * logging while a report is built.
 */
package com.valtenia.ssms.utils;

import java.util.ArrayDeque;

/**
 * Wraps android.util.Log and keeps the most recent lines, which the crash report sends as its
 * description (getLogData).
 */
public class Log {

  private static final int MAX_LINES = 200;

  /**
   * Oldest line first; it holds at most MAX_LINES lines.
   */
  private static final ArrayDeque<String> lines = new ArrayDeque<String>();

  public static void d(String tag, String msg) {
    android.util.Log.d(tag, msg);
    keep("D", tag, msg, null);
  }

  public static void d(String tag, String msg, Throwable tr) {
    android.util.Log.d(tag, msg, tr);
    keep("D", tag, msg, tr);
  }

  public static void i(String tag, String msg) {
    android.util.Log.i(tag, msg);
    keep("I", tag, msg, null);
  }

  public static void w(String tag, String msg) {
    android.util.Log.w(tag, msg);
    keep("W", tag, msg, null);
  }

  public static void w(String tag, String msg, Throwable tr) {
    android.util.Log.w(tag, msg, tr);
    keep("W", tag, msg, tr);
  }

  public static void e(String tag, String msg, Throwable tr) {
    android.util.Log.e(tag, msg, tr);
    keep("E", tag, msg, tr);
  }

  public static String getLogData() {
    StringBuilder sb = new StringBuilder();
    synchronized (lines) {
      for (String line : lines) {
        sb.append(line).append('\n');
      }
    }
    return sb.toString();
  }

  private static void keep(String level, String tag, String msg, Throwable tr) {
    // Example: d("Main", "start") is kept as D/Main: start, and a throwable adds a space and its
    // toString.
    String line = level + "/" + tag + ": " + msg + (tr == null ? "" : " " + tr);
    synchronized (lines) {
      // At 200 lines the oldest is dropped before the new one is added, so the size never passes
      // 200.
      if (lines.size() == MAX_LINES) {
        lines.removeFirst();
      }
      lines.addLast(line);
    }
  }
}
