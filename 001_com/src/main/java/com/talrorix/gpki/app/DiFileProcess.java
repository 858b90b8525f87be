/*
 * Converts a received DI document and its attachments into a JSON result that is added onto the
 * caller's object. returnToMaker detects each file's encoding, rewrites the text as UTF-8 with a
 * matching XML declaration, and Base64-encodes that text into the "files" array. It then reads the
 * DOCTYPE's entity declarations to find attachment files under the sibling attch folder. Entities
 * with notation DI are converted the same way; others are listed in "attachs" by path and, when
 * decrypted upload settings are supplied, are sent through FtpRouter. Success or failure is
 * reported through the status and errorMsg keys.
 */
package com.talrorix.gpki.app;

import com.talrorix.util.StringEncrypter;

import info.monitorenter.cpdetector.io.CodepageDetectorProxy;
import info.monitorenter.cpdetector.io.JChardetFacade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Entity;
import org.w3c.dom.NamedNodeMap;

public class DiFileProcess {
	/**
	 * Card session handed to FtpRouter and given status text while attachments are uploaded.
	 */
	private CACard cACard;
		
	/**
	 * logger.
	 */
	private static Logger logger = Logger.getLogger(DiFileProcess.class);
	
	/**
	 * 選擇按鈕
	 */
	private static int resultChoose;
	/**
	 * diFile回文檔案
	 */
	private File diFile;
	
	/**
	 * 解析diFile回文.
	 * 
	 * @param diFile
	 *            File
	 * @param cACard
	 *            CACard
	 */
	public DiFileProcess(File diFile, CACard cACard) {
		this.diFile = diFile;
		this.cACard = cACard;
	}
	
