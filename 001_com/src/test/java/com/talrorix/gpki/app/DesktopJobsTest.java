/*
 * Tests the desktop jobs whose Swing dialogs are answered by Dialogs.answer. Dialogs.answer polls
 * for the dialog on a background thread, so each call is placed before the call that shows the
 * dialog. The first test writes config.properties, starts the local server through AppControl,
 * changes the port through the settings dialog and restarts. The second test starts the document
 * server, reads a push account through a dialog and registers it with two POSTs to mobileService.
 * It then checks SOAP reachability and, after the server stops, saves the push interval.
 */
package com.talrorix.gpki.app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.talrorix.gpki.StandIns;

/** The desktop jobs whose dialogs run on this system: settings, push registration and interval, environment check. */
class DesktopJobsTest {

    @TempDir
    File data;

    /**
     * Rereads config.properties from the working directory on each call, so the asserts see what
     * the program wrote to disk rather than any cached value.
     */
    static Properties config() throws Exception {
        Properties config = new Properties();
        try (FileInputStream in = new FileInputStream("config.properties")) {
            config.load(in);
        }
        return config;
    }

    @Test
    void settingsAreSavedAndRestartMovesTheServer() throws Exception {
        // Both ports are taken up front; freePort closes its socket, so the program can bind
        // either one later.
        int before = StandIns.freePort(), after = StandIns.freePort();
        Files.writeString(new File("config.properties").toPath(), "port=" + before + "\nUSE_TEMP_CARD_FROM=C\n");
        GetOS.build();
        AppControl control = new AppControl(null, null, new CACard());
        assertTrue(control.start());
        StandIns.get(before, "/getVersion");

        // The text typed into the dialog's field becomes the new port, for example 'after'
        // replaces 'before' in config.properties.
        Dialogs.answer("確定", String.valueOf(after));
        assertTrue(InitialObject.initial());
        assertEquals(String.valueOf(after), config().getProperty("port"));
        // USE_TEMP_CARD_FROM still reads C, which shows that saving the port keeps the file's
        // other keys.
        assertEquals("C", config().getProperty("USE_TEMP_CARD_FROM"));
        assertTrue(control.restart());
        StandIns.get(after, "/getVersion");
        // After the restart nothing listens on the old port, so opening the URL fails with an
        // IOException.
        assertThrows(java.io.IOException.class, () -> StandIns.get(before, "/getVersion"));
    }

    @Test
    void pushRegistrationAndIntervalGoThroughTheirDialogs() throws Exception {
        HttpServer docServer = StandIns.docServer(data);
        try {
            Dialogs.answer("OK", "user01", "TK0001");
            String[] account = Common.inputApnCode();
            assertArrayEquals(new String[] { "user01", "TK0001" }, account);
            // The JSON body is left open at tmpKey, so the two POSTs can append either the right
            // key or a wrong one. The server was given tmpkey.user01=TK0001, so only the first
            // POST is answered "Y:user01".
            String body = "{\"username\":\"user01\",\"action\":\"register\",\"type\":\"P\",\"rid\":\"\",\"token\":\"" + Common.getMacAddress()
                    + "\",\"tmpKey\":\"";
            assertEquals("Y:user01", Common.sendPOST(Window.DOC_URL + "mobileService", body + account[1] + "\"}"));
            assertFalse(Common.sendPOST(Window.DOC_URL + "mobileService", body + "wrong\"}").startsWith("Y"));

            assertTrue(Common.checkWebServiceSoap(false, Window.URL));
            // A port with no listener makes the SOAP check return false instead of throwing.
            assertFalse(Common.checkWebServiceSoap(false, "http://127.0.0.1:" + StandIns.freePort() + "/selfTest.htm"));
        } finally {
            docServer.stop(0);
        }
        // This runs after the document server has stopped, because the interval dialog only writes
        // apn_life_mins to config.properties.
        Dialogs.answer("OK", "5");
        assertArrayEquals(new String[] { "5" }, Common.inputApnLife());
        assertEquals("5", config().getProperty("apn_life_mins"));
    }
}
