/*
 * Stand-in for JAI's TIFFEncodeParam (JAI is not served): the TIFF compression to write.
 */
package com.sun.media.jai.codec;

public class TIFFEncodeParam {

    public static final int COMPRESSION_NONE = 1;

    int compression = COMPRESSION_NONE;

    public void setCompression(int compression) {
        this.compression = compression;
    }
}
