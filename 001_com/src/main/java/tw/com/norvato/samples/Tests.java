/*
 * Runs an interactive console check of a token. main initializes Module, lists the token ids and
 * opens the first token. It then reads numbered commands in a loop and hands each one to a test
 * method. The Token and the chosen signature algorithm carry across commands, so a login stays in
 * effect for later sign or unwrap commands. Every result goes to standard output, and any
 * exception ends the program through the single catch in main.
 */
package tw.com.norvato.samples;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.crypto.IllegalBlockSizeException;

import tw.com.norvato.CertUtil;
import tw.com.norvato.CryptoUtil;
import tw.com.norvato.Module;
import tw.com.norvato.OCSP;
import tw.com.norvato.RevokedRecord;
import tw.com.norvato.TLCRL;
import tw.com.norvato.Token;
import tw.com.norvato.TokenException;

public class Tests {
    
    /**
     * Module.getInstance throws a RuntimeException unless Module.initialize() has already
     * succeeded.
     */
    public void testListToken() {
        Module module = Module.getInstance();
        
        int[] tokIds = module.getTokens();
        for(int i=0; i<tokIds.length; i++) {
            System.out.println(tokIds[i]);
        }
    }
    
    public void testLogin(Token tok) throws IOException, TokenException {
        // The password is read as one line from standard input, and the boolean result is printed,
        // not checked.
        String pass = readLine("Enter password:");
        boolean login = tok.login(pass);
        System.out.println("login="+login);         
    }
    
    public void testLogout(Token tok) {
        boolean logout = tok.logout();
        System.out.println("logout="+logout);
    }
    
    public void testGetCert(Token tok) throws CertificateException {
        // This prints the encryption certificate rather than the signing one. The serial number is
        // shown in hexadecimal, and the rest of the fields come from CertUtil helpers.
        X509Certificate cert = tok.getCert(Token.ID_ENCRYPT);
        System.out.println("主體="+cert.getSubjectDN());
        System.out.println("發行者="+cert.getIssuerDN());
        System.out.println("效期始="+cert.getNotBefore());
        System.out.println("效期止="+cert.getNotAfter());
        System.out.println("SN="+cert.getSerialNumber().toString(16));
        System.out.println("CRL發佈點="+CertUtil.getCRLDistributionPoint(cert));
        System.out.println("發行者憑證發佈點="+CertUtil.getIssuerURL(cert));
        System.out.println("OCSP發佈點="+CertUtil.getOCSP(cert));
        System.out.println("正附卡註記="+CertUtil.getCardType(cert));
        System.out.println("憑證種類="+CertUtil.getCertType(cert));
        System.out.println("統一編號="+CertUtil.getEnterpriseId(cert));
        System.out.println("組織OID="+CertUtil.getOrgOID(cert));
        System.out.println("身份證末碼="+CertUtil.getPersonId(cert));
        System.out.println("主體形式="+CertUtil.getSubjectType(cert));
        System.out.println("主體OID="+CertUtil.getSubjectTypeOID(cert));    
    }
    
    public void testSign(Token tok, String algorithm) throws CertificateException, NoSuchAlgorithmException {
        // The payload is fixed at 16 bytes of value 31. The same array goes to sign and to verify,
        // so the check covers exactly the bytes that were signed.
        byte[] tbs = new byte[16];
        for(int i=0; i<tbs.length; i++) {
            tbs[i] = 31;
        }
        X509Certificate cert = tok.getCert(Token.ID_SIGN);
        
        byte[] sig =  tok.sign(Token.ID_SIGN, tbs, algorithm);
        if(sig == null) {
            System.out.println("Sign operation fail");
            return;
        }
        System.out.println("Signature algorithm is "+algorithm);
        // new BigInteger(sig) reads the bytes as signed. A signature whose first byte is 0x80 or
        // above prints with a leading minus sign, and leading zero bytes are dropped.
        System.out.println("Signature="+new BigInteger(sig).toString(16));
        System.out.println("Verify="+CryptoUtil.verify(cert, tbs, sig, algorithm));
    }
    
