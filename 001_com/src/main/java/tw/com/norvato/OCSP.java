/*
 * Asks the OCSP responder named in a certificate for that certificate's revocation status over
 * HTTP. First it downloads the issuer certificate from the caIssuers URL. It then builds a request
 * with a SHA-1 certificate ID for the certificate's serial number, posts it to the OCSP URL, and
 * verifies the basic response with the issuer's public key before reading the status. Both URLs
 * come from CertUtil; an empty one makes the URL constructor fail, which is reported as
 * CertificateException.
 */
package tw.com.norvato;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.OCSPReqGenerator;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.OCSPRespStatus;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.SingleResp;

/**
 * 線上憑證狀態查詢: asks the OCSP responder named in the certificate, with the issuer
 * certificate fetched from its caIssuers address.
 */
public class OCSP {

    public static final String GOOD = "GOOD";
    public static final String REVOKED = "REVOKED";
    public static final String UNKNOWN = "UNKNOWN";

    /**
     * @return GOOD, REVOKED or UNKNOWN
     */
    public static String checkStatus(X509Certificate cert) throws CertificateException {
        // BC is registered only when it is missing, because CertificateID and verify look up the
        // provider by the name "BC".
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        try {
            X509Certificate issuer;
            try (InputStream in = new URL(CertUtil.getIssuerURL(cert)).openStream()) {
                issuer = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            }
            OCSPReqGenerator generator = new OCSPReqGenerator();
            // The certificate ID hashes the issuer name and key with SHA-1 and adds the serial
            // number; the responses are matched on that serial number below.
            generator.addRequest(new CertificateID(CertificateID.HASH_SHA1, issuer, cert.getSerialNumber(), "BC"));
            byte[] request = generator.generate().getEncoded();

            HttpURLConnection con = (HttpURLConnection) new URL(CertUtil.getOCSP(cert)).openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            // Timeouts are in milliseconds, 5 s to connect and 10 s to read, so an unreachable
            // responder fails the call instead of blocking it.
            con.setConnectTimeout(5000);
            con.setReadTimeout(10000);
            con.setRequestProperty("Content-Type", "application/ocsp-request");
            try (OutputStream out = con.getOutputStream()) {
                out.write(request);
            }
            OCSPResp response;
            try (InputStream in = con.getInputStream()) {
                response = new OCSPResp(in.readAllBytes());
            }
            // Any status other than successful, such as tryLater or unauthorized, becomes an
            // exception rather than UNKNOWN.
            if (response.getStatus() != OCSPRespStatus.SUCCESSFUL) {
                throw new CertificateException("OCSP response status " + response.getStatus());
            }
            BasicOCSPResp basic = (BasicOCSPResp) response.getResponseObject();
            // The response signature must verify with the issuer certificate's public key, or the
            // call fails.
            if (!basic.verify(issuer.getPublicKey(), "BC")) {
                throw new CertificateException("OCSP response signature does not verify");
            }
            for (SingleResp single : basic.getResponses()) {
                if (single.getCertID().getSerialNumber().equals(cert.getSerialNumber())) {
                    Object status = single.getCertStatus();
                    // In this Bouncy Castle API a null certificate status means good; a
                    // RevokedStatus means revoked, and anything else is reported as unknown.
                    return status == null ? GOOD : status instanceof RevokedStatus ? REVOKED : UNKNOWN;
                }
            }
            // When no single response names this serial number, the result is UNKNOWN.
            return UNKNOWN;
        } catch (CertificateException e) {
            // CertificateExceptions raised above pass through unchanged; other failures, such as
            // I/O errors or a malformed URL, are wrapped with their text.
            throw e;
        } catch (Exception e) {
            throw new CertificateException("OCSP: " + e, e);
        }
    }
}
