package com.allalin.androidreader.core;

import android.content.Context;
import android.widget.ViewAnimator;

import com.allalin.androidreader.ReaderApplication;

/**
 * Holds the article views side by side and shows one at a time.
 */
public class ArticlePager extends ViewAnimator {

  public ArticlePager(Context context) {
    super(context);
  }

  /**
   * Shows the next article on its first page. Nothing moves past the last article.
   */
  public void next() {
    if (getDisplayedChild() < getChildCount() - 1) {
      showNext();
      ReaderApplication.currentArticle = getDisplayedChild();
      ((ArticleScrollview) getCurrentView()).first();
    }
  }

  /**
   * Shows the previous article. The caller has already stepped currentArticle to it and picks its
   * page. Nothing moves past the first article.
   */
  public void previous() {
    if (getDisplayedChild() > 0) {
      showPrevious();
    }
  }
}
