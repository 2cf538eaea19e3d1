/*
 * Robolectric does not run the activities or services an app starts, so Phone plays that part. It
 * keeps its own stack of activity controllers and a list of service controllers. Every action ends
 * with step. step advances the main looper by the real time since the last step, creates or
 * restarts requested services, and opens requested activities of the app. Requests to other apps
 * go to outside. step also tears down finishing activities, hands their result to the one below,
 * and resumes the new top. until and idle repeat step with short sleeps. A SecurityManager turns
 * the app's System.exit into Exit, and after that step does nothing. The address book and
 * providers are static and shared by every Phone in the JVM.
 */
package com.valtenia.ssms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.valtenia.ssms.backend.Backend;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the system's part for the app under Robolectric: creates the services the app starts,
 * builds each activity it starts, closes the ones it finishes and lets the loopers run.
 */
public class Phone {

  /**
   * Oldest first; the last entry is the activity in front and the only one resumed.
   */
  private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
  /**
   * Each service class gets one controller, which later start requests reuse.
   */
  private final List<ServiceController<? extends Service>> services = new ArrayList<>();

  public final Application app = RuntimeEnvironment.getApplication();

  /** What the app asked other apps to do (share, e-mail, call, pick...), oldest first. */
  public final List<Intent> outside = new ArrayList<>();

  /** The app's System.exit, turned into this so that it ends the app and not the test's JVM. */
  public static class Exit extends SecurityException {
    Exit(int status) {
      super("System.exit(" + status + ")");
    }
  }

  /**
   * Set by step when Exit is caught and never cleared, so an exited Phone stays inert.
   */
  private boolean exited;

  /** Real time at the last step: the phone's clock keeps pace with it, so that delayed tasks run. */
  private long clock = System.nanoTime();

  public Phone() {
    // Only exits from the app's code are stopped; the test runner still exits as usual.
    if (System.getSecurityManager() == null) {
      System.setSecurityManager(new SecurityManager() {
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkExit(int status) {
          // Walks the current call stack. Any frame in the com.valtenia.ssms package, except Phone
          // and its nested classes, which share its name as a prefix, turns the exit into Exit.
          for (StackTraceElement e : new Throwable().getStackTrace()) {
            if (e.getClassName().startsWith("com.valtenia.ssms.") && !e.getClassName().startsWith(Phone.class.getName())) {
              throw new Exit(status);
            }
          }
        }
      });
    }
    // A phone of the app's era lets an app file its own notification tone with its path.
    provide("media", new TableProvider("_data", "title", "mime_type", "artist", "is_ringtone", "is_notification", "is_alarm", "is_music"));
  }

  /** Puts a provider of the phone's in place under the given authority. */
  public static void provide(String authority, ContentProvider provider) {
    ProviderInfo info = new ProviderInfo();
    info.authority = authority;
    // attachInfo before registering so the provider knows its authority and context.
    provider.attachInfo(RuntimeEnvironment.getApplication(), info);
    ShadowContentResolver.registerProviderInternal(authority, provider);
  }

  /**
   * Created on the first contact and kept for the whole JVM, so entries add up across Phones and
   * tests.
   */
  private static TableProvider addressBook;
  private static int entries;

