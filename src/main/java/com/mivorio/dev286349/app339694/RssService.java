/*
 * Downloads one feed per intent over HTTP and streams it into a FeedStore through a FeedParser.
 * Before parsing, it unpacks a gzip body when the server says so and peeks at the first bytes to
 * pick RDF, RSS or Atom element handlers; Flickr requests always get a single RSS handler. Each
 * feed is bracketed by a FEED_STARTING broadcast and, when the static activeFeedCount returns to
 * zero, a FEED_PROCESSED broadcast. The static parser field exposes the running parse so onDestroy
 * can cancel it. Failures become toasts posted through the Handler built in onCreate, which the
 * service lifecycle runs before onHandleIntent.
 */
package com.mivorio.dev286349.app339694;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.feed.parser.FeedParseException;
import com.feed.parser.FeedParser;
import com.feed.parser.handler.ElementHandler;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

public class RssService extends IntentService {
  /**
   * Static, so it is shared by every instance; it is set just before parse and cleared at the end
   * of onHandleIntent, giving onDestroy a parse to cancel.
   */
  private static FeedParser<FeedStore> parser = null;
  /**
   * Counts feeds between the starting broadcast and the end of processing; FEED_PROCESSED is only
   * sent when it falls back to zero.
   */
  private static int activeFeedCount = 0;
  private long channelId = -1;
  private String url = "";
  /**
   * Read by showToast; stays null until onCreate runs, so earlier toasts are dropped.
   */
  private WeakReference<Handler> handlerRef = null;
  /** Holds the Handler that handlerRef names, so that it lives as long as the service. */
  private Handler handler = null;
  private FeedStore feedStore = null;
  /**
   * One instance reused across intents; each request builds its own handler list through
   * addHandler.
   */
  private FeedHandlers handlers = new FeedHandlers();

  public RssService() {
    super("RssService");
  }

  /**
   * Toasts are shown through the Handler made in onCreate rather than from the worker thread. Does
   * nothing before onCreate.
   */
  private void showToast(String message) {
    if (handlerRef != null) {
      Handler handler = handlerRef.get();
      if (handler != null) {
        handler.post(new ToastMessage(message));
      }
    }
  }
  
  /**
   * Runs on the thread whose Looper the Handler was bound to in onCreate, not on the worker
   * thread.
   */
  private final class ToastMessage implements Runnable {
    String message;

    public ToastMessage(String message) {
      this.message = message;
    }
   
    public final void run() {
      Toast.makeText(RssService.this, message, Toast.LENGTH_SHORT).show();
    }
  }
 
