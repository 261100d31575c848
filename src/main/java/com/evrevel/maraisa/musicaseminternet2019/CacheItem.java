package com.evrevel.maraisa.musicaseminternet2019;

/**
 * One cache entry. AudioCacheMap changes it under its own lock; a client that got it from
 * getCacheItem only reads it.
 */
public class CacheItem {

  /**
   * Constants are stored by name in cache files. Renaming one makes older files fail to load with
   * IllegalArgumentException.
   */
  public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

  Status status = Status.READY;
  boolean saved;
  int size;
  /**
   * tempPath starts as "" instead of null because writeTo writes it with writeUTF.
   */
  String tempPath = "";

  static CacheItem createEmpty() {
    return new CacheItem();
  }

  public Status getStatus() {
    return status;
  }

  public boolean isSaved() {
    return saved;
  }

  public int getSize() {
    return size;
  }

  public String getTempPath() {
    return tempPath;
  }
}