  /** Puts an entry with one number into the phone's address book, which it sets up first. */
  public static void contact(String name, String number) {
    if (addressBook == null) {
      addressBook = new TableProvider("display_name", "photo_thumb_uri", "has_phone_number", "contact_id", "data1") {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
          // A phone_lookup path matches on the last eight digits, ignoring spaces. For example,
          // "0160 2222222" gives the digits "01602222222" and the pattern "%02222222". A shorter
          // number keeps all its digits because of Math.max.
          if (uri.getPath().startsWith("/phone_lookup/")) {
            // a number's entries, matched on its last eight digits
            String digits = uri.getLastPathSegment().replaceAll("\\D", "");
            selection = "replace(data1, ' ', '') LIKE ?";
            args = new String[] {"%" + digits.substring(Math.max(0, digits.length() - 8))};
          }
          return super.query(uri, projection, selection, args, order);
        }
      };
      provide(ContactsContract.AUTHORITY, addressBook);
    }
    ContentValues v = new ContentValues();
    // _id and contact_id share one running count, so each entry is its own contact.
    v.put("_id", ++entries);
    v.put("contact_id", entries);
    v.put("display_name", name);
    v.put("has_phone_number", 1);
    v.put("data1", number);
    // The path is not used to pick a table; insert only uses it for the change notice and the
    // returned Uri.
    addressBook.insert(ContactsContract.Contacts.CONTENT_URI, v);
  }

  /** A phone's content store: one table with the given columns, whatever the path. */
  public static class TableProvider extends ContentProvider {
    /**
     * A null path gives an in-memory database, which is lost with the provider.
     */
    private final SQLiteDatabase db = SQLiteDatabase.create(null);

    public TableProvider(String... columns) {
      // Columns are untyped and named as given; _id is added as the key.
      db.execSQL("CREATE TABLE t (_id INTEGER PRIMARY KEY, " + String.join(", ", columns) + ")");
    }

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      String id = uri.getLastPathSegment();
      // A numeric last segment limits the query to that row, with any other selection ANDed on.
      // For example, ".../contacts/3" with "x" gives "_id = 3 AND (x)".
      if (id != null && id.matches("\\d+")) {
        selection = "_id = " + id + (selection == null ? "" : " AND (" + selection + ")");
      }
      return db.query("t", projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      long id = db.insert("t", null, values);
      // Observers are notified for the given Uri, so screens that watch it reload.
      app().getContentResolver().notifyChange(uri, null);
      return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      // The notice is sent even when no row changed.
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
      // The intent must name its component; its class must be an Activity.
      Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
      // singleTask and singleTop: the running instance gets the intent, unless it is finishing
      int mode = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
      // A standard launch mode skips this loop and always builds a new instance. Otherwise the
      // search runs from the top for a live instance of the class.
      for (int i = stack.size() - 1; i >= 0 && mode != ActivityInfo.LAUNCH_MULTIPLE; i--) {
        if (type.isInstance(stack.get(i).get()) && !stack.get(i).get().isFinishing()) {
          // singleTop reuses an instance only when it is already on top; otherwise the loop stops
          // and a new one is built.
          if (mode == ActivityInfo.LAUNCH_SINGLE_TOP && i != stack.size() - 1) {
            break;
          }
          // Activities above the instance are destroyed. For example, [Main, Conv, Edit] opening a
          // singleTask Main leaves [Main]. Main was stopped, so it is restarted before it gets the
          // new intent, while a top instance is only paused.
          boolean stopped = i != stack.size() - 1;
          while (stack.size() > i + 1) {
            stack.remove(stack.size() - 1).pause().stop().destroy();
          }
          if (stopped) {
            top().restart().newIntent(intent).resume();
          } else {
            top().pause().newIntent(intent).resume();
          }
          return this;
        }
      }
      ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
      // The old top is paused and stopped before the new one goes through setup, which takes it to
      // resumed.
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
    // step runs before every check, so even a true condition gets one step. The deadline is tested
    // only after a false check. Checked exceptions from the condition are wrapped, while assertion
    // errors and runtime exceptions pass through unchanged.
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
    // The name of the wait is the class's simple name, as in "MainActivity in front".
    until(type.getSimpleName() + " in front", 20, () -> type.isInstance(front()));
    return type.cast(front());
  }

  /** Answers a request for a result (one of {@link #outside}'s, or the app's own), as the activity that took it would. */
  public Phone answer(Intent request, int resultCode, Intent data) {
    // Delivers the result and then steps, so the front activity can react to it.
    result(request, resultCode, data);
    step();
    return this;
  }

  /** Gives the activity in front the result of the request, if it asked for one. */
  private void result(Intent request, int resultCode, Intent data) {
    try {
      // An NPE whose message starts with "No intent matches" means the front activity did not
      // start this request; it is ignored, and any other NPE is rethrown.
      shadowOf(front()).receiveResult(request, resultCode, data);
    } catch (NullPointerException e) {
      if (e.getMessage() == null || !e.getMessage().startsWith("No intent matches")) {
        throw e;
      }
    }
  }

  /** Presses the back key. */
  public Phone back() {
    // Down and up are both sent, as a real key press sends them, and step then closes the activity
    // if it finished.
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

  /** The list row that shows the given text on the screen in front, or null. */
  public View row(String text) {
    View row = shown(front().getWindow().getDecorView(), text);
    // Climbs from the matching text view to the ancestor whose parent is an AdapterView. It gives
    // null if the text is not inside a list.
    while (row != null && !(row.getParent() instanceof AdapterView)) {
      row = row.getParent() instanceof View ? (View) row.getParent() : null;
    }
    return row;
  }

  /** Taps the list row that shows the given text on the screen in front. */
  public Phone tapRow(String text) {
    View row = listRow(text);
    AdapterView<?> list = (AdapterView<?>) row.getParent();
    // The click goes through the list with the row's position and id, as a real tap would, so item
    // listeners fire.
    int position = list.getPositionForView(row);
    list.performItemClick(row, position, list.getItemIdAtPosition(position));
    step();
    return this;
  }

  /** Long-presses the list row that shows the given text on the screen in front. */
  public Phone longPressRow(String text) {
    View row = listRow(text);
    AdapterView<?> list = (AdapterView<?>) row.getParent();
    int position = list.getPositionForView(row);
    // The long-click listener is called directly, so a list without one throws.
    list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
    step();
    return this;
  }

  private View listRow(String text) {
    View row = row(text);
    if (row == null) {
      throw new AssertionError("no row \"" + text + "\" on " + front() + "\nscreen: " + texts());
    }
    return row;
  }

  private static View shown(View view, String text) {
    // A hidden view hides its whole subtree; the search is depth-first and the text must equal the
    // view's text exactly.
    if (view.getVisibility() != View.VISIBLE) {
      return null;
    }
    if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
      return view;
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      View found = shown(((ViewGroup) view).getChildAt(i), text);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /** Types the text into the field with the given id, in the dialog in front or on the screen. */
  public Phone type(int id, String text) {
    Dialog dialog = dialog();
    // A field in the front dialog wins over one with the same id on the screen.
    View field = dialog == null ? null : dialog.findViewById(id);
    field = field == null ? front().findViewById(id) : field;
    if (field == null) {
      throw new AssertionError("no field " + id + " on " + front());
    }
    ((TextView) field).setText(text);
    step();
    return this;
  }

  /** Taps what shows the given text (a button's label), in the dialog in front or on the screen. */
  public Phone press(String label) {
    // An array, so the waiting lambda can hand out the view it found.
    View[] target = {null};
    until("\"" + label + "\" to press", 20, () -> {
      Dialog dialog = dialog();
      target[0] = dialog == null ? null : find(dialog.getWindow().getDecorView(), label, null);
      target[0] = target[0] == null ? find(front().getWindow().getDecorView(), label, null) : target[0];
      // The wait also requires the view to be enabled, so a disabled button is retried until the
      // timeout.
      return target[0] != null && target[0].isEnabled();
    });
    // List items, as in menus, are clicked through the list so that item listeners run.
    if (target[0].getParent() instanceof AdapterView) {   // an item of a list, as in a menu
      AdapterView<?> list = (AdapterView<?>) target[0].getParent();
      int position = list.getPositionForView(target[0]);
      list.performItemClick(target[0], position, list.getItemIdAtPosition(position));
    } else {
      target[0].performClick();
    }
    step();
    return this;
  }

  /** The first shown view with the text that a tap reaches: the view itself or one it lies in. */
  private static View find(View view, String text, View clickable) {
    if (view.getVisibility() != View.VISIBLE) {
      return null;
    }
    // The nearest clickable view or list item above is carried down. Text inside a non-clickable
    // child returns that ancestor, and text with no such ancestor is not pressable.
    clickable = view.isClickable() || view.getParent() instanceof AdapterView ? view : clickable;
    if (clickable != null && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
      return clickable;
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      View found = find(((ViewGroup) view).getChildAt(i), text, clickable);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /** The dialog in front, or null. */
  public Dialog dialog() {
    List<Dialog> shown = ShadowDialog.getShownDialogs();
    // From the newest dialog back, the first one still showing.
    for (int i = shown.size() - 1; i >= 0; i--) {
      if (shown.get(i).isShowing()) {
        return shown.get(i);
      }
    }
    return null;
  }

  /** Whether the text shows on the screen in front or in the dialog in front, or showed as a toast. */
  public boolean shows(String text) {
    Dialog dialog = dialog();
    StringBuilder sb = new StringBuilder(texts());
    if (dialog != null) {
      collect(dialog.getWindow().getDecorView(), sb);
    }
    // Toasts count even after they are gone, since ShadowToast remembers the ones shown.
    return sb.toString().contains(text) || ShadowToast.showedToast(text);
  }

  /** Whether the app has ended its process (System.exit); the app then runs no more. */
  public boolean exited() {
    return exited;
  }

  /** What the app asked the alarm service to start after it exited, or null. */
  public Intent restartIntent() {
    // Only the next scheduled alarm is read, and its PendingIntent gives the intent it would
    // start.
    ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    return alarm == null ? null : shadowOf(alarm.operation).getSavedIntent();
  }

  /** Lets the app run for the given milliseconds. */
  public Phone idle(int millis) {
    long end = System.currentTimeMillis() + millis;
    // At least one step, even for zero milliseconds.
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
    try {
      // After an exit the app's code no longer runs on any step.
      if (!exited) {
        run();
      }
    } catch (Exit e) {
      exited = true;
    }
  }

  private void run() {
    long now = System.nanoTime();
    // The looper's clock is moved forward by the real time that has passed, so delayed tasks run
    // at about real speed.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
    clock = now;
    ShadowApplication shadowApp = shadowOf(app);
    Intent intent;
    // Services come first, so an activity opened in the same step finds the services it asked for
    // already created.
    while ((intent = shadowApp.getNextStartedService()) != null) {
      startService(intent);
    }
    while ((intent = shadowApp.getNextStartedActivity()) != null) {
      // Only explicit intents for this package go on the stack; others, including intents with no
      // component, go to outside.
      if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
        open(intent);
      } else {
        outside.add(intent);
      }
    }
    boolean closed = false;
    // Walks down from the top and removes every finishing activity. Only the one that was on top
    // hands its result to the activity that is on top at that moment, and only if one is left.
    for (int i = stack.size() - 1; i >= 0; i--) {
      if (stack.get(i).get().isFinishing()) {
        boolean top = i == stack.size() - 1;
        closed |= top;
        Activity a = stack.remove(i).pause().stop().destroy().get();
        if (top && !stack.isEmpty()) {
          result(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        }
      }
    }
    // The new top was stopped when the removed one opened over it, so it is restarted and resumed.
    if (closed && !stack.isEmpty()) {
      top().restart().start().resume();
    }
    // Runs what the lifecycle calls and started components posted during this step.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void startService(Intent intent) {
    for (ServiceController<? extends Service> s : services) {
      // A running service receives the intent as a further start command instead of a second
      // instance.
      if (s.get().getClass().getName().equals(intent.getComponent().getClassName())) {
        s.withIntent(intent).startCommand(0, 0);
        return;
      }
    }
    try {
      Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
      ServiceController<? extends Service> controller = Robolectric.buildService(type, intent);
      services.add(controller);
      // A new service is created and then receives its first start command.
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
    // Each non-empty text ends with a newline, so texts from neighbouring views are not joined
    // into one word when checked with contains.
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
