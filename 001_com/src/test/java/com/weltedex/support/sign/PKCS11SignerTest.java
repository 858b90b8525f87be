/*
 * Tests the card signer against the single certificate the informer reports. Before each test a
 * new PKCS11Signer is built from that certificate's slot and driver path. Each test then logs in
 * with the PIN and checks a raw signature, a CMS package with two signers, a detached package that
 * refuses a second signer, or a key wrap. The key test passes the PIN to encryptKey and decryptKey
 * instead of calling login.
 */
package com.weltedex.support.sign;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.talrorix.gpki.StandIns;
import com.weltedex.support.CMSUtils;
import com.weltedex.support.CertificateUtils;
import com.weltedex.support.PKCS11Exception;

/** The library on the card stand-in (stubs/card). */
class PKCS11SignerTest {

    static final String PIN = "123456";
    /**
     * This uses the platform default charset, but every test signs and compares these same bytes,
     * so the charset doesn't change the outcome.
     */
    byte[] data = "公文內容".getBytes();
    CertificateInfo info;
    PKCS11Signer signer;

    @BeforeEach
    void find() throws Exception {
        List<CertificateInfo> infos = new CertificateInformer().getCertificates();
        // Exactly one certificate must be found, so that get(0) is fixed and the slot used by the
        // signer matches the certificate the tests check against.
        assertEquals(1, infos.size());
        info = infos.get(0);
        signer = new PKCS11Signer(info.getSlotId(), info.getDriverPath());
    }

    @Test
    void signingCertificateIsFoundAndItsSignatureVerifies() throws Exception {
        X509Certificate cert = info.getCertificate();
        assertEquals(StandIns.card("sign"), cert);
        assertEquals("[Test Person]", info.getOwner());
        assertEquals("TESTCARD", info.getToken().getLabel().trim());
        assertEquals("0000000112831", CertificateUtils.parseSerialNumber(cert.getSubjectDN()));
        assertEquals("http://127.0.0.1:18089", CertificateUtils.getOCSPUrl(cert));
        assertTrue(CertificateUtils.checkIsChildOf(StandIns.card("ca"), cert));
        assertFalse(CertificateUtils.checkIsChildOf(cert, StandIns.card("ca")));

        signer.login(PIN);
        // The verifier takes the algorithm the CA used on the certificate, so this passes only if
        // signer.sign uses that same digest and key algorithm.
        Signature verifier = Signature.getInstance(cert.getSigAlgName());
        verifier.initVerify(cert);
        verifier.update(data);
        assertTrue(verifier.verify(signer.sign(data)));
    }

    @Test
    void cmsPackageTakesASecondSignerAndBothVerify() throws Exception {
        signer.login(PIN);
        CMSSignedData twice = signer.multipleSignAsCMSPackage(signer.signAsCMSPackage(data, true));
        assertArrayEquals(data, (byte[]) twice.getSignedContent().getContent());
        assertEquals(2, twice.getSignerInfos().size());
        for (Object signerInfo : twice.getSignerInfos().getSigners()) {
            // Both signer infos verify with one certificate because the same card signed twice,
            // and the provider is looked up by the name BC.
            assertTrue(((SignerInformation) signerInfo).verify(info.getCertificate(), "BC"));
        }
        // The package is expected to hold the shared certificate once, not once per signer.
        assertEquals(List.of(info.getCertificate()), CMSUtils.getCertificates(twice.getEncoded()));
    }

    @Test
    void packageWithoutContentCannotTakeASecondSigner() throws Exception {
        signer.login(PIN);
        byte[] detached = signer.signAsCMSEncoded(data, false);
        PKCS11Exception e = assertThrows(PKCS11Exception.class, () -> signer.multipleSignAsCMSEncoded(detached));
        // assertSame passes only when the thrown exception is that shared constant instance, not
        // merely the same type.
        assertSame(PKCS11Exception.THERE_IS_NO_CONTENT_IN_PACKAGE, e);
    }

    @Test
    void keyWrappedWithTheEncryptionCertificateUnwrapsOnTheCard() throws Exception {
        byte[] key = "0123456789abcdef".getBytes();
        byte[] wrapped = signer.encryptKey(PIN, key);
        assertArrayEquals(key, signer.decryptKey(PIN, wrapped));
    }
}
