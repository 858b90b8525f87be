/*
 * Saves a Base64 .pfx sent in kdPackage into the Certificate directory under its bare file name,
 * reports it on the card's status and answers with the saved path. A bad name or empty content is
 * rejected, and a decode or write failure gives X0001.
 */
package com.talrorix.gpki.server;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.talrorix.gpki.app.Base64;
import com.talrorix.gpki.app.CACard;
import com.talrorix.gpki.app.Common;
import com.talrorix.gpki.app.GetOS;

// 虛擬卡資料發送: 網頁送來的暫時憑證 (.pfx) 存入 Certificate 目錄, 供臨時憑證簽章選用
public class PostMsgHandler implements HttpHandler {

	private CACard cACard;
	private static Logger logger = Logger.getLogger(PostMsgHandler.class);

	public PostMsgHandler(CACard cACard) {
		this.cACard = cACard;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void handle(HttpExchange t) throws IOException {
		logger.info("執行doPostMsg");
		JSONObject json = new JSONObject();
		JSONObject data = JsonReply.kdPackage(t, json);
		if (data != null) {
			// getName drops any directory part, so "a/b/c.pfx" is saved as "c.pfx" inside the
			// Certificate directory.
			String fileName = new File(Common.get(data.get("fileName"))).getName();
			String fileContent = Common.get(data.get("fileContent"));
			// The extension check ignores case, so "CARD.PFX" is accepted; "card.pfx.txt" is not.
			if (!fileName.toLowerCase().endsWith(".pfx") || fileContent.length() == 0) {
				json.put("status", -1);
				json.put("message", "L0001:fileName、fileContent：須為 .pfx 檔名與 Base64 內容");
			} else {
				try {
					File dest = new File(GetOS.baseDir() + GetOS.DIR_CERTIFICATE, fileName);
					// Invalid Base64 throws IllegalArgumentException, caught below; an existing
					// file with the same name is overwritten.
					FileUtils.writeByteArrayToFile(dest, Base64.decode(fileContent));
					if (cACard != null) {
						cACard.setNowStatus("暫時憑證已儲存:" + fileName);
					}
					json.put("status", 0);
					// On success the message carries the full saved path instead of a text.
					json.put("message", dest.getPath());
				} catch (Exception ex) {
					logger.error(ex.toString());
					json.put("status", -1);
					json.put("message", "X0001:未預期錯誤" + ex.getMessage());
				}
			}
		}
		JsonReply.send(t, json);
	}
}
