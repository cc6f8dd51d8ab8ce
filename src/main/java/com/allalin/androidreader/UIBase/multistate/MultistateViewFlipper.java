package com.allalin.androidreader.UIBase.multistate;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

/**
 * Shows one state (slide) at a time.
 */
public class MultistateViewFlipper extends ViewFlipper {

  public MultistateViewFlipper(Context context) {
    super(context);
  }

  /**
   * Stops flipping, drops the images and removes the states.
   */
  public void cleanUp() {
    stopFlipping();
    for (int childIndex = 0; childIndex < getChildCount(); childIndex++) {
      View child = getChildAt(childIndex);
      if (child instanceof ImageView) {
        ((ImageView) child).setImageDrawable(null);
      }
    }
    removeAllViews();
  }
}
