/*
 * Runs the program's clients of outside services against local servers. DocServiceUtil calls the
 * document server's SOAP service, which StandIns.docServer starts once for the class and points
 * Window.URL at. The tests cover push settings, card registration, the CRL check, the signing
 * round trip of an si document, SVG-to-PDF conversion, FTP and the push-message notice. The card
 * signing goes through tw.com.norvato.Module and Token with the card's PIN.
 */
package com.talrorix.gpki.app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.jms.Connection;
import javax.jms.Session;
import javax.swing.JLabel;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.ftpserver.FtpServer;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lowagie.text.pdf.PdfReader;
import com.sun.net.httpserver.HttpServer;
import com.talrorix.gpki.StandIns;
import com.talrorix.jms.QueueClient;
import com.talrorix.kdSignApp.service.ReturnObj;
import com.talrorix.svg2pdf.SvgTool;
import com.talrorix.util.StringEncrypter;

import stubs.Broker;
import stubs.DocServer;
import stubs.FtpStandIn;

/** The clients of the outside servers against their stand-ins. */
class ServiceClientsTest {

    @TempDir
    static File data;
    static HttpServer docServer;
    static DocServiceUtil ws;

    /**
     * The document server is started first, because docServer sets Window.URL and DocServiceUtil
     * is built from it.
     */
    @BeforeAll
    static void start() throws Exception {
        docServer = StandIns.docServer(data);
        ws = new DocServiceUtil(Window.URL);
    }

    @AfterAll
    static void stop() {
        docServer.stop(0);
    }

    @Test
    void getInfoGivesThePushSettingsEncrypted() throws Exception {
        ReturnObj info = ws.getInfo();
        // The value is decrypted with the same DES key that docServer placed in the server's
        // settings. MQSERVER and MQIP carry the broker host and MQ_PORT from those settings.
        JSONObject settings = (JSONObject) new JSONParser().parse(new StringEncrypter("DES", "DES_KEY_PLACEHOLDER").decrypt(info.getValue()));
        assertEquals("127.0.0.1", settings.get("MQSERVER"));
        assertEquals(String.valueOf(StandIns.MQ_PORT), settings.get("MQIP"));
        assertEquals("kdapp", settings.get("MQUSERID"));
    }

    @SuppressWarnings("unchecked")
    @Test
    void regValueRecordsTheCardOfAKnownAccountOnly() throws Exception {
        X509Certificate cert = StandIns.card("sign");
        JSONObject json = new JSONObject();
        // The serial goes as upper-case hex, the whole certificate as Base64 and the password as
        // its SHA-1 digest. The account user01 with pass01 comes from the server settings.
        json.put("cert", cert.getSerialNumber().toString(16).toUpperCase());
        json.put("cardno", Base64.encode(cert.getEncoded()));
        json.put("empNo", "user01");
        json.put("userPwd", Common.getDigestString("pass01", "SHA-1"));
        // Status "1" only for a known account with its right password. A wrong password or an
        // unknown empNo both give "-1".
        assertEquals("1", ws.RegValue(json.toJSONString()).getStatus());
        json.put("userPwd", Common.getDigestString("wrong", "SHA-1"));
        assertEquals("-1", ws.RegValue(json.toJSONString()).getStatus());
        json.put("empNo", "nobody");
        assertEquals("-1", ws.RegValue(json.toJSONString()).getStatus());
    }

    @Test
    void checkCrlFlagsTheRevokedCertificate() throws Exception {
        // checkSn is "CRL" followed by the decimal serial. The revoked card's serial is listed in
        // moica.crl and gives "-1"; the signing card gives "1".
        assertEquals("-1", ws.checkCrl("{\"checkSn\":\"CRL" + StandIns.card("revoked").getSerialNumber() + "\"}").getStatus());
        assertEquals("1", ws.checkCrl("{\"checkSn\":\"CRL" + StandIns.card("sign").getSerialNumber() + "\"}").getStatus());
    }

    @Test
    void signedSiRoundTripsAndATamperedOneIsRefused() throws Exception {
        // The same document JSON keys the upload, the read and the save of the si value.
        String doc = "{\"doSno\":\"1140000123\",\"doDeptno\":\"A1\",\"orgNo\":\"379000000A\",\"version\":\"1\",\"jobNo\":\"J1\",\"gbDocflowId\":\"G1\"}";
        File page = new File(data, "page1.pdf");
        Files.writeString(page.toPath(), "pdf page");
        ws.uploadFile(doc, page);
        ReturnObj si = ws.GetSiValue(doc);
        // Status "0" with the unsigned si listing the uploaded page's file name.
        assertEquals("0", si.getStatus());
        assertTrue(si.getValue().contains("page1.pdf"));

        assertTrue(tw.com.norvato.Module.initialize());
        tw.com.norvato.Module module = tw.com.norvato.Module.getInstance();
        tw.com.norvato.Token token = module.getToken(module.getTokens()[0]);
        // Logs in to the first token that Module reports, using the card's PIN.
        assertTrue(token.login("123456"));
        String signed = new CACard().doSginXML(token, "SHA256withRSA", si.getValue(), "SignId_1");
        // DocServer.verify returns null when the signature in the XML checks out.
        assertNull(DocServer.verify(signed));

        // Changing the document number inside the signed XML breaks the signature, and unsigned
        // XML is refused too. Only the untouched signed XML is accepted, and afterwards GetSiValue
        // returns it unchanged.
        assertEquals("-1", ws.SaveSiValue(Base64.encode(signed.replace("1140000123", "1140000999")), doc).getStatus());
        assertEquals("-1", ws.SaveSiValue(Base64.encode(si.getValue()), doc).getStatus());
        assertEquals("1", ws.SaveSiValue(Base64.encode(signed), doc).getStatus());
        assertEquals(signed, ws.GetSiValue(doc).getValue());
    }

