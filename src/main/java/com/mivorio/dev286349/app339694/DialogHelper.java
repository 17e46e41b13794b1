/*
 * Builds the About dialog from the app name and the version name that the PackageManager reads
 * from the manifest. The OK button only closes it.
 */
package com.mivorio.dev286349.app339694;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;

public final class DialogHelper {
  private DialogHelper() {
  }

  /**
   * The About dialog: the app's name and the version name from the manifest.
   */
  public static Dialog createAboutDialog(Activity activity) {
    // The version stays empty if the package lookup fails, so the message still shows, with a
    // blank version.
    String version = "";
    try {
      version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
    }
    return new AlertDialog.Builder(activity)
        .setTitle(R.string.about)
        .setMessage(activity.getString(R.string.app_name) + "\n" + activity.getString(R.string.version, version))
        .setPositiveButton(android.R.string.ok, null)
        .create();
  }
}
