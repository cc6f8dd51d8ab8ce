/*
 * Parses the publication's JSON once, in the constructor, into a page size, a background string
 * and the articles, each a list of Page objects in document order; the getters just return these.
 * A missing or mistyped required key throws JSONException.
 */
package com.allalin.androidreader.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The publication's settings, as read from assets/publication.json.
 */
public class PublicationProperties {

  private String scrollerBackground;
  private double pageWidth;
  private double pageHeight;
  /**
   * Outer index is the article, inner index its page.
   */
  private ArrayList<ArrayList<Page>> articles = new ArrayList<ArrayList<Page>>();

  public PublicationProperties(String json) throws JSONException {
    JSONObject publication = new JSONObject(json);
    scrollerBackground = publication.getString("scrollerBackground");
    pageWidth = publication.getDouble("pageWidth");
    pageHeight = publication.getDouble("pageHeight");

    JSONArray articleArray = publication.getJSONArray("articles");
    for (int articleIndex = 0; articleIndex < articleArray.length(); articleIndex++) {
      JSONArray pageArray = articleArray.getJSONArray(articleIndex);
      ArrayList<Page> pages = new ArrayList<Page>();
      for (int pageIndex = 0; pageIndex < pageArray.length(); pageIndex++) {
        JSONObject page = pageArray.getJSONObject(pageIndex);
        ArrayList<String> slides = new ArrayList<String>();
        // optJSONArray gives null for an absent key; the loop's null check then leaves slides
        // empty, which checkAutoPlay treats as no slideshow.
        JSONArray slideArray = page.optJSONArray("slides");
        for (int slideIndex = 0; slideArray != null && slideIndex < slideArray.length(); slideIndex++) {
          slides.add(slideArray.getString(slideIndex));
        }
        pages.add(new Page(page.getString("image"), slides));
      }
      articles.add(pages);
    }
  }

  public String getScrollerBackground() {
    return scrollerBackground;
  }

  public double getPageWidth() {
    return pageWidth;
  }

  public double getPageHeight() {
    return pageHeight;
  }

  /**
   * Returns the list itself; Page keeps Object's equals, so indexOf on it matches the very
   * instance.
   */
  public ArrayList<ArrayList<Page>> getArticles() {
    return articles;
  }
}
