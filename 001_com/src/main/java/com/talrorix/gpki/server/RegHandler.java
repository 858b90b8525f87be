/*
 * Serves the registration endpoint: a POST whose kdPackage JSON holds pinCode logs the shared card
 * in with that PIN and, on success, returns the signing certificate's serial, its Base64 encoding
 * and the subject name. A failed local check or an empty pinCode ends the request with an error
 * before any login is tried. The PIN is stored in the shared CACard only after a successful login,
 * so other handlers can reuse it. The result is sent as JSON with HTTP 200.
 */
package com.talrorix.gpki.server;

import com.talrorix.gpki.app.CACard;
import com.talrorix.gpki.app.Common;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.org.apache.xml.internal.security.utils.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import tw.com.norvato.Module;
import tw.com.norvato.Token;

/**
 * The Class RegHandler.
 */
class RegHandler implements HttpHandler {

	/** The c A card. */
	private CACard cACard;
	
	/** The logger. */
	private static Logger logger = Logger.getLogger(ChtSignatureHandler.class);

	/**
	 * Instantiates a new reg handler.
	 *
	 * @param cACard the c A card
	 */
	public RegHandler(CACard cACard) {
		this.cACard = cACard;
	}

	/* (non-Javadoc)
	 * @see com.sun.net.httpserver.HttpHandler#handle(com.sun.net.httpserver.HttpExchange)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void handle(HttpExchange t) throws IOException {
		JSONObject json = new JSONObject();
		logger.info("執行doReg");

		/**
		 * 檢查是否為本地執行
		 */
		if( !Util.checkLocalOnly(t) ){
			// Makes the object non-empty so the POST branch below is skipped.
			json.put("status", "-1");
			json.put("message", "非本地執行錯誤");
			logger.error("非本地執行錯誤");
		} 
		
		//尚未取得卡片時，使用第一張卡片
		if( cACard.getToken() == null ){
			Module module = Module.getInstance();
			if( module.getTokens().length > 0 ){
				// When no token is set the first one is chosen; with no tokens present it stays
				// null.
				cACard.setToken(module.getToken(module.getTokens()[0]));
			}
		}
		
		if( json.size() == 0 ){
			if("post".equalsIgnoreCase(t.getRequestMethod())) {
				@SuppressWarnings("unchecked")
				Map<String,Object> parameters = (Map<String,Object>)t.getAttribute("parameters");
				String query = Util.getPostData(t);
				parameters = Util.parseQuery(query, parameters);
				
				String kdPackage = Common.get(parameters.get("kdPackage")); 

				try {
					/*
					 * 含固定欄位
					 * pinCode
					 */
					JSONParser parser = new JSONParser();  
					JSONObject data = (JSONObject)parser.parse(kdPackage);
					
					// A non-empty result names the missing fields and becomes the L0001 message.
					String checkSignData = checkSignData(data);
					//檢查pinCode欄位
					if( checkSignData.length() > 0 ){
						json.put("status", -1);
						json.put("message", "L0001:"+checkSignData);
					} else {
						try {
							// The PIN is kept on the card only after login succeeds.
							if( cACard.login(Common.get(data.get("pinCode"))) ){
								cACard.setPinCode(Common.get(data.get("pinCode")));
								json.put("status", 0);
								json.put("message", "pinCode正確");
								// 電子簽章 憑證序號
								X509Certificate cert = cACard.getToken().getCert(Token.ID_SIGN);
								// Serial as upper-case hex, so 255 becomes "FF".
								json.put("cert", cert.getSerialNumber().toString(16).toUpperCase());
								// 電子簽章 憑證
								json.put("cardno", Base64.encode(cert.getEncoded()));
								// 電子簽章 姓名
								json.put("name", cACard.getCertValue("SDNCN"));
							} else {
								json.put("status", -1);
								json.put("message", "L0002: 晶卡片的密碼(PinCode)錯誤！\n"+ "注意：連續錯誤達三次，會被鎖卡！");
							}
						} catch( Exception ex ){
							// Any failure from login or the certificate reads is reduced to X0001
							// without details.
							json.put("status", -1);
							json.put("message", "X0001:未預期錯誤");								
						}
					}		
				} catch (ParseException e) {
					json.put("status", -1);
					json.put("message", "D0001:JSON格式錯誤" + e.toString());
				} 
			} else if( !"get".equalsIgnoreCase(t.getRequestMethod()) ) {
				json.put("status", -1);
				json.put("message", "");
			}
		}
		
		try {
			Headers responseHeaders = t.getResponseHeaders();
			responseHeaders.set("Access-Control-Allow-Headers", "*");
			responseHeaders.set("Content-Type", "application/json");
			String returnStr = json.toJSONString();
			responseHeaders.set("Access-Control-Allow-Origin", Util.docOrigin());
	
			// The length is the UTF-8 byte count, which is what the body written below contains.
			t.sendResponseHeaders(200, returnStr.getBytes(Charset.forName("UTF-8")).length);

			OutputStream os = t.getResponseBody();
			os.write(returnStr.getBytes(Charset.forName("UTF-8")));
			os.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * 檢查pincode
	 * @param data
	 * @return 回傳結果
	 */
	public String checkSignData(JSONObject data) {

		// Messages are joined with a full-width comma, with none before the first; with the single
		// check here the result is either empty or one message.
		String result = "";
		if (Common.get(data.get("pinCode")).length() == 0) {
			result += ((result.length() == 0) ? "" : "，") + "pinCode：pinCode不得為空值";
		}
		return result;
	}

}
