/*
 * A runnable test that drives the app as the system would and prints what happened instead of
 * asserting. With the feed.url property it sends RssService one feed intent, with flags taken from
 * other system properties. It then prints the broadcasts, the last toast and the channel's stored
 * rows. Otherwise it launches the manifest's launcher activity, waits for the thumbnails, prints
 * the title, the grid and each cell, and saves a screenshot. GalleryTest shares awaitThumbnails.
 */
package com.mivorio.dev286349.app339694;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in Robolectric as the system would (README.md). With -Dfeed.url (and
 * -Dfeed.channel) it starts RssService on that feed instead of the launcher activity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    String url = System.getProperty("feed.url");
    if (url != null) {
      // Uses channel 1 unless feed.channel is given; a value that is not a number throws
      // NumberFormatException.
      long channel = Long.parseLong(System.getProperty("feed.channel", "1"));
      // Boolean.getBoolean is true only when the named system property is the text true, so each
      // flag stays off unless set.
      Intent intent = new Intent(app, RssService.class).putExtra("CHANNEL_ID", channel).putExtra("URL", url)
          .putExtra("MEDIA_SUPPORT", Boolean.getBoolean("feed.media"))
          .putExtra("FLICKR_ACTIVITY", Boolean.getBoolean("feed.flickr"))
          .putExtra("YOU_TUBE_FEED", Boolean.getBoolean("feed.youtube"));
      // Handles the intent synchronously, then idles the main looper so that toasts and broadcasts
      // posted there are recorded.
      Robolectric.buildIntentService(RssService.class, intent).create().handleIntent().destroy();
      shadowOf(Looper.getMainLooper()).idle();
      for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
        System.out.println("broadcast: " + broadcast.getAction() + " " + broadcast.getExtras());
      }
      System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
      Cursor rows = app.getContentResolver().query(FeedProvider.CONTENT_URI, null, "channel_id=?",
          new String[] {String.valueOf(channel)}, null);
      while (rows.moveToNext()) {
        System.out.println("item: " + rows.getString(rows.getColumnIndex("title")) + " | "
            + rows.getString(rows.getColumnIndex("link")) + " | " + rows.getString(rows.getColumnIndex("date"))
            + " | " + rows.getString(rows.getColumnIndex("media_url")));
      }
      rows.close();
      // Returning here keeps a feed run from also launching the activity.
      return;
    }

    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // Throws ClassCastException if the launcher class is not an Activity, and the title line
    // further down assumes a SherlockActivity.
    Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
    GridView grid = (GridView) activity.findViewById(R.id.gridview);
    awaitThumbnails(grid);
    System.out.println("title: " + ((SherlockActivity) activity).getSupportActionBar().getTitle());
    System.out.println("grid: " + grid.getNumColumns() + " columns, " + grid.getCount() + " cells");
    for (int i = 0; i < grid.getChildCount(); i++) {
      ImageView cell = (ImageView) grid.getChildAt(i).findViewById(R.id.thumbnail);
      System.out.println("cell " + i + ": " + cell.getWidth() + "x" + cell.getHeight() + " "
          + (cell.getDrawable() != null ? "thumbnail shown" : "empty"));
    }
    View decor = activity.getWindow().getDecorView();
    // Draws the laid-out window into a bitmap the size of the decor view.
    Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(screen));
    // The path is relative to the working directory, and FileOutputStream throws
    // FileNotFoundException if the target folder is missing.
    try (FileOutputStream out = new FileOutputStream("target/gallery.png")) {
      screen.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("screenshot: target/gallery.png");
  }

  /** Lets the grid's thumbnail tasks finish and post their results. */
  static void awaitThumbnails(GridView grid) throws InterruptedException {
    // Each pass idles the main looper so that finished tasks post their thumbnails. The wait ends
    // once the grid has a child for every adapter item and each child's thumbnail has a drawable.
    // After 200 passes of 10 ms, about 2 seconds, it returns all the same, without telling the
    // caller.
    for (int tries = 0; tries < 200; tries++) {
      shadowOf(Looper.getMainLooper()).idle();
      boolean all = grid.getChildCount() == grid.getCount();
      for (int i = 0; all && i < grid.getChildCount(); i++) {
        all = ((ImageView) grid.getChildAt(i).findViewById(R.id.thumbnail)).getDrawable() != null;
      }
      if (all) {
        return;
      }
      Thread.sleep(10);
    }
  }
}
