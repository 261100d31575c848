/*
 * Keeps one live audio cache map, keyed by source URI, and moves it between named cache files,
 * with separate loader, saver, downloader and updater services doing the work. Those services are
 * started with Intents and report back through local broadcasts, which four inner receivers
 * handle. currentKey names the selected file, and loadingFileName and savingFileName hold the file
 * whose load or save is running, so duplicate starts are skipped and stale replies are ignored.
 * activeDownloads and pendingDownloads keep the service in the foreground while downloads run, and
 * lastChangeTime against lastSaveTime decides whether a save is needed. onCreate must run before
 * any other method, because it sets up the broadcast manager, the notification manager and the
 * receivers.
 */
package com.evrevel.maraisa.musicaseminternet2019;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.evrevel.maraisa.musicaseminternet2019.AudioCacheMap.FileDeleteListener;
import com.evrevel.maraisa.musicaseminternet2019.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements StatusListener {

  /**
   * Name of the cache file whose save is running, or empty when none is. startSaver will not start
   * a second save under this name, and the saver receiver ignores replies for any other name.
   */
  private String savingFileName;
  /**
   * Name of the cache file whose ordinary load is running, or empty. A second startLoader call
   * with the same name does nothing until a loader reply clears it. Loads started by
   * requestMergeLoad never set it.
   */
  private String loadingFileName;
  /**
   * Name of the selected cache file. While it is empty no file has been selected yet, and
   * selectCache then merges entries collected so far into the first map it selects.
   */
  private String currentKey = "";
  /**
   * A load waiting for the running save to finish. The saver receiver starts it when the save ends
   * in success, cancellation or error, and startLoader clears it once that name is loaded.
   */
  private String pendingLoadName = "";
  /**
   * Keys of downloads this service queued, or saw start, and has not yet seen finish. It is
   * created lazily and set back to null when it empties, so every reader checks for null first.
   */
  private Set<String> pendingDownloads;

  /**
   * Capacity given to every AudioCacheMap this service creates.
   */
  private static int defaultCacheSize = 1024;
  /**
   * Set from saveStartTime when a save succeeds, so it is the moment the last successful save
   * began.
   */
  private long lastSaveTime;
  private long saveStartTime;
  /**
   * Stamped by every status change and by each completed load or merge. hasChangedSinceSave
   * compares it with lastSaveTime.
   */
  private long lastChangeTime;

  private LocalBroadcastManager localBroadcastManager;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * Optional extra receiver of status changes. statusBroadcaster calls it after the local
   * broadcast has gone out.
   */
  private StatusCallback statusListener;

  /**
   * Count of downloads holding the foreground notification. It goes up in startForegroundWith and
   * down on each counted DOWNLOADED, CANCELLED or ERROR reply. When it reaches zero or below it is
   * reset to 0, the cache is saved if changed, and foreground mode is dropped.
   */
  private int activeDownloads;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;

  /**
   * Every queued download calls this, but all of them post under the same notification id, so only
   * one notification is shown however many downloads are active.
   */
  private void startForegroundWith(Notification notification) {
    activeDownloads += 1;
    startForeground(R.id.audio_download_notification, notification);
  }

  static int getDefaultCacheSize() {
    return defaultCacheSize;
  }

  /**
   * Static registry from cache file name to map, shared by every caller of the static methods and
   * created on first registration. It is a ConcurrentHashMap, which does not accept null values,
   * so registerCacheMap removes the entry rather than storing a null map.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  /**
   * A null or empty name does nothing. A null map unregisters the name, and any other map replaces
   * what was stored under that name.
   */
  public static void registerCacheMap(final String fileName, final AudioCacheMap cacheMap) {
    if (fileName != null && fileName.length() > 0) {
      if (cacheMaps == null)
        cacheMaps = new ConcurrentHashMap<>();
      if (cacheMap != null)
        cacheMaps.put(fileName, cacheMap);
      else
        cacheMaps.remove(fileName);
    }
  }

  /**
   * Returns null for a null or empty name and before anything has been registered.
   */
  public static AudioCacheMap getCacheMap(final String fileName) {
    if (fileName != null && fileName.length() > 0 && cacheMaps != null)
      return cacheMaps.get(fileName);
    return null;
  }

  /**
   * Reads the flag stored under "notfound_" plus the key in the private preferences file
   * "AudioCacheService". A null or empty key gives false. requestMergeLoad uses it to skip files
   * that are missing or have already been merged away.
   */
  private static boolean isMarkedNotFound(Context context, String key) {
    boolean ret = false;
    if (key != null && key.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
      if (prefs != null) {
        ret = prefs.getBoolean("notfound_" + key, false);
      }
    }
    return ret;
  }

  /**
   * Sets the "notfound_" flag to true. apply() writes the change in the background. Nothing in
   * this class clears the flag again.
   */
  private static void markNotFound(Context context, String key) {
    if (key != null && key.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + key, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Installed on every map this service creates or adopts. It turns the map's own delete results
   * into a DELETED broadcast, or into an ERROR broadcast carrying the localized failure text.
   */
  private FileDeleteListener deleteCallback = new FileDeleteListener() {
    @Override
    public void onDeleteResult(String key, String path, boolean deleted) {
      if (deleted)
        broadcastDeleted(key, path);
      else {
        final String msg = getString(R.string.unable_to_delete_file, path);
        broadcastErrorMessage(key, msg);
      }
    }
  };

  /**
   * Built when the object is constructed, before onCreate. onCreate replaces it only if it is null
   * or the shared EMPTY_MAP.
   */
  private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize, deleteCallback);

  /**
   * Installed as the map's status listener. Each change stamps lastChangeTime, so the next
   * saveIfChanged writes it out, then sends STATUS_CHANGE with the status name and the key.
   */
  private StatusCallback statusBroadcaster = new StatusCallback() {
    @Override
    public void onStatusChanged(final String key, final Status status) {
      lastChangeTime = System.currentTimeMillis();
      final Intent intent = new Intent();
      intent.setAction("com.evrevel.maraisa.musicaseminternet2019.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.evrevel.maraisa.musicaseminternet2019.extra.STATUS", status.name());
      intent.putExtra("com.evrevel.maraisa.musicaseminternet2019.extra.FILE", key);
      localBroadcastManager.sendBroadcast(intent);
      // Copied to a local first, so the null check and the call act on the same reference.
      final StatusCallback listener = statusListener;
      if (listener != null)
        listener.onStatusChanged(key, status);
    }
  };

  /**
   * Registers the outgoing map under its own name before saving it. That way it stays reachable in
   * the registry after the switch, and switchCacheMap reuses it instead of loading from disk when
   * the same name is selected again.
   */
  private void flushCurrentCache() {
    final String fileName = currentKey;
    registerCacheMap(fileName, cacheMap);
    saveCache(fileName);
  }

  /**
   * An unregistered name gets a fresh map that is registered at once and filled by the
   * loader later. A registered map is reused and its callbacks are pointed at this service. With
   * merge set, the outgoing map's entries are folded into it.
   */
  private void switchCacheMap(String fileName, final boolean merge) {
    AudioCacheMap newCache = getCacheMap(fileName);
    if (newCache == null) {
      final AudioCacheMap previous = cacheMap;
      cacheMap = new AudioCacheMap(defaultCacheSize, deleteCallback);
      if (merge && previous != null)
        cacheMap.mergeFrom(previous);
      cacheMap.statusListener = statusBroadcaster;
      registerCacheMap(fileName, cacheMap);
      // The map is registered before the loader starts. When LOADED arrives, the receiver calls
      // switchCacheMap again, which then finds whatever map is registered under this name and
      // takes the reuse branch.
      startLoader(fileName);
    }
    else {
      newCache.deleteCallback = deleteCallback;
      newCache.statusListener = statusBroadcaster;
      // The identity check stops a map being merged into itself, which happens when the registered
      // map is already the live one, as when a load completes for the map created here.
      if (merge && cacheMap != null && newCache != cacheMap)
        newCache.mergeFrom(cacheMap);
      cacheMap = newCache;
    }
    // Set only after the live map has been replaced, in both branches.
    currentKey = fileName;
  }

  /**
   * Package-private. A null or empty name, or the name already being loaded, is ignored. For
   * example, two LOAD_CACHE requests for "a" made before the first finishes start a single loader.
   * Starting a load also clears a matching pendingLoadName.
   */
  final void startLoader(String fileName) {
    if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
      final Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.evrevel.maraisa.musicaseminternet2019.extra.FILENAME", fileName);
      loadingFileName = fileName;
      startService(intent);
      if (fileName.equals(pendingLoadName))
        pendingLoadName = "";
    }
  }

  /**
   * Always saves the live map, whatever name is given. startSaver then registers the map under
   * that name.
   */
  private void saveCache(String fileName) {
    startSaver(fileName, cacheMap);
  }

  /**
   * Saves under currentKey only when something changed after the last save began. If currentKey is
   * empty, startSaver ignores the call.
   */
  private void saveIfChanged() {
    if (hasChangedSinceSave()) {
      saveCache(currentKey);
    }
  }

  /**
   * Uses ContextCompat.startForegroundService, which goes through startForegroundService on
   * Android O and later. A save for the name already being saved is dropped, not queued. A save
   * for a different name replaces savingFileName, so the saver receiver then ignores the earlier
   * save's replies.
   */
  private void startSaver(String fileName, AudioCacheMap cacheMap) {
    if (fileName != null && fileName.length() > 0 && cacheMap != null) {
      if (!fileName.equals(savingFileName)) {
        final Intent intent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.registerCacheMap(fileName, cacheMap);
        intent.putExtra("com.evrevel.maraisa.musicaseminternet2019.extra.FILENAME", fileName);
        savingFileName = fileName;
        // Stamped before the saver starts, so changes made during the save are newer than the
        // lastSaveTime the SAVED reply sets.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
      }
    }
  }

  /**
   * Strictly greater, so equal stamps count as saved. Both start at 0, so a fresh service reports
   * no change until a status change or a load stamps lastChangeTime.
   */
  private boolean hasChangedSinceSave() {
    if (lastChangeTime > lastSaveTime)
      return true;
    else
      return false;
  }

  /**
   * Built once and reused. Each progress broadcast changes its text and progress in place before
   * building. The "audio_cache" channel it names is created in onCreate on Android O and later.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(Notification.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false)
      ;
    }
    return notificationBuilder;
  }


  /**
   * Requires a non-null name, and an empty one does nothing. Reselecting the current name does
   * nothing. With a file already selected, the current map is flushed and the new name is switched
   * to without merging. With none selected, the switch merges so entries gathered earlier move
   * into the chosen file's map. After onDestroy, with no live map, it switches without merging.
   */
  public final void selectCache(String fileName) {
    if (fileName.length() > 0) {
      if (cacheMap != null) {
        if (fileName.equals(currentKey))
          return;
        if (currentKey != null && currentKey.length() > 0)
          flushCurrentCache();
        else {
          switchCacheMap(fileName, true);
          return;
        }
      }
      switchCacheMap(fileName, false);
    }
  }


  /**
   * Returns true once the network check passes and the key is marked saved, even when the path is
   * empty or the later delete fails. The deletion runs asynchronously through FileDeleteTask and
   * is reported by broadcast. A file already missing on disk only gets its flag and status reset,
   * with no DELETED broadcast.
   */
  public final boolean deleteCachedFile(final String key) {
    boolean valid = false;
    if (cacheMap != null && key != null && key.length() > 0) {
      if (NetworkChecker.isAvailable()) {
        if (cacheMap.isSaved(key)) {
          valid = true;
          final String path = cacheMap.getFilePath(key);
          if (path != null && path.length() > 0) {
            File fileToDelete = new File(path);
            if (fileToDelete.exists()) {
              FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleted(boolean deleted) {
                  if (deleted) {
                    // Clearing the saved flag and returning to READY lets requestDownload fetch
                    // the file again.
                    cacheMap.setFlag(key, false);
                    cacheMap.setStatus(key, Status.READY);
                    broadcastDeleted(key, path);
                  }
                  else {
                    final String msg = getString(R.string.unable_to_delete_file, path);
                    broadcastErrorMessage(key, msg);
                  }
                }
              });
              deleteTask.execute(path);
            }
            else {
              cacheMap.setFlag(key, false);
              cacheMap.setStatus(key, Status.READY);
            }
          }
        }
      }
    }
    return valid;
  }

  /**
   * After onDestroy there is no live map, so callers get an empty item rather than null.
   */
  public final CacheItem getCacheItem(String key) {
    if (cacheMap != null)
      return cacheMap.getItem(key);
    else
      return CacheItem.createEmpty();
  }

  public final String getCacheDirectory() {
    if (cacheMap != null)
      return cacheMap.getDirectory();
    return "";
  }

  /**
   * Safe to call with a null key or before any download has been tracked.
   */
  final boolean isPendingDownload(final String key) {
    return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
  }

  public final boolean hasItem(final String key) {
    if (cacheMap != null)
      return cacheMap.hasItem(key);
    return false;
  }

  public final boolean isSavedInCache(String key) {
    if (cacheMap != null)
      return cacheMap.isSaved(key);
    return false;
  }

  /**
   * Asks the loader to load another cache file for merging into the live one. loadingFileName is
   * left alone, so this bypasses startLoader's duplicate guard, and the loader receiver's merge
   * branch handles the reply. Skipped for an empty name, the current name, or a name already
   * marked not found. A null name throws.
   */
  public final void requestMergeLoad(final String newFileName) {
    final String oldFileName = currentKey;
    if (newFileName.length() > 0 && !isMarkedNotFound(this, newFileName)
        && !newFileName.equals(oldFileName)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.evrevel.maraisa.musicaseminternet2019.extra.FILENAME", newFileName);
      intent.putExtra("com.evrevel.maraisa.musicaseminternet2019.extra.MERGE_AND_DELETE", true);
      startService(intent);
    }
  }

  public final String getFilePath(String key) {
    if (cacheMap != null)
      return cacheMap.getFilePath(key);
    return "";
  }

  public final String getTempPath(String key) {
    if (cacheMap != null)
      return cacheMap.getTempPath(key);
    return "";
  }

  /**
   * These setters forward to the live map and do nothing after onDestroy has cleared it.
   */
  public final void setItemSize(String key, int size) {
    if (cacheMap != null)
      cacheMap.setSize(key, size);
  }

  public final void setItemSizeAndStatus(String key, int size, Status status) {
    if (cacheMap != null)
      cacheMap.setSizeAndStatus(key, size, status);
  }

  public final void setItemStatus(String key, Status status) {
    if (cacheMap != null)
      cacheMap.setStatus(key, status);
  }
  public final void setItemFlag(String key, boolean flag) {
    if (cacheMap != null)
      cacheMap.setFlag(key, flag);
  }

  /**
   * Starts a download without overwrite, autoplay or a follow-up intent.
   */
  public final boolean requestDownloadNoOverwrite(String fileName) {
    return requestDownload(fileName, false, false, null);
  }

  /**
   * Returns true when the download was queued, was already pending, or the file is already cached,
   * in which case READY and ALREADY_IN_CACHE are sent. Returns false when there is no live map,
   * the name is empty, or the network check fails.
   */
  public final boolean requestDownload(String fileName, boolean overwrite, boolean autoplay,
      PendingIntent intentAfterDownload) {
    // Checked before the null test, which isPendingDownload handles itself. This early return
    // keeps one key from being counted twice in activeDownloads.
    if (isPendingDownload(fileName))
      return true;
    boolean pendingDownload = false;
    if (cacheMap != null && fileName != null && fileName.length() > 0) {
      // Downloads again when asked to overwrite, when the item is not marked saved, or when it is
      // marked saved but its file is gone. For example, a file removed outside the app is fetched
      // again.
      if (overwrite || !cacheMap.isSaved(fileName) || !(new File(cacheMap.getFilePath(fileName)).exists())) {
        if (NetworkChecker.isAvailable()) {
          final Intent intent = new Intent(this, FileDownloader.class);
          // QUEUED is set before the downloader starts, so its first DOWNLOADING reply moves the
          // item on from here.
          cacheMap.setStatus(fileName, Status.QUEUED);
          File dir = new File(cacheMap.getDirectory());
          // The cache directory may not exist yet. mkdirs creates any missing parents and leaves
          // an existing directory as it is.
          dir.mkdirs();
          final String tmpPath = cacheMap.createTempPath(fileName);
          // The temporary path is recorded on the item, while the downloader is given the final
          // file path as TO_PATH.
          cacheMap.setTempPath(fileName, tmpPath);
          intent.putExtra("com.evrevel.maraisa.musicaseminternet2019.extra.FROM_URI", fileName);
          intent.putExtra("com.evrevel.maraisa.musicaseminternet2019.extra.TO_PATH", cacheMap.getFilePath(fileName));
          intent.putExtra("com.evrevel.maraisa.musicaseminternet2019.extra.ACCEPT_HEADER", "audio/*");
          intent.putExtra("com.evrevel.maraisa.musicaseminternet2019.extra.AUTOPLAY", autoplay);
          // Tags the download with the session's cache file. Replies carry it back, and
          // FileDownloaderReceiver compares it with currentKey to tell live-session downloads from
          // others.
          intent.putExtra("com.evrevel.maraisa.musicaseminternet2019.extra.AUDIO_CACHE_FILENAME", currentKey);
          intent.putExtra("com.evrevel.maraisa.musicaseminternet2019.extra.TIMESTAMP", System.currentTimeMillis());
          if (intentAfterDownload != null) {
            intent.putExtra("com.evrevel.maraisa.musicaseminternet2019.extra.AUTOPLAY_INTENT", intentAfterDownload);
          }
          intent.putExtra("com.evrevel.maraisa.musicaseminternet2019.extra.OVERWRITE", false);
          // Responses whose MIME type is in this list, here text/html, are marked as unacceptable
          // to the downloader.
          final ArrayList<String> unacceptMimeTypes = new ArrayList<>();
          unacceptMimeTypes.add("text/html");
          intent.putStringArrayListExtra("com.evrevel.maraisa.musicaseminternet2019.extra.UNACCEPTABLE_MIME_TYPES", unacceptMimeTypes);
          startService(intent);
          // The foreground start and the count increment happen only once a download is queued.
          Notification notification =
              getNotificationBuilder().setContentText("").build();
          // Runs only after the downloader has been started. Together with trackPendingDownload,
          // it is what a later DOWNLOADED, CANCELLED or ERROR reply undoes.
          startForegroundWith(notification);
          pendingDownload = true;
          trackPendingDownload(fileName);
        }
      }
      else {
        cacheMap.setStatus(fileName, Status.READY);
        broadcastAlreadyInCache(fileName, cacheMap.getFilePath(fileName));
        pendingDownload = true;
      }
    }
    return pendingDownload;
  }

  /**
   * Acts only while the item is QUEUED or DOWNLOADING, and does nothing otherwise. The result
   * arrives as a CANCELLED reply, and FileDownloaderReceiver releases the count when it handles
   * it.
   */
  public final void cancelDownload(String fromUri) {
    if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
      Status status = cacheMap.getStatus(fromUri);
      if (status == Status.QUEUED || status == Status.DOWNLOADING) {
        final Intent intent =
            new Intent("com.evrevel.maraisa.musicaseminternet2019.FileDownloader.action.CANCEL",
                null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.evrevel.maraisa.musicaseminternet2019.extra.FROM_URI", fromUri);
        intent.putExtra("com.evrevel.maraisa.musicaseminternet2019.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.evrevel.maraisa.musicaseminternet2019.extra.AUDIO_CACHE_FILENAME", currentKey);
        startService(intent);
      }
    }
  }

  /**
   * A set, so adding a key twice keeps one entry.
   */
  private void trackPendingDownload(final String key) {
    if (pendingDownloads == null)
      pendingDownloads = new ArraySet<>();
    pendingDownloads.add(key);
  }

  /**
   * Handles the loader's four outcomes. An ordinary load is matched against loadingFileName, while
   * a merge load is recognized by its MERGE_AND_DELETE extra.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.evrevel.maraisa.musicaseminternet2019.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        final String fileName = intent.getStringExtra("com.evrevel.maraisa.musicaseminternet2019.extra.FILENAME");
        if (fileName != null && fileName.length() > 0) {
          final boolean mergeAndDelete = intent.getBooleanExtra("com.evrevel.maraisa.musicaseminternet2019.extra.MERGE_AND_DELETE",
              false);
          // Merge branch. The loaded file's map becomes the live one, takes in the current
          // entries, and is re-registered under currentKey. The source file is then deleted,
          // marked not found, and dropped from the registry.
          if (mergeAndDelete) {
            if (fileName.length() > 0 && !fileName.equals(currentKey)) {
              final AudioCacheMap newCache = getCacheMap(fileName);
              if (newCache != null) {
                newCache.deleteCallback = deleteCallback;
                newCache.statusListener = statusBroadcaster;
                if (newCache != cacheMap && cacheMap != null) {
                  newCache.mergeFrom(cacheMap);
                }
                cacheMap = newCache;
                // Registering under currentKey means the next save writes the merged content to
                // the current file, not to the merged-away one.
                registerCacheMap(currentKey, cacheMap);
                // The loaded file lives in the app's private files directory. It is deleted in the
                // background, and the result is ignored.
                final File backup = getFileStreamPath(fileName);
                final String backupAbsolutePath = backup.getAbsolutePath();
                if (backup.exists()) {
                  FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean deleted) {
                    }
                  });
                  deleteTask.execute(backupAbsolutePath);
                }
                // Marked so that requestMergeLoad does not ask for this file again.
                markNotFound(AudioCacheService.this, fileName);
                if (fileName.length() > 0 && cacheMaps != null)
                  cacheMaps.remove(fileName);
                // Stamped so that saveIfChanged writes the merged map out.
                lastChangeTime = System.currentTimeMillis();
                broadcastLoaded(fileName);
              }
            }
          }
          else {
            // An ordinary load is applied only if its file is still the selected one. A load that
            // finishes after the user switched away is dropped, but its name is freed for a reload.
            if (fileName.equals(loadingFileName))
              loadingFileName = "";
            if (fileName.equals(currentKey)) {
              // switchCacheMap reads the registry again, so whatever map is registered under this
              // name becomes live. If it differs from the current map, the current entries are
              // merged into it.
              switchCacheMap(fileName, true);
              if (fileName.equals(pendingLoadName))
                pendingLoadName = "";
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(fileName);
              loadingFileName = "";
            }
          }
        }
      }
      else if ("com.evrevel.maraisa.musicaseminternet2019.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        final String fileName = intent.getStringExtra("com.evrevel.maraisa.musicaseminternet2019.extra.FILENAME");
        if (fileName != null && fileName.equals(loadingFileName)) {
          broadcastCancelled(fileName);
          loadingFileName = "";
        }
      }
      else if ("com.evrevel.maraisa.musicaseminternet2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        final String fileName = intent.getStringExtra("com.evrevel.maraisa.musicaseminternet2019.extra.FILENAME");
        final boolean mergeAndDelete = intent.getBooleanExtra("com.evrevel.maraisa.musicaseminternet2019.extra.MERGE_AND_DELETE", false);
        if (mergeAndDelete) {
          markNotFound(AudioCacheService.this, fileName);
        }
        else if (fileName != null && fileName.equals(loadingFileName)) {
          broadcastError();
          loadingFileName = "";
        }
      }
      else if ("com.evrevel.maraisa.musicaseminternet2019.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        final String fileName = intent.getStringExtra("com.evrevel.maraisa.musicaseminternet2019.extra.FILENAME");
        final boolean mergeAndDelete = intent.getBooleanExtra("com.evrevel.maraisa.musicaseminternet2019.extra.MERGE_AND_DELETE", false);
        if (!mergeAndDelete) {
          if (fileName != null && fileName.equals(loadingFileName)) {
            broadcastError();
            loadingFileName = "";
          }
        }
      }
    }
  }

  /**
   * Matches replies against savingFileName. Any outcome frees the saver name and then starts a
   * load that was deferred behind the save.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.evrevel.maraisa.musicaseminternet2019.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        final String fileName = intent.getStringExtra("com.evrevel.maraisa.musicaseminternet2019.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFileName)) {
          // lastSaveTime is the time the save started, so changes made while the save was
          // running still count as unsaved.
          lastSaveTime = saveStartTime;
          broadcastSaved(fileName);
          savingFileName = "";
          // Cleared after the start as well, since startLoader clears pendingLoadName only when it
          // actually starts the load.
          if (pendingLoadName != null && pendingLoadName.length() > 0) {
            startLoader(pendingLoadName);
            pendingLoadName = "";
          }
        }
      }
      else if ("com.evrevel.maraisa.musicaseminternet2019.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        final String fileName = intent.getStringExtra("com.evrevel.maraisa.musicaseminternet2019.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFileName)) {
          broadcastCancelled(fileName);
          savingFileName = "";
          if (pendingLoadName != null && pendingLoadName.length() > 0) {
            startLoader(pendingLoadName);
            pendingLoadName = "";
          }
        }
      }
      else if ("com.evrevel.maraisa.musicaseminternet2019.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        final String fileName = intent.getStringExtra("com.evrevel.maraisa.musicaseminternet2019.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFileName)) {
          broadcastError();
          savingFileName = "";
          if (pendingLoadName != null && pendingLoadName.length() > 0) {
            startLoader(pendingLoadName);
            pendingLoadName = "";
          }
        }
      }
    }
  }

  /**
   * A downloader reply is handled if its AUDIO_CACHE_FILENAME matches currentKey or the live map
   * already holds its URI. A DOWNLOADED reply from another session is additionally forwarded to
   * AudioCacheUpdater.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      boolean decrementDownloadsCount;
      String fromUri;
      String toPath;
      long progressBytes;
      long totalBytes;
      String noPathPart;
      String path;
      String error;
      String action = intent.getAction();
      final String fileName = intent.getStringExtra("com.evrevel.maraisa.musicaseminternet2019.extra.AUDIO_CACHE_FILENAME");
      // True when the reply's download was queued under the cache file selected now.
      final boolean isActiveSession = (fileName != null && fileName.equals(currentKey));
      // Tracking the key here means the final reply for this download takes the counted path, even
      // when another session started it.
      if ("com.evrevel.maraisa.musicaseminternet2019.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        fromUri = intent.getStringExtra("com.evrevel.maraisa.musicaseminternet2019.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0
            && (isActiveSession || cacheMap.hasItem(fromUri))) {
          toPath = intent.getStringExtra("com.evrevel.maraisa.musicaseminternet2019.extra.TO_PATH");
          cacheMap.setStatus(fromUri, Status.DOWNLOADING);
          trackPendingDownload(fromUri);
          broadcastDownloading(fromUri, toPath);
        }
      }
      if ("com.evrevel.maraisa.musicaseminternet2019.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        fromUri = intent.getStringExtra("com.evrevel.maraisa.musicaseminternet2019.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isActiveSession || cacheMap.hasItem(fromUri)) {
            toPath = intent.getStringExtra("com.evrevel.maraisa.musicaseminternet2019.extra.TO_PATH");
            // Setting the flag marks the item saved, which requestDownload and deleteCachedFile
            // test.
            cacheMap.setFlag(fromUri, true);
            cacheMap.setStatus(fromUri, Status.DOWNLOADED);
            final boolean autoplay = intent.getBooleanExtra("com.evrevel.maraisa.musicaseminternet2019.extra.AUTOPLAY", false);
            // The follow-up intent runs only when autoplay was requested. If it has been
            // cancelled, it is skipped silently.
            if (autoplay) {
              final PendingIntent pintent = intent.getParcelableExtra("com.evrevel.maraisa.musicaseminternet2019.extra.AUTOPLAY_INTENT");
              if (pintent != null) {
                try {
                  pintent.send();
                } catch (PendingIntent.CanceledException ex) {
                }
              }
            }
            // Must be computed before the remove below, because isPendingDownload reads the set
            // and would then always say false.
            decrementDownloadsCount = (isActiveSession || isPendingDownload(fromUri));
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            broadcastDownloaded(fromUri, toPath);
            if (decrementDownloadsCount) {
              activeDownloads -= 1;
              // Clamped at zero, because replies can outnumber increments. Once the last download
              // ends, the cache is saved if changed and the notification is removed with the
              // foreground state.
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          // A download queued under another cache file is handed to AudioCacheUpdater with all its
          // original extras plus file, key and path. This also happens when the live map held the
          // URI and was updated above. The updater's reply comes back through
          // AudioCacheUpdaterReceiver.
          if (!isActiveSession) {
            path = intent.getStringExtra("com.evrevel.maraisa.musicaseminternet2019.extra.TO_PATH");
            if (fileName != null && fileName.length() > 0
                && fromUri != null && fromUri.length() > 0
                && path != null && path.length() > 0) {
              final Intent intentSetDownloaded = new Intent("com.evrevel.maraisa.musicaseminternet2019.AudioCacheUpdater.action.SET_DOWNLOADED",
                  null, getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null)
                intentSetDownloaded.putExtras(intent.getExtras());
              intentSetDownloaded.putExtra("com.evrevel.maraisa.musicaseminternet2019.extra.AUDIO_CACHE_FILENAME", fileName);
              intentSetDownloaded.putExtra("com.evrevel.maraisa.musicaseminternet2019.extra.KEY", fromUri);
              intentSetDownloaded.putExtra("com.evrevel.maraisa.musicaseminternet2019.extra.PATH", path);
              ContextCompat.startForegroundService(AudioCacheService.this, intentSetDownloaded);
            }
          }
        }
      }
      else if ("com.evrevel.maraisa.musicaseminternet2019.FileDownloader.broadcast.PROGRESS".equals(action)) {
        fromUri = intent.getStringExtra("com.evrevel.maraisa.musicaseminternet2019.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0
            && (isActiveSession || cacheMap.hasItem(fromUri))) {
          progressBytes = intent.getLongExtra("com.evrevel.maraisa.musicaseminternet2019.extra.PROGRESS_BYTES", 0);
          totalBytes = intent.getLongExtra("com.evrevel.maraisa.musicaseminternet2019.extra.TOTAL_BYTES", 0);
          path = intent.getStringExtra("com.evrevel.maraisa.musicaseminternet2019.extra.TO_PATH");
          // The notification shows only the last path segment, split on '/' or else '\'. For
          // example, "/x/y/song.mp3" gives "song.mp3", and a path with no separator is shown
          // whole.
          noPathPart = "";
          if (path != null) {
            int sep = path.lastIndexOf('/');
            if (sep < 0)
              sep = path.lastIndexOf('\\');
            if (sep >= 0)
              noPathPart = path.substring(sep + 1);
            else
              noPathPart = path;
          }
          final Notification notification = getNotificationBuilder()
              .setContentText(noPathPart)
              .setProgress((int) totalBytes, (int) progressBytes, false)
              .build();
          // Updates the same notification id that startForegroundWith posted, so progress replaces
          // the foreground notification.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      }
      else if ("com.evrevel.maraisa.musicaseminternet2019.FileDownloader.broadcast.CANCELLED".equals(action)) {
        fromUri = intent.getStringExtra("com.evrevel.maraisa.musicaseminternet2019.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0
            && (isActiveSession || cacheMap.hasItem(fromUri))) {
          cacheMap.setStatus(fromUri, Status.CANCELLED);
          decrementDownloadsCount = (isActiveSession || isPendingDownload(fromUri));
          if (decrementDownloadsCount) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            activeDownloads -= 1;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
      else if ("com.evrevel.maraisa.musicaseminternet2019.FileDownloader.broadcast.ERROR".equals(action)) {
        fromUri = intent.getStringExtra("com.evrevel.maraisa.musicaseminternet2019.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0
            && (isActiveSession || cacheMap.hasItem(fromUri))) {
          cacheMap.setStatus(fromUri, Status.ERROR);
          error = intent.getStringExtra("com.evrevel.maraisa.musicaseminternet2019.extra.ERROR_MESSAGE");
          // A non-empty error text goes out in the FILE extra of ERROR. Without one, FILE is
          // empty.
          if (error != null && error.length() > 0)
            broadcastError(error);
          else
            broadcastError();
          decrementDownloadsCount = (isActiveSession || isPendingDownload(fromUri));
          if (decrementDownloadsCount) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            activeDownloads -= 1;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Handles replies from AudioCacheUpdater for downloads finished under another cache file. Only
   * keys still pending here release the foreground count.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      boolean decrementDownloadsCount;
      String action = intent.getAction();
      final String key;
      if ("com.evrevel.maraisa.musicaseminternet2019.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        key = intent.getStringExtra("com.evrevel.maraisa.musicaseminternet2019.extra.KEY");
        if (key != null && key.length() > 0) {
          final String path = intent.getStringExtra("com.evrevel.maraisa.musicaseminternet2019.extra.PATH");
          final boolean autoplay = intent.getBooleanExtra("com.evrevel.maraisa.musicaseminternet2019.extra.AUTOPLAY", false);
          // Autoplay runs here as well, because the forwarded intent carries the downloader's
          // original AUTOPLAY extras.
          if (autoplay) {
            final PendingIntent pintent = intent.getParcelableExtra("com.evrevel.maraisa.musicaseminternet2019.extra.AUTOPLAY_INTENT");
            if (pintent != null) {
              try {
                pintent.send();
              } catch (PendingIntent.CanceledException ex) {
              }
            }
          }
          // Read before the key is removed, for the same reason as in the downloader receiver.
          decrementDownloadsCount = (isPendingDownload(key));
          if (decrementDownloadsCount) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            // DOWNLOADED is sent whether or not the key was counted. The CANCELLED and ERROR
            // branches below send nothing and only release the count.
            broadcastDownloaded(key, path);
            activeDownloads -= 1;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
          else {
            broadcastDownloaded(key, path);
          }
        }
      }
      else if ("com.evrevel.maraisa.musicaseminternet2019.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        key = intent.getStringExtra("com.evrevel.maraisa.musicaseminternet2019.extra.KEY");
        if (key != null && key.length() > 0) {
          decrementDownloadsCount = (isPendingDownload(key));
          if (decrementDownloadsCount) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            activeDownloads -= 1;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
      else if ("com.evrevel.maraisa.musicaseminternet2019.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        key = intent.getStringExtra("com.evrevel.maraisa.musicaseminternet2019.extra.KEY");
        if (key != null && key.length() > 0) {
          decrementDownloadsCount = (isPendingDownload(key));
          if (decrementDownloadsCount) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            activeDownloads -= 1;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Each broadcast helper sends through LocalBroadcastManager with CATEGORY_DEFAULT, so only
   * receivers registered in this process receive it.
   */
  final void broadcastSaved(final String fileName) {
    final Intent intent = new Intent();
    intent.setAction("com.evrevel.maraisa.musicaseminternet2019.AudioCache.broadcast.SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.evrevel.maraisa.musicaseminternet2019.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastLoaded(final String fileName) {
    final Intent intent = new Intent();
    intent.setAction("com.evrevel.maraisa.musicaseminternet2019.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.evrevel.maraisa.musicaseminternet2019.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(final String fileName) {
    final Intent intent = new Intent();
    intent.setAction("com.evrevel.maraisa.musicaseminternet2019.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.evrevel.maraisa.musicaseminternet2019.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Generic error with an empty FILE extra, used when the loader or saver fails without detail.
   */
  final void broadcastError() {
    final Intent intent = new Intent();
    intent.setAction("com.evrevel.maraisa.musicaseminternet2019.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.evrevel.maraisa.musicaseminternet2019.extra.FILE", "");
    localBroadcastManager.sendBroadcast(intent);
  }

  // The downloader's error text is passed on in the FILE extra.
  final void broadcastError(final String file) {
    final Intent intent = new Intent();
    intent.setAction("com.evrevel.maraisa.musicaseminternet2019.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.evrevel.maraisa.musicaseminternet2019.extra.FILE", file);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Unlike the one-argument form, this puts the key in FILE and the text in ERROR_MESSAGE.
   */
  final void broadcastErrorMessage(final String key, final String message) {
    final Intent intent = new Intent();
    intent.setAction("com.evrevel.maraisa.musicaseminternet2019.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.evrevel.maraisa.musicaseminternet2019.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.evrevel.maraisa.musicaseminternet2019.extra.FILE", key);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastDownloading(final String fromUri, final String toPath) {
    final Intent intent = new Intent();
    intent.setAction("com.evrevel.maraisa.musicaseminternet2019.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.evrevel.maraisa.musicaseminternet2019.extra.FROM_URI", fromUri);
    intent.putExtra("com.evrevel.maraisa.musicaseminternet2019.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastAlreadyInCache(final String fromUri, final String toPath) {
    final Intent intent = new Intent();
    intent.setAction("com.evrevel.maraisa.musicaseminternet2019.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.evrevel.maraisa.musicaseminternet2019.extra.FROM_URI", fromUri);
    intent.putExtra("com.evrevel.maraisa.musicaseminternet2019.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastDownloaded(final String fromUri, final String toPath) {
    final Intent intent = new Intent();
    intent.setAction("com.evrevel.maraisa.musicaseminternet2019.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.evrevel.maraisa.musicaseminternet2019.extra.FROM_URI", fromUri);
    intent.putExtra("com.evrevel.maraisa.musicaseminternet2019.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastDeleted(final String fromUri, final String toPath) {
    final Intent intent = new Intent();
    intent.setAction("com.evrevel.maraisa.musicaseminternet2019.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.evrevel.maraisa.musicaseminternet2019.extra.FROM_URI", fromUri);
    intent.putExtra("com.evrevel.maraisa.musicaseminternet2019.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
  }


  @Override
  public IBinder onBind(Intent intent) {
    // Each bind returns a new binder wrapping this service.
    return new ServiceBinder<>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Must come first, because statusBroadcaster, every receiver registration and every broadcast
    // helper use it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    notificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    // Notification channels exist only on Android O (API 26) and later. Low importance with no
    // lights, vibration or badge keeps download progress quiet, and it is hidden on the lock
    // screen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("audio_cache",
          getString(R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // Keeps a map that was already prepared, unless it is missing or is the shared EMPTY_MAP.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP)
      cacheMap = new AudioCacheMap(defaultCacheSize, deleteCallback);
    cacheMap.statusListener = statusBroadcaster;

    // Register downloader receiver
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.evrevel.maraisa.musicaseminternet2019.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.evrevel.maraisa.musicaseminternet2019.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.evrevel.maraisa.musicaseminternet2019.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.evrevel.maraisa.musicaseminternet2019.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.evrevel.maraisa.musicaseminternet2019.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      localBroadcastManager.registerReceiver(downloaderReceiver, filter);
    }

    // Register saver receiver
    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.evrevel.maraisa.musicaseminternet2019.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.evrevel.maraisa.musicaseminternet2019.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.evrevel.maraisa.musicaseminternet2019.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      localBroadcastManager.registerReceiver(saverReceiver, filter);
      // The in-flight names are reset only when the receiver is first registered, which also
      // replaces their null start value.
      savingFileName = "";
    }

    // Register loader receiver
    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.evrevel.maraisa.musicaseminternet2019.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.evrevel.maraisa.musicaseminternet2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.evrevel.maraisa.musicaseminternet2019.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.evrevel.maraisa.musicaseminternet2019.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      localBroadcastManager.registerReceiver(loaderReceiver, filter);
      loadingFileName = "";
    }

    // Register updater receiver
    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("com.evrevel.maraisa.musicaseminternet2019.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.evrevel.maraisa.musicaseminternet2019.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.evrevel.maraisa.musicaseminternet2019.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      localBroadcastManager.registerReceiver(updaterReceiver, filter);
    }

  }

  @Override
  public void onDestroy() {
    // Receivers are unregistered first, so no late reply can touch state that is about to be
    // cleared.
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }

    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }

    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // A save is started for any unsaved change before the map is released.
    saveIfChanged();
    // The map may stay in the static registry after this service is gone, so its callbacks into
    // the service are detached.
    if (cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.deleteCallback = null;
    }
    // With no live map, the public getters return empty defaults and the setters do nothing.
    cacheMap = null;

    super.onDestroy();
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind, instead of onBind, when a client binds
    // again.
    return true;
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onTaskRemoved(Intent intent) {
    super.onTaskRemoved(intent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Assumes a non-null intent with an action, since the first test calls equals on the action.
    final String action = intent.getAction();
    if (action.equals("com.evrevel.maraisa.musicaseminternet2019.AudioCache.action.START")) {
    } else if ("com.evrevel.maraisa.musicaseminternet2019.AudioCache.action.SAVE_CACHE".equals(action)) {
      String fileName = intent.getStringExtra("com.evrevel.maraisa.musicaseminternet2019.extra.FILENAME");
      // With no FILENAME extra, the save falls back to the selected cache file. If none is
      // selected, saveCache ignores the empty name.
      if ((fileName == null || fileName.length() == 0)
          && currentKey != null && currentKey.length() > 0) {
        fileName = currentKey;
      }
      final boolean onlyIfChanged = intent
          .getBooleanExtra("com.evrevel.maraisa.musicaseminternet2019.extra.ONLY_IF_CHANGED", false);
      // With ONLY_IF_CHANGED set, the save is skipped when nothing changed after the last save
      // began.
      if (!onlyIfChanged || hasChangedSinceSave()) {
        saveCache(fileName);
      }
    } else if ("com.evrevel.maraisa.musicaseminternet2019.AudioCache.action.LOAD_CACHE".equals(action)) {
      String fileName = intent.getStringExtra("com.evrevel.maraisa.musicaseminternet2019.extra.FILENAME");
      if ((fileName == null || fileName.length() == 0)
          && currentKey != null && currentKey.length() > 0) {
        // The same fallback to the selected cache file applies to loads.
        fileName = currentKey;
      }
      startLoader(fileName);
    } else if ("com.evrevel.maraisa.musicaseminternet2019.AudioCache.action.SET_ITEM".equals(action)) {
    } else if ("com.evrevel.maraisa.musicaseminternet2019.AudioCache.action.DOWNLOAD".equals(action)) {
      final String uri = intent.getStringExtra("com.evrevel.maraisa.musicaseminternet2019.extra.FROM_URI");
      final boolean overwrite = intent.getBooleanExtra("com.evrevel.maraisa.musicaseminternet2019.extra.OVERWRITE", false);
      final boolean autoplay = intent.getBooleanExtra("com.evrevel.maraisa.musicaseminternet2019.extra.AUTOPLAY", false);
      final PendingIntent pintent = intent.getParcelableExtra("com.evrevel.maraisa.musicaseminternet2019.extra.AUTOPLAY_INTENT");
      // Same path as a direct call, so the download gets the same duplicate check, network check
      // and foreground start.
      requestDownload(uri, overwrite, autoplay, pintent);
    } else if ("com.evrevel.maraisa.musicaseminternet2019.AudioCache.action.DELETE".equals(action)) {
      final String fromUri = intent.getStringExtra("com.evrevel.maraisa.musicaseminternet2019.extra.FROM_URI");
      deleteCachedFile(fromUri);
    }
    // START_NOT_STICKY means the system does not recreate the service after killing it, unless
    // start requests are still pending.
    return START_NOT_STICKY;
  }

}
