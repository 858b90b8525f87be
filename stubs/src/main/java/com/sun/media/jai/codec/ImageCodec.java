/*
 * Stand-in for JAI's ImageCodec (JAI is not served): encoders backed by ImageIO.
 */
package com.sun.media.jai.codec;

import java.io.OutputStream;

public class ImageCodec {

    public static ImageEncoder createImageEncoder(String format, OutputStream out, TIFFEncodeParam param) {
        return new ImageEncoder(format, out);
    }
}
