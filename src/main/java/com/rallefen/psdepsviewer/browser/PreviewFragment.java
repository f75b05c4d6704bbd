/*
 * Lists every .psd file under a storage folder chosen in shared preferences in a two-column grid
 * and fills in screen-sized PNG thumbnails. onCreateView builds the grid with an adapter over
 * datas, wires the open and share clicks, registers on EventBus and starts a LoadThread. On API 23
 * and later that thread starts only once read-storage permission is held or granted. The thread
 * walks the folder and posts one Items per file, then renders each thumbnail and posts a DataEvent
 * carrying its index; if nothing was found it posts the empty list instead. Changing the
 * search-path preference clears the list and starts a fresh scan whose events replace those of the
 * old one.
 */
package com.rallefen.psdepsviewer.browser;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallefen.psdepsviewer.Cons;
import com.rallefen.psdepsviewer.R;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.sharpened.androidfileviewer.util.FreeImageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PreviewFragment extends Fragment {
    public static final String EXRA_SEARCH_PATH = "aiPath";
    static final String EXTRA_PATH = "com.exampledev.fileaPath";
    static final int STORAGE_PERMISSION = 3;
    RecyclerView recyclerView;
    GridLayoutManager recyclerLayout;
    LoadThread t;

    ProgressBar bar;
    /**
     * This is the same instance the adapter keeps as its list and allItems, so adapter.add appends
     * here and indexes in datas match the adapter's full list.
     */
    List<Items> datas;
    TextView emptyText;

    Recycler_View_Adapter adapter;
    SharedPreferences share;

    Bundle savedFragment;
    String searchPath;

    AdView adView;

    /**
     * Scroll state saved in onDetach: the first visible index and the top offset of that row below
     * the padding. They hold NO_POSITION and -1 until then.
     */
    int lastFirstVisiblePosition = RecyclerView.NO_POSITION, top = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_main, container, false);

        recyclerView = view.findViewById(R.id.recyclerview);
        recyclerLayout = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(recyclerLayout);
        bar = view.findViewById(R.id.content_mainProgressBar);
        datas = new ArrayList<>();
        emptyText = view.findViewById(R.id.empty);
        share = PreferenceManager.getDefaultSharedPreferences(getActivity());
        adapter = new Recycler_View_Adapter(datas, Glide.with(getActivity()), getActivity());
        recyclerView.setAdapter(adapter);

        adView = view.findViewById(R.id.admobView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        Log.d("PreviewFragment", "onCreate");

        // position is the clicked row's index in datas, the full list, whatever the filter shows.
        adapter.setListener(position -> {
            Intent outAc = new Intent(getActivity(), OpenActivity.class);
            outAc.putExtra(OpenActivity.EXTRA_PATH, datas.get(position).getPath());
            startActivity(outAc);
        });
        // Shares the original .psd at that index, not its PNG thumbnail.
        adapter.setShListener(position -> shareImage(datas.get(position).getPath()));

        // Registration comes before the scan starts, so no event the scan posts finds the fragment
        // unsubscribed.
        EventBus.getDefault().register(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            getPerm();

        } else {
            t = new LoadThread();
            t.start();

            Log.d("PreviewFragment", "onActivityCreated");

        }

        return view;
    }

    /**
     * Runs on LoadThread and also stores the value in searchPath. Any value other than "0" is a
     * folder relative to the external storage root, so "Pictures" gives "<root>/Pictures"; the
     * default is the Downloads folder name.
     */
    private File getSearchPath() {

        File file;

        searchPath = share.getString(EXRA_SEARCH_PATH, Environment.DIRECTORY_DOWNLOADS);

        // "0" means search the whole external storage
        if (searchPath.equals("0")) {

            file = Environment.getExternalStorageDirectory();
        } else {
            file = new File(Environment.getExternalStorageDirectory() + "/" + searchPath);

        }

        return file;
    }

    /**
     * Searches depth-first: each subfolder's matches are added where that folder appears in the
     * listing, and listFiles leaves the listing order unspecified. listFiles gives null for a
     * folder it cannot read, which counts as empty. The suffix check is case-sensitive, so "a.PSD"
     * is skipped.
     */
    public List<File> loadPsd(File file) {
        List<File> psdFiles = new ArrayList<>();
        File[] files = file.listFiles();

        if (files != null && files.length > 0) {

            for (File f : files) {

                if (f.isDirectory()) {

                    psdFiles.addAll(loadPsd(f));

                } else {
                    if (f.getName().endsWith(".psd")) {
                        psdFiles.add(f);

                    }
                }

            }
        }

        return psdFiles;
    }

    /**
     * Each Items posted by LoadThread arrives here; adapter.add appends it to datas, so rows
     * appear in scan order.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getData(Items item) {
        adapter.add(item);
        adapter.notifyDataSetChanged();

    }

    /**
     * dd's position is an index into the posting scan's list. datas was cleared before that scan,
     * and its Items were queued on the main thread before any DataEvent, so the same index finds
     * the same file in datas. The first thumbnail to arrive hides the progress bar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getBitmap(DataEvent dd) {

        if (dd.getPath() != null && datas.size() > 0) {
            int pos = dd.getPosition();
            String path = dd.getPath();
            Items item = datas.get(pos);
            item.setThumb(path);
            datas.set(pos, item);
            adapter.notifyItemChanged(pos);
            bar.setVisibility(View.GONE);
        } else {
            bar.setVisibility(View.GONE);
        }
    }

    /**
     * LoadThread posts a List only when it found no files, so after a scan this shows the empty
     * text and a toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getSize(List<Items> s) {

        if (s.size() > 0) {

            bar.setVisibility(View.GONE);

            emptyText.setVisibility(View.GONE);

        } else {
            bar.setVisibility(View.GONE);

            emptyText.setVisibility(View.VISIBLE);

            Toast.makeText(getActivity(), "zero", Toast.LENGTH_LONG).show();
        }

    }

    public void shareImage(String path) {

        // From API 24 a file: Uri placed in an intent makes startActivity throw, so a FileProvider
        // content Uri with a read grant is used; requireActivity throws IllegalStateException if
        // the fragment is not attached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            Intent share = new Intent(Intent.ACTION_SEND);

            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            File fileWithinMyDir = new File(path);

            Uri pdfUri = FileProvider.getUriForFile(requireActivity(), getActivity().getPackageName() + ".fileprovider", fileWithinMyDir);

            share.setType("*/*");

            share.putExtra(Intent.EXTRA_STREAM, pdfUri);

            startActivity(share);

        } else {

            Intent share = new Intent(Intent.ACTION_SEND);

            Uri pdfUri = Uri.parse("file:" + path);

            share.setType("*/*");

            share.putExtra(Intent.EXTRA_STREAM, pdfUri);

            startActivity(share);

        }
    }

    /**
     * Renders a blocking PNG and is called only from LoadThread. The width is the longer screen
     * side, so a 1080x2400 screen renders 2400 wide. Names from loadPsd always end in ".psd", so a
     * dot exists and "a.b.psd" becomes "a.b.png".
     */
    public String getReturnPath(String path) {
        DisplayMetrics displayMetrics = requireActivity().getResources().getDisplayMetrics();
        int outWidth = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);

        File f = new File(path);

        String name = f.getName();

        // Swap only the trailing extension for "png"
        String newName = name.substring(0, name.lastIndexOf(".") + 1) + "png";

        String outPath;


        outPath = requireActivity().getExternalFilesDir(Cons.EPS_TEMP_FILES_PATH).getAbsolutePath() + "/" + newName;

        FreeImageUtil.createPNG(path, outPath, outWidth, 0);

        return outPath;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        savedFragment = outState;
        // Stores a reference to this fragment in the saved state under "ai" through the fragment
        // manager.
        requireActivity().getSupportFragmentManager().putFragment(outState, "ai", this);
        Log.d("PreviewFragment", "onSaveInstanceState");

    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Captures the grid's first visible index and the pixel offset of the first child row
        // below the top padding, or 0 if no row is laid out.
        lastFirstVisiblePosition = recyclerLayout.findFirstVisibleItemPosition();
        View firstView = recyclerView.getChildAt(0);
        top = firstView != null ? firstView.getTop() - recyclerView.getPaddingTop() : 0;

        // Pairs with the register call in onCreateView; events posted after this point are not
        // delivered here.
        EventBus.getDefault().unregister(this);
        Log.d("PreviewFragment", "onDetach");


    }

    @Override
    public void onStart() {
        super.onStart();

        // The listener is registered in onStart and unregistered only in onDestroy, so a
        // preference change while the fragment is stopped still restarts the scan.
        share.registerOnSharedPreferenceChangeListener(prefListener);
        Log.d("PreviewFragment", "onStart");

    }

    @Override
    public void onStop() {
        super.onStop();


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        share.unregisterOnSharedPreferenceChangeListener(prefListener);

    }

    /**
     * Kept in a field because SharedPreferences holds its listeners only weakly; an anonymous
     * listener passed inline could be collected and stop firing.
     */
    SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals(EXRA_SEARCH_PATH)) {
                // Clears the shown list before rescanning, so DataEvent positions start again from
                // 0. The earlier scan is no longer t, so nothing it still posts is delivered.
                datas.clear();
                adapter.notifyDataSetChanged();
                // Replacing t here, on the main thread, is what makes LoadThread.post drop the old
                // scan's remaining events.
                t = new LoadThread();
                t.start();
            }
        }
    };

    /**
     * Both rationale branches make the same request; a grant arrives in
     * onRequestPermissionsResult, which then starts the scan.
     */
    public void getPerm() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION);
            } else {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION);
            }
        } else {
            t = new LoadThread();
            t.start();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == STORAGE_PERMISSION) {
            // An empty grantResults means the request was interrupted, and the code handles it as
            // a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Toast.makeText(getActivity(), "permission granted", Toast.LENGTH_SHORT).show();

                t = new LoadThread();
                t.start();

            } else {
                Toast.makeText(getActivity(), "permission deny", Toast.LENGTH_SHORT).show();

            }
        }
    }

    /**
     * Each scan is a new instance, so post can tell by identity with t whether it is still the
     * current one.
     */
    private class LoadThread extends Thread {

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            File searchFile;
            List<File> psdFiles;
            Log.d(getClass().getSimpleName(), "run");

            searchFile = getSearchPath();

            // Any exception from the walk or the rendering ends this scan; rows and thumbnails
            // already posted stay in place.
            try {

                List<Items> list = new ArrayList<>();
                psdFiles = loadPsd(searchFile);

                for (File f : psdFiles) {
                    Items item = new Items(f.getName(), f.getAbsolutePath(), f.length(), f.lastModified());
                    list.add(item);
                    post(item);
                }

                // render a thumbnail for every file, or report an empty result
                if (list.size() > 0) {

                    for (int pos = 0; pos < list.size(); pos++) {

                        String psdPath = list.get(pos).getPath();

                        psdPath = getReturnPath(psdPath);

                        // pos is this file's index in list, which is also its index in datas.
                        post(new DataEvent(psdPath, pos));
                    }
                } else {

                    post(list);

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Delivers on the main thread, and only while this is still the fragment's current scan.
         */
        private void post(Object event) {
            recyclerView.post(() -> {
                // t is read when the runnable runs on the main thread, the same thread that
                // reassigns it, so an event queued before a rescan is dropped once t points to the
                // new thread.
                if (t == this) {
                    EventBus.getDefault().post(event);
                }
            });
        }
    }
}
