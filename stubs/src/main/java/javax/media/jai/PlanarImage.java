/*
 * Stand-in for JAI's PlanarImage (JAI is not served): an image held as a BufferedImage.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;

public class PlanarImage extends BufferedImage {

    PlanarImage(BufferedImage image) {
        super(image.getColorModel(), image.copyData(null), image.isAlphaPremultiplied(), null);
    }
}
