/*
 * Saves the map AudioCacheService has registered under the request's FILENAME into that private
 * file, then broadcasts SAVED, CANCELLED when no map is registered, or ERROR. Each start first
 * puts the service in the foreground with a sync icon notification, and each handled intent ends
 * with stopForeground. startForeground and writeCacheFile are reused by AudioCacheUpdater.
 */
package com.evrevel.maraisa.musicaseminternet2019;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/** Writes the map registered under a cache file name to that file, in the foreground. */
public class AudioCacheSaver extends IntentService {

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /** Started with startForegroundService, so the service must go to the foreground at once. */
  static void startForeground(Service service) {
    service.startForeground(R.id.audio_cache_notification,
        new NotificationCompat.Builder(service, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .build());
  }

  static void writeCacheFile(Context context, String fileName, AudioCacheMap cacheMap) throws IOException {
    // MODE_PRIVATE replaces any earlier contents, so the file holds only this map.
    try (OutputStream out = context.openFileOutput(fileName, MODE_PRIVATE)) {
      cacheMap.writeTo(out);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    startForeground(this);
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    final String fileName = intent.getStringExtra("com.evrevel.maraisa.musicaseminternet2019.extra.FILENAME");
    final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
    String result = "CANCELLED";
    if (cacheMap != null) {
      try {
        writeCacheFile(this, fileName, cacheMap);
        result = "SAVED";
      } catch (IOException | IllegalArgumentException ex) {
        result = "ERROR";
      }
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(AudioCacheLoader.createReply(intent,
        "com.evrevel.maraisa.musicaseminternet2019.AudioCacheSaver.broadcast." + result));
    // Passing true also removes the notification started in onStartCommand.
    stopForeground(true);
  }
}
