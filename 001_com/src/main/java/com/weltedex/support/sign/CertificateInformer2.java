/*
 * Lists signing certificates on PKCS#11 tokens, decoding as few certificates per slot as it can.
 * For each slot with a token, it tries one chosen certificate first; only if that one lacks the
 * digitalSignature key usage does it walk the rest in order until one has it. The getCertificates
 * overloads resolve library paths through Utils and feed getCertificateInfo. That method loads the
 * driver, opens a session per slot, lists the certificate objects, picks one and wraps it with
 * slot and token details in a CertificateInfo. Every find-init is paired with find-final, and the
 * session is closed before the chosen certificate is parsed.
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

public class CertificateInformer2 {
	
    /**
     * Wraps the single module in a list for the list overload.
     */
    public List<CertificateInfo> getCertificates(Module module) throws CertificateException, PKCS11Exception, IOException {
    	List<Module> modules = new ArrayList<Module>();
    	modules.add(module);
        return getCertificates(modules);
    }
    
    /**
     * Modules whose library path resolves to null are skipped, and each driver's entries are
     * appended in module order.
     */
    public List<CertificateInfo> getCertificates(List<Module> modules) throws CertificateException, PKCS11Exception, IOException {
    	List<CertificateInfo> certInfos = new ArrayList<CertificateInfo>();
    	
    	for(Module module : modules){
    		String driverPath = Utils.getLibraryPath(module.libraryName);
    		if(driverPath != null){
    			List<CertificateInfo> tmpCertificates = getCertificateInfo(driverPath);
    			if(!tmpCertificates.isEmpty()){
    				certInfos.addAll(tmpCertificates);
    			}
    		}
    	}
    	return certInfos;
    }
    
    /**
     * Uses the modules that Constants loaded from its resource bundle.
     */
    public List<CertificateInfo> getCertificates() throws CertificateException, PKCS11Exception, IOException {
    	return getCertificates(Constants.MODULES);
    }
    
    /**
     * Builds at most one CertificateInfo per slot. A slot qualifies only if it has a token, at
     * least one certificate object and a certificate whose digitalSignature bit is set.
     */
    private List<CertificateInfo> getCertificateInfo(String path) throws CertificateException, PKCS11Exception, IOException{
        // PKCS11初始化参数
        CK_C_INITIALIZE_ARGS initArgs = new CK_C_INITIALIZE_ARGS();
        // The driver is therefore loaded with null initialization arguments rather than the object
        // created just above.
        initArgs = null;
        
        // 设置打开session标志
        long flags = 0;
        flags |= PKCS11Constants.CKF_SERIAL_SESSION;
        List<CertificateInfo> certInfos = new ArrayList<CertificateInfo>();
        try {
        	System.out.println("PKCS11 Loading....");
        	PKCS11 pkcs11=null;
    		// Loads the native driver at path and obtains its function list.
    		pkcs11 = PKCS11.getInstance(path,"C_GetFunctionList",initArgs, false);
    		System.out.println("PKCS11 Loaded");
        	
        	// 取机器上面的插槽数量
            long[] slots = pkcs11.C_GetSlotList(true);
            // C_GetSlotList(true) returns only slots that hold a token. The value printed below is
            // each slot ID.
            for (long slotID : slots) {
                System.out.println(new StringBuilder("slots size = ").append(slotID).toString());

                // 打开session
                long sessionId = -1;
                try {
                	// A slot whose session can't be opened is skipped.
                	sessionId =	pkcs11.C_OpenSession(slotID, flags, PKCS11Constants.NULL_PTR, null);
                	System.out.println(new StringBuilder("sessionId = ").append(sessionId).toString());
                } catch (PKCS11Exception ex) {
                	continue;
                }
                
                CK_SLOT_INFO slot_Info = pkcs11.C_GetSlotInfo(slotID);
                
                // 得到该session下的所有对象
                pkcs11.C_FindObjectsInit(sessionId, null);
                // The null template matches every object in the session, and at most 10000 handles
                // come back.
                long[] objects = pkcs11.C_FindObjects(sessionId, 10000);
            	System.out.println(new StringBuilder("object length = ").append(objects.length).toString());
                pkcs11.C_FindObjectsFinal(sessionId);
                
                // 查找证书ID
                List<Long> privateKeyValues = new ArrayList<Long>();
                
                // privateKeyValues collects the handles whose CKA_CLASS is certificate, in the
                // order the driver returned them.
                for (long obj : objects) {
                    CK_ATTRIBUTE temp[] = new CK_ATTRIBUTE[1];
                    temp[0] = new CK_ATTRIBUTE();
                    temp[0].type = PKCS11Constants.CKA_CLASS;
                    pkcs11.C_GetAttributeValue(sessionId, obj, temp);
                    long pValue = ((Long)temp[0].pValue).longValue();
                    if (pValue == PKCS11Constants.CKO_CERTIFICATE) {
                    	System.out.println(new StringBuilder("find certificate ：").append(obj).toString());
                        privateKeyValues.add(obj);
                    }
                }
                
                List<byte[]> keyIDs = new ArrayList<byte[]>();
                
                // Decodes DER with the SUN provider's X.509 factory. Without that provider,
                // NoSuchProviderException ends the scan at the catch below.
                CertificateFactory cf = CertificateFactory.getInstance("X509", "SUN");
                byte[] derEncodedCertificate = null;
                X509Certificate cert = null;
                
                //取出用户证书和签名证书在 findpool 的位置 并取出签名证书
                boolean isGetSingCert = false;
                long privKeyVa = 0L;
                // Picks one certificate to try first: the first one when fewer than four were
                // found, otherwise the third. A token with no certificate object (blank or freshly
                // initialized) is skipped.
                if (privateKeyValues.isEmpty()) {
                    // The session is closed here because continue skips the close further down.
                    pkcs11.C_CloseSession(sessionId);
                    continue;
                }
                if(privateKeyValues.size() < 4){
                	privKeyVa = privateKeyValues.get(0);
                }else{
                	privKeyVa = privateKeyValues.get(2);
                }
                {
                    CK_ATTRIBUTE[] temp = new CK_ATTRIBUTE[1];
                    temp[0] = new CK_ATTRIBUTE();
                    temp[0].type = PKCS11Constants.CKA_ID;
                    // Reads the chosen object's CKA_ID, then searches for certificate objects with
                    // that ID. The first handle found supplies the DER value that gets decoded.
                    pkcs11.C_GetAttributeValue(sessionId, privKeyVa, temp);
                    byte[] keyId = (byte[])temp[0].pValue;
					temp = new CK_ATTRIBUTE[2];
					temp[0] = new CK_ATTRIBUTE();
					temp[0].type = PKCS11Constants.CKA_CLASS;
					temp[0].pValue = new Long(PKCS11Constants.CKO_CERTIFICATE);
					temp[1] = new CK_ATTRIBUTE();
					temp[1].type = PKCS11Constants.CKA_ID;
					temp[1].pValue = keyId;
					pkcs11.C_FindObjectsInit(sessionId, temp);
					long[] certificate = pkcs11.C_FindObjects(sessionId, 10000);
					pkcs11.C_FindObjectsFinal(sessionId);
					
					temp = new CK_ATTRIBUTE[1];
					temp[0] = new CK_ATTRIBUTE();
					temp[0].type = PKCS11Constants.CKA_VALUE;
					pkcs11.C_GetAttributeValue(sessionId, certificate[0], temp);
					derEncodedCertificate = (byte[]) temp[0].pValue;
					X509Certificate tmpCert = (X509Certificate) cf.generateCertificate(
					        	new ByteArrayInputStream(derEncodedCertificate));
					if(tmpCert != null){
						System.out.println(new StringBuilder(" find one tempCert = ").append(tmpCert.getSerialNumber()).toString());
					    boolean[] keyUsage = tmpCert.getKeyUsage();
					    if (keyUsage != null) {
							// Index 0 of the key-usage array is the digitalSignature bit. A
							// certificate without the extension returns null and is left to the
							// fallback.
							System.out.println(new StringBuilder("cert keyUsage is signature = ").append(tmpCert.getKeyUsage()[0]).toString());
							if(tmpCert.getKeyUsage()[0]){
								System.out.println(new StringBuilder(" is signature cer 1 = ").append(tmpCert.getSerialNumber()).toString());
								cert = tmpCert;
								isGetSingCert = true;
							}
						}
					}
                }
                

                // 若果找不到key用法是签名的则遍历所有找第一个签名证书 
                if(!isGetSingCert){
	                // The fallback walks every certificate handle in order, including the one
	                // already tried, and stops at the first with digitalSignature set. Example:
	                // handles A (encryption), B (signing), C (signing), with A tried first, leave
	                // cert as B.
	                for (long privKeyVal : privateKeyValues) {
	                	{
		                    CK_ATTRIBUTE[] temp = new CK_ATTRIBUTE[1];
		                    temp[0] = new CK_ATTRIBUTE();
		                    temp[0].type = PKCS11Constants.CKA_ID;
		                    pkcs11.C_GetAttributeValue(sessionId, privKeyVal, temp);
		                    byte[] keyId = (byte[])temp[0].pValue;
							temp = new CK_ATTRIBUTE[2];
							temp[0] = new CK_ATTRIBUTE();
							temp[0].type = PKCS11Constants.CKA_CLASS;
							temp[0].pValue = new Long(PKCS11Constants.CKO_CERTIFICATE);
							temp[1] = new CK_ATTRIBUTE();
							temp[1].type = PKCS11Constants.CKA_ID;
							temp[1].pValue = keyId;
							pkcs11.C_FindObjectsInit(sessionId, temp);
							long[] certificate = pkcs11.C_FindObjects(sessionId, 10000);
							pkcs11.C_FindObjectsFinal(sessionId);
							temp = new CK_ATTRIBUTE[1];
							temp[0] = new CK_ATTRIBUTE();
							temp[0].type = PKCS11Constants.CKA_VALUE;
							pkcs11.C_GetAttributeValue(sessionId, certificate[0], temp);
							// This is overwritten on every pass, so it is non-null after the loop
							// even when nothing matched. In that case cert stays null and the slot
							// adds no entry.
							derEncodedCertificate = (byte[]) temp[0].pValue;
							X509Certificate tmpCert = (X509Certificate) cf.generateCertificate(
					            		new ByteArrayInputStream(derEncodedCertificate));
							if(tmpCert != null){
							    boolean[] keyUsage = tmpCert.getKeyUsage();
							    if (keyUsage != null && tmpCert.getKeyUsage()[0]) {
									cert = tmpCert;
									System.out.println(new StringBuilder(" is signature cer 2 = ").append(cert.getSerialNumber()).toString());
									break;
								}
							}
	                    }
	                }
                }
                
                Date endDate = new Date();
                
                // 取硬件相关的信息(token)
                CK_TOKEN_INFO tokenInfo = pkcs11.C_GetTokenInfo(slotID);
                
                // 取的其他附加的token的硬件信息
                Token token = new Token();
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
                    // Runs only when a signing certificate was chosen. Its to-be-signed bytes are
                    // re-parsed with BouncyCastle to reach the subject and issuer names.
                    byte[] tbsc = cert.getTBSCertificate();
                    ASN1InputStream ain = new ASN1InputStream(tbsc);
                    DERObject dob = ain.readObject();
                    TBSCertificateStructure tc = TBSCertificateStructure.getInstance(dob);
                    
                    // 取持有者证书信息
                    Object s = tc.getSubject().getValues(X509Name.CN);
                    // The owner is the string form of whatever getValues returns for the subject's
                    // CN attribute.
                    String owner = s != null ? s.toString(): "";

                    // 取颁发者证书信息
                    s = tc.getIssuer().getValues(X509Name.CN);
                    String issuer = s != null ? s.toString(): "";

                    // 取证书序列号
                    s = tc.getSubject().getValues(X509Name.SN);
                    // Taken from the subject's SN attribute, not from the certificate's serial
                    // number field.
                    String serialNumber = s != null ? s.toString(): "";
                    // Slot description and manufacturer are blank-padded CK_SLOT_INFO fields
                    // converted as they are.
                    CertificateInfo certInfo = new CertificateInfo(slotID, new String(slot_Info.slotDescription), new String(slot_Info.manufacturerID), path,
                            owner, issuer, serialNumber, cert, tc, token);
                    System.out.println(new StringBuilder("certInfo = ").append(certInfo.getSerialNumber()).toString());
                    certInfos.add(certInfo);
                }
            }
        } catch (IOException ex) {
            // Only the driver-not-found message is swallowed, returning what was collected so far.
            // Any other IOException reaches the caller.
            if (ex.getMessage().indexOf("The specified module could not be found.") == -1) throw ex;
        } catch (NoSuchProviderException e) {
        	// A missing SUN provider is printed, and the partial list is returned.
        	e.printStackTrace();
        }
        return certInfos;
    }
}
