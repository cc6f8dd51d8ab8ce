/*
 * Runs the whole reader under Robolectric with native graphics, then saves one rendered frame of
 * its window as a PNG and prints which article and page are current.
 */
package com.allalin.androidreader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the reader in Robolectric, draws its window into target/reader.png and prints the page shown.
 * Run with: mvn -B test -Dtest=ReaderLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderLauncher {

  @Test
  public void launch() throws Exception {
    TwixlReaderAndroidActivity activity = Robolectric.buildActivity(TwixlReaderAndroidActivity.class).setup().get();
    View window = activity.getWindow().getDecorView();
    // The bitmap matches the decor view's laid-out size, so the whole window fits.
    Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(screen));
    try (FileOutputStream out = new FileOutputStream("target/reader.png")) {
      // PNG is lossless, so the quality value is ignored.
      screen.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    // Both indices are 0-based, so a fresh start prints article 1, page 1.
    System.out.println("Showing article " + (ReaderApplication.currentArticle + 1) + ", page " + (ReaderApplication.getCurrentPagePosition() + 1));
  }
}
