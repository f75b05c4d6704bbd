/*
 * Shows the preview image of an EPS file opened through an intent and lets the user enlarge or
 * share it. onCreate counts openings for the interstitial ad and starts LoadEPSFileTask on the
 * intent's Uri. On success Glide loads the extracted PNG; on failure the user is offered either an
 * upload through UploadServices, when a Dropbox client exists, or a Dropbox sign-in. The service
 * reports back through a broadcast that ServiceBroadcast receives between onStart and onStop,
 * replacing path and pngPath so the menu actions then use its files. onDestroy cancels the task
 * and removes the temp folder holding the copied EPS.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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

public class PsActivity extends DropboxActivity {

  /**
   * Preference key, set to true when the error dialog sends the user to Dropbox sign-in.
   */
  public final static String IS_FIRST_REG = "firstTimeReg";
  ServiceBroadcast receiver;
  Activity mActivity;
  ImageView view;
  TextView notetext;
  Uri uri;
  InterstitialAd mInterstitAd;
  /**
   * PNG preview used by the convert item. It stays null until a load or a broadcast succeeds, and
   * until then convert shows its toast.
   */
  File pngPath;
  ProgressBar bar;
  LoadEPSFileTask loadEPSFileTask;
  /**
   * EPS file that the share item sends: first the temp copy, then the offline file named by the
   * service broadcast.
   */
  String path = "";

  SharedPreferences sharedPreferences;
  /**
   * Opening count as read before this opening is added. onStart compares it with 3.
   */
  int activityOpen = 0;


  @Override
  protected void loadData() {
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.page_view);

    //Ad init
    MobileAds.initialize(this);

    view = findViewById(R.id.page_viewImageView);
    bar = findViewById(R.id.page_viewProgressBar);
    mActivity = this;
    notetext = findViewById(R.id.uploadNote);

    AdView mAdView = findViewById(R.id.admobView);
    AdRequest adRequest = new AdRequest.Builder().build();
    mAdView.loadAd(adRequest);
    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    // The stored count goes up on every creation, while activityOpen keeps the old value. The
    // first four openings see 0, 1, 2 and 3, so the fourth is the first that may show an ad.
    activityOpen  = sharedPreferences.getInt(Cons.PRE_ADS_SHOW, 0);

    sharedPreferences.edit().putInt(Cons.PRE_ADS_SHOW,activityOpen+1).apply();

    uri = getIntent().getData();
    if (uri != null) {
      getFile(uri);

      Log.d("UploadEpsFile", "PsActivity/" + "uri " + uri);


    }

    //Ad init
    InterstitialAd.load(this,"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest,
      new InterstitialAdLoadCallback() {
        @Override
        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
          super.onAdLoaded(interstitialAd);
          mInterstitAd = interstitialAd;
        }
      });
    //Ad load end

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.eps_menu, menu);


    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(@NonNull MenuItem item) {

    int id = item.getItemId();


    switch (id) {


      case (R.id.convert):
        // Convert only previews the PNG that was already extracted. File.length() is 0 for a
        // missing file, so a missing or empty preview both give the toast.
        if (pngPath != null && pngPath.length() > 0) {
          previewConvertedImage(pngPath);

        } else {
          Toast.makeText(getBaseContext(), "There is No file to convert", Toast.LENGTH_SHORT).show();

        }
        return true;

      case (R.id.share):
        // Share sends the EPS file at path, not the PNG. Without a data Uri, path is still "",
        // that file does not exist, and the toast appears.
        File file = new File(path);

        if (file.exists() && file.length() > 0) {
          shareFile(file);

        } else {
          Toast.makeText(getBaseContext(), "There is No file to share", Toast.LENGTH_SHORT).show();

        }
        return true;

    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Recreated on every start because onDestroy deletes it.
    FileHelper.getInstance(this).createTempDir(this);
    receiver = new ServiceBroadcast();
    IntentFilter filter = new IntentFilter();
    filter.addAction(Cons.BROAD_FROM_SERVICE);
    // Only broadcasts from senders holding Cons.BROAD_PERMISSION are delivered. Each registration
    // here is matched by the unregister in onStop.
    this.registerReceiver(receiver, filter, Cons.BROAD_PERMISSION, null);

      // The stored count is reset only when the ad is actually shown. Later openings therefore
      // keep qualifying until an ad has loaded.
      if (mInterstitAd != null && (activityOpen >= 3)) {
        mInterstitAd.show(this);
        sharedPreferences.edit().putInt(Cons.PRE_ADS_SHOW,0).apply();
        activityOpen = 0;
      }



  }


  //builds the path of the png preview for the given eps file

  File getPngPath(File file) {
    // Same naming rule that LoadEPSFileTask uses, so this points at the PNG the task wrote; for
    // example, "logo.eps" maps to "logo.png" in the thumb folder.
    String fileName = file.getName();
    String format = fileName.substring((fileName.indexOf(".") + 1));
    String newFile = fileName.replace(format, "png");
    File f = this.getExternalFilesDir(Cons.EPS_THUMB_PATH);
    String fileDir = f.getAbsolutePath();
    return new File(fileDir, newFile);
  }

  private void getFile(Uri uri) {

    // Built exactly as the task builds its temp copy path. The task's param[0] and the share item
    // both refer to that copy.
    path = getExternalFilesDir(Cons.EPS_TEMP_FILES_PATH) + "/" + FileHelper.getInstance(this).getFileName(uri);

    loadEPSFileTask = new LoadEPSFileTask(this, uri, new LoadEPSFileTask.Callback() {
      @Override
      public void onDownloadComplete(String result) {
        // update ui with result
        bar.setVisibility(View.GONE);

        // Recomputed from path rather than taken from result. Both use the same naming rule and
        // thumb folder, so they name the same file.
        pngPath = getPngPath(new File(path));

        RequestOptions options = new RequestOptions();
        options.placeholder(R.drawable.ic_launcher);
        options.error(R.drawable.ic_insert_drive_file_blue_36dp);
        Glide.with(PsActivity.this)
          .setDefaultRequestOptions(options)
          .asBitmap().load(result).into(view);


      }

      @Override
      public void onError(Exception e) {
        // handle error
        if(DropboxClientFactory.sDbxClient !=null){

          new AlertDialog.Builder(mActivity)
            .setIcon(R.drawable.dropbox_big)
            .setTitle(R.string.dropbox_upload_preview_title)
            .setMessage(R.string.file_cant_view_offline_message)
            .setPositiveButton(android.R.string.ok, (dialog1, which) -> {

              //show the upload note then start service

              Intent intent = new Intent(PsActivity.this,UploadServices.class);
              // Records which screen started the service, and hands UploadServices the temp EPS
              // path.
              sharedPreferences.edit().putString(Cons.EXTRA_EPS_START_SERVICE_ACTIVITY,"PsActivity").apply();
              intent.putExtra(UploadServices.EXTRA_PATH,path);
              // From Android O on, a service started from here must be started as a foreground
              // service.
              if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                notetext.setVisibility(View.VISIBLE);
                startForegroundService(intent);
              } else{
                notetext.setVisibility(View.VISIBLE);
                startService(intent);
              }
              dialog1.dismiss();
            })
            .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
              dialog.dismiss();


            })
            .create().show();
        }else{
          new AlertDialog.Builder(mActivity).setIcon(R.drawable.dropbox_big)
            .setTitle(R.string.dropbox_upload_preview_title)
            .setMessage(R.string.view_file_error_message)
            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
              dialog.dismiss();
              Auth.startOAuth2Authentication(PsActivity.this, getString(R.string.app_key));

              sharedPreferences.edit().putBoolean(IS_FIRST_REG,true).apply();

            })
            .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
              dialog.dismiss();
            })
            .create().show();
        }
      }

    });

    // The thread pool lets this task run beside other AsyncTasks instead of queuing on the default
    // serial executor. The task reads only the first parameter.
    loadEPSFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path, "");

  }

  @Override
  protected void onStop() {
    super.onStop();
    // Pairs with the registration in onStart, which runs again before the receiver is needed next.
    this.unregisterReceiver(receiver);
  }


  public void shareFile(File p) {
    // From Android N on, handing a file: URI to another app throws FileUriExposedException. A
    // FileProvider content URI is used instead, with read and write access granted to each package
    // that resolves the chooser intent.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      try {
        Intent picIntent = new Intent(Intent.ACTION_SEND);
        // The authority is the package name plus ".fileprovider" and has to match the provider
        // declared for this app.
        Uri fileUri = FileProvider.getUriForFile(this, this.getPackageName() + ".fileprovider", p);
        picIntent.setType("application/postscript");
        picIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        picIntent.addFlags(Intent. FLAG_ACTIVITY_NEW_TASK);
        Intent shareIntent = Intent.createChooser(picIntent, "share a file...");
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
          String packageName = resolveInfo.activityInfo.packageName;
          this.grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        this.startActivity(shareIntent);

      } catch (FileUriExposedException e) {
      }
    }
    else

    {
      Intent picIntent = new Intent(Intent.ACTION_SEND);
      picIntent.setType("application/postscript");
      picIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:" + p.getAbsolutePath()));
      picIntent.addFlags(Intent. FLAG_ACTIVITY_NEW_TASK);
      this.startActivity(Intent.createChooser(picIntent, "share a file..."));
    }
  }

  public void previewConvertedImage(File file) {
    // Inflated without a parent because the dialog supplies the container.
    View v = LayoutInflater.from(this).inflate(R.layout.convert_image, null, false);
    ImageView img = v.findViewById(R.id.convert_image);

    ImageButton b = v.findViewById(R.id.share_image);
    Button cancel = v.findViewById(R.id.cancel_but);
    TextView name = v.findViewById(R.id.image_name);

    name.setText(file.getName());
    RequestOptions options = new RequestOptions();
    options.error(R.drawable.ic_insert_drive_file_blue_36dp);
    options.placeholder(R.drawable.ic_launcher);
    Glide.with(v.getContext())
      .setDefaultRequestOptions(options)
      .asBitmap().load(file.getAbsolutePath()).into(img);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setView(v);
    AlertDialog dialog = builder.create();
    dialog.show();
    // Shares the file shown in the dialog, then closes the dialog.
    b.setOnClickListener(v1 -> {

      shareFile(file);
      dialog.dismiss();
    });
    cancel.setOnClickListener(v1 -> dialog.dismiss());
  }


  /**
   * Receives the service's result: the offline EPS path and the PNG path, which become the targets
   * of share and convert.
   */
  private class ServiceBroadcast extends BroadcastReceiver{
    public ServiceBroadcast() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
      //file path is the path to the eps file into offline folder
      bar.setVisibility(View.GONE);
      notetext.setVisibility(View.GONE);

      // Replaces the temp path, so share now sends the offline copy.
      path = intent.getStringExtra(Cons.EXTRA_EPS_FILE_PATH);
      //downloadPath is the path to .png file into eps thumb folder

      pngPath = new File(intent.getStringExtra(Cons.EXTRA_DOWNLOAD_PATH));

      String downloadPath = intent.getStringExtra(Cons.EXTRA_DOWNLOAD_PATH);
      Log.d("UploadEpsFile", "ServiceBroadcast/" + "filePath/pngPath " + path+"/ " + pngPath);

      //preview to image view
      RequestOptions options = new RequestOptions();
      options.placeholder(R.drawable.ic_launcher);
      options.error(R.drawable.ic_insert_drive_file_blue_36dp);

      if (context!=null) {

      Glide.with(context)
          .setDefaultRequestOptions(options)
          .asBitmap().load(downloadPath).into(view);
      }
    }



  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // cancel the running load task
    if(loadEPSFileTask!=null){
      // cancel(true) may interrupt the worker. A task cancelled before it finishes gets
      // onCancelled instead of onPostExecute, so neither callback runs.
      loadEPSFileTask.cancel(true);

    }

    // Deletes the temp copies, which may include the file that path points at.
    FileHelper.getInstance(this).deleteTempDir(this );
  }

}
