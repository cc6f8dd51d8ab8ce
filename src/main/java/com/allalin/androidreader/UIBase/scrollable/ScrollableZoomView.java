package com.allalin.androidreader.UIBase.scrollable;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Zoomable content placed on a page.
 */
public class ScrollableZoomView extends FrameLayout {

  public ScrollableZoomView(Context context) {
    super(context);
  }

  /**
   * Drops the content.
   */
  public void cleanUp() {
    removeAllViews();
  }
}
