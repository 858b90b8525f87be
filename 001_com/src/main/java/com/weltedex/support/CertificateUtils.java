/*
 * Certificate helpers that read the serialNumber attribute of a distinguished name and test
 * whether one certificate is signed by another's key. They also find the OCSP responder location
 * in a certificate's Authority Information Access extension.
 */
package com.weltedex.support;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Name;

public class CertificateUtils {

	/**
	 * Accepts a Bouncy Castle X509Name, or a JDK X500Name rebuilt from its string form. Any other
	 * Principal, or a name without a serialNumber attribute, gives null.
	 */
	public static String parseSerialNumber(Principal name1) {
		X509Name x = null;
		if (name1 instanceof X509Name) {
			x = (X509Name) name1;
		} else if (name1 instanceof sun.security.x509.X500Name) {
			x = new X509Name(name1.toString());
		} else
			return null;

		Vector oids = x.getOIDs();
		Vector vals = x.getValues();
		// The OID and value vectors run in parallel, so the index of the first serialNumber OID
		// selects its value.
		int index = oids.indexOf(X509Name.SERIALNUMBER);
		return (index >= 0 ? (String) vals.get(index) : null);
	}

	/**
	 * 檢查某憑證的父憑證是不是另一張
	 * 
	 * @param parent
	 * @param current
	 * @return
	 */
	public static boolean checkIsChildOf(X509Certificate parent, X509Certificate current) {
		// Any exception from getPublicKey or verify, such as a signature mismatch or an
		// unsupported algorithm, yields false instead of propagating.
		try {
			current.verify(parent.getPublicKey());
			return true;
		} catch (Exception e) {

		}
		return false;
	}

	public static String getOCSPUrl(X509Certificate cert) throws Exception {
		// Authority Information Access extension
		byte[] extensionValue = cert.getExtensionValue("1.3.6.1.5.5.7.1.1");
		ASN1Object extension;
		if (extensionValue != null) {
			// getExtensionValue returns the extension wrapped in an OCTET STRING. It is therefore
			// parsed once to reach the inner octets, and again to get the AIA structure.
			X509Extension extAuthInfo = new X509Extension(false,
					(ASN1OctetString) ASN1Object.fromByteArray(extensionValue)) {
			};
			extension = ASN1Object.fromByteArray(extAuthInfo.getValue().getOctets());
		} else {
			return null;
		}

		AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(extension);

		AccessDescription[] ad = aia.getAccessDescriptions();
		String ocspUrl = null;
		// The first OCSP access description wins, and null is returned if there is none.
		for (AccessDescription des : ad) {
			if (des.getAccessMethod().equals(AccessDescription.id_ad_ocsp)) {
				ocspUrl = des.getAccessLocation().getName().toString();
				break;
			}
		}

		return ocspUrl;
	}

}// end class
