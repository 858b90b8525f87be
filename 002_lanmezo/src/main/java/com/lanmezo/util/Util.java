/*
 * Static helpers that fetch a URL's body as UTF-8 text and compute a file's hex digest.
 */
package com.lanmezo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

public class Util {

    /*
     * 取得網頁內容, 失敗時回傳 null
     * */
    public static String getWebBody(String url) {
        // Any failure, such as a malformed URL or an I/O error, is printed and returns null, so
        // callers must check for null.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /*
     * 計算檔案的雜湊值 (16進位)
     * */
    public static String getFileChecksum(MessageDigest digest, File file) throws IOException {
        try (FileInputStream fis = new FileInputStream(file)) {
            // The whole file is read into memory, and digest() resets the MessageDigest, so it can
            // be reused for the next file.
            return HexFormat.of().formatHex(digest.digest(fis.readAllBytes()));
        }
    }
}
