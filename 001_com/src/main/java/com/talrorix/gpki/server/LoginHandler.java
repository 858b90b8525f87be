/*
 * Checks a PIN against the card: it first binds the shared CACard to the module's first token when
 * none is set, then tries login. Success also stores the PIN on the card; an empty PIN, a wrong
 * one or any exception each give their own error with status -1.
 */
package com.talrorix.gpki.server;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.talrorix.gpki.app.CACard;
import com.talrorix.gpki.app.Common;

import tw.com.norvato.Module;

// 驗證pinCode (卡片登入)
public class LoginHandler implements HttpHandler {

	private CACard cACard;
	private static Logger logger = Logger.getLogger(LoginHandler.class);

	public LoginHandler(CACard cACard) {
		this.cACard = cACard;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void handle(HttpExchange t) throws IOException {
		logger.info("執行doLogin");
		JSONObject json = new JSONObject();
		JSONObject data = JsonReply.kdPackage(t, json);
		if (data != null) {
			String pinCode = Common.get(data.get("pinCode"));
			try {
				//尚未取得卡片時，使用第一張卡片
				if (cACard.getToken() == null) {
					Module module = Module.getInstance();
					// With no token present the card stays without one, and login decides the
					// outcome.
					if (module.getTokens().length > 0) {
						cACard.setToken(module.getToken(module.getTokens()[0]));
					}
				}
				// The token lookup above runs even for an empty PIN; the empty PIN is then
				// rejected without a login attempt.
				if (pinCode.length() == 0) {
					json.put("status", -1);
					json.put("message", "L0001:pinCode：pinCode不得為空值");
				} else if (cACard.login(pinCode)) {
					cACard.setPinCode(pinCode);
					json.put("status", 0);
					json.put("message", "pinCode正確");
				} else {
					json.put("status", -1);
					json.put("message", "L0002: 晶卡片的密碼(PinCode)錯誤！\n" + "注意：連續錯誤達三次，會被鎖卡！");
				}
			} catch (Exception ex) {
				logger.error(ex.toString());
				json.put("status", -1);
				json.put("message", "X0001:未預期錯誤");
			}
		}
		JsonReply.send(t, json);
	}
}
