/*
 * Runs in the foreground like AudioCacheSaver, reading AUDIO_CACHE_FILENAME and KEY from the
 * request. The chosen map gets the item marked saved and DOWNLOADED, the whole map is written back
 * to that file, and a SAVED or ERROR broadcast carries the request's extras.
 */
package com.evrevel.maraisa.musicaseminternet2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.evrevel.maraisa.musicaseminternet2019.CacheItem.Status;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that ended after the user switched cache files in the file it was requested
 * under: the map registered under that name, else the file read back, else a new map.
 */
public class AudioCacheUpdater extends IntentService {

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    AudioCacheSaver.startForeground(this);
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    final String fileName = intent.getStringExtra("com.evrevel.maraisa.musicaseminternet2019.extra.AUDIO_CACHE_FILENAME");
    final String key = intent.getStringExtra("com.evrevel.maraisa.musicaseminternet2019.extra.KEY");
    String result = "SAVED";
    try {
      AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
      if (cacheMap == null) {
        try {
          cacheMap = AudioCacheLoader.readCacheFile(this, fileName);
        } catch (FileNotFoundException ex) {
          // Only a missing file starts an empty map, which then holds just this item; other read
          // failures reach the outer catch and nothing is written.
          cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        }
      }
      // The flag is set before the status so a status listener on a registered map already sees
      // the item as saved.
      cacheMap.setFlag(key, true);
      cacheMap.setStatus(key, Status.DOWNLOADED);
      AudioCacheSaver.writeCacheFile(this, fileName, cacheMap);
    } catch (IOException | IllegalArgumentException ex) {
      result = "ERROR";
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(AudioCacheLoader.createReply(intent,
        "com.evrevel.maraisa.musicaseminternet2019.AudioCacheUpdater.broadcast." + result));
    stopForeground(true);
  }
}
