/*
 * Decodes one asset on AsyncTask's background thread, scales it and stores it in ThumbnailCache.
 * Back on the main thread it shows the result only if the view's tag still names the same path.
 */
package com.mivorio.dev286349.app339694;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a thumbnail asset off the main thread, scales it to the view's width, caches it and shows
 * it, unless the view has been handed another path meanwhile (a recycled grid cell).
 */
public class ThumbnailLoadTask extends AsyncTask<Void, Void, BitmapDrawable> {
  private final ImageView view;
  private final String path;
  private final int size;
  private final ThumbnailCache cache;

  public ThumbnailLoadTask(ImageView view, String path) {
    this.view = view;
    this.path = path;
    // MATCH_PARENT and WRAP_CONTENT are negative, and missing params give 0, so such views get the
    // bitmap unscaled.
    this.size = view.getLayoutParams() != null ? view.getLayoutParams().width : 0;
    this.cache = ThumbnailCache.getInstance(view.getContext());
  }

  @Override
  protected BitmapDrawable doInBackground(Void... params) {
    try {
      InputStream in = cache.context.getAssets().open(path);
      try {
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        if (bitmap == null) {
          return null;
        }
        if (size > 0) {
          // Keeps the aspect ratio with integer division, multiplying first: a 200x150 bitmap at
          // size 76 becomes 76x57.
          bitmap = Bitmap.createScaledBitmap(bitmap, size, size * bitmap.getHeight() / bitmap.getWidth(), true);
        }
        BitmapDrawable thumbnail = new BitmapDrawable(cache.context.getResources(), bitmap);
        // Cached even when the view has moved on, so a later request for this path is a hit.
        cache.put(path, thumbnail);
        return thumbnail;
      } finally {
        in.close();
      }
    } catch (IOException e) {
      return null;
    }
  }

  @Override
  protected void onPostExecute(BitmapDrawable thumbnail) {
    // The caller must set the view's tag to the path. A view without that tag never shows the
    // result, though it stays cached.
    if (thumbnail != null && path.equals(view.getTag())) {
      view.setImageDrawable(thumbnail);
    }
  }
}