  @Override
  protected void onHandleIntent(Intent intent) {
    // Without extras nothing is fetched, no broadcast is sent and the counter is untouched.
    Bundle extras = intent.getExtras();
    url = "";
    if (extras != null) {
      channelId = extras.getLong("CHANNEL_ID");
      url = extras.getString("URL");
      boolean bMediaSupport = 
        extras.getBoolean("MEDIA_SUPPORT");
      boolean bFlickrActivity = extras.getBoolean("FLICKR_ACTIVITY", false);
      boolean bYouTubeFeed = extras.getBoolean("YOU_TUBE_FEED", false);
      // YouTube turns media off for the handlers but on for the store: MEDIA_SUPPORT false with
      // YOU_TUBE_FEED true passes false to addHandler and true to FeedStore.
      if (bYouTubeFeed) {
        bMediaSupport = false;
      }
      Intent broadcast = new Intent();
      broadcast.setAction("com.mivorio.dev286349.app339694.intent.action.FEED_STARTING");         
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra("URL", url);
      broadcast.putExtra("STARTING", true);
      sendBroadcast(broadcast);
      ++activeFeedCount;
      // The general branch sniffs the format; the Flickr branch always uses one RSS handler with
      // media on and no skipping wrapper.
      if (!bFlickrActivity) {
        feedStore = new FeedStore(getContentResolver(), channelId, bMediaSupport || bYouTubeFeed, 
            (url != null && !url.equals("") && url.contains("www.pinterest.com")));
        System.setProperty("httpclient.useragent", "Mozilla/5.0 (com.mivorio.dev286349.app339694)");
        
        HttpClient client = new DefaultHttpClient();
        HttpParams params = client.getParams();
        try {
          HttpGet method = new HttpGet(url);
          // 10 second socket timeout; redirects are not followed, so a redirect response's body is
          // what gets parsed.
          params.setParameter("http.socket.timeout", new Integer(10000));
          params.setParameter("http.useragent", "Mozilla/5.0 (com.mivorio.dev286349.app339694)");
          HttpClientParams.setRedirecting(params, false);
          
          HttpResponse response = client.execute(method);
          InputStream responseStream = response.getEntity().getContent();
          PushbackInputStream stream = null;
          Header contentEncoding = response.getFirstHeader("Content-Encoding");
          // Only gzip is unwrapped. The GZIPInputStream constructor reads the header and can
          // throw, so the raw stream is closed before rethrowing to the outer IOException handler.
          if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
            try {
              responseStream = new GZIPInputStream(responseStream);
            } catch (IOException e) {
              responseStream.close();
              throw e;
            }
          }
  
          try {
            FullySkippingInputStream skippingStream = new FullySkippingInputStream(responseStream);
            // The pushback buffer size matches the peek buffer, so up to 1024 peeked bytes can
            // always be pushed back.
            stream = new PushbackInputStream(skippingStream, 1024);
            byte[] buffer = new byte[1024];
            // One read may return fewer than 1024 bytes, so sniffing only sees what has arrived;
            // the String is built from the whole buffer in the default charset.
            int nRead = stream.read(buffer);
            String s = new String(buffer);
            // Search for key words in read buffer
            boolean bRDF = s.contains("<rdf:RDF");
            boolean bAtom = s.contains("<feed");
            boolean bRSS = s.contains("<rss");
            // Pushing the bytes back lets the parser start at the document's first byte.
            if (nRead > 0) {
              stream.unread(buffer, 0, nRead);
            }

            // If we can't find anything then just try for Rss and Atom
            if (!bRDF && !bAtom && !bRSS) {
              bRSS = true;
              bAtom = true;
            }        
            
            ArrayList<ElementHandler> feedHandlers = new ArrayList<ElementHandler>();
            // The flags are independent, so one document may get handlers for several formats; RDF
            // adds two.
            if (bRDF) {
              handlers.addHandler(feedHandlers, new FeedHandlers.RdfHandler(), bMediaSupport, bYouTubeFeed, true);
              handlers.addHandler(feedHandlers, new FeedHandlers.RdfChannelHandler(), bMediaSupport, bYouTubeFeed, true);
            }
            if (bRSS)
              handlers.addHandler(feedHandlers, new FeedHandlers.RssHandler(bMediaSupport), bMediaSupport, bYouTubeFeed, true);
            if (bAtom)
              handlers.addHandler(feedHandlers, new FeedHandlers.AtomHandler(), bMediaSupport, bYouTubeFeed, true);
            
            ElementHandler[] handlerArray = new ElementHandler[feedHandlers.size()];
            handlerArray = feedHandlers.toArray(handlerArray);

            FeedParser<FeedStore> newParser = new FeedParser<FeedStore>(handlerArray);
            parser = newParser;
            newParser.parse(stream, feedStore);                      
          }
          catch (FeedParseException e) {
            showToast(getString(R.string.error_parsing_xml));
          }
          catch (Exception e) {
            // Other failures while reading or parsing are shown by their message
            showToast(e.getMessage());
          }
          finally {
            if (stream != null) {
              stream.close();
            }
            responseStream.close();
          }
        }
        catch (UnknownHostException uhe) {
          showToast(getString(R.string.unable_to_resolve_host));
        }
        catch (IOException e) {
          showToast(e.getMessage());
        }
        catch (IllegalArgumentException e) {
          showToast(e.getMessage());
        }
        catch (IllegalStateException e) {
          showToast(getString(R.string.invalid_url_unable_to_process_data));
        }
      }
      else {
        // Media support on and the Pinterest flag off; the user agent is set here only as a system
        // property, not on the request params.
        feedStore = new FeedStore(getContentResolver(), channelId, true, false);
        System.setProperty("httpclient.useragent", "com.mivorio.dev286349.app339694");
        
        HttpClient client = new DefaultHttpClient();
        HttpParams params = client.getParams();
        
        try {
          HttpGet method = new HttpGet(url);
 
          params.setParameter("http.socket.timeout", new Integer(10000));
          HttpClientParams.setRedirecting(params, false);
          
          HttpResponse response = client.execute(method);
          InputStream responseStream = response.getEntity().getContent();
          PushbackInputStream stream = null;
          Header contentEncoding = response.getFirstHeader("Content-Encoding");
          if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
            try {
              responseStream = new GZIPInputStream(responseStream);
            } catch (IOException e) {
              responseStream.close();
              throw e;
            }
          }
  
          try {
            stream = new PushbackInputStream(responseStream, 1024);
            
            ArrayList<ElementHandler> feedHandlers = new ArrayList<ElementHandler>();
            FeedHandlers.RssHandler rssHandler = new FeedHandlers.RssHandler(true);
            // Unlike the general branch, the last addHandler argument is false here.
            handlers.addHandler(feedHandlers, rssHandler, true, false, false);
            
            ElementHandler[] handlerArray = new ElementHandler[feedHandlers.size()];
            handlerArray = feedHandlers.toArray(handlerArray);

            FeedParser<FeedStore> newParser = new FeedParser<FeedStore>(handlerArray);
            parser = newParser;
            newParser.parse(stream, feedStore);
          }
          catch (FeedParseException e) {
            showToast(getString(R.string.error_parsing_xml));
          }
          catch (Exception e) {
            // Other failures while reading or parsing are shown by their message
            showToast(e.getMessage());
          }
          finally {
            if (stream != null)
              stream.close();
            responseStream.close();
          }
        }
        catch (UnknownHostException uhe) {
          showToast(getString(R.string.unable_to_resolve_host));
        }
        catch (IOException e) {
          showToast(e.getMessage());
        }
        catch (IllegalArgumentException e) {
          showToast(e.getMessage());
        }
        catch (IllegalStateException e) {
          showToast(getString(R.string.invalid_url_unable_to_process_data));
        }
      }
      // Reached after either branch once its listed exceptions are handled, so the counter drops
      // after failed feeds too.
      --activeFeedCount;
      if (activeFeedCount == 0) {
        Intent broadcastDone = new Intent();
        broadcastDone.setAction("com.mivorio.dev286349.app339694.intent.action.FEED_PROCESSED");         
        broadcastDone.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastDone.putExtra("URL", url);
        broadcastDone.putExtra("STARTING", false);
        sendBroadcast(broadcastDone);
      }
      
