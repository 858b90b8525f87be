/*
 * HTTP handler that terminates the local helper process; requests failing Util.checkLocalOnly
 * return without any response.
 */
package com.talrorix.gpki.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public class DoQuit implements HttpHandler {

    public void handle(HttpExchange t) throws IOException {
        if (!Util.checkLocalOnly(t))
            return;

        try {
            Headers responseHeaders = t.getResponseHeaders();
            responseHeaders.set("Access-Control-Allow-Headers", "*");
            responseHeaders.set("Content-Type", "image/gif");
            responseHeaders.set("Access-Control-Allow-Origin", Util.docOrigin());
            // Exits the JVM before any response status or body is sent, so the headers set above
            // are never written.
            System.exit(0);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
