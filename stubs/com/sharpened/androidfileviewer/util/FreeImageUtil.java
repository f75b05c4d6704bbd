package com.sharpened.androidfileviewer.util;

import com.twelvemonkeys.imageio.plugins.psd.PSDImageReaderSpi;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.FileImageInputStream;

/**
 * Stand-in for the FreeImage-based converter library's FreeImageUtil, which no registry serves.
 * It reads a PSD's composite image with TwelveMonkeys' imageio-psd and writes it as PNG through
 * javax.imageio, so it runs on the JVM (Robolectric), not on a device.
 */
public class FreeImageUtil {

    /**
     * Writes the image at inPath as a PNG at outPath, scaled to width with its aspect kept, and
     * returns a list holding outPath. A file it can't read gives an empty list and no PNG. flags
     * is 0 from every caller and unused here.
     */
    public static List<String> createPNG(String inPath, String outPath, int width, int flags) {
        ArrayList<String> written = new ArrayList<>();
        try (FileImageInputStream input = new FileImageInputStream(new File(inPath))) {
            ImageReader reader = new PSDImageReaderSpi().createReaderInstance(null);
            reader.setInput(input);
            BufferedImage source = reader.read(0);
            int height = Math.max(1, Math.round((float) source.getHeight() * width / source.getWidth()));
            BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = scaled.createGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(source, 0, 0, width, height, null);
            graphics.dispose();
            if (ImageIO.write(scaled, "png", new File(outPath))) {
                written.add(outPath);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        return written;
    }
}
