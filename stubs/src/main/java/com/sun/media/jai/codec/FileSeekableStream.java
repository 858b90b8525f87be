/*
 * Stand-in for JAI's FileSeekableStream (JAI is not served): a file opened for reading.
 */
package com.sun.media.jai.codec;

import java.io.FileInputStream;
import java.io.IOException;

public class FileSeekableStream extends FileInputStream {

    public FileSeekableStream(String name) throws IOException {
        super(name);
    }
}
