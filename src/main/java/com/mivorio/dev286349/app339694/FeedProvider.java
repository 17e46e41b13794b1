/*
 * Keeps feed items in one SQLite table behind the ContentProvider interface. Only query and insert
 * do work, and both ignore the URI they are given. The helper is made in onCreate and opens the
 * database only on the first read or write.
 */
package com.mivorio.dev286349.app339694;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The app's store of feed items, one SQLite table keyed to the channel. An item that its channel
 * already holds (same link and title) is not stored again.
 */
public class FeedProvider extends ContentProvider {
  public static final Uri CONTENT_URI = Uri.parse("content://com.mivorio.dev286349.app339694.FeedProvider/items");
  private SQLiteOpenHelper helper;

  @Override
  public boolean onCreate() {
    helper = new SQLiteOpenHelper(getContext(), "feeds.db", null, 1) {
      @Override
      public void onCreate(SQLiteDatabase db) {
        // The UNIQUE constraint is what drops repeated items. SQLite treats NULLs as distinct
        // here, so rows with a null link or title never count as repeats.
        db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER NOT NULL,"
            + " title TEXT, link TEXT, description TEXT, date TEXT, media_url TEXT, UNIQUE (channel_id, link, title))");
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      }
    };
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    // Any selection, sort order and projection go straight to SQLite against the items table.
    return helper.getReadableDatabase().query("items", projection, selection, selectionArgs, null, null, sortOrder);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // CONFLICT_IGNORE turns a repeat into a skipped row with id -1, which then becomes a null URI
    // rather than an exception.
    long id = helper.getWritableDatabase().insertWithOnConflict("items", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    return id == -1 ? null : ContentUris.withAppendedId(CONTENT_URI, id);
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
