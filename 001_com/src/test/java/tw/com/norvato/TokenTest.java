/*
 * Tests the card SDK directly. One token is initialised once and kept in a static field shared by
 * every test, so each test that signs or unwraps logs in itself, because test order isn't fixed.
 * Other tests read certificate fields with CertUtil and parse a CRL file from the card folder. The
 * last test checks OCSP status against a local openssl responder, with the card folder served over
 * HTTP.
 */
package tw.com.norvato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import com.talrorix.gpki.StandIns;

import stubs.FolderServer;

/** The card SDK on the card stand-in (stubs/card): P11JNI is the SoftHSM library. */
class TokenTest {

    /**
     * The card.dir system property must be set; without it new File(null) throws
     * NullPointerException and the class fails to load.
     */
    static final File CARD = new File(System.getProperty("card.dir"));
    static Token token;

    @BeforeAll
    static void initialize() {
        // Initialize must succeed before getInstance, and the single token found is the one every
        // test uses.
        assertTrue(Module.initialize());
        Module module = Module.getInstance();
        assertEquals(1, module.getTokens().length);
        token = module.getToken(module.getTokens()[0]);
    }

    @Test
    void cardLogsInWithItsPinOnly() throws Exception {
        assertEquals("TESTCARD", token.getLabel());
        assertTrue(token.isTokenPresent());
        assertTrue(token.login("123456"));
        // A wrong PIN is expected to return false rather than throw, and the correct PIN must
        // still work afterwards.
        assertFalse(token.login("000000"));
        assertTrue(token.login("123456"));
        assertTrue(token.logout());
    }

    @Test
    void signatureOnTheCardVerifiesWithItsCertificate() throws Exception {
        assertTrue(token.login("123456"));
        X509Certificate cert = token.getCert(Token.ID_SIGN);
        assertEquals(StandIns.card("sign"), cert);
        byte[] data = "公文".getBytes("UTF-8");
        byte[] signature = token.sign(Token.ID_SIGN, data, "SHA256withRSA");
        assertTrue(CryptoUtil.verify(cert, data, signature, "SHA256withRSA"));
        // A changed message and the encryption certificate (which holds another key) must both
        // fail to verify.
        assertFalse(CryptoUtil.verify(cert, "公文!".getBytes("UTF-8"), signature, "SHA256withRSA"));
        assertFalse(CryptoUtil.verify(StandIns.card("encrypt"), data, signature, "SHA256withRSA"));
        // An algorithm that doesn't fit the RSA key is expected to raise NoSuchAlgorithmException,
        // not return false.
        assertThrows(NoSuchAlgorithmException.class, () -> token.sign(Token.ID_SIGN, data, "SHA256withDSA"));
    }

    @Test
    void keyWrappedWithTheEncryptionCertificateUnwrapsOnTheCard() throws Exception {
        assertTrue(token.login("123456"));
        byte[] key = "0123456789abcdef".getBytes();
        // Wrapping uses only the public key from the encryption certificate; unwrapping needs the
        // private key on the card.
        byte[] wrapped = CryptoUtil.wrap(token.getCert(Token.ID_ENCRYPT), key);
        assertArrayEquals(key, token.unwrap(Token.ID_ENCRYPT, wrapped, "AES").getEncoded());
        // Unwrapping with the signing key is expected to give null, not throw.
        assertNull(token.unwrap(Token.ID_SIGN, wrapped, "AES"));
    }

    @Test
    void certificateFieldsComeFromItsExtensions() throws Exception {
        X509Certificate cert = StandIns.card("sign");
        // The URLs here name the same ports the OCSP test serves: 18088 for the folder, 18089 for
        // the responder.
        assertEquals("http://127.0.0.1:18088/moica.crl", CertUtil.getCRLDistributionPoint(cert));
        assertEquals("http://127.0.0.1:18088/ca.crt", CertUtil.getIssuerURL(cert));
        assertEquals("http://127.0.0.1:18089", CertUtil.getOCSP(cert));
        assertEquals("2.16.886.1.100.3.2.1.1", CertUtil.getSubjectTypeOID(cert));
        assertEquals("政府機關", CertUtil.getSubjectType(cert));
        assertEquals("正卡", CertUtil.getCardType(cert));
        assertEquals("機關憑證", CertUtil.getCertType(cert));
        assertEquals("00000001", CertUtil.getEnterpriseId(cert));
        assertEquals("2.16.886.101.20003.20065", CertUtil.getOrgOID(cert));
        assertEquals("0000000112831", CertUtil.getPersonId(cert));
        assertEquals("2.16.886.1.100.3.1.1", CertUtil.getSubjectTypeOID(StandIns.card("person")));
        X509Certificate ca = StandIns.card("ca");
        // The CA certificate lacks these extensions, and the getters are expected to return an
        // empty string rather than null.
        assertEquals("", CertUtil.getSubjectTypeOID(ca));
        assertEquals("", CertUtil.getOCSP(ca));
        assertEquals("", CertUtil.getPersonId(ca));
    }

    @Test
    void crlListsTheRevokedCertificateOnly() throws Exception {
        TLCRL crl;
        // The stream closes right after construction, so TLCRL must read everything it needs in
        // its constructor.
        try (FileInputStream in = new FileInputStream(new File(CARD, "moica.crl"))) {
            crl = new TLCRL(in);
        }
        // The expected CRL number is parsed from base-16 text into a BigInteger.
        assertEquals(new BigInteger("1001", 16), crl.getCRLNumber());
        assertTrue(crl.getNextUpdate().after(crl.getThisUpdate()));
        assertEquals("http://127.0.0.1:18088/moica-delta.crl", crl.getFreshCRLDistributionPoint());
        RevokedRecord record = crl.getRevokedRecord(StandIns.card("revoked").getSerialNumber());
        assertEquals("KEY_COMPROMISE", record.getReason());
        assertNull(crl.getRevokedRecord(StandIns.card("sign").getSerialNumber()));
        assertEquals(1, crl.getRevokedRecords().size());
    }

    @Test
    void ocspResponderAnswersGoodAndRevoked() throws Exception {
        // Serves the card folder, including the CRL and CA certificate named by the certificates'
        // URLs, on port 18088.
        HttpServer ca = FolderServer.start(18088, CARD);
        // openssl answers OCSP on port 18089 from the CA's index file and signs its replies with
        // the CA key. Its output and errors both go to ocsp.log so that readiness can be polled.
        Process responder = new ProcessBuilder("openssl", "ocsp", "-index", new File(CARD, "ca/index.txt").getPath(), "-port",
                "18089", "-rsigner", new File(CARD, "ca.pem").getPath(), "-rkey", new File(CARD, "ca.key").getPath(),
                "-CA", new File(CARD, "ca.pem").getPath()).redirectErrorStream(true).redirectOutput(new File("ocsp.log")).start();
        try {
            // The loop polls at most 50 times, 100 ms apart (about 5 s), for the word waiting in
            // the log; if the word never appears, the checks run anyway.
            for (int i = 0; i < 50 && !Files.readString(Path.of("ocsp.log")).contains("waiting"); i++) {
                Thread.sleep(100);
            }
            assertEquals(OCSP.GOOD, OCSP.checkStatus(StandIns.card("sign")));
            assertEquals(OCSP.REVOKED, OCSP.checkStatus(StandIns.card("revoked")));
        } finally {
            responder.destroy();
            ca.stop(0);
        }
    }
}
