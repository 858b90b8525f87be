/*
 * Reports whether the VA service answers its WSDL address with HTTP 200, as status 0 or -1 with a
 * message; non-local calls get the local-only error.
 */
package com.talrorix.gpki.server;

import java.io.IOException;

import org.json.simple.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.talrorix.gpki.app.Common;
import com.talrorix.gpki.app.Window;

// 檢查VA憑證服務是否可連線
public class DoCheckVAStatus implements HttpHandler {

	@SuppressWarnings("unchecked")
	@Override
	public void handle(HttpExchange t) throws IOException {
		JSONObject json = new JSONObject();
		if (JsonReply.local(t, json)) {
			// A timeout or other failure inside checkWebServiceSoap also comes back as false.
			boolean answers = Common.checkWebServiceSoap(false, Window.VA_ENDPOINT + "?wsdl");
			json.put("status", answers ? 0 : -1);
			json.put("message", answers ? "VA憑證服務正常" : "VA憑證服務無法連結");
		}
		JsonReply.send(t, json);
	}
}
