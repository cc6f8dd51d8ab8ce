package com.allalin.androidreader;

import android.graphics.Color;

public class Util {

  /**
   * Turns "#RRGGBB" and an opacity from 0 to 1 into an ARGB colour.
   */
  public static int getColorFromStringWithOpacity(String color, double opacity) {
    return (Color.parseColor(color) & 0xFFFFFF) | ((int) Math.round(opacity * 255) << 24);
  }
}
