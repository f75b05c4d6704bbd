/*
 * Robolectric tests of the embedded-preview path. Each test writes an EPS through Files.eps with a
 * preview tag, either xmpGImg or the older xapGImg. It opens the file in PsActivity or
 * InsideActivity through view and waits for the green preview. showsPreviewAndShares then checks
 * the PNG saved under the thumbnail folder and the share and convert menu items, whose chooser
 * intents assertSharesChooser reads. setUp clears the static Dropbox client, and DropboxTest
 * reuses uri.
 */
package com.rallefen.psdepsviewer.eps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.rallefen.psdepsviewer.DropboxClientFactory;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * EPS viewers with an embedded preview: PsActivity and InsideActivity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EpsViewerTest {
    /**
     * Opaque ARGB green given to Files.eps as the preview's fill and looked for afterwards in the
     * view and in the saved PNG.
     */
    static final int GREEN = 0xff20a040;
    /**
     * The wildcard type lets this one field hold either a PsActivity or an InsideActivity
     * controller for tearDown.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() throws Exception {
        Files.reset();
        DropboxClientFactory.sDbxClient = null;
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        Glide.tearDown();
    }

    /**
     * Builds a content URI under the app's FileProvider authority; the file must lie under a path
     * the provider is configured for, or getUriForFile throws IllegalArgumentException.
     */
    static Uri uri(File file) {
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.rallefen.psdepsviewer.fileprovider", file);
    }

    /**
     * Builds the activity with an ACTION_VIEW intent that has no data when file is null. Runs it
     * through setup (create, start, resume, visible) and keeps its controller for tearDown.
     */
    private <T extends Activity> T view(Class<T> type, File file) {
        ActivityController<T> built = Robolectric.buildActivity(type, new Intent(Intent.ACTION_VIEW, file == null ? null : uri(file)));
        controller = built;
        return built.setup().get();
    }

    private void showsPreviewAndShares(Activity activity, String tag) throws Exception {
        ImageView image = activity.findViewById(R.id.page_viewImageView);
        Files.settle(() -> Files.shows(image, GREEN));
        // Once the preview shows, the progress bar must be gone.
        assertEquals(View.GONE, activity.findViewById(R.id.page_viewProgressBar).getVisibility());
        // The saved PNG keeps the preview's 24 by 16 size, and its centre pixel (12, 8) must be
        // near GREEN.
        Bitmap png = BitmapFactory.decodeFile(new File(activity.getExternalFilesDir("/thumbnail"), "logo.png").getPath());
        assertEquals(24, png.getWidth());
        assertEquals(16, png.getHeight());
        assertTrue(Files.near(png.getPixel(12, 8), GREEN));

        ShadowActivity shadow = shadowOf(activity);
        // Share sends the EPS itself, so the chooser's stream URI ends in logo.eps.
        shadow.clickMenuItem(R.id.share);
        assertSharesChooser(shadow.getNextStartedActivity(), "logo.eps");
        // Convert opens a dialog whose share_image button shares the PNG instead, and that click
        // must close the dialog.
        shadow.clickMenuItem(R.id.convert);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.share_image).performClick();
        assertSharesChooser(shadow.getNextStartedActivity(), "logo.png");
        assertFalse(dialog.isShowing());
    }

    /**
     * Checks for a chooser wrapping ACTION_SEND whose EXTRA_STREAM URI has name as its last
     * segment; a FileProvider URI ends in the file name, so this identifies the file.
     */
    static void assertSharesChooser(Intent started, String name) {
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(name, ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
    }

    @Test
    public void psActivityShowsEmbeddedPreview() throws Exception {
        File eps = Files.eps(new File(Environment.getExternalStorageDirectory(), "logo.eps"), "xmpGImg", 24, 16, GREEN);
        showsPreviewAndShares(view(PsActivity.class, eps), "xmpGImg");
    }

    @Test
    public void insideActivityShowsOlderXapPreview() throws Exception {
        // xapGImg is the prefix from XAP, the forerunner of XMP, so InsideActivity must still find
        // the thumbnail under the older name.
        File eps = Files.eps(new File(Environment.getExternalStorageDirectory(), "logo.eps"), "xapGImg", 24, 16, GREEN);
        showsPreviewAndShares(view(InsideActivity.class, eps), "xapGImg");
    }

    @Test
    public void previewSpanningSeveralLinesIsReadWhole() throws Exception {
        File eps = Files.eps(new File(Environment.getExternalStorageDirectory(), "lines.eps"), "xmpGImg", 24, 16, GREEN);
        // Turns each &#xA; entity in the file into a real newline, so the embedded preview data
        // spans several lines; a PNG height of 16 then shows it was read whole.
        Files.write(eps, new String(java.nio.file.Files.readAllBytes(eps.toPath())).replace("&#xA;", "\n").getBytes());
        Activity activity = view(PsActivity.class, eps);

        Files.settle(() -> Files.shows(activity.findViewById(R.id.page_viewImageView), GREEN));
        assertEquals(16, BitmapFactory.decodeFile(new File(activity.getExternalFilesDir("/thumbnail"), "lines.png").getPath()).getHeight());
    }

    @Test
    public void nothingLoadedToastsOnConvertAndShare() {
        // With no file, both menu items have nothing to act on and only show a toast.
        ShadowActivity shadow = shadowOf(view(PsActivity.class, null));
        shadow.clickMenuItem(R.id.convert);
        assertEquals("There is No file to convert", ShadowToast.getTextOfLatestToast());
        shadow.clickMenuItem(R.id.share);
        assertEquals("There is No file to share", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileWithoutPreviewReachesOnError() throws Exception {
        // A file with no preview makes InsideActivity show view_file_error_message, the same
        // dialog PsActivity shows before Dropbox sign-in in DropboxTest.
        File eps = Files.eps(new File(Environment.getExternalStorageDirectory(), "plain.eps"), null, 0, 0, 0);
        view(InsideActivity.class, eps);

        Files.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.view_file_error_message),
                shadowOf(dialog).getMessage().toString());
    }
}
