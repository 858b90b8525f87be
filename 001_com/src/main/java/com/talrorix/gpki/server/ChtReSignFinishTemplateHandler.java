/*
 * Finishes a two-step XML signing flow by putting a certificate and signature value from the
 * client into the signature template that ChtReSignTemplateHandler parked in Window.SignMap. A
 * local POST carries kdPackage JSON with tagId, tagIdXml, certb64, pinNo, remeber and pinCode. The
 * handler fetches the pending XML by tagId, fills the matching Signature's X509Certificate and
 * SignatureValue, and returns the finished XML with the certificate's serial number. The
 * preparation handler must therefore have stored XML under the same tagId beforehand, and the
 * entry is removed once the XML step has run. When remeber is Y, the PIN is appended to the
 * InitialCode store that ChtGetPincodeTemplateHandler reads.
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

public class ChtReSignFinishTemplateHandler implements HttpHandler {

    private CACard cACard;
    private static Logger logger = Logger.getLogger(ChtReSignFinishTemplateHandler.class);

    public ChtReSignFinishTemplateHandler(CACard cACard) {
        this.cACard = cACard;
    }

    public void handle(HttpExchange t) throws IOException {

        JSONObject json = new JSONObject();

        logger.info("執行doChtReSignFinish");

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
                // The cACard status text moves through start, organising and finished stages; the
                // finished text is set only when certificate parsing got that far.
                cACard.setNowStatus("簽章初始化作業中");
                try {
                    // 初始化解析JSONObject
                    JSONParser parser = new JSONParser();
                    JSONObject data = (JSONObject) parser.parse(kdPackage);
                    cACard.setNowStatus("簽章資訊整理中");
                    // 取得ID
                    String tagId = Common.get(data.get("tagId"));
                    // 取得暫存的簽章XML
                    String siXml = Window.SignMap.get(tagId);
                    String tagIdXml = Common.get(data.get("tagIdXml"));
                    // 取得Base64憑證
                    String certb64 = Common.get(data.get("certb64"));
                    String cardNo = Common.get(data.get("pinNo"));
                    String remeber = Common.get(data.get("remeber"));
                    String pinCode = Common.get(data.get("pinCode"));

                    // 建立公開金鑰憑證物件
                    CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                    // The certificate is decoded and parsed before the XML step so its serial
                    // number is ready for the response; input that is not an X.509 certificate
                    // throws during parsing and is reported by the outer generic catch.
                    byte[] bencoded = DatatypeConverter.parseBase64Binary(certb64);
                    InputStream inCert = new ByteArrayInputStream(bencoded);
                    X509Certificate certificate = (X509Certificate) certFactory.generateCertificate(inCert);
                    inCert.close();
                    String signatureValue = "";
                    try {
                        Calendar cal = Calendar.getInstance();
                        InputStream in = new ByteArrayInputStream(siXml.getBytes("UTF-8"));
                        XmlUtil xmlUtil = new XmlUtil(in);
                        Element root = xmlUtil.getDocument().getRootElement();
                        // 最後插入的簽章
                        Element signature = null;
                        // Without a tag, the last Signature in the document is used; otherwise it
                        // is the Signature whose Id equals tagId, which is the Id the preparation
                        // handler stored under.
                        if (tagId == null || tagId.equals("SignId_null")) {
                            signature = xmlUtil.findNodeByExpression("//Signature[last()]");
                        }
                        else {
                            signature = xmlUtil.findNodeByExpression("//Signature[@Id='" + tagId + "']");
                        }
                        // 將憑證加到簽章裡
                        Element x509Element = xmlUtil.findNodeByExpression(signature, "KeyInfo/X509Data/X509Certificate");
                        // The certificate's Base64 text is written into
                        // KeyInfo/X509Data/X509Certificate exactly as received, so the template's
                        // signature must already contain that path.
                        x509Element.setText(certb64);
                        Element si = xmlUtil.findNodeByExpression(signature, "SignedInfo");
                        // SignatureValue then gets the request's tagIdXml text exactly as sent,
                        // and the whole document is serialised back for the response.
                        Element signatureElement = xmlUtil.findNodeByExpression(signature, "SignatureValue");
                        // 設定簽章
                        signatureElement.setText(tagIdXml);
                        siXml = xmlUtil.getDocument().asXML();
                        Window.SignMap.remove(tagId);
                        // 設定當前狀態
                        json.put("status", 1);
                        json.put("value", siXml);
                        // 取得序號
                        String serialNumber = certificate.getSerialNumber().toString(16).toUpperCase();

                        // 補零至32位
                        while (serialNumber.length() < 32) {
                            // The serial is uppercase hex padded on the left with zeros to 32
                            // characters: serial 255 gives FF with thirty zeros in front, and a
                            // serial of 32 or more digits is left as it is.
                            serialNumber = "0" + serialNumber;
                        }

                        json.put("serialNumber", serialNumber);

                        // Only the exact string Y stores the PIN, and only when nothing exists yet
                        // under today's date-plus-card key, so a card gets at most one append per
                        // day through this path.
                        if (remeber.equals("Y")) {
                            InitialCode pinCodeTemp = new InitialCode();
                            pinCodeTemp.Init();
                            // 讀取所有資料
                            Map<String, String> pinMap = pinCodeTemp.readAll();
                            // 今日
                            String key = Common.getCurrentDate("yyyyMMdd") + cardNo;
                            if (pinMap.get(key) == null) {
                                pinCodeTemp.appendData(cardNo, pinCode);
                            }

                        }
                    }
                    catch (Exception e) {
                        // Any failure in the XML step sets status -1 with the exception text; the
                        // pending entry is still removed just after.
                        e.printStackTrace();
                        json.put("status", -1);
                        json.put("message", "不明錯誤：" + e.toString());
                    }
                    // This second removal drops the pending XML even when the inner step failed
                    // before its own removal.
                    Window.SignMap.remove(tagId);
                    cACard.setNowStatus("簽章資訊整理結束");

                }
                catch (ParseException e) {
                    json.put("status", -1);
                    json.put("message", "D0001:JSON格式錯誤");
                    logger.debug("D0001:JSON格式錯誤");
                }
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
            // 在Response Headers中加入 Access-Control-Allow-Origin 響應標頭
            Headers responseHeaders = t.getResponseHeaders();
            responseHeaders.set("Access-Control-Allow-Headers", "*");
            responseHeaders.set("Content-Type", "application/json");
            String returnStr = json.toJSONString();
            responseHeaders.set("Access-Control-Allow-Origin", Util.docOrigin());
            // As in the other handlers, the length is counted in UTF-8 bytes so multi-byte
            // characters are not cut off.
            t.sendResponseHeaders(200, returnStr.getBytes(Charset.forName("UTF-8")).length);
            OutputStream os = t.getResponseBody();
            os.write(returnStr.getBytes(Charset.forName("UTF-8")));
            os.close();
        }
        catch (Exception e) {
        }

    }

    /**
     * Reads the file with the platform default charset and adds a newline after every line, so
     * line endings become \n and a non-empty file always ends with one, while an empty file yields
     * an empty string; the reader is closed in finally even if a read throws.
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
