/*
 * Tests AudioCacheMap's least-recently-used eviction with its delete reports, its status listener,
 * and merge precedence, under Robolectric so the music directory resolves. Listeners append
 * strings to reports, so the expected lists show call order.
 */
package com.evrevel.maraisa.musicaseminternet2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrevel.maraisa.musicaseminternet2019.CacheItem.Status;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

  private final List<String> reports = new ArrayList<>();

  @Test
  public void evictionDropsTheLeastRecentlyUsedItemAndReportsItsFileDelete() throws IOException {
    final AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> reports.add(key + " " + deleted));
    final File a = new File(map.getFilePath("http://h/a"));
    a.getParentFile().mkdirs();
    assertTrue(a.createNewFile());
    map.setFlag("http://h/a", true);
    map.setFlag("http://h/b", false);
    // Reading a makes it the most recently used, leaving b the eldest.
    map.getItem("http://h/a");
    // A third item exceeds the cap of 2, so b is dropped; b was not saved, so nothing is deleted
    // or reported.
    map.setSize("http://h/c", 1);
    assertFalse(map.hasItem("http://h/b"));
    assertTrue(reports.isEmpty());

    final File d = new File(map.getFilePath("http://h/d"));
    // A non-empty directory sits at d's file path, so File.delete fails there.
    assertTrue(new File(d, "inside").mkdirs());
    map.setFlag("http://h/d", true);
    // After d evicted a (saved, deleted, true) the order is c, d; e then evicts unsaved c with no
    // report, and f evicts d, reporting false.
    map.setStatus("http://h/e", Status.READY);
    map.setStatus("http://h/f", Status.READY);
    assertEquals(List.of("http://h/a true", "http://h/d false"), reports);
    assertFalse(a.exists());
    assertFalse(map.hasItem("http://h/d"));
  }

  @Test
  public void everyStatusChangeReachesTheListener() {
    final AudioCacheMap map = new AudioCacheMap(2, null);
    map.statusListener = (key, status) -> reports.add(key + " " + status);
    map.setStatus("k", Status.QUEUED);
    map.setSizeAndStatus("k", 3, Status.DOWNLOADING);
    map.setFlag("k", true);
    // Flag and size setters notify no one, so only the two status changes are listed.
    map.setSize("k", 4);
    assertEquals(List.of("k QUEUED", "k DOWNLOADING"), reports);
  }

  @Test
  public void mergedItemsJoinAndWinForTheSameKey() {
    final AudioCacheMap map = new AudioCacheMap(10, null);
    map.setStatus("kept", Status.READY);
    map.setStatus("both", Status.QUEUED);
    final AudioCacheMap other = new AudioCacheMap(10, null);
    other.setStatus("both", Status.DOWNLOADED);
    other.setStatus("new", Status.ERROR);
    map.mergeFrom(other);
    assertEquals(Status.READY, map.getStatus("kept"));
    assertEquals(Status.DOWNLOADED, map.getStatus("both"));
    assertEquals(Status.ERROR, map.getStatus("new"));
  }
}
