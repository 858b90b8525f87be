/*
 * Drives a PKCS#11 library through the JDK's sun.security.pkcs11 wrapper so that each Token acts
 * as one card slot: it lists slots, logs in, and signs and decrypts with keys found by a one-byte
 * CKA_ID. The library handle is static and must be loaded by initialize before any other call.
 * Sessions are cached per slot in a static map that every Token of that slot shares. Each
 * operation opens or reuses the slot's session and looks up the key object. On a PKCS#11 error it
 * drops the cached session when the code shows the card or session is gone, then returns null or
 * false instead of throwing. Signing builds a PKCS#1 DigestInfo from a digest header constant and
 * the hash, and signs it raw.
 */
package tw.com.norvato;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * A token (a card in a reader slot) of the PKCS#11 library that Module loaded as P11JNI. The key
 * pairs are found by their CKA_ID: ID_SIGN for signing, ID_ENCRYPT for key encipherment.
 */
public class Token extends GeneralToken {

    /**
     * These ids are matched as a single CKA_ID byte; for example, ID_SIGN looks for an object
     * whose CKA_ID is the one byte 01.
     */
    public static final int ID_SIGN = 1;
    public static final int ID_ENCRYPT = 2;

    /** PKCS#11 return values */
    private static final long CKR_DEVICE_REMOVED = 0x32, CKR_KEY_HANDLE_INVALID = 0x60, CKR_SESSION_CLOSED = 0xB0,
            CKR_SESSION_HANDLE_INVALID = 0xB3, CKR_TOKEN_NOT_PRESENT = 0xE0, CKR_USER_ALREADY_LOGGED_IN = 0x100;

    /**
     * Set by initialize; until then it is null, and calls that use it throw NullPointerException.
     */
    private static PKCS11 pkcs11;
    /** one session per slot, shared by the Token objects of that slot */
    private static final Map<Long, Long> SESSIONS = new HashMap<Long, Long>();

    private final long slot;

    Token(int id) {
        // The mask reads the int as unsigned; for example, id -1 becomes slot 4294967295 instead
        // of -1L.
        this.slot = id & 0xFFFFFFFFL;
    }

    /**
     * Opens the library file of P11JNI found on java.library.path.
     * @return 0 on success, else the PKCS#11 error code (or -1 when the library is not found)
     */
    static long initialize() {
        // mapLibraryName gives the platform file name, for example P11JNI.dll on Windows or
        // libP11JNI.so on Linux.
        String name = System.mapLibraryName("P11JNI");
        // Only the first directory that holds the file is tried; a load failure there returns at
        // once without searching further.
        for (String dir : System.getProperty("java.library.path").split(File.pathSeparator)) {
            File library = new File(dir, name);
            if (library.isFile()) {
                try {
                    // Passing false as the last argument means the wrapper does not skip
                    // C_Initialize, so the library is initialized while it loads.
                    pkcs11 = PKCS11.getInstance(library.getAbsolutePath(), "C_GetFunctionList", null, false);
                    return 0;
                } catch (PKCS11Exception e) {
                    return e.getErrorCode();
                } catch (Exception e) {
                    e.printStackTrace();
                    return -1;
                }
            }
        }
        return -1;
    }

    /**
     * @return the ids of the slots that hold an initialized token
     */
    static int[] getTokenIds(long reserved) {
        try {
            // C_GetSlotList(true) lists only slots with a token present, and of those only slots
            // with an initialized token are kept. Slot ids are narrowed to int here and widened
            // back by the Token constructor.
            return Arrays.stream(pkcs11.C_GetSlotList(true)).filter(Token::initialized).mapToInt(slot -> (int) slot).toArray();
        } catch (PKCS11Exception e) {
            // If the slot list cannot be read, the result is an empty array rather than an error.
            return new int[0];
        }
    }

    private static boolean initialized(long slot) {
        try {
            // A slot whose token info cannot be read counts as not initialized.
            return (pkcs11.C_GetTokenInfo(slot).flags & PKCS11Constants.CKF_TOKEN_INITIALIZED) != 0;
        } catch (PKCS11Exception e) {
            return false;
        }
    }

