package com.allalin.androidreader.util;

import android.view.View;

public class ViewUtil {

  /**
   * A new unique, non-zero view id.
   */
  public static int getNextViewId() {
    return View.generateViewId();
  }
}
