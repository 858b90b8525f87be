/*
 * Starts the program through Window.main, with a fresh config.properties and the document server's
 * address as the only argument. The test then checks that the local server answers /getVersion
 * with Window.version on the configured port. It also checks that Window.URL is the WSDL address
 * built from that argument.
 */
package com.talrorix.gpki.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.talrorix.gpki.StandIns;

/** The program's own start, with the stand-ins running. */
class WindowTest {

    @TempDir
    File data;

    @Test
    void mainStartsTheLocalServerOnTheConfiguredPort() throws Exception {
        int port = StandIns.freePort();
        HttpServer docServer = StandIns.docServer(data);
        try {
            Files.writeString(new File("config.properties").toPath(), "port=" + port + "\napn_life_mins=0\nCLEAR_DOWNLOAD_DIR_ON_STARTUP=false\n");
            // The argument is DOC_URL without its final slash. The last assert shows that main
            // rebuilds the same address, slash included.
            Window.main(new String[] { Window.DOC_URL.replaceFirst("/$", "") });
            JSONObject answer = (JSONObject) new JSONParser().parse(new String(StandIns.get(port, "/getVersion"), "UTF-8"));
            assertEquals(Window.version, answer.get("version"));
            assertEquals(Window.DOC_URL + "xws/KdSignAppService?wsdl", Window.URL);
        } finally {
            docServer.stop(0);
        }
    }
}
