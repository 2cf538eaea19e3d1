/*
 * Compares the device's API level with a given level: atLeast is inclusive and lessThan is
 * exclusive, so exactly one of them is true for any level.
 */
package com.valtenia.ssms.utils;

import android.os.Build;

public class VersionUtils {

  public static boolean atLeast(int version) {
    return Build.VERSION.SDK_INT >= version;
  }
  
  public static boolean lessThan(int version) {
    return Build.VERSION.SDK_INT < version;
  }
}
