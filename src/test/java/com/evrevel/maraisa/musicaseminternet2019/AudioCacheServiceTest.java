/*
 * Exercises AudioCacheService under Robolectric through the instance bound by ServiceHost and
 * through start intents, checking its answers, its local broadcasts and the cache files it leaves.
 * Each test uses its own cache file names, and destroyAll runs after each one. Several tests clear
 * a registered map with registerCacheMap(name, null) before selecting or loading that name again.
 */
package com.evrevel.maraisa.musicaseminternet2019;

import static com.evrevel.maraisa.musicaseminternet2019.ServiceHost.ACTION;
import static com.evrevel.maraisa.musicaseminternet2019.ServiceHost.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evrevel.maraisa.musicaseminternet2019.CacheItem.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

  private static final String SONG = "http://127.0.0.1/music/song.mp3";

  private final ServiceHost host = new ServiceHost();
  private final AudioCacheService service = host.bindCacheService();

  @After
  public void destroyServices() {
    host.destroyAll();
  }

  private void selectNewCache(String fileName) {
    service.selectCache(fileName);
    // A name with no saved file yet is expected to end in an ERROR broadcast; the helper waits for
    // it before the test goes on.
    host.awaitBroadcast("ERROR");
  }

  private File createCachedFile(String key) throws IOException {
    final File file = new File(service.getFilePath(key));
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(1);
    }
    // The one-byte file exists at the item's path and the saved flag is set, which is what
    // eviction checks before deleting it.
    service.setItemFlag(key, true);
    return file;
  }

  @Test
  public void bindHandsTheClientTheRunningService() {
    assertSame(host.service(AudioCacheService.class), service);
  }

  @Test
  public void boundServiceReadsAndSetsItems() {
    assertFalse(service.hasItem(SONG));
    // An unknown key reads as a fresh READY item without being added, as hasItem stayed false.
    assertEquals(Status.READY, service.getCacheItem(SONG).getStatus());
    service.setItemSizeAndStatus(SONG, 10, Status.QUEUED);
    service.setItemSize(SONG, 20);
    service.setItemFlag(SONG, true);
    service.setItemStatus(SONG, Status.DOWNLOADED);
    final CacheItem item = service.getCacheItem(SONG);
    assertTrue(service.hasItem(SONG));
    assertTrue(service.isSavedInCache(SONG));
    assertEquals(20, item.getSize());
    assertEquals(Status.DOWNLOADED, item.getStatus());
    // The file path is the cache directory joined with the URI's last path segment, here song.mp3.
    assertEquals(new File(service.getCacheDirectory(), "song.mp3").getPath(), service.getFilePath(SONG));
    assertEquals("", service.getTempPath(SONG));
    // setItemSizeAndStatus broadcasts QUEUED first, and the later setItemStatus broadcasts
    // DOWNLOADED, both naming SONG in FILE.
    final Intent change = host.awaitBroadcast("STATUS_CHANGE");
    assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
    assertEquals(SONG, change.getStringExtra(EXTRA + "FILE"));
    assertEquals("DOWNLOADED", host.awaitBroadcast("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void selectingACacheSavesThePreviousOneAndLoadsTheSavedMap() {
    selectNewCache("select-a");
    service.setItemSizeAndStatus(SONG, 5, Status.DOWNLOADED);
    selectNewCache("select-b");
    // Switching to select-b saves select-a's map under its own name, and select-b starts without
    // SONG.
    assertEquals("select-a", host.awaitBroadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));
    assertFalse(service.hasItem(SONG));
    // With no map registered for select-a, selecting it again is expected to go through the
    // loader, whose LOADED reply names the file.
    AudioCacheService.registerCacheMap("select-a", null);
    service.selectCache("select-a");
    assertEquals("select-a", host.awaitBroadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
    assertEquals(Status.DOWNLOADED, service.getCacheItem(SONG).getStatus());
    assertEquals(5, service.getCacheItem(SONG).getSize());
  }

  @Test
  public void saveActionWritesTheMapAndSkipsAnUnchangedOneWhenAsked() throws IOException, InterruptedException {
    selectNewCache("save");
    service.setItemSizeAndStatus(SONG, 7, Status.DOWNLOADING);
    service.setItemFlag(SONG, true);
    final Intent save = new Intent(ACTION + "SAVE_CACHE").setClass(host.app, AudioCacheService.class)
        .putExtra(EXTRA + "FILENAME", "save");
    host.start(save);
    assertEquals("save", host.awaitBroadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));
    final AudioCacheMap saved = AudioCacheLoader.readCacheFile(host.app, "save");
    assertEquals(Status.DOWNLOADING, saved.getStatus(SONG));
    assertTrue(saved.isSaved(SONG));
    assertEquals(7, saved.getItem(SONG).getSize());

    host.start(save.putExtra(EXTRA + "ONLY_IF_CHANGED", true));
    // Nothing changed since the last save, so an ONLY_IF_CHANGED request starts no saver.
    assertNull(shadowOf(host.app).getNextStartedService());

    host.start(save.putExtra(EXTRA + "ONLY_IF_CHANGED", false));
    Thread.sleep(2);
    service.setItemStatus(SONG, Status.DOWNLOADED);
    host.awaitBroadcast("SAVED");
    host.start(save.putExtra(EXTRA + "ONLY_IF_CHANGED", true));
    assertNotNull(shadowOf(host.app).getNextStartedService());
  }

  @Test
  public void loadActionReadsTheSavedMapAndReportsAMissingOrBrokenFile() throws IOException {
    selectNewCache("load");
    service.setItemStatus(SONG, Status.DOWNLOADED);
    // Neither this save nor the first load has a FILENAME extra; the LOADED reply naming load
    // shows both used the selected cache.
    host.start(new Intent(ACTION + "SAVE_CACHE").setClass(host.app, AudioCacheService.class));
    host.awaitBroadcast("SAVED");
    AudioCacheService.registerCacheMap("load", null);
    final Intent load = new Intent(ACTION + "LOAD_CACHE").setClass(host.app, AudioCacheService.class);
    host.start(load);
    assertEquals("load", host.awaitBroadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
    assertEquals(Status.DOWNLOADED, service.getCacheItem(SONG).getStatus());

    host.start(load.putExtra(EXTRA + "FILENAME", "missing"));
    host.awaitBroadcast("ERROR");
    try (FileOutputStream out = host.app.openFileOutput("broken", 0)) {
      // Count 1, then only one byte where readUTF needs a two-byte length, so reading hits
      // EOFException and the load ends in ERROR.
      out.write(new byte[] {0, 0, 0, 1, 0});
    }
    host.start(load.putExtra(EXTRA + "FILENAME", "broken"));
    host.awaitBroadcast("ERROR");

    selectNewCache("other");
    host.awaitBroadcast("SAVED");
    host.broadcasts.clear();
    host.start(load.putExtra(EXTRA + "FILENAME", "load"));
    // Waits for the loader's LOADED reply and removes it, so the awaitBroadcast at the end can
    // only match a later one.
    host.await(() -> host.broadcasts.removeIf(i -> ServiceHost.LOADER_LOADED.equals(i.getAction())));
    // load becomes the selection again, and the reused intent, still carrying FILENAME load, is
    // expected to answer LOADED for it.
    service.selectCache("load");
    host.start(load);
    assertEquals("load", host.awaitBroadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
  }

  @Test
  public void deleteActionRemovesTheFileOrReportsWhyNot() throws IOException {
    final File file = createCachedFile(SONG);
    final Intent delete = new Intent(ACTION + "DELETE").setClass(host.app, AudioCacheService.class)
        .putExtra(EXTRA + "FROM_URI", SONG);
    host.start(delete);
    assertEquals(file.getPath(), host.awaitBroadcast("DELETED").getStringExtra(EXTRA + "TO_PATH"));
    assertFalse(file.exists());
    assertFalse(service.isSavedInCache(SONG));
    assertEquals(Status.READY, service.getCacheItem(SONG).getStatus());

    final String other = "http://127.0.0.1/music/busy";
    final File busy = new File(service.getFilePath(other));
    // A non-empty directory at the item's path cannot be deleted, which forces the error branch.
    new File(busy, "inside").mkdirs();
    service.setItemFlag(other, true);
    host.start(delete.putExtra(EXTRA + "FROM_URI", other));
    final Intent error = host.awaitBroadcast("ERROR");
    assertEquals(other, error.getStringExtra(EXTRA + "FILE"));
    // The message names the path that could not be deleted, and the item stays saved.
    assertEquals("Unable to delete " + busy.getPath(), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
    assertTrue(service.isSavedInCache(other));
  }

  @Test
  public void mergeLoadJoinsAnotherCacheFileOnceAndDeletesIt() {
    selectNewCache("merge-old");
    service.setItemStatus(SONG, Status.DOWNLOADED);
    selectNewCache("merge-current");
    host.awaitBroadcast("SAVED");
    service.setItemStatus("http://127.0.0.1/music/current.mp3", Status.READY);
    service.requestMergeLoad("merge-old");
    assertEquals("merge-old", host.awaitBroadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
    assertEquals(Status.DOWNLOADED, service.getCacheItem(SONG).getStatus());
    assertTrue(service.hasItem("http://127.0.0.1/music/current.mp3"));
    // After a merge load the merged file is expected to be deleted and its map unregistered.
    host.await(() -> !host.app.getFileStreamPath("merge-old").exists());
    assertNull(AudioCacheService.getCacheMap("merge-old"));
    // A second merge of the same name, with file and map gone, is expected to start no service.
    service.requestMergeLoad("merge-old");
    assertNull(shadowOf(host.app).getNextStartedService());
  }

  @Test
  public void aFullMapDropsTheLeastRecentlyUsedItemAndItsFile() throws IOException {
    final File file = createCachedFile(SONG);
    // SONG came first, so with these getDefaultCacheSize() - 1 items the map is exactly full and
    // SONG is its eldest.
    for (int i = 1; i < AudioCacheService.getDefaultCacheSize(); i++)
      service.setItemSize("http://127.0.0.1/music/" + i, i);
    assertTrue(file.exists());
    // One item past the limit evicts SONG, whose saved file is deleted and reported with a DELETED
    // broadcast naming its URI.
    service.setItemSize("http://127.0.0.1/music/last", 1);
    assertEquals(SONG, host.awaitBroadcast("DELETED").getStringExtra(EXTRA + "FROM_URI"));
    assertFalse(file.exists());
    assertFalse(service.hasItem(SONG));
  }
}
