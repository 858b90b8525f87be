/*
 * Shared by the handlers: local checks the caller and writes the error into the reply, kdPackage
 * adds parsing of the kdPackage form field as a JSON object, and send or resource write the
 * response with CORS headers naming the document system's origin. Handlers fill one JSONObject
 * through these calls and always finish with send.
 */
package com.talrorix.gpki.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

/**
 * 新增 handler 共用: 本地呼叫檢查, 讀取 kdPackage, 回傳 UTF-8 JSON 或 classpath 檔案 (含 CORS 標頭)
 */
final class JsonReply {

	/**
	 * @return 是否為本地呼叫, 不是時錯誤已寫入 json
	 */
	@SuppressWarnings("unchecked")
	static boolean local(HttpExchange t, JSONObject json) {
		// The error goes into the caller's json, so the handler still sends it as a normal 200
		// reply.
		if (!Util.checkLocalOnly(t)) {
			json.put("status", -1);
			json.put("message", "非本地執行錯誤");
			return false;
		}
		return true;
	}

	/**
	 * @return kdPackage 的 JSON, 不是本地呼叫或格式錯誤時為 null (錯誤已寫入 json)
	 */
	@SuppressWarnings("unchecked")
	static JSONObject kdPackage(HttpExchange t, JSONObject json) throws IOException {
		if (!local(t, json)) {
			return null;
		}
		// The body is read as a form, so kdPackage must be URL-encoded; a missing field becomes
		// the text "null".
		Map<String, Object> parameters = Util.parseQuery(Util.getPostData(t), null);
		try {
			Object data = new JSONParser().parse(String.valueOf(parameters.get("kdPackage")));
			// "null", arrays and numbers parse as valid JSON but are not objects, so they get the
			// same format error as bad syntax.
			if (data instanceof JSONObject) {
				return (JSONObject) data;
			}
			json.put("status", -1);
			json.put("message", "D0001:JSON格式錯誤");
		} catch (ParseException e) {
			json.put("status", -1);
			json.put("message", "D0001:JSON格式錯誤" + e.toString());
		}
		return null;
	}

	/**
	 * 回傳 classpath 上的檔案 (本地呼叫才回應)
	 */
	static void resource(HttpExchange t, String path, String contentType) throws IOException {
		// A non-local caller gets no response written here.
		if (!Util.checkLocalOnly(t)) {
			return;
		}
		Headers responseHeaders = t.getResponseHeaders();
		responseHeaders.set("Access-Control-Allow-Headers", "*");
		responseHeaders.set("Access-Control-Allow-Origin", Util.docOrigin());
		responseHeaders.set("Content-Type", contentType);
		try (InputStream in = JsonReply.class.getResourceAsStream(path)) {
			byte[] body = in.readAllBytes();
			// The length is known in advance, so the response is sent with a fixed Content-Length.
			t.sendResponseHeaders(200, body.length);
			try (OutputStream os = t.getResponseBody()) {
				os.write(body);
			}
		}
	}

	static void send(HttpExchange t, JSONObject json) throws IOException {
		Headers responseHeaders = t.getResponseHeaders();
		responseHeaders.set("Access-Control-Allow-Headers", "*");
		responseHeaders.set("Content-Type", "application/json");
		responseHeaders.set("Access-Control-Allow-Origin", Util.docOrigin());
		// The length is counted in UTF-8 bytes, not chars: a message of one Chinese character is 3
		// bytes.
		byte[] body = json.toJSONString().getBytes(StandardCharsets.UTF_8);
		t.sendResponseHeaders(200, body.length);
		try (OutputStream os = t.getResponseBody()) {
			os.write(body);
		}
	}
}
