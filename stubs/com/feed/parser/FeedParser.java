/*
 * Stand-in for the outside feed parser library, which no registry serves: a small working
 * replacement written from the app's calls, parsing with Android's XmlPullParser. See README.md.
 */
package com.feed.parser;

import android.util.Xml;

import com.feed.parser.handler.ElementHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Streams an XML document and hands each element that a handler matches to that handler.
 */
public class FeedParser<T> {
  /** The path of the document itself; element paths start with it, e.g. "/rss/channel". */
  public static final String ROOT_SPEC = "/";

  private final ElementHandler<T>[] handlers;
  private volatile boolean cancelled = false;

  public FeedParser(ElementHandler<T>[] handlers) {
    this.handlers = handlers;
  }

  /** Makes a parse in progress stop at its next XML event. */
  public void cancel() {
    cancelled = true;
  }

  public void parse(InputStream in, T target) throws FeedParseException, IOException {
    String path = "";
    ElementHandler<T> handler = null;
    Map<String, String> element = null;
    int depth = 0;
    StringBuilder text = new StringBuilder();
    try {
      XmlPullParser xml = Xml.newPullParser();
      xml.setInput(in, null);
      for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = xml.next()) {
        if (event == XmlPullParser.START_TAG) {
          String name = qualified(xml.getPrefix(), xml.getName());
          path = (path.isEmpty() ? ROOT_SPEC : path + "/") + name;
          String attrPrefix = name + "@";
          if (handler == null) {
            for (ElementHandler<T> h : handlers) {
              if (h.matches(path)) {
                handler = h;
                element = new HashMap<String, String>();
                depth = xml.getDepth();
                attrPrefix = "@";
                break;
              }
            }
          }
          if (handler != null) {
            for (int i = 0; i < xml.getAttributeCount(); i++) {
              putFirst(element, attrPrefix + qualified(xml.getAttributePrefix(i), xml.getAttributeName(i)),
                  xml.getAttributeValue(i));
            }
          }
          text.setLength(0);
        } else if (event == XmlPullParser.TEXT) {
          text.append(xml.getText());
        } else if (event == XmlPullParser.END_TAG) {
          if (handler != null) {
            if (xml.getDepth() == depth) {
              handler.handle(element, target);
              handler = null;
            } else {
              putFirst(element, qualified(xml.getPrefix(), xml.getName()), text.toString().trim());
            }
          }
          path = path.substring(0, path.lastIndexOf('/'));
          text.setLength(0);
        }
      }
    } catch (XmlPullParserException e) {
      throw new FeedParseException(e.getMessage(), e);
    }
  }

  private static String qualified(String prefix, String name) {
    return prefix == null ? name : prefix + ":" + name;
  }

  private static void putFirst(Map<String, String> element, String key, String value) {
    if (!element.containsKey(key)) {
      element.put(key, value);
    }
  }
}
