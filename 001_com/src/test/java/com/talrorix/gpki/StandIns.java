package com.talrorix.gpki;

import java.io.File;
import java.net.ServerSocket;
import java.util.Properties;

import com.sun.net.httpserver.HttpServer;
import com.talrorix.gpki.app.Window;

import stubs.DocServer;

/** Starts the stand-ins the tests need, on free ports of 127.0.0.1, and points the program at them. */
public final class StandIns {

    public static final File CARD = new File(System.getProperty("card.dir"));

    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** the document-server stand-in keeping its data in the given folder; Window.URL and DOC_URL point at it */
    public static HttpServer docServer(File data, int mqPort) throws Exception {
        Properties settings = new Properties();
        settings.setProperty("data", data.getPath());
        settings.setProperty("crl", new File(CARD, "moica.crl").getPath());
        settings.setProperty("des.key", "DES_KEY_PLACEHOLDER");
        settings.setProperty("mq.server", "127.0.0.1");
        settings.setProperty("mq.port", String.valueOf(mqPort));
        settings.setProperty("mq.user", "kdapp");
        settings.setProperty("mq.password", "kdapp-pd");
        settings.setProperty("account.user01", "pass01");
        settings.setProperty("tmpkey.user01", "TK0001");
        int port = freePort();
        HttpServer server = DocServer.start(port, settings);
        Window.DOC_URL = "http://127.0.0.1:" + port + "/tcqb";
        Window.URL = Window.DOC_URL + "/xws/KdSignAppService?wsdl";
        return server;
    }
}
