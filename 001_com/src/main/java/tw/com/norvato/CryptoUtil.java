/*
 * Checks a signature against a certificate's public key, and encrypts a key to that public key
 * with RSA PKCS#1 v1.5, the form the card decrypts in Token.unwrap.
 */
package tw.com.norvato;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class CryptoUtil {

    /**
     * @return whether signature is the signature of data with the certificate's key
     */
    public static boolean verify(X509Certificate cert, byte[] data, byte[] signature, String algorithm) throws NoSuchAlgorithmException {
        try {
            Signature verifier = Signature.getInstance(algorithm);
            // Given a certificate, initVerify rejects one whose critical key usage does not allow
            // signatures, with InvalidKeyException, which this method reports as false.
            verifier.initVerify(cert);
            verifier.update(data);
            return verifier.verify(signature);
        } catch (InvalidKeyException | SignatureException e) {
            // Key problems and malformed signatures give false, while an unknown algorithm name
            // still throws NoSuchAlgorithmException.
            return false;
        }
    }

    /**
     * Encrypts a key (RSA PKCS#1 v1.5) with the certificate's public key; Token.unwrap opens it.
     */
    public static byte[] wrap(X509Certificate cert, byte[] key) throws InvalidKeyException, IllegalBlockSizeException, NoSuchAlgorithmException {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
            // With PKCS#1 v1.5 padding the key must be at least 11 bytes shorter than the modulus;
            // for example, a 2048-bit RSA key takes at most 245 bytes.
            return cipher.doFinal(key);
        } catch (NoSuchPaddingException e) {
            // Padding failures are rethrown as the declared exception types, so callers catch
            // fewer kinds.
            throw new NoSuchAlgorithmException(e);
        } catch (BadPaddingException e) {
            throw new IllegalBlockSizeException(e.getMessage());
        }
    }
}
