/*
 * Reads a private cache file into a fresh map sized by AudioCacheService.getDefaultCacheSize,
 * registers that map under the file name, and answers with a local broadcast whose action ends in
 * LOADED, FILE_NOT_FOUND or ERROR. readCacheFile and createReply are shared: the saver, updater
 * and downloader build their replies the same way.
 */
package com.evrevel.maraisa.musicaseminternet2019;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** Reads a cache file into a new map, registers it with AudioCacheService and reports back. */
public class AudioCacheLoader extends IntentService {

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  static AudioCacheMap readCacheFile(Context context, String fileName) throws IOException {
    final AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
    try (InputStream in = context.openFileInput(fileName)) {
      cacheMap.readFrom(in);
    }
    return cacheMap;
  }

  /** A reply carries the request's extras back, FILENAME and MERGE_AND_DELETE or KEY among them. */
  static Intent createReply(Intent request, String action) {
    final Intent intent = new Intent(action);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtras(request);
    return intent;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    final String fileName = intent.getStringExtra("com.evrevel.maraisa.musicaseminternet2019.extra.FILENAME");
    String result;
    try {
      // The map is registered only after a complete read; on any failure this call registers
      // nothing.
      AudioCacheService.registerCacheMap(fileName, readCacheFile(this, fileName));
      result = "LOADED";
    } catch (FileNotFoundException ex) {
      result = "FILE_NOT_FOUND";
    } catch (IOException | IllegalArgumentException ex) {
      result = "ERROR";
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(
        createReply(intent, "com.evrevel.maraisa.musicaseminternet2019.AudioCacheLoader.broadcast." + result));
  }
}
