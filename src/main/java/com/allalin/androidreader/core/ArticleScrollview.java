/*
 * Shows one article's pages stacked in a vertical snapping scroll view, with one PageImageView per
 * page, and keeps only the active page and its direct neighbours rendered. Navigation comes from
 * swipes, where the superclass calls onPageChanged once a snap lands, or from gotoPage, next,
 * previous, first, last and movetoPage. A step strips the extra views from the page container,
 * renders the active page with a load listener and renders its neighbours. Once the active page
 * has loaded, the listener checks autoplay, snaps to it and resets pages outside the kept window.
 * At an article's first or last page, previous and next pass control to the activity's pager
 * instead.
 */
package com.allalin.androidreader.core;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.multistate.MultistateViewFlipper;
import com.allalin.androidreader.UIBase.scrollable.ScrollableView;
import com.allalin.androidreader.UIBase.scrollable.ScrollableZoomView;
import com.allalin.androidreader.UIBase.webview.UIWebview;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.util.ViewUtil;

import java.util.ArrayList;

/**
 * Vertical scrollview used to display the different pages in a vertical layout
 * 
 */
public class ArticleScrollview extends SnappingVerticalScrollView implements TwixlPageChangedListener {

  /**
   * Tag given to the page container, so the container can be told apart from page views, which are
   * tagged with their integer page index.
   */
  public String DEFAULT_PAGE_TYPE = "default";

  private RelativeLayout pagesContainerLayout;
  /**
   * Filled in page order by init, so a list index, a page's tag and its index in articlePages all
   * name the same page.
   */
  private ArrayList<PageImageView> pageImageViews = new ArrayList<PageImageView>();

  private ArrayList<Page> articlePages = new ArrayList<Page>();
  private TwixlReaderAndroidActivity activity;
  /**
   * -1 means no scroll target is pending; otherwise it holds the scroll offset that movetoPage
   * could not yet reach.
   */
  private int desiredScrollY = -1;
  /**
   * Non-null only while a deferred scroll is waiting for a layout pass.
   */
  private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
  /**
   * Id of the page view added just before, used as the BELOW anchor for the next page in init.
   */
  private int previousPageViewId;
  /**
   * Used both as this view's tag and as the prefix of every history entry.
   */
  private int articleIndex;

  public ArticleScrollview(TwixlReaderAndroidActivity activity, int articleIndex, ArrayList<Page> articlePages, double pageHeight, boolean scrollEnabled) {
    // The superclass stores the page count as maxItem and the truncated page height as itemHeight,
    // so a height of 812.7 gives 812-pixel snap steps.
    super(activity, articlePages.size(), (int) pageHeight, scrollEnabled);

    this.activity = activity;
    this.articlePages = articlePages;
    this.articleIndex = articleIndex;
    // Registers this view so that a finished swipe snap calls onPageChanged.
    setPageChangedListener(this);
    // Runs last because init reads articlePages and articleIndex, which must already be set.
    init();

  }

