package com.allalin.androidreader.UIBase.webview;

import android.content.Context;
import android.webkit.WebView;

/**
 * Web content placed on a page.
 */
public class UIWebview extends WebView {

  public UIWebview(Context context) {
    super(context);
  }

  /**
   * Stops loading and unloads the page.
   */
  public void unloadWebview() {
    stopLoading();
    loadUrl("about:blank");
  }
}
