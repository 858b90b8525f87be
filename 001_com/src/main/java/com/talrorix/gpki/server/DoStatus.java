/*
 * Returns the card's current progress text as the message with status 0, for local calls only.
 */
package com.talrorix.gpki.server;

import java.io.IOException;

import org.json.simple.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.talrorix.gpki.app.CACard;
import com.talrorix.gpki.app.Common;

// 目前處理進度
public class DoStatus implements HttpHandler {

	private CACard cACard;

	public DoStatus(CACard cACard) {
		this.cACard = cACard;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void handle(HttpExchange t) throws IOException {
		JSONObject json = new JSONObject();
		if (JsonReply.local(t, json)) {
			json.put("status", 0);
			// A null card or null status gives an empty message.
			json.put("message", Common.get(cACard == null ? null : cACard.getNowStatus()));
		}
		JsonReply.send(t, json);
	}
}
