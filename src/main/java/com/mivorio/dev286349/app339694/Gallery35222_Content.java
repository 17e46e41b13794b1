/*
 * Loads one photo from the gallery's asset folder into the photo view. The file name comes from
 * the string array, picked by the index passed in the intent.
 */
package com.mivorio.dev286349.app339694;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the full photo at the "index_position" extra of R.array.Gallery35222_photo_files.
 */
public class Gallery35222_Content extends SherlockActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.photo_content);

    // Without the extra, the first photo shows.
    int position = getIntent().getIntExtra("index_position", 0);
    String[] photos = getResources().getStringArray(R.array.Gallery35222_photo_files);
    try {
      InputStream in = getAssets().open("Gallery35222/gallery_339694_286349_35222/" + photos[position]);
      try {
        ((ImageView) findViewById(R.id.photo)).setImageBitmap(BitmapFactory.decodeStream(in));
      } finally {
        // Closing in finally releases the asset stream even when decoding throws. An IOException
        // leaves the view empty.
        in.close();
      }
    } catch (IOException e) {
    }
  }
}