    private long session() throws PKCS11Exception {
        // The map lock makes the lookup and the open one step, so two threads on one slot cannot
        // both open a session.
        synchronized (SESSIONS) {
            Long session = SESSIONS.get(slot);
            if (session == null) {
                // PKCS#11 requires CKF_SERIAL_SESSION on every session; CKF_RW_SESSION also allows
                // operations that change token objects.
                session = pkcs11.C_OpenSession(slot, PKCS11Constants.CKF_SERIAL_SESSION | PKCS11Constants.CKF_RW_SESSION, null, null);
                SESSIONS.put(slot, session);
            }
            return session;
        }
    }

    /** A failed call may leave a stale session (card pulled out): open a new one next time. */
    private void drop(PKCS11Exception e) {
        long code = e.getErrorCode();
        // Only codes meaning the session or the card is gone clear the cache; a wrong PIN or a
        // missing object keeps the session.
        if (code == CKR_SESSION_HANDLE_INVALID || code == CKR_SESSION_CLOSED
                || code == CKR_DEVICE_REMOVED || code == CKR_TOKEN_NOT_PRESENT) {
            synchronized (SESSIONS) {
                SESSIONS.remove(slot);
            }
        }
    }

    /**
     * Returns the handle of the first object matching the class and the one-byte CKA_ID; for
     * example, (CKO_PRIVATE_KEY, 1) finds the signing key.
     */
    private long find(long objectClass, int id) throws PKCS11Exception {
        long session = session();
        CK_ATTRIBUTE[] template = { new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, objectClass),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, new byte[] { (byte) id }) };
        // Every find must end with C_FindObjectsFinal, even on failure, so the finally block
        // closes it; otherwise later operations on the session fail while a find is still active.
        pkcs11.C_FindObjectsInit(session, template);
        try {
            long[] found = pkcs11.C_FindObjects(session, 1);
            if (found.length == 0) {
                // No match is reported under the key-handle-invalid code, which drop ignores, so
                // the session stays cached.
                throw new PKCS11Exception(CKR_KEY_HANDLE_INVALID, "no object with CKA_ID " + id);
            }
            return found[0];
        } finally {
            pkcs11.C_FindObjectsFinal(session);
        }
    }

    @Override
    public boolean isTokenPresent() {
        try {
            // Asks the slot rather than a session, so this works before a session exists and after
            // the card is removed.
            return (pkcs11.C_GetSlotInfo(slot).flags & PKCS11Constants.CKF_TOKEN_PRESENT) != 0;
        } catch (PKCS11Exception e) {
            return false;
        }
    }

    @Override
    public X509Certificate getCert(int id) {
        try {
            CK_ATTRIBUTE[] value = { new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE) };
            // Reads CKA_VALUE, the certificate's DER encoding, from the certificate object with
            // the given id.
            pkcs11.C_GetAttributeValue(session(), find(PKCS11Constants.CKO_CERTIFICATE, id), value);
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream((byte[]) value[0].pValue));
        } catch (PKCS11Exception e) {
            drop(e);
            return null;
        } catch (Exception e) {
            // Parse and other non-PKCS#11 failures also give null, but they leave the cached
            // session in place.
            return null;
        }
    }

    /**
     * @return false for a wrong PIN
     */
    @Override
    public boolean login(String password) {
        try {
            try {
                pkcs11.C_Login(session(), PKCS11Constants.CKU_USER, password.toCharArray());
            } catch (PKCS11Exception e) {
                // Every other code, such as a wrong PIN, goes to the outer catch and gives false.
                if (e.getErrorCode() != CKR_USER_ALREADY_LOGGED_IN) {
                    throw e;
                }
                // check the PIN given now, not the one of the earlier login
                pkcs11.C_Logout(session());
                // If this second login fails, the slot stays logged out, since the earlier login
                // was already ended.
                pkcs11.C_Login(session(), PKCS11Constants.CKU_USER, password.toCharArray());
            }
            return true;
        } catch (PKCS11Exception e) {
            drop(e);
            // False also covers failures other than a wrong PIN, such as a removed card.
            return false;
        }
    }

    @Override
    public boolean logout() {
        try {
            // Logout acts on the cached session, which every Token object of this slot shares, so
            // it ends their login too.
            pkcs11.C_Logout(session());
            return true;
        } catch (PKCS11Exception e) {
            drop(e);
            return false;
        }
    }

    @Override
    public byte[] signSHA1(int id, byte[] data) {
        return digestAndSign(id, data, "SHA-1", SHA1_HEADER);
    }

    @Override
    public byte[] signMD5(int id, byte[] data) {
        return digestAndSign(id, data, "MD5", MD5_HEADER);
    }

    /**
     * PKCS#1 v1.5 signature (CKM_RSA_PKCS) of data as given, e.g. a DigestInfo
     */
    @Override
    public byte[] signRAW(int id, byte[] data) {
        try {
            long session = session();
            // CKM_RSA_PKCS applies PKCS#1 v1.5 padding on the card but no hashing, so the data
            // must already be a DigestInfo to give a standard signature.
            pkcs11.C_SignInit(session, new CK_MECHANISM(PKCS11Constants.CKM_RSA_PKCS), find(PKCS11Constants.CKO_PRIVATE_KEY, id));
            return pkcs11.C_Sign(session, data);
        } catch (PKCS11Exception e) {
            drop(e);
            // Any failure, including a key that is not found, gives null.
            return null;
        }
    }

    /**
     * @param sa SHA1withRSA, SHA256withRSA, SHA384withRSA, SHA512withRSA or MD5withRSA
     */
    @Override
    public byte[] sign(int id, byte[] data, String sa) throws NoSuchAlgorithmException {
        // Names are matched without regard to case, so sha256withrsa is accepted; any other name
        // throws NoSuchAlgorithmException.
        switch (sa.toUpperCase()) {
        case "SHA1WITHRSA":
            return digestAndSign(id, data, "SHA-1", SHA1_HEADER);
        case "SHA256WITHRSA":
            return digestAndSign(id, data, "SHA-256", SHA256_HEADER);
        case "SHA384WITHRSA":
            return digestAndSign(id, data, "SHA-384", SHA384_HEADER);
        case "SHA512WITHRSA":
            return digestAndSign(id, data, "SHA-512", SHA512_HEADER);
        case "MD5WITHRSA":
            return digestAndSign(id, data, "MD5", MD5_HEADER);
        default:
            throw new NoSuchAlgorithmException(sa);
        }
    }

    private byte[] digestAndSign(int id, byte[] data, String digest, byte[] header) {
        try {
            byte[] hash = MessageDigest.getInstance(digest).digest(data);
            // The DigestInfo is the header followed by the hash; for SHA-256, for example, 32 hash
            // bytes go after the header bytes.
            byte[] digestInfo = Arrays.copyOf(header, header.length + hash.length);
            System.arraycopy(hash, 0, digestInfo, header.length, hash.length);
            return signRAW(id, digestInfo);
        } catch (NoSuchAlgorithmException e) {
            // An unknown digest name gives null, just like a failed signature.
            return null;
        }
    }

    /**
     * Decrypts (CKM_RSA_PKCS) a key wrapped with the certificate of the key pair id.
     */
    @Override
    public byte[] unwrap(int id, byte[] data) {
        try {
            long session = session();
            pkcs11.C_DecryptInit(session, new CK_MECHANISM(PKCS11Constants.CKM_RSA_PKCS), find(PKCS11Constants.CKO_PRIVATE_KEY, id));
            // RSA plaintext is never longer than the ciphertext, so a buffer of data.length is
            // enough; the copy below trims it to the length the card reports.
            byte[] out = new byte[data.length];
            int length = pkcs11.C_Decrypt(session, 0, data, 0, data.length, 0, out, 0, out.length);
            return Arrays.copyOf(out, length);
        } catch (PKCS11Exception e) {
            drop(e);
            return null;
        }
    }

    @Override
    public Key unwrap(int id, byte[] data, String wrappedKeyAlgorithm) throws InvalidKeyException, NoSuchAlgorithmException {
        byte[] key = unwrap(id, data);
        // The decrypted bytes are wrapped under the given algorithm name as they are; a failed
        // decryption gives null.
        return key == null ? null : new SecretKeySpec(key, wrappedKeyAlgorithm);
    }

    public String getSerialNumber() throws PKCS11Exception {
        // PKCS#11 token and slot info fields are fixed-width and padded with blanks, so trim
        // strips that padding. These getters do not use a session, and they throw PKCS11Exception
        // instead of returning null.
        return new String(pkcs11.C_GetTokenInfo(slot).serialNumber).trim();
    }

    public String getReaderName() throws PKCS11Exception {
        return new String(pkcs11.C_GetSlotInfo(slot).slotDescription).trim();
    }

    public String getManufacturer() throws PKCS11Exception {
        return new String(pkcs11.C_GetTokenInfo(slot).manufacturerID).trim();
    }

    public String getLabel() throws PKCS11Exception {
        return new String(pkcs11.C_GetTokenInfo(slot).label).trim();
    }
}
