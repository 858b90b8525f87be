/*
 * Stand-in for JAI's ImageEncoder (JAI is not served): writes an image with ImageIO's TIFF writer.
 */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class ImageEncoder {

    private final String format;
    private final OutputStream out;

    ImageEncoder(String format, OutputStream out) {
        this.format = format;
        this.out = out;
    }

    public void encode(RenderedImage image) throws IOException {
        if (!ImageIO.write(image, format, out)) {
            throw new IOException("no ImageIO writer for " + format);
        }
    }
}
