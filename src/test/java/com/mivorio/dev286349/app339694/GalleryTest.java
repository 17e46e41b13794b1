/*
 * Drives the gallery activity under Robolectric. launch builds the activity and waits until every
 * grid cell shows its thumbnail. Each test then checks one path: the grid, a photo tap, the About
 * dialog, the context menu's wallpaper and share entries, and the stale-thumbnail guard. The asset
 * helper decodes the same files directly, so the shown bitmaps can be compared with them.
 */
package com.mivorio.dev286349.app339694;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode makes BitmapFactory decode real pixels, which the bitmap comparisons depend
 * on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
  /**
   * Must match the asset folder that the activity and Gallery35222_Content read from.
   */
  static final String DIR = "Gallery35222/gallery_339694_286349_35222/";
  Gallery35222 activity;
  GridView grid;

  @Before
  public void launch() throws Exception {
    activity = Robolectric.buildActivity(Gallery35222.class).setup().get();
    grid = (GridView) activity.findViewById(R.id.gridview);
    Start.awaitThumbnails(grid);
  }

  Bitmap asset(String path) throws Exception {
    try (InputStream in = activity.getAssets().open(path)) {
      return BitmapFactory.decodeStream(in);
    }
  }

  /**
   * Assumes the view holds a BitmapDrawable; an empty view throws NullPointerException.
   */
  static Bitmap shown(ImageView view) {
    return ((BitmapDrawable) view.getDrawable()).getBitmap();
  }

  @Test
  public void gridShowsOneThumbnailPerIndexEntry() throws Exception {
    // Robolectric's display is 320x470: cells of 320 / 3 = 106 give 3.02, rounded up to 4 columns.
    assertEquals(4, grid.getNumColumns());
    String[] thumbnails = activity.getResources().getStringArray(R.array.Gallery35222_photo_index_files);
    assertEquals(thumbnails.length, grid.getChildCount());
    for (int i = 0; i < thumbnails.length; i++) {
      Bitmap shown = shown((ImageView) grid.getChildAt(i).findViewById(R.id.thumbnail));
      // Each thumbnail is scaled to its cell width, 320 / 4 = 80 less 4. The pixel check samples
      // both the asset and the thumbnail, so a wrong file in a cell shows up.
      assertEquals(320 / 4 - 4, shown.getWidth());
      assertEquals(asset(DIR + thumbnails[i]).getPixel(60, 60), shown.getPixel(38, 38));
    }
  }

  @Test
  public void thumbnailShowsOnlyWhereTheViewStillWaitsForIt() throws Exception {
    ImageView recycled = new ImageView(activity);
    recycled.setTag(DIR + "thumb2.png");
    // The view's tag names thumb2 but the task loads thumb1, as for a recycled cell, so its result
    // must not appear.
    ThumbnailLoadTask stale = new ThumbnailLoadTask(recycled, DIR + "thumb1.png");
    // get waits for the background decode, and idling the main looper then runs onPostExecute.
    stale.execute().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(recycled.getDrawable());

    // Tag and path now agree, so the decoded thumb2 appears.
    ThumbnailLoadTask current = new ThumbnailLoadTask(recycled, DIR + "thumb2.png");
    current.execute().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shown(recycled).sameAs(asset(DIR + "thumb2.png")));
  }

  @Test
  public void tapOpensThatPhoto() throws Exception {
    // Position 1 carries index_position 1 to the content activity, which opens the second photo
    // file.
    grid.performItemClick(grid.getChildAt(1), 1, 1);
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(Gallery35222_Content.class.getName(), opened.getComponent().getClassName());
    // Starting a new activity from the recorded intent checks the extra end to end.
    Gallery35222_Content content = Robolectric.buildActivity(Gallery35222_Content.class, opened).setup().get();
    assertTrue(shown((ImageView) content.findViewById(R.id.photo)).sameAs(asset(DIR + "photo2.jpg")));
  }

  @Test
  public void aboutShowsTheAboutDialog() {
    // The About entry goes through MenuHelper, which shows dialog 0.
    assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_about));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    // The app name and the version name, joined by a newline as DialogHelper builds them.
    assertEquals("American Pride Wallpaper\nVersion 1.0", shadowOf(dialog).getMessage().toString());
  }

  /** Long-presses grid cell position and picks the context menu's entry at index. */
  void chooseFromContextMenu(int position, int index) {
    // Under Robolectric the context menu appears as an AlertDialog, so its entries are clicked by
    // index.
    assertTrue(grid.getChildAt(position).performLongClick());
    AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
    shadowOf(menu).clickOnItem(index);
  }

  @Test
  public void setAsWallpaperCopiesThePhotoAndOffersItToSetAs() throws Exception {
    File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
        "American Pride Wallpaper");
    byte[] photo;
    try (InputStream in = activity.getAssets().open(DIR + "photo3.jpg")) {
      photo = in.readAllBytes();
    }
    // Choosing Set as wallpaper twice for the third photo keeps both copies. The second is saved
    // as wallpaper1.jpg instead of replacing the first.
    chooseFromContextMenu(2, 0);
    chooseFromContextMenu(2, 0);
    assertArrayEquals(photo, Files.readAllBytes(new File(folder, "wallpaper.jpg").toPath()));
    assertArrayEquals(photo, Files.readAllBytes(new File(folder, "wallpaper1.jpg").toPath()));

    // The copy is offered through a chooser for ACTION_ATTACH_DATA with a MediaStore image URI.
    // The first MediaStore insert records the first copy's path.
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent setAs = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
    assertTrue(setAs.getData().toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
    assertEquals(new File(folder, "wallpaper.jpg").getAbsolutePath(), shadowOf(activity.getContentResolver())
        .getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.ImageColumns.DATA));
  }

  @Test
  public void withoutSetAsTheWallpaperIsSetAndToastedOnce() throws Exception {
    // A wallpaper change that the app did not start shows no toast.
    activity.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, ShadowToast.shownToastCount());

    // With activity checking on, the chooser cannot start, so the app sets the first photo as
    // wallpaper itself.
    shadowOf(activity.getApplication()).checkActivities(true);
    chooseFromContextMenu(0, 0);
    WallpaperManager wallpapers = WallpaperManager.getInstance(activity);
    assertTrue(shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_SYSTEM).sameAs(asset(DIR + "photo1.jpg")));
    // Two change broadcasts after a single set still give just one toast.
    activity.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
    activity.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, ShadowToast.shownToastCount());
    assertEquals(activity.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void shareOffersTheAssetThroughTheProvider() throws Exception {
    // The second entry for the fourth cell shares its photo.
    chooseFromContextMenu(3, 1);
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("image/jpeg", send.getType());
    Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
    // The stream URI is the provider authority followed by the asset path, which FileAssetProvider
    // maps back to the asset.
    assertEquals("content://com.mivorio.dev286349.app339694.provider.FileAssetProvider/" + DIR + "photo4.jpg",
        stream.toString());
    // Reading through the content resolver must give the asset's exact bytes.
    try (InputStream shared = activity.getContentResolver().openInputStream(stream);
        InputStream original = activity.getAssets().open(DIR + "photo4.jpg")) {
      assertArrayEquals(original.readAllBytes(), shared.readAllBytes());
    }
  }
}
