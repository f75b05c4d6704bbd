/*
 * Shows one image file handed in as the launching intent's data Uri. A background LoadThread
 * copies the file into the app's temp folder under its display name, renders a PNG sized to the
 * screen, and posts the PNG path as a String on EventBus. getStringPath receives that path on the
 * main thread, hides the progress bar and loads the PNG with Glide. onCreate counts openings in
 * shared preferences so onStart can show a full-screen ad once three earlier openings are counted,
 * and it registers on EventBus before any load can start. On API 23 and later the load starts only
 * once read-storage permission is held or granted.
 */
package com.rallefen.psdepsviewer.browser;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.rallefen.psdepsviewer.Cons;
import com.rallefen.psdepsviewer.FileHelper;
import com.rallefen.psdepsviewer.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.sharpened.androidfileviewer.util.FreeImageUtil;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OutActivity extends AppCompatActivity {
    /**
     * Static, so one value is shared by every instance; getStringPath sets it to true when a
     * rendered path arrives.
     */
    public static boolean IS_LOAD_COMPLETE;
    static final String EXTRA_PATH = "com.exampledev.fileaPath";
    static final String EXTRA_FILE_PATH = "file.exampledev.fileaPath";
    SharedPreferences share;
    TextView tx;
    String intentPath;
    ProgressBar bar;
    LoadThread loadThread;
    /**
     * onRequestPermissionsResult matches this request code to tell that an answer belongs to
     * getPerm's request.
     */
    private static final int STORAGE_PERMISSION = 202;
    Uri uri;
    ImageView pdfView;
    Activity mActivity;
    InterstitialAd mInterstitAd;
    /**
     * Holds the opening count read in onCreate before the increment; onStart compares it with 3
     * and zeroes it after showing the ad.
     */
    int activityOpen = 0;
    int time = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.out);
        share = PreferenceManager.getDefaultSharedPreferences(this);
        bar = findViewById(R.id.pager_layoutProgressBar);
        mActivity = this;


        // counts how often this screen was opened, used to pace the interstitial
        // activityOpen keeps the value read before the increment. Stored 3 gives activityOpen 3
        // and stores 4.
        activityOpen = share.getInt(Cons.PRE_ADS_SHOW, 0);
        share.edit().putInt(Cons.PRE_ADS_SHOW, activityOpen + 1).apply();
        AdView adView = findViewById(R.id.admobView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);


        // Loading is asynchronous, so mInterstitAd stays null until onAdLoaded runs. onStart shows
        // nothing while it is null, and an ad that arrives after onStart waits for the next
        // onStart of this instance.
        InterstitialAd.load(
                this,
                "ca-app-pub-0000000000000000/0000000000",
                adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        super.onAdLoaded(interstitialAd);
                        mInterstitAd = interstitialAd;
                    }
                }
        );


        FileHelper.getInstance(this).createTempDir(this);

        tx = findViewById(R.id.pager_layoutTextView);
        pdfView = findViewById(R.id.pdfView);

        // Registration comes before any LoadThread starts below, because EventBus does not keep a
        // posted String for a subscriber that registers later.
        EventBus.getDefault().register(this);

        uri = getIntent().getData();

        // Without a data Uri no load starts, so the progress bar stays as the layout shows it.
        if (uri != null) {
            // Below API 23 storage permission is granted at install time, so the load can start
            // straight away.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getPerm();

            } else {
                loadThread = new LoadThread(uri);

                loadThread.start();
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Counting from 0, the fourth opening is the first to see 3. activityOpen is reset with
        // the stored counter, so a later onStart of this same instance does not show it again.
        if (mInterstitAd != null && activityOpen >= 3) {
            share.edit().putInt(Cons.PRE_ADS_SHOW, 0).apply();
            activityOpen = 0;
            mInterstitAd.show(OutActivity.this);
        }

        FileHelper.getInstance(this).createTempDir(this);
    }

    /**
     * Runs on LoadThread. Expects a non-null cursor with at least one row, and closes it. The
     * result is the provider's display name, not a path.
     */
    public String getFileName(Uri uri) {
        try (Cursor returnCursor =
                getContentResolver().query(uri, null, null, null, null)) {

            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            returnCursor.moveToFirst();
            return returnCursor.getString(nameIndex);
        }

    }

    /**
     * Renders at the longer screen side, so 1080x2400 gives width 2400. The call blocks, so it is
     * only called from LoadThread. Example: "a.psd" and "a" both become "<temp>/a.png".
     */
    public String getReturnPath(String path) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int outWidth = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);

        File f = new File(path);

        String name = f.getName();

        int dot = name.lastIndexOf(".");

        String newName = (dot < 0 ? name : name.substring(0, dot)) + ".png";

        String outPath;


        // This is the same folder LoadThread copied the source into, so a source already named
        // "x.png" gets an output path equal to its own.
        outPath = getExternalFilesDir(Cons.EPS_TEMP_FILES_PATH).getAbsolutePath() + "/" + newName;


        // The result of createPNG is not checked, so outPath is returned even if no file was
        // written; Glide in getStringPath then shows its error image.
        FreeImageUtil.createPNG(path, outPath, outWidth, 0);


        return outPath;

    }

    /**
     * Takes the String posted by LoadThread; ThreadMode.MAIN delivers it on the main thread even
     * though it was posted from the background. Because the parameter type is String, it receives
     * every String posted on the default bus while this activity is registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getStringPath(String path) {

        IS_LOAD_COMPLETE = true;

        bar.setVisibility(View.GONE);

        // The launcher icon stands in while the bitmap decodes, and it stays if the path cannot be
        // loaded.
        RequestOptions options = new RequestOptions();
        options.error(R.mipmap.ic_launcher);
        options.placeholder(R.mipmap.ic_launcher);
        Glide.with(this)
                .setDefaultRequestOptions(options)
                .asBitmap()
                .load(path)
                .into(pdfView);

    }

    /**
     * Returns true if any character of the last path segment is a digit: "img2.psd" gives true and
     * "img.psd" gives false. Folder names in the path are not checked.
     */
    public boolean isNameNumbers(String path) {
        File f = new File(path);

        String name = f.getName();

        boolean con = false;

        char[] ch = name.toCharArray();

        for (int n = 0; n < ch.length; n++) {

            if (Character.isDigit(name.charAt(n))) {

                con = true;
                break;

            }

        }


        return con;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // After this call, a path still posted by a running LoadThread has no subscriber here and
        // is dropped.
        EventBus.getDefault().unregister(this);

        FileHelper.getInstance(this).deleteTempDir(this);

        Log.d("OutActivity", "onDestroy");

    }

    /**
     * Both rationale branches make the same request; the answer arrives in
     * onRequestPermissionsResult, which starts the load on a grant.
     */
    public void getPerm() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION);
            } else {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION);
            }
        } else {
            loadThread = new LoadThread(uri);

            loadThread.start();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == STORAGE_PERMISSION) {
            // An empty grantResults array means the request was interrupted, and the code treats
            // it like a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Toast.makeText(getBaseContext(), "permission granted", Toast.LENGTH_SHORT).show();

                new LoadThread(uri).start();

            } else {
                Toast.makeText(getBaseContext(), "permission deny", Toast.LENGTH_SHORT).show();

            }
        }
    }

    /**
     * Holds the source Uri and does every blocking step off the main thread: name lookup, copy and
     * PNG rendering.
     */
    private class LoadThread extends Thread {
        private Uri path;

        LoadThread(Uri uri) {

            this.path = uri;
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            File tempDir = getExternalFilesDir(Cons.EPS_TEMP_FILES_PATH);
            // getName keeps only the last segment of the display name, so "dir/x.psd" becomes
            // "<temp>/x.psd".
            String newPath = tempDir + "/" + new File(getFileName(path)).getName();

            File f = new File(newPath);

            try {
                // Rejects names that resolve outside the temp folder. A display name of ".." gives
                // "<temp>/..", whose canonical path is the temp folder's parent, so the
                // IOException is thrown before anything is copied.
                if (!f.getCanonicalPath().startsWith(tempDir.getCanonicalPath() + File.separator)) {
                    throw new IOException("Invalid file name");
                }

                FileHelper.getInstance(OutActivity.this).copy(path, new File(newPath));


                // getReturnPath renders the PNG on this thread, and the resulting path is the
                // event that getStringPath receives.
                EventBus.getDefault().post(getReturnPath(newPath));

            } catch (IOException e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    bar.setVisibility(View.GONE);
                    Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                });

            }
        }
    }

    /**
     * Shows the file at path in a dialog together with its name; the share button hands it to
     * shareImage and closes the dialog, and cancel only closes it.
     */
    public void previewConvertedImage(String path) {
        View layout = LayoutInflater.from(this).inflate(R.layout.convert_image, null, false);
        ImageView imageView = layout.findViewById(R.id.convert_image);
        ImageButton shareButton = layout.findViewById(R.id.share_image);
        Button cancelBu = layout.findViewById(R.id.cancel_but);
        TextView text = layout.findViewById(R.id.image_name);
        File file = new File(path);
        Log.d("pngPath", file.getName());
        text.setText(file.getName());

        Glide.with(layout.getContext())
                .asBitmap()
                .load(path)
                .into(imageView);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        AlertDialog dialog = builder.create();
        dialog.show();

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareImage(path);
                dialog.dismiss();
            }
        });

        cancelBu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

    }

    /**
     * From API 24 a file: Uri placed in an intent makes startActivity throw, so the file is
     * offered as a FileProvider content Uri with a read grant. getUriForFile needs the authority
     * to match a provider declared in the manifest and the file to lie in one of its configured
     * paths. Older versions get a plain file: Uri.
     */
    public void shareImage(String path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent share = new Intent(Intent.ACTION_SEND);
            File fileWithinMyDir = new File(path);

            Uri pdfUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", fileWithinMyDir);

            share.setType("*/*");

            fileWithinMyDir.setReadable(true);
            share.putExtra(Intent.EXTRA_STREAM, pdfUri);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(share);
        } else {
            Intent share = new Intent(Intent.ACTION_SEND);
            Uri pdfUri = Uri.parse("file:" + path);
            share.setType("*/*");
            share.putExtra(Intent.EXTRA_STREAM, pdfUri);
            startActivity(share);

        }
    }

}
