package com.allalin.androidreader.UIBase.scrollable;

import android.content.Context;
import android.widget.ScrollView;

/**
 * Scrollable content placed on a page.
 */
public class ScrollableView extends ScrollView {

  public ScrollableView(Context context) {
    super(context);
  }

  /**
   * Drops the content.
   */
  public void cleanUp() {
    removeAllViews();
  }
}
