/*
 * Stand-in for the outside feed parser library, which no registry serves: a small working
 * replacement written from the app's calls. See README.md.
 */
package com.feed.parser.handler;

import java.util.Map;

/**
 * Takes the elements at the paths it matches.
 */
public interface ElementHandler<T> {
  /**
   * @param path the element's path from the document, e.g. FeedParser.ROOT_SPEC + "rss/channel/item"
   */
  boolean matches(String path);

  /**
   * Called at the end of a matched element. The map holds the element's own attributes as
   * "@name", and the text and attributes of the elements inside it as "name" and "name@attr",
   * the first of each name; names keep their prefix ("dc:date", "media:content@url").
   */
  void handle(Map<String, String> element, T target);
}
