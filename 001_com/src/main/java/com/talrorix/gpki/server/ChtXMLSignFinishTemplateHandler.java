/*
 * Completes an XML signature that ChtXMLSignTemplateHandler prepared. A local POST carries a
 * kdPackage JSON with tagId, the card's Base64 certificate, the signature value, the card number
 * and the PIN. The prepared XML is read from the shared Window.SignMap by tagId, so the preparing
 * handler must run first for that tagId. If CACard.checkOrgCard accepts the certificate, the
 * certificate and signature value are written into the matching Signature and the finished XML is
 * returned. The map entry is then dropped and the PIN is recorded for the day.
 */
package com.talrorix.gpki.server;

import com.talrorix.gpki.app.CACard;
import com.talrorix.gpki.app.Common;
import com.talrorix.gpki.app.InitialCode;
import com.talrorix.gpki.app.Window;
import com.talrorix.gpki.app.XmlUtil;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * 電子簽章完成<br>
 *
 */
public class ChtXMLSignFinishTemplateHandler implements HttpHandler
{
	private CACard cACard;

	private static Logger logger = Logger.getLogger(ChtXMLSignFinishTemplateHandler.class);

	public ChtXMLSignFinishTemplateHandler(CACard cACard)
	{
		this.cACard = cACard;
	}

