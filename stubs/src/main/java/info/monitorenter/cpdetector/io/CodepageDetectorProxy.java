/*
 * Stand-in for cpdetector's CodepageDetectorProxy (no registry serves cpdetector): asks its
 * detectors in the order they were added and returns the first charset found, or null.
 */
package info.monitorenter.cpdetector.io;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CodepageDetectorProxy {

    private static final CodepageDetectorProxy INSTANCE = new CodepageDetectorProxy();

    private final List<JChardetFacade> detectors = new CopyOnWriteArrayList<>();

    public static CodepageDetectorProxy getInstance() {
        return INSTANCE;
    }

    public void add(JChardetFacade detector) {
        if (!detectors.contains(detector)) {
            detectors.add(detector);
        }
    }

    public Charset detectCodepage(URL url) throws IOException {
        for (JChardetFacade detector : detectors) {
            Charset charset = detector.detectCodepage(url);
            if (charset != null) {
                return charset;
            }
        }
        return null;
    }
}
