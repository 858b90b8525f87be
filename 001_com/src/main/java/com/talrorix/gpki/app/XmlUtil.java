/*
 * Wraps a dom4j Document built from a file, an input stream or an existing Document, and reads and
 * edits it through XPath expressions; static helpers canonicalize XML text and return digests
 * encoded by Base64.encode. getDocument parses lazily on first use and caches the tree, so every
 * find, get and set method works on one shared tree, and saveOrUpdate writes that tree back to the
 * constructor's file. Parsing goes through one SAXReader with external DTD loading and external
 * entities turned off. A file that fails to parse is retried once from a temporary copy with
 * invalid XML characters stripped.
 */
package com.talrorix.gpki.app;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.xerces.util.XMLChar;
import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class XmlUtil {
	private static String payloadCanonicalizationAlgorithm = Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS;
	private SAXReader saxReader;
	private Document document;
	/**
	 * Source of the parsed tree and the target saveOrUpdate writes to.
	 */
	private File file;
	/**
	 * Read only when no existing file is set.
	 */
	private InputStream io;

	public XmlUtil() {

	}

	public XmlUtil(File vFile) {
		this.file = vFile;
	}

	public XmlUtil(InputStream io) {
		this.io = io;
	}

	public XmlUtil(Document vDocument) {
		this.document = vDocument;
	}

	/**
	 * Creates the reader once and reuses it for every later parse in this instance; a rejected
	 * feature is printed and the reader is still returned.
	 */
	public SAXReader getSAXReader() {
		if (this.saxReader == null) {
			this.saxReader = new SAXReader();
			this.saxReader.setValidation(false);
			try {
				// Keeps the nonvalidating parser from fetching an external DTD named in a DOCTYPE.
				this.saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				// 不解析外部實體
				this.saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				this.saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				e.printStackTrace();
			}
			this.saxReader.setEncoding("UTF-8");
		}
		return saxReader;
	}

	/**
	 * Returns the cached tree when present, so a Document passed to the constructor is returned
	 * without any parsing.
	 */
	public Document getDocument() {
		if (document == null) {
			// A file that is set but missing falls to the stream branch below.
			if (this.file != null && this.file.exists()) {
				SAXReader saxReader = getSAXReader();
				// 不做dtd檢核
				saxReader.setValidation(false);
				try {
					saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				} catch (SAXException e1) {
					e1.printStackTrace();
				}
				saxReader.setEncoding("UTF-8");
				try {
					// doc file is in the disk
					document = saxReader.read(this.file).getDocument();
					document.setXMLEncoding("UTF-8");
				} catch (Exception e) {
					// Any parse failure triggers one retry on the cleaned copy from replaceFile;
					// if that also fails, the error is printed and the document stays null.
					try {
						document = saxReader.read(this.replaceFile()).getDocument();
						document.setXMLEncoding("UTF-8");
					} catch (DocumentException e1) {
						e1.printStackTrace();
					}
				}
			} else {
				try {
					SAXReader saxReader = this.getSAXReader();
					// 不做dtd檢核
					saxReader.setValidation(false);
					saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					saxReader.setEncoding("UTF-8");
					// doc file is in the InputStream
					document = saxReader.read(this.io).getDocument();
					document.setXMLEncoding("UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return document;
	}

	/**
	 * 移除檔案中XML不允許的字元，另存為暫存檔並回傳該檔 (失敗時回傳原檔)
	 */
	public File replaceFile() {
		try {
			File newFile = File.createTempFile(Common.getVMID(), ".xml");
			String content = FileUtils.readFileToString(this.file, "UTF-8");
			// Whole code points are judged, so a character outside the basic plane stays.
			for (int c : content.codePoints().toArray()) {
				if (!XMLChar.isValid(c)) {
					// replace removes every occurrence of that character at once, so a later
					// repeat of it in the array finds nothing left to remove.
					content = content.replace(new String(Character.toChars(c)), "");
				}
			}
			FileUtils.writeStringToFile(newFile, content, "UTF-8");
			// this.file stays the original file, so saveOrUpdate writes the repaired document there.
			return newFile;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after an IOException; the retry in getDocument then parses the unchanged
		// original content again.
		return this.file;
	}

	/**
	 * Returns the first node the expression matches in the whole document, or null when nothing
	 * matches; the cast assumes that node is an Element.
	 */
	public Element findNodeByExpression(String expression) {
		Element reValue = null;
		List nodeList = this.findNodeListByExpression(expression);
		if (nodeList != null && nodeList.size() > 0) {
			reValue = (Element) nodeList.get(0);
		}
		return reValue;
	}

	public List findNodeListByExpression(String expression) {
		List reValue = null;
		reValue = getDocument().selectNodes(expression);
		return reValue;
	}

	/**
	 * Same lookup relative to the given element; a null element gives null rather than an
	 * exception.
	 */
	public Element findNodeByExpression(Element element, String expression) {
		Element reValue = null;
		if (element != null) {
			List nodeList = element.selectNodes(expression);
			if (nodeList != null && nodeList.size() > 0) {
				reValue = (Element) nodeList.get(0);
			}
		}
		return reValue;
	}

	public List findNodeListByExpression(Element element, String expression) {
		List reValue = null;
		if (element != null) {
			reValue = element.selectNodes(expression);
		}
		return reValue;
	}

	/**
	 * Serializes the whole cached tree, including any set edits, as UTF-8 over the file given to
	 * the File constructor.
	 */
	public void saveOrUpdate() throws Exception {
		FileUtils.writeStringToFile(this.file, this.getDocument().asXML(), "UTF-8");
	}

	/**
	 * Parses a standalone XML string into a root element by writing it to a temporary file and
	 * reading that back with the shared reader; any failure is printed and null returned.
	 */
	public Element getNode(String xmlString) {
		Element dom = null;
		try {
			SAXReader reader = getSAXReader();
			// 不做dtd檢核
			reader.setValidation(false);
			reader.setEncoding("UTF-8");
			File tmpFile = File.createTempFile(Common.getVMID(), ".xml");
			FileUtils.writeStringToFile(tmpFile, xmlString, "UTF-8");
			dom = reader.read(tmpFile).getDocument().getRootElement();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dom;
	}

	public String getAttributeValue(Element element, String expression, String attributeName) {
		String reValue = null;
		List nodeList = this.findNodeListByExpression(element, expression);
		if (nodeList != null && nodeList.size() > 0) {
			Element el = (Element) nodeList.get(0);
			reValue = Common.get(el.attributeValue(attributeName));
		}
		return reValue;
	}

	/**
	 * Reads the attribute of the first match only, passed through Common.get; null when nothing
	 * matches.
	 */
	public String getAttributeValue(String expression, String attributeName) {
		String reValue = null;
		List nodeList = this.findNodeListByExpression(expression);
		if (nodeList != null && nodeList.size() > 0) {
			Element element = (Element) nodeList.get(0);
			reValue = Common.get(element.attributeValue(attributeName));
		}
		return reValue;
	}

	/**
	 * Changes only an attribute the first match already has; a missing attribute is not created.
	 * Edits stay in memory until saveOrUpdate.
	 */
	public void setAttributeValue(String expression, String attributeName, String value) {
		List nodeList = this.findNodeListByExpression(expression);
		if (nodeList != null && nodeList.size() > 0) {
			Element element = (Element) nodeList.get(0);
			Attribute attr = element.attribute(attributeName);
			if (attr != null) {
				attr.setValue(value);
			}
		}
	}

	public void setAttributeValue(Element element, String expression, String attributeName, String value) {
		List nodeList = this.findNodeListByExpression(element, expression);
		if (nodeList != null && nodeList.size() > 0) {
			Element el = (Element) nodeList.get(0);
			Attribute attr = el.attribute(attributeName);
			if (attr != null) {
				attr.setValue(value);
			}
		}
	}

	public String getText(Element element, String expression) {
		String reValue = null;
		List nodeList = this.findNodeListByExpression(element, expression);
		if (nodeList != null && nodeList.size() > 0) {
			Element el = (Element) nodeList.get(0);
			reValue = Common.get(el.getText());
		}
		return reValue;
	}

	/**
	 * Text of the first match only, passed through Common.get; null when nothing matches.
	 */
	public String getText(String expression) {
		String reValue = null;
		List nodeList = this.findNodeListByExpression(expression);
		if (nodeList != null && nodeList.size() > 0) {
			Element el = (Element) nodeList.get(0);
			reValue = Common.get(el.getText());
		}
		return reValue;
	}

	/**
	 * Replaces the content of the first match with the given text; any further matches are left
	 * unchanged.
	 */
	public void setText(String expression, String value) {
		List nodeList = this.findNodeListByExpression(expression);
		if (nodeList != null && nodeList.size() > 0) {
			Element el = (Element) nodeList.get(0);
			if (el != null) {
				el.setText(value);
			}
		}
	}

	public void setText(Element element, String expression, String value) {
		List nodeList = this.findNodeListByExpression(element, expression);
		if (nodeList != null && nodeList.size() > 0) {
			Element el = (Element) nodeList.get(0);
			if (el != null) {
				el.setText(value);
			}
		}
	}

	/**
	 * Canonicalizes with inclusive C14N keeping comments, after Init.init sets up the library;
	 * empty input or any failure yields an empty string.
	 */
	public static String xmlCanonicalizer(String content) {
		String reValue = "";
		if (!"".equals(content)) {
			try {
				Init.init();
				Canonicalizer canonicalizer = Canonicalizer.getInstance("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");
				byte bys[] = canonicalizer.canonicalize(content.getBytes("UTF-8"));
				reValue = new String(bys, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return reValue;
	}

	/**
	 * Canonicalizes before hashing, so texts differing only in canonicalization details such as
	 * attribute quote style give the same digest; a failed canonicalization digests the empty
	 * string.
	 */
	public static String CryptoHexCode(String original, String algorithm) {
		String xmlContent = xmlCanonicalizer(original);
		String hexString = getDigestString(xmlContent, algorithm);
		return hexString;
	}

	/**
	 * Hashes the UTF-8 bytes with the named algorithm, SHA-1 when it is null; an unknown name or
	 * any other failure returns an empty string.
	 */
	public static String getDigestString(String srcText, String algorithm) {
		try {
			MessageDigest md = MessageDigest.getInstance((algorithm != null) ? algorithm : "SHA-1");

			// convert the text to byte array
			md.update(srcText.getBytes("UTF-8"));

			// make a clone
			MessageDigest theClone = (MessageDigest) md.clone();

			// get the digest
			byte[] digest = theClone.digest();
			String encodedBase64 = Base64.encode(digest);

			return encodedBase64;

		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}
	}

	public static String getDigestStringRAW(String srcText, String algorithm) {
		try {
			MessageDigest md = MessageDigest.getInstance((algorithm != null) ? algorithm : "SHA-1");

			// convert the text to byte array
			md.update(srcText.getBytes("UTF-8"));

			// make a clone
			MessageDigest theClone = (MessageDigest) md.clone();

			// get the digest
			byte[] digest = theClone.digest();
			// 各雜湊演算法的DigestInfo前綴
			byte[] SHA1 = { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14 };
			byte[] SHA224 = { 0x30, 0x2D, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x04, 0x05, 0x00, 0x04, 0x1C };
			byte[] SHA384 = { 0x30, 0x41, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x02, 0x05, 0x00, 0x04, 0x30 };
			byte[] SHA512 = { 0x30, 0x51, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x03, 0x05, 0x00, 0x04, 0x40 };
			byte[] SHA256 = { 0x30, 0x31, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20, };

			// Only SHA-1 (or null), SHA-224, SHA-256, SHA-384 and SHA-512 select a prefix; any
			// other name returns an empty string from the catch.
			byte[] algor = null;

			if (algorithm == null || algorithm.equals("SHA-1")) {
				algor = SHA1;
			} else if (algorithm.equals("SHA-256")) {
				algor = SHA256;
			} else if (algorithm.equals("SHA-224")) {
				algor = SHA224;
			} else if (algorithm.equals("SHA-384")) {
				algor = SHA384;
			} else if (algorithm.equals("SHA-512")) {
				algor = SHA512;
			}

			// The prefix comes first, then the digest. Example: SHA-256 gives the 19-byte prefix
			// plus a 32-byte digest, 51 bytes in all.
			byte[] binaryToWrite = new byte[algor.length + digest.length];
			System.arraycopy(algor, 0, binaryToWrite, 0, algor.length);
			System.arraycopy(digest, 0, binaryToWrite, algor.length, digest.length);
			String encodedBase64 = Base64.encode(binaryToWrite);

			return encodedBase64;

		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}
	}

	/**
	 * Reads the whole file into memory and hashes its raw bytes with no canonicalization; a read
	 * failure also returns an empty string.
	 */
	public static String getDigestString(File file, String algorithm) {
		try {
			MessageDigest md = MessageDigest.getInstance((algorithm != null) ? algorithm : "SHA-1");

			// convert the file content to byte array
			md.update(FileUtils.readFileToByteArray(file));

			// make a clone
			MessageDigest theClone = (MessageDigest) md.clone();

			// get the digest
			byte[] digest = theClone.digest();
			String encodedBase64 = Base64.encode(digest);

			return encodedBase64;

		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}
	}

	/**
	 * Returns the same fixed expected value that main compares against.
	 */
	public static String testStr() {
		String goodStr = "bC2pLNkElyBPMYYrkX00wqPzhyitcQd1PEo8EJ+f0ao=";
		return goodStr;
	}

	/**
	 * Canonicalizes and SHA-256-digests a sample element, then prints the result and whether it
	 * equals the fixed expected string.
	 */
	public static void main(String args[]) {
		String testString = "<Object Id=\"SInfo_2265197357\"><異動資訊><簽核人員><單位>承辦一組</單位><職稱>管理師</職稱><姓名>測試自然人1</姓名><帳號>ed01</帳號><角色/></簽核人員><異動別>送陳/會</異動別><簽核意見/><簽章時間>10402041602</簽章時間></異動資訊><簽核資訊><簽核文件夾 Id=\"SFolder_2265197357\" 產生時間=\"10402041602\"><簽核文稿清單 文稿數=\"1\"><文稿 原始檔序號=\"1\" 序號=\"0\" 產生時間=\"10402041602\"><名稱>創稿</名稱><文稿類型>函</文稿類型></文稿></簽核文稿清單><檔案清單 檔案數=\"1\"><電子檔案資訊 原始檔序號=\"1\" 序號=\"0\" 產生時間=\"10402041602\"><檔案名稱>1041000005_1_V1.DI</檔案名稱><檔案大小>1454</檔案大小><檔案格式>DI</檔案格式></電子檔案資訊></檔案清單></簽核文件夾></簽核資訊></Object>";
		String goodStr = "bC2pLNkElyBPMYYrkX00wqPzhyitcQd1PEo8EJ+f0ao=";

		testString = XmlUtil.CryptoHexCode(testString, "SHA-256");
		System.out.println(testString);
		System.out.println(testString.equals(goodStr));
	}
}