	// 處理事件
	@SuppressWarnings("unchecked")
	public void handle(HttpExchange exchange) throws IOException
	{
		JSONObject json = new JSONObject();
		logger.info("執行doChtXMLSignFinish");
		// 加入檢查來源若不是本機端不執行動作
		if (!Util.checkLocalOnly(exchange)) {
			json.put("status", "-1");
			json.put("message", "非本地執行錯誤");
			logger.error("非本地執行錯誤");
		}
		// json is still empty only when the origin check passed. Otherwise the prefilled error
		// skips all processing and goes straight to the response.
		if (json.size() == 0) {
			// 取得Request的內容並解析json
			if (("post").equalsIgnoreCase(exchange.getRequestMethod())) {
				@SuppressWarnings({ "unused", "rawtypes" })
				Map<String, Object> parameters = (Map) exchange.getAttribute("parameters");
				// The POST body is parsed as a query string. kdPackage holds JSON text, and if
				// that text is malformed the handler ends in the D0001 ParseException branch.
				String query = Util.getPostData(exchange);
				parameters = com.talrorix.gpki.server.Util.parseQuery(query, parameters);
				String kdPackage = Common.get(parameters.get("kdPackage"));
				cACard.setNowStatus("簽章初始化作業中");
				try {
					JSONParser parser = new JSONParser();
					JSONObject data = (JSONObject) parser.parse(kdPackage);
					cACard.setNowStatus("SI資訊整理中");
					/** tagId是目前SignId_*暫存編號 */
					String tagId = Common.get(data.get("tagId"));
					/** siXml是電子簽章內容 */
					String siXml = Window.SignMap.get(tagId);
					/** 簽章值 */
					String tagIdXml = Common.get(data.get("tagIdXml"));

					/** 公鑰憑證(base64格式) */
					String certb64 = Common.get(data.get("certb64"));
					String cardNo = Common.get(data.get("pinNo"));
					String pinCode = Common.get(data.get("pinCode"));

					// 初始化公鑰憑證物件
					CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
					// certb64 is decoded only to build the X509Certificate for the
					// organization-card check. The original Base64 text is what gets written into
					// the XML.
					byte[] bencoded = DatatypeConverter.parseBase64Binary(certb64);
					InputStream inCert = new ByteArrayInputStream(bencoded);
					X509Certificate certificate = (X509Certificate) certFactory.generateCertificate(inCert);
					inCert.close();

					// 檢查憑證是否為機關用卡
					if (!cACard.checkOrgCard(certificate)) {
						cACard.setNowStatus("處理發生異常");
						json.put("status", -1);
						json.put("message", "卡片非機關卡");
						logger.debug(tagId + "處理發生異常，原因為卡片非機關卡");
					} else {

						String signatureValue = "";
						try {
							Calendar dateNow = Calendar.getInstance();
							// siXml is the entry the preparing handler stored under tagId. With no
							// such entry it is null, so getBytes throws and the inner catch
							// answers status -1.
							InputStream in = new ByteArrayInputStream(siXml.getBytes("UTF-8"));
							XmlUtil xmlUtil = new XmlUtil(in);
							Element rootElement = xmlUtil.getDocument().getRootElement();
							Element signature = null;
							// A real tagId selects the Signature whose Id equals it. The literal
							// SignId_null takes the last Signature, which is the same rule used
							// when the XML was prepared.
							if (tagId != null && !tagId.equals("SignId_null")) {
								signature = xmlUtil.findNodeByExpression("//Signature[@Id='" + tagId + "']");
							} else {
								// SignId_null取最後一個Signature
								signature = xmlUtil.findNodeByExpression("//Signature[last()]");
							}
							Element x509Element = xmlUtil.findNodeByExpression(signature, "KeyInfo/X509Data/X509Certificate");
							x509Element.setText(certb64);
							Element signatureElement;
							Element signatureInfoElement = xmlUtil.findNodeByExpression(signature, "SignedInfo");
							signatureElement = xmlUtil.findNodeByExpression(signature, "SignatureValue");
							signatureElement.setText(tagIdXml);
							siXml = xmlUtil.getDocument().asXML();
							Window.SignMap.remove(tagId);
							json.put("status", 0);
							json.put("value", siXml);
							//記憶密碼機制
							InitialCode pinCodeTemp = new InitialCode();
							pinCodeTemp.Init();
							Map<String, String> pinMap = pinCodeTemp.readAll();
							// The key is today's date as yyyyMMdd followed by cardNo, so card A12
							// gives eight date digits then A12. appendData runs only when readAll
							// has no value under that key.
							String key = Common.getCurrentDate("yyyyMMdd") + cardNo;
							if ( pinMap.get(key)==null ) {
								logger.info("寫入記憶密碼");
								pinCodeTemp.appendData(cardNo, pinCode);
							}
						} catch (Exception e) {
							e.printStackTrace();
							json.put("status", -1);
							json.put("message", "不明錯誤：" + e.toString());
						}
						// This removal runs whether or not the try above failed. A failed
						// completion therefore also drops the pending XML, and a retry must
						// prepare it again.
						Window.SignMap.remove(tagId);
						cACard.setNowStatus("SI資訊整理結束");
					}

				} catch (ParseException pe) {
					json.put("status", -1);
					json.put("message", "D0001:JSON格式錯誤");
					logger.debug("D0001:JSON格式錯誤");
				} catch (Exception e) {
					json.put("status", -1);
					json.put("message", "不明錯誤" + e.toString());
					logger.debug("不明錯誤" + e.toString());
				}
			} else if (("get").equalsIgnoreCase(exchange.getRequestMethod())) {
				json.put("status", -1);
				json.put("message", "GET不明錯誤");
				logger.debug("GET不明錯誤");
			} else {
				json.put("status", -1);
				json.put("message", "不明錯誤");
				logger.debug("不明錯誤");
			}
		}
		// 輸出連結回應
		try {
			Headers responseHeaders = exchange.getResponseHeaders();
			responseHeaders.set("Access-Control-Allow-Headers", "*");
			responseHeaders.set("Content-Type", "application/json");
			String returnStr = json.toJSONString();
			responseHeaders.set("Access-Control-Allow-Origin", Util.docOrigin());
			// The length passed is the UTF-8 byte count, not the character count, because the
			// messages contain multi-byte characters. For example, 錯誤 is 2 characters but 6 bytes.
			exchange.sendResponseHeaders(200, returnStr.getBytes(Charset.forName("UTF-8")).length);
			OutputStream os = exchange.getResponseBody();
			os.write(returnStr.getBytes(Charset.forName("UTF-8")));
			os.close();
		} catch (Exception e) {
		}
	}

	// 該方法是將檔案讀成字串
	String readFile(String fileName) throws IOException
	{
		// Reads the file line by line and appends \n after every line, including the last, so CRLF
		// endings become \n. A CRLF file holding a and b gives "a\nb\n", and an empty file gives
		// an empty string.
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