	/**
	 * DI解析完后將結果整理後回傳
	 * 
	 * @return
	 */
	public JSONObject returnToMaker(JSONObject data) {
		// The caller's data object is filled in and returned; files and attachs are always added,
		// even when parsing fails part way.
		FileInputStream diIn = null;
		boolean hasAttach = true;
		Node node = null;
		JSONArray files = new JSONArray();
		JSONArray attachs = new JSONArray();
		try {
			// 大檔相關資訊
			JSONObject jsonBigInfo = null;
			// biginfo holds DES-encrypted JSON with upload settings; any decrypt or parse failure
			// is swallowed, leaving jsonBigInfo null, which only skips the uploads below.
			String biginfo = Common.get(data.get("biginfo"));
			try {
				StringEncrypter stringEncrypter = new StringEncrypter("DES", "<DES_KEY_PLACEHOLDER>");
				biginfo = stringEncrypter.decrypt(biginfo);
				jsonBigInfo = (JSONObject) new JSONParser().parse(biginfo);
			} catch (Exception ex) {
				
			}
			// Stays empty unless detection succeeds; the same variable is reused for DI
			// attachments, so a failed detection there keeps the charset found for the previous
			// file.
			String charsetName = "";
			try {
				CodepageDetectorProxy detector = CodepageDetectorProxy.getInstance();
				// 把所有可能的編碼猜測方法，都一一加到偵測器中(這順序，也就是它的偵測順序)
				detector.add(JChardetFacade.getInstance());
				java.nio.charset.Charset charset = detector.detectCodepage(diFile.toURI().toURL());
				if(charset != null) {
					// A Big5 result is read as MS950, Java's Windows Traditional Chinese code
					// page, which extends Big5.
					charsetName = charset.name().trim().equals("Big5") ? "MS950" : charset.name().trim();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			StringBuilder sb = new StringBuilder(FileUtils.readFileToString(diFile, charsetName));
	        // 將XML宣告中的encoding改為utf-8
			int pos1 = sb.indexOf("<?");
	        int pos2 = sb.indexOf("?>");
			String xmlEncoding = sb.substring(pos1, pos2 + "?>".length()).toLowerCase();
			int posA = xmlEncoding.indexOf("encoding");
			int posB = xmlEncoding.indexOf("?>");
			// Example: <?xml version="1.0" encoding="BIG5"?> is lowercased, the text from
			// "encoding" up to "?>", encoding="big5", is replaced, giving <?xml version="1.0"
			// encoding="utf-8"?>.
			if (posA > -1)
				xmlEncoding = xmlEncoding.replaceAll(xmlEncoding.substring(posA, posB), "encoding=\"utf-8\"");
			// Deleting and reinserting at 0 moves the declaration to the very start, dropping any
			// text that stood before it.
			sb.delete(pos1, pos2 + "?>".length());
			sb.insert(0, xmlEncoding);
			
			// fix.di sits beside the source and is overwritten on each call; it is what gets
			// parsed and what fileSize and fileContent describe.
			File diFileFix = new File(diFile.getParentFile(), "fix.di");
			OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(diFileFix), "UTF-8");
			osw.write(sb.toString());
			osw.flush();
			osw.close();
			
			// External DTDs are not fetched and external entities are not expanded; the DOCTYPE's
			// entity declarations are still read later through the DOM parser.
			SAXReader reader = new SAXReader(false);
			reader.setValidation(false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); // 不下載dtd
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			diIn = new FileInputStream(diFileFix);
			Document diDoc = reader.read(diIn);
			Element diRoot = diDoc.getRootElement();
			
		    // A DOM builder is needed because the attachment list comes from org.w3c.dom Entity
		    // objects, which expose notation name and system id.
		    DocumentBuilderFactory dbf =DocumentBuilderFactory.newInstance();  
		    dbf.setValidating(false); 
		    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); // 不下載dtd
		    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    DocumentBuilder db =dbf.newDocumentBuilder();
		    
		    // fileKey and fileName carry the original name, while size and content come from the
		    // rewritten fix.di.
		    JSONObject jsonFileDi = new JSONObject();
			jsonFileDi.put("fileKey", diFile.getName());
			jsonFileDi.put("fileName", diFile.getName());
			jsonFileDi.put("fileSize", diFileFix.length());
			jsonFileDi.put("fileType", FilenameUtils.getExtension(diFile.getName()));
			jsonFileDi.put("operateTime", Common.getCurrentDate("yyyy/MM/dd HH:mm:ss"));
			jsonFileDi.put("personnel", "");
			jsonFileDi.put("folderName", diFile.getParentFile().getName());
			jsonFileDi.put("fileContent", com.sun.org.apache.xerces.internal.impl.dv.util.Base64.encode(FileUtils.readFileToString(diFileFix, "UTF-8").getBytes("UTF-8")));
			jsonFileDi.put("filePath", diFileFix.getCanonicalPath());
			files.add(jsonFileDi);
			
			// Attachments are only skipped when the text is exactly 不含附件; a missing node gives ""
			// and keeps hasAttach true.
			if ("不含附件".equals(getNodeText(diRoot, "./受文者/含附件"))) {
			    hasAttach = false;
			}
			node = diRoot.selectSingleNode("./附件/附件檔名");
			String attchName = null;
			String[] sAttch_Name = null;
			if (hasAttach && (node != null)) {
				Element eAttch = (Element) node;
				attchName = trim(eAttch.attributeValue("附件名"));
				if(!"".equals(attchName)) {
					// The split result is only checked for being non-empty; the listed names are
					// not matched against the entities.
					sAttch_Name = attchName.split(" ");
					if (sAttch_Name != null && sAttch_Name.length > 0) {
						// Entities are read from the original file, not fix.di.
						org.w3c.dom.Document doc2 = db.parse(diFile);
						DocumentType docType = doc2.getDoctype();
						NamedNodeMap entities = docType.getEntities();
						// One timestamp per call, so every non-DI attachment from this document
						// gets the same prefix, such as 1234_a.pdf.
						long rid = System.currentTimeMillis();
						if (entities != null)
						for (int i=0; i < entities.getLength(); i++)  {
							Entity entity = (Entity) entities.item(i);  
							String type = entity.getNotationName();
							String fileName = entity.getSystemId();
							String attName = entity.getNodeName();
							String filePath = entity.getBaseURI().replaceFirst("file:/", "");
							// The path is always the DI file's folder plus attch plus the entity's
							// system id, regardless of the base URI.
							filePath = diFile.getParent() + File.separator + "attch" + File.separator + fileName;
							JSONObject jsonFile = new JSONObject();
							File file = new File(filePath);
							// Entities whose system id resolves outside attch, such as ../x.pdf,
							// are skipped before any file is read.
							if (!isInsideFolder(new File(diFile.getParent() + File.separator + "attch"), file)) {
								continue;
							}
							jsonFile.put("fileSize", file.length());
							jsonFile.put("fileType", FilenameUtils.getExtension(file.getName()));
							jsonFile.put("operateTime", Common.getCurrentDate("yyyy/MM/dd HH:mm:ss"));
							jsonFile.put("personnel", "");
							if ("DI".equals(type)) {
								// DI attachments that do not exist are skipped silently and
								// produce no entry.
								if (file.exists()) {
									try {
										CodepageDetectorProxy detector = CodepageDetectorProxy.getInstance();
										detector.add(JChardetFacade.getInstance()); 
										java.nio.charset.Charset charset = detector.detectCodepage(file.toURI().toURL());
										if(charset != null) {
											charsetName = charset.name().trim().equals("Big5") ? "MS950" : charset.name().trim();
										}
									} catch (Exception ex) {
										ex.printStackTrace();
									}
									StringBuilder sbSw = new StringBuilder(FileUtils.readFileToString(file, charsetName));
							        // 將XML宣告中的encoding改為utf-8
									pos1 = sbSw.indexOf("<?");
							        pos2 = sbSw.indexOf("?>");
									xmlEncoding = sbSw.substring(pos1, pos2 + "?>".length()).toLowerCase();
									posA = xmlEncoding.indexOf("encoding");
									posB = xmlEncoding.indexOf("?>");
									if (posA > -1)
										xmlEncoding = xmlEncoding.replaceAll(xmlEncoding.substring(posA, posB), "encoding=\"utf-8\"");
									sbSw.delete(pos1, pos2 + "?>".length());
									sbSw.insert(0, xmlEncoding);
									
									// fix.sw is rewritten for each DI attachment; each entry's
									// content is read before the next overwrite.
									File swFileFix = new File(file.getParentFile(), "fix.sw");
									OutputStreamWriter oswSw = new OutputStreamWriter(new FileOutputStream(swFileFix), "UTF-8");
									oswSw.write(sbSw.toString());
									oswSw.flush();
									oswSw.close();
									jsonFile.put("fileSize", swFileFix.length());
									jsonFile.put("fileKey", attName);
									jsonFile.put("fileName", fileName);
									jsonFile.put("folderName", diFile.getParentFile().getName());
									jsonFile.put("fileContent", com.sun.org.apache.xerces.internal.impl.dv.util.Base64.encode(FileUtils.readFileToString(swFileFix, "UTF-8").getBytes("UTF-8")));
									jsonFile.put("filePath", filePath);
									files.add(jsonFile);
								}
							} else {
								// Non-DI attachments are not read: content stays empty and the
								// stored name gets the rid prefix, which is also the name used on
								// upload.
								jsonFile.put("fileKey", attName);
								jsonFile.put("fileName", rid+"_"+fileName);
								jsonFile.put("fileContent", ""); // 系統別檔案不做解析 - 直接上傳
								jsonFile.put("folderName", file.getParentFile().getName());
								jsonFile.put("filePath", filePath); // 系統別檔案
								attachs.add(jsonFile);
								// 大檔上傳
								if(jsonBigInfo != null) {
									// A new FtpRouter session is opened for each non-DI attachment
									// and closed after it.
									final FtpRouter ftp = new FtpRouter(Common.get(jsonBigInfo.get("serverIp")), Integer.parseInt(Common.get(jsonBigInfo.get("ftpPort"))), false, cACard);
									
									cACard.setNowStatus("檔案主機連線中");
									
									ftp.setDefaultTimeout(3000);
									ftp.openSession(Common.get(jsonBigInfo.get("userName")), Common.get(jsonBigInfo.get("psswd")));
									if (ftp.isConnected()) {
										// 切換到工作目錄.
										if (ftp.changeWorkingDirectory(Common.get(jsonBigInfo.get("path")))) {
											// 產生附件目錄.
											ftp.makeDirectory("attach");

											// 切換到附件目錄
											ftp.changeWorkingDirectory("attach");

											Window.showWindowsMessage(jsonFile.get("fileKey")+"上傳中", false);
											boolean upload = ftp.upload(Common.get(jsonBigInfo.get("path") + "/attach"), Common.get(jsonFile.get("fileName")), new File(Common.get(jsonFile.get("filePath"))));
											if (upload) {
												Window.showWindowsMessage(jsonFile.get("fileKey")+"上傳完成", false);
											} else {                            
												// A failed upload sets status -1 but the loop
												// continues; a later error overwrites errorMsg.
												data.put("status", "-1");
												data.put("errorMsg", jsonFile.get("fileKey")+"上傳失敗");
											}
										} else {
											data.put("status", "-1");
											data.put("errorMsg", "找不到上傳路徑"+jsonBigInfo.get("path"));
										}
									} else {
										data.put("status", "-1");
										data.put("errorMsg", "檔案主機連線失敗");
									}
									ftp.disconnect();
								}
							}
						}
					}
				}
			} else {
				// Without declared attachments, DI-notation entities are still converted, but
				// other entities are ignored and nothing is uploaded.
				org.w3c.dom.Document doc2 = db.parse(diFile);
				DocumentType docType = doc2.getDoctype();
				NamedNodeMap entities = docType.getEntities();
				if (entities != null)
				for (int i=0; i < entities.getLength(); i++)  {
					Entity entity = (Entity) entities.item(i);  
					String type = entity.getNotationName();
					String fileName = entity.getSystemId();
					String attName = entity.getNodeName();
					String filePath = entity.getBaseURI().replaceFirst("file:/", "");
					filePath = diFile.getParent() + File.separator + "attch" + File.separator + fileName;
					JSONObject jsonFile = new JSONObject();
					File file = new File(filePath);
					if (!isInsideFolder(new File(diFile.getParent() + File.separator + "attch"), file)) {
						continue;
					}
					jsonFile.put("fileSize", file.length());
					jsonFile.put("fileType", FilenameUtils.getExtension(file.getName()));
					jsonFile.put("operateTime", Common.getCurrentDate("yyyy/MM/dd HH:mm:ss"));
					jsonFile.put("personnel", "");
					if ("DI".equals(type)) {
						if (file.exists()) {
							try {
								CodepageDetectorProxy detector = CodepageDetectorProxy.getInstance();
								detector.add(JChardetFacade.getInstance()); 
								java.nio.charset.Charset charset = detector.detectCodepage(file.toURI().toURL());
								if(charset != null) {
									charsetName = charset.name().trim().equals("Big5") ? "MS950" : charset.name().trim();
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							StringBuilder sbSw = new StringBuilder(FileUtils.readFileToString(file, charsetName));
					        // 將XML宣告中的encoding改為utf-8
							pos1 = sbSw.indexOf("<?");
					        pos2 = sbSw.indexOf("?>");
							xmlEncoding = sbSw.substring(pos1, pos2 + "?>".length()).toLowerCase();
							posA = xmlEncoding.indexOf("encoding");
							posB = xmlEncoding.indexOf("?>");
							if (posA > -1)
								xmlEncoding = xmlEncoding.replaceAll(xmlEncoding.substring(posA, posB), "encoding=\"utf-8\"");
							sbSw.delete(pos1, pos2 + "?>".length());
							sbSw.insert(0, xmlEncoding);
							
							File swFileFix = new File(file.getParentFile(), "fix.sw");
							OutputStreamWriter oswSw = new OutputStreamWriter(new FileOutputStream(swFileFix), "UTF-8");
							oswSw.write(sbSw.toString());
							oswSw.flush();
							oswSw.close();
							jsonFile.put("fileSize", swFileFix.length());
							jsonFile.put("fileKey", attName);
							jsonFile.put("fileName", fileName);
							jsonFile.put("folderName", diFile.getParentFile().getName());
							jsonFile.put("fileContent", com.sun.org.apache.xerces.internal.impl.dv.util.Base64.encode(FileUtils.readFileToString(swFileFix, "UTF-8").getBytes("UTF-8")));
							jsonFile.put("filePath", filePath);
							files.add(jsonFile);
						}
					} 
				}			
			}
			// Status 1 is set only when no errorMsg exists, whether set by an upload step or
			// already present in the incoming data.
			if (data.get("errorMsg") == null)
				data.put("status", "1");
			data.put("message", "");
		} catch (Exception ex) {
			// Any exception, including a missing DOCTYPE or an unreadable declaration, marks the
			// whole result as failed.
			data.put("status", "-1");
			data.put("errorMsg", "DI解析失敗="+ex.toString());
		} finally {
			// Only the parse stream is closed here; the writers were closed inline.
			if (diIn != null) {
				try {
					diIn.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			data.put("files", files);
			data.put("attachs", attachs);
		}
		return data;
	}
	
	/**
	 * 取得結點的文字.
	 * 
	 * @param root
	 *            Element
	 * @param xPath
	 *            String
	 * @return String
	 */
	public String getNodeText(Element root, String xPath) {
		// Returns "" when the XPath matches nothing, so callers can compare without null checks.
		Node node = root.selectSingleNode(xPath);
		if (node != null) {
			return node.getText();
		} else {
			return "";
		}
	}

	/**
	 * 儲存資料.
	 * 
	 * @param root
	 *            Element
	 * @param xPath
	 *            String
	 * @param value
	 *            String
	 */
	public void setNodeText(Element root, String xPath, String value) {
		// The value is trimmed first, and nothing is written when the XPath matches nothing.
		Node node = root.selectSingleNode(xPath);
		if (node != null) {
			node.setText(trim(value));
		}
	}
	
	/**
	 * Compares canonical paths, so ".." and links are resolved first; a separator is appended so a
	 * sibling like attchX does not count as inside attch. Example: /d/attch/../x.pdf becomes
	 * /d/x.pdf, which lacks the /d/attch/ prefix, giving false.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String folderPath = folder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator);
	}

	/**
	 * Null becomes "", so callers can compare the result without null checks.
	 */
	public static String trim(String srcStr) {
		if (srcStr != null) {
			return srcStr.trim();
		}
		return "";
	}
}
