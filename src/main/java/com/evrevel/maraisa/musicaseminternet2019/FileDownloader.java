/*
 * Runs download requests one at a time on a single worker thread in arrival order, writing each to
 * TO_PATH plus ".tmp" and renaming it into place. Every broadcast copies the request's extras:
 * DOWNLOADING once the response is accepted, PROGRESS at most every half second, then DOWNLOADED,
 * CANCELLED or ERROR. CANCEL intents record a timestamp per FROM_URI that the worker checks before
 * connecting and after each read. queuedDownloads counts unfinished requests, and the service
 * stops itself when it drops to zero.
 */
package com.evrevel.maraisa.musicaseminternet2019;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches URIs into the cache one at a time on a worker thread and reports by local broadcasts.
 * A CANCEL stops every request for its URI made before it, queued or running.
 */
public class FileDownloader extends Service {

  private static final String EXTRA = "com.evrevel.maraisa.musicaseminternet2019.extra.";
  private static final String BROADCAST = "com.evrevel.maraisa.musicaseminternet2019.FileDownloader.broadcast.";
  private static final long PROGRESS_INTERVAL_MILLIS = 500;

  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Latest CANCEL time per URI, written on the main thread and read on the worker; entries are
   * never removed.
   */
  private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
  /**
   * Changed only on the main thread, in onStartCommand and in a runnable posted back from the
   * worker, so it needs no lock.
   */
  private int queuedDownloads;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(final Intent intent, int flags, int startId) {
    if ("com.evrevel.maraisa.musicaseminternet2019.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
      if (queuedDownloads == 0)
        stopSelf();
    }
    else {
      queuedDownloads += 1;
      worker.execute(new Runnable() {
        @Override
        public void run() {
          download(intent);
          // The decrement is posted after download has sent its final broadcast, so stopSelf never
          // runs before a request has reported.
          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              queuedDownloads -= 1;
              if (queuedDownloads == 0)
                stopSelf();
            }
          });
        }
      });
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    worker.shutdown();
    super.onDestroy();
  }

  private boolean isCancelled(Intent request) {
    final Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
    // A missing TIMESTAMP reads as 0. With a cancel stamped 500, a request stamped 500 or 300 is
    // cancelled and one stamped 501 is not.
    return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
  }

  private void send(Intent intent) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  /** The file is fetched beside TO_PATH and moved there when whole, so no partial file is left. */
  private void download(Intent request) {
    final String toPath = request.getStringExtra(EXTRA + "TO_PATH");
    final File part = new File(toPath + ".tmp");
    String result = "DOWNLOADED";
    String errorMessage = null;
    try {
      fetch(request, part);
      // renameTo reports failure by returning false, so it is turned into an IOException and the
      // reply says ERROR.
      if (!part.renameTo(new File(toPath)))
        throw new IOException("Unable to move " + part + " to " + toPath);
    } catch (CancellationException ex) {
      result = "CANCELLED";
    } catch (IOException ex) {
      result = "ERROR";
      errorMessage = ex.getMessage();
    }
    part.delete();
    final Intent reply = AudioCacheLoader.createReply(request, BROADCAST + result);
    reply.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
    send(reply);
  }

  private void fetch(Intent request, File part) throws IOException {
    if (isCancelled(request))
      throw new CancellationException();
    final HttpURLConnection connection =
        (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
    try {
      connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
      final int code = connection.getResponseCode();
      // Integer division keeps the status class: 204 / 100 is 2 and passes, 404 / 100 is 4 and
      // throws.
      if (code / 100 != 2)
        throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
      final String contentType = connection.getContentType();
      final ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
      // Only the media type before any ';' is compared, so "text/html; charset=utf-8" matches
      // "text/html". A missing type or list accepts everything.
      if (contentType != null && unacceptable != null
          && unacceptable.contains(contentType.split(";")[0].trim()))
        throw new IOException("Unacceptable content type " + contentType);
      final long totalBytes = connection.getContentLengthLong();
      // Sent only after the status and type checks pass, so a rejected response goes to ERROR
      // without DOWNLOADING.
      send(AudioCacheLoader.createReply(request, BROADCAST + "DOWNLOADING"));
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
        final byte[] buffer = new byte[16384];
        long progressBytes = 0;
        long progressTime = 0;
        int count;
        while ((count = in.read(buffer)) >= 0) {
          if (isCancelled(request))
            throw new CancellationException();
          out.write(buffer, 0, count);
          progressBytes += count;
          // progressTime starts at 0, so the first chunk always reports; after that, reads 300 ms
          // and 600 ms after a report send only one more, at 600 ms.
          if (System.currentTimeMillis() - progressTime >= PROGRESS_INTERVAL_MILLIS) {
            progressTime = System.currentTimeMillis();
            final Intent progress = AudioCacheLoader.createReply(request, BROADCAST + "PROGRESS");
            progress.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
            progress.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
            send(progress);
          }
        }
      }
    } finally {
      connection.disconnect();
    }
  }
}
