/*
 * Drives the reader's article views through drags, taps and direct calls, then checks the scroll
 * offset, which pages hold images, the activity's history list and what becomes of views placed on
 * pages. Page n rests at scrollY 470 × n. A fresh activity is built before each test, and
 * drawFrames advances the main looper so smooth scrolls finish before asserting.
 */
package com.allalin.androidreader.core;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.multistate.MultistateViewFlipper;
import com.allalin.androidreader.UIBase.scrollable.ScrollableView;
import com.allalin.androidreader.UIBase.scrollable.ScrollableZoomView;
import com.allalin.androidreader.UIBase.webview.UIWebview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Arrays;

/**
 * The article views, each test through the real activity. The screen is 320 x 470 px,
 * the publication's pages 768 x 1024, so a page is 320 x 426 px with 22 px above and below it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArticleScrollviewTest {

  private TwixlReaderAndroidActivity activity;
  private ArticleScrollview article;

  @Before
  public void launch() {
    // setup() takes the activity through create, start, resume and a visible layout, so views have
    // real sizes before any test touches them.
    activity = Robolectric.buildActivity(TwixlReaderAndroidActivity.class).setup().get();
    article = (ArticleScrollview) activity.getItemAt(0);
  }

  private static ViewGroup pages(ArticleScrollview view) {
    return (ViewGroup) view.getChildAt(0);
  }

  /** One character a page: 1 rendered, 0 empty. */
  private static String rendered(ArticleScrollview view) {
    StringBuilder pattern = new StringBuilder();
    // Only the first maxItem children are read, so extra views added to the container are not
    // counted.
    for (int page = 0; page < view.maxItem; page++) {
      pattern.append(((ImageView) pages(view).getChildAt(page)).getDrawable() == null ? '0' : '1');
    }
    return pattern.toString();
  }

  /** Draws frame after frame, so a smooth scroll moves and lands. */
  private void drawFrames() {
    View window = activity.getWindow().getDecorView();
    Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
    // 40 frames 16 ms apart give 640 ms of clock for a scroll to run and land.
    for (int frame = 0; frame < 40; frame++) {
      shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
      window.draw(canvas);
    }
  }

  private void touch(View view, int action, long downTime, float x, float y) {
    MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
    view.dispatchTouchEvent(event);
    event.recycle();
  }

  private void drag(View view, int fromY, int toY) {
    swipe(view, fromY, toY, 60);
    drawFrames();
  }

  /** Drags in five moves, stepMillis apart, and releases. */
  private void swipe(View view, int fromY, int toY, long stepMillis) {
    long downTime = SystemClock.uptimeMillis();
    touch(view, MotionEvent.ACTION_DOWN, downTime, 100, fromY);
    for (int step = 1; step <= 5; step++) {
      shadowOf(getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
      // Integer steps: 400 to 200 passes through 360, 320, 280, 240 and 200.
      touch(view, MotionEvent.ACTION_MOVE, downTime, 100, fromY + (toY - fromY) * step / 5);
    }
    touch(view, MotionEvent.ACTION_UP, downTime, 100, toY);
  }

  private void tap(View view, float x) {
    long downTime = SystemClock.uptimeMillis();
    touch(view, MotionEvent.ACTION_DOWN, downTime, x, 200);
    touch(view, MotionEvent.ACTION_UP, downTime, x, 200);
  }

  @Test
  public void openShowsFirstPageOfFirstArticleLetterboxed() {
    assertEquals(0, ReaderApplication.currentArticle);
    assertSame(article, activity.myPager.getCurrentView());
    assertEquals(470, article.getHeight());
    assertEquals(0, article.getScrollY());
    // At open, only the shown page and the one below it have images.
    assertEquals("110", rendered(article));
    View secondPage = pages(article).getChildAt(1);
    assertEquals(320, secondPage.getWidth());
    assertEquals(426, secondPage.getHeight());
    assertEquals(470 + 22, secondPage.getTop());
    // The container's background is an opaque colour, alpha 0xFF.
    assertEquals(0xFF404040, ((ColorDrawable) pages(article).getBackground()).getColor());
  }

  @Test
  public void dragSnapsToNeighbourPageAndStopsAtTheEnds() {
    // A 15 px drag does not leave the page, and dragging down on the first page has nowhere to go;
    // both land back at 0 with no history entry.
    drag(article, 300, 285);
    drag(article, 200, 400);
    assertEquals(0, article.getScrollY());
    assertTrue(activity.history.isEmpty());

    drag(article, 400, 200);
    assertEquals(470, article.getScrollY());
    // On page 1 all three pages hold images; on page 2 page 0 is dropped, leaving the page and its
    // neighbours.
    assertEquals("111", rendered(article));
    drag(article, 400, 200);
    assertEquals(940, article.getScrollY());
    assertEquals("011", rendered(article));
    drag(article, 400, 200);
    assertEquals(940, article.getScrollY());
    drag(article, 200, 400);
    assertEquals(470, article.getScrollY());
    // Three landings give three entries; the stay at the last page adds none.
    assertEquals(Arrays.asList("0/2", "0/3", "0/2"), activity.history);

    // The second of two quick swipes snaps at once, within 250 ms of the first. Neither it nor a
    // snap that cannot move at the last page may make the next tap's page be reported twice.
    swipe(article, 200, 400, 10);
    swipe(article, 400, 200, 10);
    drawFrames();
    // x 300 is past two thirds of 320, about 213, so the tap turns to the next page.
    tap(article, 300);
    drag(article, 400, 200);
    // x 10 is below 320 / 3, the left third, so it turns back one page.
    tap(article, 10);
    assertEquals(470, article.getScrollY());
    assertEquals(Arrays.asList("0/2", "0/3", "0/2", "0/2", "0/3", "0/2"), activity.history);
  }

  @Test
  public void tapInOuterThirdsTurnsPagesAcrossArticles() {
    tap(article, 300);
    assertEquals(470, article.getScrollY());
    // x 160 lies in the middle third, between about 106 and 213, so it moves nothing and adds no
    // entry.
    tap(article, 160);
    tap(article, 300);
    assertEquals(940, article.getScrollY());
    assertEquals(Arrays.asList("0/2", "0/3"), activity.history);

    // From the article's last page a next tap moves to article 1, with both its pages rendered.
    tap(article, 300);
    ArticleScrollview second = (ArticleScrollview) activity.getItemAt(1);
    assertEquals(1, ReaderApplication.currentArticle);
    assertSame(second, activity.myPager.getCurrentView());
    assertEquals("11", rendered(second));

    // A previous tap on the first page of article 1 returns to article 0 at its last page, 940,
    // not its first.
    tap(second, 10);
    assertEquals(0, ReaderApplication.currentArticle);
    assertSame(article, activity.myPager.getCurrentView());
    assertEquals(940, article.getScrollY());
    assertEquals("011", rendered(article));
  }

  @Test
  public void gotoPageShowsItOnce() {
    // Asking again for the page already shown adds no second entry.
    article.gotoPage(2);
    article.gotoPage(2);
    assertEquals(940, article.getScrollY());
    assertEquals("011", rendered(article));
    assertEquals(Arrays.asList("0/3"), activity.history);
  }

  @Test
  public void nextAndPreviousStayInsideTheArticle() {
    // previous on page 0 and the third next on page 2 do nothing, and currentArticle stays 0.
    article.previous(false);
    article.next(false);
    article.next(false);
    article.next(false);
    assertEquals(940, article.getScrollY());
    assertEquals(0, ReaderApplication.currentArticle);
    article.previous(false);
    assertEquals(470, article.getScrollY());
    assertEquals(Arrays.asList("0/2", "0/3", "0/2"), activity.history);
  }

  @Test
  public void firstAndLastRenderTheirNeighbour() {
    // last and first scroll straight to the end page and render it with its one neighbour.
    article.last();
    assertEquals(940, article.getScrollY());
    assertEquals("011", rendered(article));
    article.first();
    assertEquals(0, article.getScrollY());
    assertEquals("110", rendered(article));
  }

  @Test
  public void movetoPageWaitsForLayoutAndRendersNothing() {
    ArticleScrollview second = (ArticleScrollview) activity.getItemAt(1);
    // The article is hidden, so the move waits and scrollY stays 0.
    second.movetoPage(1);
    assertEquals(0, second.getScrollY());
    // A layout while the article is hidden keeps the target for when it is shown.
    activity.myPager.requestLayout();
    drawFrames();
    // Showing the article lays it out and applies the kept target, 470, yet neither page gets an
    // image.
    activity.myPager.showNext();
    drawFrames();
    assertEquals(470, second.getScrollY());
    assertEquals("00", rendered(second));

    // On the shown article movetoPage scrolls at once but renders nothing new and adds no history.
    article.movetoPage(2);
    assertEquals(940, article.getScrollY());
    assertEquals("110", rendered(article));
    assertTrue(activity.history.isEmpty());
  }

  @Test
  public void scrollToTopResetsTheActivePage() {
    article.gotoPage(2);
    // Resets activeItem as well as the scroll.
    article.scrollToTop();
    assertEquals(0, article.getScrollY());
    assertEquals(0, article.activeItem);
  }

  @Test
  public void cleanUpDropsOnePageOrAll() {
    // Index 1 empties that page; 3 and -1 lie outside the three pages and change nothing.
    article.cleanUp(1);
    article.cleanUp(3);
    article.cleanUp(-1);
    assertEquals("100", rendered(article));
    article.cleanUp();
    assertEquals("000", rendered(article));
  }

  @Test
  public void pageChangeReleasesAndRemovesPageMedia() {
    ScrollableView scrollable = new ScrollableView(activity);
    scrollable.addView(new View(activity));
    ScrollableZoomView zoom = new ScrollableZoomView(activity);
    zoom.addView(new View(activity));
    ImageView image = new ImageView(activity);
    image.setImageBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
    UIWebview webview = new UIWebview(activity);
    webview.loadUrl("file:///android_asset/page.html");
    FrameLayout webviewHolder = new FrameLayout(activity);
    LinearLayout column = new LinearLayout(activity);
    FrameLayout outer = new FrameLayout(activity);
    FrameLayout inner = new FrameLayout(activity);
    webviewHolder.addView(webview);
    column.addView(webviewHolder);
    inner.addView(column);
    // The webview sits four levels below the container, so reaching it needs a search through
    // nested groups.
    outer.addView(inner);
    for (View media : new View[] { scrollable, zoom, image, outer }) {
      pages(article).addView(media);
    }

    article.gotoPage(2);
    // The page change removes all four extras, leaving the three pages.
    assertEquals(3, pages(article).getChildCount());
    assertEquals(0, scrollable.getChildCount());
    assertEquals(0, zoom.getChildCount());
    // The drawable object stays, but its bitmap is expected to be gone.
    assertNull(((BitmapDrawable) image.getDrawable()).getBitmap());
    assertEquals("about:blank", webview.getUrl());
  }

  @Test
  public void pageWithSlidesPlaysThemUntilLeft() {
    // Landing on page 1, which has slides, adds a slideshow after the pages as child 3, over page
    // 1's own bounds.
    drag(article, 400, 200);
    MultistateViewFlipper slideshow = (MultistateViewFlipper) pages(article).getChildAt(3);
    View page = pages(article).getChildAt(1);
    assertEquals(page.getTop(), slideshow.getTop());
    assertEquals(page.getHeight(), slideshow.getHeight());
    assertEquals(3, slideshow.getChildCount());
    assertEquals(0, slideshow.getDisplayedChild());
    // One SLIDE_INTERVAL of clock flips once, from slide 0 to slide 1.
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(TwixlReaderAndroidActivity.SLIDE_INTERVAL));
    assertEquals(1, slideshow.getDisplayedChild());

    ImageView slide = (ImageView) slideshow.getChildAt(0);
    // Leaving for page 2 removes the slideshow, empties it and drops its slide images.
    drag(article, 400, 200);
    assertEquals(3, pages(article).getChildCount());
    assertNull(slideshow.getParent());
    assertEquals(0, slideshow.getChildCount());
    assertNull(slide.getDrawable());
    // No task left on the main looper means the flip timer is stopped too.
    assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getLastScheduledTaskTime());
  }
}
