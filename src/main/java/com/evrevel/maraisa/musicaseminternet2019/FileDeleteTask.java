package com.evrevel.maraisa.musicaseminternet2019;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at the path given to execute off the main thread, then reports on it. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

  interface DeleteCallback {
    void onDeleted(boolean deleted);
  }

  private final DeleteCallback callback;

  FileDeleteTask(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    // Only the first path is used. File.delete returns false for a missing file or a non-empty
    // directory.
    return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(Boolean deleted) {
    // Runs on the main thread. The callback must not be null.
    callback.onDeleted(deleted);
  }
}
