/*
 * The server handler picks its behaviour from the request path: "missing" answers 404, ".html" is
 * typed text/html, and "slow" stalls after 1000 bytes until the release latch opens. Every
 * response declares the full AUDIO length. Tests drive the bound service with start intents and
 * direct calls, then check broadcasts, notifications, files and map state. stop opens the latch
 * before tearing down so no handler is left waiting.
 */
package com.evrevel.maraisa.musicaseminternet2019;

import static com.evrevel.maraisa.musicaseminternet2019.ServiceHost.ACTION;
import static com.evrevel.maraisa.musicaseminternet2019.ServiceHost.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.evrevel.maraisa.musicaseminternet2019.CacheItem.Status;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Downloads through AudioCacheService and FileDownloader from a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

  /**
   * Filled in startServer with the low eight bits of each index, so bytes repeat every 256 and a
   * misplaced chunk changes the compared content.
   */
  private static final byte[] AUDIO = new byte[100000];

  private final ServiceHost host = new ServiceHost();
  private final AudioCacheService service = host.bindCacheService();
  private final CountDownLatch release = new CountDownLatch(1);
  private HttpServer server;

  @Before
  public void startServer() throws IOException {
    for (int i = 0; i < AUDIO.length; i++)
      AUDIO[i] = (byte) i;
    // Port 0 lets the system pick a free port, which uri reads back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      final String path = exchange.getRequestURI().getPath();
      final boolean html = path.endsWith(".html");
      exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
      // The declared length is AUDIO.length even for a 404, whose body the downloader never reads
      // since it fails on the status first.
      exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, AUDIO.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(AUDIO, 0, 1000);
        out.flush();
        // The client already holds the first 1000 bytes here; a slow path then waits up to 10
        // seconds for release before sending the rest.
        if (path.contains("slow"))
          release.await(10, TimeUnit.SECONDS);
        out.write(AUDIO, 1000, AUDIO.length - 1000);
      } catch (InterruptedException ex) {
        throw new IOException(ex);
      }
    });
    server.start();
  }

  @After
  public void stop() {
    release.countDown();
    host.destroyAll();
    server.stop(0);
  }

  private String uri(String name) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/music/" + name;
  }

  private void selectNewCache(String fileName) {
    service.selectCache(fileName);
    host.awaitBroadcast("ERROR");
  }

  /**
   * Collects the STATUS extra of each STATUS_CHANGE broadcast received so far, in order.
   */
  private List<String> statusChanges() {
    final List<String> statuses = new ArrayList<>();
    for (Intent intent : host.broadcasts)
      if (intent.getAction().endsWith("STATUS_CHANGE"))
        statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
    return statuses;
  }

  private NotificationManager notifications() {
    return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  @Test
  public void downloadActionFetchesTheFileMarksItSavedAndSavesTheMap() throws IOException {
    selectNewCache("download");
    final String song = uri("slow.mp3");
    // Passed as AUTOPLAY_INTENT; its "play" broadcast is expected to be the app's first global
    // broadcast once the download ends.
    final PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
    host.start(new Intent(ACTION + "DOWNLOAD").setClass(host.app, AudioCacheService.class)
        .putExtra(EXTRA + "FROM_URI", song).putExtra(EXTRA + "AUTOPLAY", true)
        .putExtra(EXTRA + "AUTOPLAY_INTENT", play));
    // Starting DOWNLOAD is expected to put the service in the foreground with the download
    // notification straight away.
    assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
    assertEquals(song, host.awaitBroadcast("DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
    // The first progress report follows the first read, and the stalled server has sent only 1000
    // bytes, so polling for 1000 settles while the transfer still waits.
    host.await(() -> shadowOf(notifications()).getNotification(R.id.audio_download_notification)
        .extras.getInt(Notification.EXTRA_PROGRESS) == 1000);
    final Notification progress = shadowOf(notifications()).getNotification(R.id.audio_download_notification);
    assertEquals("slow.mp3", progress.extras.getString(Notification.EXTRA_TEXT));
    // The maximum is the Content-Length the server declared, 100000.
    assertEquals(AUDIO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    release.countDown();
    final Intent downloaded = host.awaitBroadcast("DOWNLOADED");
    assertEquals(service.getFilePath(song), downloaded.getStringExtra(EXTRA + "TO_PATH"));
    assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(song)).toPath()));
    assertFalse(new File(service.getTempPath(song)).exists());
    assertTrue(service.isSavedInCache(song));
    // Many PROGRESS broadcasts were sent, yet only three status changes appear, in this order.
    assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges());
    assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    assertEquals("download", host.awaitBroadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));
    assertTrue(shadowOf(service).isForegroundStopped());
    assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
  }

  @Test
  public void anErrorStatusOrAnHtmlPageEndsInErrorWithNoFile() {
    // missing.mp3 fails on its 404 status; page.html is served as text/html. Each is expected to
    // end as ERROR with neither the final nor the temp file left.
    for (String name : new String[] {"missing.mp3", "page.html"}) {
      final String key = uri(name);
      service.requestDownloadNoOverwrite(key);
      assertFalse(host.awaitBroadcast("ERROR").getStringExtra(EXTRA + "FILE").isEmpty());
      assertEquals(Status.ERROR, service.getCacheItem(key).getStatus());
      assertFalse(new File(service.getFilePath(key)).exists());
      assertFalse(new File(service.getTempPath(key)).exists());
    }
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void cancelStopsARunningDownloadAndLeavesNoFile() {
    final String key = uri("slow.mp3");
    service.requestDownloadNoOverwrite(key);
    host.awaitBroadcast("DOWNLOADING");
    service.cancelDownload(key);
    host.runPending();
    // Releasing the server only after the cancel and pending work means the stalled transfer
    // resumes with the cancel already in place, and is expected to end as CANCELLED with no file.
    release.countDown();
    host.await(() -> service.getCacheItem(key).getStatus() == Status.CANCELLED);
    assertFalse(new File(service.getFilePath(key)).exists());
    assertFalse(new File(service.getTempPath(key)).exists());
    assertFalse(service.isSavedInCache(key));
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void aDownloadEndingAfterASwitchIsRecordedInItsOwnCacheFile() throws IOException {
    selectNewCache("first");
    final String song = uri("song.mp3");
    service.requestDownloadNoOverwrite(song);
    // The switch happens while song.mp3 is still downloading; its result is expected in the first
    // cache file, not in the newly selected map.
    selectNewCache("second");
    assertEquals(song, host.awaitBroadcast("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
    assertFalse(service.hasItem(song));
    final AudioCacheMap first = AudioCacheLoader.readCacheFile(host.app, "first");
    assertTrue(first.isSaved(song));
    assertEquals(Status.DOWNLOADED, first.getStatus(song));
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void aRequestForACachedItemQueuesNothingAndLeavesTheCountAlone() {
    selectNewCache("cached");
    final String song = uri("song.mp3");
    service.requestDownloadNoOverwrite(song);
    host.awaitBroadcast("DOWNLOADED");
    host.awaitBroadcast("SAVED");

    // A second request for the saved item returns true and queues nothing, so no download
    // notification appears.
    assertTrue(service.requestDownloadNoOverwrite(song));
    assertEquals(song, host.awaitBroadcast("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
    assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));

    // Resetting the status and downloading another song shows the skipped request left the
    // download count alone: the map is saved afterwards and the notification is gone once the
    // other download ends.
    service.setItemStatus(song, Status.READY);
    final String other = uri("other.mp3");
    service.requestDownloadNoOverwrite(other);
    host.awaitBroadcast("DOWNLOADED");
    assertEquals("cached", host.awaitBroadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));
    assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
  }

  @Test
  public void aDownloadRequestedBeforeAnyCacheIsSelectedIsKept() {
    final String song = uri("song.mp3");
    service.requestDownloadNoOverwrite(song);
    // Selected only after the request, the new cache is expected to keep the item and save it
    // under later.
    service.selectCache("later");
    host.awaitBroadcast("DOWNLOADED");
    assertTrue(service.isSavedInCache(song));
    assertEquals(Status.DOWNLOADED, service.getCacheItem(song).getStatus());
    assertEquals("later", host.awaitBroadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));
    assertTrue(shadowOf(service).isForegroundStopped());
  }
}
