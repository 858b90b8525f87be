/*
 * Reads certificates out of DER-encoded CMS SignedData. It also maps an X.509 certificate's
 * signature algorithm to the Bouncy Castle CMS OID constants for its encryption and digest parts,
 * and maps those OIDs back to short names. The two parsing methods decode the input the same way
 * and differ only in what they keep from each certificate. The four OID methods come in pairs: one
 * of each pair returns the bare OID string, the other an AlgorithmIdentifier built from it with
 * NULL parameters. All methods are static and share no state.
 */
package com.weltedex.support;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSSignedGenerator;
import org.bouncycastle.jce.provider.JDKX509CertificateFactory;

/**
 * CMS訊息的解析與演算法OID工具
 */
public class CMSUtils {

	/**
	 * Returns the certificates in the SignedData certificates set, in set order. The input must be
	 * a ContentInfo whose content is SignedData.
	 */
	public static List<X509Certificate> getCertificates(byte[] cmsSignedData) throws IOException, CertificateException {

		List<X509Certificate> certificates = new ArrayList<X509Certificate>();

		ASN1InputStream asn1InputStream;
		DEREncodable ci;
		// Signed Message會用SignedData
		// try to parse regular Signed Message ...

		asn1InputStream = new ASN1InputStream(cmsSignedData);

		// Only the first ASN.1 object in the array is read, and any bytes after it are ignored.
		ci = asn1InputStream.readObject();

		org.bouncycastle.asn1.cms.ContentInfo contentInfo = ContentInfo.getInstance(ci);

		SignedData sd = SignedData.getInstance(contentInfo.getContent());

		ASN1Set certSet = sd.getCertificates();

		for (int i = 0; i < certSet.size(); i++) {

			DEREncodable certificateAsn1 = certSet.getObjectAt(i);
			// Each set element is re-encoded to DER and handed to this factory, which turns the
			// raw structure into a Java X509Certificate.
			JDKX509CertificateFactory factory = new JDKX509CertificateFactory();

			X509Certificate cert = (X509Certificate) factory
					.engineGenerateCertificate(new ByteArrayInputStream(certificateAsn1.getDERObject().getEncoded()));

			certificates.add(cert);
		}

		return certificates;
	}

	/**
	 * Decodes the input the same way as getCertificates but keeps only each certificate's subject
	 * name, one per certificate, in set order.
	 */
	public static List<java.security.Principal> getSubjectPrincipals(byte[] cmsSignedData)
			throws IOException, CertificateException {

		List<java.security.Principal> principals = new ArrayList<java.security.Principal>();

		ASN1InputStream asn1InputStream;
		DEREncodable ci;
		// Signed Message會用SignedData
		// try to parse regular Signed Message ...

		asn1InputStream = new ASN1InputStream(cmsSignedData);

		ci = asn1InputStream.readObject();

		org.bouncycastle.asn1.cms.ContentInfo contentInfo = ContentInfo.getInstance(ci);

		SignedData sd = SignedData.getInstance(contentInfo.getContent());

		ASN1Set certSet = sd.getCertificates();

		for (int i = 0; i < certSet.size(); i++) {

			DEREncodable certificateAsn1 = certSet.getObjectAt(i);
			JDKX509CertificateFactory factory = new JDKX509CertificateFactory();

			X509Certificate cert = (X509Certificate) factory
					.engineGenerateCertificate(new ByteArrayInputStream(certificateAsn1.getDERObject().getEncoded()));

			principals.add(cert.getSubjectDN());
		}

		return principals;
	}

	/**
	 * The key type is checked before the name, so an RSA public key gives the RSA OID whatever the
	 * signature name says, and a name starting with "rsa" also qualifies. Anything that is neither
	 * RSA nor DSA throws, for example an EC key signed with "SHA256withECDSA".
	 */
	public static AlgorithmIdentifier getSignAlgorithmIdentifier(X509Certificate cert) {
		String oid = null;
		String sigAlgName = cert.getSigAlgName().toLowerCase();
		PublicKey key = cert.getPublicKey();
		if ((key instanceof java.security.interfaces.RSAPublicKey) || sigAlgName.startsWith("rsa"))
			oid = CMSSignedGenerator.ENCRYPTION_RSA;
		else if ((key instanceof java.security.interfaces.DSAPublicKey) || sigAlgName.startsWith("dsa")) {
			oid = CMSSignedGenerator.ENCRYPTION_DSA;
		} else {
			throw new IllegalArgumentException("unsupported encryption algorithm " + sigAlgName);
		}

		return new AlgorithmIdentifier(new DERObjectIdentifier(oid), new DERNull());
	}

