/*
 * Runs RssService against a local HttpServer that serves feed files from the test resources, then
 * reads back what reached FeedProvider for a channel. fetch delivers an intent as the system
 * would, after releasing any held response. stored reads one column in insertion order. The slow
 * path and the rest latch let the last test stop the service partway through a feed.
 */
package com.mivorio.dev286349.app339694;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RssServiceTest {
  /**
   * The prefix of the service's broadcast actions, such as FEED_STARTING.
   */
  static final String ACTION = "com.mivorio.dev286349.app339694.intent.action.";
  Application app = RuntimeEnvironment.getApplication();
  HttpServer server;
  /**
   * Holds back every response after its head until counted down. Once it reaches zero it stays
   * open, so only a test that makes its slow request before any fetch keeps it closed.
   */
  final CountDownLatch rest = new CountDownLatch(1);

  /** Serves feeds/<last path segment>, gzip-encoded under /gzip/; anything else is malformed. */
  @Before
  public void serve() throws Exception {
    // Port 0 takes any free port, which feed reads back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", (HttpExchange exchange) -> {
      String path = exchange.getRequestURI().getPath();
      byte[] body;
      try (InputStream in = getClass().getResourceAsStream("/feeds" + path.substring(path.lastIndexOf('/')))) {
        body = in != null ? in.readAllBytes() : "<rss><channel><item><title>x</chanel></rss>".getBytes();
      }
      if (path.startsWith("/gzip/")) {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
          gzip.write(body);
        }
        body = zipped.toByteArray();
        exchange.getResponseHeaders().add("Content-Encoding", "gzip");
      }
      // A length of 0 sends the body chunked, so it can arrive in pieces.
      exchange.sendResponseHeaders(200, 0);
      try (OutputStream out = exchange.getResponseBody()) {
        // A slow feed sends its head in two parts (the first is what RssService sniffs), up to the
        // end of its first item, and then waits.
        int half = path.startsWith("/slow/") ? new String(body).indexOf("</item>") + 7 : 0;
        // If the first "</item>" starts at 300, half is 307, sent as 153 and then 154 bytes before
        // the wait. For other paths half is 0, so the whole body is written after the latch.
        out.write(body, 0, half / 2);
        out.flush();
        out.write(body, half / 2, half - half / 2);
        out.flush();
        rest.await();
        out.write(body, half, body.length - half);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    });
    server.start();
  }

  @After
  public void stop() {
    rest.countDown();
    server.stop(0);
  }

  /**
   * Paths starting with a slash go to the local server; anything else is used as the URL as given,
   * for the error cases.
   */
  Intent feed(String path, long channel) {
    return new Intent(app, RssService.class).putExtra("CHANNEL_ID", channel)
        .putExtra("URL", path.startsWith("/") ? "http://127.0.0.1:" + server.getAddress().getPort() + path : path);
  }

  /** Delivers the intent as the system does and returns the column of the channel's stored items. */
  List<String> fetch(Intent intent, String column) {
    rest.countDown();
    // Runs onHandleIntent synchronously, then idles the main looper so that posted toasts and
    // broadcasts happen before the query.
    Robolectric.buildIntentService(RssService.class, intent).create().handleIntent().destroy();
    shadowOf(Looper.getMainLooper()).idle();
    return stored(intent.getLongExtra("CHANNEL_ID", 0), column);
  }

  List<String> stored(long channel, String column) {
    List<String> values = new ArrayList<String>();
    // Ordering by _id gives insertion order, which follows the feed's item order.
    try (Cursor rows = app.getContentResolver().query(FeedProvider.CONTENT_URI, new String[] {column},
        "channel_id=?", new String[] {String.valueOf(channel)}, "_id")) {
      while (rows.moveToNext()) {
        values.add(rows.getString(0));
      }
    }
    return values;
  }

  @Test
  public void fetchStoresTheFeedsItemsForItsChannelOnce() {
    assertEquals(Arrays.asList("Red circle", "Blue square"), fetch(feed("/rss.xml", 7), "title"));
    // Fetching again stores nothing new because the provider ignores repeats, and channel 8 stays
    // empty.
    assertEquals(Arrays.asList("Red circle", "Blue square"), fetch(feed("/rss.xml", 7), "title"));
    assertEquals(Arrays.asList(), stored(8, "title"));
    List<String> actions = new ArrayList<String>();
    for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
      actions.add(broadcast.getAction());
    }
    // Each fetch broadcasts one starting action and one processed action.
    assertEquals(Arrays.asList(ACTION + "FEED_STARTING", ACTION + "FEED_PROCESSED", ACTION + "FEED_STARTING",
        ACTION + "FEED_PROCESSED"), actions);
  }

  @Test
  public void eachFormatIsSniffedAndParsed() {
    assertEquals(Arrays.asList("Green triangle", "Gold diamond"), fetch(feed("/atom.xml", 1), "title"));
    // Atom links come from link@href.
    assertEquals(Arrays.asList("http://example.com/3", "http://example.com/4"), stored(1, "link"));
    assertEquals(Arrays.asList("White star", "Red stripe"), fetch(feed("/rdf.xml", 2), "title"));
    // The second RSS 1.0 item gives no date of its own and takes its channel's.
    assertEquals(Arrays.asList("2026-12-13", "2026-12-15"), stored(2, "date"));
  }

  @Test
  public void gzipEncodedFeedIsUnpacked() {
    assertEquals(Arrays.asList("Green triangle", "Gold diamond"), fetch(feed("/gzip/atom.xml", 1), "title"));
  }

  @Test
  public void flagsDecideTheMediaUrl() {
    assertEquals(Arrays.asList(null, null), fetch(feed("/rss.xml", 1), "media_url"));
    // Media support keeps the first item's media URL; the second item has none.
    assertEquals(Arrays.asList("http://example.com/1-full.jpg", null),
        fetch(feed("/rss.xml", 2).putExtra("MEDIA_SUPPORT", true), "media_url"));
    assertEquals(Arrays.asList("http://example.com/1-full.jpg", "http://example.com/2.jpg"),
        fetch(feed("/www.pinterest.com/rss.xml", 3).putExtra("MEDIA_SUPPORT", true), "media_url"));
    // For YouTube feeds each item's link becomes its media URL.
    assertEquals(Arrays.asList("http://example.com/1", "http://example.com/2"),
        fetch(feed("/rss.xml", 4).putExtra("MEDIA_SUPPORT", true).putExtra("YOU_TUBE_FEED", true), "media_url"));
    // Flickr: media always on, an RSS handler only, which takes items wherever they stand.
    assertEquals(Arrays.asList("http://example.com/1-full.jpg", null),
        fetch(feed("/rss.xml", 5).putExtra("FLICKR_ACTIVITY", true), "media_url"));
    // The Flickr RSS handler matches any path ending in /item, so RSS 1.0 items are read as well.
    assertEquals(Arrays.asList("White star", "Red stripe"),
        fetch(feed("/rdf.xml", 6).putExtra("FLICKR_ACTIVITY", true), "title"));
  }

  @Test
  public void errorsAreToastedAndNothingIsStored() {
    // The cases are an unresolvable host, a malformed body, a string that is no URL and a refused
    // connection on port 1. Each comes with the toast it should bring.
    String[][] cases = {
        {"http://no-such-host.invalid/", app.getString(R.string.unable_to_resolve_host)},
        {"/bad.xml", app.getString(R.string.error_parsing_xml)},
        {"not-a-url", app.getString(R.string.invalid_url_unable_to_process_data)},
        {"http://127.0.0.1:1/", "Connection to http://127.0.0.1:1 refused"}};
    for (String[] error : cases) {
      // No error stores any item.
      assertEquals(Arrays.asList(), fetch(feed(error[0], 1), "title"));
      assertEquals(error[1], ShadowToast.getTextOfLatestToast());
    }
  }

  @Test
  public void onDestroyCancelsTheParseInProgressAndEndsTheWorkerThread() throws Exception {
    RssService service = Robolectric.buildIntentService(RssService.class).create().get();
    // This is IntentService's own looper thread, reached by reflection, which onDestroy is
    // expected to end.
    Thread looper = ReflectionHelpers.<Looper>getField(service, "mServiceLooper").getThread();
    // Calling onHandleIntent on a separate thread lets the test call onDestroy while the slow feed
    // is still being read.
    Thread worker = new Thread(() -> service.onHandleIntent(feed("/slow/rss.xml", 1)));
    worker.start();
    // Polls for up to about 5 seconds until the first item is stored, which means the parser has
    // reached the pause.
    for (int tries = 0; tries < 500 && stored(1, "title").isEmpty(); tries++) {
      Thread.sleep(10);
    }
    service.onDestroy();
    // The rest of the feed is released only after onDestroy, so the second item is never stored.
    rest.countDown();
    worker.join(10000);
    assertEquals(Arrays.asList("Red circle"), stored(1, "title"));
    looper.join(10000);
    assertFalse(looper.isAlive());
  }
}
