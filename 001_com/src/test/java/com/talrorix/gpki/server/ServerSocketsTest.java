package com.talrorix.gpki.server;

import static com.talrorix.gpki.StandIns.get;
import static com.talrorix.gpki.StandIns.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.security.KeyStore;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.talrorix.gpki.StandIns;
import com.talrorix.gpki.app.CACard;
import com.talrorix.gpki.app.InitialCode;
import com.talrorix.gpki.app.Window;

import stubs.VaServer;
import tw.com.norvato.Module;

/** The local HTTP server of the component, with a CACard on the card stand-in. */
class ServerSocketsTest {

    static int port;
    static ServerSockets server;
    static CACard cacard;
    static HttpServer va;

    /**
     * json-simple parses whole numbers as Long, which is why the status checks compare with 0L
     * rather than 0.
     */
    static JSONObject json(String text) throws Exception {
        return (JSONObject) new JSONParser().parse(text);
    }

    static String base64(String card) throws Exception {
        return com.talrorix.gpki.app.Base64.encode(StandIns.card(card).getEncoded());
    }

    @BeforeAll
    static void start() throws Exception {
        // Every later step needs the card module, so setup fails at once if initialize returns
        // false.
        assertTrue(Module.initialize());
        cacard = new CACard();
        port = StandIns.freePort();
        server = StandIns.localServer(port, cacard);
        int vaPort = StandIns.freePort();
        va = VaServer.start(vaPort, Window.VA_USER, Window.VA_PWD, new File(StandIns.CARD, "ca.pem"), new File(StandIns.CARD, "moica.crl"));
        Window.VA_ENDPOINT = "http://127.0.0.1:" + vaPort + "/VAWebService/services/VAWebService";
    }

    @AfterAll
    static void stop() {
        server.ServerStop();
        va.stop(0);
    }

    @Test
    void pagesFindTheComponentByItsImagesAndVersion() throws Exception {
        // Checks only the file signature: the first four bytes of a GIF, and bytes 1 to 3 of a
        // PNG, since byte 0 of a PNG is not ASCII.
        assertEquals("GIF8", new String(get(port, "/doCheck"), 0, 4));
        assertEquals("PNG", new String(get(port, "/doGetImg"), 1, 3));
        assertEquals(Window.version, json(new String(get(port, "/getVersion"), "UTF-8")).get("version"));
        assertTrue(new String(get(port, "/jquery"), "UTF-8").contains("jQuery v3.7.1"));
    }

    @Test
    void loginAndRegistrationCheckThePin() throws Exception {
        // A good PIN gives status 0, and a wrong one gives a message starting with code L0002.
        assertEquals(0L, json(post(port, "/doLogin", "{\"pinCode\":\"123456\"}")).get("status"));
        assertTrue(String.valueOf(json(post(port, "/doLogin", "{\"pinCode\":\"000000\"}")).get("message")).startsWith("L0002"));

        JSONObject reg = json(post(port, "/doReg", "{\"pinCode\":\"123456\"}"));
        assertEquals(0L, reg.get("status"));
        assertEquals("Test Person", reg.get("name"));
        // The cert field is compared through String.valueOf, so the check passes whether it
        // arrives as a number or a string.
        assertEquals("1001", String.valueOf(reg.get("cert")));
        // Whitespace is removed from cardno before comparing, so line breaks in the server's
        // Base64 don't matter.
        assertEquals(base64("sign"), String.valueOf(reg.get("cardno")).replaceAll("\\s", ""));
        assertTrue(String.valueOf(json(post(port, "/doReg", "{\"pinCode\":\"000000\"}")).get("message")).startsWith("L0002"));
        // A body that is not valid JSON gives the D0001 JSON-format error, not a PIN error.
        assertTrue(String.valueOf(json(post(port, "/doReg", "{pinCode:")).get("message")).startsWith("D0001:JSON格式錯誤"));
    }

    @Test
    void temporaryCertificateIsKeptForSoftSigning() throws Exception {
        KeyStore pfx = KeyStore.getInstance("PKCS12");
        // An empty PKCS12 store saved with a password is enough, since the test checks only that
        // the upload is stored and reported.
        pfx.load(null, null);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        pfx.store(bytes, "1234".toCharArray());
        JSONObject data = new JSONObject();
        data.put("fileName", "臨時卡.pfx");
        data.put("fileContent", java.util.Base64.getEncoder().encodeToString(bytes.toByteArray()));
        assertEquals(0L, json(post(port, "/doPostMsg", data.toJSONString())).get("status"));
        // The file is looked up relative to the working directory, under Certificate.
        assertTrue(new File("Certificate/臨時卡.pfx").isFile());
        // The stored name comes back in the message that /getStatus reports afterwards.
        assertEquals("暫時憑證已儲存:臨時卡.pfx", json(new String(get(port, "/getStatus"), "UTF-8")).get("message"));
    }

    @Test
    void vaServiceChecksTheCertificate() throws Exception {
        assertEquals(0L, json(new String(get(port, "/doCheckVAStatus"), "UTF-8")).get("status"));
        assertEquals(0L, json(post(port, "/doVAValidation", "{\"certb64\":\"" + base64("sign") + "\"}")).get("status"));
        JSONObject revoked = json(post(port, "/doVAValidation", "{\"certb64\":\"" + base64("revoked") + "\"}"));
        assertEquals("憑證已廢止", revoked.get("message"));
    }

    @Test
    void rememberedPinIsGivenForTodayOnlyAndToTheDocumentPagesOnly() throws Exception {
        InitialCode store = new InitialCode();
        store.Init();
        // Stores PIN 123456 under pinNo 1001. Only a known pinNo returns it; 9999 gets an empty
        // pinCode.
        store.appendData("1001", "123456");
        assertEquals("123456", json(post(port, "/doChtGetPinCode", "{\"pinNo\":\"1001\"}")).get("pinCode"));
        assertEquals("", json(post(port, "/doChtGetPinCode", "{\"pinNo\":\"9999\"}")).get("pinCode"));
        // A page at the document origin from Util.docOrigin gets the PIN. Any other Origin header
        // gets the not-local error message.
        assertEquals("123456", json(pageCalls(Util.docOrigin())).get("pinCode"));
        assertEquals("非本地執行錯誤", json(pageCalls("http://page.example")).get("message"));
    }

    /** /doChtGetPinCode as a page of ORIGIN calls it from the browser */
    static String pageCalls(String origin) throws Exception {
        // Sends the request form-encoded in a kdPackage field with an Origin header, as a browser
        // page would. readAllBytes blocks until curl closes its output.
        Process curl = new ProcessBuilder("curl", "-s", "-H", "Origin: " + origin, "--data-urlencode", "kdPackage={\"pinNo\":\"1001\"}",
                "http://127.0.0.1:" + port + "/doChtGetPinCode").start();
        return new String(curl.getInputStream().readAllBytes(), "UTF-8");
    }

    @Test
    void callerOnAnotherHostIsRefused() throws Exception {
        Process curl = new ProcessBuilder("ip", "netns", "exec", "kdtest", "curl", "-s", "--data-urlencode", "kdPackage={\"pinNo\":\"1001\"}",
                "http://10.231.0.1:" + port + "/doChtGetPinCode").start();
        String answer = new String(curl.getInputStream().readAllBytes(), "UTF-8");
        // An exit code of 0 shows curl reached the server, so the refusal comes from the server
        // and not from a failed connection.
        assertEquals(0, curl.waitFor());
        assertEquals("非本地執行錯誤", json(answer).get("message"));
    }
}
