/*
 * Static helpers for the soft keyboard, spannable text, dp-to-pixel conversion, dimming ImageViews
 * and inflating layouts. The keyboard methods look up the InputMethodManager from the activity.
 * The span methods append text to a builder and mark only the newly added range.
 * AfterTextChangedListener gives empty bodies for two TextWatcher callbacks, so subclasses supply
 * only afterTextChanged.
 */
package com.valtenia.ssms.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

public class UIUtils {

  private static final String TAG = UIUtils.class.getName();

  public static int grey = Color.parseColor("#323232");
  public static int lightGrey = Color.parseColor("#3e3e3e");

  public static void openKeyboard(Activity activity, View view) {
    openKeyboard(activity, view, InputMethodManager.SHOW_IMPLICIT);
  }

  public static void openKeyboard(Activity activity, View view, int flag) {
    // Focus is requested first so the input method has a view to attach to.
    view.requestFocus();
    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(view, flag);
  }

  public static void closeKeyboard(Activity activity) {
    // Hides the keyboard for the currently focused view; with no focus it only logs.
    closeKeyboard(activity, activity.getCurrentFocus(), InputMethodManager.HIDE_NOT_ALWAYS);
  }

  public static void closeKeyboard(Activity activity, int flags) {
    closeKeyboard(activity, activity.getCurrentFocus(), flags);
  }

  public static void closeKeyboard(Activity activity, View focusView, int flags) {
    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (focusView != null) {
      imm.hideSoftInputFromWindow(focusView.getWindowToken(), flags);
    }
    else {
      Log.d(TAG, "cannot close, no focus");
    }
  }

  public static SpannableStringBuilder styleAsLink(String text) {
    return setSpan(text, new UnderlineSpan(), new ForegroundColorSpan(Color.rgb(10, 140, 180)));
  }

  public static SpannableStringBuilder setSpan(String text, Object... spanList) {
    return addSpan(new SpannableStringBuilder(), text, spanList);
  }

  /**
   * Each span covers only the appended text, from the old length to the old length plus
   * text.length(). For example, with "ab" already in the builder, appending "cde" spans 2 to 5.
   * The flags value is 0.
   */
  public static SpannableStringBuilder addSpan(SpannableStringBuilder builder, String text, Object... spanList) {
    int from = builder.length();
    builder.append(text);
    for (Object span : spanList) {
      builder.setSpan(span, from, from + text.length(), 0);
    }
    return builder;
  }


  /**
   * Subclasses still have to implement afterTextChanged, which this class leaves undeclared.
   */
  public abstract static class AfterTextChangedListener implements TextWatcher {

    public void beforeTextChanged(CharSequence s, int start,
        int count, int after) {

    }

    public void onTextChanged(CharSequence s, int start, int before,
        int count) {

    }

  }

  /**
   * applyDimension scales dips by the display density, and the cast truncates. For example, 10
   * dips at density 2.0 gives 20 pixels, and 10.3 dips gives 20 rather than 20.6.
   */
  public static int dipsToPixels(Context context, float dips) {
    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, displayMetrics);
  }

  public static void setPadding(Context ctx, View view, int left, int top, int right, int bottom) {
    // All four padding arguments are in dips and are each converted to pixels.
    view.setPadding(dipsToPixels(ctx, left), dipsToPixels(ctx, top), dipsToPixels(ctx, right), dipsToPixels(ctx, bottom));
  }

  private static Typeface messageTypeface = null;

  //alpha 0 - 255
  public static void enable(ImageView v) {
    Drawable d = v.getDrawable();
    if (d != null) {
      d.setAlpha(255);
    }
    v.setEnabled(true);
  }

  public static void disable(ImageView v) {
    Drawable d = v.getDrawable();
    if (d != null) {
      // 45 out of 255 leaves the image at about 18 percent opacity; enable restores 255.
      d.setAlpha(45);
    }
    v.setEnabled(false);
  }

  public static View inflate(Context ctx, int id) {
    // Inflates with a null parent, so the layout_* attributes on the layout's root are not
    // applied.
    return ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(id, null);
  }


}
