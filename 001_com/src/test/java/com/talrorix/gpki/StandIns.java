package com.talrorix.gpki;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.net.ServerSocket;
import java.util.Properties;

import com.sun.net.httpserver.HttpServer;
import com.talrorix.gpki.app.CACard;
import com.talrorix.gpki.app.Window;
import com.talrorix.gpki.server.ServerSockets;

import stubs.DocServer;

/** Starts the stand-ins the tests need, on free ports of 127.0.0.1, and points the program at them. */
public final class StandIns {

    public static final File CARD = new File(System.getProperty("card.dir"));
    /** what the desktop stand-in opened (stubs/desktop/opened.log) */
    public static final File OPENED = new File(CARD.getParentFile().getParentFile(), "desktop/opened.log");
    /** the push broker's port: the push client keeps the first address it is given */
    public static final int MQ_PORT = freePort();

    public static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** a certificate of the stand-in card's CA folder (sign, encrypt, revoked, person, ca) */
    public static X509Certificate card(String name) throws Exception {
        try (FileInputStream in = new FileInputStream(new File(CARD, name + ".pem"))) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /** the component's local server on the port, listening when this returns */
    public static ServerSockets localServer(int port, CACard cacard) throws Exception {
        ServerSockets server = new ServerSockets(port);
        server.setcACard(cacard);
        server.start();
        server.join();
        return server;
    }

    /** puts the key pair NAME (sign, revoked, person) in the stand-in card's signing slot */
    public static void useCard(String name) throws Exception {
        Process p = new ProcessBuilder("bash", new File(CARD.getParentFile(), "make-card.sh").getPath(), "use", name).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("make-card.sh use " + name);
        }
    }

    /** what the desktop stand-in records past the log's length FROM, once it holds TEXT or after ten seconds */
    public static String opened(long from, String text) throws Exception {
        String log = "";
        for (int i = 0; i < 100 && !log.contains(text); i++) {
            Thread.sleep(100);
            if (OPENED.length() > from) {
                byte[] all = Files.readAllBytes(OPENED.toPath());
                log = new String(all, (int) from, all.length - (int) from, StandardCharsets.UTF_8);
            }
        }
        return log;
    }

    /** POSTs kdPackage=json as a page does; the answer's body */
    public static String post(int port, String path, String kdPackage) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = con.getOutputStream()) {
            out.write(("kdPackage=" + URLEncoder.encode(kdPackage, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = con.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static byte[] get(int port, String path) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + port + path).openStream()) {
            return in.readAllBytes();
        }
    }

    /** the document-server stand-in keeping its data in the given folder; Window.URL and DOC_URL point at it */
    public static HttpServer docServer(File data) throws Exception {
        Properties settings = new Properties();
        settings.setProperty("data", data.getPath());
        settings.setProperty("crl", new File(CARD, "moica.crl").getPath());
        settings.setProperty("des.key", "DES_KEY_PLACEHOLDER");
        settings.setProperty("mq.server", "127.0.0.1");
        settings.setProperty("mq.port", String.valueOf(MQ_PORT));
        settings.setProperty("mq.user", "kdapp");
        settings.setProperty("mq.password", "kdapp-pd");
        settings.setProperty("account.user01", "pass01");
        settings.setProperty("tmpkey.user01", "TK0001");
        int port = freePort();
        HttpServer server = DocServer.start(port, settings);
        Window.DOC_URL = "http://127.0.0.1:" + port + "/tcqb/";
        Window.URL = Window.DOC_URL + "xws/KdSignAppService?wsdl";
        return server;
    }
}
