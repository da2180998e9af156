package me.welnorio.app;

import android.os.Bundle;
import android.util.Log;
import android.util.LruCache;

import androidx.media3.common.MediaItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches cover art bytes for queue items over https. Recently loaded covers stay in a small
 * memory cache, because the service keeps bytes only on the current item and asks again later.
 */
final class WelnorioMusicArtworkLoader {
  /**
   * Called on a loader thread after a fetch, or on the caller's thread when the bytes are cached.
   */
  interface Callback {
    void onArtworkLoaded(String artworkKey, byte[] artworkData);
  }

  private static final String TAG = "WelnorioArtworkLoader";
  private static final int CONNECT_TIMEOUT_MS = 10_000;
  private static final int READ_TIMEOUT_MS = 15_000;
  private static final int MAX_ARTWORK_BYTES = 1024 * 1024;
  private static final int CACHE_BYTES = 4 * 1024 * 1024;

  private final ExecutorService executor = Executors.newFixedThreadPool(2);
  private final LruCache<String, byte[]> cache =
      new LruCache<String, byte[]>(CACHE_BYTES) {
        @Override
        protected int sizeOf(String key, byte[] value) {
          return value.length;
        }
      };
  private final Set<String> inFlight = ConcurrentHashMap.newKeySet();

  /** Both artwork URLs joined; "" when the item has neither. */
  String requestKey(MediaItem item) {
    String url = extra(item, WelnorioMusicPlayerPlugin.META_ARTWORK_URL);
    String fallbackUrl = extra(item, WelnorioMusicPlayerPlugin.META_ARTWORK_FALLBACK_URL);
    if (url.isEmpty() && fallbackUrl.isEmpty()) {
      return "";
    }
    return url + "\n" + fallbackUrl;
  }

  /** Nothing is called when both URLs fail, or when the item has no artwork URL. */
  void load(MediaItem item, Callback callback) {
    String key = requestKey(item);
    if (key.isEmpty()) {
      return;
    }
    byte[] cached = cache.get(key);
    if (cached != null) {
      callback.onArtworkLoaded(key, cached);
      return;
    }
    // A key already being fetched is not fetched again; that fetch fills the cache for later
    // requests.
    if (!inFlight.add(key)) {
      return;
    }
    String url = extra(item, WelnorioMusicPlayerPlugin.META_ARTWORK_URL);
    String fallbackUrl = extra(item, WelnorioMusicPlayerPlugin.META_ARTWORK_FALLBACK_URL);
    executor.execute(
        () -> {
          try {
            byte[] data = fetch(url);
            if (data == null) {
              data = fetch(fallbackUrl);
            }
            if (data != null) {
              cache.put(key, data);
              callback.onArtworkLoaded(key, data);
            }
          } finally {
            // Removed after the cache put, so a new request sees either the fetch or its result.
            inFlight.remove(key);
          }
        });
  }

  void release() {
    executor.shutdownNow();
    cache.evictAll();
  }

  private byte[] fetch(String url) {
    if (!url.startsWith("https://")) {
      return null;
    }
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
      connection.setReadTimeout(READ_TIMEOUT_MS);
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
          || connection.getContentLengthLong() > MAX_ARTWORK_BYTES) {
        return null;
      }
      try (InputStream input = connection.getInputStream()) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
          // The length header can be missing, so the cap is checked while reading too.
          if (output.size() + read > MAX_ARTWORK_BYTES) {
            return null;
          }
          output.write(buffer, 0, read);
        }
        return output.size() > 0 ? output.toByteArray() : null;
      }
    } catch (IOException | RuntimeException error) {
      Log.w(TAG, "artwork fetch failed: " + error.getClass().getSimpleName());
      return null;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  private static String extra(MediaItem item, String key) {
    Bundle extras = item == null ? null : item.mediaMetadata.extras;
    return extras == null ? "" : extras.getString(key, "");
  }
}
