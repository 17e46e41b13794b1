/*
 * Stand-in for the outside feed parser library, which no registry serves: a small working
 * replacement written from the app's calls. See README.md.
 */
package com.feed.parser;

public class FeedParseException extends Exception {
  public FeedParseException(String message, Throwable cause) {
    super(message, cause);
  }
}
