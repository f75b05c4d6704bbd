/*
 * Fetches a PNG thumbnail of a Dropbox file on a background thread and writes it under the
 * external folder Cons.EPS_THUMB_PATH. It then reports either the file or the error to Callback on
 * the main thread.
 */
package com.rallefen.psdepsviewer.thumb;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ThumbnailFormat;
import com.dropbox.core.v2.files.ThumbnailSize;
import com.rallefen.psdepsviewer.Cons;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

//downloads the Dropbox thumbnail of an uploaded file as png into the eps thumb folder

public class ThumbnailDownloadTask extends AsyncTask<FileMetadata, Void, File> {
  private final Context mContext;
  private final DbxClientV2 mDbxClient;
  private final Callback mCallback;
  private Exception mException;

  public interface Callback {
    void onDownloadComplete(File result);

    void onError(Exception e);
  }

  public ThumbnailDownloadTask(Context context, DbxClientV2 dbxClient, Callback callback) {
    mContext = context;
    mDbxClient = dbxClient;
    mCallback = callback;
  }

  @Override
  protected void onPostExecute(File result) {
    super.onPostExecute(result);
    if (mException != null) {
      mCallback.onError(mException);
    } else {
      mCallback.onDownloadComplete(result);
    }
  }

  @Override
  protected File doInBackground(FileMetadata... param) {
    FileMetadata metadata = param[0];
    //named as PsActivity.getPngPath names the preview
    String fileName = metadata.getName();
    // Everything after the first dot counts as the extension: "art.eps" gives "eps", so the local
    // file becomes "art.png".
    String format = fileName.substring((fileName.indexOf(".") + 1));
    File pngFile = new File(mContext.getExternalFilesDir(Cons.EPS_THUMB_PATH), fileName.replace(format, "png"));
    // The local file is created or truncated before the download starts, and the thumbnail streams
    // straight into it.
    try (OutputStream outputStream = new FileOutputStream(pngFile)) {
      mDbxClient.files().getThumbnailBuilder(metadata.getPathLower())
        .withFormat(ThumbnailFormat.PNG)
        .withSize(ThumbnailSize.W1024H768)
        .download(outputStream);
      // Reached only when the download finished without throwing; on failure null is returned and
      // onPostExecute calls onError.
      return pngFile;
    } catch (DbxException | IOException e) {
      mException = e;
    }
    return null;
  }
}