    @Test
    void svgWithCharactersOutsideTheBmpIsConvertedByTheServer() throws Exception {
        File finish = new File(data, "finish");
        finish.mkdirs();
        new File("TempPages").mkdirs();
        // SvgTool works in TempPages and writes the finished PDF as ext.pdf into the finish
        // folder. The text holds a character outside the BMP, which the server converts.
        SvgTool tool = new SvgTool();
        tool.setDefaultPath("TempPages");
        tool.setFinishPath(finish.getPath());
        tool.toPdf("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"793\" height=\"600\"><text x=\"20\" y=\"40\">外字 \uD840\uDC0B</text></svg>",
                "ext", false);
        assertEquals(1, new PdfReader(new File(finish, "ext.pdf").getPath()).getNumberOfPages());
    }

    @Test
    void ftpUploadsListsAndDownloads() throws Exception {
        int port = StandIns.freePort();
        File home = new File(data, "ftp");
        // An FTP server on a free port with one account, rooted in a folder under the test data.
        FtpServer server = FtpStandIn.start(port, "ftpuser", "ftppd", home);
        try {
            File local = new File(data, "附件.txt");
            Files.writeString(local.toPath(), "附件內容");
            FtpRouter ftp = new FtpRouter("127.0.0.1", port, false, new CACard());
            ftp.openSession("ftpuser", "ftppd");
            ftp.makeDirectory("doc1");
            assertTrue(ftp.changeWorkingDirectory("doc1"));
            // The upload keeps the non-ASCII file name, and the listing of doc1 returns it
            // unchanged.
            assertTrue(ftp.upload("/doc1", local.getName(), local));
            assertEquals(List.of("附件.txt"), Arrays.asList(ftp.listFileNames()));
            File downloads = new File(data, "downloads");
            downloads.mkdirs();
            File got = ftp.downloadAsFile("/doc1", "附件.txt", downloads);
            assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(got.toPath()));
            // A missing remote file gives null rather than an exception.
            assertNull(ftp.downloadAsFile("/doc1", "none.txt", downloads));
            ftp.closeSession();
            ftp.disconnect();
        } finally {
            server.stop();
        }
    }

    @Test
    void pushMessageShowsTheNoticeThatOpensTheDocumentSystem() throws Exception {
        // The broker must use MQ_PORT because the push client keeps the first address it is given,
        // so every test shares this one port.
        BrokerService broker = Broker.start(StandIns.MQ_PORT);
        try {
            // These Window fields are set before QueueClient is built, so the client connects to
            // this broker with this account.
            Window.MQ_SERVER = "127.0.0.1";
            Window.MQ_SERVERPORT = String.valueOf(StandIns.MQ_PORT);
            Window.MQ_SERVERADM = "kdapp";
            Window.MQ_SERVERADP = "kdapp-pd";
            Connection connection = new ActiveMQConnectionFactory("kdapp", "kdapp-pd", "tcp://127.0.0.1:" + StandIns.MQ_PORT).createConnection();
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // The message "3" is queued before the client starts. The notice asserted below shows
            // the client named user01 reads it from queue.user01.
            session.createProducer(session.createQueue("queue.user01")).send(session.createTextMessage("3"));
            connection.close();

            QueueClient queue = new QueueClient();
            queue.setQueueName("user01");
            Thread thread = new Thread(queue);
            thread.start();
            JLabel notice = notice("你有<font color='red'>3</font>筆待簽公文");
            assertNotNull(notice);
            // The log length is recorded before the click, so opened() reads only what this click
            // adds.
            long mark = StandIns.OPENED.length();
            java.awt.Point at = notice.getLocationOnScreen();
            java.awt.Robot robot = new java.awt.Robot();
            // A real mouse click in the centre of the notice label. The opened page must be the
            // document system's auth.jsp with a token, naming this device's MAC address.
            robot.mouseMove(at.x + notice.getWidth() / 2, at.y + notice.getHeight() / 2);
            robot.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
            String device = "裝置 " + Common.getMacAddress() + " 於";
            String page = StandIns.opened(mark, device);
            assertTrue(page.startsWith(Window.DOC_URL + "auth.jsp?token="), page);
            assertTrue(page.contains(device), page);
            // The interrupt ends the client's thread. The join waits up to 10 s, and the assert
            // then checks that the thread really stopped.
            thread.interrupt();
            thread.join(10000);
            assertTrue(!thread.isAlive());
        } finally {
            broker.stop();
        }
    }

    /** the label of the shown push notice holding the text, or null */
    static JLabel notice(String text) throws Exception {
        // Polls up to 100 times with 100 ms pauses, about 10 s in all. Only showing JWindows are
        // searched, and only the labels directly in their content pane.
        for (int i = 0; i < 100; i++) {
            for (java.awt.Window window : java.awt.Window.getWindows()) {
                if (window.isShowing() && window instanceof javax.swing.JWindow) {
                    for (java.awt.Component c : ((javax.swing.JWindow) window).getContentPane().getComponents()) {
                        if (c instanceof JLabel && ((JLabel) c).getText().contains(text)) {
                            return (JLabel) c;
                        }
                    }
                }
            }
            Thread.sleep(100);
        }
        return null;
    }
}
