/*
 * Stand-in for the document server (the 公文管理 system the component works for), plain HTTP on
 * 127.0.0.1 under /tcqb:
 *  - xws/KdSignAppService: the SOAP service of DocServiceUtil (getInfo, RegValue, checkCrl,
 *    GetSiValue, SaveSiValue, updateSI, uploadFile); documents, signed SI files and uploads are
 *    kept in the data folder;
 *  - mobileService (push registration), public/converter.jsp (SVG to PDF), auth.jsp (the page
 *    a push notice opens), rest/upload (draft upload of /doFile), and static files under kdapp/.
 * Settings (a .properties file, see stubs/docserver/docserver.properties): data, crl, des.key,
 * mq.server, mq.port, mq.user, mq.password, account.<user>=<password>, tmpkey.<user>=<key>.
 * Usage: DocServer <port> <settings.properties>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.fop.svg.PDFTranscoder;
import org.apache.xml.security.c14n.Canonicalizer;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DocServer {

    private final Properties settings;
    private final File data;
    private final AtomicInteger drafts = new AtomicInteger(1000);

    DocServer(Properties settings) {
        this.settings = settings;
        this.data = new File(settings.getProperty("data", "docserver-data"));
        org.apache.xml.security.Init.init();
    }

    public static HttpServer start(int port, Properties settings) throws IOException {
        DocServer doc = new DocServer(settings);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/tcqb/", exchange -> {
            try {
                doc.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                reply(exchange, 500, "text/plain", String.valueOf(e));
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args[1])) {
            settings.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        }
        start(Integer.parseInt(args[0]), settings);
        System.out.println("document server on http://127.0.0.1:" + args[0] + "/tcqb");
    }

    static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath().substring("/tcqb/".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.equals("xws/KdSignAppService")) {
            if ("GET".equals(exchange.getRequestMethod())) {
                // Answers a WSDL request with an empty definitions element, with no types,
                // messages, port types, bindings or service address. A full WSDL, such as a SOAP
                // service normally publishes, lists all of these, so a client that builds its
                // calls from this WSDL finds no operations here.
                reply(exchange, 200, "text/xml", "<definitions name=\"KdSignAppService\" targetNamespace=\"" + NS + "\"/>");
            } else {
                reply(exchange, 200, "text/xml", soap(body));
            }
        } else if (path.equals("mobileService")) {
            JSONObject request = (JSONObject) new JSONParser().parse(body);
            String user = String.valueOf(request.get("username"));
            String key = settings.getProperty("tmpkey." + user);
            reply(exchange, 200, "text/plain", key != null && key.equals(request.get("tmpKey")) ? "Y:" + user : "帳號或臨時金鑰錯誤");
        } else if (path.equals("public/converter.jsp")) {
            reply(exchange, 200, "application/json", convert(body));
        } else if (path.equals("auth.jsp")) {
            String token = URLDecoder.decode(exchange.getRequestURI().getRawQuery().replaceFirst("^token=", ""), "UTF-8");
            JSONObject who = (JSONObject) new JSONParser().parse(des(Cipher.DECRYPT_MODE,
                    new String(Base64.getMimeDecoder().decode(token), StandardCharsets.UTF_8)));
            reply(exchange, 200, "text/html", "<html><body><h3>公文系統</h3><p>裝置 " + who.get("uid") + " 於 " + who.get("date")
                    + " 登入</p></body></html>");
        } else if (path.equals("rest/upload")) {
            reply(exchange, 201, "application/json", upload(body));
        } else if (path.startsWith("kdapp/") && new File(data, path).isFile()) {
            byte[] file = Files.readAllBytes(new File(data, path).toPath());
            exchange.sendResponseHeaders(200, file.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(file);
            }
        } else {
            reply(exchange, 404, "text/plain", "not found");
        }
    }

    // ---------------------------------------------------------------- SOAP service

    static final String NS = "http://service.kdSignApp.talrorix.com/";

    String soap(String envelope) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document request = factory.newDocumentBuilder().parse(new ByteArrayInputStream(envelope.getBytes(StandardCharsets.UTF_8)));
        Element body = (Element) request.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
        Element op = firstElement(body);
        String[] args = new String[4];
        for (Node n = op.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getLocalName().startsWith("arg")) {
                args[Integer.parseInt(n.getLocalName().substring(3))] = n.getTextContent();
            }
        }
        String[] result;
        switch (op.getLocalName()) {
        case "getInfo":
            result = getInfo();
            break;
        case "RegValue":
            result = regValue(json(args[0]));
            break;
        case "checkCrl":
            result = checkCrl(json(args[0]));
            break;
        case "GetSiValue":
            result = getSiValue(json(args[0]));
            break;
        case "SaveSiValue":
            result = saveSiValue(new String(Base64.getMimeDecoder().decode(args[0]), StandardCharsets.UTF_8), json(args[1]));
            break;
        case "updateSI":
            result = store("si", key(json(args[0])) + ".json", args[0].getBytes(StandardCharsets.UTF_8));
            break;
        case "uploadFile":
            result = store("files/" + key(json(args[0])), new File(args[1]).getName(), Base64.getMimeDecoder().decode(args[2]));
            break;
        default:
            result = new String[] { "-1", "", "unknown operation " + op.getLocalName() };
        }
        return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><ns:" + op.getLocalName()
                + "Response xmlns:ns=\"" + NS + "\"><return><status>" + escape(result[0]) + "</status><value>" + escape(result[1])
                + "</value><error>" + escape(result[2]) + "</error></return></ns:" + op.getLocalName()
                + "Response></soapenv:Body></soapenv:Envelope>";
    }

    static JSONObject json(String text) throws Exception {
        return (JSONObject) new JSONParser().parse(text);
    }

    static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    /** a document is its number and version */
    static String key(JSONObject doc) {
        return doc.get("doSno") + "_" + doc.get("version");
    }

    String des(int mode, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(mode, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec(settings.getProperty("des.key", "").getBytes(StandardCharsets.UTF_8))));
        if (mode == Cipher.ENCRYPT_MODE) {
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        }
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    String[] getInfo() throws Exception {
        JSONObject info = new JSONObject();
        info.put("MQSERVER", settings.getProperty("mq.server"));
        info.put("MQIP", settings.getProperty("mq.port"));
        info.put("MQUSERID", settings.getProperty("mq.user"));
        info.put("MQUSERPD", settings.getProperty("mq.password"));
        return new String[] { "1", des(Cipher.ENCRYPT_MODE, info.toJSONString()), "" };
    }

    /** the password digest the component sends (Base64 of SHA-1) */
    static String digest(String password) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(password.getBytes(StandardCharsets.UTF_8)));
    }

    String[] regValue(JSONObject request) throws Exception {
        String user = String.valueOf(request.get("empNo"));
        String password = settings.getProperty("account." + user);
        if (password == null || !digest(password).equals(request.get("userPwd"))) {
            return new String[] { "-1", "", "公文管理帳號或密碼錯誤" };
        }
        X509Certificate cert = certificate(String.valueOf(request.get("cardno")));
        if (!cert.getSerialNumber().toString(16).equalsIgnoreCase(String.valueOf(request.get("cert")))) {
            return new String[] { "-1", "", "憑證序號不符" };
        }
        store("cards", user + ".cer", cert.getEncoded());
        return new String[] { "1", user, "" };
    }

    static X509Certificate certificate(String base64) throws Exception {
        String der = base64.replaceAll("-----[A-Z ]+-----", "");
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(der)));
    }

    String[] checkCrl(JSONObject request) throws Exception {
        java.math.BigInteger serial;
        if (request.get("checkSn") != null) {
            serial = new java.math.BigInteger(String.valueOf(request.get("checkSn")).replaceFirst("^CRL", ""));
        } else if (request.get("x509Certificate") != null || request.get("certb64") != null) {
            Object cert = request.get("x509Certificate") != null ? request.get("x509Certificate") : request.get("certb64");
            serial = certificate(String.valueOf(cert)).getSerialNumber();
        } else {
            return new String[] { "1", "未提供憑證", "" };
        }
        X509CRL crl;
        try (InputStream in = new FileInputStream(settings.getProperty("crl"))) {
            crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
        }
        return crl.getRevokedCertificate(serial) != null ? new String[] { "-1", "憑證已廢止:" + serial.toString(16), "憑證已廢止" }
                : new String[] { "1", "憑證有效:" + serial.toString(16), "" };
    }

    String[] store(String folder, String name, byte[] content) throws IOException {
        File file = new File(new File(data, folder), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return new String[] { "1", name, "" };
    }

    /**
     * the signed SI kept for the document, else a new one listing the files uploaded for it, with
     * an empty signature of this version (線上簽核/線上簽核資訊/簽核點定義/Signature)
     */
    String[] getSiValue(JSONObject request) throws Exception {
        File saved = new File(data, "si/" + key(request) + ".xml");
        if (saved.isFile()) {
            return new String[] { "0", Files.readString(saved.toPath()), "" };
        }
        String id = "SInfo_" + key(request);
        StringBuilder files = new StringBuilder();
        File[] uploaded = new File(data, "files/" + key(request)).listFiles();
        if (uploaded != null) {
            java.util.Arrays.sort(uploaded);
            for (File f : uploaded) {
                files.append("<檔案 名稱=\"").append(escape(f.getName())).append("\" 摘要=\"")
                        .append(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f.toPath()))))
                        .append("\"/>");
            }
        }
        String xml = "<線上簽核><Object Id=\"" + id + "\"><文號>" + escape(String.valueOf(request.get("doSno"))) + "</文號><機關代碼>"
                + escape(String.valueOf(request.get("orgNo"))) + "</機關代碼><版次>" + escape(String.valueOf(request.get("version")))
                + "</版次><檔案清單>" + files + "</檔案清單></Object><線上簽核資訊><簽核點定義>" + "<Signature Id=\"SignId_" + request.get("version") + "\">"
                + "<SignedInfo><CanonicalizationMethod Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments\"/>"
                + "<SignatureMethod Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256\"/><Reference URI=\"#" + id + "\">"
                + "<DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"/><DigestValue></DigestValue></Reference>"
                + "</SignedInfo><SignatureValue></SignatureValue><KeyInfo><X509Data><X509Certificate></X509Certificate></X509Data>"
                + "</KeyInfo></Signature></簽核點定義></線上簽核資訊></線上簽核>";
        return new String[] { "0", xml, "" };
    }

    String[] saveSiValue(String xml, JSONObject request) throws Exception {
        String problem = verify(xml);
        if (problem != null) {
            return new String[] { "-1", "", problem };
        }
        return store("si", key(request) + ".xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Checks every signed Signature of an SI: each Reference digest (SHA-256 of the canonical
     * element) and the signature of the canonical SignedInfo with the certificate in KeyInfo.
     * @return null when all verify and one at least is signed, else what is wrong
     */
    public static String verify(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        // The canonicalization, digest and signature algorithms are fixed here: C14N with
        // comments, SHA-256 and SHA256withRSA. An XML Signature verifier takes them from the
        // CanonicalizationMethod, DigestMethod and SignatureMethod elements of each SignedInfo.
        // Any Algorithm attribute the SI declares is ignored, and Transforms inside a Reference
        // are never applied.
        Canonicalizer c14n = Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_WITH_COMMENTS);
        NodeList signatures = doc.getElementsByTagName("Signature");
        int signed = 0;
        for (int i = 0; i < signatures.getLength(); i++) {
            Element signature = (Element) signatures.item(i);
            String value = text(signature, "SignatureValue");
            if (value.isEmpty()) {
                continue;
            }
            Element signedInfo = (Element) signature.getElementsByTagName("SignedInfo").item(0);
            NodeList references = signedInfo.getElementsByTagName("Reference");
            for (int r = 0; r < references.getLength(); r++) {
                Element reference = (Element) references.item(r);
                // A standard XML Signature verifier resolves a same-document "#id" reference
                // through attributes typed as ID. This lookup instead strips every '#' from the
                // URI and walks the tree for the first element whose attribute named Id matches,
                // so an empty URI or an external URI is not handled as the standard defines.
                Element target = byId(doc.getDocumentElement(), reference.getAttribute("URI").replace("#", ""));
                if (target == null) {
                    return "找不到簽章參照 " + reference.getAttribute("URI");
                }
                String digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(c14n.canonicalizeSubtree(target)));
                if (!digest.equals(text(reference, "DigestValue"))) {
                    return "摘要值不符 " + reference.getAttribute("URI");
                }
            }
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(certificate(text(signature, "X509Certificate")));
            verifier.update(c14n.canonicalizeSubtree(signedInfo));
            if (!verifier.verify(Base64.getMimeDecoder().decode(value))) {
                return "簽章值驗證失敗 " + signature.getAttribute("Id");
            }
            signed++;
        }
        return signed == 0 ? "沒有簽章" : null;
    }

    static String text(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
    }

    static Element byId(Element element, String id) {
        if (id.equals(element.getAttribute("Id"))) {
            return element;
        }
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            Element found = n instanceof Element ? byId((Element) n, id) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- other pages

    @SuppressWarnings("unchecked")
    String convert(String form) throws Exception {
        JSONObject answer = new JSONObject();
        String source = URLDecoder.decode(form.replaceFirst("^srcFile=", ""), "UTF-8");
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try {
            new PDFTranscoder().transcode(new TranscoderInput(new ByteArrayInputStream(Base64.getUrlDecoder().decode(source))),
                    new TranscoderOutput(pdf));
            answer.put("flag", "Y");
            answer.put("result", Base64.getEncoder().encodeToString(pdf.toByteArray()));
        } catch (Exception e) {
            answer.put("flag", "N");
            answer.put("result", "");
        }
        return answer.toJSONString();
    }

    /** /doFile upload: the body is {input:<json>}; files and attachments are kept as a draft */
    @SuppressWarnings("unchecked")
    String upload(String body) throws Exception {
        JSONObject input = json(body.trim().replaceFirst("^\\{\\s*input\\s*:", "").replaceFirst("}$", ""));
        JSONObject answer = new JSONObject();
        JSONArray files = (JSONArray) input.get("files");
        if (files == null || files.isEmpty()) {
            answer.put("success", false);
            answer.put("message", "沒有公文檔案");
            return answer.toJSONString();
        }
        String doSno = input.get("doSno") != null && !"".equals(input.get("doSno")) ? String.valueOf(input.get("doSno"))
                : String.valueOf(drafts.incrementAndGet());
        for (Object o : files) {
            JSONObject file = (JSONObject) o;
            store("drafts/" + doSno, new File(String.valueOf(file.get("fileName"))).getName(),
                    String.valueOf(file.get("fileContent")).getBytes(StandardCharsets.UTF_8));
        }
        JSONArray attachs = (JSONArray) input.get("attachs");
        for (Object o : attachs == null ? new JSONArray() : attachs) {
            JSONObject file = (JSONObject) o;
            store("drafts/" + doSno + "/attach", new File(String.valueOf(file.get("fileName"))).getName(),
                    Base64.getMimeDecoder().decode(String.valueOf(file.get("fileContent"))));
        }
        answer.put("success", true);
        answer.put("message", "");
        answer.put("doSno", doSno);
        return answer.toJSONString();
    }
}
