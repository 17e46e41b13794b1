/*
 * Stand-in for the app's calls into an ad network's SDK, which is not rebuilt here: it shows no
 * ads, and each lifecycle hook does nothing. See README.md.
 */
package com.mivorio.dev286349.app339694;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
  private AdHelper() {
  }

  public static void createAdView(Activity activity, LinearLayout layout) {
  }

  public static void destroyAdView() {
  }

  public static void pauseAdView() {
  }

  public static void onActivityStart(Activity activity) {
  }

  public static void onActivityStop() {
  }

  public static void onActivityPause(Activity activity) {
  }

  public static void onActivityResume(Activity activity) {
  }

  public static void onActivityBackPressed(Activity activity) {
  }
}
