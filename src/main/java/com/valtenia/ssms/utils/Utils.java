/*
 * General static helpers: the file name for relocated pictures, collection and null helpers,
 * Parcel encoding of booleans and Uris, ringtone names, app restarts via AlarmManager, an email
 * chooser, Base64 and hex encoding, background and network checks, and removal of broken surrogate
 * characters. The restart methods chain from an Intent to a PendingIntent to a scheduled alarm
 * followed by process exit.
 */
package com.valtenia.ssms.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.util.Base64;

import com.valtenia.ssms.MainActivity;
import com.valtenia.ssms.R;
import com.valtenia.ssms.backend.Backend;
import com.valtenia.ssms.domain.Message;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("SimpleDateFormat")
public class Utils {

  private static final String TAG = Utils.class.getName();
  public static final File SAYHEY_PICTURES_DIR = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "sayHEY");
  public static final SimpleDateFormat GALLERY_DATE_FORMATTER = new SimpleDateFormat("yyyyMMdd_HHmmss");

  public static File getRelocatedFile(Message message) {
    assert message != null;
    
    // The name is the message time in yyyyMMdd_HHmmss format, then "-", then the sequence number
    // and ".jpg". Sequence 7, for example, gives "<timestamp>-7.jpg".
    return new File(SAYHEY_PICTURES_DIR,
        GALLERY_DATE_FORMATTER.format(message.getTime().getTime()) + "-" + message.getSeq() + ".jpg");

  }

  public static <T> List<T> toMutableList(T[] array) {
    // Arrays.asList is fixed-size and backed by the array; copying it into an ArrayList lets
    // callers add and remove items.
    return new ArrayList<T>(Arrays.asList(array));
  }

  public static <T> T[] toArray(T... args) {
    return args;
  }


  /**
   * Appends to the given list and returns that same list, in the map's iteration order.
   */
  public static <K, V> List<V> addAllValues(ConcurrentHashMap<K, ? extends V> map, List<V> c) {
    for (V value : map.values()) {
      c.add(value);
    }
    return c;
  }


  /**
   * A null argument is ignored, and an IOException is logged instead of thrown.
   */
  public static void close(Closeable c) {
    if (c != null) {
      try {
        c.close();
      }
      catch (IOException e) {
        Log.e(TAG, "cannot close " + c, e);
      }
    }
  }

  public static boolean matches(Pattern pattern, String s) {
    Matcher m = pattern.matcher(s);
    // matches() requires the whole string to fit the pattern, not just a substring.
    return m.matches();
  }

  public static boolean isEmpty(CharSequence s) {
    return s == null || s.length() == 0;
  }

  public static <T> T ifNull(T obj, T onNull) {
    return obj == null ? onNull : obj;
  }

  public static String charSequenceToString(CharSequence s) {
    return s == null ? null : s.toString();
  }

  public static String getDisplayTime(Date date) {
    // Uses the default locale, with a medium-length date and a short time.
    DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

    return dateFormat.format(date);
  }

  public static void writeBoolean(Parcel out, boolean v) {
    // Stored as one byte, 1 or 0. readBoolean treats any byte other than 1 as false, and reads
    // must follow the same order as writes.
    out.writeByte((byte) (v ? 1 : 0));
  }

  public static boolean readBoolean(Parcel in) {
    return in.readByte() == 1;
  }

  public static void writeUri(Parcel out, Uri uri) {
    // A null Uri is written as a null string, which readUri turns back into null.
    out.writeString((uri == null ? null : uri.toString()));
  }

  public static Uri readUri(Parcel in) {
    String uri = in.readString();
    return (uri != null ? Uri.parse(uri) : null);
  }

  public static String getRingtoneName(Context ctx, Uri uri) {
    Ringtone ringtone = RingtoneManager.getRingtone(ctx, uri);
    String name = null;
    
    if (ringtone != null) {
      try {
        name = ringtone.getTitle(ctx);
      }
      catch (NullPointerException e) {
      }
    }
    
    // Falls back to "Stumm" when no ringtone is found or its title lookup throws a
    // NullPointerException.
    return ifNull(name, "Stumm");
  }

  public static boolean contains(Bundle b, String key) {
    return b == null ? false : b.containsKey(key);
  }

  /**
   * Stops the backend, then restarts the app via {@link MainActivity}.
   * @param context
   * @param exitCode
   * @param delay
   */
  public static void fullRestart(Context context, int exitCode, int delay) {
    // The backend is stopped before the restart alarm is scheduled and the process exits.
    Backend.stop(context);
    restart(context, exitCode, delay, MainActivity.createIntent(context));
  }

  /*
   * Schedules the intent after delay ms and exits the process.
   */
  
  public static void restart(Context context, int exitCode, int delay, Intent i) {
    // The intent is copied with its own flags; the PendingIntent takes none.
    PendingIntent pi = PendingIntent.getActivity(context, 0, new Intent(i), 0);
    restart(context, exitCode, delay, pi);
  }
  
  public static void restart(Context context, int exitCode, int delay, PendingIntent pi) {

    AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // The RTC alarm fires pi at wall-clock time now plus delay ms. AlarmManager holds the alarm
    // outside this process, so it survives System.exit, and no code after this call runs.
    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + delay, pi);
    System.exit(exitCode);
  }
  
  public static void sendEmail(Context ctx, String to, String subject, String body) {
    Intent i = new Intent(Intent.ACTION_SEND);
    i.setType("message/rfc822");
    i.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
    i.putExtra(Intent.EXTRA_SUBJECT, subject);
    i.putExtra(Intent.EXTRA_TEXT, body);
    try {
      ctx.startActivity(Intent.createChooser(i, "Send mail..."));
    }
    catch (ActivityNotFoundException ex) {
      Notificator.bigToast(ctx, ctx.getString(R.string.Utils_noEmailClientsInstalled));
    }
  }

  @SuppressLint("NewApi")
  public static int getMemoryClass(Context ctx) {
    ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
    return activityManager.getMemoryClass();
  }


  public static byte[] encodeBase64(byte[] input) {
    // NO_WRAP omits line breaks and NO_PADDING drops the trailing '=' characters, so 1 input byte
    // yields 2 characters instead of 4.
    return Base64.encode(input, Base64.NO_WRAP|Base64.NO_PADDING);
  }

  /**
   * Converts a byteArray to a HexEncoded string.
   *
   * @param input byte array
   * @return HexEncoded String
   */
  public static String encodeHex(byte[] input) {

    StringBuilder sb = new StringBuilder();

    for (byte c : input) {
      // Masking with 0xff maps a negative byte into 0 to 255, so each byte gives exactly two
      // lowercase digits; -1, for example, becomes "ff".
      sb.append(String.format("%02x", c & 0xff));
    }

    return sb.toString();
  }


  public static boolean isAppOnBackground(Context mContext) {
    boolean returnValue = false;
    try {
      ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
      // Only the top task is checked. The result is true only when its top activity belongs to
      // another package, and an empty list or a SecurityException yields false.
      List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
      if(!tasks.isEmpty()) {
        ComponentName topActivity = tasks.get(0).topActivity;
        if (!topActivity.getPackageName().equals(mContext.getPackageName())) {
          returnValue = true;
        }
      }
    }
    catch(SecurityException e) {
      Log.e(TAG,"isAppOnBackground",e);
    }
    return returnValue;
  }

  public static boolean isNetworkAvailable(Context mContext) {
    ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    // True only if there is an active network and it reports itself connected.
    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
  }
  
  /**
   * Removes each high surrogate that is not followed by a low surrogate, restarting the scan on
   * the shortened string after each removal. For example, "a", a lone high surrogate, then "b"
   * becomes "ab". Low surrogates without a preceding high surrogate are kept.
   */
  public static String sanitize(String s) {
    char c;
    for (int i = 0; i<s.length(); i++) {
      c = s.charAt(i);
      if (Character.isHighSurrogate(c)) {
        if (i+1==s.length() || !Character.isLowSurrogate(s.charAt(i+1))) {
          return sanitize(s.substring(0, i)+s.substring(Math.min(i+1, s.length()), s.length()));
        }
      }
    }
    return s;
  }
}
