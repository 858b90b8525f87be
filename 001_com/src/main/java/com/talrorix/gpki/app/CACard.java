/*
 * Wraps a smart-card token so a caller can detect card readers, read the token's signing and
 * encryption certificates, sign and verify strings, files and XML Signature templates, and check
 * certificates against a trust store, a CRL file or OCSP. Most instance methods act on the token
 * field, which must be set through setToken first, and the overloads without an algorithm argument
 * use the algorithm field. The XML methods all follow one order: fill each Reference's
 * DigestValue, embed the signing certificate, canonicalize SignedInfo, then sign it and write
 * SignatureValue. Failures are mostly printed and turned into an empty string, false or null
 * rather than thrown. A parallel group of methods takes a Token argument and only prints its
 * results to standard output.
 */
package com.talrorix.gpki.app;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.IllegalBlockSizeException;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import org.apache.log4j.Logger;
import org.dom4j.Element;

import tw.com.norvato.CertUtil;
import tw.com.norvato.CryptoUtil;
import tw.com.norvato.Module;
import tw.com.norvato.OCSP;
import tw.com.norvato.RevokedRecord;
import tw.com.norvato.TLCRL;
import tw.com.norvato.Token;
import tw.com.norvato.TokenException;

public class CACard {

	static {
		// Runs once, when the class is first initialized, and removes any installed security
		// manager for the whole JVM before any method of this class can run.
		System.setSecurityManager(null);
	}

	private static final long serialVersionUID = -4335879239778461834L;
	public String nowStatus;
	/**
	 * Default signature algorithm for the overloads without an algorithm argument and for the XML
	 * sign and verify methods. verifySignXml uses it instead of reading the algorithm from the
	 * document, so signer and verifier must agree on it.
	 */
	private String algorithm = "SHA256withRSA";

	/**
	 * Starts null, so setToken must be called before the instance methods that use it; otherwise
	 * they fail with a NullPointerException, which some of them catch and turn into an empty or
	 * false result.
	 */
	private Token token = null;
	private SignThread signThread;
	private boolean stopFlag = false;
	private String pinCode;
	private static Logger logger = Logger.getLogger(CACard.class);

	// ---------------------------------------------------
	// get/set
	// ---------------------------------------------------

	/**
	 * @return the token
	 */
	public Token getToken() {
		return token;
	}

	/**
	 * @param token
	 *            the token to set
	 */
	public void setToken(Token token) {
		this.token = token;
	}

	/**
	 * @return the nowStatus
	 */
	public String getNowStatus() {
		return nowStatus;
	}

	/**
	 * @param nowStatus
	 *            the nowStatus to set
	 */
	public void setNowStatus(String nowStatus) {
		this.nowStatus = nowStatus;
	}

	/**
	 * @return the stopFlag
	 */
	public boolean isStopFlag() {
		return stopFlag;
	}

	/**
	 * @param stopFlag
	 *            the stopFlag to set
	 */
	public void setStopFlag(boolean stopFlag) {
		this.stopFlag = stopFlag;
	}

	/**
	 * @return the pinCode
	 */
	public String getPinCode() {
		return pinCode;
	}

	/**
	 * @param pinCode the pinCode to set
	 */
	public void setPinCode(String pinCode) {
		this.pinCode = pinCode;
	}

	public CACard() throws Exception {
	}

	/**
	 * Does no card work and always answers the string "true".
	 */
	public String initCACard() {
		boolean login = true;
		return Boolean.toString(login);
	}

	/**
	 * Counts the readers listed by the default PC/SC terminal factory; any exception while listing
	 * gives 0 rather than an error.
	 */
	public static int getSmartCard() {
		try {
			TerminalFactory terminalFactory = TerminalFactory.getDefault();
			List<CardTerminal> terminals = terminalFactory.terminals().list();
			return terminals.size();
		} catch (Exception e) {
			return 0;
		}

	}

