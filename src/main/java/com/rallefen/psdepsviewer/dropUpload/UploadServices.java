/*
 * Runs an upload to Dropbox as a started foreground service and reports the result by broadcast.
 * onCreate reads the preferences, including the name of the activity that started the upload.
 * onStartCommand posts the foreground notification, checks for a stored access token and calls
 * uploadFile. uploadFile chains three background tasks: upload the local file, fetch a thumbnail
 * for the returned metadata, then optionally delete the remote copy, and every path ends in
 * stopSelf. Each outcome goes out as a Cons.BROAD_FROM_SERVICE broadcast guarded by
 * Cons.BROAD_PERMISSION, which the viewing activity's receiver listens for.
 */
package com.rallefen.psdepsviewer.dropUpload;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.rallefen.psdepsviewer.Cons;
import com.rallefen.psdepsviewer.DropboxClientFactory;
import com.rallefen.psdepsviewer.R;
import com.rallefen.psdepsviewer.eps.InsideActivity;
import com.rallefen.psdepsviewer.eps.PsActivity;
import com.rallefen.psdepsviewer.thumb.ThumbnailDownloadTask;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;

import java.io.File;

public class UploadServices extends Service {

    /**
     * Intent extra key for the local file to upload; onStartCommand turns its value into an
     * absolute path.
     */
    public static final String EXTRA_PATH = "Service_Path";
    /**
     * Optional extra holding the destination path given to the upload task; a missing value
     * becomes an empty string.
     */
    public static final String EXTRA_SERVICE_PATH = "ser_path";
    /**
     * One id is used for every notification this service posts, so the login-error notification
     * replaces the upload one and onDestroy cancels whichever is showing.
     */
    private static int NOTIFY_ID = 1337;
    NotificationManager notificationManager;
    Context mContext;
    /**
     * Names the activity the notification should reopen. onCreate reads it from the key that
     * InsideActivity writes before starting the service, and it defaults to PsActivity.
     */
    String activityName;
    PsActivity psActivity;
    private DbxClientV2 mDbxClient = null;
    String path = "";
    SharedPreferences sharedPreferences;
    String mPath;
    /**
     * Set only when a thumbnail download succeeds, so raiseNotification copies a null value into
     * its intent until then.
     */
    String filePath;
    DropboxClientFactory mdrop;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This extra must be present, because new File(path) below throws on a null path.
        path = intent.getStringExtra(EXTRA_PATH);
        Log.d("UploadEpsFile", "UploadServices/onCreate/activityName " + activityName);
        // The notification is raised first because a service started with startForegroundService
        // must call startForeground soon, and raiseNotification does that; an activity name other
        // than these two posts no notification.
        if (activityName.equals("PsActivity")) {
            raiseNotification(getString(R.string.upload_message), path, PsActivity.class);
        } else if (activityName.equals("InsideActivity")) {
            raiseNotification(getString(R.string.upload_message), path, InsideActivity.class);
        }
        psActivity = new PsActivity();
        mDbxClient = DropboxClientFactory.getClient();
        mPath = intent.getStringExtra(EXTRA_SERVICE_PATH) == null ? "" : intent.getStringExtra(EXTRA_SERVICE_PATH);
        // The upload goes ahead only when a token is stored; with no token, no task is started.
        if (sharedPreferences.getString("access-token", null) != null) {
            DropboxClientFactory.init(sharedPreferences.getString("access-token", null));
            if (DropboxClientFactory.sDbxClient != null) {
                // The absolute path is what the upload task gets and what comes back in every
                // broadcast as EXTRA_EPS_FILE_PATH.
                uploadFile(new File(path).getAbsolutePath(), mPath);
            } else {
                // Replaces the text under the same notification id before stopping, and always
                // targets PsActivity here, whatever activityName holds.
                raiseNotification(getString(R.string.upload_login_error_message), path, PsActivity.class);
                stopSelf();
            }
        }
        // START_NOT_STICKY means that if the process is killed, the system does not restart the
        // service without a new start request.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        activityName = sharedPreferences.getString(Cons.EXTRA_EPS_START_SERVICE_ACTIVITY, "PsActivity");
        notificationManager = (NotificationManager) getApplication().getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * fileUri is the local file and path is the destination, passed in that order as the task's
     * two parameters. The callbacks nest, so the thumbnail task starts only after a successful
     * upload and the delete task only after the thumbnail has arrived.
     */
    private void uploadFile(final String fileUri, String path) {
        Log.d("UploadEpsFile", "path " + fileUri);

        new UploadFileTask(UploadServices.this, DropboxClientFactory.getClient(), new UploadFileTask.Callback() {
            @Override
            public void onUploadComplete(FileMetadata results) {
                Log.d("UploadEpsFile", "UploadFileTask/onUploadComplete");

                // Fetches a thumbnail using the FileMetadata the upload returned. The thread pool
                // executor lets it run alongside other AsyncTasks instead of waiting on the serial
                // default.
                new ThumbnailDownloadTask(UploadServices.this, DropboxClientFactory.getClient(), new ThumbnailDownloadTask.Callback() {
                    @Override
                    public void onDownloadComplete(File result) {
                        Log.d("UploadEpsFile", "UploadServices/onDownloadComplete/" + result.getAbsolutePath());
                        filePath = result.getAbsolutePath();

                        // The broadcast carries the local thumbnail path, the original file path
                        // and a marker naming the service as the source; only receivers that hold
                        // BROAD_PERMISSION get it.
                        Intent i = new Intent();
                        i.setAction(Cons.BROAD_FROM_SERVICE);
                        i.putExtra(Cons.EXTRA_DOWNLOAD_PATH, filePath);
                        i.putExtra(Cons.EXTRA_EPS_FILE_PATH, fileUri);
                        i.putExtra(Cons.EPS_FILE_PATH_ACTIVITY, Cons.EXTRA_EPS_SERVICE_ACTIVITY);
                        sendBroadcast(i, Cons.BROAD_PERMISSION);

                        // Remote deletion is on unless the user has turned deleteUploadFile off.
                        // The thumbnail saved locally is what the activity displays.
                        boolean toRemove = sharedPreferences.getBoolean("deleteUploadFile", true);
                        if (toRemove) {
                            new DeleteFileTask(mContext, DropboxClientFactory.getClient(), new DeleteFileTask.Callback() {
                                @Override
                                public void onDownloadComplete(Void result) {

                                    stopSelf();
                                }

                                @Override
                                public void onError(Exception e) {

                                }
                            }).execute(results);
                            stopSelf();
                        } else stopSelf();

                    }

                    // A thumbnail failure still broadcasts so that the activity hides its progress
                    // views. In this case the download-path extra holds the fixed text "filePath".
                    @Override
                    public void onError(Exception e) {
                        Intent i = new Intent();
                        i.setAction(Cons.BROAD_FROM_SERVICE);
                        i.putExtra(Cons.EXTRA_EPS_FILE_PATH, fileUri);
                        i.putExtra(Cons.EXTRA_DOWNLOAD_PATH, "filePath");
                        i.putExtra(Cons.EPS_FILE_PATH_ACTIVITY, Cons.EXTRA_EPS_SERVICE_ACTIVITY);
                        sendBroadcast(i, Cons.BROAD_PERMISSION);
                        Log.d("UploadEpsFile", "ThumbnailDownloadTask/error" + e.getMessage());
                        stopSelf();
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, results);
            }

            // An upload failure sends the same kind of broadcast as a thumbnail failure and then
            // stops the service.
            @Override
            public void onError(Exception e) {
                Intent i = new Intent();
                i.setAction(Cons.BROAD_FROM_SERVICE);
                i.putExtra(Cons.EXTRA_EPS_FILE_PATH, fileUri);
                i.putExtra(Cons.EXTRA_DOWNLOAD_PATH, "filePath");
                i.putExtra(Cons.EPS_FILE_PATH_ACTIVITY, Cons.EXTRA_EPS_SERVICE_ACTIVITY);
                sendBroadcast(i, Cons.BROAD_PERMISSION);
                stopSelf();
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fileUri, path);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!psActivity.isDestroyed()) {
            notificationManager.cancel(NOTIFY_ID);
        }
    }

    /**
     * Posts the notification and makes the service foreground. Tapping the notification opens
     * mclass with the file path and the current thumbnail path, and the stop action sends a
     * broadcast to StopReceiver.
     */
    public void raiseNotification(String message, String path, Class mclass) {
        NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(this, Cons.MCHANNEL_ID);

        Intent notificationIntent = new Intent(this, mclass);
        notificationIntent.putExtra(Cons.EXTRA_EPS_FILE_PATH, path);
        notificationIntent.putExtra(Cons.EXTRA_DOWNLOAD_PATH, filePath);
        // CLEAR_TOP together with SINGLE_TOP reuses an existing instance of the activity instead
        // of stacking a new one; an instance already on top receives the intent in onNewIntent.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra(Cons.EPS_FILE_PATH_ACTIVITY, Cons.EXTRA_EPS_SERVICE_ACTIVITY);
        // Request code 0 with FLAG_UPDATE_CURRENT means each call rewrites the extras of the same
        // pending intent rather than creating a second one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        Intent intent = new Intent(this, StopReceiver.class);
        PendingIntent pendingSwichIntent = PendingIntent.getBroadcast(this, 0, intent, 0);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists is allowed, so this can run on every
            // call.
            NotificationChannel notificationChannel = new NotificationChannel(Cons.MCHANNEL_ID, Cons.MCHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        notBuilder.setAutoCancel(true)
                .setContentTitle(getString(R.string.app_name))
                .setContentIntent(pendingIntent)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_launcher_round)
                .setTicker(getString(R.string.app_name))
                .addAction(R.drawable.ic_stop_white_24dp, "stop", pendingSwichIntent);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Android 8.0+ requires a notification channel for all notifications.
            // Set backwards compatibility for android 7.1
            notBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }
        // Calling startForeground again with the same id updates the notification in place.
        startForeground(NOTIFY_ID, notBuilder.build());
    }

}
