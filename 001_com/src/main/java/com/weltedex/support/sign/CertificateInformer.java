/*
 * Scans PKCS#11 driver libraries for tokens and returns, for each slot, one certificate whose key
 * usage allows digital signatures. The getCertificates overloads resolve each Module's library
 * name to a path through Utils and pass it to getCertificateInfo. That method loads the driver,
 * walks the slots that hold a token, opens a session, lists the certificate objects and picks one.
 * The chosen certificate is parsed with BouncyCastle for its subject and issuer names and wrapped,
 * with slot and token details, in a CertificateInfo. Within a slot the calls follow PKCS#11 order:
 * open the session, run find-init/find/find-final triples, read attributes, then close.
 */
package com.weltedex.support.sign;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.X509Name;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class CertificateInformer {

    /**
     * Wraps the single module in a list so the list overload does the work.
     */
    public List<CertificateInfo> getCertificates(Module module) throws CertificateException, PKCS11Exception, IOException {
        List<Module> modules = new ArrayList<Module>();
        modules.add(module);
        return getCertificates(modules);
    }

    /**
     * Modules whose library path resolves to null are skipped silently. Each driver's results are
     * appended in module order, so the returned list may be empty but is never null.
     */
    public List<CertificateInfo> getCertificates(List<Module> modules) throws CertificateException, PKCS11Exception, IOException {
        List<CertificateInfo> certInfos = new ArrayList<CertificateInfo>();

        for (Module module : modules) {
            String driverPath = Utils.getLibraryPath(module.libraryName);
            if (driverPath != null) {
                List<CertificateInfo> tmpCertificates = getCertificateInfo(driverPath);
                if (!tmpCertificates.isEmpty()) {
                    certInfos.addAll(tmpCertificates);
                }
            }
        }
        return certInfos;
    }

    /**
     * Scans every module configured in Constants.MODULES, in bundle order.
     */
    public List<CertificateInfo> getCertificates() throws CertificateException, PKCS11Exception, IOException {
        return getCertificates(Constants.MODULES);
    }

    /**
     * Returns the entries found for one driver library. A slot that can't be opened, or that has
     * no certificate with the signature bit, adds nothing.
     */
    private List<CertificateInfo> getCertificateInfo(String path) throws CertificateException, PKCS11Exception, IOException {
        List<CertificateInfo> certInfos = new ArrayList<CertificateInfo>();
        try {
            // 默认
            final CK_C_INITIALIZE_ARGS initArgs = new CK_C_INITIALIZE_ARGS();

            // PKCS#11 requires the serial-session bit on every session. No read-write bit is
            // added, so the sessions opened below are read-only.
            long flags = 0;
            flags |= PKCS11Constants.CKF_SERIAL_SESSION;

            System.out.println("PKCS11 Loading....");
            PKCS11 pkcs11 = null;
            // Loads the native driver at path and obtains its function list.
            pkcs11 = PKCS11.getInstance(path, "C_GetFunctionList", initArgs, false);
            System.out.println("PKCS11 Loaded");

            // Passing true limits the list to slots that currently hold a token.
            final long[] slots = pkcs11.C_GetSlotList(true);
            for (final long slotID : slots) {
                // 打开session
                long sessionId = -1;
                try {
                    // A slot whose session can't be opened is skipped rather than aborting the
                    // whole scan.
                    sessionId = pkcs11.C_OpenSession(slotID, flags, PKCS11Constants.NULL_PTR, null);
                } catch (PKCS11Exception ex) {
                    continue;
                }

                final CK_SLOT_INFO slot_Info = pkcs11.C_GetSlotInfo(slotID);

                // 得到该token下的所有对象
                pkcs11.C_FindObjectsInit(sessionId, null);
                // The null template in the init call above matches every object in the session,
                // and at most 10000 handles come back. Each search must be finalized before the
                // next init on the same session.
                final long[] objects = pkcs11.C_FindObjects(sessionId, 10000);
                pkcs11.C_FindObjectsFinal(sessionId);

                // 查找证书ID
                final List<Long> privateKeyValues = new ArrayList<Long>();

                // privateKeyValues ends up holding the handles whose CKA_CLASS is certificate, in
                // the order the driver returned them.
                for (long obj : objects) {
                    final CK_ATTRIBUTE temp[] = new CK_ATTRIBUTE[1];
                    temp[0] = new CK_ATTRIBUTE();
                    temp[0].type = PKCS11Constants.CKA_CLASS;
                    pkcs11.C_GetAttributeValue(sessionId, obj, temp);
                    final long pValue = ((Long) temp[0].pValue).longValue();
                    if (pValue == PKCS11Constants.CKO_CERTIFICATE) {
                        privateKeyValues.add(obj);
                    }
                }

                // 查找私有key ID
                final List<byte[]> keyIDs = new ArrayList<byte[]>();
                // Reads CKA_ID of each certificate handle, keeping the same order.
                for (final long privKeyVal : privateKeyValues) {
                    final CK_ATTRIBUTE[] temp = new CK_ATTRIBUTE[1];
                    temp[0] = new CK_ATTRIBUTE();
                    temp[0].type = PKCS11Constants.CKA_ID;
                    pkcs11.C_GetAttributeValue(sessionId, privKeyVal, temp);
                    keyIDs.add((byte[])temp[0].pValue);
                }
                // find out certificates using object keyID
                final List<long[]> certificates = new ArrayList<long[]>();
                // For each ID, searches for certificate objects carrying that ID. Each entry of
                // certificates is the handle array of one search, and later code reads only its
                // first element.
                for (final byte[] keyId : keyIDs) {
                    final CK_ATTRIBUTE temp[] = new CK_ATTRIBUTE[2];
                    temp[0] = new CK_ATTRIBUTE();
                    temp[0].type = PKCS11Constants.CKA_CLASS;
                    temp[0].pValue = new Long(PKCS11Constants.CKO_CERTIFICATE);
                    temp[1] = new CK_ATTRIBUTE();
                    temp[1].type = PKCS11Constants.CKA_ID;
                    temp[1].pValue = keyId;
                    pkcs11.C_FindObjectsInit(sessionId, temp);
                    certificates.add(pkcs11.C_FindObjects(sessionId, 10000));
                    pkcs11.C_FindObjectsFinal(sessionId);
                }

                byte[] derEncodedCertificate = null;
                // Decodes DER with the SUN provider's X.509 factory. If that provider is absent,
                // the NoSuchProviderException is caught at the end of the method.
                final CertificateFactory cf = CertificateFactory.getInstance("X509", "SUN");
                X509Certificate cert = null;
                X509Certificate tmpCert = null;
                Date startDate = new Date();
                System.out.println(new StringBuilder(" certificates size = ").append(certificates.size()).toString());

                boolean isGetSignCert = false;
                // 首先优化选出签名证书
                {
                    // Fast path taken only when there are three or more entries, and it tries just
                    // the third. Example: with five entries, only index 2 is decoded here, and it
                    // is kept if its key usage marks digital signature.
                    long[] signCert = certificates.size() > 2 ? certificates.get(2) : null;
                    if (signCert != null) {
                        CK_ATTRIBUTE[] temp = new CK_ATTRIBUTE[1];
                        temp[0] = new CK_ATTRIBUTE();
                        temp[0].type = PKCS11Constants.CKA_VALUE;
                        pkcs11.C_GetAttributeValue(sessionId, signCert[0], temp);
                        derEncodedCertificate = (byte[]) temp[0].pValue;
                        tmpCert = (X509Certificate) cf.generateCertificate(
                                new ByteArrayInputStream(derEncodedCertificate));
                        //find cert if key usage is digital signature
                        if (tmpCert != null) {
                            boolean[] keyUsage = tmpCert.getKeyUsage();
                            // Index 0 of the X.509 key-usage array is the digitalSignature bit. A
                            // certificate without the extension returns null and is passed over.
                            if (keyUsage != null && tmpCert.getKeyUsage()[0]) {
                                cert = tmpCert;
                                isGetSignCert = true;
                            }
                        }
                    }
                }
                // 若果找不到则遍历所有证书，取最后一个key用法是签名的证书
                if (!isGetSignCert) {
                    for (final long[] certificate : certificates) {
                        if (certificate != null) {
                            final CK_ATTRIBUTE[] temp = new CK_ATTRIBUTE[1];
                            temp[0] = new CK_ATTRIBUTE();
                            temp[0].type = PKCS11Constants.CKA_VALUE;
                            pkcs11.C_GetAttributeValue(sessionId, certificate[0], temp);
                            derEncodedCertificate = (byte[]) temp[0].pValue;
                            tmpCert = (X509Certificate) cf.generateCertificate(
                                    new ByteArrayInputStream(derEncodedCertificate));
                            //find cert if key usage is digital signature
                            if (tmpCert != null) {
                                boolean[] keyUsage = tmpCert.getKeyUsage();
                                if (keyUsage != null && tmpCert.getKeyUsage()[0]) {
                                    cert = tmpCert;
                                }
                            }
                        }
                    }
                }

                Date endDate = new Date();
                // The printed time covers both the fast path and the fallback scan.
                System.out.println(new StringBuilder("Get Sign Cert Use Time = ").append(endDate.getTime() - startDate.getTime()).toString());
                // 取硬件相关的信息(token)
                final CK_TOKEN_INFO tokenInfo = pkcs11.C_GetTokenInfo(slotID);

                // 取的其他附加的token的硬件信息
                final Token token = new Token();
                // Token info strings are fixed-width, blank-padded PKCS#11 fields, and new String
                // keeps the padding.
                token.setFirmwareVersion(tokenInfo.firmwareVersion.toString());
                token.setFlag(String.valueOf(tokenInfo.flags));
                token.setHardwareVersion(tokenInfo.hardwareVersion.toString());
                token.setLabel(new String(tokenInfo.label));
                token.setManufacturerID(new String(tokenInfo.manufacturerID));
                token.setModel(new String(tokenInfo.model));
                token.setSerialNumber(new String(tokenInfo.serialNumber));

                // 关闭session
                pkcs11.C_CloseSession(sessionId);

                // 取证书信息
                if (derEncodedCertificate != null && cert != null) {
                    // Reached only when a signing certificate was chosen. If none qualified, cert
                    // stays null even though derEncodedCertificate holds the last bytes read, and
                    // the slot adds no entry. The to-be-signed bytes are re-parsed with
                    // BouncyCastle to reach the names.
                    final byte[] tbsc = cert.getTBSCertificate();
                    final ASN1InputStream ain = new ASN1InputStream(tbsc);
                    final DERObject dob = ain.readObject();
                    final TBSCertificateStructure tc = TBSCertificateStructure.getInstance(dob);

                    // 取持有者证书信息
                    Object s = tc.getSubject().getValues(X509Name.CN);
                    // The owner is the string form of whatever getValues returns for the subject's
                    // CN attribute.
                    final String owner = s != null ? s.toString() : "";

                    // 取颁发者证书信息
                    s = tc.getIssuer().getValues(X509Name.CN);
                    final String issuer = s != null ? s.toString() : "";

                    // 取证书序列号
                    s = tc.getSubject().getValues(X509Name.SN);
                    // Taken from the subject's SN attribute, not from cert.getSerialNumber().
                    final String serialNumber = s != null ? s.toString() : "";
                    // Slot description and manufacturer come from blank-padded CK_SLOT_INFO char
                    // arrays and are converted as they are.
                    CertificateInfo certInfo = new CertificateInfo(slotID, new String(slot_Info.slotDescription), new String(slot_Info.manufacturerID), path, owner, issuer, serialNumber, cert, tc, token);
                    System.out.println(new StringBuilder("certInfo = ").append(certInfo.getSerialNumber()).toString());
                    certInfos.add(certInfo);
                }

            }
        } catch (IOException ex) {
            // An IOException whose message contains the driver-not-found text is swallowed, and
            // the entries collected so far are returned. Any other IOException reaches the caller.
            if (ex.getMessage().indexOf("The specified module could not be found.") == -1)
                throw ex;
        } catch (NoSuchProviderException e) {
            // A missing SUN provider is only printed, and the method returns whatever was
            // collected before it.
            e.printStackTrace();
        }

        return certInfos;
    }
}
