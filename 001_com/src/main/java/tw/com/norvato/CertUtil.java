/*
 * Reads values out of an X509 certificate's extensions and subject and returns each one as a
 * string. Any missing extension or parse failure yields "" instead of an exception. The CRL
 * distribution point and Authority Information Access lookups return the first URI of the wanted
 * kind. The GPKI values come from the Subject Directory Attributes extension, matched by attribute
 * OID. distributionPoint is package-visible so that TLCRL can use it on a CRL's Freshest CRL
 * extension.
 */
package tw.com.norvato;

import java.security.cert.X509Certificate;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERString;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * 憑證欄位. Every value is "" when the certificate does not carry it.
 * The GPKI subject attributes are read from the Subject Directory Attributes extension
 * (2.5.29.9), one attribute each:
 * 2.16.886.1.100.2.1 主體OID (an OID, e.g. 2.16.886.1.100.3.2.1.1 for a government agency),
 * 2.16.886.1.100.2.2 主體形式, 2.16.886.1.100.2.3 正附卡註記, 2.16.886.1.100.2.4 憑證種類,
 * 2.16.886.1.100.2.5 統一編號, 2.16.886.1.100.2.6 組織OID (an OID). 身份證末碼 is the subject's
 * serialNumber (2.5.4.5).
 */
public class CertUtil {

    public static String getCRLDistributionPoint(X509Certificate cert) {
        return distributionPoint(cert.getExtensionValue("2.5.29.31"));
    }

    public static String getIssuerURL(X509Certificate cert) {
        // OCSP downloads the issuer certificate from this caIssuers address.
        return accessLocation(cert, AccessDescription.id_ad_caIssuers);
    }

    public static String getOCSP(X509Certificate cert) {
        return accessLocation(cert, AccessDescription.id_ad_ocsp);
    }

    public static String getSubjectTypeOID(X509Certificate cert) {
        return attribute(cert, "2.16.886.1.100.2.1");
    }

    public static String getSubjectType(X509Certificate cert) {
        return attribute(cert, "2.16.886.1.100.2.2");
    }

    public static String getCardType(X509Certificate cert) {
        return attribute(cert, "2.16.886.1.100.2.3");
    }

    public static String getCertType(X509Certificate cert) {
        return attribute(cert, "2.16.886.1.100.2.4");
    }

    public static String getEnterpriseId(X509Certificate cert) {
        return attribute(cert, "2.16.886.1.100.2.5");
    }

    public static String getOrgOID(X509Certificate cert) {
        return attribute(cert, "2.16.886.1.100.2.6");
    }

    public static String getPersonId(X509Certificate cert) {
        try {
            // The subject DN is parsed from its DER encoding, not from a string form, and its
            // serialNumber values are taken.
            Vector values = X509Name.getInstance(ASN1Object.fromByteArray(cert.getSubjectX500Principal().getEncoded()))
                    .getValues(X509Name.SERIALNUMBER);
            // When the subject has several serialNumber values, only the first is returned.
            return values.isEmpty() ? "" : String.valueOf(values.get(0));
        } catch (Exception e) {
            return "";
        }
    }

    /** the first URI of a CRL Distribution Points (or Freshest CRL) extension value */
    static String distributionPoint(byte[] extensionValue) {
        try {
            // Points are scanned in order; a point with no name or with a relative name is
            // skipped, and within a full name the first URI wins. For example, a full name listing
            // a directory name and then a URI returns that URI. The catch turns any exception into
            // "".
            for (DistributionPoint point : CRLDistPoint.getInstance(X509ExtensionUtil.fromExtensionValue(extensionValue)).getDistributionPoints()) {
                DistributionPointName name = point.getDistributionPoint();
                if (name != null && name.getType() == DistributionPointName.FULL_NAME) {
                    for (GeneralName general : GeneralNames.getInstance(name.getName()).getNames()) {
                        if (general.getTagNo() == GeneralName.uniformResourceIdentifier) {
                            // A URI GeneralName holds an IA5String, which is read back through
                            // DERString.
                            return ((DERString) general.getName()).getString();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // no such extension
        }
        return "";
    }

    /**
     * Scans the Authority Information Access extension (1.3.6.1.5.5.7.1.1) for the first
     * description whose access method matches and whose location is a URI.
     */
    private static String accessLocation(X509Certificate cert, DERObjectIdentifier method) {
        try {
            AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(
                    X509ExtensionUtil.fromExtensionValue(cert.getExtensionValue("1.3.6.1.5.5.7.1.1")));
            for (AccessDescription description : aia.getAccessDescriptions()) {
                // A description with the right method but a non-URI location, such as a directory
                // name, is passed over and the search goes on.
                if (description.getAccessMethod().equals(method)
                        && description.getAccessLocation().getTagNo() == GeneralName.uniformResourceIdentifier) {
                    return ((DERString) description.getAccessLocation().getName()).getString();
                }
            }
        } catch (Exception e) {
            // no such extension
        }
        return "";
    }

    private static String attribute(X509Certificate cert, String oid) {
        try {
            Vector attributes = SubjectDirectoryAttributes.getInstance(
                    X509ExtensionUtil.fromExtensionValue(cert.getExtensionValue("2.5.29.9"))).getAttributes();
            for (Object o : attributes) {
                Attribute attribute = (Attribute) o;
                if (attribute.getAttrType().getId().equals(oid)) {
                    // Only the first value of a matching attribute is read.
                    Object value = attribute.getAttrValues().getObjectAt(0);
                    // OID values come back in dotted form, as in the class comment's example; any
                    // other value must be a string type, or the cast fails and the catch returns
                    // "".
                    return value instanceof DERObjectIdentifier ? ((DERObjectIdentifier) value).getId() : ((DERString) value).getString();
                }
            }
        } catch (Exception e) {
            // no such extension
        }
        return "";
    }
}
