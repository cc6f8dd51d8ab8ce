package com.allalin.androidreader.extra;

import android.util.Log;

public class TMLog {

  /**
   * Debug line tagged with the class name.
   */
  public static void ed(Class<?> cls, String message) {
    Log.d(cls.getSimpleName(), message);
  }

  /**
   * Error with its stack trace.
   */
  public static void e(Class<?> cls, Exception e) {
    Log.e(cls.getSimpleName(), String.valueOf(e.getMessage()), e);
  }
}
