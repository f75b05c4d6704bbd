/*
 * Shared string keys for the upload broadcast, storage subfolders, intent extras, the notification
 * channel and default preferences.
 */
package com.rallefen.psdepsviewer;

public class Cons {
    /**
     * Broadcast action name, sent and received under BROAD_PERMISSION.
     */
    public static final String BROAD_FROM_SERVICE = "download_completed";
    /**
     * Signature permission that both sends and receives BROAD_FROM_SERVICE, so no other app can.
     */
    public static final String BROAD_PERMISSION = "com.rallefen.psdepsviewer.permission.UPLOAD_RESULT";
    //files folders
    public static String EPS_THUMB_PATH ="/thumbnail";
    /**
     * Subfolder name that OpenActivity passes to getExternalFilesDir; converted PNGs are written
     * there, and onDestroy deletes the temp folder.
     */
    public static String EPS_TEMP_FILES_PATH ="/temp";
    //intents data
    public static String EXTRA_DOWNLOAD_PATH ="fileDownloaded";
    public static String EXTRA_EPS_FILE_PATH ="extra_file_path";
    public static String EPS_FILE_PATH_ACTIVITY ="epsFileActivity";
    public static String EXTRA_EPS_OFFLINE_ACTIVITY ="OfflineFilesFagment";
    public static String EXTRA_EPS_SERVICE_ACTIVITY ="UploadServices";
    public static String EXTRA_EPS_START_SERVICE_ACTIVITY ="activityStarted";
    //service channel
    public static String MCHANNEL_ID ="gernal";
    public static String MCHANNEL_NAME ="upload";
    //preference
    public static String PRE_ADS_SHOW ="timesAdsLoaded";
    public static String PRE_LAST_EPS_PATH ="lastPath";
}
