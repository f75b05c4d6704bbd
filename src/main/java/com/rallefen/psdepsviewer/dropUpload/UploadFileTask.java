/*
 * Uploads a local file to Dropbox off the main thread. It then hands either the new file's
 * metadata or the caught error to Callback on the main thread.
 */
package com.rallefen.psdepsviewer.dropUpload;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

//uploads a local file to <remote folder>/<file name> in Dropbox, overwriting

public class UploadFileTask extends AsyncTask<String, Void, FileMetadata> {
  private final Context mContext;
  private final DbxClientV2 mDbxClient;
  private final Callback mCallback;
  private Exception mException;

  public interface Callback {
    void onUploadComplete(FileMetadata result);

    void onError(Exception e);
  }

  public UploadFileTask(Context context, DbxClientV2 dbxClient, Callback callback) {
    mContext = context;
    mDbxClient = dbxClient;
    mCallback = callback;
  }

  @Override
  protected void onPostExecute(FileMetadata result) {
    super.onPostExecute(result);
    if (mException != null) {
      mCallback.onError(mException);
    } else {
      mCallback.onUploadComplete(result);
    }
  }

  //param[0] is the local file path, param[1] the remote folder
  @Override
  protected FileMetadata doInBackground(String... param) {
    File localFile = new File(param[0]);
    // Example: local "/sdcard/a.eps" with folder "/eps" gives "/eps/a.eps"; only the local file
    // name is kept.
    String remotePath = param[1] + "/" + localFile.getName();
    // The stream is closed whether the upload finishes or fails.
    try (InputStream inputStream = new FileInputStream(localFile)) {
      return mDbxClient.files().uploadBuilder(remotePath)
        .withMode(WriteMode.OVERWRITE)
        .uploadAndFinish(inputStream);
    } catch (DbxException | IOException e) {
      // Stored for onPostExecute, which then calls onError instead of onUploadComplete; a missing
      // local file arrives here as an IOException.
      mException = e;
    }
    return null;
  }
}
