package com.allalin.androidreader.model;

import java.util.ArrayList;

/**
 * One page of an article: the asset path of its image and of its slides, if any.
 */
public class Page {

  private String image;
  private ArrayList<String> slides;

  public Page(String image, ArrayList<String> slides) {
    this.image = image;
    this.slides = slides;
  }

  public String getImage() {
    return image;
  }

  public ArrayList<String> getSlides() {
    return slides;
  }
}
