package com.talrorix.gpki.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

// 提供 jQuery (WebJar) 給網頁
public class JqueryHandler implements HttpHandler {

	static final String JQUERY = "/META-INF/resources/webjars/jquery/3.7.1/jquery.min.js";

	@Override
	public void handle(HttpExchange t) throws IOException {
		if (!Util.checkLocalOnly(t)) {
			return;
		}
		Headers responseHeaders = t.getResponseHeaders();
		responseHeaders.set("Access-Control-Allow-Origin", "*");
		responseHeaders.set("Content-Type", "application/javascript; charset=UTF-8");
		try (InputStream in = JqueryHandler.class.getResourceAsStream(JQUERY)) {
			byte[] script = in.readAllBytes();
			t.sendResponseHeaders(200, script.length);
			try (OutputStream os = t.getResponseBody()) {
				os.write(script);
			}
		}
	}
}
