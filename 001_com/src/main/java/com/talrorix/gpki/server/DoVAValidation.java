/*
 * Reads certb64 from kdPackage and posts it as a form together with the VA account to the VA
 * service, passing the service's JSON reply back to the page. An empty certificate, or a failed
 * call or unreadable reply, each get their own error with status -1.
 */
package com.talrorix.gpki.server;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.talrorix.gpki.app.Common;
import com.talrorix.gpki.app.Window;

// 驗證VA憑證: 將網頁給的憑證 (certb64) 以 VA 帳號送 VA 服務驗證, 回傳其結果
public class DoVAValidation implements HttpHandler {

	private static Logger logger = Logger.getLogger(DoVAValidation.class);

	@SuppressWarnings("unchecked")
	@Override
	public void handle(HttpExchange t) throws IOException {
		JSONObject json = new JSONObject();
		JSONObject data = JsonReply.kdPackage(t, json);
		if (data != null) {
			String certb64 = Common.get(data.get("certb64"));
			if (certb64.length() == 0) {
				json.put("status", -1);
				json.put("message", "L0001:certb64：憑證不得為空值");
			} else {
				try {
					// Each value is URL-encoded, and the body does not start with "{", so sendPOST
					// sends it as form data.
					String result = Common.sendPOST(Window.VA_ENDPOINT, "user=" + URLEncoder.encode(Window.VA_USER, "UTF-8")
							+ "&pwd=" + URLEncoder.encode(Window.VA_PWD, "UTF-8") + "&cert=" + URLEncoder.encode(certb64, "UTF-8"));
					// The VA reply replaces json completely, so its own status and message reach
					// the page unchanged.
					json = (JSONObject) new JSONParser().parse(result);
				} catch (Exception ex) {
					logger.error("VA憑證驗證失敗:" + ex);
					json.put("status", -1);
					json.put("message", "VA憑證服務無法連結");
				}
			}
		}
		JsonReply.send(t, json);
	}
}
