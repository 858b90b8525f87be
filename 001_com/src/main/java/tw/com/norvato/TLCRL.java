/*
 * Wraps one X509 CRL parsed from a stream and answers questions about it: its CRL number, its
 * update dates, where its delta CRL is published, and its revocation entries, each wrapped as
 * RevokedRecord. A parse failure surfaces as CertificateException.
 */
package tw.com.norvato;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * 憑證廢止清冊 (DER or PEM)
 */
public class TLCRL {

    private final X509CRL crl;

    public TLCRL(InputStream in) throws CertificateException {
        try {
            crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
        } catch (CRLException e) {
            throw new CertificateException(e);
        }
    }

    /** null when the CRL has no CRL number */
    public BigInteger getCRLNumber() {
        try {
            return DERInteger.getInstance(X509ExtensionUtil.fromExtensionValue(crl.getExtensionValue("2.5.29.20"))).getValue();
        } catch (Exception e) {
            return null;
        }
    }

    public Date getThisUpdate() {
        return crl.getThisUpdate();
    }

    public Date getNextUpdate() {
        return crl.getNextUpdate();
    }

    /** the Delta CRL (Freshest CRL) distribution point */
    public String getFreshCRLDistributionPoint() {
        return CertUtil.distributionPoint(crl.getExtensionValue("2.5.29.46"));
    }

    /** null when the serial number is not revoked */
    public RevokedRecord getRevokedRecord(BigInteger serialNumber) {
        X509CRLEntry entry = crl.getRevokedCertificate(serialNumber);
        return entry == null ? null : new RevokedRecord(entry);
    }

    public List<RevokedRecord> getRevokedRecords() {
        List<RevokedRecord> records = new ArrayList<RevokedRecord>();
        // getRevokedCertificates returns null for a CRL with no entries, so the list is empty in
        // that case, never null.
        if (crl.getRevokedCertificates() != null) {
            for (X509CRLEntry entry : crl.getRevokedCertificates()) {
                records.add(new RevokedRecord(entry));
            }
        }
        return records;
    }
}
