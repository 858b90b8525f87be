/*
 * Prepares an XML document for re-signing. It recomputes the SHA-256 digest of each element that a
 * chosen Signature references, then hashes the canonical SignedInfo and returns that hash to be
 * signed elsewhere. A local POST carries kdPackage JSON: its HEX field holds the XML text, and its
 * version field builds the tag. The updated document is parked in Window.SignMap under that tag,
 * and ChtReSignFinishTemplateHandler completes it later, so the returned tagId must be sent back
 * to that handler. Results and errors are returned in a JSON body with HTTP 200.
 */
package com.talrorix.gpki.server;

import com.talrorix.gpki.app.CACard;
import com.talrorix.gpki.app.Common;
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

public class ChtReSignTemplateHandler implements HttpHandler {

    private CACard cACard;
    private static Logger logger = Logger.getLogger(ChtReSignTemplateHandler.class);

    public ChtReSignTemplateHandler(CACard cACard) {
        this.cACard = cACard;
    }

    public void handle(HttpExchange t) throws IOException {

        JSONObject json = new JSONObject();

        logger.info("執行補簽doChtSignature");

        // 非本地端執行錯誤
        if (!Util.checkLocalOnly(t)) {
            json.put("status", "-1");
            json.put("message", "非本地執行錯誤");
            logger.error("非本地執行錯誤");
        }

        if (json.size() == 0) {
            // POST方式 查詢參數
            if ("post".equalsIgnoreCase(t.getRequestMethod())) {
                // 解析POST MAP參數
                Map<String, Object> parameters = (Map<String, Object>) t.getAttribute("parameters");
                String query = Util.getPostData(t);
                parameters = Util.parseQuery(query, parameters);
                String kdPackage = Common.get(parameters.get("kdPackage"));
                cACard.setNowStatus("簽章初始化作業中");
                logger.info("補簽初始化作業中");
                try {
                    // 初始化解析JSONObject
                    JSONParser parser = new JSONParser();
                    JSONObject data = (JSONObject) parser.parse(kdPackage);
                    // 演算法類型
                    String algorithm = "SHA256withRSA";
                    cACard.setNowStatus("補簽資料作業中");
                    logger.info("補簽初始畫作業中");
                    // 待補簽的XML內容
                    String content = Common.get(data.get("HEX"));
                    // The tag joins fixed text, the version and a suffix: version 3 gives
                    // SignId_3_補簽, and a missing version gives SignId_null_補簽. The same tag picks
                    // the Signature by Id and keys the stored XML.
                    String tagId = Common.get("SignId_" + data.get("version")) + "_補簽";
                    String signatureValue = "";
                    try {
                        Calendar cal = Calendar.getInstance();
                        InputStream in = new ByteArrayInputStream(content.getBytes("UTF-8"));
                        XmlUtil xmlUtil = new XmlUtil(in);
                        Element root = xmlUtil.getDocument().getRootElement();
                        // 最後插入的簽章
                        Element signature = null;
                        // The last-Signature branch applies only when the tag is exactly
                        // SignId_null; otherwise the Signature with a matching Id attribute is
                        // used.
                        if (tagId == null || tagId.equals("SignId_null")) {
                            signature = xmlUtil.findNodeByExpression("//Signature[last()]");
                        }
                        else {
                            signature = xmlUtil.findNodeByExpression("//Signature[@Id='" + tagId + "']");
                        }
                        // 取得SignedInfo/Reference
                        List<Element> references = xmlUtil.findNodeListByExpression(signature, "SignedInfo/Reference");
                        // References are handled in document order; only those whose URI contains
                        // # are rehashed, and any other Reference keeps its existing DigestValue.
                        if (references != null && !references.isEmpty()) {
                            // 重新計算每個被參照元素的摘要值
                            for (Element reference : references) {
                                String URI = reference.attributeValue("URI");
                                if (URI.indexOf("#") > -1) {
                                    // Every # is stripped, so URI #obj1 looks up the element with
                                    // Id obj1 anywhere in the document; a copy of it is
                                    // canonicalised and hashed, and the result overwrites that
                                    // Reference's DigestValue.
                                    Element URIElement = xmlUtil.findNodeByExpression("//*[@Id='" + URI.replaceAll("#", "") + "']");
                                    // 複製ELEMENT
                                    Element newElement = URIElement.createCopy();
                                    // 規格化XML的字串
                                    String URIXml = XmlUtil.xmlCanonicalizer(newElement.asXML());
                                    // 取得SHA-256摘要
                                    String digestValue = XmlUtil.getDigestString(URIXml, "SHA-256");
                                    // 塞值
                                    xmlUtil.setText(reference, "DigestValue", digestValue);
                                }
                            }
                        }
                        // 找到SignedInfo
                        Element si = xmlUtil.findNodeByExpression(signature, "SignedInfo");
                        // 簽章元素
                        Element signatureElement = xmlUtil.findNodeByExpression(signature, "SignatureValue");
                        // 取得SignedInfo中規格化XML的字串
                        signatureValue = XmlUtil.xmlCanonicalizer(si.asXML());

                        // 取得更新後的XML
                        content = xmlUtil.getDocument().asXML();

                        // SHA256
                        MessageDigest digest = MessageDigest.getInstance("SHA-256");
                        // SignedInfo is canonicalised only after every DigestValue has been
                        // rewritten, so its hash covers the new digests, and the document saved in
                        // content carries them too. The 32-byte SHA-256 result becomes a
                        // 44-character Base64 string.
                        signatureValue = Base64.getEncoder().encodeToString(digest.digest(signatureValue.getBytes("UTF-8")));

                        // 正確之回傳值
                        json.put("status", 1);
                        json.put("tagId", tagId);
                        json.put("tagIdXml", signatureValue);
                        json.put("message", "補簽資料產生完成");
                        // The updated document is stored under the tag for the finish step, which
                        // fills in the certificate and signature value.
                        Window.SignMap.put(tagId, content);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        json.put("status", -1);
                        // Failures in the XML step, such as malformed content, are reported as
                        // D0003 with the exception message and status -1.
                        json.put("message", "D0003" + ":" + e.getMessage());
                        logger.debug("D0003" + ":" + e.getMessage());
                    }
                    // The closing status text is set whether or not the XML step succeeded.
                    String finalMsg = "補簽資料作業結束，請按「取消」";
                    cACard.setNowStatus(finalMsg);
                    logger.info(finalMsg);
                }
                // JSON格式錯誤
                catch (ParseException e) {
                    // Only kdPackage text that is not valid JSON reaches this catch; a non-object
                    // value fails the cast and is caught by the generic handler.
                    json.put("status", -1);
                    json.put("message", "D0001:JSON格式錯誤");
                    logger.debug("D0001:JSON格式錯誤");
                }
                // 不明錯誤
                catch (Exception e) {
                    json.put("status", -1);
                    json.put("message", "不明錯誤" + e.toString());
                    logger.debug("不明錯誤" + e.toString());
                }
            }
            // GET方式
            else if ("get".equalsIgnoreCase(t.getRequestMethod())) {
                json.put("status", -1);
                json.put("message", "GET不明錯誤");
                logger.debug("GET不明錯誤");
            }
            else {
                json.put("status", -1);
                json.put("message", "不明錯誤");
                logger.debug("不明錯誤");
            }
        }

        try {
            Headers responseHeaders = t.getResponseHeaders();
            responseHeaders.set("Access-Control-Allow-Headers", "*");
            responseHeaders.set("Content-Type", "application/json");
            String returnStr = json.toJSONString();
            responseHeaders.set("Access-Control-Allow-Origin", Util.docOrigin());
            // The length is the UTF-8 byte count, because the Chinese message texts take more than
            // one byte per character.
            t.sendResponseHeaders(200, returnStr.getBytes(Charset.forName("UTF-8")).length);
            OutputStream os = t.getResponseBody();
            os.write(returnStr.getBytes(Charset.forName("UTF-8")));
            os.close();
        }
        catch (Exception e) {
        }

    }

    /**
     * Joins all lines of the file using the platform default charset, with a \n after each one,
     * including the last; the reader is closed in finally whether or not reading succeeds.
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
        }
        finally {
            br.close();
        }
    }

}
