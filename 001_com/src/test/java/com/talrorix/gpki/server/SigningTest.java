package com.talrorix.gpki.server;

import static com.talrorix.gpki.StandIns.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.talrorix.gpki.StandIns;
import com.talrorix.gpki.app.CACard;
import com.talrorix.gpki.app.Dialogs;
import com.talrorix.gpki.app.DocServiceUtil;
import com.talrorix.gpki.app.InitialCode;
import com.talrorix.gpki.app.SignThread;
import com.talrorix.gpki.app.Window;
import com.talrorix.gpki.app.XmlUtil;
import com.talrorix.util.StringEncrypter;

import stubs.DocServer;
import stubs.FtpStandIn;
import tw.com.norvato.Module;

/** The signing jobs, end to end, on the card and document-server stand-ins. */
class SigningTest {

    /**
     * One small page, used for every page of a document; its size is not checked.
     */
    static final String SVG = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"793\" height=\"900\"><text x=\"20\" y=\"40\">公文</text></svg>";

    /**
     * A static TempDir is shared by all tests, so each test uses its own doSno to keep its si and
     * files entries apart.
     */
    @TempDir
    static File data;
    static HttpServer docServer;
    static ServerSockets server;
    static CACard cacard;
    static int port;

    static JSONObject json(String text) throws Exception {
        return (JSONObject) new JSONParser().parse(text);
    }

    @BeforeAll
    static void start() throws Exception {
        // These folders are relative to the working directory and must exist before the server
        // converts pages.
        for (String dir : new String[] { "siTemp", "TempPages", "FinishPage" }) {
            new File(dir).mkdirs();
        }
        docServer = StandIns.docServer(data);
        assertTrue(Module.initialize());
        cacard = new CACard();
        Module module = Module.getInstance();
        // Takes the first token the module lists; with no tokens, the array index throws and setup
        // fails.
        cacard.setToken(module.getToken(module.getTokens()[0]));
        port = StandIns.freePort();
        server = StandIns.localServer(port, cacard);
        // SignThread runs for the whole class and ends when stop sets the card's stop flag.
        new SignThread(cacard).start();
    }

    @AfterAll
    static void stop() {
        // The flag is set before the servers stop, so the thread is told to end first.
        cacard.setStopFlag(true);
        server.ServerStop();
        docServer.stop(0);
    }

    @AfterEach
    void signingCardBack() throws Exception {
        StandIns.useCard("sign");
    }

    /** a document the document server knows, with its SI */
    @SuppressWarnings("unchecked")
    static JSONObject document(String doSno) {
        // These fields identify the document to the document server. Its answer to GetSiValue is
        // the unsigned SI for that doSno and version 1.
        JSONObject doc = new JSONObject();
        doc.put("orgNo", "379000000A");
        doc.put("doDeptno", "A1");
        doc.put("doSno", doSno);
        doc.put("version", "1");
        doc.put("jobNo", "J1");
        doc.put("gbDocflowId", "G1");
        return doc;
    }

    @SuppressWarnings("unchecked")
    static JSONArray pages(String doSno) {
        JSONArray pages = new JSONArray();
        // Four pages per document, named doSno_kind, all with the same SVG.
        for (String kind : new String[] { "before", "after", "opinion", "final" }) {
            JSONObject page = new JSONObject();
            page.put("fileName", doSno + "_" + kind);
            page.put("fileContent", SVG);
            pages.add(page);
        }
        return pages;
    }

    static String savedSi(String doSno) throws Exception {
        return Files.readString(new File(data, "si/" + doSno + "_1.xml").toPath());
    }

