/*
 * Signs data and encrypts or decrypts key bytes with credentials held on a PKCS#11 token, through
 * the JDK SunPKCS11 provider, with Bouncy Castle registered for the CMS work. login builds a
 * freshly named provider from Utils.getConfigFile, unlocks the token keystore with the PIN and
 * stores one certificate and private key in shared fields. sign, signAsCMSEncoded and
 * multipleSignAsCMSEncoded read those fields, so login must run before them. encryptKey and
 * decryptKey do their own login and overwrite the same fields with a key-encipherment certificate,
 * which changes the key later signing calls use. logout drops the fields and empties the provider.
 */
package com.weltedex.support.sign;

import com.weltedex.support.PKCS11Exception;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CRLException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.login.LoginException;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class PKCS11Signer {

	/**
	 * Token keystore; null before the first login and after logout, and replaced by each login,
	 * encryptKey and decryptKey.
	 */
	private KeyStore ks  = null;
	/**
	 * Certificate chosen by the last login, encryptKey or decryptKey; its signature algorithm name
	 * and public key drive every signing and encryption call.
	 */
	private X509Certificate signCert = null;
	/**
	 * Private key from the same alias as signCert, read from the token; it is cast to PrivateKey
	 * at each use.
	 */
	private Key signPrivKey = null;
	/**
	 * Provider configured on each login; every call makes a new instance with its own unique name
	 * and registers it.
	 */
	private Provider sunPPKCS11Provider = null;
    private String driverPath;
    private long slotId;
    
    
    /**
     * Only stores the slot and driver path and registers Bouncy Castle once per JVM; the token is
     * not opened until login.
     */
    public PKCS11Signer(long slotId, String driverPath){
        this.slotId = slotId;
        this.driverPath = driverPath;

        if (Security.getProvider("BC") == null) {
            Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
        }
    }
    
	/**
	 * ログイン処理
	 *
	 * @throws KeyStoreException
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws UnrecoverableKeyException
	 *
	 */
	public void login(String password) 
            throws KeyStoreException, 
            IOException, 
            NoSuchAlgorithmException, 
            CertificateException, 
            UnrecoverableKeyException, PKCS11Exception {
            
        // The "--" prefix makes configure read the argument as inline configuration text instead
        // of a file path.
        sunPPKCS11Provider = Security.getProvider("SunPKCS11").configure("--" + Utils.getConfigFile(slotId, driverPath));
        System.out.println("Add provider "+sunPPKCS11Provider.getName());
        Security.addProvider(sunPPKCS11Provider);
         
        System.out.println("keyStore = " + ks);
        if (ks != null) {
            System.out.println("Set keyStroe is NULL");
            ks = null;
		}
         
        System.out.println("Get keyStroe instance");
        // Naming the provider binds the keystore to this slot's configuration rather than to any
        // PKCS11 keystore registered earlier.
        ks = KeyStore.getInstance("PKCS11", sunPPKCS11Provider);
        System.out.println("KeyStore ："+ks);
        System.out.println("Load keyStroe");
        // A null stream with the PIN logs in to the token; per the KeyStore contract a wrong PIN
        // is reported as an IOException.
        ks.load(null, password.toCharArray());
                    
        // 証書リストと秘密鍵を取得する
        signCert = null;
        signPrivKey = null;

        Enumeration<String> aliases = ks.aliases();
        System.out.println("Get All Cert by Aliases" );
        // The first alias whose certificate has digitalSignature (key usage index 0) wins. If none
        // has it, the last alias stays selected. If there are no aliases, both fields stay null
        // and signing fails. An entry without a certificate or without a key usage extension is
        // passed over.
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            
            // 取得した証明書が"署名用"の場合、秘密鍵を取得する
            signCert = (X509Certificate) ks.getCertificate(alias);
            // No per-entry password is given; access relies on the token login done by load.
            signPrivKey = ks.getKey(alias, null);
            if (signCert != null && signCert.getKeyUsage() != null && signCert.getKeyUsage()[0]) {// デジタル署名
                System.out.println("Signatural Cert is loaded.....");
                break;
            }
        }
	}
	/**
	 * ログアウト処理
	 *
	 */
	public void logout() throws LoginException {
		// Must follow a login, encryptKey or decryptKey, since sunPPKCS11Provider is dereferenced
		// below.
		System.out.println("Do Logout");
		ks = null;
		signCert      = null;
		signPrivKey   = null;
		System.out.println("provider clear");
		// clear empties the provider's service entries; the provider object itself stays
		// registered in Security.
		sunPPKCS11Provider.clear();
		System.out.println("provider cleared");
		sunPPKCS11Provider = null;
	}

	/**
	 * ハッシュ値に対して"PKCS1ベース"で署名する
	 *
	 * @param data
	 *
	 */
	public byte[] sign(byte[] data) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		// getSigAlgName is the algorithm the issuer used to sign the certificate, so a certificate
		// issued with SHA256withRSA makes this a SHA-256 RSA PKCS#1 signature; data is hashed
		// inside the Signature.
		Signature  signer = Signature.getInstance(signCert.getSigAlgName());
		// The provider is chosen by JCA from those that accept the token key; signCert and
		// signPrivKey must be set by login.
		signer.initSign((PrivateKey) signPrivKey);
		signer.update(data);
		byte[] signedData = signer.sign();
		return signedData;
	}

    /**
     * withContent is passed unchanged to CMSPackage; the encoded result is parsed back into a
     * CMSSignedData object.
     */
    public CMSSignedData signAsCMSPackage(byte[] data, boolean withContent)
		throws KeyStoreException,
			NoSuchAlgorithmException,
			UnrecoverableKeyException,
			SignatureException,
			InvalidAlgorithmParameterException,
			CertStoreException,
			CRLException,
			IOException, NoSuchProviderException, CMSException, CertificateEncodingException, InvalidKeyException {
        return new CMSSignedData(signAsCMSEncoded(data, withContent));
    }
    /**
	 *
	 * @param data
	 * @return
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws UnrecoverableKeyException
	 * @throws SignatureException
	 * @throws InvalidAlgorithmParameterException
	 * @throws CertStoreException
	 * @throws CRLException
	 * @throws IOException
	 * @throws NoSuchProviderException
	 * @throws CMSException
	 * @throws CertificateEncodingException
	 * @throws InvalidKeyException
	 */
	public byte[] signAsCMSEncoded(byte[] data, boolean withContent)
		throws KeyStoreException,
			NoSuchAlgorithmException,
			UnrecoverableKeyException,
			SignatureException,
			InvalidAlgorithmParameterException,
			CertStoreException,
			CRLException,
			IOException, NoSuchProviderException, CMSException, CertificateEncodingException, InvalidKeyException {
		try
		{
			// The current time is what CMSPackage receives as the signing time.
			CMSPackage cmsPackage = new CMSPackage( signCert, new Date(), data, withContent);
	//		ビルドしたシグネチャオブジェクトをここで使う、つまりハッシュ値に対してPKCS1ベースで署名する
			Signature  signer = Signature.getInstance(signCert.getSigAlgName());
			signer.initSign((PrivateKey) signPrivKey);
			signer.update(cmsPackage.getSigndata());
			byte[] signedData = signer.sign();
			// The raw signature goes back into the same CMSPackage, which assembles the package;
			// getEncoded returns its ASN.1 bytes.
			return cmsPackage.getCMSPackage(signedData).getEncoded();
		} catch (InvalidAlgorithmParameterException e1) {
			 throw e1;
		} catch (CertStoreException e1) {
			 throw e1;
		} catch (CRLException e1) {
			 throw e1;
		} catch (NoSuchProviderException e1) {
			 throw e1;
		} catch (IOException e1) {
			 throw e1;
		} catch (CMSException e1) {
			 throw e1;
		} catch (CertificateEncodingException e1) {
			 throw e1;
		} catch (InvalidKeyException e1) {
			 throw e1;
		} catch (NoSuchAlgorithmException e1) {
			 throw e1;
		} catch (SignatureException e1) {
			 throw e1;
		}
	}

	public CMSSignedData multipleSignAsCMSPackage(CMSSignedData cmsSignedData)
		throws KeyStoreException,
			NoSuchAlgorithmException,
			UnrecoverableKeyException,
			SignatureException,
			InvalidAlgorithmParameterException,
			CertStoreException,
			CRLException,
			IOException, NoSuchProviderException, CMSException, CertificateEncodingException, InvalidKeyException, PKCS11Exception {
        // Round-trips through the encoded form so the work happens in multipleSignAsCMSEncoded.
        return new CMSSignedData(multipleSignAsCMSEncoded(cmsSignedData.getEncoded()));
    }


    /**
	 *
	 * @param cmsData
	 * @return
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws UnrecoverableKeyException
	 * @throws SignatureException
	 * @throws InvalidAlgorithmParameterException
	 * @throws CertStoreException
	 * @throws CRLException
	 * @throws IOException
	 * @throws NoSuchProviderException
	 * @throws CMSException
	 * @throws CertificateEncodingException
	 * @throws InvalidKeyException
	 *
	 */
	public byte[] multipleSignAsCMSEncoded(byte[] cmsData)
		throws KeyStoreException,
			NoSuchAlgorithmException,
			UnrecoverableKeyException,
			SignatureException,
			InvalidAlgorithmParameterException,
			CertStoreException,
			CRLException,
			IOException, NoSuchProviderException, CMSException, CertificateEncodingException, InvalidKeyException, PKCS11Exception {
		try
		{
	        CMSSignedData oldSignedData = new CMSSignedData(cmsData);

	        // A package without encapsulated content yields null here; the cast expects the
	        // content object to be a byte array.
	        byte[] originalData = oldSignedData.getSignedContent() == null ? null : (byte[])oldSignedData.getSignedContent().getContent();
	        // Another signer can only be added when the content to sign travels inside the
	        // package.
	        if (originalData == null) {
	        	throw PKCS11Exception.THERE_IS_NO_CONTENT_IN_PACKAGE;
	        }

	        // The new signer signs the content extracted from the old package, so both signers
	        // cover the same bytes.
	        CMSPackage cmsPackage = new CMSPackage( signCert, new Date(), originalData);
	//		ビルドしたシグネチャオブジェクトをここで使う、つまりハッシュ値に対してPKCS1ベースで署名する
			Signature  signer = Signature.getInstance(signCert.getSigAlgName());
			signer.initSign((PrivateKey) signPrivKey);
			signer.update(cmsPackage.getSigndata());
			byte[] signedData = signer.sign();
			// The old package is given to CMSPackage together with the new signature to build the
			// combined package.
			return cmsPackage.getCMSPackage(signedData, oldSignedData).getEncoded();
		} catch (InvalidAlgorithmParameterException e1) {
			 throw e1;
		} catch (CertStoreException e1) {
			 throw e1;
		} catch (CRLException e1) {
			 throw e1;
		} catch (NoSuchProviderException e1) {
			 throw e1;
		} catch (IOException e1) {
			 throw e1;
		} catch (CMSException e1) {
			 throw e1;
		} catch (CertificateEncodingException e1) {
			 throw e1;
		} catch (InvalidKeyException e1) {
			 throw e1;
		} catch (NoSuchAlgorithmException e1) {
			 throw e1;
		} catch (SignatureException e1) {
			 throw e1;
		}
	}

	/**
	 * Logs in on its own, selects a certificate and encrypts data with that certificate's public
	 * key, so the private key is not needed to encrypt. Returns null when a caught cipher or
	 * algorithm exception is printed.
	 */
	public byte[] encryptKey(String password, byte[] data)
            throws KeyStoreException, 
            IOException, 
            NoSuchAlgorithmException, 
            CertificateException, 
            UnrecoverableKeyException, PKCS11Exception
    {
        byte[] bb = null;
        try 
        {
            sunPPKCS11Provider = Security.getProvider("SunPKCS11").configure("--" + Utils.getConfigFile(slotId, driverPath));
            Security.addProvider(sunPPKCS11Provider);        
            // Without a provider argument JCA returns the first registered provider offering the
            // PKCS11 keystore type, so the result depends on registration order.
            ks = KeyStore.getInstance("PKCS11");
            ks.load(null, password.toCharArray());

            // 証書リストと秘密鍵を取得する
            signCert = null;
            signPrivKey = null;

            Enumeration<String> aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();

                // 取得した証明書が"鍵暗号用"の場合、その証明書を使う
                signCert = (X509Certificate) ks.getCertificate(alias);
                signPrivKey = ks.getKey(alias, null);
                // Key usage index 2 is keyEncipherment; the loop otherwise leaves the last alias
                // selected, and with no aliases signCert stays null.
                if (signCert != null && signCert.getKeyUsage() != null && signCert.getKeyUsage()[2]) {
                    break;
                }
            }
            PrivateKey privateKey = (PrivateKey) signPrivKey;
            // PKCS#1 v1.5 padding limits input to the modulus length minus 11 bytes, for example
            // 256 − 11 = 245 bytes with a 2048-bit key.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, signCert.getPublicKey());

            // bb is the encrypted key
            bb = cipher.doFinal(data);
        } 
        catch (NoSuchAlgorithmException e) 
        {
            e.printStackTrace();
        } 
        catch (NoSuchPaddingException e) 
        {
                        e.printStackTrace();
        } 
        catch (InvalidKeyException e) 
        {
            e.printStackTrace();
        } 
        catch (IllegalBlockSizeException e) 
        {
            e.printStackTrace();
        } 
        catch (BadPaddingException e) 
        {
            e.printStackTrace();
        }
		// Stays null if any caught exception occurred before doFinal finished.
		return bb;
    }

	/**
	 * Mirror of encryptKey: logs in, selects the keyEncipherment certificate and decrypts value
	 * with its private key on the token. Input must be one RSA block, for example 256 bytes for a
	 * 2048-bit key. Returns null on any caught exception.
	 */
	public byte[] decryptKey(String password, byte[] value)
            throws KeyStoreException,
			IOException,
			NoSuchAlgorithmException,
			CertificateException,
            UnrecoverableKeyException, PKCS11Exception, NoSuchProviderException {
        byte[] bb = null;
        try 
        {
            sunPPKCS11Provider = Security.getProvider("SunPKCS11").configure("--" + Utils.getConfigFile(slotId, driverPath));
            Security.addProvider(sunPPKCS11Provider);        
            ks = KeyStore.getInstance("PKCS11");
            ks.load(null, password.toCharArray());

            // 証書リストと秘密鍵を取得する
            signCert = null;
            signPrivKey = null;

			// Bouncy Castle is normally already registered by the constructor, so this branch only
			// runs if it was removed.
			if(Security.getProvider("BC") == null)
			{
				Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
			}

			// Prints the registered providers in preference order, which is the order JCA uses to
			// pick the Cipher below.
			for(Provider pro : Security.getProviders()) {
                System.out.println(pro.getName());
            }

			Enumeration<String> aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();

                // 取得した証明書が"鍵暗号用"の場合、その秘密鍵を使う
                signCert = (X509Certificate) ks.getCertificate(alias);
                signPrivKey = ks.getKey(alias, null);
                if (signCert != null && signCert.getKeyUsage() != null && signCert.getKeyUsage()[2]) {
                    break;
                }
            }
            PrivateKey privateKey = (PrivateKey) signPrivKey;
			// The padding name is matched without regard to case, so this is the same
			// transformation as in encryptKey.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
			
            // bb is the decrypted key
            bb = cipher.doFinal(value);

        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        } 
        catch (NoSuchPaddingException e) 
        {
			e.printStackTrace();
        } 
        catch (InvalidKeyException e) 
        {
            e.printStackTrace();
        } 
        catch (IllegalBlockSizeException e) 
        {
            e.printStackTrace();
        } 
        catch (BadPaddingException e) 
        {
            e.printStackTrace();
        }
		return bb;
    }
}
