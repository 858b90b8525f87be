/*
 * Stand-in for cpdetector's JChardetFacade (no registry serves cpdetector): guesses the charset
 * of a document with jchardet, the detector that cpdetector itself wraps, hinted at Traditional
 * Chinese (the documents are Big5 or UTF-8); UTF-16 is taken only for text with zero bytes.
 */
package info.monitorenter.cpdetector.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.mozilla.intl.chardet.nsDetector;
import org.mozilla.intl.chardet.nsPSMDetector;

public class JChardetFacade {

    private static final JChardetFacade INSTANCE = new JChardetFacade();

    public static JChardetFacade getInstance() {
        return INSTANCE;
    }

    /** The charset found, or null when jchardet finds none. */
    public Charset detectCodepage(URL url) throws IOException {
        byte[] data;
        try (InputStream in = url.openStream()) {
            data = in.readAllBytes();
        }
        final String[] found = new String[1];
        nsDetector detector = new nsDetector(nsPSMDetector.TRADITIONAL_CHINESE);
        detector.Init(charset -> found[0] = charset);
        boolean ascii = detector.isAscii(data, data.length);
        if (!ascii) {
            detector.DoIt(data, data.length, false);
        }
        detector.DataEnd();
        if (ascii) {
            return Charset.forName("US-ASCII");
        }
        boolean zeros = new String(data, StandardCharsets.ISO_8859_1).indexOf('\0') >= 0;
        for (String probable : detector.getProbableCharsets()) {
            if (found[0] == null && !"nomatch".equals(probable) && (zeros || !probable.startsWith("UTF-16"))) {
                found[0] = probable;
            }
        }
        return found[0] == null || !Charset.isSupported(found[0]) ? null : Charset.forName(found[0]);
    }
}
