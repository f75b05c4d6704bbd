/*
 * Robolectric tests of the Dropbox preview path for an EPS that has no embedded preview. Opening
 * such a file in PsActivity raises a dialog. Accepting it starts UploadServices when signed in, or
 * Dropbox sign-in when not. Each test writes the file and opens it through open, then drives the
 * dialog. signIn first puts into DropboxClientFactory.sDbxClient a DbxClientV2 whose HTTP goes to
 * LocalDropboxRequestor over the temporary folder dropbox. setUp clears that static field so no
 * client carries over between tests, and tearDown ends the activity and Glide.
 */
package com.rallefen.psdepsviewer.eps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.bumptech.glide.Glide;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.v2.DbxClientV2;
import com.rallefen.psdepsviewer.DropboxClientFactory;
import com.rallefen.psdepsviewer.Files;
import com.rallefen.psdepsviewer.R;
import com.rallefen.psdepsviewer.dropUpload.StopReceiver;
import com.rallefen.psdepsviewer.dropUpload.UploadServices;
import com.rallefen.psdepsviewer.stub.LocalDropboxRequestor;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * Previews through Dropbox for an EPS without an embedded one, on the Dropbox stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DropboxTest {
    /**
     * Acts as the Dropbox account's storage: LocalDropboxRequestor keeps uploads here, so an empty
     * root after a thumbnail run shows the upload was removed again.
     */
    @Rule
    public TemporaryFolder dropbox = new TemporaryFolder();
    /**
     * Kept so tearDown can end whatever activity a test opened; it stays null when a test opens
     * none.
     */
    private ActivityController<PsActivity> controller;
    private final Context context = RuntimeEnvironment.getApplication();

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
     * Writes an EPS on external storage with null and zeros where EpsViewerTest passes a preview
     * tag, size and colour, views it in PsActivity, and waits until a dialog exists, which every
     * caller then reads.
     */
    private PsActivity open(String fileName) throws Exception {
        File eps = Files.eps(new File(Environment.getExternalStorageDirectory(), fileName), null, 0, 0, 0);
        controller = Robolectric.buildActivity(PsActivity.class, new Intent(Intent.ACTION_VIEW, EpsViewerTest.uri(eps)));
        PsActivity activity = controller.setup().get();
        Files.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return activity;
    }

    /**
     * Stores an access token, checks that the dialog offers the offline message, and accepts it.
     * Returns the UploadServices that the click started, created and given one start command so
     * its work runs.
     */
    private ServiceController<UploadServices> signedInUpload(PsActivity activity) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("access-token", "token").apply();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.file_cant_view_offline_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the click posted, so the note text and the started
        // service can be checked right after.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.notetext.getVisibility());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // startCommand(0, 1) passes flags 0 and start id 1, handing the click's intent to
        // onStartCommand as the system would.
        return Robolectric.buildService(UploadServices.class, started).create().startCommand(0, 1);
    }

    private void signIn() {
        // The SDK's HTTP goes to LocalDropboxRequestor over the dropbox folder, so uploads and
        // thumbnails never leave the machine; "token" is only the access token sent with each
        // call.
        DropboxClientFactory.sDbxClient = new DbxClientV2(DbxRequestConfig.newBuilder("test")
                .withHttpRequestor(new LocalDropboxRequestor(dropbox.getRoot())).build(), "token");
    }

    @Test
    public void uploadsAndShowsTheDropboxThumbnail() throws Exception {
        signIn();
        PsActivity activity = open("plain.eps");
        ServiceController<UploadServices> service = signedInUpload(activity);
        // The service runs in the foreground, and the first action of its notification is the stop
        // action.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("stop", notification.actions[0].title);

        File png = new File(activity.getExternalFilesDir("/thumbnail"), "plain.png");
        // Waits until the view shows opaque blue (ARGB 0xff0000ff) and the dropbox folder is empty
        // again: the thumbnail arrived and the uploaded EPS was deleted.
        Files.settle(() -> Files.shows(activity.view, 0xff0000ff) && dropbox.getRoot().list().length == 0);
        Bitmap thumbnail = BitmapFactory.decodeFile(png.getPath());
        // The thumbnail must be about twice as wide as it is high, within 2 pixels, compared as
        // doubles; a height of 32 allows widths from 62 to 66.
        assertEquals(2 * thumbnail.getHeight(), thumbnail.getWidth(), 2);
        assertEquals(png, activity.pngPath);
    }

    @Test
    public void failedThumbnailShowsTheErrorIcon() throws Exception {
        signIn();
        PsActivity activity = open("broken.eps");
        // Replaces the temp copy that the upload sends with PostScript lacking %%BoundingBox, so
        // LocalDropboxRequestor answers get_thumbnail with conversion_error.
        new File(activity.getExternalFilesDir("/temp"), "broken.eps").delete();
        Files.write(new File(activity.getExternalFilesDir("/temp"), "broken.eps"), "%!PS\nno bounding box\n".getBytes());
        signedInUpload(activity);
        showsErrorIcon(activity);
    }

    @Test
    public void failedUploadShowsTheErrorIcon() throws Exception {
        signIn();
        PsActivity activity = open("gone.eps");
        // With the temp copy gone there is nothing to upload; the test expects the error icon and
        // the note text hidden again.
        new File(activity.getExternalFilesDir("/temp"), "gone.eps").delete();
        signedInUpload(activity);
        showsErrorIcon(activity);
        assertEquals(View.GONE, activity.notetext.getVisibility());
    }

    /**
     * Waits until the image view holds a bitmap equal, in size, config and pixels, to the file
     * icon drawable, which is the picture shown on either failure.
     */
    private void showsErrorIcon(PsActivity activity) throws InterruptedException {
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_insert_drive_file_blue_36dp);
        Files.settle(() -> activity.view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) activity.view.getDrawable()).getBitmap().sameAs(icon));
    }

    @Test
    public void signedOutStartsSignInThenBuildsTheClient() throws Exception {
        PsActivity activity = open("plain.eps");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With neither client nor token, the dialog shows view_file_error_message rather than the
        // offline message that signedInUpload expects.
        assertEquals(context.getString(R.string.view_file_error_message), shadowOf(dialog).getMessage().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AuthActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PsActivity.IS_FIRST_REG, false));

        // Storing a token as if sign-in had succeeded, then pausing and resuming, imitates
        // returning from AuthActivity; the resume must leave DropboxClientFactory able to return a
        // client.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("access-token", "token").apply();
        controller.pause().resume();
        assertNotNull(DropboxClientFactory.getClient());
    }

    @Test
    public void stopActionStopsTheUpload() {
        // Only create runs, so no upload starts. The receiver then gets an empty intent, showing
        // that it needs no extras to stop UploadServices.
        Robolectric.buildService(UploadServices.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        new StopReceiver().onReceive(context, new Intent());
        assertEquals(UploadServices.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}
