/*
 * Stand-in for the VA (certificate validation) web service: plain HTTP on 127.0.0.1 at
 * /VAWebService/services/VAWebService. GET (?wsdl) answers that it is there; POST of the form
 * user, pwd, cert (Base64 DER) checks the account, then the certificate against the test CA:
 * its signature, its validity and the CA's CRL. It answers JSON {status, message}.
 * Usage: VaServer <port> <user> <password> <ca.pem> <crl>
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;

public class VaServer {

    public static HttpServer start(int port, String user, String password, File caFile, File crlFile) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/VAWebService/services/VAWebService", exchange -> {
            String answer;
            if ("GET".equals(exchange.getRequestMethod())) {
                // Any GET, with or without ?wsdl, gets this same fixed, empty definitions element
                // rather than a full service description.
                answer = "<definitions name=\"VAWebService\"/>";
            } else {
                Map<String, String> form = new HashMap<>();
                for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    String[] kv = pair.split("=", 2);
                    form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
                answer = validate(form, user, password, caFile, crlFile);
            }
            DocServer.reply(exchange, 200, "GET".equals(exchange.getRequestMethod()) ? "text/xml" : "application/json", answer);
        });
        server.start();
        return server;
    }

    @SuppressWarnings("unchecked")
    static String validate(Map<String, String> form, String user, String password, File caFile, File crlFile) {
        JSONObject json = new JSONObject();
        json.put("status", -1);
        if (!user.equals(form.get("user")) || !password.equals(form.get("pwd"))) {
            json.put("message", "VA帳號或密碼錯誤");
            return json.toJSONString();
        }
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) factory.generateCertificate(
                    new ByteArrayInputStream(Base64.getMimeDecoder().decode(String.valueOf(form.get("cert")))));
            X509Certificate ca;
            X509CRL crl;
            // The CA certificate and CRL are read from disk again on each POST, so replacing
            // either file takes effect without a restart.
            try (InputStream in = new FileInputStream(caFile); InputStream crlIn = new FileInputStream(crlFile)) {
                ca = (X509Certificate) factory.generateCertificate(in);
                crl = (X509CRL) factory.generateCRL(crlIn);
            }
            try {
                cert.verify(ca.getPublicKey());
            } catch (Exception e) {
                json.put("message", "非本憑證機構簽發");
                return json.toJSONString();
            }
            cert.checkValidity();
            if (crl.isRevoked(cert)) {
                json.put("message", "憑證已廢止");
            } else {
                json.put("status", 0);
                json.put("message", "憑證有效:" + cert.getSubjectX500Principal().getName());
            }
        } catch (java.security.cert.CertificateExpiredException | java.security.cert.CertificateNotYetValidException e) {
            json.put("message", "憑證不在有效期間");
        } catch (Exception e) {
            json.put("message", "憑證格式錯誤");
        }
        return json.toJSONString();
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]), new File(args[4]));
        System.out.println("VA service on http://127.0.0.1:" + args[0] + "/VAWebService/services/VAWebService");
    }
}
