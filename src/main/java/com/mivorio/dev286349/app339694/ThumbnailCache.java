/*
 * A process-wide singleton that keeps decoded grid thumbnails. ThumbnailLoadTask fills it from a
 * background thread, and getThumbnail serves hits or starts that task on a miss.
 */
package com.mivorio.dev286349.app339694;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/**
 * The app's one cache of grid thumbnails, keyed by asset path.
 */
public final class ThumbnailCache {
  private static ThumbnailCache instance = null;
  /**
   * LruCache's default size counts one per entry, so this holds 64 thumbnails and drops the least
   * recently used.
   */
  private final LruCache<String, BitmapDrawable> thumbnails = new LruCache<String, BitmapDrawable>(64);
  final Context context;

  private ThumbnailCache(Context context) {
    // Holds the application context, so the singleton does not keep the first caller's activity.
    this.context = context.getApplicationContext();
  }

  public static synchronized ThumbnailCache getInstance(Context context) {
    if (instance == null) {
      instance = new ThumbnailCache(context);
    }
    return instance;
  }

  /**
   * Returns the cached thumbnail, or null after starting the task that loads it.
   */
  public BitmapDrawable getThumbnail(String path, ThumbnailLoadTask task) {
    BitmapDrawable thumbnail = thumbnails.get(path);
    if (thumbnail == null) {
      // Every miss runs the given task, so two misses on one path before the first load ends
      // decode it twice. An AsyncTask can run only once, so each call needs a new task.
      task.execute();
    }
    return thumbnail;
  }

  void put(String path, BitmapDrawable thumbnail) {
    thumbnails.put(path, thumbnail);
  }
}
