package com.allalin.androidreader.core;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;

/**
 * This ScrollView always aligns to a container item boundary after a swipe.
 * 
 */
public class SnappingVerticalScrollView extends ScrollView implements View.OnTouchListener, GestureDetector.OnGestureListener {

  TwixlPageChangedListener pageChangedListener;
  private GestureDetector gestureDetector;

  /**
   * The drag needed to change page is itemHeight / this value. For example, with 1024 px pages it
   * is 1024 / 15 = 68 px.
   */
  private int SWIPE_PAGE_ON_FACTOR = 15; // 10 means 1/10th of the item (page) height is dragged before it will switch (and while snapping)
  protected int maxItem = 0;
  protected int activeItem = 0;
  protected int previousActiveItem = 0;
  private float prevScrollY = 0;
  private boolean start = true;
  protected int itemHeight = 0;
  private boolean busyScrolling;
  private TwixlReaderAndroidActivity activity;
  private boolean longPage;

  public SnappingVerticalScrollView(Context context) {
    super(context);

    setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
    setVerticalFadingEdgeEnabled(false);
    setFadingEdgeLength(0);
  }

  public SnappingVerticalScrollView(TwixlReaderAndroidActivity activity, int amountOfDrawResources, int height, boolean scrollEnabled) {
    this(activity);
    this.activity = activity;

    setVerticalFadingEdgeEnabled(false);
    setFadingEdgeLength(0);
    setSmoothScrollingEnabled(true);
    setVerticalScrollBarEnabled(false);
    setHorizontalScrollBarEnabled(false);

    // Page count. activeItem is clamped to 0 .. maxItem-1.
    maxItem = amountOfDrawResources;
    itemHeight = height;

    gestureDetector = new GestureDetector(activity, this);

    setOnTouchListener(this);
    mScrollEnabled = scrollEnabled;
  }

  /**
   * Animates the scrolling
   */
  @Override
  public boolean onTouch(View view, MotionEvent event) {
    TMLog.ed(getClass(), "onTouch");

    // The active page is re-read from the global position on every touch. It is also saved as
    // previousItem, so scrollFinished only reports a real change.
    activeItem = ReaderApplication.getCurrentPagePosition();
    ReaderApplication.previousItem = activeItem;

    // When scrolling is disabled, or the detector consumes the event (a single tap), the event is
    // consumed here and ScrollView never scrolls.
    if (!gestureDetector.onTouchEvent(event) && mScrollEnabled) {
      boolean returnValue = gestureDetector.onTouchEvent(event);
      int y = (int) event.getRawY();

      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          // A press starts where it lands, so a release without a move turns no page.
          prevScrollY = y;
          break;

        case MotionEvent.ACTION_MOVE:

          // Records the Y of the first move event of a drag. It is reset on release.
          if (start) {
            prevScrollY = y;
            start = false;
          }

          break;

        case MotionEvent.ACTION_UP:

          if (!longPage) {
            start = true;
            int minSwipeDistance = itemHeight / SWIPE_PAGE_ON_FACTOR;

            // A finger moving up past the threshold goes to the next page, and moving down goes to
            // the previous page. Both are clamped at the ends.
            if (prevScrollY - y > minSwipeDistance) {
              if (activeItem < maxItem - 1) {
                activeItem = activeItem + 1;
              }
            } else if (y - prevScrollY > minSwipeDistance) {
              if (activeItem > 0) {
                activeItem = activeItem - 1;
              }
            }
            // Snaps even when the drag was too short, which returns the view to the current page.
            snapToActiveItem(true);
          }
          // Consumes the release so ScrollView does not fling away from the snapped position.
          returnValue = true;
          break;

      }
      return returnValue;
    }

    return true;
  }

  /**
   * Scrolls to the active item
   * 
   * @param busyScrolling
   */
  protected void snapToActiveItem(boolean busyScrolling) {
    TMLog.ed(getClass(), "snapToActiveItem");

    int scrollTo = activeItem * itemHeight;

    // Remembers the page shown for the current article.
    ReaderApplication.articlemap.put(ReaderApplication.currentArticle, activeItem);

    if (busyScrolling) {
      // Flags the smooth scroll before it starts, as it may land at once, so onScrollChanged
      // reports it once it lands. A snap that does not move never lands and is not flagged.
      this.busyScrolling = getScrollY() != scrollTo;
      smoothScrollTo(0, scrollTo);

    } else {
      scrollTo(0, scrollTo);
    }
  }

  /**
   * Finishes the scrolling by checking what the active item is. (And sends
   * events to
   * PageChangedListener (which will render new page if needed))
   */
  private void scrollFinished() {
    TMLog.ed(getClass(), "scrollFinished");

    if ((activeItem != ReaderApplication.previousItem) && (pageChangedListener != null)) {
      pageChangedListener.onPageChanged(activeItem);
    }
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    TMLog.ed(getClass(), "onFling");

    return false;
  }

  @Override
  public boolean onDown(MotionEvent e) {
    TMLog.ed(getClass(), "onDown");

    return false;
  }

  @Override
  public void onLongPress(MotionEvent e) {
  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    TMLog.ed(getClass(), "onScroll");

    return false;
  }

  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    TMLog.ed(getClass(), "onScrollChanged");

    // Only an exact page boundary ends a snap. The change is reported once and the flag is
    // cleared.
    if (t % itemHeight == 0) {
      if (busyScrolling) {
        busyScrolling = false;
        scrollFinished();
      }
    }
  }

  @Override
  public void onShowPress(MotionEvent e) {
  }

  @Override
  public boolean onSingleTapUp(MotionEvent e) {
    TMLog.ed(getClass(), "onSingleTapUp");

    // Records the current page before the activity handles the tap at view-relative coordinates.
    ReaderApplication.articlemap.put(ReaderApplication.currentArticle, activeItem);
    activity.tapCheck(e.getX(), e.getY());
    return true;
  }

  /**
   * Sets the PageChangedListener (if the active item changed it will send
   * events to this
   * listener
   * 
   * @param listener
   *        The listener that will be used after scrolling to an item
   */
  public void setPageChangedListener(TwixlPageChangedListener listener) {
    pageChangedListener = listener;
  }

  private boolean mScrollEnabled;
}
