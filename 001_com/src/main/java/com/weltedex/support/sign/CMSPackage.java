/*
 * Builds a CMS SignedData whose signature is made outside this class, in two steps. The
 * constructor fixes the signed attributes: content type data, the signing time, and the digest of
 * the data under the algorithm CMSUtils picks for the signer certificate. getSigndata returns
 * their DER encoding for the caller to sign. getCMSPackage then puts that signature into a
 * SignerInfo for the certificate and assembles the package, either fresh or merged with an
 * existing package's digest algorithms, signers, certificates and CRLs. One instance keeps its
 * attributes, so the bytes that were signed and the bytes embedded are the same.
 */
package com.weltedex.support.sign;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;

import com.weltedex.support.CMSUtils;

/**
 * CMS SignedData built around a signature made elsewhere (on the token): getSigndata gives the DER
 * signed attributes (contentType, signingTime, messageDigest) to sign, getCMSPackage puts the
 * signature in, alone or as one more signer of an existing package.
 */
public class CMSPackage {

    private final X509Certificate signer;
    private final byte[] data;
    private final boolean withContent;
    private final AlgorithmIdentifier digestAlgorithm;
    private final DERSet signedAttributes;

    public CMSPackage(X509Certificate signer, Date signingTime, byte[] data) throws NoSuchAlgorithmException {
        this(signer, signingTime, data, true);
    }

    public CMSPackage(X509Certificate signer, Date signingTime, byte[] data, boolean withContent) throws NoSuchAlgorithmException {
        this.signer = signer;
        this.data = data;
        this.withContent = withContent;
        this.digestAlgorithm = CMSUtils.getDigestAlgorithmIdentifier(signer);
        // MessageDigest is looked up by the dotted OID of the chosen identifier, so a registered
        // provider must know that alias or NoSuchAlgorithmException is thrown.
        byte[] digest = MessageDigest.getInstance(digestAlgorithm.getObjectId().getId()).digest(data);
        ASN1EncodableVector attributes = new ASN1EncodableVector();
        attributes.add(new Attribute(CMSAttributes.contentType, new DERSet(PKCSObjectIdentifiers.data)));
        attributes.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(signingTime))));
        attributes.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(digest))));
        // Kept as a field so that getSigndata and the SignerInfo built later use this very set.
        this.signedAttributes = new DERSet(attributes);
    }

    public byte[] getSigndata() throws IOException {
        // The caller signs these attribute bytes, not the data itself; the message digest
        // attribute is what ties the signature to the data.
        return signedAttributes.getEncoded(ASN1Encodable.DER);
    }

    public CMSSignedData getCMSPackage(byte[] signature) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
            NoSuchProviderException, CertStoreException, CRLException, CertificateEncodingException, CMSException, IOException {
        return getCMSPackage(signature, null);
    }

    public CMSSignedData getCMSPackage(byte[] signature, CMSSignedData existing) throws InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, NoSuchProviderException, CertStoreException, CRLException, CertificateEncodingException,
            CMSException, IOException {
        // Without content the package is detached: the ContentInfo names only the data type, and a
        // verifier must get the data some other way.
        ContentInfo content = new ContentInfo(PKCSObjectIdentifiers.data, withContent ? new DEROctetString(data) : null);
        Set<DEREncodable> digestAlgorithms = new LinkedHashSet<DEREncodable>();
        ASN1EncodableVector signerInfos = new ASN1EncodableVector();
        Set<Object> certsAndCrls = new LinkedHashSet<Object>();
        // The signer certificate goes in first; the LinkedHashSet keeps insertion order and holds
        // a certificate equal to one already added only once.
        certsAndCrls.add(signer);
        if (existing != null) {
            SignedData old = SignedData.getInstance(existing.getContentInfo().getContent());
            // When merging, the existing encapsulated content replaces the one built above, so
            // this instance's data and withContent flag do not change what is carried.
            content = old.getEncapContentInfo();
            // Old digest algorithms and old signer infos are copied in their order; this signer's
            // entries are appended after them.
            for (int i = 0; i < old.getDigestAlgorithms().size(); i++) {
                digestAlgorithms.add(old.getDigestAlgorithms().getObjectAt(i));
            }
            for (int i = 0; i < old.getSignerInfos().size(); i++) {
                signerInfos.add(old.getSignerInfos().getObjectAt(i));
            }
            // Needs the BC provider registered, otherwise NoSuchProviderException is thrown.
            CertStore oldStore = existing.getCertificatesAndCRLs("Collection", "BC");
            certsAndCrls.addAll(oldStore.getCertificates(null));
            certsAndCrls.addAll(oldStore.getCRLs(null));
        }
        // Because digestAlgorithms is a set, an identifier equal to one already listed is kept
        // once.
        digestAlgorithms.add(digestAlgorithm);

        // Passing the mixed set through a CertStore separates the certificates from the CRLs
        // again.
        CertStore store = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certsAndCrls), "BC");
        Set<DEREncodable> certificates = new LinkedHashSet<DEREncodable>();
        for (Certificate cert : store.getCertificates(null)) {
            // Each certificate is re-parsed from its encoding into an ASN.1 object for the
            // SignedData certificates field.
            certificates.add(ASN1Object.fromByteArray(cert.getEncoded()));
        }
        ASN1EncodableVector crls = new ASN1EncodableVector();
        for (CRL crl : store.getCRLs(null)) {
            // Each CRL is cast to X509CRL to get its encoding.
            crls.add(ASN1Object.fromByteArray(((X509CRL) crl).getEncoded()));
        }

        // Issuer and serial number come from the parsed TBS part of the signer certificate and
        // identify the signer in the new SignerInfo.
        TBSCertificateStructure tbs = TBSCertificateStructure.getInstance(ASN1Object.fromByteArray(signer.getTBSCertificate()));
        signerInfos.add(new SignerInfo(new SignerIdentifier(new IssuerAndSerialNumber(tbs.getIssuer(), tbs.getSerialNumber())),
                digestAlgorithm, signedAttributes, CMSUtils.getSignAlgorithmIdentifier(signer), new DEROctetString(signature), null));

        // The CRL field is left null when there are no CRLs, rather than encoded as an empty set.
        SignedData signedData = new SignedData(toSet(digestAlgorithms), content, toSet(certificates),
                crls.size() == 0 ? null : new DERSet(crls), new DERSet(signerInfos));
        return new CMSSignedData(new ContentInfo(PKCSObjectIdentifiers.signedData, signedData));
    }

    /**
     * Copies the set into a DERSet in the set's iteration order.
     */
    private static DERSet toSet(Set<DEREncodable> items) {
        ASN1EncodableVector vector = new ASN1EncodableVector();
        for (DEREncodable item : items) {
            vector.add(item);
        }
        return new DERSet(vector);
    }
}
