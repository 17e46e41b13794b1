/*
 * Tells whether the running Android release is too old for WallpaperManager.
 */
package com.mivorio.dev286349.app339694;

import android.os.Build;

public final class PlatformUtils {
  private PlatformUtils() {
  }

  /**
   * WallpaperManager came with API level 5.
   */
  public static boolean isWallpaperUnsupported() {
    // ECLAIR is API level 5, so this is true only below it.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR;
  }
}