    /** the page's part of the page-signed flow: signs the SHA-256 of the canonical SignedInfo with the card's key */
    static String pageSigns(String tagIdXml) throws Exception {
        // NONEwithRSA signs its input as given, so this fixed prefix is joined in front of the
        // decoded hash by hand.
        byte[] header = { 0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20 };
        byte[] hash = Base64.getDecoder().decode(tagIdXml);
        byte[] digestInfo = new byte[header.length + hash.length];
        System.arraycopy(header, 0, digestInfo, 0, header.length);
        System.arraycopy(hash, 0, digestInfo, header.length, hash.length);
        // The PEM header and footer lines are stripped with the regex; the MIME decoder then skips
        // the line breaks in the body.
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(
                Files.readString(Path.of(StandIns.CARD.getPath(), "sign.p8")).replaceAll("-----[A-Z ]+-----", ""))));
        Signature signer = Signature.getInstance("NONEwithRSA");
        signer.initSign(key);
        signer.update(digestInfo);
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    static String certb64(String card) throws Exception {
        // Uses the JDK encoder with no line breaks, as the page would send it in certb64.
        return Base64.getEncoder().encodeToString(StandIns.card(card).getEncoded());
    }

    @Test
    void doSignatureUploadsThePagesAndSignThreadSignsTheSi() throws Exception {
        InitialCode pins = new InitialCode();
        pins.Init();
        // The /doSignature request carries no pinCode of its own, so a PIN is stored under 1001
        // before it is sent.
        pins.appendData("1001", "123456");
        JSONObject doc = document("1140000701");
        doc.put("pageFiles", pages("1140000701"));
        JSONObject answer = json(post(port, "/doSignature", doc.toJSONString()));
        assertEquals("1140000701簽章完成", answer.get("message"));
        // Passing needs both the SignThread and the upload to have finished when the reply
        // arrives, since the saved SI is read straight away.
        assertNull(DocServer.verify(savedSi("1140000701")));
        // The four posted pages leave three entries in the document's upload folder.
        assertEquals(3, new File(data, "files/1140000701_1").list().length);

        doc = document("1140000708");
        JSONArray bad = pages("1140000708");
        ((JSONObject) bad.get(0)).put("fileContent", "<svg");
        doc.put("pageFiles", bad);
        answer = json(post(port, "/doSignature", doc.toJSONString()));
        assertTrue(String.valueOf(answer.get("message")).startsWith("頁面檔轉pdf失敗"), answer.toJSONString());
        assertTrue(!new File(data, "files/1140000708_1").exists());
    }

    @Test
    void doXmlSignTemplateSignsForAnAgencyCardThatIsNotRevoked() throws Exception {
        String xml = new DocServiceUtil(Window.URL).GetSiValue(document("1140000702").toJSONString()).getValue();
        // JSONObject.escape only escapes the XML, so transform adds the quotes that make it a JSON
        // string value.
        String request = "{\"pinCode\":\"123456\",\"XMLId\":\"SignId_1\",\"XMLContent\":" + JSONObject.escape(xml).transform(s -> "\"" + s + "\"") + "}";
        JSONObject answer = json(post(port, "/doXMLSignTemplate", request));
        assertEquals(0L, answer.get("status"));
        assertNull(DocServer.verify(String.valueOf(answer.get("value"))));

        // The same request with a wrong PIN gives L0002. The person card gives L0006, and the
        // revoked card gives the revoked-certificate signing failure.
        assertTrue(String.valueOf(json(post(port, "/doXMLSignTemplate", request.replace("123456", "000000"))).get("message")).startsWith("L0002"));
        StandIns.useCard("person");
        assertTrue(String.valueOf(json(post(port, "/doXMLSignTemplate", request)).get("message")).startsWith("L0006"));
        StandIns.useCard("revoked");
        // The dialog answer OK is set before the request, so the revoked-card path does not wait
        // for a user.
        Dialogs.answer("OK");
        assertEquals("簽章失敗，憑證已廢止！", json(post(port, "/doXMLSignTemplate", request)).get("message"));
    }

    @Test
    void doReSignAddsTheSupplementarySignatureWithTheHeldPin() throws Exception {
        // Renaming the Signature Id to its supplementary form turns the document's SI into a
        // re-sign input.
        String xml = new DocServiceUtil(Window.URL).GetSiValue(document("1140000703").toJSONString()).getValue()
                .replace("SignId_1", "SignId_1_補簽");
        // /doReSign is sent no PIN, so a successful /doLogin beforehand is what supplies the PIN
        // it signs with.
        assertEquals(0L, json(post(port, "/doLogin", "{\"pinCode\":\"123456\"}")).get("status"));
        JSONObject request = new JSONObject();
        request.put("HEX", xml);
        request.put("version", "1");
        JSONObject answer = json(post(port, "/doReSign", request.toJSONString()));
        assertEquals("補簽完成", answer.get("message"));
        assertNull(DocServer.verify(String.valueOf(answer.get("value"))));
    }

    @Test
    void pageSignedFlowUploadsByFtpAndSavesTheSignedSi() throws Exception {
        int ftpPort = StandIns.freePort();
        org.apache.ftpserver.FtpServer ftp = FtpStandIn.start(ftpPort, "ftpuser", "ftppd", new File(data, "ftp"));
        try {
            // The target folder must exist in the FTP root before the upload.
            new File(data, "ftp/docs").mkdirs();
            JSONObject doc = document("1140000704");
            doc.put("pageFiles", pages("1140000704"));
            JSONObject path = new JSONObject();
            // The FTP host, port, user, password and folder are sent DES-encrypted under the key
            // 大型資訊 of the path object.
            path.put("大型資訊", new StringEncrypter("DES", "REPLACE_WITH_DES_KEY").encrypt("{\"serverIp\":\"127.0.0.1\",\"ftpPort\":\"" + ftpPort
                    + "\",\"userName\":\"ftpuser\",\"psswd\":\"ftppd\",\"path\":\"/docs\"}"));
            doc.put("path", path);
            assertEquals("1140000704簽章清單準備完成", json(post(port, "/doChtSignature", doc.toJSONString())).get("message"));
            // As with /doSignature, three entries arrive for the four pages.
            assertEquals(3, new File(data, "ftp/docs").list().length);

            // An empty body is enough here: the reply gives the pending tagId and, in tagIdXml,
            // the Base64 hash for the page to sign.
            JSONObject sign = json(post(port, "/doChtSign", "{}"));
            assertEquals("SignId_1", sign.get("tagId"));
            JSONObject finish = new JSONObject();
            finish.put("tagId", sign.get("tagId"));
            finish.put("tagIdXml", pageSigns(String.valueOf(sign.get("tagIdXml"))));
            finish.put("certb64", certb64("sign"));
            finish.put("pinNo", "page1001");
            finish.put("remeber", "Y");
            finish.put("pinCode", "123456");
            JSONObject done = json(post(port, "/doChtSignFinish", finish.toJSONString()));
            // This finish reports success as status 1, not the 0 used by the other handlers.
            assertEquals(1L, done.get("status"));
            assertNull(DocServer.verify(savedSi("1140000704")));
            assertEquals("123456", json(post(port, "/doChtGetPinCode", "{\"pinNo\":\"page1001\"}")).get("pinCode"));
        } finally {
            ftp.stop();
        }
    }

    @Test
    void pageSignedReSignAndXmlSignFillTheSignature() throws Exception {
        String xml = new DocServiceUtil(Window.URL).GetSiValue(document("1140000705").toJSONString()).getValue();
        JSONObject request = new JSONObject();
        request.put("HEX", xml.replace("SignId_1", "SignId_1_補簽"));
        request.put("version", "1");
        // /doChtReSign returns tagId and tagIdXml for the renamed signature. The finish sends back
        // the page's signature with the signing card's certificate.
        JSONObject prepared = json(post(port, "/doChtReSign", request.toJSONString()));
        JSONObject finish = new JSONObject();
        finish.put("tagId", prepared.get("tagId"));
        finish.put("tagIdXml", pageSigns(String.valueOf(prepared.get("tagIdXml"))));
        finish.put("certb64", certb64("sign"));
        JSONObject done = json(post(port, "/doChtReSignFinish", finish.toJSONString()));
        assertNull(DocServer.verify(String.valueOf(done.get("value"))));

        request = new JSONObject();
        request.put("XMLId", "SignId_1");
        request.put("XMLContent", xml);
        // The same prepare-and-finish round for a plain XML sign; the tagId is set to SignId_1 by
        // hand.
        prepared = json(post(port, "/doChtXMLSign", request.toJSONString()));
        finish.put("tagId", "SignId_1");
        finish.put("tagIdXml", pageSigns(String.valueOf(prepared.get("tagIdXml"))));
        assertNull(DocServer.verify(String.valueOf(json(post(port, "/doChtXMLSignFinish", finish.toJSONString())).get("value"))));

        // A fresh prepare is sent. The finish reuses the tagIdXml signed earlier and changes only
        // the certificate, to the person card, which is refused as not an agency card.
        post(port, "/doChtXMLSign", request.toJSONString());
        finish.put("certb64", certb64("person"));
        assertEquals("卡片非機關卡", json(post(port, "/doChtXMLSignFinish", finish.toJSONString())).get("message"));
    }

    @Test
    void doCheckDcReportsTheSignedSiAndATamperedOne() throws Exception {
        String xml = new DocServiceUtil(Window.URL).GetSiValue(document("1140000706").toJSONString()).getValue();
        // Signs straight through the card, not the server, to make a valid SI for the checker.
        assertTrue(cacard.login("123456"));
        String signed = cacard.doSginXML(cacard.getToken(), "SHA256withRSA", xml, "SignId_1");
        File dir = new File(data, "check");
        dir.mkdirs();
        Files.writeString(new File(dir, "good.si").toPath(), signed);
        // bad.si changes the document number after signing; forged.si keeps the content but
        // re-signs it with a self-made key and certificate.
        Files.writeString(new File(dir, "bad.si").toPath(), signed.replace("1140000706", "1140000799"));
        Files.writeString(new File(dir, "forged.si").toPath(), selfSigned(signed));
        // Sets the answer for the Open dialog ahead of time, so /doCheckDC reads this folder
        // without a user.
        Dialogs.answer("Open", dir.getAbsolutePath());
        // The report is one message with lines split on <BR>. A good file's result is on its own
        // line; a failed file's line is followed by the failing Signature Id line.
        String[] report = String.valueOf(json(post(port, "/doCheckDC", "")).get("message")).split("<BR>");
        String good = "", bad = "", forged = "";
        // i + 1 < length keeps report[i + 1] in range, so the last line is never read as a file
        // name. For bad and forged, the line after the match is taken.
        for (int i = 0; i + 1 < report.length; i++) {
            good = report[i].contains("good.si") ? report[i] : good;
            bad = report[i].endsWith("bad.si") ? report[i + 1] : bad;
            forged = report[i].endsWith("forged.si") ? report[i + 1] : forged;
        }
        assertTrue(good.endsWith("good.si =>正確"), good);
        assertEquals("Signature Id:SignId_1 驗簽失敗", bad);
        assertEquals("Signature Id:SignId_1 驗簽失敗", forged);
    }

    /** the signed XML signed again by a self-made key, its certificate in KeyInfo */
    static String selfSigned(String signed) throws Exception {
        // Takes the SignedInfo of SignId_1 as the signer saw it, so the new signature covers the
        // same references and digests.
        String signedInfo = new XmlUtil(new java.io.ByteArrayInputStream(signed.getBytes(StandardCharsets.UTF_8)))
                .findNodeByExpression("//Signature[@Id='SignId_1']/SignedInfo").asXML();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(
                Files.readString(Path.of(StandIns.CARD.getPath(), "self.p8")).replaceAll("-----[A-Z ]+-----", "")))));
        // Signs the canonical form, as the checker canonicalizes SignedInfo before verifying.
        signer.update(XmlUtil.xmlCanonicalizer(signedInfo).getBytes(StandardCharsets.UTF_8));
        // Only the first X509Certificate and SignatureValue texts are replaced. The rest of the
        // signed XML is kept byte for byte.
        return signed.replaceFirst("<X509Certificate>[^<]*", "<X509Certificate>" + certb64("self"))
                .replaceFirst("<SignatureValue>[^<]*", "<SignatureValue>" + Base64.getEncoder().encodeToString(signer.sign()));
    }
}
