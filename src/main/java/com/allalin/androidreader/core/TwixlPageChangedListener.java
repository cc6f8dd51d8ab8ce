package com.allalin.androidreader.core;

/**
 * Told when a snap lands on another page.
 */
public interface TwixlPageChangedListener {

  void onPageChanged(int pageIndex);
}
