/*
 * Serves the re-sign endpoint: a POST whose kdPackage parameter holds JSON gets the shared card
 * logged in, has the supplied hash signed as XML, and is answered with a JSON status object. The
 * PIN is taken first from a per-day store keyed by date and signing-certificate serial, and then
 * from the user through at most three prompts. The shared CACard carries token, PIN, login state
 * and status text between requests, so what happens here changes what later requests see. The
 * outcome is written as a JSON body with HTTP status 200.
 */
package com.talrorix.gpki.server;

import com.talrorix.gpki.app.CACard;
import com.talrorix.gpki.app.Common;
import com.talrorix.gpki.app.InitialCode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import tw.com.norvato.Module;
import tw.com.norvato.Token;

/**
 * The Class ReSignTemplateHandler.
 */
public class ReSignTemplateHandler implements HttpHandler {
	
	/** The c A card. */
	private CACard cACard;
	
	/** The logger. */
	private static Logger logger = Logger.getLogger(ReSignTemplateHandler.class);


	/**
	 * Instantiates a new re sign template handler.
	 *
	 * @param cACard the c A card
	 */
	public ReSignTemplateHandler(CACard cACard) {
		// The card reference is kept, so token, PIN and login changes made here are seen by any
		// other holder of the same instance.
		this.cACard = cACard;
	}

	/* (non-Javadoc)
	 * @see com.sun.net.httpserver.HttpHandler#handle(com.sun.net.httpserver.HttpExchange)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void handle(HttpExchange t) throws IOException {
		// Stays empty until an error is recorded; an empty object later is what lets request
		// processing go ahead.
		JSONObject json = new JSONObject();
		logger.info("執行doReSign");
		
		/**
		 * 檢查是否為本地執行
		 */
		if( !Util.checkLocalOnly(t) ){
			// Putting an error here makes the object non-empty, so all POST handling below is
			// skipped, though the token lookup still runs.
			json.put("status", "-1");
			json.put("message", "非本地執行錯誤");
			logger.error("非本地執行錯誤");
		} 
		
		//尚未取得卡片時，使用第一張卡片
		if( cACard.getToken() == null ){
			// With no token chosen yet, the first token the module reports is used; if there are
			// none the token stays null and the certificate lookups inside the try throw, ending
			// in the generic error reply.
			Module module = Module.getInstance();
			if( module.getTokens().length > 0 ){
				cACard.setToken(module.getToken(module.getTokens()[0]));
			}
		}

