/*
 * Deletes one Dropbox file on a background thread and reports back to Callback on the main thread.
 */
package com.rallefen.psdepsviewer.dropUpload;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;

//deletes the uploaded file from Dropbox

public class DeleteFileTask extends AsyncTask<FileMetadata, Void, Void> {
  private final Context mContext;
  private final DbxClientV2 mDbxClient;
  private final Callback mCallback;
  /**
   * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards; a
   * non-null value means the delete failed.
   */
  private Exception mException;

  public interface Callback {
    void onDownloadComplete(Void result);

    void onError(Exception e);
  }

  public DeleteFileTask(Context context, DbxClientV2 dbxClient, Callback callback) {
    mContext = context;
    mDbxClient = dbxClient;
    mCallback = callback;
  }

  @Override
  protected void onPostExecute(Void result) {
    super.onPostExecute(result);
    if (mException != null) {
      mCallback.onError(mException);
    } else {
      // On success the result is always null, since doInBackground returns null.
      mCallback.onDownloadComplete(result);
    }
  }

  @Override
  protected Void doInBackground(FileMetadata... param) {
    try {
      // Only the first metadata is used; the request uses its lower-case path.
      mDbxClient.files().deleteV2(param[0].getPathLower());
    } catch (DbxException e) {
      mException = e;
    }
    return null;
  }
}
