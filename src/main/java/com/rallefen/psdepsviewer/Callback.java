/*
 * Callback for a download that reports the saved path, a general failure or an out-of-memory
 * failure.
 */
package com.rallefen.psdepsviewer;

public interface Callback {
    void onDownloadComplete(String path);
    void onError(Exception e);
    void onMemoryError(OutOfMemoryError error);
}
