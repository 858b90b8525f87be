/*
 * Tests UpdateService against a temporary folder served over HTTP. Before each test the folder
 * holds a new kdapp.jar, and an old one is written to the working directory. config writes
 * config.properties there, pointing at the server, and storedVersion reads back KDAPP_VERSION
 * after an update. The tests check the update decision, the replacement of the file, and the
 * rejection of a wrong checksum.
 */
package com.lanmezo.sevice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.FolderServer;

class UpdateServiceTest {

    @TempDir
    Path site;
    HttpServer server;
    /**
     * The path is relative to the working directory, where config.properties is also written, and
     * neither file is deleted after a test.
     */
    File local = new File("kdapp.jar");

    @BeforeEach
    void start() throws Exception {
        // Port 0 takes a free port; config reads the actual port from the server address.
        server = FolderServer.start(0, site.toFile());
        Files.writeString(site.resolve("kdapp.jar"), "new component");
        Files.writeString(local.toPath(), "old component");
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    /**
     * This must run after start because it needs the server's port. Each test builds a new
     * UpdateService after calling it.
     */
    private void config(String localVersion, String onlineVersion) throws Exception {
        Files.writeString(site.resolve("version.txt"), onlineVersion + "\n");
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Files.writeString(new File("config.properties").toPath(), "FILE_NAME=kdapp.jar\nLOCAL_PATH=./\nKDAPP_URL=" + base
                + "\nKDAPP_CHECKSUM_URL=" + base + "kdapp.jar.md5\nKDAPP_VERSION=" + localVersion
                + "\nKDAPP_LASTEST_VERSION_URL=" + base + "version.txt\n");
    }

    private String storedVersion() throws Exception {
        Properties prop = new Properties();
        try (FileInputStream in = new FileInputStream("config.properties")) {
            prop.load(in);
        }
        return prop.getProperty("KDAPP_VERSION");
    }

    @Test
    void newerVersionIsDownloadedCheckedAndStored() throws Exception {
        // The online version may be a JSON-like text whose version field is still recognised as
        // newer than the local version.
        config("1.3.21", "{\"retryupdatecount\":3;\n\"version\":1.3.22;\n\"updatenumber\":13}");
        assertTrue(new UpdateService().isNeedUpdate());
        config("1.3.21", "1.3.22");
        UpdateService update = new UpdateService();
        assertTrue(update.isNeedUpdate());
        update.startUpdate();
        // No kdapp.jar.md5 exists on the site in this test, yet the replacement and the new stored
        // version are expected.
        assertEquals("new component", Files.readString(local.toPath(), StandardCharsets.UTF_8));
        assertEquals("1.3.22", storedVersion());
    }

    @Test
    void sameOrOlderVersionNeedsNoUpdate() throws Exception {
        config("1.3.22", "1.3.22");
        assertFalse(new UpdateService().isNeedUpdate());
        // The versions must be compared part by part as numbers: as strings, 1.3.9 would sort
        // after 1.3.21 because 9 is greater than 2, and an update would wrongly be needed.
        config("1.3.21", "1.3.9");
        assertFalse(new UpdateService().isNeedUpdate());
    }

    @Test
    void wrongChecksumKeepsTheOldFile() throws Exception {
        config("1.3.21", "1.3.22");
        // This digest doesn't match the new content, so the old file must stay, the .download file
        // must be removed, and the version must not change.
        Files.writeString(site.resolve("kdapp.jar.md5"), "0123456789abcdef0123456789abcdef");
        UpdateService update = new UpdateService();
        assertTrue(update.isNeedUpdate());
        update.startUpdate();
        assertEquals("old component", Files.readString(local.toPath(), StandardCharsets.UTF_8));
        assertFalse(new File("kdapp.jar.download").exists());
        assertEquals("1.3.21", storedVersion());
    }
}
