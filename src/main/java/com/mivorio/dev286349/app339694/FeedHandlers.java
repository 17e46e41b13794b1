/*
 * Holds one element handler per feed format, and addHandler puts each in a list together with the
 * feed's flags. For every element path, matches decides whether a handler takes the element.
 * handle then gets the element's values as a map keyed by child name or name@attribute. Item
 * handlers take the first non-empty key of each field and pass the fields to FeedStore.addItem.
 * The RSS 1.0 channel handler only gives the store its date, which has to happen before the items
 * are handled.
 */
package com.mivorio.dev286349.app339694;

import com.feed.parser.FeedParser;
import com.feed.parser.handler.ElementHandler;

import java.util.ArrayList;
import java.util.Map;

/**
 * The feed formats' element handlers. Each item handler reads an item's title, link, description
 * (or Atom's summary or content), date and, where media is on, its media URL, and hands the item
 * to the FeedStore.
 */
public class FeedHandlers {
  /**
   * Adds handler to the list with the feed's flags. media false turns the handler's media reading
   * off; youTube makes the item's link (the video) its media URL; exactPath false, for a feed
   * whose format was not sniffed, lets the handler take its elements wherever they stand.
   */
  public void addHandler(ArrayList<ElementHandler> list, Handler handler, boolean media, boolean youTube,
      boolean exactPath) {
    // The &= keeps a false that the constructor set, so RssHandler(false) stays off even when
    // media is true here.
    handler.media &= media;
    handler.youTube = youTube;
    handler.exactPath = exactPath;
    list.add(handler);
  }

  public abstract static class Handler implements ElementHandler<FeedStore> {
    private final String spec;
    boolean media = true;
    boolean youTube = false;
    boolean exactPath = true;

    Handler(String spec) {
      // The spec is the whole path from the parser's root, so exact matching compares the full
      // element path.
      this.spec = FeedParser.ROOT_SPEC + spec;
    }

    public boolean matches(String path) {
      // Without an exact path only the last step counts. For the RSS spec the suffix is "/item",
      // so an RSS 1.0 item under rdf:RDF also matches.
      return exactPath ? path.equals(spec) : path.endsWith(spec.substring(spec.lastIndexOf('/')));
    }

    public void handle(Map<String, String> item, FeedStore store) {
      String link = first(item, "link", "link@href");
      // Only the first present of the three is kept: media:content before enclosure, and enclosure
      // before thumbnail.
      String mediaUrl = media ? first(item, "media:content@url", "enclosure@url", "media:thumbnail@url") : null;
      // For YouTube feeds the link replaces any media URL found above.
      store.addItem(first(item, "title"), link, first(item, "description", "summary", "content"),
          first(item, "pubDate", "dc:date", "updated", "published"), youTube ? link : mediaUrl);
    }

    /** The first of the keys that holds text. */
    static String first(Map<String, String> item, String... keys) {
      // Keys are tried in order, and an empty string counts as absent. Null comes back when no key
      // has text.
      for (String key : keys) {
        String value = item.get(key);
        if (value != null && value.length() > 0) {
          return value;
        }
      }
      return null;
    }
  }

  /** RSS 2.0 items. */
  public static class RssHandler extends Handler {
    public RssHandler(boolean media) {
      super("rss/channel/item");
      this.media = media;
    }
  }

  /** Atom entries. */
  public static class AtomHandler extends Handler {
    public AtomHandler() {
      super("feed/entry");
    }
  }

  /** RSS 1.0 items, which stand under the rdf:RDF root beside the channel. */
  public static class RdfHandler extends Handler {
    public RdfHandler() {
      super("rdf:RDF/item");
    }
  }

  /**
   * The RSS 1.0 channel, which comes before its items: its date is the date of items that give
   * none.
   */
  public static class RdfChannelHandler extends Handler {
    public RdfChannelHandler() {
      super("rdf:RDF/channel");
    }

    @Override
    public void handle(Map<String, String> channel, FeedStore store) {
      // Overrides handle so that the channel adds no item and only dc:date is read. A later
      // channel element would overwrite the date.
      store.setChannelDate(first(channel, "dc:date"));
    }
  }
}
