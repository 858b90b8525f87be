/*
 * Serves the jQuery script bundled on the classpath to local callers.
 */
package com.talrorix.gpki.server;

import java.io.IOException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

// 提供 jQuery (WebJar) 給網頁
public class JqueryHandler implements HttpHandler {

	/**
	 * The WebJar version is part of the path, so changing the jQuery dependency means changing
	 * this constant.
	 */
	static final String JQUERY = "/META-INF/resources/webjars/jquery/3.7.1/jquery.min.js";

	@Override
	public void handle(HttpExchange t) throws IOException {
		JsonReply.resource(t, JQUERY, "application/javascript; charset=UTF-8");
	}
}
