/*
 * Stand-in for the old Sun JAI Image I/O TIFF writer provider (that package is not served): the
 * same provider of jai-imageio-core under its old name.
 */
package com.sun.media.imageioimpl.plugins.tiff;

public class TIFFImageWriterSpi extends com.github.jaiimageio.impl.plugins.tiff.TIFFImageWriterSpi {
}
