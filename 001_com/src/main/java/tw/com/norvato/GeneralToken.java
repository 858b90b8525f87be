/*
 * Declares an abstract smart-token interface in which certificates and keys are chosen by an
 * integer id. A caller checks the token is present, logs in with a password, reads a certificate,
 * and then signs data or unwraps encrypted data or a wrapped key. The static block builds five
 * DigestInfo prefix arrays once, when the class loads. Implementations share these arrays, because
 * the fields have package access.
 */
package tw.com.norvato;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

/**
 * DER-encoded DigestInfo prefixes are kept here for PKCS#1 v1.5 signing.
 */
public abstract class GeneralToken {
    
    /**
     * The arrays are not final and are visible across tw.com.norvato, so every class in the
     * package reads the same instances that the static block filled.
     */
    static byte[] SHA1_HEADER;
    static byte[] MD5_HEADER;
    static byte[] SHA256_HEADER;
    static byte[] SHA384_HEADER;
    static byte[] SHA512_HEADER;
    
    static {
        
        // The lengths differ by algorithm: 15 bytes here, 18 for MD5 and 19 for each SHA-2
        // variant. Code that uses a prefix must take that array's own length, not a fixed size.
        SHA1_HEADER = new byte[15];
        SHA1_HEADER[0] = 0x30;
        SHA1_HEADER[1] = 0x21;
        SHA1_HEADER[2] = 0x30;
        SHA1_HEADER[3] = 0x9;
        SHA1_HEADER[4] = 0x6;
        SHA1_HEADER[5] = 0x5;
        SHA1_HEADER[6] = 0x2b;
        SHA1_HEADER[7] = 0xe;
        SHA1_HEADER[8] = 0x3;
        SHA1_HEADER[9] = 0x2;
        SHA1_HEADER[10] = 0x1a;
        SHA1_HEADER[11] = 0x5;
        SHA1_HEADER[12] = 0x0;
        SHA1_HEADER[13] = 0x4;
        SHA1_HEADER[14] = 0x14;
                
        MD5_HEADER = new byte[18];
        MD5_HEADER[0] = 0x30;
        MD5_HEADER[1] = 0x20;
        MD5_HEADER[2] = 0x30;
        MD5_HEADER[3] = 0xc;
        MD5_HEADER[4] = 0x6;
        MD5_HEADER[5] = 0x8;
        MD5_HEADER[6] = 0x2a;
        // The (byte) casts are needed because values above 0x7f do not fit a signed Java byte
        // without one.
        MD5_HEADER[7] = (byte) 0x86;
        MD5_HEADER[8] = 0x48;
        MD5_HEADER[9] = (byte) 0x86;
        MD5_HEADER[10] = (byte) 0xf7;
        MD5_HEADER[11] = 0xd;
        MD5_HEADER[12] = 0x2;
        MD5_HEADER[13] = 0x5;
        MD5_HEADER[14] = 0x5;
        // Index 15 is never assigned, so it keeps the zero that new byte[18] gives every element.
        MD5_HEADER[16] = 0x4;
        MD5_HEADER[17] = 0x10;
        
        // The three SHA-2 prefixes match except at indices 1, 14 and 18. Only those positions need
        // checking when comparing them.
        SHA256_HEADER = new byte[19];
        SHA256_HEADER[0] = 0x30;
        SHA256_HEADER[1] = 0x31;
        SHA256_HEADER[2] = 0x30;
        SHA256_HEADER[3] = 0xd;
        SHA256_HEADER[4] = 0x6;
        SHA256_HEADER[5] = 0x9;
        SHA256_HEADER[6] = 0x60;
        SHA256_HEADER[7] = (byte) 0x86;
        SHA256_HEADER[8] = 0x48;
        SHA256_HEADER[9] = 0x1;
        SHA256_HEADER[10] = 0x65;
        SHA256_HEADER[11] = 0x3;
        SHA256_HEADER[12] = 0x4;
        SHA256_HEADER[13] = 0x2;
        SHA256_HEADER[14] = 0x1;
        SHA256_HEADER[15] = 0x05;
        SHA256_HEADER[16] = 0x00;
        SHA256_HEADER[17] = 0x04;
        SHA256_HEADER[18] = 0x20;
        
        SHA384_HEADER = new byte[19];
        SHA384_HEADER[0] = 0x30;
        SHA384_HEADER[1] = 0x41;
        SHA384_HEADER[2] = 0x30;
        SHA384_HEADER[3] = 0xd;
        SHA384_HEADER[4] = 0x6;
        SHA384_HEADER[5] = 0x9;
        SHA384_HEADER[6] = 0x60;
        SHA384_HEADER[7] = (byte) 0x86;
        SHA384_HEADER[8] = 0x48;
        SHA384_HEADER[9] = 0x1;
        SHA384_HEADER[10] = 0x65;
        SHA384_HEADER[11] = 0x3;
        SHA384_HEADER[12] = 0x4;
        SHA384_HEADER[13] = 0x2;
        SHA384_HEADER[14] = 0x2;
        SHA384_HEADER[15] = 0x5;
        SHA384_HEADER[16] = 0x0;
        SHA384_HEADER[17] = 0x4;
        SHA384_HEADER[18] = 0x30;
        
        SHA512_HEADER = new byte[19];
        SHA512_HEADER[0] = 0x30;
        SHA512_HEADER[1] = 0x51;
        SHA512_HEADER[2] = 0x30;
        SHA512_HEADER[3] = 0xd;
        SHA512_HEADER[4] = 0x6;
        SHA512_HEADER[5] = 0x9;
        SHA512_HEADER[6] = 0x60;
        SHA512_HEADER[7] = (byte) 0x86;
        SHA512_HEADER[8] = 0x48;
        SHA512_HEADER[9] = 0x1;
        SHA512_HEADER[10] = 0x65;
        SHA512_HEADER[11] = 0x3;
        SHA512_HEADER[12] = 0x4;
        SHA512_HEADER[13] = 0x2;
        SHA512_HEADER[14] = 0x3;
        SHA512_HEADER[15] = 0x5;
        SHA512_HEADER[16] = 0x0;
        SHA512_HEADER[17] = 0x4;
        SHA512_HEADER[18] = 0x40;
    }
    
    /**
     * The constructor is package-private, so only classes in tw.com.norvato can extend this type.
     */
    GeneralToken() {
        
    }
    
    public abstract boolean isTokenPresent();
    
    /**
     * Tests passes Token.ID_SIGN or Token.ID_ENCRYPT here, choosing which certificate on the token
     * is returned.
     */
    public abstract X509Certificate getCert(int id);
    
    public abstract boolean login(String password);
    
    public abstract boolean logout();
    
    public abstract byte[] signSHA1(int id, byte[] data);
    
    public abstract byte[] signMD5(int id, byte[] data);
    
    public abstract byte[] signRAW(int id, byte[] data);
    
    /**
     * The algorithm is a name string such as "SHA1withRSA". It declares NoSuchAlgorithmException,
     * so an implementation can reject a name it does not support, and Tests treats a null result
     * as a failed signature.
     */
    public abstract byte[] sign(int id, byte[] data, String sa) throws NoSuchAlgorithmException;
    
    public abstract byte[] unwrap(int id, byte[] data);
    
    /**
     * Tests wraps a key with the certificate's public key, passes "AES" as the algorithm, and
     * treats null as a failed unwrap.
     */
    public abstract Key unwrap(int id, byte[] data, String wrappedKeyAlgorithm) throws InvalidKeyException, NoSuchAlgorithmException;
    
}
