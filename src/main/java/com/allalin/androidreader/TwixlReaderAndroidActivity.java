package com.allalin.androidreader;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.allalin.androidreader.UIBase.multistate.MultistateViewFlipper;
import com.allalin.androidreader.core.ArticlePager;
import com.allalin.androidreader.core.ArticleScrollview;
import com.allalin.androidreader.core.PageImageView;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.PublicationProperties;

import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * The reader: a row of articles, each a column of pages.
 */
public class TwixlReaderAndroidActivity extends Activity {

  /**
   * Time each slide of an autoplay slideshow stays on screen.
   */
  public static final int SLIDE_INTERVAL = 3000;

  public PublicationProperties properties;
  public ArticlePager myPager;
  public ArrayList<String> history = new ArrayList<String>();
  private MultistateViewFlipper slideshow;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Starts at article 1, page 1.
    ReaderApplication.currentArticle = 0;
    ReaderApplication.articlemap.clear();

    try (InputStream in = getAssets().open("publication.json")) {
      properties = new PublicationProperties(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
    } catch (IOException | JSONException e) {
      throw new RuntimeException(e);
    }

    DisplayMetrics metrics = getResources().getDisplayMetrics();
    ReaderApplication.width = metrics.widthPixels;
    ReaderApplication.height = metrics.heightPixels;
    // Fits the page into the screen with its aspect kept. The margins left over are split on both sides.
    double scale = Math.min(ReaderApplication.width / properties.getPageWidth(), ReaderApplication.height / properties.getPageHeight());
    ReaderApplication.offsetX = (ReaderApplication.width - properties.getPageWidth() * scale) / 2;
    ReaderApplication.offsetY = (ReaderApplication.height - properties.getPageHeight() * scale) / 2;

    myPager = new ArticlePager(this);
    ArrayList<ArrayList<Page>> articles = properties.getArticles();
    for (int articleIndex = 0; articleIndex < articles.size(); articleIndex++) {
      myPager.addView(new ArticleScrollview(this, articleIndex, articles.get(articleIndex), ReaderApplication.height, true));
    }
    setContentView(myPager);

    ((ArticleScrollview) getItemAt(0)).first();
  }

  /**
   * The view of the article with the given index.
   */
  public View getItemAt(int articleIndex) {
    return myPager.getChildAt(articleIndex);
  }

  public void addHistory(String entry) {
    history.add(entry);
  }

  /**
   * A tap in the right third of the screen goes to the next page, one in the left third to the
   * previous page, moving to another article at the ends.
   */
  public void tapCheck(float x, float y) {
    ArticleScrollview article = (ArticleScrollview) myPager.getCurrentView();
    if (x > ReaderApplication.width * 2 / 3) {
      article.next(true);
    } else if (x < ReaderApplication.width / 3) {
      article.previous(true);
    }
  }

  /**
   * Puts a slideshow over a page that has slides and starts its timer, which shows the next slide
   * every SLIDE_INTERVAL ms, round and round.
   */
  public void checkAutoPlay(Page page) {
    if (page.getSlides().isEmpty()) {
      return;
    }
    ArticleScrollview article = (ArticleScrollview) myPager.getCurrentView();
    ViewGroup pagesContainer = (ViewGroup) article.getChildAt(0);
    int pageIndex = properties.getArticles().get(ReaderApplication.currentArticle).indexOf(page);
    View pageView = pagesContainer.findViewWithTag(pageIndex);

    slideshow = new MultistateViewFlipper(this);
    slideshow.setFlipInterval(SLIDE_INTERVAL);
    for (String slide : page.getSlides()) {
      PageImageView slideView = new PageImageView(this, new Page(slide, new ArrayList<String>()));
      slideView.render(null);
      slideshow.addView(slideView);
    }
    pagesContainer.addView(slideshow, new RelativeLayout.LayoutParams((RelativeLayout.LayoutParams) pageView.getLayoutParams()));
    slideshow.startFlipping();
  }

  /**
   * Stops the slideshow's timer, so no slide moves after it.
   */
  public void stopTimer() {
    if (slideshow != null) {
      slideshow.stopFlipping();
    }
  }
}