      if (parser != null)
        parser = null;
    }
  }
  
  @Override
  public void onDestroy() {
    // Runs on the main thread and can stop a parse still running on the worker thread.
    if (parser != null) {
      parser.cancel();
      parser = null;
    }
    super.onDestroy();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // A no-argument Handler binds to the Looper of the thread running onCreate, which is where the
    // toasts are later shown.
    handler = new Handler();
    handlerRef = new WeakReference<Handler>(handler);
  }
  
  /**
   * skip keeps asking the wrapped stream until n bytes are gone. When the inner skip returns 0 it
   * reads one byte to tell a stall from end of stream: with n = 10, inner skips of 4 and then 0,
   * and a read returning a byte, skipped becomes 5 and the loop goes on; a read of -1 stops it and
   * 5 is returned. Fewer than n comes back only at end of stream, and n of zero or less returns 0.
   */
  static final class FullySkippingInputStream extends FilterInputStream { 
    public FullySkippingInputStream(InputStream input) {
      super(input);
    } 
    
    public final long skip(long n) throws IOException {
      long skipped = 0;
      while (skipped < n) {
        long skippedNow = this.in.skip(n - skipped);
        if (skippedNow == 0) {
          if (read() == -1) break;
          skipped++;
        }
        else {
          skipped += skippedNow;
        }
      }
      return skipped;
    }
  }
}
