package com.allalin.androidreader;

import android.app.Application;

import java.util.HashMap;

/**
 * Holds the reader's screen size and position, shared by the activity and the article views.
 */
public class ReaderApplication extends Application {

  public static double width;
  public static double height;
  /**
   * Letterbox margins that fit the publication's page size into the screen.
   */
  public static double offsetX;
  public static double offsetY;
  public static int currentArticle;
  public static int previousItem;
  /**
   * Article index to the page shown in that article.
   */
  public static HashMap<Integer, Integer> articlemap = new HashMap<Integer, Integer>();

  /**
   * The page shown in the current article, 0 when none is remembered.
   */
  public static int getCurrentPagePosition() {
    Integer page = articlemap.get(currentArticle);
    return (page == null) ? 0 : page;
  }
}
