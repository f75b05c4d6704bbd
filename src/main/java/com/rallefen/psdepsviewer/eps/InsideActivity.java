/*
 * Shows a PostScript file opened from another app and, when the file cannot be rendered, offers a
 * Dropbox upload instead. onCreate passes the incoming Uri and a temp path to LoadEPSFileTask and
 * shows the image it returns. If loading fails, the user can start UploadServices; its result
 * broadcast is caught by ServiceBroadcast while the activity is started, and the thumbnail it
 * names is then displayed. The menu previews pngPath as a converted image or shares the file at
 * path, and both the load callback and the receiver set these two fields. The activity also counts
 * its creations in preferences to pace an interstitial ad, and onDestroy deletes the temp
 * directory.
 */
package com.rallefen.psdepsviewer.eps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.FileUriExposedException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.rallefen.psdepsviewer.Cons;
import com.rallefen.psdepsviewer.DropboxActivity;
import com.rallefen.psdepsviewer.DropboxClientFactory;
import com.rallefen.psdepsviewer.FileHelper;
import com.rallefen.psdepsviewer.R;
import com.rallefen.psdepsviewer.dropUpload.UploadServices;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dropbox.core.android.Auth;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.File;
import java.util.List;

public class InsideActivity extends DropboxActivity {
    /**
     * Preference flag set just before Dropbox sign-in is started from the load-error dialog.
     */
    public static final String IS_FIRST_REG = "firstTimeReg";
    ImageView view;
    /**
     * Image offered by the Convert menu item; it is set from the load result or from the service
     * broadcast.
     */
    File pngPath;
    /**
     * Local file offered by the Share item; it stays empty until getFile or the receiver fills it.
     */
    String path = "";
    Uri uri;
    ProgressBar bar;
    Activity mActivity;
    SharedPreferences sharedPreferences;
    ServiceBroadcast receiver;
    TextView notetext;
    InterstitialAd mInterstitAd;
    LoadEPSFileTask loadEPSFileTask;
    /**
     * Number of creations since the last interstitial, mirrored in Cons.PRE_ADS_SHOW.
     */
    int activityOpen = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_view);
        MobileAds.initialize(this);
        view = findViewById(R.id.page_viewImageView);
        bar = findViewById(R.id.page_viewProgressBar);
        mActivity = this;
        notetext = findViewById(R.id.uploadNote);

        AdView adView = findViewById(R.id.admobView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The counter persists across launches. Each create adds one and onStart resets it to 0
        // after showing an ad; for example, the first and second opens show nothing, and the third
        // shows an ad if one has loaded.
        activityOpen = sharedPreferences.getInt(Cons.PRE_ADS_SHOW, 0);
        activityOpen++;
        sharedPreferences.edit().putInt(Cons.PRE_ADS_SHOW, activityOpen).apply();
        uri = getIntent().getData();
        // Prepared before getFile builds a path in the temp dir; onDestroy removes it again.
        FileHelper.getInstance(this).createTempDir(this);
        // When the activity is launched without data, nothing loads and the view stays empty
        // unless a broadcast arrives.
        if (uri != null) {
            getFile(uri);
        }


        // Loading is asynchronous, so the ad is usually not ready at the first onStart. It can be
        // shown at a later start once mInterstitAd is set.
        InterstitialAd.load(this,
                "ca-app-pub-0000000000000000/0000000000",
                adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        super.onAdLoaded(interstitialAd);
                        mInterstitAd = interstitialAd;
                    }

                });
    }

    /**
     * Left empty; content on this screen is driven by the intent Uri handled in onCreate.
     */
    @Override
    protected void loadData() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.eps_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.convert:
                // File.length() returns 0 for a file that does not exist, so this check also
                // covers a thumbnail that has not been written yet.
                if (pngPath != null && pngPath.length() > 0) {
                    previewConvertedImage(pngPath);
                } else
                    Toast.makeText(getBaseContext(), "There is No file to convert", Toast.LENGTH_SHORT).show();
                return true;// handle item selection
            case R.id.share:
                // path is the local copy or, after an upload, the absolute path sent back by the
                // service.
                File file = new File(path);
                if (file.exists() && file.length() > 0) {
                    shareFile(file);
                } else
                    Toast.makeText(getBaseContext(), "There is No file to share", Toast.LENGTH_SHORT).show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        receiver = new ServiceBroadcast();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Cons.BROAD_FROM_SERVICE);
        // The permission matches the one UploadServices sends with. Because the receiver is
        // unregistered in onStop, results that arrive while the activity is stopped are not
        // delivered to it.
        registerReceiver(receiver, filter, Cons.BROAD_PERMISSION, null);
        Log.i("PsActivity", "start " + path);

        // The stored counter and the in-memory counter are reset together, so the next ad needs
        // three more creations.
        if (mInterstitAd != null && activityOpen >= 3) {
            mInterstitAd.show(this);
            sharedPreferences.edit().putInt(Cons.PRE_ADS_SHOW, 0).apply();
            activityOpen = 0;

        }

    }

    /**
     * Replaces everything after the first dot with png. For example, art.eps gives art.png, and
     * a.b.eps takes exte as b.eps and gives a.png. replace acts on every match, and a name with no
     * dot becomes just png. The result is placed in the app's thumbnail dir.
     */
    File getPngPath(File fPath) {
        String exte = fPath.getName().substring(fPath.getName().indexOf(".") + 1);
        String pngName = fPath.getName().replace(exte, "png");

        String cachePath = InsideActivity.this.getExternalFilesDir(Cons.EPS_THUMB_PATH).getAbsolutePath();
        return new File(cachePath, pngName);
    }


    /**
     * path is set before the task starts because both callbacks and the upload dialog read it.
     */
    private void getFile(final Uri fileUri) {
        String fileName = FileHelper.getInstance(this).getFileName(fileUri);
        if (fileName != null) {
            // Keeps only the final name segment, so the file goes directly into the temp dir.
            fileName = new File(fileName).getName();
        }
        path = getExternalFilesDir(Cons.EPS_TEMP_FILES_PATH) + "/" + fileName;

        loadEPSFileTask = new LoadEPSFileTask(this, fileUri, new LoadEPSFileTask.Callback() {
            @Override
            public void onDownloadComplete(final String filePath) {
                bar.setVisibility(View.GONE);
                Log.d("UploadEpsFile", "InsideActivity/onDownloadComplete");
                // The thumbnail path comes from the local file name, not from filePath, so Convert
                // later looks in the thumbnail dir.
                pngPath = getPngPath(new File(path));
                RequestOptions requestOptions = new RequestOptions();
                requestOptions.placeholder(R.drawable.ic_launcher);
                requestOptions.error(R.drawable.ic_insert_drive_file_blue_36dp);


                Glide.with(InsideActivity.this).setDefaultRequestOptions(requestOptions)
                        .asBitmap()
                        .load(filePath)
                        .into(view);
            }

            @Override
            public void onError(final Exception e) {
                Log.d("loadTask", "InsideActivity/error" + e.getMessage());
                // With a Dropbox client available, the dialog offers to upload the file so the
                // service can fetch a thumbnail; without one, the dialog leads to sign-in.
                if (DropboxClientFactory.sDbxClient != null) {
                    new AlertDialog.Builder(InsideActivity.this)
                            .setIcon(R.drawable.dropbox_big)
                            .setTitle(R.string.dropbox_upload_preview_title)
                            .setMessage(R.string.file_cant_view_offline_message)
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                Intent serviceIntent = new Intent(InsideActivity.this, UploadServices.class);
                                serviceIntent.putExtra(UploadServices.EXTRA_PATH, path);
                                // Written before the service starts because UploadServices reads
                                // this key in onCreate to choose which activity its notification
                                // reopens.
                                sharedPreferences.edit().putString(Cons.EXTRA_EPS_START_SERVICE_ACTIVITY, "InsideActivity").apply();
                                // From Android 8.0, starting the service this way obliges it to
                                // call startForeground, which raiseNotification does.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                                    notetext.setVisibility(View.VISIBLE);
                                    startForegroundService(serviceIntent);
                                } else {
                                    notetext.setVisibility(View.VISIBLE);
                                    startService(serviceIntent);
                                }

                                dialog.dismiss();
                            })
                            .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                                dialog.dismiss();
                            })
                            .create().show();
                } else {

                    new AlertDialog.Builder(InsideActivity.this)
                            .setIcon(R.drawable.dropbox_big)
                            .setTitle(R.string.dropbox_upload_preview_title)
                            .setMessage(R.string.view_file_error_message)
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                dialog.dismiss();
                                // Start OAuth
                                Auth.startOAuth2Authentication(InsideActivity.this, getString(R.string.app_key));
                                // Records that sign-in was started from this dialog.
                                sharedPreferences.edit().putBoolean(IS_FIRST_REG, true).apply();
                            })
                            .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                            .create().show();

                }
            }
        });
        // Runs on the thread pool with path as the target file and an empty second parameter.
        loadEPSFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path, "");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onStart; because each onStart creates a new receiver,
        // this always removes the latest one.
        unregisterReceiver(receiver);

    }

    /**
     * Shows imageFile in a dialog whose share button shares that image and closes the dialog.
     */
    public void previewConvertedImage(final File imageFile) {

        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.convert_image, null, false);
        ImageView mimage = layout.findViewById(R.id.convert_image);
        ImageButton share = layout.findViewById(R.id.share_image);
        Button cancelButton = layout.findViewById(R.id.cancel_but);
        TextView imageName = layout.findViewById(R.id.image_name);

        imageName.setText(imageFile.getName());

        RequestOptions requestOptions = new RequestOptions();
        requestOptions.error(R.drawable.ic_insert_drive_file_blue_36dp);
        requestOptions.placeholder(R.drawable.ic_launcher);
        // Through the request options, Glide shows the placeholder while decoding and the error
        // drawable if the file cannot be loaded.
        Glide.with(layout.getContext()).setDefaultRequestOptions(requestOptions).asBitmap()
                .load(imageFile.getAbsolutePath())
                .into(mimage);
        Log.i("PsActivity", path);

        // Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setView(layout);
        final AlertDialog alert = builder.create();
        alert.show();
        share.setOnClickListener(v -> {
            shareFile(imageFile);
            alert.dismiss();
        });

        cancelButton.setOnClickListener(v -> alert.dismiss());


    }


    /**
     * Sends whichFile through a chooser as application/postscript, whatever its real type is.
     */
    public void shareFile(File whichFile) {

        // From Android 7.0, putting a file: Uri in an intent raises FileUriExposedException, so a
        // FileProvider content Uri is used; its authority must match a provider declared as
        // packageName.fileprovider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Intent epsShareIntent = new Intent(Intent.ACTION_SEND);
                final Uri fileUri = FileProvider.getUriForFile(this,
                        this.getPackageName() + ".fileprovider",
                        whichFile);
                epsShareIntent.setType("application/postscript");
                epsShareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                epsShareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Intent chooserIntent = Intent.createChooser(epsShareIntent, "share a file...");

                // Grants read and write access on the Uri to each package that the package manager
                // resolves for the chooser intent.
                List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(chooserIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    grantUriPermission(resolveInfo.activityInfo.packageName, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                startActivity(chooserIntent);
            } catch (FileUriExposedException e) {

            }


        } else {
            // Below Android 7.0, a raw file: Uri is accepted.
            Intent epsShareIntent = new Intent(Intent.ACTION_SEND);
            epsShareIntent.setType("application/postscript");
            epsShareIntent.putExtra(Intent.EXTRA_STREAM,
                    Uri.parse("file:" + whichFile.getAbsolutePath()));
            epsShareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(epsShareIntent, "share a file..."));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) may interrupt a load that is still running, and AsyncTask then skips
        // onPostExecute for it.
        if (loadEPSFileTask != null) {
            loadEPSFileTask.cancel(true);

        }
        // Removes the temp dir that onCreate prepared.
        FileHelper.getInstance(this).deleteTempDir(this);
    }


    /**
     * Registered without a handler, so it runs on the main thread and can update views directly.
     * Each result replaces path and pngPath, so afterwards the menu shares the uploaded file and
     * converts its thumbnail.
     */
    private class ServiceBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            bar.setVisibility(View.GONE);
            notetext.setVisibility(View.GONE);
            path = intent.getStringExtra(Cons.EXTRA_EPS_FILE_PATH);
            // new File throws on a null string; every broadcast UploadServices sends sets this
            // extra.
            pngPath = new File(intent.getStringExtra(Cons.EXTRA_DOWNLOAD_PATH));
            String filePath = intent.getStringExtra(Cons.EXTRA_DOWNLOAD_PATH);
            RequestOptions requestOptions = new RequestOptions();
            requestOptions.placeholder(R.drawable.ic_launcher);
            requestOptions.error(R.drawable.ic_insert_drive_file_blue_36dp);

            // Glide.with needs a non-null context, hence the check before loading.
            if (context != null) {
                Glide.with(context).setDefaultRequestOptions(requestOptions)
                        .asBitmap()
                        .load(filePath)
                        .into(view);
            }


        }
    }


}
