/*
 * Stand-in for JAI (not served): the operations "stream" (read an image from a stream with
 * ImageIO) and "crop" (x, y, width and height from the parameter block).
 */
package javax.media.jai;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

public class JAI {

    public static PlanarImage create(String operation, Object source) {
        try {
            BufferedImage image = ImageIO.read((InputStream) source);
            if (image == null) {
                throw new IllegalArgumentException("unreadable image");
            }
            return new PlanarImage(image);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static PlanarImage create(String operation, ParameterBlock block, RenderingHints hints) {
        BufferedImage source = (BufferedImage) block.getRenderedSource(0);
        return new PlanarImage(source.getSubimage(Math.round(block.getFloatParameter(0)), Math.round(block.getFloatParameter(1)),
                Math.round(block.getFloatParameter(2)), Math.round(block.getFloatParameter(3))));
    }
}
