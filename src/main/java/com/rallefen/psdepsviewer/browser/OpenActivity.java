/*
 * Converts the file whose path arrives in the EXTRA_PATH extra into a PNG sized to the screen and
 * shows it, with banner and interstitial ads. onCreate registers with EventBus and starts a
 * LoadThread, which runs getReturnPath off the main thread and posts the output path. getImage
 * receives that path on the main thread, hides the progress layout, sets the static
 * IS_LOAD_COMPLETE flag and stores pngPath for the menu's preview dialog. The share actions hand
 * the source file or the PNG to other apps, through a content URI or a file URI depending on API
 * level. onDestroy clears the flag, unregisters and deletes the temp folder holding the PNG.
 */
package com.rallefen.psdepsviewer.browser;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLES10;
import android.os.Build;
import android.os.Bundle;
import android.os.FileUriExposedException;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.rallefen.psdepsviewer.Cons;
import com.rallefen.psdepsviewer.FileHelper;
import com.rallefen.psdepsviewer.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.sharpened.androidfileviewer.util.FreeImageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OpenActivity extends AppCompatActivity {
    /**
     * Intent extra key under which callers put the absolute path of the source file.
     */
    public static final String EXTRA_PATH = "fileUri";
    ImageView imageView;
    /**
     * path is the source file from the intent; pngPath stays null until getImage stores the
     * converted file's path.
     */
    String path, pngPath;
    Activity mActivity;
    InterstitialAd mInterstitAd;
    SharedPreferences share;
    /**
     * Open count read from PRE_ADS_SHOW in onCreate before incrementing, compared against 3 in
     * onStart.
     */
    int activityOpen=0;
    ArrayList<String> paths;
    LinearLayout lay;
    /**
     * Static, so it is shared by every instance and outlives each one; getImage sets it true,
     * onDestroy resets it, and the delete menu item checks it before using pngPath.
     */
    public static boolean IS_LOAD_COMPLETE = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.in_open);
        MobileAds.initialize(this);
        imageView = findViewById(R.id.image);
        lay = findViewById(R.id.proLayout);
        mActivity = this;
        share= PreferenceManager.getDefaultSharedPreferences(this);
        path = getIntent().getStringExtra(EXTRA_PATH);
        // Reads the stored count, then stores it plus one. Example: opens one to four read 0, 1, 2
        // and 3, so the fourth open is the first where activityOpen reaches 3 and the interstitial
        // may show.
        activityOpen = share.getInt(Cons.PRE_ADS_SHOW, 0);
        share.edit().putInt(Cons.PRE_ADS_SHOW, activityOpen+1).apply();
        AdView adView = findViewById(R.id.admobView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
        // Registering before the thread starts at the end of onCreate ensures this activity is
        // already a subscriber when the converted path is posted.
        EventBus.getDefault().register(this);
        // The interstitial loads asynchronously; mInterstitAd stays null until onAdLoaded runs,
        // and onStart skips the ad while it is null.
        InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        super.onAdLoaded(interstitialAd);
                        mInterstitAd = interstitialAd;
                    }
                });
        // Conversion runs on its own thread, and its result comes back only through EventBus into
        // getImage.
        LoadThread loadThread = new LoadThread(path);
        loadThread.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.psd_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case R.id.share:
                // Shares the original source file, not the converted PNG.
                shareImage(path);
                return true;
            case R.id.delete:
                // pngPath is set in the same getImage call that sets the flag, so once the flag is
                // true the preview has a path to load.
                if (IS_LOAD_COMPLETE){
                    previewConvertedImage(pngPath);
                }else {
                    Toast.makeText(this, "Please wait until the app load the file", Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class LoadThread extends Thread{
        private String path;

        LoadThread(String path){
            this.path = path;
        }
        @Override
        public void run() {
            // Background priority keeps the conversion from competing with the UI thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            // post delivers the String to every registered subscriber that takes a String; the
            // MAIN thread mode on getImage moves delivery onto the UI thread.
            EventBus.getDefault().post(getReturnPath(path));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart also runs right after onCreate, possibly before the ad callback has fired, so
        // the ad shows only once it has loaded; showing it resets the open counter both in
        // preferences and in the field.
        if (mInterstitAd != null && activityOpen>=3) {
            mInterstitAd.show(this);
            share.edit().putInt(Cons.PRE_ADS_SHOW, 0).apply();
            activityOpen = 0;
        }
        // Creates the temp folder each time the activity starts; onDestroy deletes it again.
        FileHelper.getInstance(this).createTempDir(this);
    }
    public void shareImage(String path) {
        // From API 24, a file: URI sent to another app throws FileUriExposedException, so newer
        // versions pass a FileProvider content URI with a read grant, under the authority of the
        // package name followed by .fileprovider. Older versions send the raw file: URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            File file =new File(path);
            Uri uri = FileProvider.getUriForFile(this,getPackageName()+".fileprovider",file);
            intent.setType("*/*");
            file.setReadable(true);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Starts the send intent directly, without the chooser that shareFile uses.
            startActivity(intent);
        } else {
            Intent intent = new Intent(Intent.ACTION_SEND);
            Uri uri = Uri.parse("file:"+path);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(intent);
        }
    }

    /**
     * Shows the converted PNG and its file name in a dialog; the share button shares this PNG
     * path, which shadows the path field, and then dismisses the dialog.
     */
    public void previewConvertedImage(final String path){
        View view = LayoutInflater.from(this).inflate(R.layout.convert_image,null,false);
        ImageView png = view.findViewById(R.id.convert_image);
        ImageButton share = view.findViewById(R.id.share_image);
        Button cancel = view.findViewById(R.id.cancel_but);
        TextView name = view.findViewById(R.id.image_name);
        File file = new File(path);
        Log.d("pngPath", file.getName());
        name.setText(file.getName());
        Glide.with(view.getContext()).asBitmap().load(path).into(png);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setView(view);
        final AlertDialog alertDialog = dialog.create();
        alertDialog.show();

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                shareImage(path);
                alertDialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

    }
    public void shareFile(String path){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                File file = new File(path);
                Uri imageUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Intent chooserIntent = Intent.createChooser(intent, "share a file...");
                // Lists every app that resolves the chooser intent, so each can be granted access
                // to the URI before the chooser opens.
                List<ResolveInfo> resolvedInfoActivities = getPackageManager()
                        .queryIntentActivities(chooserIntent,PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resolvedInfoActivities){
                    String packageName = resolveInfo.activityInfo.packageName;

                    // Grant read/write access on the shared file to every app that can receive it
                    grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                startActivity(chooserIntent);
            } catch (FileUriExposedException e) {
            }

        } else {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // Below API 24, a plain file: URI is sent with no grant.
            Uri photoURI = Uri.parse("file:"+path);
            shareIntent.setType("*/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(shareIntent, "share a file..."));
        }
    }
    /**
     * Runs on LoadThread. The size is the longer screen side, for example 2340 on a 1080 by 2340
     * display, and createPNG receives it with 0 as its last argument.
     */
    public String getReturnPath(String paths){
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int selectedSize = Math.max(metrics.widthPixels, metrics.heightPixels);
        // Example: art.final.psd has its last dot at index 9, so the output name becomes
        // art.final.png; a name without a dot gives lastIndexOf of -1, and the output name is just
        // png.
        String name = new File(paths).getName();
        // Swap only the trailing extension for "png"
        String outName = name.substring(0, name.lastIndexOf(".")+1)+"png";
        String outPath = getExternalFilesDir(Cons.EPS_TEMP_FILES_PATH).getAbsolutePath()+"/"+outName;
        FreeImageUtil.createPNG(paths,outPath,selectedSize,0);
        Log.d("return ",outPath);

        // The path is returned without checking that createPNG wrote the file; a failed load shows
        // the error image set in getImage.
        return outPath;
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getImage(String uri){
        lay.setVisibility(View.INVISIBLE);
        OpenActivity.IS_LOAD_COMPLETE = true;
        RequestOptions reqest = new RequestOptions();
        reqest.placeholder(R.mipmap.ic_launcher);
        reqest.error(R.mipmap.ic_launcher);

        Glide.with(this).setDefaultRequestOptions(reqest).asBitmap().load(uri).into(imageView);
        pngPath = uri;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is static, so it must be reset here, or the next instance would allow the
        // preview before its own load finishes.
        IS_LOAD_COMPLETE = false;
        // Matches the register call in onCreate, so EventBus no longer holds or calls this
        // destroyed activity.
        EventBus.getDefault().unregister(OpenActivity.this);
        Log.d("OpenActivity","onDestroy");
        // Deletes the temp folder, including the PNG written by getReturnPath.
        FileHelper.getInstance(this).deleteTempDir(this);
    }

    public Bitmap dis(String path){

        DisplayMetrics dM= getResources().getDisplayMetrics();
        int[] buffer = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, buffer, 0);
        float density = dM.density;
        int screenWidth = dM.widthPixels;
        int screenHeight = dM.heightPixels;
        int maxBitmapSize = buffer[0];

        return null;
    }


}
