/*
 * Prepares an XML document for signing. A local POST sends a kdPackage JSON holding XMLId and
 * XMLContent. If DocServiceUtil.checkCrl at Window.URL does not return status -1, the handler
 * recomputes each referenced element's SHA-256 DigestValue and hashes the canonical SignedInfo. It
 * returns that Base64 hash as tagIdXml, along with tagId and the updated XML. It also stores the
 * XML in the shared Window.SignMap under tagId, where ChtXMLSignFinishTemplateHandler later reads
 * and removes it.
 */
package com.talrorix.gpki.server;

import com.talrorix.gpki.app.CACard;
import com.talrorix.gpki.app.Common;
import com.talrorix.gpki.app.DocServiceUtil;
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
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * 電子簽章內容準備<br>
 * 
 */
public class ChtXMLSignTemplateHandler implements HttpHandler {
	
	private CACard cACard;
	
	private static Logger logger = Logger.getLogger(ChtXMLSignTemplateHandler.class);
	
	public ChtXMLSignTemplateHandler(CACard cACard) {
		this.cACard = cACard;
	}
	
	// 處理事件
	public void handle(final HttpExchange exchange) throws IOException {
		JSONObject json = new JSONObject();
		logger.info("執行doChtXMLSign");
		// 加入檢查來源若不是本機端不執行動作
		if(!Util.checkLocalOnly(exchange)) {
			json.put("status", "-1");
			json.put("message", "非本地執行錯誤");
			logger.error("非本地執行錯誤");
		}
		try {
			cACard.setNowStatus("簽章初始化作業中");
			logger.info("簽章初始化作業中");
			// json is still empty only when the origin check passed. Otherwise the prefilled error
			// is sent directly with HTTP 200.
			if (json.size()==0) {
				// 取得Request的內容並解析json
				if ( ("post").equalsIgnoreCase(exchange.getRequestMethod()) ) {
					@SuppressWarnings({ "unused", "rawtypes" })
					Map<String, Object> parameters = (Map) exchange.getAttribute("parameters");
					String query = Util.getPostData(exchange);
					parameters = com.talrorix.gpki.server.Util.parseQuery(query, parameters);
					String kdPackage = Common.get(parameters.get("kdPackage"));
					try {
						JSONParser parser = new JSONParser();
						JSONObject data = (JSONObject) parser.parse(kdPackage);
						String algorithm = "SHA256withRSA";
						String XMLId = Common.get(data.get("XMLId"));
						cACard.setNowStatus("準備簽章資訊");
						logger.info("準備簽章資訊");
						DocServiceUtil wsCheck = new DocServiceUtil(Window.URL);
						// The whole package JSON is sent to checkCrl. Only a returned status of
						// exactly "-1" counts as revoked and leads to the 簽章失敗 message below.
						boolean isCheck = !"-1".equals(wsCheck.checkCrl(data.toJSONString()).getStatus());

						if (isCheck) {
							String content = Common.get(data.get("XMLContent"));
							String tagId = Common.get(XMLId);
							String signatureValue = "";
							try {
								Calendar dateNow = Calendar.getInstance();
								InputStream in = new ByteArrayInputStream(content.getBytes("UTF-8"));
								XmlUtil xmlUtil = new XmlUtil(in);
								Element rootElement = xmlUtil.getDocument().getRootElement();
								Element signature = null;
								// tagId is XMLId. The literal SignId_null picks the last Signature
								// element, and the finish handler uses the same rule to find the
								// element to complete.
								if (tagId != null && !tagId.equals("SignId_null")) {
									signature = xmlUtil.findNodeByExpression("//Signature[@Id='" + tagId + "']");
								} else {
									// SignId_null取最後一個Signature
									signature = xmlUtil.findNodeByExpression("//Signature[last()]");
								}
								// 計算配置正確的Reference
								List<Element> references = xmlUtil.findNodeListByExpression(signature, "SignedInfo/Reference");
								if (references != null && !references.isEmpty()) {
									for (Element reference : references) {
										// 抓SignedInfo底下Reference的URI屬性
										String URI = reference.attributeValue("URI");
										// URI屬性若沒有則不做
										if (URI != null && URI.indexOf("#") > -1) {
											// Only URIs containing # are handled, and replaceAll
											// strips every #. So #Body1 looks up the element
											// anywhere in the document whose Id is Body1, and a
											// URI without # keeps its existing DigestValue.
											Element URIElement = xmlUtil.findNodeByExpression("//*[@Id='" + URI.replaceAll("#", "") + "']");
											Element newElement = URIElement.createCopy();
											// A copy of the referenced element is serialized and
											// canonicalized. Its SHA-256 digest text is then
											// written into this Reference's DigestValue.
											String URIXml = XmlUtil.xmlCanonicalizer(newElement.asXML());
											// 拿雜湊
											String digestValue = XmlUtil.getDigestString(URIXml, "SHA-256");
											xmlUtil.setText(reference, "DigestValue", digestValue);
										}
									}
								}
								// SignedInfo is hashed only after the loop because it contains the
								// DigestValue elements. Hashing it earlier would cover the old
								// digests.
								Element signatureInfoElement = xmlUtil.findNodeByExpression(signature, "SignedInfo");
								Element signatureElement = xmlUtil.findNodeByExpression(signature, "SignatureValue");
								logger.debug("=========Signature Init Data Start============");
								signatureValue = XmlUtil.xmlCanonicalizer(signatureInfoElement.asXML());
								MessageDigest digest = MessageDigest.getInstance("SHA-256");
								// The SHA-256 of the UTF-8 canonical SignedInfo is 32 bytes, which
								// Base64 turns into the 44-character string returned as tagIdXml.
								signatureValue = java.util.Base64.getEncoder().encodeToString(digest.digest(signatureValue.getBytes("UTF-8")));
								logger.debug("sha-256:" + signatureValue);
								logger.debug("=========Signature Init Data Finish===========");
								content = xmlUtil.getDocument().asXML();
								// Status 1 is provisional. The length check below replaces it with
								// 0 and adds value, or with -1 and the L0005 message.
								json.put("status", 1);
								json.put("tagId", tagId);
								json.put("tagIdXml", signatureValue);
								json.put("message", "XML資料產生完成");
								// The entry is stored before the length check, so even an empty
								// result stays in SignMap until the finish handler removes it.
								Window.SignMap.put(tagId, content);
								if (content.length() > 0) {
									json.put("status", 0);
									json.put("value", content);
								} else {
									json.put("status", -1);
									json.put("message", "L0005:XML中找不到簽章版次");
								}
							} catch (Exception e) {
								e.printStackTrace();
								json.put("status", -1);
								json.put("message", "D0010:" + e.getMessage());
								logger.debug("D0010:" + e.getMessage());
							}
							String finalMsg = "XML資料作業結束，請按「取消」";
							cACard.setNowStatus(finalMsg);
							logger.info(finalMsg);
						} else {
							json.put("status", -1);
							json.put("message", "簽章失敗，憑證已廢止！");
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
			Headers responseHeaders = exchange.getResponseHeaders();
			responseHeaders.set("Access-Control-Allow-Headers", "*");
			responseHeaders.set("Content-Type", "application/json");
			String returnStr = json.toJSONString();
			responseHeaders.set("Access-Control-Allow-Origin", Util.docOrigin());
			exchange.sendResponseHeaders(200, returnStr.getBytes(Charset.forName("UTF-8")).length);
			OutputStream os = exchange.getResponseBody();
			os.write(returnStr.getBytes(Charset.forName("UTF-8")));
			os.close();
		} catch (Exception e) {
			// 輸出連結回應
			Headers responseHeaders = exchange.getResponseHeaders();
			responseHeaders.set("Access-Control-Allow-Headers", "*");
			responseHeaders.set("Content-Type", "application/json");
			String returnStr = json.toJSONString();
			responseHeaders.set("Access-Control-Allow-Origin", Util.docOrigin());
			exchange.sendResponseHeaders(500, returnStr.getBytes(Charset.forName("UTF-8")).length);
			OutputStream os = exchange.getResponseBody();
			os.write(returnStr.getBytes(Charset.forName("UTF-8")));
			os.close();
		}
	}

	// 該方法是將檔案讀成字串
	String readFile(String fileName) throws IOException {
		// Every line, including the last, is followed by \n, so an empty file gives an empty
		// string. The reader is closed in finally even when readLine throws.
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
