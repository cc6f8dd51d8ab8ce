package com.allalin.androidreader.core;

import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Page;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the image of one page, stretched to the view, once it is rendered.
 */
public class PageImageView extends ImageView {

  /**
   * Told when the page has been rendered.
   */
  public interface ArticleLoadingListener {
    void articleLoaded();
  }

  private TwixlReaderAndroidActivity activity;
  private Page page;

  public PageImageView(TwixlReaderAndroidActivity activity, Page page) {
    super(activity);
    this.activity = activity;
    this.page = page;
    setScaleType(ScaleType.FIT_XY);
  }

  /**
   * Decodes the page's image from the assets unless it is shown already, then tells the listener.
   */
  public void render(ArticleLoadingListener articleLoadingListener) {
    if (getDrawable() == null) {
      try (InputStream in = activity.getAssets().open(page.getImage())) {
        setImageBitmap(BitmapFactory.decodeStream(in));
      } catch (IOException e) {
        TMLog.e(getClass(), e);
      }
    }
    if (articleLoadingListener != null) {
      articleLoadingListener.articleLoaded();
    }
  }

  /**
   * Drops the image.
   */
  public void reset() {
    setImageDrawable(null);
  }
}
