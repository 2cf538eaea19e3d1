package com.valtenia.ssms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtenia.ssms.backend.Backend;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays the system's part for the app under Robolectric: creates the services the app starts,
 * builds each activity it starts, closes the ones it finishes and lets the loopers run.
 */
public class Phone {

  private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
  private final List<ServiceController<? extends Service>> services = new ArrayList<>();

  public final Application app = RuntimeEnvironment.getApplication();

  /** Starts the app from its launcher, as a tap on its icon does. */
  public Phone launch() {
    return open(new Intent(app, MainActivity.class).setAction(Intent.ACTION_MAIN));
  }

  /** Opens an activity from outside the app (another app's intent). */
  public Phone open(Intent intent) {
    try {
      Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
      ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
      if (!stack.isEmpty()) {
        top().pause().stop();
      }
      stack.add(controller);
      controller.setup();
    } catch (ClassNotFoundException e) {
      throw new IllegalArgumentException(e);
    }
    return this;
  }

  public Activity front() {
    return stack.isEmpty() ? null : top().get();
  }

  @SuppressWarnings("unchecked")
  public <T extends Service> T service(Class<T> type) {
    for (ServiceController<? extends Service> s : services) {
      if (type.isInstance(s.get())) {
        return (T) s.get();
      }
    }
    return null;
  }

  /** Runs the app until the condition holds, or fails after the given seconds. */
  public Phone until(String what, int seconds, Callable<Boolean> condition) {
    long end = System.currentTimeMillis() + seconds * 1000L;
    try {
      while (true) {
        step();
        if (condition.call()) {
          return this;
        }
        if (System.currentTimeMillis() > end) {
          throw new AssertionError("not reached within " + seconds + " s: " + what + "\nscreen: " + texts());
        }
        Thread.sleep(20);
      }
    } catch (AssertionError | RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** Runs the app until the activity of the given class is in front. */
  public <T extends Activity> T until(final Class<T> type) {
    until(type.getSimpleName() + " in front", 20, () -> type.isInstance(front()));
    return type.cast(front());
  }

  /** Lets the app run for the given milliseconds. */
  public Phone idle(int millis) {
    long end = System.currentTimeMillis() + millis;
    do {
      step();
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    } while (System.currentTimeMillis() < end);
    return this;
  }

  private void step() {
    shadowOf(Looper.getMainLooper()).idle();
    ShadowApplication shadowApp = shadowOf(app);
    Intent intent;
    while ((intent = shadowApp.getNextStartedService()) != null) {
      startService(intent);
    }
    while ((intent = shadowApp.getNextStartedActivity()) != null) {
      open(intent);
    }
    boolean closed = false;
    while (!stack.isEmpty() && top().get().isFinishing()) {
      ActivityController<? extends Activity> finished = stack.remove(stack.size() - 1);
      finished.pause().stop().destroy();
      closed = true;
    }
    if (closed && !stack.isEmpty()) {
      top().restart().start().resume();
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void startService(Intent intent) {
    for (ServiceController<? extends Service> s : services) {
      if (s.get().getClass().getName().equals(intent.getComponent().getClassName())) {
        s.withIntent(intent).startCommand(0, 0);
        return;
      }
    }
    try {
      Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
      ServiceController<? extends Service> controller = Robolectric.buildService(type, intent);
      services.add(controller);
      controller.create().startCommand(0, 0);
    } catch (ClassNotFoundException e) {
      throw new IllegalArgumentException(e);
    }
  }

  private ActivityController<? extends Activity> top() {
    return stack.get(stack.size() - 1);
  }

  /** The texts a user sees on the screen in front. */
  public String texts() {
    StringBuilder sb = new StringBuilder();
    if (front() != null) {
      collect(front().getWindow().getDecorView(), sb);
    }
    return sb.toString();
  }

  private static void collect(View view, StringBuilder sb) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView) {
      CharSequence text = ((TextView) view).getText();
      if (text != null && text.length() > 0) {
        sb.append(text).append('\n');
      }
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        collect(group.getChildAt(i), sb);
      }
    }
  }
}