  /**
   * Displays the article
   */
  public void init() {
    TMLog.ed(getClass(), "init");

    int width = (int) ReaderApplication.width;
    int height = (int) ReaderApplication.height;

    setTag(articleIndex);

    pagesContainerLayout = new RelativeLayout(this.activity);
    // The container is one screen wide and one screen high per page, so 4 pages at a height of
    // 1000 make it 4000 tall.
    pagesContainerLayout.setLayoutParams(new ViewGroup.LayoutParams(width, articlePages.size() * height));
    pagesContainerLayout.setBackgroundColor(Util.getColorFromStringWithOpacity(this.activity.properties.getScrollerBackground(), 1.0));
    pagesContainerLayout.setTag(DEFAULT_PAGE_TYPE);

    for (int pageIndex = 0; pageIndex < articlePages.size(); pageIndex++) {

      PageImageView pageBackgroundImageView = new PageImageView(this.activity, articlePages.get(pageIndex));
      pageBackgroundImageView.setLayerType(View.LAYER_TYPE_NONE, null);
      int viewId = ViewUtil.getNextViewId();
      pageBackgroundImageView.setId(viewId);
      pageBackgroundImageView.setTag(pageIndex);

      int offsetX = (int) Math.round(ReaderApplication.offsetX);
      int offsetY = (int) Math.round(ReaderApplication.offsetY);

      // Each page is inset by the offsets on every side, so its slot stays one full height. With a
      // height of 1000 and offsetY 20, the view is 960 tall with 20 above and below, and page k
      // starts at k*1000+20.
      RelativeLayout.LayoutParams pageLayoutParams = new RelativeLayout.LayoutParams(width - (2 * offsetX), height - (2 * offsetY));

      // Chains each page below the one added before it. For the first page the anchor is still the
      // field's initial 0.
      pageLayoutParams.addRule(RelativeLayout.BELOW, previousPageViewId);
      pageLayoutParams.setMargins(offsetX, offsetY, offsetX, offsetY);
      pageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      pageImageViews.add(pageBackgroundImageView);

      pageBackgroundImageView.setLayoutParams(pageLayoutParams);
      pagesContainerLayout.addView(pageBackgroundImageView, pageLayoutParams);

      // Saved so the next page in the loop anchors below this one.
      previousPageViewId = viewId;
    }

    addView(pagesContainerLayout);

  }

  /**
   * onPageChanged
   */
  @Override
  public void onPageChanged(final int pageIndex) {
    TMLog.ed(getClass(), "onPageChanged");

    activity.stopTimer();
    removePreviousAutoPlay();

    // Runs once the new page has loaded and checks autoplay for the page index captured here.
    PageImageView.ArticleLoadingListener articleLoadingListener = new PageImageView.ArticleLoadingListener() {
      @Override
      public void articleLoaded() {
        activity.checkAutoPlay(articlePages.get(pageIndex));
      }
    };

    // The history entry is the article index and the 1-based page number, so page index 0 of
    // article 2 is recorded as "2/1".
    activity.addHistory(articleIndex + "/" + (pageIndex + 1));
    // Renders the new page and both neighbours; renderPage ignores indices outside the article.
    // Pages exactly two away are reset, so on page 3 pages 2 to 4 are rendered and pages 1 and 5
    // are reset.
    renderPage(pageIndex, articleLoadingListener);
    renderPage(pageIndex + 1);
    renderPage(pageIndex - 1);
    cleanUp(pageIndex - 2);
    cleanUp(pageIndex + 2);

  }