    public void testEncrypt(Token tok) throws CertificateException, InvalidKeyException, IllegalBlockSizeException, NoSuchAlgorithmException {
        // The key is 16 bytes of 33 (0x21). When the round trip succeeds, the Decrypted line
        // prints 2121…21, 32 hex digits.
        byte[] key = new byte[16];
        for(int i=0; i<key.length; i++) {
            key[i] = 33;
        }
        X509Certificate cert = tok.getCert(Token.ID_ENCRYPT);
        
        byte[] wrap = CryptoUtil.wrap(cert, key);
        Key secretKey = tok.unwrap(Token.ID_ENCRYPT, wrap, "AES");
        if(secretKey == null) {
            System.out.println("Decrypt operation fail");
            return;
        }
        System.out.println("Encrypted="+new BigInteger(wrap).toString(16));
        // The signum argument 1 keeps the value non-negative, unlike the signed print of the
        // wrapped bytes above.
        System.out.println("Decrypted="+new BigInteger(1, secretKey.getEncoded()).toString(16));
    }
    
    public void testTokenPresent(Token tok) {
        System.out.println("Present="+tok.isTokenPresent());
    }
    
    public void testCRL(Token tok) throws FileNotFoundException, CertificateEncodingException, CertificateException {
        // The CRL is read from moica.crl in the working directory. A missing file throws
        // FileNotFoundException, which ends the program.
        FileInputStream fis = new FileInputStream("moica.crl");
        TLCRL crl = new TLCRL(fis);
        System.out.println("CRL數目="+crl.getCRLNumber().toString(16));
        System.out.println("此次更新="+crl.getThisUpdate());
        System.out.println("下次更新="+crl.getNextUpdate());
        System.out.println("Delta CRL散佈點="+crl.getFreshCRLDistributionPoint());
        // The record is looked up by the encryption certificate's serial number, and null means
        // the CRL lists no revocation for it.
        RevokedRecord rr = crl.getRevokedRecord(tok.getCert(Token.ID_ENCRYPT).getSerialNumber());
        if(rr==null) {
            System.out.println("查無廢止記錄");
        }else {
            System.out.println("廢止時間="+rr.getRevokedDate());
            System.out.println("廢止原因="+rr.getReason());
        }
        crl.getRevokedRecords();
    }
    
    public void testOCSP(Token tok) throws CertificateException {
        
        X509Certificate cert = tok.getCert(Token.ID_ENCRYPT);
        System.out.println("線上憑證查詢結果="+OCSP.checkStatus(cert));
    }
    
    public static void main(String[] ags) {
        try {
            Tests tests = new Tests();
            String algorithm = "SHA1withRSA";
            // The boolean result is ignored. If initialization fails, getInstance inside
            // testListToken throws, and the catch below prints the trace.
            Module.initialize();
            tests.testListToken();
            Module module = Module.getInstance();
            // Only the first id is used. An empty id array throws ArrayIndexOutOfBoundsException
            // into the outer catch.
            Token tok = module.getToken(module.getTokens()[0]);
            
            System.out.println("HiSecure Java version="+Module.getVersion());
            System.out.println("Reader name="+tok.getReaderName());
            System.out.println("Manufacturer="+tok.getManufacturer());
            System.out.println("Lable="+tok.getLabel());
            System.out.println("Serial Number="+tok.getSerialNumber());
            
            String command;
            while(true) {
                // Typing "q" leaves the loop. At end of input readLine returns null and compareTo
                // throws.
                if( (command = readLine("\n1:Login\t\t2:Logout\n3:Certificate\t4:Sign\n5:Encrypt\t6:Token Present?\n7:CRL\t\t8:OCSP\n9:Change algorithm\n0:Quit\nCommand:")).compareTo("q")==0) {
                    break;
                }
                // Integer.valueOf throws NumberFormatException on text that is not a number, which
                // ends the program. Numbers outside 0–9 match no case and just show the menu
                // again.
                switch(Integer.valueOf(command)){
                    case 0:
                        return;
                    case 1:
                        tests.testLogin(tok);
                        break;
                    case 2:
                        tests.testLogout(tok);
                        break;
                    case 3:
                        tests.testGetCert(tok);
                        break;
                    case 4:
                        tests.testSign(tok, algorithm);
                        break;
                    case 5:
                        tests.testEncrypt(tok);
                        break;
                    case 6:
                        tests.testTokenPresent(tok);
                        break;
                    case 7:
                        tests.testCRL(tok);
                        break;
                    case 8:
                        tests.testOCSP(tok);
                        break;
                    case 9:
                        // The new name is used by every later sign command, and an invalid one
                        // only surfaces when sign or verify runs.
                        algorithm = readLine("Enter signature algorithm:");
                }
            }
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    } // end main()
    
    public static String readLine(String prompt) throws IOException {
        System.out.print(prompt);
        // Each call wraps System.in in a new reader and returns the line without its terminator.
        return new BufferedReader(new InputStreamReader(System.in)).readLine();
    }
    
}
