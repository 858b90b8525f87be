/*
 * Command-line walkthrough of the signing component, run with the PIN as the first argument. It
 * prints the signing certificates found on the tokens, then logs in to the slot of the first one.
 * It signs sample bytes raw, then as a CMS package, then adds a second signature to that package.
 * After logout it wraps a 16-byte key with encryptKey and opens it with decryptKey, each given the
 * PIN, and prints whether the round trip returned the same bytes.
 */
package com.weltedex.support;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.cms.CMSSignedData;

import com.weltedex.support.sign.CertificateInfo;
import com.weltedex.support.sign.CertificateInformer;
import com.weltedex.support.sign.PKCS11Signer;

/**
 * 範例: 列出卡片上的簽章憑證, 登入, 簽章, CMS 簽章並加簽, 以加密憑證包裝金鑰再解開。
 * Usage: Example <PIN>
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Running without arguments throws ArrayIndexOutOfBoundsException here.
        String pin = args[0];
        List<CertificateInfo> infos = new CertificateInformer().getCertificates();
        for (CertificateInfo info : infos) {
            System.out.println("slot " + info.getSlotId() + " " + info.getToken().getLabel().trim() + " owner=" + info.getOwner()
                    + " issuer=" + info.getIssuer() + " sn=" + info.getSerialNumber());
        }
        // Only the first listed certificate is used; if none was found, get(0) throws.
        CertificateInfo info = infos.get(0);
        PKCS11Signer signer = new PKCS11Signer(info.getSlotId(), info.getDriverPath());
        signer.login(pin);
        byte[] data = "範例文件".getBytes("UTF-8");
        System.out.println("signature: " + signer.sign(data).length + " bytes");

        CMSSignedData cms = signer.signAsCMSPackage(data, true);
        // Signing the package a second time lets the printed counts show the signers and
        // certificates of the combined package.
        CMSSignedData twice = signer.multipleSignAsCMSPackage(cms);
        List<X509Certificate> certs = CMSUtils.getCertificates(twice.getEncoded());
        System.out.println("CMS signers: " + twice.getSignerInfos().size() + ", certificates: " + certs.size());
        // The key wrapping calls below are given the PIN themselves, so they run after logout.
        signer.logout();

        byte[] key = new byte[16];
        Arrays.fill(key, (byte) 0x21);
        byte[] wrapped = signer.encryptKey(pin, key);
        byte[] unwrapped = signer.decryptKey(pin, wrapped);
        System.out.println("key wrapped: " + wrapped.length + " bytes, unwrapped equal: " + Arrays.equals(key, unwrapped));
    }
}
