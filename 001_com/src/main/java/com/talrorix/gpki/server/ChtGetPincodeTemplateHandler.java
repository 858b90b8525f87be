/*
 * Answers a local POST request with the PIN code remembered today for a card. Requests that
 * Util.checkLocalOnly rejects get an error at once. Otherwise the kdPackage form field is parsed
 * as JSON, and a key made of the current yyyyMMdd date plus pinNo is looked up in the map that
 * InitialCode returns from readAll. Every outcome is sent as a JSON body with HTTP 200, so callers
 * must read its status field: 0 on success, -1 on failure.
 */
package com.talrorix.gpki.server;

import com.talrorix.gpki.app.CACard;
import com.talrorix.gpki.app.Common;
import com.talrorix.gpki.app.InitialCode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ChtGetPincodeTemplateHandler implements HttpHandler {

    private CACard cACard;
    private static Logger logger = Logger.getLogger(ChtGetPincodeTemplateHandler.class);

    public ChtGetPincodeTemplateHandler(CACard cACard) {
        this.cACard = cACard;
    }

    public void handle(HttpExchange t) throws IOException {

        JSONObject json = new JSONObject();

        logger.info("執行doChtGetPinCode");

        // 非本地端執行錯誤
        if (!Util.checkLocalOnly(t)) {
            json.put("status", "-1");
            json.put("message", "非本地執行錯誤");
            logger.error("非本地執行錯誤");
        }

        // Only the local check adds entries before this point, so an empty object means the
        // request passed it; otherwise the stored error is sent unchanged.
        if (json.size() == 0) {
            // POST方式 查詢參數
            if ("post".equalsIgnoreCase(t.getRequestMethod())) {
                // 解析POST MAP參數
                Map<String, Object> parameters = (Map<String, Object>) t.getAttribute("parameters");
                String query = Util.getPostData(t);
                parameters = Util.parseQuery(query, parameters);
                String kdPackage = Common.get(parameters.get("kdPackage"));

                try {
                    // 初始化解析JSONObject
                    JSONParser parser = new JSONParser();
                    JSONObject data = (JSONObject) parser.parse(kdPackage);

                    // 取得卡號
                    String cardNo = Common.get(data.get("pinNo"));
                    // 資料初始化
                    InitialCode pinCodeTemp = new InitialCode();
                    // Init is called before readAll, the same order the finish handler uses before
                    // it appends a PIN.
                    pinCodeTemp.Init();
                    // 讀取所有資料
                    Map<String, String> pinMap = pinCodeTemp.readAll();
                    // 今日
                    String key = Common.getCurrentDate("yyyyMMdd") + cardNo;
                    // The key is today's eight-digit date followed by the card number, so card
                    // ABC123 matches only an entry stored on the same day; an older entry counts
                    // as absent and pinCode is sent as an empty string.
                    if (pinMap.get(key) == null) {
                        json.put("pinCode", "");
                        logger.info("卡號對應記憶Pincode不存在");
                    }
                    else {
                        json.put("pinCode", Common.get(pinMap.get(key)));
                        logger.info("取得卡號對應記憶Pincode");
                    }
                    json.put("status", 0);
                }
                // JSON格式錯誤
                catch (ParseException e) {
                    // Text that is not valid JSON lands here, while valid JSON that is not an
                    // object fails the cast and falls to the generic catch below.
                    json.put("status", -1);
                    json.put("message", "D0001:JSON格式錯誤");
                    logger.error("取得卡號記憶Pincode時發生例外錯誤 D0001:JSON格式錯誤");
                }
                // 不明錯誤
                catch (Exception e) {
                    json.put("status", -1);
                    json.put("message", "不明錯誤" + e.toString());
                    logger.error("取得卡號記憶Pincode時發生不明錯誤" + e.toString());
                }
            }
            // GET方式
            else if ("get".equalsIgnoreCase(t.getRequestMethod())) {
                json.put("status", -1);
                json.put("message", "GET不明錯誤");
                logger.error("GET不明錯誤");
            }
            else {
                json.put("status", -1);
                json.put("message", "不明錯誤");
                logger.error("不明錯誤");
            }
        }

        try {
            Headers responseHeaders = t.getResponseHeaders();
            responseHeaders.set("Access-Control-Allow-Headers", "*");
            responseHeaders.set("Content-Type", "application/json");
            String returnStr = json.toJSONString();
            responseHeaders.set("Access-Control-Allow-Origin", Util.docOrigin());
            // The declared length is the UTF-8 byte count, not the character count: a
            // three-character Chinese message takes nine bytes, so a character count would cut the
            // body short.
            t.sendResponseHeaders(200, returnStr.getBytes(Charset.forName("UTF-8")).length);
            OutputStream os = t.getResponseBody();
            os.write(returnStr.getBytes(Charset.forName("UTF-8")));
            os.close();
        }
        catch (Exception e) {
        }

    }

}
