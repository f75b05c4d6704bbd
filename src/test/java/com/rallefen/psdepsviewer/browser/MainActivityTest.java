/*
 * Drives MainActivity and its PreviewFragment under Robolectric. Each test writes PSD files into
 * the emulated Download folder, grants or withholds read permission, starts the activity and waits
 * with Files.settle until the fragment's list, thumbnails and views match. The tests cover listing
 * and row text, the empty and denied cases, rescans after the search-folder preference changes,
 * clicks that must open the row's own file after the list shifts, and the share button.
 */
package com.rallefen.psdepsviewer.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.rallefen.psdepsviewer.Files;
import com.rallefen.psdepsviewer.MainActivity;
import com.rallefen.psdepsviewer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;

/**
 * The launcher MainActivity and its .psd browser. Running browsesPsdFilesInDownload alone is how
 * the app is started here.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The folder scanned before any search-path preference is set, as the first tests rely on.
     */
    private final File download = new File(Environment.getExternalStorageDirectory(), "Download");
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        Files.reset();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Takes the activity down after every test, including one that failed an assertion.
            controller.pause().stop().destroy();
        }
    }

    /**
     * Permission is granted before setup, so the fragment finds it when the activity starts;
     * without it, a request is left pending for the test to answer.
     */
    private PreviewFragment start(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The fragment that MainActivity added to R.id.container.
        return (PreviewFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void browsesPsdFilesInDownload() throws Exception {
        // Sizes: 4x2 gives 40 header bytes + 24 pixel bytes = 64 B; 20x20 gives 40 + 1200 = 1240
        // bytes, shown as 1.2 KiB.
        File a = Files.psd(new File(download, "a.psd"), 4, 2, 0xff0000);
        File b = Files.psd(new File(download, "sub/b.psd"), 20, 20, 0x00ff00);
        // Not a .psd, so it must not appear; b.psd sits in a subfolder and must appear, so the
        // scan goes into subfolders.
        Files.write(new File(download, "c.txt"), new byte[]{1});
        PreviewFragment fragment = start(true);

        // Waits for both rows, both thumbnails and a bound view at position 1, since the
        // thumbnails arrive after the rows.
        Files.settle(() -> fragment.datas.size() == 2 && fragment.datas.get(0).getThumb() != null
                && fragment.datas.get(1).getThumb() != null
                && fragment.recyclerView.findViewHolderForAdapterPosition(1) != null);
        // A set, because the order of a.psd and b.psd in the grid is not asserted.
        Set<String> rows = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            View row = fragment.recyclerView.findViewHolderForAdapterPosition(i).itemView;
            rows.add(text(row, R.id.title) + "|" + text(row, R.id.sizefile) + "|" + text(row, R.id.description));
            assertTrue(new File(fragment.datas.get(i).getThumb()).length() > 0);
        }
        SimpleDateFormat date = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        Set<String> expected = new HashSet<>();
        expected.add("a.psd|64 B|" + date.format(a.lastModified()));
        expected.add("b.psd|1.2 KiB|" + date.format(b.lastModified()));
        assertEquals(expected, rows);
        // The progress bar is hidden once loading ends.
        assertEquals(View.GONE, fragment.bar.getVisibility());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void emptyFolderShowsEmptyText() throws Exception {
        // The folder exists but holds nothing.
        download.mkdirs();
        PreviewFragment fragment = start(true);

        Files.settle(() -> fragment.emptyText.getVisibility() == View.VISIBLE);
        assertEquals("zero", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedPermissionLoadsNothing() throws Exception {
        Files.psd(new File(download, "a.psd"), 2, 2, 0);
        PreviewFragment fragment = start(false);
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();

        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // Gives any background thread time to post its work, then idles the looper so toasts and
        // updates are delivered before the asserts.
        Thread.sleep(200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("permission deny", ShadowToast.getTextOfLatestToast());
        // Denial leaves the list empty even though a.psd exists.
        assertEquals(0, fragment.datas.size());
    }

    @Test
    public void newSearchFolderRefillsTheGrid() throws Exception {
        Files.psd(new File(download, "a.psd"), 2, 2, 0);
        Files.psd(new File(Environment.getExternalStorageDirectory(), "Art/new.psd"), 2, 2, 0);
        PreviewFragment fragment = start(true);
        Files.settle(() -> fragment.datas.size() == 1 && fragment.datas.get(0).getThumb() != null);

        // Changing the preference alone must trigger a rescan of the new folder under external
        // storage.
        PreferenceManager.getDefaultSharedPreferences(controller.get()).edit()
                .putString(PreviewFragment.EXRA_SEARCH_PATH, "Art").apply();
        Files.settle(() -> fragment.datas.size() == 1 && fragment.datas.get(0).getName().equals("new.psd"));

        // A second change while the first rescan still runs: only the last scan's rows stay.
        PreferenceManager.getDefaultSharedPreferences(controller.get()).edit()
                .putString(PreviewFragment.EXRA_SEARCH_PATH, "Download").apply();
        PreferenceManager.getDefaultSharedPreferences(controller.get()).edit()
                .putString(PreviewFragment.EXRA_SEARCH_PATH, "Art").apply();
        // Joins every running LoadThread, found by class name, so both rescans have posted before
        // the looper delivers their results.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith("PreviewFragment$LoadThread")) {
                thread.join();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, fragment.datas.size());
        // The thumbnail is named after new.psd, with a png extension.
        assertTrue(fragment.datas.get(0).getThumb().endsWith("/new.png"));
    }

    @Test
    public void rowsOpenTheirOwnFileAfterAnInsertOrAFilter() throws Exception {
        Files.psd(new File(download, "a.psd"), 2, 2, 0);
        File b = Files.psd(new File(download, "b.psd"), 2, 2, 0);
        PreviewFragment fragment = start(true);
        Files.settle(() -> fragment.datas.size() == 2 && fragment.datas.get(1).getThumb() != null
                && fragment.recyclerView.getChildCount() == 2);

        View first = fragment.recyclerView.getChildAt(0);
        // Inserting at 0 shifts every existing row down one position, while first still shows its
        // old item.
        fragment.adapter.insert(0, new Items("new.psd", "/new.psd", 0, 0L));
        // The click has to open the file shown in that view, not whatever now sits at its former
        // position.
        first.findViewById(R.id.imageView).performClick();
        assertEquals(new File(download, text(first, R.id.title)).getPath(),
                shadowOf(controller.get()).getNextStartedActivity().getStringExtra("fileUri"));

        // The filter text "b." keeps only b.psd.
        fragment.adapter.getFilter().filter("b.");
        Files.settle(() -> fragment.recyclerView.getChildCount() == 1
                && text(fragment.recyclerView.getChildAt(0), R.id.title).equals("b.psd"));
        fragment.recyclerView.getChildAt(0).findViewById(R.id.imageView).performClick();
        assertEquals(b.getPath(), shadowOf(controller.get()).getNextStartedActivity().getStringExtra("fileUri"));
    }

    @Test
    public void shareButtonSendsTheFile() throws Exception {
        Files.psd(new File(download, "a.psd"), 2, 2, 0);
        PreviewFragment fragment = start(true);
        Files.settle(() -> fragment.recyclerView.findViewHolderForAdapterPosition(0) != null);

        // The first row's share button has to send a content URI that ends in the file's name.
        fragment.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.shBut).performClick();
        Intent sent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("a.psd", uri.getLastPathSegment());
    }
}
