/*
 * Turns one parsed item at a time into a FeedProvider row. It adds the channel id, a fallback date
 * from the channel and, for Pinterest, a picture found in the description.
 */
package com.mivorio.dev286349.app339694;

import android.content.ContentResolver;
import android.content.ContentValues;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes a feed's items for one channel into FeedProvider's item table.
 */
public class FeedStore {
  /** A Pinterest item's picture stands only in its description's HTML. */
  private static final Pattern IMAGE = Pattern.compile("<img[^>]+src=\"([^\"]+)\"");
  private final ContentResolver resolver;
  private final long channelId;
  private final boolean mediaSupport;
  private final boolean pinterest;
  /**
   * Stays null until a channel handler sets it, so an item without its own date that comes before
   * that stores a null date.
   */
  private String channelDate = null;

  public FeedStore(ContentResolver resolver, long channelId, boolean mediaSupport, boolean pinterest) {
    this.resolver = resolver;
    this.channelId = channelId;
    this.mediaSupport = mediaSupport;
    this.pinterest = pinterest;
  }

  void setChannelDate(String date) {
    channelDate = date;
  }

  /**
   * Stores the item unless the channel already holds it. Media URLs are kept only with media
   * support; a Pinterest item without one takes the first image of its description.
   */
  void addItem(String title, String link, String description, String date, String mediaUrl) {
    // Only a Pinterest item with no media URL is searched, and the first img tag with a
    // double-quoted src wins.
    if (pinterest && mediaUrl == null && description != null) {
      Matcher image = IMAGE.matcher(description);
      if (image.find()) {
        mediaUrl = image.group(1);
      }
    }
    ContentValues values = new ContentValues();
    values.put("channel_id", channelId);
    values.put("title", title);
    values.put("link", link);
    values.put("description", description);
    values.put("date", date != null ? date : channelDate);
    // Without media support the URL is dropped, even one taken from the description.
    values.put("media_url", mediaSupport ? mediaUrl : null);
    // The provider ignores a repeated item, so a second call for the same item stores nothing.
    resolver.insert(FeedProvider.CONTENT_URI, values);
  }
}
