/*
 * Serves a local HTTP endpoint that signs an XML fragment with the card. It parses the kdPackage
 * JSON from the POST body and logs in with its pinCode. It then checks that the certificate is
 * valid and belongs to an organisation card, and asks the document service at Window.URL whether
 * the signing certificate is revoked. Last, it signs XMLContent for XMLId with SHA256withRSA and
 * returns the signed XML as value, writing progress into the shared CACard status.
 */
package com.talrorix.gpki.server;

import com.talrorix.gpki.app.CACard;
import com.talrorix.gpki.app.Common;
import com.talrorix.gpki.app.DocServiceUtil;
import com.talrorix.gpki.app.InitialCode;
import com.talrorix.gpki.app.Window;
import com.talrorix.kdSignApp.service.ReturnObj;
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

public class XMLSignTemplateHandler implements HttpHandler {

	/**
	 * Card whose token is filled in on demand and whose login, certificate checks and signing this
	 * handler drives.
	 */
	private CACard cACard;
	private static Logger logger = Logger.getLogger(XMLSignTemplateHandler.class);

	public XMLSignTemplateHandler(final CACard cACard) {
		this.cACard = cACard;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void handle(HttpExchange httpExchange) throws IOException {
		final JSONObject json = new JSONObject();

		logger.info("執行doXMLSignTemplate");
		// An error stored here makes the json.size() check below skip all processing.
		if (!Util.checkLocalOnly(httpExchange)) {
			json.put("status", "-1");
			json.put("message", "非本地執行錯誤");
			logger.error("非本地執行錯誤");
		}

		if (cACard.getToken() == null) {
			Module module = Module.getInstance();
			if (module.getTokens().length > 0) {
				cACard.setToken(module.getToken(module.getTokens()[0]));
			}
		}
		try {
			cACard.setNowStatus("簽章初始化作業中");
			if (json.size() == 0) {
				if ("post".equalsIgnoreCase(httpExchange.getRequestMethod())) {
					Map<String, Object> parameters = (Map<String, Object>) httpExchange.getAttribute("parameters");
					final String query = Util.getPostData(httpExchange);

					parameters = Util.parseQuery(query, parameters);

					final String kdPackage = Common.get(parameters.get("kdPackage"));
					try {
						JSONObject data = (JSONObject) new JSONParser().parse(kdPackage);

						// The PIN store is initialised and fully read into a local map before
						// login.
						InitialCode pinCodeTemp = new InitialCode();
						pinCodeTemp.Init();
						Map<String, String> pinMap = pinCodeTemp.readAll();

						// Checks run in order: login, certificate validity, organisation card. The
						// first that fails sets its own L-code message and the rest are skipped.
						if (cACard.login(Common.get(data.get("pinCode")))) {
							if (cACard.checkCert()) {
								if (cACard.checkOrgCard()) {
									ReturnObj certValue;

									String algorithm = "SHA256withRSA";
									String siXml;

									String XMLId = Common.get(data.get("XMLId"));

									cACard.setNowStatus("開始簽章");

									// json is still empty at this point, so the CRL query sends
									// only checkSn: CRL followed by the serial number. checkSn
									// also stays in the final reply.
									json.put("checkSn", "CRL" + Common.get(cACard.getToken().getCert(Token.ID_SIGN).getSerialNumber()));
									// 檢查憑證是否廢止
									DocServiceUtil wsCheck = new DocServiceUtil(Window.URL);
									certValue = wsCheck.checkCrl(json.toJSONString());

									boolean isCheck = true;
									// A null answer from the service counts as not revoked; only
									// status -1 stops signing and raises an alert.
									if (certValue != null && certValue.getStatus().equals("-1")) {
										Common.alertMessage("簽章失敗!", "簽章失敗，憑證已廢止！");
										cACard.setNowStatus("簽章失敗，憑證已廢止！");
										logger.error(certValue.getValue());
										isCheck = false;
										json.put("status", -1);
										json.put("message", "簽章失敗，憑證已廢止！");
									}

									if (isCheck) {
										// The map key is the date as eight digits (yyyyMMdd)
										// followed by the serial in hex, so serial 255 ends in ff;
										// appendData gets the hex serial without the date.
										pinMap.put(Common.getCurrentDate("yyyyMMdd") + cACard.getToken().getCert(Token.ID_SIGN).getSerialNumber().toString(16), Common.get(data.get("pinCode")));
										pinCodeTemp.appendData(cACard.getToken().getCert(Token.ID_SIGN).getSerialNumber().toString(16), Common.get(data.get("pinCode")));

										siXml = cACard.doSginXML(cACard.getToken(), algorithm, Common.get(data.get("XMLContent")), XMLId);
										json.put("status", 0);
										json.put("value", siXml);
										cACard.setNowStatus("簽章結束");
										// An empty result replaces the status 0 set just above
										// with -1 and L0005, while value stays in json as an empty
										// string.
										if (siXml.length() > 0) {
											json.put("status", 0);
											json.put("value", siXml);
										} else {
											json.put("status", -1);
											json.put("message", "L0005:XML中找不到簽章版次");
										}

									}
								} else {
									json.put("status", -1);
									json.put("message", "L0006: 非機關憑證卡！");
								}
							} else {
								json.put("status", -1);
								json.put("message", "L0004: 憑證已過期！");
							}
						} else {
							json.put("status", -1);
							json.put("message", "L0002: 晶卡片的密碼(PinCode)錯誤！");
						}
					} catch (ParseException e) {
						json.put("status", -1);
						json.put("message", "D0001:JSON格式錯誤");
						logger.debug("D0001:JSON格式錯誤");
					} catch (Exception e) {
						json.put("status", -1);
						json.put("message", "不明錯誤" + e.toString());
						logger.debug("不明錯誤" + e.toString());
					}

				} else if ("get".equalsIgnoreCase(httpExchange.getRequestMethod())) {
					json.put("status", -1);
					json.put("message", "GET不明錯誤");
					logger.debug("GET不明錯誤");
				} else {
					json.put("status", -1);
					json.put("message", "不明錯誤");
					logger.debug("不明錯誤");
				}
			}

			Headers responseHeaders = httpExchange.getResponseHeaders();
			responseHeaders.set("Access-Control-Allow-Headers", "*");
			responseHeaders.set("Content-Type", "application/json");
			String returnStr = json.toJSONString();
			responseHeaders.set("Access-Control-Allow-Origin", Util.docOrigin());
			httpExchange.sendResponseHeaders(200, returnStr.getBytes(Charset.forName("UTF-8")).length);
			OutputStream os = httpExchange.getResponseBody();
			os.write(returnStr.getBytes(Charset.forName("UTF-8")));
			os.close();

		} catch (Exception e) {
			// Reached only for failures outside the inner try, such as reading the POST body or
			// sending the response; whatever json holds is sent with HTTP 500.
			Headers responseHeaders = httpExchange.getResponseHeaders();
			responseHeaders.set("Access-Control-Allow-Headers", "*");
			responseHeaders.set("Content-Type", "application/json");
			String returnStr = json.toJSONString();
			responseHeaders.set("Access-Control-Allow-Origin", Util.docOrigin());
			httpExchange.sendResponseHeaders(500, returnStr.getBytes(Charset.forName("UTF-8")).length);
			OutputStream os = httpExchange.getResponseBody();
			os.write(returnStr.getBytes(Charset.forName("UTF-8")));
			os.close();
		}
	}

	/**
	 * Reads with the platform default charset and ends every line, the last included, with a
	 * newline; the reader is closed even when reading throws.
	 */
	String readFile(String fileName) throws IOException {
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
