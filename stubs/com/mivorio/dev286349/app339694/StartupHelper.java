/*
 * Stand-in for the app's start-up call into an ad network's SDK, which is not rebuilt here: it
 * does nothing. See README.md.
 */
package com.mivorio.dev286349.app339694;

import android.app.Activity;

public final class StartupHelper {
  private StartupHelper() {
  }

  public static void onActivityCreate(Activity activity) {
  }
}
