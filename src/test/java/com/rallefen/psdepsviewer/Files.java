/*
 * Static helpers shared by the Robolectric tests. reset clears app and library statics, and psd,
 * eps and write build input files on disk. near and shows compare rendered colours, and settle
 * pumps the main looper until background work catches up. Tests call reset first, then build their
 * files, then start activities and wait with settle.
 */
package com.rallefen.psdepsviewer;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.Base64;

import android.widget.ImageView;

import androidx.core.content.FileProvider;

import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: files the tests write themselves, and waiting for background work.
 */
public final class Files {

    private Files() {
    }

    /**
     * Clears what the app keeps in statics across Robolectric's tests: FileHelper's context and
     * FileProvider's roots, both from an earlier test's folders, and the default EventBus, whose
     * main-thread poster waits for ever on a message that the last test's looper dropped.
     */
    public static void reset() throws ReflectiveOperationException {
        FileHelper.sInstance = null;
        // The fields are private, so reflection with setAccessible is the only way to reach them;
        // getDeclaredField throws if a name is absent.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        // With the static set to null, the next EventBus.getDefault call builds a new bus.
        bus.set(null, null);
    }

    /**
     * A valid RGB PSD of one colour: header, three empty sections, raw planes.
     */
    public static File psd(File file, int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Header fields in order: signature, version, six reserved bytes, channel count, height,
        // width, bit depth and colour mode, all big-endian as DataOutputStream writes them.
        out.writeBytes("8BPS");
        out.writeShort(1);
        out.write(new byte[6]);
        out.writeShort(3);
        out.writeInt(height);
        out.writeInt(width);
        out.writeShort(8);
        out.writeShort(3);
        // Zero lengths for the three sections, then compression 0 for raw data; the header and
        // these fields come to 40 bytes.
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeShort(0);
        // One plane per channel, red first. For rgb 0xff0000 the shifts 16, 8 and 0 give 0xff,
        // 0x00 and 0x00, since write keeps only the low byte. A 4x2 image thus totals 40 + 3*8 =
        // 64 bytes.
        for (int shift = 16; shift >= 0; shift -= 8) {
            for (int i = 0; i < width * height; i++) {
                out.write(rgb >> shift);
            }
        }
        return write(file, bytes.toByteArray());
    }

    /**
     * An EPS with a bounding box and a blue rectangle; with a tag, its XMP holds a JPEG preview of
     * the given size and colour, base64 lines joined by &#xA; as Illustrator writes them.
     */
    public static File eps(File file, String tag, int width, int height, int colour) throws IOException {
        StringBuilder eps = new StringBuilder("%!PS-Adobe-3.0 EPSF-3.0\n%%BoundingBox: 0 0 40 20\n%%EndComments\n");
        // A null tag leaves out the XMP block, so the file has no embedded preview.
        if (tag != null) {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colour);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
            // trim drops the trailing newline that Base64.DEFAULT adds, so the data does not end
            // with an entity.
            String base64 = Base64.encodeToString(jpeg.toByteArray(), Base64.DEFAULT).trim().replace("\n", "&#xA;");
            eps.append("%<x:xmpmeta><").append(tag).append(":image>").append(base64).append("</").append(tag).append(":image></x:xmpmeta>\n");
        }
        // The blue 40x20 rectangle fills the whole bounding box.
        eps.append("0 0 1 setrgbcolor 0 0 40 20 rectfill\nshowpage\n%%EOF\n");
        return write(file, eps.toString().getBytes());
    }

    public static File write(File file, byte[] content) throws IOException {
        // Parent folders are made as needed, and an existing file is overwritten.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    /**
     * Colours within 8 per channel, as JPEG keeps them.
     */
    public static boolean near(int colour, int expected) {
        // Checks the blue, green and red bytes and ignores alpha. Example: 0xffd02010 against
        // 0xffd8200a differs by 8 in red and 6 in blue, so it passes.
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs(((colour >> shift) & 0xff) - ((expected >> shift) & 0xff)) > 8) {
                return false;
            }
        }
        return true;
    }

    public static boolean shows(ImageView view, int colour) {
        // Also false while no drawable is set.
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Samples only the centre pixel.
        return near(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2), colour);
    }

    /**
     * Runs the main looper until the condition holds, for up to 20 seconds.
     */
    public static void settle(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // Each pass advances the main looper's clock by 50 ms to run posted work and sleeps 20 ms
        // of real time so background threads can progress. The 20 s limit is wall-clock time.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
