/*
 * Serves the bundled logo PNG to the browser through the local HTTP server. Requests rejected by
 * Util.checkLocalOnly get nothing written here. Others get PNG and CORS headers, and the resource
 * is streamed in 500-byte chunks.
 */
package com.talrorix.gpki.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// 取得PNG圖檔回傳給瀏覽器
public class doGetImgHandler implements HttpHandler {
	@Override
	public void handle(final HttpExchange exchange) throws IOException {
		if (!Util.checkLocalOnly(exchange)) {
			return;
		}

		try {
			Headers responseHeaders = exchange.getResponseHeaders();
			responseHeaders.set("Access-Control-Allow-Headers", "*");
			responseHeaders.set("Content-Type", "image/png");
			responseHeaders.set("Access-Control-Allow-Origin", Util.docOrigin());
			
			InputStream in = DoCheck.class.getResourceAsStream("/com/talrorix/gpki/app/images/logo.png");
			// The declared Content-Length comes from in.available(), the byte count the stream
			// reports as readable without blocking. The array is only used for its length.
			byte[] result = new byte[in.available()];
			exchange.sendResponseHeaders(200, result.length);
			OutputStream os = exchange.getResponseBody();
			
            byte[] buf = new byte[500];   
            int count = 0;   
            // read returns -1 at end of stream, which ends the loop.
            while ((count = in.read(buf)) >= 0) {   
            	os.write(buf, 0, count);   
            }
            os.flush();
            os.close();
            in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
