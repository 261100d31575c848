/*
 * Receives a key's new status right after AudioCacheMap.setStatus stores it.
 */
package com.evrevel.maraisa.musicaseminternet2019;

public interface StatusCallback {
  void onStatusChanged(String key, CacheItem.Status status);
}