  /**
   * removePreviousAutoPlayMedia if this view is part of autoplaymedia
   */
  public void removePreviousAutoPlay() {
    // Removes every child of the page container except the PageImageViews. Before each removal it
    // stops or releases what the child holds.
    TMLog.ed(getClass(), "removePreviousAutoPlay ");

    // loop over the pages, remove all views positioned widgets etc, except the PageImageView (normal image that covers the entire
    // page is seen as a normal background image, so should not be deleted)
    for (int childIndex = 0; childIndex < pagesContainerLayout.getChildCount(); childIndex++) {

      View childView = pagesContainerLayout.getChildAt(childIndex);
      // PageImageViews are the page backgrounds and are the only children kept.
      if (childView != null && !(childView instanceof PageImageView)) {
        // Only the first matching branch runs, so the specific view types are tested before the
        // generic ImageView and FrameLayout.
        if (childView instanceof MultistateViewFlipper) {
          ((MultistateViewFlipper) childView).cleanUp();

        } else if (childView instanceof ScrollableView) {
          ((ScrollableView) childView).cleanUp();

        } else if (childView instanceof ScrollableZoomView) {
          ((ScrollableZoomView) childView).cleanUp();

        } else if (childView instanceof ImageView) {
          ((ImageView) childView).setImageBitmap(null);

        } else if (childView instanceof FrameLayout) {
          // Unloads web views found only along one fixed nesting: FrameLayout, FrameLayout,
          // LinearLayout, FrameLayout, UIWebview. Web views at any other depth are not unloaded.
          FrameLayout outerFrame = (FrameLayout) childView;
          // may need to make recursive later
          for (int j = 0; j < outerFrame.getChildCount(); j++) {

            View c = outerFrame.getChildAt(j);
            if (c instanceof FrameLayout) {
              FrameLayout fl = (FrameLayout) c;
              for (int k = 0; k < fl.getChildCount(); k++) {

                View c2 = fl.getChildAt(k);
                if (c2 instanceof LinearLayout) {
                  LinearLayout ll = (LinearLayout) c2;
                  for (int l = 0; l < ll.getChildCount(); l++) {

                    View c3 = ll.getChildAt(l);
                    if (c3 instanceof FrameLayout) {
                      FrameLayout fl2 = (FrameLayout) c3;
                      for (int m = 0; m < fl2.getChildCount(); m++) {

                        View c4 = fl2.getChildAt(m);
                        if (c4 instanceof UIWebview) {
                          ((UIWebview) c4).unloadWebview();
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }

        try {
          pagesContainerLayout.removeView(childView);
        } catch (Exception e) {
          TMLog.e(getClass(), e);
        }
        // Removing a child shifts the later ones down one slot, so the index steps back and the
        // next loop pass reads the child that moved into this slot.
        childIndex--;
      }
    }
  }

  /**
   * Renders the page with the specific page index.
   *
   * @param pageIndex
   */
  public void renderPage(int pageIndex) {
    // Renders the page without a load listener, as done for neighbouring pages.
    renderPage(pageIndex, null);
  }

  /**
   * Renders the page with the specific page index.
   * 
   * @param pageIndex
   * @param articleLoadingListener
   */
  public void renderPage(int pageIndex, PageImageView.ArticleLoadingListener articleLoadingListener) {
    TMLog.ed(getClass(), "renderPage");

    // Indices outside the article are ignored, so callers can pass activeItem - 1 on the first
    // page or activeItem + 1 on the last.
    if (pageIndex >= 0 && pageIndex < pageImageViews.size()) {
      PageImageView pageImageView = pageImageViews.get(pageIndex);
      if (pageImageView != null) {
        pageImageView.render(articleLoadingListener);
      }
    }
  }

  /**
   * Moves to the page with the specific page index.
   * 
   * @param pageId
   */
  public void movetoPage(int pageId) {

    // Only the position changes here; no page is rendered, reset or added to history.
    activeItem = pageId;
    TMLog.ed(getClass(), "movetoPage");

    // For example, page 2 with an item height of 1000 scrolls to 2000.
    int scrollTo = activeItem * itemHeight;
    scrollTo(0, scrollTo);

    // Cleared before the check, so a scroll that lands at once cancels a target left by an earlier
    // call. A listener still registered then sees -1, keeps the current offset and removes itself.
    desiredScrollY = -1;

    // If the scroll did not take effect, for example because layout has not happened yet, the
    // target is kept and applied on a later global layout.
    if (getScrollY() != scrollTo) {
      desiredScrollY = scrollTo;
      if (globalLayoutListener == null) {
        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            // Layouts that leave this view unsized, for example while it is hidden, keep the
            // target. Once it is reached, the listener is removed.
            int targetScrollY = (desiredScrollY == -1) ? getScrollY() : desiredScrollY;

            scrollTo(0, targetScrollY);

            if (getScrollY() == targetScrollY) {
              desiredScrollY = -1;
              getViewTreeObserver().removeOnGlobalLayoutListener(this);
              globalLayoutListener = null;
            }
          }
        };
        // At most one listener is registered at a time. Later calls only update desiredScrollY.
        getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
      }
    }
    TMLog.ed(getClass(), "onTouch");
  }

  /**
   * Goto to the page with the specific page index.
   * 
   * @param pageId
   */
  public void gotoPage(final int pageId) {
    TMLog.ed(getClass(), "gotoPage");

    // Asking for the page that is already active does nothing.
    if (pageId != activeItem) {

      activity.stopTimer();
      removePreviousAutoPlay();

      previousActiveItem = activeItem;

      activeItem = pageId;

      // The listener reads activeItem and previousActiveItem when the page finishes loading, not
      // when it is created.
      PageImageView.ArticleLoadingListener articleLoadingListener = new PageImageView.ArticleLoadingListener() {

        @Override
        public void articleLoaded() {
          activity.checkAutoPlay(articlePages.get(activeItem));

          // Jumps without animation and does not set the busy flag, so onScrollChanged does not
          // call onPageChanged again.
          snapToActiveItem(false);

          // The three checks reset the previous page and its two neighbours unless they fall in
          // the new window of active-1 to active+1. Going from page 5 to page 1 keeps pages 0 to 2
          // and resets 4, 5 and 6.
          if (previousActiveItem != activeItem && previousActiveItem != activeItem + 1 && previousActiveItem != activeItem - 1) {
            cleanUp(previousActiveItem);
          }

          if ((previousActiveItem - 1) != activeItem && (previousActiveItem - 1) != activeItem + 1 && (previousActiveItem - 1) != activeItem - 1) {
            cleanUp(previousActiveItem - 1);
          }

          if ((previousActiveItem + 1) != activeItem && (previousActiveItem + 1) != activeItem + 1 && (previousActiveItem + 1) != activeItem - 1) {
            cleanUp(previousActiveItem + 1);
          }

        }
      };

      activity.addHistory(articleIndex + "/" + (activeItem + 1));

      renderPage(activeItem, articleLoadingListener);
      renderPage(activeItem + 1);
      renderPage(activeItem - 1);
    }
  }

  /**
   * Goto previous page in the article.
   * 
   * @param changeArticle
   */
  public void previous(boolean changeArticle) {
    TMLog.ed(getClass(), "previous");

    activity.stopTimer();
    removePreviousAutoPlay();

    // On the first page the article changes only when changeArticle is true; otherwise the method
    // only stops the timer and removes the extra views.
    if (activeItem == 0) {// once reached the begin of one article, get the previous page of previous article that user browsed.
      if (changeArticle) {
        cleanUp(activeItem);
        cleanUp(activeItem + 1);

        // There is no earlier article when the current one is index 0, and then nothing moves.
        int requestedIndex = ReaderApplication.currentArticle - 1;
        if (requestedIndex >= 0) {
          ReaderApplication.currentArticle--;
          ArticleScrollview previousScrollview = (ArticleScrollview) activity.getItemAt(requestedIndex);
          activity.myPager.previous();
          // The previous article opens on its last page.
          previousScrollview.last();
        }
      }
    } else {
      activeItem--;

      PageImageView.ArticleLoadingListener articleLoadingListener = new PageImageView.ArticleLoadingListener() {

        @Override
        public void articleLoaded() {
          activity.checkAutoPlay(articlePages.get(activeItem));

          // clean up old media not needed anymore
          cleanUp(activeItem - 2);
          // After a one-page step, the pages two away fall outside the kept window.
          cleanUp(activeItem + 2);

          snapToActiveItem(false);
        }
      };

      activity.addHistory(articleIndex + "/" + (activeItem + 1));

      renderPage(activeItem, articleLoadingListener);
      renderPage(activeItem + 1);
      renderPage(activeItem - 1);
    }
  }

  /**
   * Goto next page in the article.
   * 
   * @param changeArticle
   */
  public void next(boolean changeArticle) {
    TMLog.ed(getClass(), "next");

    activity.stopTimer();
    removePreviousAutoPlay();

    // maxItem is the page count, so with 5 pages the last index is 4.
    if (activeItem == (maxItem - 1)) {// once reached the end of one article, get the next page of next article that user browsed.
      if (changeArticle) {
        // Only the last two pages are reset, since those are the only ones the window at the end
        // holds.
        cleanUp(activeItem);
        cleanUp(activeItem - 1);

        activity.myPager.next();

      }

    } else {
      activeItem++;

      PageImageView.ArticleLoadingListener articleLoadingListener = new PageImageView.ArticleLoadingListener() {

        @Override
        public void articleLoaded() {
          activity.checkAutoPlay(articlePages.get(activeItem));

          // clean up old media not needed anymore
          cleanUp(activeItem - 2);
          cleanUp(activeItem + 2);

          snapToActiveItem(false);
        }
      };

      activity.addHistory(articleIndex + "/" + (activeItem + 1));

      renderPage(activeItem, articleLoadingListener);
      renderPage(activeItem + 1);
      renderPage(activeItem - 1);
    }
  }

  /**
   * Goto first page of an article.
   */
  public void first() {
    // Unlike next and previous, it neither stops the timer nor adds a history entry.
    TMLog.ed(getClass(), "first");

    removePreviousAutoPlay();

    previousActiveItem = activeItem;

    activeItem = 0;

    PageImageView.ArticleLoadingListener articleLoadingListener = new PageImageView.ArticleLoadingListener() {
      @Override
      public void articleLoaded() {
        activity.checkAutoPlay(articlePages.get(activeItem));

        snapToActiveItem(false);

        // clean up old media not needed anymore
        if (previousActiveItem != activeItem && previousActiveItem != activeItem + 1) {
          cleanUp(previousActiveItem);
        }

        if ((previousActiveItem - 1) != activeItem && (previousActiveItem - 1) != activeItem + 1) {
          cleanUp(previousActiveItem - 1);
        }

        if ((previousActiveItem + 1) != activeItem && (previousActiveItem + 1) != activeItem + 1) {
          cleanUp(previousActiveItem + 1);
        }
      }
    };

    // render page
    renderPage(activeItem, articleLoadingListener);
    renderPage(activeItem + 1);
  }

  /**
   * Goto last page of an article.
   */
  public void last() {
    TMLog.ed(getClass(), "last");

    removePreviousAutoPlay();

    previousActiveItem = activeItem;
    // Called on the previous article's view when previous crosses back into it.
    activeItem = (maxItem - 1);

    PageImageView.ArticleLoadingListener articleLoadingListener = new PageImageView.ArticleLoadingListener() {

      @Override
      public void articleLoaded() {
        activity.checkAutoPlay(articlePages.get(activeItem));
        snapToActiveItem(false);

        // clean up old media not needed anymore
        if (previousActiveItem != activeItem && previousActiveItem != activeItem - 1) {
          cleanUp(previousActiveItem);
        }

        if ((previousActiveItem - 1) != activeItem && (previousActiveItem - 1) != activeItem - 1) {
          cleanUp(previousActiveItem - 1);
        }

        if ((previousActiveItem + 1) != activeItem && (previousActiveItem + 1) != activeItem - 1) {
          cleanUp(previousActiveItem + 1);
        }
      }
    };

    // render page
    renderPage(activeItem, articleLoadingListener);
    renderPage(activeItem - 1);

  }

  /**
   * Scroll to the top
   */
  public void scrollToTop() {
    // Moves and sets activeItem without rendering, resetting or adding history.
    scrollTo(0, 0);
    activeItem = 0;
  }

  /**
   * Cleanup
   */
  public void cleanUp() {
    // Resets every page view, whatever is active.
    TMLog.ed(getClass(), "cleanUP");

    for (PageImageView pageImageView : pageImageViews) {
      pageImageView.reset();
    }

  }

  /**
   * Cleanup of a specific page
   * 
   * @param pageIndex
   */
  public void cleanUp(int pageIndex) {
    TMLog.ed(getClass(), "cleanUp");

    // Out-of-range indices are ignored, so callers can pass neighbours such as activeItem - 2
    // without checking.
    if ((pageIndex < pageImageViews.size()) && (pageIndex >= 0) && (pageImageViews.get(pageIndex) != null)) {
      PageImageView pageImageView = pageImageViews.get(pageIndex);
      pageImageView.reset();
    }

  }

}
