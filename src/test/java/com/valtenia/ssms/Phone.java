package com.valtenia.ssms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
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
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Plays the system's part for the app under Robolectric: creates the services the app starts,
 * builds each activity it starts, closes the ones it finishes and lets the loopers run.
 */
public class Phone {

  private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
  private final List<ServiceController<? extends Service>> services = new ArrayList<>();

  public final Application app = RuntimeEnvironment.getApplication();

  /** What the app asked other apps to do (share, e-mail, call, pick...), oldest first. */
  public final List<Intent> outside = new ArrayList<>();

  public Phone() {
    // A phone of the app's era lets an app file its own notification tone with its path.
    provide("media", new TableProvider("_data", "title", "mime_type", "artist", "is_ringtone", "is_notification", "is_alarm", "is_music"));
  }

  /** Puts a provider of the phone's in place under the given authority. */
  public void provide(String authority, ContentProvider provider) {
    ProviderInfo info = new ProviderInfo();
    info.authority = authority;
    provider.attachInfo(app, info);
    ShadowContentResolver.registerProviderInternal(authority, provider);
  }

  /** A phone's content store: one table with the given columns, whatever the path. */
  public static class TableProvider extends ContentProvider {
    private final SQLiteDatabase db = SQLiteDatabase.create(null);

    public TableProvider(String... columns) {
      db.execSQL("CREATE TABLE t (_id INTEGER PRIMARY KEY, " + String.join(", ", columns) + ")");
    }

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      String id = uri.getLastPathSegment();
      if (id != null && id.matches("\\d+")) {
        selection = "_id = " + id + (selection == null ? "" : " AND (" + selection + ")");
      }
      return db.query("t", projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      long id = db.insert("t", null, values);
      app().getContentResolver().notifyChange(uri, null);
      return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      int n = db.update("t", values, selection, args);
      app().getContentResolver().notifyChange(uri, null);
      return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
      int n = db.delete("t", selection, args);
      app().getContentResolver().notifyChange(uri, null);
      return n;
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    private static Application app() {
      return RuntimeEnvironment.getApplication();
    }
  }

  /** Starts the app from its launcher, as a tap on its icon does. */
  public Phone launch() {
    return open(new Intent(app, MainActivity.class).setAction(Intent.ACTION_MAIN));
  }

  /** Opens an activity from outside the app (another app's intent). */
  public Phone open(Intent intent) {
    try {
      Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
      // singleTask and singleTop: the running instance gets the intent
      int mode = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
      for (int i = stack.size() - 1; i >= 0 && mode != ActivityInfo.LAUNCH_MULTIPLE; i--) {
        if (type.isInstance(stack.get(i).get())) {
          if (mode == ActivityInfo.LAUNCH_SINGLE_TOP && i != stack.size() - 1) {
            break;
          }
          while (stack.size() > i + 1) {
            stack.remove(stack.size() - 1).pause().stop().destroy();
          }
          top().pause().newIntent(intent).resume();
          return this;
        }
      }
      ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
      if (!stack.isEmpty()) {
        top().pause().stop();
      }
      stack.add(controller);
      controller.setup();
    } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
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

  /** Presses the back key. */
  public Phone back() {
    front().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    front().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    step();
    return this;
  }

  /** Taps the view with the given id on the screen in front. */
  public Phone tap(int id) {
    View view = front().findViewById(id);
    if (view == null) {
      throw new AssertionError("no view " + id + " on " + front());
    }
    view.performClick();
    step();
    return this;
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
      if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
        open(intent);
      } else {
        outside.add(intent);
      }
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