	/**
	 * Reports whether any attached reader holds a card, reaching into the JDK's internal PC/SC
	 * classes by reflection so the check runs against a freshly established context.
	 */
	public static boolean getJavaCard() {
		try {

			Class pcscterminal = Class.forName("sun.security.smartcardio.PCSCTerminals");

			Field contextId = pcscterminal.getDeclaredField("contextId");
			contextId.setAccessible(true);

			Class pcsc = Class.forName("sun.security.smartcardio.PCSC");

			Method SCardEstablishContext = pcsc.getDeclaredMethod("SCardEstablishContext", new Class[] { int.class });
			SCardEstablishContext.setAccessible(true);

			Field SCARD_SCOPE_USER = pcsc.getDeclaredField("SCARD_SCOPE_USER");
			SCARD_SCOPE_USER.setAccessible(true);

			// re-establish the PC/SC context so newly attached readers are seen
			long newId = (long) SCardEstablishContext.invoke(pcsc, SCARD_SCOPE_USER.getInt(pcsc));

			// contextId is a static field, so it is written through the class object; the terminal
			// list below is then built against the new handle.
			contextId.setLong(pcscterminal, newId);

			TerminalFactory terminalFactory = TerminalFactory.getDefault();
			CardTerminals terminals = terminalFactory.terminals();

			// The internal terminals map is emptied in the finally block after the check, so the
			// next call builds its reader objects again against the new context.
			Field fieldTerminals = pcscterminal.getDeclaredField("terminals");
			fieldTerminals.setAccessible(true);
			Class classMap = Class.forName("java.util.Map");
			Method clearMap = classMap.getDeclaredMethod("clear");

			boolean hasCard = false;

			List<CardTerminal> cards = terminals.list();

			try {
				// Stops at the first reader with a card. An exception from any reader ends the
				// scan with whatever was found so far, and the map is still cleared.
				for (CardTerminal card : cards) {
					if (card.isCardPresent()) {
						hasCard = card.isCardPresent();
						break;
					}
				}
			} catch (Exception e) {
			} finally {
				clearMap.invoke(fieldTerminals.get(terminals));
			}

			return hasCard;
		} catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchFieldException
				| NoSuchMethodException | SecurityException e) {
			// Any other failure, including internal classes that are missing or not accessible on
			// this JVM, also answers false, the same as no card.
			return false;
		} catch (Exception e) {
			return false;
		}

	}

	/**
	 * Prints the prompt without a newline and reads one console line; a new reader wraps System.in
	 * on each call, and end of input yields null.
	 */
	public static String readLine(String prompt) throws IOException {
		System.out.print(prompt);
		return new BufferedReader(new InputStreamReader(System.in)).readLine();
	}

	/**
	 * Prints each token id reported by the module singleton, one per line.
	 */
	public void getListToken() {
		Module module = Module.getInstance();
		int[] tokIds = module.getTokens();
		for (int i = 0; i < tokIds.length; i++) {
			System.out.println(tokIds[i]);
		}
	}

	/**
	 * The loop body returns on its first pass, so the result is true exactly when the module
	 * reports at least one token id.
	 */
	public boolean hasCard() {
		Module module = Module.getInstance();
		int[] tokIds = module.getTokens();
		for (int i = 0; i < tokIds.length; i++) {
			return true;
		}
		return false;
	}

	/**
	 * Answers "true" when the token returns an encryption certificate and "false" when it returns
	 * null.
	 */
	public String isConnect() {
		X509Certificate cert = token.getCert(Token.ID_ENCRYPT);
		boolean login = cert != null;
		return Boolean.toString(login);
	}

	/**
	 * Passes the PIN to the token field and returns the token's own login result.
	 */
	public boolean login(String pass) throws Exception {
		boolean login = token.login(pass);
		return login;
	}

	/**
	 * Console variant: reads the PIN from standard input and prints the login result instead of
	 * returning it.
	 */
	public void login(Token tok) throws IOException, TokenException {
		String pass = readLine("Enter password:");
		boolean login = tok.login(pass);
		System.out.println("login=" + login);
	}

	public String logout() {
		boolean logout = false;
		try {
			// A null token leaves the result "false" without calling logout, and an exception from
			// logout is printed and also leaves "false".
			if (token != null)
				logout = token.logout();

			System.out.println("logout=" + logout);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Boolean.toString(logout);
	}

	/**
	 * Console variant that logs out the given token and prints the result.
	 */
	public void logout(Token tok) {
		boolean logout = tok.logout();
		System.out.println("logout=" + logout);
	}

	/**
	 * Returns the token's signing certificate as Base64 of its DER encoding, or an empty string
	 * when the token has none.
	 */
	public String getCertBase64() throws Exception 
	{
		String encodedText = "";
		try {

			X509Certificate cert = token.getCert(Token.ID_SIGN);
			if (cert != null) {
				// 印出憑證內容 //
				this.getCert(token);

				// getCert just above prints the certificate's details first; anything it throws
				// skips to the catch, and the method then returns the still-empty text.
				byte[] textByte = cert.getEncoded();
				encodedText = Base64.encode(textByte);
				System.out.println(encodedText);
				// Prints the DER bytes decoded back from the Base64 text as UTF-8 as a round-trip
				// trace only; the return value is the Base64 text.
				System.out.println(new String(Base64.decode(encodedText), "UTF-8"));
			} else {
				return "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return encodedText;

	}

	/**
	 * Builds a flat JSON-style object of the signing certificate's fields by string concatenation;
	 * only the issuer name has its double quotes replaced by single quotes.
	 */
	public String getCertJSON() throws Exception {

		StringBuffer sb = new StringBuffer();

		try {

			X509Certificate cert = token.getCert(Token.ID_SIGN);
			// No signing certificate gives an empty string, not "{}".
			if (cert == null) {
				return "";
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			// 印出憑證內容
			this.getCert(token);

			sb.append("{");
			sb.append("\"SN\":\"" + cert.getSerialNumber().toString(16) + "\",");
			sb.append("\"TokenSN\":\"" + token.getSerialNumber() + "\",");
			sb.append("\"SubjectDN\":\"" + cert.getSubjectDN() + "\",");
			sb.append("\"IssuerDN\":\"" + cert.getIssuerDN().toString().replaceAll("\"", "\'") + "\",");
			sb.append("\"NotBefore\":\"" + cert.getNotBefore() + "\",");
			sb.append("\"NotAfter\":\"" + cert.getNotAfter() + "\",");
			Calendar cal1 = Calendar.getInstance();
			Calendar notBefore = Calendar.getInstance();
			notBefore.setTime(cert.getNotBefore());
			Calendar notAfter = Calendar.getInstance();
			notAfter.setTime(cert.getNotAfter());
			// Validity holds only while the current time is strictly after notBefore and strictly
			// before notAfter.
			boolean checkValidity = notAfter.after(cal1) && notBefore.before(cal1); // 有效
			sb.append("\"checkValidity\":\"" + checkValidity + "\",");
			sb.append("\"CRL\":\"" + CertUtil.getCRLDistributionPoint(cert) + "\",");
			sb.append("\"IssuerURL\":\"" + CertUtil.getIssuerURL(cert) + "\",");
			sb.append("\"OCSP\":\"" + CertUtil.getOCSP(cert) + "\",");
			sb.append("\"CardType\":\"" + CertUtil.getCardType(cert) + "\",");
			sb.append("\"CertType\":\"" + CertUtil.getCertType(cert) + "\",");
			sb.append("\"EnterpriseId\":\"" + CertUtil.getEnterpriseId(cert) + "\",");
			sb.append("\"OrgOID\":\"" + CertUtil.getOrgOID(cert) + "\",");
			sb.append("\"PersonId\":\"" + CertUtil.getPersonId(cert) + "\",");
			sb.append("\"SubjectType\":\"" + CertUtil.getSubjectType(cert) + "\",");
			sb.append("\"SubjectTypeOID\":\"" + CertUtil.getSubjectTypeOID(cert) + "\",");
			// SDNCN is the text after the first "CN=" in the subject name up to the next comma, or
			// the rest of the name when no comma follows. For "CN=Alice, OU=Dept, C=TW" it is
			// "Alice", and a name without "CN=" gives an empty string.
			String SDNCN = "";
			String tmp = cert.getSubjectDN().getName();
			if (tmp.indexOf("CN=") > -1) {
				tmp = tmp.substring(tmp.indexOf("CN=") + "CN=".length());

				if (tmp.indexOf(",") > -1) {
					tmp = tmp.substring(0, tmp.indexOf(","));
				}
				SDNCN = tmp;
			}
			sb.append("\"SDNCN\":\"" + SDNCN + "\",");

			// getExtensionValue returns the extension still wrapped in its DER OCTET STRING, and
			// BigInteger.toString(16) drops leading zero digits. The identifier is therefore taken
			// by removing a fixed hex prefix, and when the prefix does not match, the
			// SubjectKeyIdentifier field is left out.
			byte[] but = cert.getExtensionValue("2.5.29.14");
			String subjectKeyIdentifier = "";
			if (but != null) {
				BigInteger bint = new BigInteger(but);
				subjectKeyIdentifier = bint.toString(16);
				if (subjectKeyIdentifier.indexOf("4160414") == 0) {
					subjectKeyIdentifier = subjectKeyIdentifier.substring("4160414".length());
					sb.append("\"SubjectKeyIdentifier\":\"" + subjectKeyIdentifier + "\",");
				}
			}
			// The authority key identifier is read the same way but always written: a non-matching
			// prefix leaves the full hex string. A certificate without the extension makes the
			// BigInteger constructor throw, which ends the method in the catch with the text built
			// so far.
			byte[] but2 = cert.getExtensionValue("2.5.29.35");
			BigInteger bint2 = new BigInteger(but2);
			String authorityKeyIdentifier = bint2.toString(16);
			authorityKeyIdentifier = authorityKeyIdentifier.replaceAll("#30168014", "");
			if (authorityKeyIdentifier.indexOf("41830168014") == 0) {
				authorityKeyIdentifier = authorityKeyIdentifier.substring("41830168014".length());
			}
			sb.append("\"AuthorityKeyIdentifier\":\"" + authorityKeyIdentifier + "\",");

			// Only bits 0, 2 and 3 are named here, each guarded by the array length and joined by
			// commas. With bits 0 and 2 set, the value is "digitalSignature,keyEncipherment".
			boolean[] keyUsage = cert.getKeyUsage();
			tmp = "";

			if (keyUsage.length >= 1 && keyUsage[0])
				tmp += (tmp.equals("")) ? "digitalSignature" : ",digitalSignature";
			if (keyUsage.length >= 3 && keyUsage[2])
				tmp += (tmp.equals("")) ? "keyEncipherment" : ",keyEncipherment";
			if (keyUsage.length >= 4 && keyUsage[3])
				tmp += (tmp.equals("")) ? "dataEncipherment" : ",dataEncipherment";
			// KeyUsage is the last entry and the only one with no trailing comma, so a new field
			// must go before it or supply its own comma.
			sb.append("\"KeyUsage\":\"" + tmp + "\"");

			sb.append("}");

			System.out.println("getCertJSON=" + sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * Returns one field of the signing certificate by name, matched case-insensitively against the
	 * names getCertJSON uses; an unknown name gives an empty string.
	 */
	public String getCertValue(String key) throws Exception {

		StringBuffer sb = new StringBuffer();

		try {

			X509Certificate cert = token.getCert(Token.ID_SIGN);

			// TokenSN is answered before the certificate check, so it works even when the token
			// has no signing certificate.
			if (key.equalsIgnoreCase("TokenSN")) {
				sb.append(token.getSerialNumber());
				return sb.toString();
			}

			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

			// Every other key needs the signing certificate; without one the answer is empty.
			if (cert == null) {
				return "";
			}

			// 印出憑證內容
			this.getCert(token);

			// The checks below are separate ifs, but the names differ, so at most one of them
			// appends. Unlike getCertJSON, the dates here use the compact 14-digit yyyyMMddHHmmss
			// form.
			if (key.equalsIgnoreCase("SN")) {
				sb.append(cert.getSerialNumber().toString(16));
			}
			if (key.equalsIgnoreCase("SubjectDN")) {
				sb.append(cert.getSubjectDN());
			}
			if (key.equalsIgnoreCase("IssuerDN")) {
				sb.append(cert.getIssuerDN());
			}
			if (key.equalsIgnoreCase("NotBefore")) {
				sb.append(sdf.format(cert.getNotBefore()));
			}
			if (key.equalsIgnoreCase("NotAfter")) {
				sb.append(sdf.format(cert.getNotAfter()));
			}
			// Validity uses the same strict comparison against the current time as getCertJSON.
			Calendar cal1 = Calendar.getInstance();
			Calendar notBefore = Calendar.getInstance();
			notBefore.setTime(cert.getNotBefore());
			Calendar notAfter = Calendar.getInstance();
			notAfter.setTime(cert.getNotAfter());
			boolean checkValidity = notAfter.after(cal1) && notBefore.before(cal1); // 有效
			if (key.equalsIgnoreCase("checkValidity")) {
				sb.append(checkValidity);
			}
			if (key.equalsIgnoreCase("CRL")) {
				sb.append(CertUtil.getCRLDistributionPoint(cert));
			}
			if (key.equalsIgnoreCase("IssuerURL")) {
				sb.append(CertUtil.getIssuerURL(cert));
			}
			if (key.equalsIgnoreCase("OCSP")) {
				sb.append(CertUtil.getOCSP(cert));
			}
			if (key.equalsIgnoreCase("CardType")) {
				sb.append(CertUtil.getCardType(cert));
			}
			if (key.equalsIgnoreCase("CertType")) {
				sb.append(CertUtil.getCertType(cert));
			}
			if (key.equalsIgnoreCase("EnterpriseId")) {
				sb.append(CertUtil.getEnterpriseId(cert));
			}
			if (key.equalsIgnoreCase("OrgOID")) {
				sb.append(CertUtil.getOrgOID(cert));
			}
			if (key.equalsIgnoreCase("PersonId")) {
				sb.append(CertUtil.getPersonId(cert));
			}
			if (key.equalsIgnoreCase("SubjectType")) {
				sb.append(CertUtil.getSubjectType(cert));
			}
			if (key.equalsIgnoreCase("SubjectTypeOID")) {
				sb.append(CertUtil.getSubjectTypeOID(cert));
			}
			if (key.equalsIgnoreCase("KeyUsage")) {
				boolean[] keyUsage = cert.getKeyUsage();
				String tmp = "";

				if (keyUsage.length >= 1 && keyUsage[0])
					tmp += (tmp.equals("")) ? "digitalSignature" : ",digitalSignature";
				if (keyUsage.length >= 3 && keyUsage[2])
					tmp += (tmp.equals("")) ? "keyEncipherment" : ",keyEncipherment";
				if (keyUsage.length >= 4 && keyUsage[3])
					tmp += (tmp.equals("")) ? "dataEncipherment" : ",dataEncipherment";
				sb.append(tmp);
			}
			// Uses the same prefix removal as getCertJSON; when the prefix does not match or the
			// extension is absent, the answer is empty.
			if (key.equalsIgnoreCase("SubjectKeyIdentifier")) {
				byte[] but = cert.getExtensionValue("2.5.29.14");
				String subjectKeyIdentifier = "";
				if (but != null) {
					BigInteger bint = new BigInteger(but);
					subjectKeyIdentifier = bint.toString(16);
					if (subjectKeyIdentifier.indexOf("4160414") == 0) {
						subjectKeyIdentifier = subjectKeyIdentifier.substring("4160414".length());
						sb.append(subjectKeyIdentifier);
					}
				}
			}
			// A missing authority key extension throws here, and the catch turns it into an empty
			// answer.
			if (key.equalsIgnoreCase("AuthorityKeyIdentifier")) {
				byte[] but2 = cert.getExtensionValue("2.5.29.35");
				BigInteger bint2 = new BigInteger(but2);
				String authorityKeyIdentifier = bint2.toString(16);
				authorityKeyIdentifier = authorityKeyIdentifier.replaceAll("#30168014", "");
				if (authorityKeyIdentifier.indexOf("41830168014") == 0) {
					authorityKeyIdentifier = authorityKeyIdentifier.substring("41830168014".length());
				}
				sb.append(authorityKeyIdentifier);
			}
			if (key.equalsIgnoreCase("SDNCN")) {
				String SDNCN = "";
				String tmp = cert.getSubjectDN().getName();
				if (tmp.indexOf("CN=") > -1) {
					tmp = tmp.substring(tmp.indexOf("CN=") + "CN=".length());

					if (tmp.indexOf(",") > -1) {
						tmp = tmp.substring(0, tmp.indexOf(","));
					}
					SDNCN = tmp;
				}
				sb.append(SDNCN);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * Variant for a certificate supplied by the caller. It needs no token, does not print the
	 * certificate first, and has no TokenSN, identifier or SDNCN keys, but it names every
	 * key-usage bit.
	 */
	public String getCertValue(String key, X509Certificate cert) throws Exception {

		StringBuffer sb = new StringBuffer();

		try {

			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

			if (key.equalsIgnoreCase("SN")) {
				sb.append(cert.getSerialNumber().toString(16));
			}
			if (key.equalsIgnoreCase("SubjectDN")) {
				sb.append(cert.getSubjectDN());
			}
			if (key.equalsIgnoreCase("IssuerDN")) {
				sb.append(cert.getIssuerDN());
			}
			if (key.equalsIgnoreCase("NotBefore")) {
				sb.append(sdf.format(cert.getNotBefore()));
			}
			if (key.equalsIgnoreCase("NotAfter")) {
				sb.append(sdf.format(cert.getNotAfter()));
			}
			Calendar cal1 = Calendar.getInstance();
			Calendar notBefore = Calendar.getInstance();
			notBefore.setTime(cert.getNotBefore());
			Calendar notAfter = Calendar.getInstance();
			notAfter.setTime(cert.getNotAfter());
			boolean checkValidity = notAfter.after(cal1) && notBefore.before(cal1); // 有效
			if (key.equalsIgnoreCase("checkValidity")) {
				sb.append(checkValidity);
			}
			if (key.equalsIgnoreCase("CRL")) {
				sb.append(CertUtil.getCRLDistributionPoint(cert));
			}
			if (key.equalsIgnoreCase("IssuerURL")) {
				sb.append(CertUtil.getIssuerURL(cert));
			}
			if (key.equalsIgnoreCase("OCSP")) {
				sb.append(CertUtil.getOCSP(cert));
			}
			if (key.equalsIgnoreCase("CardType")) {
				sb.append(CertUtil.getCardType(cert));
			}
			if (key.equalsIgnoreCase("CertType")) {
				sb.append(CertUtil.getCertType(cert));
			}
			if (key.equalsIgnoreCase("EnterpriseId")) {
				sb.append(CertUtil.getEnterpriseId(cert));
			}
			if (key.equalsIgnoreCase("OrgOID")) {
				sb.append(CertUtil.getOrgOID(cert));
			}
			if (key.equalsIgnoreCase("PersonId")) {
				sb.append(CertUtil.getPersonId(cert));
			}
			if (key.equalsIgnoreCase("SubjectType")) {
				sb.append(CertUtil.getSubjectType(cert));
			}
			if (key.equalsIgnoreCase("SubjectTypeOID")) {
				sb.append(CertUtil.getSubjectTypeOID(cert));
			}
			if (key.equalsIgnoreCase("KeyUsage")) {
				// All nine key-usage bits are named in bit order 0 to 8 and indexed with no length
				// check. A null array from a certificate without the extension, or an array
				// shorter than nine, throws, and the catch returns an empty answer.
				boolean[] keyUsage = cert.getKeyUsage();
				String tmp = "";

				if (keyUsage[0])
					tmp += (tmp.equals("")) ? "digitalSignature" : ",digitalSignature";
				if (keyUsage[1])
					tmp += (tmp.equals("")) ? "nonRepudiation" : ",nonRepudiation";
				if (keyUsage[2])
					tmp += (tmp.equals("")) ? "keyEncipherment" : ",keyEncipherment";
				if (keyUsage[3])
					tmp += (tmp.equals("")) ? "dataEncipherment" : ",dataEncipherment";
				if (keyUsage[4])
					tmp += (tmp.equals("")) ? "keyAgreement" : ",keyAgreement";
				if (keyUsage[5])
					tmp += (tmp.equals("")) ? "keyCertSign" : ",keyCertSign";
				if (keyUsage[6])
					tmp += (tmp.equals("")) ? "cRLSign" : ",cRLSign";
				if (keyUsage[7])
					tmp += (tmp.equals("")) ? "encipherOnly" : ",encipherOnly";
				if (keyUsage[8])
					tmp += (tmp.equals("")) ? "decipherOnly" : ",decipherOnly";
				sb.append(tmp);
			}

			// Prints the key and its answer on every path that finishes normally, including an
			// empty answer for an unknown key.
			System.out.println(key + "=" + sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	// 存檔案
	public static void saveX509File(X509Certificate cert, String filePath) throws Exception {
		// Writes the certificate's DER encoding to the path, replacing any existing file. Encoding
		// and write errors are printed here, and only a failing close in the finally block reaches
		// the caller.
		FileOutputStream fileOuputStream = null;
		try {
			byte[] bFile = cert.getEncoded();
			fileOuputStream = new FileOutputStream(filePath);
			fileOuputStream.write(bFile);
			fileOuputStream.close();
			System.out.println("Done");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileOuputStream != null) {
				fileOuputStream.close();
			}
		}
	}

	// base64 to 憑證
	public static X509Certificate getX509CertFromBase64File(String filePath) throws Exception {
		// Reads the whole file, decodes it as Base64 and parses the result as one X.509
		// certificate, printing its fields; any failure is printed and gives null.
		X509Certificate cert = null;
		try {
			byte[] buf = getFileBytes(filePath);
			CertificateFactory factory = CertificateFactory.getInstance("X509");
			cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(Base64.decode(buf)));
			System.out.println("主體=" + cert.getSubjectDN());
			System.out.println("發行者=" + cert.getIssuerDN());
			System.out.println("效期始=" + cert.getNotBefore());
			System.out.println("效期止=" + cert.getNotAfter());
			System.out.println("SN=" + cert.getSerialNumber().toString(16));
			System.out.println("CRL發佈點=" + CertUtil.getCRLDistributionPoint(cert));
			System.out.println("發行者憑證發佈點=" + CertUtil.getIssuerURL(cert));
			System.out.println("OCSP發佈點=" + CertUtil.getOCSP(cert));
			System.out.println("正附卡註記=" + CertUtil.getCardType(cert));
			System.out.println("憑證種類=" + CertUtil.getCertType(cert));
			System.out.println("統一編號=" + CertUtil.getEnterpriseId(cert));
			System.out.println("組織OID=" + CertUtil.getOrgOID(cert));
			System.out.println("身份證末碼=" + CertUtil.getPersonId(cert));
			System.out.println("主體形式=" + CertUtil.getSubjectType(cert));
			System.out.println("主體OID=" + CertUtil.getSubjectTypeOID(cert));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cert;
	}

	// bytes to 憑證
	public static X509Certificate getX509CertFile(String filePath) throws Exception {
		// Same as the Base64 file variant but parses the file bytes directly, which the X.509
		// certificate factory accepts in DER or PEM form; any failure gives null.
		X509Certificate cert = null;
		try {
			byte[] buf = getFileBytes(filePath);
			CertificateFactory factory = CertificateFactory.getInstance("X509");
			cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(buf));
			System.out.println("主體=" + cert.getSubjectDN());
			System.out.println("發行者=" + cert.getIssuerDN());
			System.out.println("效期始=" + cert.getNotBefore());
			System.out.println("效期止=" + cert.getNotAfter());
			System.out.println("SN=" + cert.getSerialNumber().toString(16));
			System.out.println("CRL發佈點=" + CertUtil.getCRLDistributionPoint(cert));
			System.out.println("發行者憑證發佈點=" + CertUtil.getIssuerURL(cert));
			System.out.println("OCSP發佈點=" + CertUtil.getOCSP(cert));
			System.out.println("正附卡註記=" + CertUtil.getCardType(cert));
			System.out.println("憑證種類=" + CertUtil.getCertType(cert));
			System.out.println("統一編號=" + CertUtil.getEnterpriseId(cert));
			System.out.println("組織OID=" + CertUtil.getOrgOID(cert));
			System.out.println("身份證末碼=" + CertUtil.getPersonId(cert));
			System.out.println("主體形式=" + CertUtil.getSubjectType(cert));
			System.out.println("主體OID=" + CertUtil.getSubjectTypeOID(cert));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cert;
	}

	// base64 String to 憑證
	public static X509Certificate getX509CertFromBase64(String b64Text) throws Exception {
		// Parses a Base64 string into a certificate and prints its fields. verifySignXml uses it
		// for the certificate embedded in KeyInfo, and any failure gives null.
		X509Certificate cert = null;
		try {

			CertificateFactory factory = CertificateFactory.getInstance("X509");
			cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(Base64.decode(b64Text)));
			System.out.println("主體=" + cert.getSubjectDN());
			System.out.println("發行者=" + cert.getIssuerDN());
			System.out.println("效期始=" + cert.getNotBefore());
			System.out.println("效期止=" + cert.getNotAfter());
			System.out.println("SN=" + cert.getSerialNumber().toString(16));
			System.out.println("CRL發佈點=" + CertUtil.getCRLDistributionPoint(cert));
			System.out.println("發行者憑證發佈點=" + CertUtil.getIssuerURL(cert));
			System.out.println("OCSP發佈點=" + CertUtil.getOCSP(cert));
			System.out.println("正附卡註記=" + CertUtil.getCardType(cert));
			System.out.println("憑證種類=" + CertUtil.getCertType(cert));
			System.out.println("統一編號=" + CertUtil.getEnterpriseId(cert));
			System.out.println("組織OID=" + CertUtil.getOrgOID(cert));
			System.out.println("身份證末碼=" + CertUtil.getPersonId(cert));
			System.out.println("主體形式=" + CertUtil.getSubjectType(cert));
			System.out.println("主體OID=" + CertUtil.getSubjectTypeOID(cert));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cert;

	}

	/**
	 * Prints the signing certificate's fields and derived values to standard output. It has no
	 * null checks, so a token without a signing certificate, or a certificate lacking the key
	 * identifier or key usage extensions, throws out of this method.
	 */
	public void getCert(Token tok) throws CertificateException {
		X509Certificate cert = tok.getCert(Token.ID_SIGN);
		System.out.println("主體=" + cert.getSubjectDN());
		System.out.println("發行者=" + cert.getIssuerDN());
		System.out.println("效期始=" + cert.getNotBefore());
		System.out.println("效期止=" + cert.getNotAfter());
		System.out.println("SN=" + cert.getSerialNumber().toString(16));
		System.out.println("CRL發佈點=" + CertUtil.getCRLDistributionPoint(cert));
		System.out.println("發行者憑證發佈點=" + CertUtil.getIssuerURL(cert));
		System.out.println("OCSP發佈點=" + CertUtil.getOCSP(cert));
		System.out.println("正附卡註記=" + CertUtil.getCardType(cert));
		System.out.println("憑證種類=" + CertUtil.getCertType(cert));
		System.out.println("統一編號=" + CertUtil.getEnterpriseId(cert));
		System.out.println("組織OID=" + CertUtil.getOrgOID(cert));
		System.out.println("身份證末碼=" + CertUtil.getPersonId(cert));
		System.out.println("主體形式=" + CertUtil.getSubjectType(cert));
		System.out.println("主體OID=" + CertUtil.getSubjectTypeOID(cert));

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		System.out.println("效期始=" + sdf.format(cert.getNotBefore()));
		System.out.println("效期止=" + sdf.format(cert.getNotAfter()));

		String SDNCN = "";
		String tmp = cert.getSubjectDN().getName();
		if (tmp.indexOf("CN=") > -1) {
			tmp = tmp.substring(tmp.indexOf("CN=") + "CN=".length());

			if (tmp.indexOf(",") > -1) {
				tmp = tmp.substring(0, tmp.indexOf(","));
			}
			SDNCN = tmp;
		}
		System.out.println("取得所有人姓名=" + SDNCN);

		// Unlike getCertJSON, this prints the subject key identifier with its encoding prefix
		// still in place.
		byte[] but = cert.getExtensionValue("2.5.29.14");
		BigInteger bint = new BigInteger(but);
		String subjectKeyIdentifier = bint.toString(16);
		System.out.println("SubjectKeyIdentifier=" + subjectKeyIdentifier);

		byte[] but2 = cert.getExtensionValue("2.5.29.35");
		BigInteger bint2 = new BigInteger(but2);
		String authorityKeyIdentifier = bint2.toString(16);
		authorityKeyIdentifier = authorityKeyIdentifier.replaceAll("#30168014", "");
		System.out.println("AuthorityKeyIdentifier=" + authorityKeyIdentifier);

		boolean[] keyUsage = cert.getKeyUsage();
		tmp = "";

		if (keyUsage.length >= 1 && keyUsage[0])
			tmp += (tmp.equals("")) ? "digitalSignature" : ",digitalSignature";
		if (keyUsage.length >= 3 && keyUsage[2])
			tmp += (tmp.equals("")) ? "keyEncipherment" : ",keyEncipherment";
		if (keyUsage.length >= 4 && keyUsage[3])
			tmp += (tmp.equals("")) ? "dataEncipherment" : ",dataEncipherment";
		System.out.println("KeyUsage=" + tmp);
	}

	/**
	 * Returns the Base64 of the file's SHA-256 digest. For an unreadable file getFileBytes returns
	 * null, the update then throws, and the answer is an empty string.
	 */
	public String getFileSHA256toBase64(String filePath) {
		byte[] bys = getFileBytes(filePath);
		MessageDigest sha = null;
		try {
			sha = MessageDigest.getInstance("SHA-256");
			sha.update(bys);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return Base64.encode(sha.digest());
	}

	/**
	 * Byte-array form of the same digest; a null array throws inside the try and also gives an
	 * empty string.
	 */
	public String getFileSHA256toBase64(byte[] bys) {
		MessageDigest sha = null;
		try {
			sha = MessageDigest.getInstance("SHA-256");
			sha.update(bys);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return Base64.encode(sha.digest());
	}

	/**
	 * Searches the current user's Windows-MY key store, available only on Windows, for the first
	 * key entry whose issuer name contains "TempCA". It returns {"SubjectKeyIdentifier":"..."} for
	 * that entry, "{}" when none matches, and an empty string on any exception.
	 */
	public String listIECerByUser() {
		StringBuffer sb = new StringBuffer();
		try {
			KeyStore keyStore = KeyStore.getInstance("Windows-MY");
			keyStore.load(null, null);
			Enumeration en = keyStore.aliases();

			sb.append("{");

			while (en.hasMoreElements()) {
				String aliasKey = (String) en.nextElement();
				X509Certificate cer = (X509Certificate) keyStore.getCertificate(aliasKey);
				System.out.println("---> alias : " + aliasKey);
				System.out.println("---> IssuerDN : " + cer.getIssuerDN().getName());
				// 取私鑰必需是這個
				if (keyStore.isKeyEntry(aliasKey) && cer.getIssuerDN().getName().indexOf("TempCA") > -1) {

					System.out.println("SN=" + cer.getSerialNumber().toString(16));

					byte[] but = cer.getExtensionValue("2.5.29.14");
					String subjectKeyIdentifier = "";
					if (but != null) {
						// Here the identifier keeps its encoding prefix. The entry's private key
						// then signs a fixed test string and the signature is only printed, so a
						// key that cannot sign makes the whole call return an empty string.
						BigInteger bint = new BigInteger(but);
						subjectKeyIdentifier = bint.toString(16);
						PrivateKey privKey = (PrivateKey) keyStore.getKey(aliasKey, "123456".toCharArray());
						Signature sigObj = Signature.getInstance(algorithm);
						sigObj.initSign(privKey);
						byte[] tbs = "signatureValue".getBytes();
						sigObj.update(tbs);
						byte[] sig = sigObj.sign();
						if (sig == null) {
							System.out.println("Sign operation fail");
							return "";
						}
						System.out.println("Signature algorithm is " + algorithm);
						System.out.println("Signature=" + new BigInteger(sig).toString(16));
						System.out.println("Signature B64=" + Base64.encode(sig));
					}

					// 只取第一張符合的憑證, 輸出合法的 JSON
					sb.append("\"" + "SubjectKeyIdentifier" + "\":\"" + subjectKeyIdentifier + "\"");
					System.out.println("SubjectKeyIdentifier=" + subjectKeyIdentifier);
					break;

				}
			}
			sb.append("}");

			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	// 憑證登入demo
	public X509Certificate softLogin(String cerPath, String pinCode) {
		// Opens a PKCS#12 file with the PIN and returns the certificate of its first alias when
		// that alias is a key entry. A missing file, a wrong PIN or a first alias without a key
		// gives null.
		try {
			Date date = new Date();
			KeyStore kspkcs12 = KeyStore.getInstance("PKCS12");
			System.out.println("PKCS12...........OK");

			File pxf = new File(cerPath);

			if (pxf.exists() == false) {
				System.out.println("PKCS12 not exists");
				return null;
			}

			kspkcs12.load(new FileInputStream(cerPath), pinCode.toCharArray());
			System.out.println("softLogin...........OK");
			Enumeration<?> eAliases = kspkcs12.aliases();
			X509Certificate cert = null;
			if (eAliases.hasMoreElements()) {
				String strAlias = (String) eAliases.nextElement();
				if (kspkcs12.isKeyEntry(strAlias)) {
					cert = (X509Certificate) kspkcs12.getCertificate(strAlias);
				}
			}
			return cert;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Signs an XML Signature template with the key from a PKCS#12 file. tagId picks the Signature
	 * element by Id, and null or "SignId_null" picks the last Signature in the document.
	 */
	public String softSginXML(String cerPath, String pinCode, String content, String tagId) {
		try {
			System.out.println("softSginXML(String cerPath, String pinCode, String content, String tagId)");
			Date date = new Date();
			KeyStore kspkcs12 = KeyStore.getInstance("PKCS12");

			kspkcs12.load(new FileInputStream(cerPath), pinCode.toCharArray());
			System.out.println("softLogin...........OK");
			Enumeration<?> eAliases = kspkcs12.aliases();
			X509Certificate cert = null;
			PrivateKey privKey = null;
			if (eAliases.hasMoreElements()) {
				String strAlias = (String) eAliases.nextElement();
				// Only the first alias is used; if it holds no private key, privKey stays null,
				// initSign later throws, and the result is an empty string.
				if (kspkcs12.isKeyEntry(strAlias)) {
					cert = (X509Certificate) kspkcs12.getCertificate(strAlias);
					privKey = (PrivateKey) kspkcs12.getKey(strAlias, pinCode.toCharArray());
				}
			}

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			String dateS = sdf.format(date);

			InputStream in = new ByteArrayInputStream(content.getBytes("UTF-8"));
			XmlUtil xmlUtil = new XmlUtil(in);
			Element signature = null;
			if (tagId == null || tagId.equals("SignId_null")) {
				signature = xmlUtil.findNodeByExpression("//Signature[last()]");
			} else {

				signature = xmlUtil.findNodeByExpression("//Signature[@Id='" + tagId + "']");
			}

			List<Element> references = xmlUtil.findNodeListByExpression(signature, "SignedInfo/Reference");
			if (references != null && !references.isEmpty()) {

				for (Element reference : references) {
					String URI = reference.attributeValue("URI");
					// Only same-document references, whose URI contains "#", are digested. The
					// target is the element whose Id equals the URI with every "#" removed, so
					// "#body" selects Id="body". A reference without a URI attribute throws and
					// ends the method with an empty string.
					if (URI.indexOf("#") > -1) {
						Element URIElement = xmlUtil.findNodeByExpression("//*[@Id='" + URI.replaceAll("#", "") + "']");
						Element newElement = URIElement.createCopy();
						String URIXml = XmlUtil.xmlCanonicalizer(newElement.asXML());

						String digestValue = XmlUtil.getDigestString(URIXml, "SHA-256");
						xmlUtil.setText(reference, "DigestValue", digestValue);

						System.out.println("URI=" + URI + "  DigestValue=" + digestValue);

					}
				}
			}
			// 寫入憑證
			Element x509Element = xmlUtil.findNodeByExpression(signature, "KeyInfo/X509Data/X509Certificate");

			// The signing certificate is written into KeyInfo before SignedInfo is signed, so
			// verifySignXml can take the public key from the document itself.
			x509Element.setText(Base64.encode(cert.getEncoded()));

			Element signatureInfoElement = xmlUtil.findNodeByExpression(signature, "SignedInfo");
			Element signatureElement = xmlUtil.findNodeByExpression(signature, "SignatureValue");
			System.out.println("Signature Start");

			// SignedInfo is canonicalized only after every DigestValue has been written, because
			// those values are part of what gets signed; doing this earlier would sign the old
			// digests.
			String signatureValue = XmlUtil.xmlCanonicalizer(signatureInfoElement.asXML());

			// getBytes uses the platform default charset, so the signed bytes, and the matching
			// call in verifySignXml, depend on the JVM's default encoding.
			byte[] tbs = signatureValue.getBytes();
			Signature sigObj = Signature.getInstance(algorithm);
			sigObj.initSign(privKey);
			sigObj.update(tbs);
			byte[] sig = sigObj.sign();
			if (sig == null) {
				System.out.println("Sign operation fail");
				return "";
			}

			System.out.println("Sign Data=" + signatureValue);
			System.out.println("Signature algorithm is " + algorithm);
			System.out.println("Signature=" + new BigInteger(sig).toString(16));
			System.out.println("Signature B64=" + Base64.encode(sig));

			// The self-check result is only printed; a failed verification still writes the
			// signature and returns the document.
			System.out.println("Verify=" + CryptoUtil.verify(cert, tbs, sig, algorithm));
			signatureElement.setText(Base64.encode(sig));

			// Returns the whole document with DigestValue, X509Certificate and SignatureValue
			// filled in.
			String sigXml = xmlUtil.getDocument().asXML();

			System.out.println(sigXml);
			System.out.println("Signature End");
			Date dateE = new Date();
			String dateEs = sdf.format(dateE);
			System.out.println("Start " + dateS);
			System.out.println("End " + dateEs);
			return sigXml;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

	}

	/**
	 * Token-backed variant of softSginXML: the certificate and signature come from the token
	 * field. tagId must match a Signature Id, because there is no fallback to the last Signature.
	 */
	public String sginXML(String content, String tagId) {
		try {
			Date date = new Date();

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			String dateS = sdf.format(date);

			InputStream in = new ByteArrayInputStream(content.getBytes("UTF-8"));
			XmlUtil xmlUtil = new XmlUtil(in);

			Element signature = xmlUtil.findNodeByExpression("//Signature[@Id='" + tagId + "']");
			List<Element> references = xmlUtil.findNodeListByExpression(signature, "SignedInfo/Reference");
			if (references != null && !references.isEmpty()) {

				for (Element reference : references) {
					String URI = reference.attributeValue("URI");
					if (URI.indexOf("#") > -1) {
						Element URIElement = xmlUtil.findNodeByExpression("//*[@Id='" + URI.replaceAll("#", "") + "']");
						Element newElement = URIElement.createCopy();
						String URIXml = XmlUtil.xmlCanonicalizer(newElement.asXML());

						String digestValue = XmlUtil.getDigestString(URIXml, "SHA-256");
						xmlUtil.setText(reference, "DigestValue", digestValue);

						System.out.println("URI=" + URI + "  DigestValue=" + digestValue);

					}
				}
			}

			// 寫入憑證
			Element x509Element = xmlUtil.findNodeByExpression(signature, "KeyInfo/X509Data/X509Certificate");
			X509Certificate cert = token.getCert(Token.ID_SIGN);

			x509Element.setText(Base64.encode(cert.getEncoded()));

			Element signatureInfoElement = xmlUtil.findNodeByExpression(signature, "SignedInfo");
			Element signatureElement = xmlUtil.findNodeByExpression(signature, "SignatureValue");
			System.out.println("Signature Start");

			// Follows the same order as the file-key variant: digests first, then canonical
			// SignedInfo, then the token signs it with the algorithm field.
			String signatureValue = XmlUtil.xmlCanonicalizer(signatureInfoElement.asXML());

			byte[] tbs = signatureValue.getBytes();
			byte[] sig = token.sign(Token.ID_SIGN, tbs, algorithm);
			if (sig == null) {
				System.out.println("Sign operation fail");
				return "";
			}

			System.out.println("Sign Data=" + signatureValue);
			System.out.println("Signature algorithm is " + algorithm);
			System.out.println("Signature=" + new BigInteger(sig).toString(16));
			System.out.println("Signature B64=" + Base64.encode(sig));

			System.out.println("Verify=" + CryptoUtil.verify(cert, tbs, sig, algorithm));
			signatureElement.setText(Base64.encode(sig));

			String sigXml = xmlUtil.getDocument().asXML();

			System.out.println(sigXml);
			System.out.println("Signature End");
			Date dateE = new Date();
			String dateEs = sdf.format(dateE);
			System.out.println("Start " + dateS);
			System.out.println("End " + dateEs);
			return sigXml;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

	}

	/**
	 * Checks a signed XML document in three stages and returns false at the first failure: each
	 * same-document Reference digest, trust in the embedded certificate, then the signature over
	 * canonical SignedInfo using the algorithm field.
	 */
	public boolean verifySignXml(String content, String tagId) {
		boolean result = false;
		try {
			InputStream in = new ByteArrayInputStream(content.getBytes("UTF-8"));
			XmlUtil xmlUtil = new XmlUtil(in);

			Element signature = xmlUtil.findNodeByExpression("//Signature[@Id='" + tagId + "']");
			// 重新計算每個 Reference 的雜湊值
			List<Element> references = xmlUtil.findNodeListByExpression(signature, "SignedInfo/Reference");
			if (references != null) {
				for (Element reference : references) {
					String URI = reference.attributeValue("URI");
					if (URI != null && URI.indexOf("#") > -1) {
						Element URIElement = xmlUtil.findNodeByExpression("//*[@Id='" + URI.replaceAll("#", "") + "']");
						String URIXml = XmlUtil.xmlCanonicalizer(URIElement.createCopy().asXML());
						// Recomputes each digest exactly as the signing methods do and compares it
						// with the stored DigestValue text as an exact string; any difference
						// returns false.
						if (!XmlUtil.getDigestString(URIXml, "SHA-256").equals(xmlUtil.findNodeByExpression(reference, "DigestValue").getText())) {
							System.out.println("URI=" + URI + " 雜湊值不正確");
							return result;
						}
					}
				}
			}
			Element x509Element = xmlUtil.findNodeByExpression(signature, "KeyInfo/X509Data/X509Certificate");
			String x509B64 = x509Element.getText();
			// A certificate that fails to parse comes back null and makes the trust check or its
			// exception path fail, so the method returns false.
			X509Certificate thisCert = CACard.getX509CertFromBase64(x509B64);
			if (!isTrusted(thisCert)) {
				System.out.println("憑證不是由信任的 CA 簽發");
				return result;
			}
			Element signatureInfoElement = xmlUtil.findNodeByExpression(signature, "SignedInfo");
			String signatureValue = XmlUtil.xmlCanonicalizer(signatureInfoElement.asXML());
			Element signatureElement = xmlUtil.findNodeByExpression(signature, "SignatureValue");
			String verifySignature = signatureElement.getText();

			byte[] tbs = signatureValue.getBytes();
			byte[] sig = Base64.decode(verifySignature);
			if (sig == null || signatureValue == null) {
				System.out.println("Sign operation fail");
				return result;
			}

			System.out.println("Signature Start");
			System.out.println("Sign Data=" + signatureValue);
			System.out.println("Signature algorithm is " + algorithm);

			boolean verify = CryptoUtil.verify(thisCert, tbs, sig, algorithm);
			System.out.println("Verify=" + verify);

			System.out.println("Signature End");
			result = verify;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;

	}

	/**
	 * 憑證是否由信任的 CA 簽發 (JVM 的信任憑證庫, 可由 javax.net.ssl.trustStore 指定; 不檢查效期,
	 * 已簽的公文在憑證到期後仍可驗)
	 */
	public static boolean isTrusted(X509Certificate cert) {
		// Consults only the first trust manager of the default factory, and the certificate must
		// be signed directly by one of its accepted issuers. Each CA whose subject equals the
		// certificate's issuer is tried in turn, and a failed signature check is logged at debug
		// level. No chain through intermediate CAs is built.
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (X509Certificate ca : ((X509TrustManager) tmf.getTrustManagers()[0]).getAcceptedIssuers()) {
				if (ca.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
					try {
						cert.verify(ca.getPublicKey());
						return true;
					} catch (GeneralSecurityException e) {
						logger.debug(e.toString());
					}
				}
			}
		} catch (GeneralSecurityException e) {
			logger.error(e.toString());
		}
		return false;
	}

	/**
	 * Uses the algorithm field, which is SHA256withRSA unless changed.
	 */
	public String signFile2Base64(String filePath) throws CertificateException, NoSuchAlgorithmException {
		return this.signFile2Base64(filePath, this.algorithm);
	}

	/**
	 * Signs the raw file bytes with the token's signing key and returns the Base64 signature, or
	 * an empty string when the token returns null; the result is not verified here.
	 */
	public String signFile2Base64(String filePath, String algorithm) throws CertificateException, NoSuchAlgorithmException {

		byte[] tbs = getFileBytes(filePath);
		byte[] sig = token.sign(Token.ID_SIGN, tbs, algorithm);
		if (sig == null) {
			System.out.println("Sign operation fail");
			return "";
		}
		String encodedText = Base64.encode(sig);
		System.out.println("Signature algorithm is " + algorithm);
		System.out.println("Signature=" + new BigInteger(sig).toString(16));

		return encodedText;

	}

	public String signString2Base64(String signStr) throws CertificateException, NoSuchAlgorithmException {
		return this.signString2Base64(signStr, this.algorithm);
	}

	/**
	 * Signs the string's default-charset bytes, prints a self-verification against the token's
	 * signing certificate, and returns only the Base64 signature.
	 */
	public String signString2Base64(String signStr, String algorithm) throws CertificateException, NoSuchAlgorithmException {
		byte[] tbs = signStr.getBytes();

		X509Certificate cert = token.getCert(Token.ID_SIGN);

		byte[] sig = token.sign(Token.ID_SIGN, tbs, algorithm);
		if (sig == null) {
			System.out.println("Sign operation fail");
			return "";
		}
		String encodedText = Base64.encode(sig);
		System.out.println("Signature algorithm is " + algorithm);
		System.out.println("Signature=" + new BigInteger(sig).toString(16));
		System.out.println("Verify=" + CryptoUtil.verify(cert, tbs, sig, algorithm));

		return encodedText;

	}

	// 驗證驗簽demo
	public String verifySignStringBase64(String signStr, String sigB64Str) throws CertificateException, NoSuchAlgorithmException {
		// Delegates with the algorithm field.
		return this.verifySignStringBase64(signStr, sigB64Str, this.algorithm);
	}

	// 驗證驗簽demo
	public String verifySignStringBase64(String signStr, String sigB64Str, String algorithm) throws CertificateException, NoSuchAlgorithmException {
		// Verifies against the token's own signing certificate, so only signatures made with this
		// card's key can pass. Returns "true" or "false" as text, or an empty string when Base64
		// decoding yields null.
		byte[] tbs = signStr.getBytes();

		X509Certificate cert = token.getCert(Token.ID_SIGN);

		byte[] sig = Base64.decode(sigB64Str);
		if (sig == null) {
			System.out.println("Sign operation fail");
			return "";
		}
		System.out.println("Signature algorithm is " + algorithm);

		boolean verify = CryptoUtil.verify(cert, tbs, sig, algorithm);
		System.out.println("Verify=" + verify);

		return Boolean.toString(verify);

	}

	// 驗證驗簽demo
	public String verifySignFileBase64(String filePath, String sigB64Str) throws CertificateException, NoSuchAlgorithmException {
		return this.verifySignFileBase64(filePath, sigB64Str, this.algorithm);
	}

	// 驗證驗簽demo
	public String verifySignFileBase64(String filePath, String sigB64Str, String algorithm) throws CertificateException, NoSuchAlgorithmException {

		// File form of the string check: the file's bytes are verified against the token's signing
		// certificate.
		byte[] tbs = getFileBytes(filePath);

		X509Certificate cert = token.getCert(Token.ID_SIGN);

		byte[] sig = Base64.decode(sigB64Str);
		if (sig == null) {
			System.out.println("Sign operation fail");
			return "";
		}
		System.out.println("Signature algorithm is " + algorithm);

		boolean verify = CryptoUtil.verify(cert, tbs, sig, algorithm);
		System.out.println("Verify=" + verify);

		return Boolean.toString(verify);

	}

	// 讀取binary/bytes
	public static byte[] getFileBytes(String filePath) {
		// Reads the file into memory in 4096-byte chunks; any failure, such as a missing file,
		// returns null, which the callers pass on.
		File file = new File(filePath);
		byte[] tbs = null;
		ByteArrayOutputStream ous = null;
		InputStream ios = null;
		try {
			byte[] buffer = new byte[4096];
			ous = new ByteArrayOutputStream();
			ios = new FileInputStream(file);
			int read = 0;
			while ((read = ios.read(buffer)) != -1) {
				ous.write(buffer, 0, read);
			}
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (ous != null)
					ous.close();
			} catch (IOException e) {
			}

			try {
				if (ios != null)
					ios.close();
			} catch (IOException e) {
			}
		}
		// Closing a ByteArrayOutputStream has no effect, so its bytes are still available after
		// the finally block.
		tbs = ous.toByteArray();

		return tbs;

	}

	/**
	 * Variant of sginXML with the token and algorithm passed in and with softSginXML's
	 * last-Signature fallback. It skips the self-verification and prints the elapsed milliseconds
	 * instead.
	 */
	public String doSginXML(Token tok, String algorithm, String content, String tagId) {
		try {
			Calendar startDate = Calendar.getInstance();

			InputStream in = new ByteArrayInputStream(content.getBytes("UTF-8"));
			XmlUtil xmlUtil = new XmlUtil(in);

			Element signature = null;
			Element root = xmlUtil.getDocument().getRootElement();
			if (tagId == null || tagId.equals("SignId_null")) {
				signature = xmlUtil.findNodeByExpression("//Signature[last()]");
			} else {

				signature = xmlUtil.findNodeByExpression("//Signature[@Id='" + tagId + "']");
			}

			List<Element> references = xmlUtil.findNodeListByExpression(signature, "SignedInfo/Reference");
			if (references != null && !references.isEmpty()) {

				for (Element reference : references) {
					String URI = reference.attributeValue("URI");
					if (URI.indexOf("#") > -1) {
						Element URIElement = xmlUtil.findNodeByExpression("//*[@Id='" + URI.replaceAll("#", "") + "']");
						Element newElement = URIElement.createCopy();
						String URIXml = XmlUtil.xmlCanonicalizer(newElement.asXML());

						String digestValue = XmlUtil.getDigestString(URIXml, "SHA-256");

						xmlUtil.setText(reference, "DigestValue", digestValue);

						System.out.println("URI=" + URI.replaceAll("#", "") + "  DigestValue=" + digestValue);

					}
				}
			}

			// 寫入憑證
			Element x509Element = xmlUtil.findNodeByExpression(signature, "KeyInfo/X509Data/X509Certificate");
			X509Certificate cert = tok.getCert(Token.ID_SIGN);

			x509Element.setText(Base64.encode(cert.getEncoded()));

			Element signatureInfoElement = xmlUtil.findNodeByExpression(signature, "SignedInfo");
			Element signatureElement = xmlUtil.findNodeByExpression(signature, "SignatureValue");
			System.out.println("Signature Start");

			// Digests are written before SignedInfo is canonicalized, as in the other signing
			// methods, because SignedInfo carries them.
			String signatureValue = XmlUtil.xmlCanonicalizer(signatureInfoElement.asXML());
			System.out.println(signatureValue);

			byte[] tbs = signatureValue.getBytes();
			byte[] sig = tok.sign(Token.ID_SIGN, tbs, algorithm);
			if (sig == null) {
				System.out.println("Sign operation fail");
				return "";
			}

			signatureElement.setText(Base64.encode(sig));

			String sigXml = xmlUtil.getDocument().asXML();
			Calendar finishDate = Calendar.getInstance();

			// The elapsed time covers parsing, digesting and the token signature, measured from
			// startDate to finishDate in milliseconds.
			long difference = finishDate.getTimeInMillis() - startDate.getTimeInMillis();

			System.out.println("Start " + startDate.toString());
			System.out.println("End " + finishDate.toString());
			System.out.println("use time (ms) " + difference);

			return sigXml;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

	}

	/**
	 * Test routine: signs the fixed text "sign test" with the given token and algorithm, then
	 * prints the signature in hex and Base64 and the result of verifying it with the token's
	 * signing certificate.
	 */
	public void sign(Token tok, String algorithm) throws CertificateException, NoSuchAlgorithmException {
		String testStr = "sign test";
		byte[] tbs = testStr.getBytes();
		X509Certificate cert = tok.getCert(Token.ID_SIGN);

		byte[] sig = tok.sign(Token.ID_SIGN, tbs, algorithm);
		if (sig == null) {
			System.out.println("Sign operation fail");
			return;
		}

		System.out.println("Sign Data=" + testStr);
		System.out.println("Signature algorithm is " + algorithm);
		System.out.println("Signature=" + new BigInteger(sig).toString(16));
		System.out.println("Signature B64=" + Base64.encode(sig));

		System.out.println("Verify=" + CryptoUtil.verify(cert, tbs, sig, algorithm));

	}

	/**
	 * Round-trip test of the encryption key pair: a 16-byte key is wrapped with the encryption
	 * certificate's public key, unwrapped on the token as an AES key, and both forms are printed.
	 */
	public void encrypt(Token tok) throws CertificateException, InvalidKeyException, IllegalBlockSizeException, NoSuchAlgorithmException {
		// Every byte is 0x21, so a successful round trip prints Decrypted as 32 hex digits, the
		// pair "21" repeated 16 times.
		byte[] key = new byte[16];
		for (int i = 0; i < key.length; i++)
			key[i] = 0x21;

		X509Certificate cert = tok.getCert(Token.ID_ENCRYPT);
		byte[] wrap = CryptoUtil.wrap(cert, key);
		Key k = tok.unwrap(Token.ID_ENCRYPT, wrap, "AES");
		if (k == null) {
			System.out.println("Decrypt operation fail");
			return;
		}

		// The signed BigInteger may print the wrapped bytes with a leading minus sign, while the
		// unsigned form used for the decrypted key never does.
		System.out.println("Encrypted=" + new BigInteger(wrap).toString(16));
		System.out.println("Decrypted=" + new BigInteger(1, k.getEncoded()).toString(16));
	}

	/**
	 * Any exception, including a token that was never set, is reported as not present.
	 */
	public boolean isTokenPresent() {
		boolean r;
		try {
			r = this.token.isTokenPresent();
		} catch (Exception e) {
			r = false;
		}

		return r;
	}

	public void tokenPresent(Token tok) {
		System.out.println("Present=" + tok.isTokenPresent());
	}

	/**
	 * True only when the issuer's public key verifies the certificate's signature; dates and
	 * revocation are not checked, and any exception, such as a null issuer, gives false.
	 */
	public boolean verifyCert(X509Certificate cert, X509Certificate issuer) {
		boolean r = true;
		try {
			cert.verify(issuer.getPublicKey());
		} catch (Exception e) {
			r = false;
			e.printStackTrace();
		}
		return r;
	}

	/**
	 * Loads a CRL from the given file, prints its header fields, and returns false only when it
	 * holds a revocation record for the certificate's serial number; file and parse errors
	 * propagate to the caller.
	 */
	public boolean verifyCRL(String crlPath, X509Certificate cert) throws Exception {
		boolean r = true;
		FileInputStream fis = new FileInputStream(crlPath);
		TLCRL crl = new TLCRL(fis);
		System.out.println("CRL數目=" + crl.getCRLNumber().toString(16));
		System.out.println("此次更新=" + crl.getThisUpdate());
		System.out.println("下次更新=" + crl.getNextUpdate());
		System.out.println("Delta CRL散佈點=" + crl.getFreshCRLDistributionPoint());

		RevokedRecord rr = crl.getRevokedRecord(cert.getSerialNumber());
		if (rr == null) {
			System.out.println("查無廢止記錄");
		} else {
			System.out.println("廢止時間=" + rr.getRevokedDate());
			System.out.println("廢止原因=" + rr.getReason());
			r = false;
		}

		List r1 = crl.getRevokedRecords();

		return r;
	}

	/**
	 * Console variant that checks the token's signing certificate against a CRL file with a fixed
	 * name, read relative to the working directory, and prints the outcome.
	 */
	public void getCRL(Token tok) throws FileNotFoundException, CertificateEncodingException, CertificateException {
		FileInputStream fis = new FileInputStream("moica.crl");
		TLCRL crl = new TLCRL(fis);
		System.out.println("CRL數目=" + crl.getCRLNumber().toString(16));
		System.out.println("此次更新=" + crl.getThisUpdate());
		System.out.println("下次更新=" + crl.getNextUpdate());
		System.out.println("Delta CRL散佈點=" + crl.getFreshCRLDistributionPoint());

		RevokedRecord rr = crl.getRevokedRecord(tok.getCert(Token.ID_SIGN).getSerialNumber());
		if (rr == null) {
			System.out.println("查無廢止記錄");
		} else {
			System.out.println("廢止時間=" + rr.getRevokedDate());
			System.out.println("廢止原因=" + rr.getReason());
		}

		List r = crl.getRevokedRecords();
	}

	/**
	 * Queries OCSP for the signing certificate. checkStatus is called twice, once for the printed
	 * line and once for the returned text, so each is its own lookup.
	 */
	public String doOCSP() throws CertificateException {
		X509Certificate cert = token.getCert(Token.ID_SIGN);
		System.out.println("線上憑證查詢結果=" + OCSP.checkStatus(cert));
		return String.valueOf(OCSP.checkStatus(cert));
	}

	/**
	 * Console variant that queries the token's encryption certificate, not its signing
	 * certificate.
	 */
	public void doOCSP(Token tok) throws CertificateException {
		X509Certificate cert = tok.getCert(Token.ID_ENCRYPT);
		System.out.println("線上憑證查詢結果=" + OCSP.checkStatus(cert));
	}

	/**
	 * Uppercase hex digits, indexed by a 4-bit value.
	 */
	private static final char[] HEX_CHARS = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * Find the hex String of the array of bytes.
	 * 
	 * @param bytes the array of bytes
	 * @return hex string representation of the byte array
	 */
	public static String toHexString(byte[] bytes) {
		// Writes two characters per byte and keeps leading zeros, unlike BigInteger.toString(16).
		// The mask turns a signed byte into 0 to 255, so -1 (0xFF) becomes "FF" and 0x0A becomes
		// "0A".
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = HEX_CHARS[v >>> 4];
			hexChars[j * 2 + 1] = HEX_CHARS[v & 0x0F];
		}
		return new String(hexChars);
	}

	/*
	 * 驗證是否為機關憑證
	 */
	public boolean checkOrgCard() {
		// Reads the subject type OID of the token's signing certificate and accepts exactly three
		// fixed values; a missing certificate gives false.
		X509Certificate cert = token.getCert(Token.ID_SIGN);
		if (cert == null)
			return false;
		if ("2.16.886.1.100.3.2.1.1".equals(CertUtil.getSubjectTypeOID(cert))
				|| "2.16.886.1.100.3.2.1.2".equals(CertUtil.getSubjectTypeOID(cert))
				|| "2.16.886.1.100.3.2.11".equals(CertUtil.getSubjectTypeOID(cert))) {
			return true;
		}
		return false;
	}

	/*
	 * 驗證是否為機關憑證
	 */
	public boolean checkOrgCard(X509Certificate cert) {
		// Applies the same three-value test to a given certificate and also prints its subject
		// type OID.
		if (cert == null)
			return false;
		System.out.println(CertUtil.getSubjectTypeOID(cert));
		if ("2.16.886.1.100.3.2.1.1".equals(CertUtil.getSubjectTypeOID(cert))
				|| "2.16.886.1.100.3.2.1.2".equals(CertUtil.getSubjectTypeOID(cert))
				|| "2.16.886.1.100.3.2.11".equals(CertUtil.getSubjectTypeOID(cert))) {
			return true;
		}
		return false;
	}

	/*
	 * 驗證憑證有效期限
	 */
	public boolean checkCert() {
		// Checks only the end of validity: compareTo below 1 means notAfter is at or before now,
		// so the result is true only while notAfter lies in the future. notBefore is not checked,
		// and a token without a signing certificate throws.
		Date NotAfter = getToken().getCert(Token.ID_SIGN).getNotAfter(); // 有效
		System.out.println(NotAfter.toString());
		if (NotAfter.compareTo(new java.util.Date()) < 1)
			return false;
		return true;
	}
}
