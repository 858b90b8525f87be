/*
 * Answers with the app's icon image, so a page can tell the local service is running by whether
 * the image loads.
 */
package com.talrorix.gpki.server;

import java.io.IOException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

// 檢查元件用: 回傳元件圖示, 網頁以載入圖片判斷元件是否啟動
public class DoCheck implements HttpHandler {

	@Override
	public void handle(HttpExchange t) throws IOException {
		JsonReply.resource(t, "/com/talrorix/gpki/app/images/TAIPEI.gif", "image/gif");
	}
}