		if( json.size() == 0 ){
			if("post".equalsIgnoreCase(t.getRequestMethod())) {
				@SuppressWarnings("unchecked")
				Map<String,Object> parameters = (Map<String,Object>)t.getAttribute("parameters");
				// The request body is parsed as a query string and merged into the parameters
				// attribute; kdPackage must hold the JSON read next.
				String query = Util.getPostData(t);
				parameters = Util.parseQuery(query, parameters);
			
				String kdPackage = Common.get(parameters.get("kdPackage"));
				cACard.setNowStatus("簽章初始化作業中");
				logger.info("簽章初始畫作業中");
				try {
					JSONParser parser = new JSONParser();  
					// Malformed kdPackage throws ParseException and gets the D0001 message; a
					// valid JSON value that is not an object fails the cast and reaches the
					// generic catch.
					JSONObject data = (JSONObject)parser.parse(kdPackage);
					
					//pinCode部份開始////////////////////////////////////////////////////
					InitialCode pinCodeTemp = new InitialCode();
					// readAll returns saved PINs keyed by the date as yyyyMMdd followed by the
					// signing certificate serial in lowercase hex.
					pinCodeTemp.Init();
					Map<String, String> pinMap = pinCodeTemp.readAll();
					// Becomes false when the prompt limit is reached or the user submits an empty
					// PIN.
					boolean auth = true;
					
					int errorTime = 0;
					
					Common.get(data.get("jobNo"));
					
				
					// Today's key is an 8-digit date plus the hex serial, so a serial of 255
					// contributes "ff"; an entry saved on another day never matches.
					String pinCodeFormFile = pinMap.get(Common.getCurrentDate("yyyyMMdd")+cACard.getToken().getCert(Token.ID_SIGN).getSerialNumber().toString(16));
					
					// A saved PIN that differs from the one in memory forces a logout so the next
					// login uses the saved value; with no saved PIN, memory is cleared and the
					// card logged out, which leads to the prompt loop.
					if( pinCodeFormFile != null && pinCodeFormFile.length() > 0 ){
						if( !pinCodeFormFile.equals(cACard.getPinCode()) ){
							cACard.logout();
						}
						cACard.setPinCode(pinCodeFormFile);
					} else {
						cACard.logout();
						cACard.setPinCode("");
					}
					
					if( Common.get(cACard.getPinCode()).length() <= 0 ){
						while( true ){
							// The check runs before the increment, so values 0, 1 and 2 pass and
							// at most three prompts are shown before auth fails.
							if( errorTime++ >= 3 ){
								auth = false;
								break;
							}
							
							// Index 0 holds the PIN and index 1 a flag whose value "Y" asks to
							// keep it.
							String[] pinCode = Common.inputPinCode();
							
							if( Common.get(pinCode[0]).length() == 0 ) {
								auth = false; 
								break;
							}
							
							if( cACard.login(pinCode[0]) ){
								//儲存pinCode
								if( pinMap.get(Common.getCurrentDate("yyyyMMdd")+cACard.getToken().getCert(Token.ID_SIGN).getSerialNumber().toString(16)) == null && pinCode[1].equals("Y") ){
									// Saved only when the user asked and nothing exists for today;
									// appendData receives the serial alone while the map uses the
									// date-prefixed key.
									pinCodeTemp.appendData(cACard.getToken().getCert(Token.ID_SIGN).getSerialNumber().toString(16), pinCode[0]);
									pinMap.put(Common.getCurrentDate("yyyyMMdd")+cACard.getToken().getCert(Token.ID_SIGN).getSerialNumber().toString(16), pinCode[0]);
								}
								cACard.setPinCode(pinCode[0]);
								break;
							} else {
								// A rejected PIN is removed from both the store and the map so it
								// is not reused.
								pinCodeTemp.removeData(cACard.getToken().getCert(Token.ID_SIGN).getSerialNumber().toString(16));
								pinMap.remove(Common.getCurrentDate("yyyyMMdd")+cACard.getToken().getCert(Token.ID_SIGN).getSerialNumber().toString(16));
								Common.alertMessage("卡片檢核", "若連續錯誤三次，將會鎖卡");
							}
						}
					} else {
						// The PIN already in memory is tried without prompting; on success it is
						// saved for today unless already stored.
						if( cACard.login(cACard.getPinCode()) ){
							//儲存pinCode
							if( pinMap.get(Common.getCurrentDate("yyyyMMdd")+cACard.getToken().getCert(Token.ID_SIGN).getSerialNumber().toString(16)) == null  ){
								pinCodeTemp.appendData(cACard.getToken().getCert(Token.ID_SIGN).getSerialNumber().toString(16), cACard.getPinCode());
								pinMap.put(Common.getCurrentDate("yyyyMMdd")+cACard.getToken().getCert(Token.ID_SIGN).getSerialNumber().toString(16), cACard.getPinCode());
							}						
						} else {
							// The remembered PIN failed, so it is forgotten and the session logged
							// out before falling back to the same three-prompt loop.
							pinCodeTemp.removeData(cACard.getToken().getCert(Token.ID_SIGN).getSerialNumber().toString(16));
							pinMap.remove(Common.getCurrentDate("yyyyMMdd")+cACard.getToken().getCert(Token.ID_SIGN).getSerialNumber().toString(16));
							cACard.logout();
							while( true ){
								if( errorTime++ >= 3 ){
									auth = false;
									break;
								}
								String[] pinCode = Common.inputPinCode();
								if( Common.get(pinCode[0]).length() == 0 ) {
									auth = false; 
									break;
								}
								if( cACard.login(pinCode[0]) ){
									//儲存pinCode
									if( pinMap.get(Common.getCurrentDate("yyyyMMdd")+cACard.getToken().getCert(Token.ID_SIGN).getSerialNumber().toString(16)) == null && pinCode[1].equals("Y") ){
										pinCodeTemp.appendData(cACard.getToken().getCert(Token.ID_SIGN).getSerialNumber().toString(16), pinCode[0]);
										pinMap.put(Common.getCurrentDate("yyyyMMdd")+cACard.getToken().getCert(Token.ID_SIGN).getSerialNumber().toString(16), pinCode[0]);
									}
									cACard.setPinCode(pinCode[0]);
									break;
								} else {
									pinCodeTemp.removeData(cACard.getToken().getCert(Token.ID_SIGN).getSerialNumber().toString(16));
									pinMap.remove(Common.getCurrentDate("yyyyMMdd")+cACard.getToken().getCert(Token.ID_SIGN).getSerialNumber().toString(16));
									Common.alertMessage("卡片檢核", "若連續錯誤三次，將會鎖卡");
								}
							}
						}
					}

					if( auth ){
						// Signing goes ahead only when checkCert accepts the card; otherwise the
						// S0004 message is returned.
						if( cACard.checkCert() ){
							//判別雜湊演算法
							String algorithm = "SHA256withRSA";
					        // sha1 : SHA1withRSA
					        // sha256 : SHA256withRSA	
														
							cACard.setNowStatus("補簽簽章作業中");
							logger.info("補簽簽章作業中");
							// Signs the HEX field with SHA256withRSA; the signature id comes from
							// the version field, so version 2 gives "SignId_2_補簽".
							String siXml = cACard.doSginXML(cACard.getToken(),
									//雜湊演算法, 
									algorithm, 
									//雜湊值, 
									Common.get(data.get("HEX")), 
									//簽章ID								
									Common.get("SignId_"+data.get("version")) +"_補簽"
									);
		
							// Success returns the signed XML under value with status 1.
							json.put("status", 1);
							json.put("value", siXml);
							json.put("message", "補簽完成");
							
							cACard.setNowStatus("補簽簽章作業結束，請按「取消」");
						} else {
							json.put("status", -1);
							json.put("message", "S0004:檢核憑證已過期");
						}
					} else {
						json.put("status", -1);
						json.put("message", "S0003:晶卡片的密碼(PinCode)錯誤");
					}
					
				} catch (ParseException e) {
					json.put("status", -1);
					json.put("message", "D0001:JSON格式錯誤");
					logger.debug("D0001:JSON格式錯誤");
				} catch (Exception e) {
					// Any other failure, such as a null token or certificate, is reported with the
					// exception text.
					json.put("status", -1);
					json.put("message", "不明錯誤"+e.toString());
					logger.debug("不明錯誤"+e.toString());
				} 				
			} else if( "get".equalsIgnoreCase(t.getRequestMethod()) ) {
				json.put("status", -1);
				json.put("message", "GET不明錯誤");
				logger.debug("GET不明錯誤");
			} else {
				json.put("status", -1);
				json.put("message", "不明錯誤");
				logger.debug("不明錯誤");
			}
		}		
		try {
			Headers responseHeaders = t.getResponseHeaders();
			responseHeaders.set( "Access-Control-Allow-Headers", "*");
			responseHeaders.set( "Content-Type", "application/json");
			String returnStr = json.toJSONString();	
			
			responseHeaders.set("Access-Control-Allow-Origin", Util.docOrigin());
			// Content length must be the UTF-8 byte count, not the character count, because the
			// messages contain multi-byte Chinese text.
			t.sendResponseHeaders(200, returnStr.getBytes(Charset.forName("UTF-8")).length);
			
			OutputStream os = t.getResponseBody();
			os.write(returnStr.getBytes(Charset.forName("UTF-8")));
			os.close();		
		}catch(Exception ex){
		}

	}

	/**
	 * Read file.
	 *
	 * @param fileName the file name
	 * @return the string
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	String readFile(String fileName) throws IOException {

		// Each line is appended with a newline, so CRLF endings become LF and a non-empty file
		// always ends in LF; the reader uses the platform default charset and is closed even if
		// reading fails.
		BufferedReader br = new BufferedReader(new FileReader(fileName));
		try {
			StringBuilder sb = new StringBuilder();
			String line = br.readLine();

			while (line != null) {
				sb.append(line);
				sb.append("\n");
				line = br.readLine();
			}
			return sb.toString();
		} finally {
			br.close();
		}
	}

}
