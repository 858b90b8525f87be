/*
 * Returns status 0 and the version in Window.version to local callers, or the local-only error
 * otherwise.
 */
package com.talrorix.gpki.server;

import java.io.IOException;

import org.json.simple.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.talrorix.gpki.app.Window;

// 檢查版本號
public class GetVersion implements HttpHandler {

	@SuppressWarnings("unchecked")
	@Override
	public void handle(HttpExchange t) throws IOException {
		JSONObject json = new JSONObject();
		if (JsonReply.local(t, json)) {
			json.put("status", 0);
			json.put("version", Window.version);
		}
		JsonReply.send(t, json);
	}
}
