/*
 * Holds static helpers that the screens call. applyTheme colours the action bar from the theme
 * colour array, and refreshTheme repeats that for a bar that may be missing. handleOptionsItem
 * routes the About entry to the activity's dialog 0.
 */
package com.mivorio.dev286349.app339694;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar theming and the options menu shared by the app's screens. The themes are the
 * action bar colours in R.array.theme_colors; R.integer.theme_index picks one.
 */
public final class MenuHelper {
  private MenuHelper() {
  }

  public static int getThemeIndex(Context context) {
    return context.getResources().getInteger(R.integer.theme_index);
  }

  public static void setDisplayHomeAsUp(ActionBar bar, boolean homeAsUp) {
    bar.setDisplayHomeAsUpEnabled(homeAsUp);
  }

  public static void applyTheme(ActionBar bar, int themeIndex) {
    // The array is read through the bar's themed context and recycled as soon as the one colour is
    // taken. An index with no colour gives 0, a fully transparent bar.
    TypedArray colors = bar.getThemedContext().getResources().obtainTypedArray(R.array.theme_colors);
    bar.setBackgroundDrawable(new ColorDrawable(colors.getColor(themeIndex, 0)));
    colors.recycle();
  }

  /**
   * Applies the theme again when the screen comes back to the front. The bar may be null.
   */
  public static void refreshTheme(ActionBar bar, int themeIndex) {
    if (bar != null) {
      applyTheme(bar, themeIndex);
    }
  }

  /**
   * Returns true when the item was handled. About brings up dialog 0, which the activity's
   * onCreateDialog builds.
   */
  public static boolean handleOptionsItem(Activity activity, MenuItem item) {
    // Any other item returns false, which leaves the activity to handle it.
    if (item.getItemId() == R.id.menu_about) {
      activity.showDialog(0);
      return true;
    }
    return false;
  }
}
