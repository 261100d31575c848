package com.evrevel.maraisa.musicaseminternet2019;

import android.net.Uri;
import android.os.Environment;

import com.evrevel.maraisa.musicaseminternet2019.CacheItem.Status;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items keyed by download URI, least recently used first. Every item method holds the map's
 * lock, because the saver writes it off the main thread while the service changes it.
 */
public class AudioCacheMap {

  public interface FileDeleteListener {
    void onDeleteResult(String key, String path, boolean deleted);
  }

  /**
   * With a size of 0, every put is evicted at once (1 > 0), so this map stays empty whatever is
   * set on it.
   */
  static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

  /**
   * Both listeners are read once into a local before the call, so a swap between the null check
   * and the call cannot cause a null call.
   */
  StatusCallback statusListener;
  FileDeleteListener deleteCallback;

  private final int cacheSize;

  /** Past cacheSize items, the least recently used one is dropped and its saved file deleted. */
  private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
    @Override
    protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
      // This runs after each put of a new key, so the size is at most one over cacheSize.
      if (size() <= cacheSize)
        return false;
      // Only a saved item has a file. The item is dropped even when the delete fails, for example
      // when the path is a non-empty directory.
      if (eldest.getValue().saved) {
        final String path = getFilePath(eldest.getKey());
        final boolean deleted = new File(path).delete();
        final FileDeleteListener listener = deleteCallback;
        if (listener != null)
          listener.onDeleteResult(eldest.getKey(), path, deleted);
      }
      return true;
    }
  };

  public AudioCacheMap(int cacheSize, FileDeleteListener deleteCallback) {
    this.cacheSize = cacheSize;
    this.deleteCallback = deleteCallback;
  }

  /** An unknown key gives an empty item that is not added to the map. */
  synchronized CacheItem getItem(String key) {
    final CacheItem item = items.get(key);
    // The empty item is new on each call, so writing to it never reaches the map.
    return item != null ? item : CacheItem.createEmpty();
  }

  /**
   * The caller holds the lock. Adding a new key here can evict the least recently used item.
   */
  private CacheItem obtainItem(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = CacheItem.createEmpty();
      items.put(key, item);
    }
    return item;
  }

  synchronized boolean hasItem(String key) {
    return items.containsKey(key);
  }

  synchronized Status getStatus(String key) {
    return getItem(key).status;
  }

  synchronized boolean isSaved(String key) {
    return getItem(key).saved;
  }

  synchronized String getTempPath(String key) {
    return getItem(key).tempPath;
  }

  synchronized void setStatus(String key, Status status) {
    obtainItem(key).status = status;
    // The listener runs inside the lock on every set, even when the status is unchanged.
    final StatusCallback listener = statusListener;
    if (listener != null)
      listener.onStatusChanged(key, status);
  }

  synchronized void setSizeAndStatus(String key, int size, Status status) {
    // The size is set before the status, so a status listener already sees the new size.
    obtainItem(key).size = size;
    setStatus(key, status);
  }

  synchronized void setFlag(String key, boolean saved) {
    obtainItem(key).saved = saved;
  }

  synchronized void setSize(String key, int size) {
    obtainItem(key).size = size;
  }

  synchronized void setTempPath(String key, String tempPath) {
    obtainItem(key).tempPath = tempPath;
  }

  /** The other map's items win for a key that both hold. */
  void mergeFrom(AudioCacheMap other) {
    final Map<String, CacheItem> newer;
    synchronized (other) {
      newer = new LinkedHashMap<>(other.items);
    }
    synchronized (this) {
      items.putAll(newer);
    }
  }

  String getDirectory() {
    return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
  }

  String getFilePath(String key) {
    return getDirectory() + File.separator + Uri.parse(key).getLastPathSegment();
  }

  /** FileDownloader writes to this path while it fetches, and renames it when done. */
  String createTempPath(String key) {
    return getFilePath(key) + ".tmp";
  }

  /** Writes the items, least recently used first: count, then key, status, saved, size, temp path. */
  synchronized void writeTo(OutputStream out) throws IOException {
    final DataOutputStream data = new DataOutputStream(out);
    data.writeInt(items.size());
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      final CacheItem item = entry.getValue();
      data.writeUTF(entry.getKey());
      data.writeUTF(item.status.name());
      data.writeBoolean(item.saved);
      data.writeInt(item.size);
      data.writeUTF(item.tempPath);
    }
    // Flushes the buffer only; the caller owns the stream and closes it.
    data.flush();
  }

  /** Reads back what writeTo wrote; an unknown status throws IllegalArgumentException. */
  synchronized void readFrom(InputStream in) throws IOException {
    final DataInputStream data = new DataInputStream(in);
    // A count of zero or below reads nothing. Items are put in file order, which restores the
    // least-recently-used order. A truncated file throws EOFException, and the items read before
    // it stay in the map.
    for (int count = data.readInt(); count > 0; count--) {
      final String key = data.readUTF();
      final CacheItem item = CacheItem.createEmpty();
      item.status = Status.valueOf(data.readUTF());
      item.saved = data.readBoolean();
      item.size = data.readInt();
      item.tempPath = data.readUTF();
      items.put(key, item);
    }
  }
}
