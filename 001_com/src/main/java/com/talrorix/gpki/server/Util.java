/*
 * Holds the HTTP helpers the handlers share: the local-caller and origin check, the allowed origin
 * taken from the document system's URL, reading the request body and splitting form data.
 * ERROR_MAP is a synchronized map that any code can reach through the public field.
 */
package com.talrorix.gpki.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.talrorix.gpki.app.Window;

public class Util {

	/** 各公文的錯誤訊息 (可為 null) */
	public static Map<String, String> ERROR_MAP = Collections.synchronizedMap(new HashMap<String, String>());

	/**
	 * 是否由本機呼叫; 由瀏覽器送出時 (有 Origin 標頭) 須來自公文系統的網頁
	 */
	public static boolean checkLocalOnly(HttpExchange t) {
		String origin = t.getRequestHeaders().getFirst("Origin");
		// Both parts must hold: a loopback peer, and either no Origin header, as from a
		// non-browser client, or exactly the document system's origin.
		return t.getRemoteAddress().getAddress().isLoopbackAddress() && (origin == null || origin.equals(docOrigin()));
	}

	/**
	 * 公文系統網頁的來源 (scheme://host[:port]), 唯一允許跨來源呼叫的網頁
	 */
	public static String docOrigin() {
		return origin(Window.DOC_URL);
	}

	static String origin(String url) {
		URI uri = URI.create(url);
		return uri.getScheme() + "://" + uri.getRawAuthority();
	}

	public static String getPostData(HttpExchange t) throws IOException {
		try (InputStream in = t.getRequestBody()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * 解析 form 參數 (key=value&...)
	 */
	public static Map<String, Object> parseQuery(String query, Map<String, Object> parameters) throws IOException {
		// A null map starts a new one; a given map is filled in place and returned.
		if (parameters == null) {
			parameters = new HashMap<String, Object>();
		}
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.length() > 0) {
					int pos = pair.indexOf('=');
					// URLDecoder also turns "+" into a space; a pair without "=" gets an empty
					// value, and a repeated key keeps the last value.
					String key = URLDecoder.decode(pos < 0 ? pair : pair.substring(0, pos), "UTF-8");
					String value = pos < 0 ? "" : URLDecoder.decode(pair.substring(pos + 1), "UTF-8");
					parameters.put(key, value);
				}
			}
		}
		return parameters;
	}
}
