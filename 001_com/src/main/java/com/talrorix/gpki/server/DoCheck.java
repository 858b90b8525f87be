package com.talrorix.gpki.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

// 檢查元件用: 回傳元件圖示, 網頁以載入圖片判斷元件是否啟動
public class DoCheck implements HttpHandler {

	@Override
	public void handle(HttpExchange t) throws IOException {
		if (!Util.checkLocalOnly(t)) {
			return;
		}
		Headers responseHeaders = t.getResponseHeaders();
		responseHeaders.set("Access-Control-Allow-Headers", "*");
		responseHeaders.set("Content-Type", "image/gif");
		responseHeaders.set("Access-Control-Allow-Origin", "*");
		try (InputStream in = DoCheck.class.getResourceAsStream("/com/talrorix/gpki/app/images/TAIPEI.gif")) {
			byte[] image = in.readAllBytes();
			t.sendResponseHeaders(200, image.length);
			try (OutputStream os = t.getResponseBody()) {
				os.write(image);
			}
		}
	}
}
