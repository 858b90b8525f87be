/*
 * Stand-in for the update server that the launcher (002_lanmezo) asks for the newest component,
 * and for the test CA's publication point (its certificate and CRL, from stubs/card/out).
 * Plain HTTP on 127.0.0.1: GET /<name> serves the file <name> of the given folder (for example
 * version.txt and kdapp.jar); GET /<name>.md5 serves that file when it exists, else the MD5 hex of
 * <name>. Usage: FolderServer <port> <folder>
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

public class FolderServer {

    public static HttpServer start(int port, File folder) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath().substring(1));
            byte[] body = null;
            try {
                if (file.isFile()) {
                    body = Files.readAllBytes(file.toPath());
                } else if (file.getName().endsWith(".md5")) {
                    String name = file.getName();
                    File source = new File(file.getParentFile(), name.substring(0, name.length() - 4));
                    if (source.isFile()) {
                        body = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(source.toPath())))
                                .getBytes("UTF-8");
                    }
                }
            } catch (Exception e) {
                body = null;
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("folder server on 127.0.0.1:" + args[0] + " serving " + args[1]);
    }
}