	public static AlgorithmIdentifier getDigestAlgorithmIdentifier(X509Certificate cert) {
		String oid = null;
		String sigAlgName = cert.getSigAlgName().toLowerCase();
		// Matching is by substring on the lower-cased name, in this order. "SHA256withRSA" becomes
		// "sha256withrsa", fails the sha1 and sha224 tests and matches sha256.
		if (sigAlgName.contains("sha1"))
			oid = CMSSignedGenerator.DIGEST_SHA1;
		else if (sigAlgName.contains("sha224"))
			oid = CMSSignedGenerator.DIGEST_SHA224;
		else if (sigAlgName.contains("sha256"))
			oid = CMSSignedGenerator.DIGEST_SHA256;
		else if (sigAlgName.contains("sha384"))
			oid = CMSSignedGenerator.DIGEST_SHA384;
		else if (sigAlgName.contains("sha512"))
			oid = CMSSignedGenerator.DIGEST_SHA512;
		else if (sigAlgName.contains("md5"))
			oid = CMSSignedGenerator.DIGEST_MD5;
		else {
			throw new IllegalArgumentException("unsupported digest algorithm " + sigAlgName);
		}

		return new AlgorithmIdentifier(new DERObjectIdentifier(oid), new DERNull());
	}

	/**
	 * Makes the same choice as getSignAlgorithmIdentifier but returns only the OID string.
	 */
	public static String getSignAlgorithmOID(X509Certificate cert) {
		String oid = null;
		String sigAlgName = cert.getSigAlgName().toLowerCase();
		PublicKey key = cert.getPublicKey();
		if ((key instanceof java.security.interfaces.RSAPublicKey) || sigAlgName.startsWith("rsa"))
			oid = CMSSignedGenerator.ENCRYPTION_RSA;
		else if ((key instanceof java.security.interfaces.DSAPublicKey) || sigAlgName.startsWith("dsa")) {
			oid = CMSSignedGenerator.ENCRYPTION_DSA;
		} else {
			throw new IllegalArgumentException("unsupported encryption algorithm " + sigAlgName);
		}

		return oid;
	}

	/**
	 * Uses the same ordered substring tests as getDigestAlgorithmIdentifier but returns only the
	 * OID string.
	 */
	public static String getDigestAlgorithmOID(X509Certificate cert) {
		String oid = null;
		String sigAlgName = cert.getSigAlgName().toLowerCase();
		if (sigAlgName.contains("sha1"))
			oid = CMSSignedGenerator.DIGEST_SHA1;
		else if (sigAlgName.contains("sha224"))
			oid = CMSSignedGenerator.DIGEST_SHA224;
		else if (sigAlgName.contains("sha256"))
			oid = CMSSignedGenerator.DIGEST_SHA256;
		else if (sigAlgName.contains("sha384"))
			oid = CMSSignedGenerator.DIGEST_SHA384;
		else if (sigAlgName.contains("sha512"))
			oid = CMSSignedGenerator.DIGEST_SHA512;
		else if (sigAlgName.contains("md5"))
			oid = CMSSignedGenerator.DIGEST_MD5;
		else {
			throw new IllegalArgumentException("unsupported digest algorithm " + sigAlgName);
		}

		return oid;
	}

	/**
	 * Only the MD5, SHA-1 and SHA-224 OIDs get names. Any other input, including the SHA-256 OID
	 * or null, is returned unchanged.
	 */
	public static String getDigestAlgName(String digestAlgOID) {

		if (CMSSignedGenerator.DIGEST_MD5.equals(digestAlgOID))
			return "MD5";
		if (CMSSignedGenerator.DIGEST_SHA1.equals(digestAlgOID))
			return "SHA1";
		if (CMSSignedGenerator.DIGEST_SHA224.equals(digestAlgOID))
			return "SHA224";
		return digestAlgOID;
	}

	/**
	 * The reverse of the sign OID choice: the DSA and RSA OIDs become "DSA" and "RSA", and any
	 * other input is returned unchanged.
	 */
	public static String getEncryptionAlgName(String encryptionAlgOID) {
		if (CMSSignedGenerator.ENCRYPTION_DSA.equals(encryptionAlgOID))
			return "DSA";
		if (CMSSignedGenerator.ENCRYPTION_RSA.equals(encryptionAlgOID))
			return "RSA";
		return encryptionAlgOID;
	}

}
