/*
 * Wraps file and share operations behind one process-wide instance. getInstance builds it once
 * from the application context, and getFileName, copy and shareFile then work through that stored
 * context. getFileName and copy read a content URI through the ContentResolver. The temp-folder
 * methods act on the app's external files folder named by Cons.EPS_TEMP_FILES_PATH. shareFile
 * sends a local path to a chooser as a content or file URI, depending on the Android version. The
 * only shared state is sInstance, which lasts as long as the process unless something sets it back
 * to null.
 */
package com.rallefen.psdepsviewer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.FileUriExposedException;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Process-wide helper for file and share operations. getInstance stores the application context,
 * so the singleton does not hold an activity.
 */
public class FileHelper {
    /**
     * Used by getFileName, copy and shareFile; deleteTempDir and createTempDir take their own
     * context argument instead.
     */
    Context context;
    /**
     * Public and non-final, so it can be set to null to make the next getInstance call build a
     * fresh helper.
     */
    public static FileHelper sInstance;

    /**
     * Keeps the given context as it is; only getInstance swaps in the application context.
     */
    public FileHelper(Context context){
        this.context = context;
    }

    /**
     * Synchronized so two threads cannot both create the instance.
     */
    public static synchronized FileHelper getInstance(Context context){
        // The first caller's context decides the stored one; contexts passed on later calls are
        // ignored.
        if (sInstance==null){
            sInstance = new FileHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Reads the display name column from the first row the provider returns.
     */
    public String getFileName(Uri uri){
        // The null projection asks for all columns, and try-with-resources closes the cursor once
        // the name has been read.
        try (Cursor cursor = context.getContentResolver().query(uri,null,null,null,null)) {
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            cursor.moveToFirst();
            return cursor.getString(nameIndex);
        }
    }

    /**
     * Copies in 1 KB chunks until read stops returning data. Try-with-resources closes both
     * streams, even when an exception is thrown.
     */
    public void copy(Uri srcUri, File dstFile) throws IOException {
        // FileOutputStream truncates any file already at dstFile, so the copy replaces it rather
        // than appending.
        try (InputStream inputStream = context.getContentResolver().openInputStream(srcUri);
             OutputStream outputStream = new FileOutputStream(dstFile)) {
            byte[] buffer = new byte[1024];
            int bytesRead;
            // read returns -1 at end of stream, which ends the loop. Only bytesRead bytes are
            // written, so a short last chunk, say 300 of 1024, adds no stale bytes from the
            // earlier pass.
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
            }
        }
    }

    /**
     * Files are only marked for deletion when the VM exits, not removed now. Subfolders are not
     * walked.
     */
    public void deleteTempDir(Context context){
        // Uses the context argument, not the stored field.
        File tempDir = context.getExternalFilesDir(Cons.EPS_TEMP_FILES_PATH);
        File[] files = tempDir.listFiles();
        if (files.length>0){
            for (File file: files){
                try {
                    // getCanonicalFile resolves the path first; if it throws, the catch logs the
                    // error and the loop moves on to the next file.
                    file.getCanonicalFile().deleteOnExit();
                    Log.d("OpenActivity", "onDestroy/delete");
                } catch (IOException e) {
                    Log.d("OpenActivity", "onDestroy/error");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Creates only the temp folder itself, one level deep, when it is absent.
     */
    public void createTempDir(Context context){
        File temp = context.getExternalFilesDir(Cons.EPS_TEMP_FILES_PATH);
        if (!temp.exists()){
            temp.mkdir();
        }
    }
    /**
     * From Android N on, a FileProvider content URI is shared and every chooser target is granted
     * read and write on it. Earlier versions send a raw file: URI.
     */
    public void shareFile(String path){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                File file = new File(path);
                // The authority is the package name plus ".fileprovider", so it has to match the
                // provider declared for this package; a path outside that provider's roots makes
                // getUriForFile throw.
                Uri imageUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                intent.setType("application/postscript");
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                // Needed because the stored context is the application context, and starting an
                // activity from outside an activity requires a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Intent chooserIntent = Intent.createChooser(intent, "share a file...");
                // Each package that resolves the chooser intent with MATCH_DEFAULT_ONLY is granted
                // access in the loop below.
                List<ResolveInfo> resolvedInfoActivities = context.getPackageManager()
                        .queryIntentActivities(chooserIntent,PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resolvedInfoActivities){
                    String packageName = resolveInfo.activityInfo.packageName;

                    // Grant read/write access on the shared file to every app that can receive it
                    context.grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                // Started only after the grants, so the URI permissions are in place before a
                // receiver can open the file.
                context.startActivity(chooserIntent);
            } catch (FileUriExposedException e) {
            }

        } else {
            // Before N the file: URI is sent directly, through the same chooser.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // Example: "/sdcard/Download/a.psd" becomes "file:/sdcard/Download/a.psd"; the path is
            // not encoded.
            Uri photoURI = Uri.parse("file:"+path);
            shareIntent.setType("application/postscript");
            shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(Intent.createChooser(shareIntent, "share a file..."));
        }
    }

}
