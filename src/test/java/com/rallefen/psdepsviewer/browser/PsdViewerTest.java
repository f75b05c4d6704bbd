/*
 * Tests the two PSD viewers under Robolectric with native graphics, so decoding and drawing
 * produce real pixels. OpenActivity gets a file path in the "fileUri" extra, and OutActivity gets
 * an ACTION_VIEW content URI from another app. Each test writes a PSD or a broken file, starts the
 * activity, and waits with Files.settle for the image or the static IS_LOAD_COMPLETE flag. It then
 * checks the rendered PNG, the shares and the temp folder. EscapingProvider answers every query
 * with the display name "..".
 */
package com.rallefen.psdepsviewer.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.rallefen.psdepsviewer.Files;
import com.rallefen.psdepsviewer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The .psd viewers: OpenActivity from the grid and OutActivity from another app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PsdViewerTest {
    /**
     * Opaque colour to compare against; Files.psd gets it without alpha, since it takes 24-bit
     * RGB.
     */
    private static final int RED = 0xffd02010;
    private final File download = new File(Environment.getExternalStorageDirectory(), "Download");
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() throws Exception {
        Files.reset();
        // The flag is static and survives between tests, so each test starts with it false.
        OpenActivity.IS_LOAD_COMPLETE = false;
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        Glide.tearDown();
    }

    /**
     * The expected PNG width is the longer screen side in pixels; a 480x800 display, for example,
     * gives 800.
     */
    private static int renderWidth() {
        DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    @Test
    public void openActivityRendersAndShares() throws Exception {
        // An 8x4 red image; the render is checked against the screen width, not the source size.
        File psd = Files.psd(new File(download, "art.psd"), 8, 4, RED & 0xffffff);
        controller = Robolectric.buildActivity(OpenActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OpenActivity.class).putExtra("fileUri", psd.getAbsolutePath()));
        OpenActivity activity = (OpenActivity) controller.setup().get();
        ShadowActivity shadow = shadowOf(activity);

        // The colour read back only has to match within Files.near's tolerance.
        Files.settle(() -> Files.shows(activity.imageView, RED));
        assertEquals(renderWidth(), BitmapFactory.decodeFile(activity.pngPath).getWidth());
        // The loading layout is hidden once the image shows.
        assertEquals(android.view.View.INVISIBLE, activity.lay.getVisibility());

        shadow.clickMenuItem(R.id.share);
        assertSends(shadow.getNextStartedActivity(), "art.psd");

        // The delete menu item opens a dialog whose name field and share button refer to the
        // rendered PNG, not the PSD.
        shadow.clickMenuItem(R.id.delete);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("art.png", ((TextView) dialog.findViewById(R.id.image_name)).getText().toString());
        dialog.findViewById(R.id.share_image).performClick();
        assertSends(shadow.getNextStartedActivity(), "art.png");
        // Sharing from the dialog also closes it.
        assertFalse(dialog.isShowing());
    }

    private static void assertSends(Intent sent, String name) {
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals(name, uri.getLastPathSegment());
    }

    @Test
    public void unreadableFileLeavesNoPng() throws Exception {
        // Text bytes under a .psd name, so parsing fails.
        File bad = Files.write(new File(download, "bad.psd"), "not a psd".getBytes());
        controller = Robolectric.buildActivity(OpenActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OpenActivity.class).putExtra("fileUri", bad.getAbsolutePath()));
        OpenActivity activity = (OpenActivity) controller.setup().get();

        // Waits on the completion flag rather than a drawable, since nothing is shown on failure.
        Files.settle(() -> OpenActivity.IS_LOAD_COMPLETE);
        // A failed render must leave no PNG at the path the activity computed.
        assertFalse(new File(activity.pngPath).exists());
    }

    private OutActivity view(Uri uri, boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        controller = Robolectric.buildActivity(OutActivity.class, new Intent(Intent.ACTION_VIEW, uri));
        return (OutActivity) controller.setup().get();
    }

    @Test
    public void outActivityCopiesRendersAndShows() throws Exception {
        File psd = Files.psd(new File(download, "sent.psd"), 8, 4, RED & 0xffffff);
        // The authority has the same form that FileHelper.shareFile builds from the package name.
        Uri uri = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.rallefen.psdepsviewer.fileprovider", psd);
        OutActivity activity = view(uri, true);

        Files.settle(() -> Files.shows(activity.pdfView, RED));
        File temp = RuntimeEnvironment.getApplication().getExternalFilesDir("/temp");
        // The copy in the temp folder keeps the original name and length, and the PNG beside it is
        // named after it.
        assertEquals(psd.length(), new File(temp, "sent.psd").length());
        assertEquals(renderWidth(), BitmapFactory.decodeFile(new File(temp, "sent.png").getPath()).getWidth());
    }

    @Test
    public void outActivityRefusedPermissionToasts() {
        // The test only follows the denial path, so no file is written for this URI.
        OutActivity activity = view(Uri.parse("content://com.rallefen.psdepsviewer.fileprovider/external/x.psd"), false);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("permission deny", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Another app's provider whose display name leads out of the temp folder.
     */
    public static class EscapingProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            // ".." as a file name resolves to the temp folder's parent.
            cursor.addRow(new Object[]{".."});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void nameLeadingOutOfTempIsRefused() throws Exception {
        Robolectric.setupContentProvider(EscapingProvider.class, "other.app");
        OutActivity activity = view(Uri.parse("content://other.app/file"), true);

        // A fixed wait, since there is no visible result to settle on; the looper is idled after
        // background work has had time to run.
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Nothing may be written into the temp folder, and no image may be shown.
        assertEquals(0, RuntimeEnvironment.getApplication().getExternalFilesDir("/temp").list().length);
        assertNull(activity.pdfView.getDrawable());
    }
}
