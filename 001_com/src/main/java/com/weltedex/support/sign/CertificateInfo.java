/*
 * Holds one signing certificate found on a PKCS#11 token, along with the slot it came from, the
 * driver library path, names taken from the certificate and the token's hardware details.
 * CertificateInformer and CertificateInformer2 build one of these per slot. The constructor sets
 * every field once, and callers only read them through getters.
 */
package com.weltedex.support.sign;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.TBSCertificateStructure;

public class CertificateInfo {

    protected final String driverPath;
    protected final X509Certificate certificate;
    protected final String owner;
    protected final String issuer;
    /**
     * The informers fill this from the subject's SN attribute, not from the certificate's own
     * serial number field.
     */
    protected final String serialNumber;
    protected final String slotDescription;
    protected final String slotManufacturer;
    protected final long slotId;
    /**
     * The parsed to-be-signed part of the certificate, which the informers read the subject and
     * issuer names from.
     */
    protected final TBSCertificateStructure tc;
    /**
     * Hardware details copied from CK_TOKEN_INFO while the slot's session was still open.
     */
    protected final Token token;

    public CertificateInfo(long slotId, String slotDescription, String slotManufacturer, String driverPath, String owner, String issuer, String serialNumber,
            final X509Certificate cert, final TBSCertificateStructure tc, Token token) {
        this.slotId = slotId;
        this.slotDescription = slotDescription;
        this.slotManufacturer = slotManufacturer;
        this.driverPath = driverPath;
        this.owner = owner;
        this.issuer = issuer;
        this.serialNumber = serialNumber;
        this.certificate = cert;
        this.tc = tc;
        this.token = token;
    }


    public TBSCertificateStructure getTBSCertificateStructure() {
        return tc;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public String getDriverPath() {
        return driverPath;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getOwner() {
        return owner;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getSlotDescription() {
        return slotDescription;
    }

    public long getSlotId() {
        return slotId;
    }

    public String getSlotManufacturer() {
        return slotManufacturer;
    }

    public Token getToken() {
        return token;
    }
}
