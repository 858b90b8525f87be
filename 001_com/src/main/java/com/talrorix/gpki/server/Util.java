package com.talrorix.gpki.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

public class Util {

	/** 各公文的錯誤訊息 (可為 null) */
	public static Map<String, String> ERROR_MAP = Collections.synchronizedMap(new HashMap<String, String>());

	/**
	 * 是否由本機呼叫
	 */
	public static boolean checkLocalOnly(HttpExchange t) {
		return t.getRemoteAddress().getAddress().isLoopbackAddress();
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
		if (parameters == null) {
			parameters = new HashMap<String, Object>();
		}
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.length() > 0) {
					int pos = pair.indexOf('=');
					String key = URLDecoder.decode(pos < 0 ? pair : pair.substring(0, pos), "UTF-8");
					String value = pos < 0 ? "" : URLDecoder.decode(pair.substring(pos + 1), "UTF-8");
					parameters.put(key, value);
				}
			}
		}
		return parameters;
	}
}
