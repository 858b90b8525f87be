/*
 * Handles a local HTTP request whose kdPackage field holds a JSON document package to be signed.
 * It validates the required fields, renders each page entry to PDF, merges the opinion page into
 * the before and after pages in groups of four, uploads the results over FTP and notifies the web
 * service. It then queues the document and any sub-cases on Window.chtSignMap. Progress text goes
 * to the CACard at each stage, and Util.ERROR_MAP, keyed by doDeptno plus doSno, carries stage
 * failures and is cleared at the start and end. A GET request only clears pending sign objects.
 */
package com.talrorix.gpki.server;

import com.talrorix.gpki.app.CACard;
import com.talrorix.gpki.app.Common;
import com.talrorix.gpki.app.DocServiceUtil;
import com.talrorix.gpki.app.FtpRouter;
import com.talrorix.gpki.app.GetOS;
import com.talrorix.gpki.app.Window;
import com.talrorix.svg2pdf.SvgTool;
import com.talrorix.util.StringEncrypter;
import com.lowagie.text.DocumentException;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;


import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ChtSignatureHandler implements HttpHandler {

	/**
	 * Receives the progress text shown to the user; only the one-argument constructor sets it.
	 */
	private CACard cACard;
	private static Logger logger = Logger.getLogger(ChtSignatureHandler.class);

	public ChtSignatureHandler(CACard cACard) {
		this.cACard = cACard;
	}

	/**
	 * Loads the log4j configuration from Log4j.properties on the classpath.
	 */
	public ChtSignatureHandler() {
		PropertyConfigurator.configure(getClass().getClassLoader().getResource("Log4j.properties"));
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {

		// Also acts as an error flag: any entry added before the method check means the request
		// was rejected.
		JSONObject json = new JSONObject();
		logger.info("執行doChtSignature");
		if (!Util.checkLocalOnly(exchange)) {
			json.put("status", "-1");
			json.put("message", "非本地執行錯誤");
			logger.error("非本地執行錯誤");
		} // 檢查是否本地執行
		// Still empty only when the local-origin check passed.
		if (json.size() == 0) {
			if ("post".equalsIgnoreCase(exchange.getRequestMethod())) {
				// 接收post傳來的資料
				Map<String, Object> parameters = (Map) exchange.getAttribute("parameters");
				String query = Util.getPostData(exchange);
				// Form fields from the POST body are merged into the map taken from the exchange's
				// "parameters" attribute.
				parameters = Util.parseQuery(query, parameters);
				String kdPackage = Common.get(parameters.get("kdPackage"));
				cACard.setNowStatus("簽章初始化作業中");
				try {
					// 處理JSON格式
					JSONParser parser = new JSONParser();
					JSONObject data = (JSONObject) parser.parse(kdPackage);
					// Returns every validation message joined together; an empty string means the
					// package is valid.
					String checkSignData = checkSignData(data);
					if (checkSignData.length() > 0) {
						json.put("status", -1);
						json.put("message", "S0001:參數格式錯誤" + checkSignData);
					} else {
						boolean isFinish = true;
						if (data.get("host") != null) {
							Window.URL = data.get("host") + "/" + "tcqb" + "/xws/KdSignAppService?wsdl";
						}

						// 公文交換封包
						JSONObject siFile = new JSONObject();
						// siFile is the signing entry queued only if page generation and upload
						// succeed.
						siFile.put("orgNo", data.get("orgNo"));
						siFile.put("doDeptno", data.get("doDeptno"));
						siFile.put("doSno", data.get("doSno"));
						siFile.put("version", data.get("version"));
						siFile.put("jobNo", data.get("jobNo"));
						siFile.put("gbDocflowId", data.get("gbDocflowId"));
						// Drops any error left under this document's key by an earlier request.
						Util.ERROR_MAP.remove(Common.get(data.get("doDeptno")) + Common.get(data.get("doSno")));
						// 將當file產生Page檔
						JSONArray pageFiles = (JSONArray) data.get("pageFiles");
						if (pageFiles != null && pageFiles.size() > 0) {
							SvgTool tool = new SvgTool();
							tool.setDefaultPath(GetOS.baseDir() + "TempPages");
							tool.setFinishPath(GetOS.baseDir() + "FinishPage");
							String beforePage = "";
							String afterPage = "";
							String OpinionPage = "";
							String finalPage = "";
							List<String> uploadFile = new ArrayList<>();
							int pageFilesSize = pageFiles.size();
							cACard.setNowStatus("產生頁面中(共" + String.valueOf(pageFilesSize) + "個檔案");
							logger.info("產生頁面中(共" + String.valueOf(pageFilesSize) + "個檔案");
							for (int i = 0; i < pageFiles.size(); i++) {
								JSONObject subObjet = (JSONObject) pageFiles.get(i);
								String fileName = Common.get(subObjet.get("fileName"));

								// The first matching branch wins, so a name containing both
								// "before" and "opinion" counts as a before page; each path points
								// into FinishPage, where SvgTool writes its output.
								if (fileName.indexOf("清稿前") > -1 || fileName.indexOf("before") > -1) {
									beforePage = GetOS.baseDir() + "FinishPage" + File.separator + fileName + ".pdf";
								} else if (fileName.indexOf("清稿後") > -1 || fileName.indexOf("after") > -1) {
									afterPage = GetOS.baseDir() + "FinishPage" + File.separator + fileName + ".pdf";
								} else if (fileName.indexOf("意見") > -1 || fileName.indexOf("opinion") > -1) {
									OpinionPage = GetOS.baseDir() + "FinishPage" + File.separator + fileName + ".pdf";
								} else {
									finalPage = GetOS.baseDir() + "FinishPage" + File.separator + fileName + ".pdf";
								}
								try {
									cACard.setNowStatus("產生頁面檔" + String.valueOf(pageFilesSize) + "之"
											+ String.valueOf(i + 1) + ":<br>" + fileName + ".pdf");
									// A failed conversion marks the request failed but does not
									// stop the loop, so the group merge below still runs.
									tool.toPdf(String.valueOf(subObjet.get("fileContent")), fileName, false);
								} catch (Exception e) {
									logger.error("頁面檔轉pdf失敗");
									e.printStackTrace();
									isFinish = false;
									json.put("status", -1);
									json.put("message", "頁面檔轉pdf失敗：" + e.toString());
								}
								logger.info("產生頁面檔:" + fileName + "結束!");
								// Closes a group at i = 3, 7, 11 and so on, expecting each run of
								// four files to hold one before, after, opinion and final page.
								// Files after the last full group of four are converted but never
								// added to uploadFile.
								if (i % 4 == 3) {
									try {
										// The merge writes to the path plus "F"; the original is
										// then deleted and the merged file renamed, so it takes
										// the original name.
										tool.mergeFiles(new String[] {beforePage, OpinionPage}, beforePage + "F",  true);
										File oldBeforePage = new File(beforePage);
										oldBeforePage.delete();
										File newBeforePage = new File(beforePage + "F");
										newBeforePage.renameTo(new File(beforePage));
										
										
										tool.mergeFiles(new String[] {afterPage, OpinionPage}, afterPage + "F", true);
										File oldAfterPage = new File(afterPage);
										oldAfterPage.delete();
										File newAfterPage = new File(afterPage + "F");
										newAfterPage.renameTo(new File(afterPage));
										
										// The opinion PDF is only merged into the other two pages,
										// so it is deleted and not uploaded; the final page is
										// uploaded unmerged.
										File OpinionPageFile = new File(OpinionPage);
										OpinionPageFile.delete();
										uploadFile.add(beforePage);
										uploadFile.add(afterPage);
										uploadFile.add(finalPage);
										beforePage = "";
										afterPage = "";
										OpinionPage = "";
										finalPage = "";
										newBeforePage = null;
										newAfterPage = null;
									} catch (DocumentException e) {
										logger.error("頁面檔與意見合併失敗");
										json.put("status", -1);
										json.put("message", "頁面檔與意見合併失敗：" + e.toString());
										Util.ERROR_MAP.put(Common.get(data.get("doDeptno")) + Common.get(data.get("doSno")), "頁面檔與意見合併失敗：" + e.toString());
										isFinish = false;
										// 合併失敗即停止產生後續頁面
										break;
									}
								}
							}
							logger.info("頁面檔產生完成：" + Common.getCurrentDate("yyyy/MM/dd HH:mm:ss"));
							FtpRouter ftp = null;
							// 頁面檔都產生成功才上傳
							if (isFinish) try {
								// 上傳FTP
								cACard.setNowStatus("上傳頁面中");
								DocServiceUtil ws = new DocServiceUtil(Window.URL);
								JSONObject info = (JSONObject) data.get("path");
								StringEncrypter stringEncrypter = new StringEncrypter("DES", "REPLACE_WITH_DES_KEY");
								// The FTP connection details arrive encrypted under the path
								// object's key; decrypted, they are JSON with serverIp, ftpPort,
								// userName, psswd and path.
								String infoString = stringEncrypter.decrypt(Common.get(info.get("大型資訊")));
								JSONObject serverInfo = (JSONObject) parser.parse(infoString);
								ftp = new FtpRouter(Common.get(serverInfo.get("serverIp")), Integer.parseInt(Common.get(serverInfo.get("ftpPort"))),
										false, cACard);
								ftp.openSession(Common.get(serverInfo.get("userName")), Common.get(serverInfo.get("psswd")));
								// Tracks the directory change and then each upload; one failed
								// file makes it false, but the remaining files are still
								// attempted.
								boolean uploaded = ftp.changeWorkingDirectory(Common.get(serverInfo.get("path")));
								if (uploaded) {

									for (String filePath : uploadFile) {
										File file = new File(filePath);
										boolean done = ftp.upload("", file.getName(), file);
										logger.info(file.getName() + "上傳" + done);
										uploaded &= done;
									}
								}
								ftp.closeSession();
								ftp.disconnect();
								if (!uploaded) {
									// Thrown so that an FTP failure shares the catch block's
									// reporting and ERROR_MAP entry.
									throw new IOException("FTP上傳失敗");
								}
								// 頁面檔上傳完成後呼叫ws表示檔案上傳完成
								JSONObject sendData = new JSONObject();
								sendData.put("doSno", data.get("doSno"));
								sendData.put("doDeptno", data.get("doDeptno"));
								sendData.put("version", data.get("version"));

								// Tells the web service that the pages for this doSno, doDeptno
								// and version are in place.
								ws.updateSI(sendData.toJSONString());
							} catch (Exception e) {
								// Closes the connection if the failure happened after connecting.
								if (ftp != null && ftp.isConnected()) {
									try {
										ftp.disconnect();
									} catch (IOException e2) {
									}
								}
								logger.error("頁面檔上傳失敗");
								isFinish = false;
								json.put("status", -1);
								json.put("message", "頁面檔上傳失敗：" + e.toString());
								cACard.setNowStatus("頁面檔上傳失敗：" + e.toString());
								Util.ERROR_MAP.put(Common.get(data.get("doDeptno")) + Common.get(data.get("doSno")), "頁面檔上傳失敗：" + e.toString());
							}

						}
						// Also true when the package has no pageFiles, so such a document is
						// queued without any upload.
						if (isFinish) {
							Window.chtSignMap.add(siFile);
							cACard.setNowStatus("公文文號：" + data.get("doDeptno") + data.get("doSno") + "準備中");
							// 彙併辦子案簽章
							JSONArray subGbDocflowList = (JSONArray) data.get("subGbDocflowList");
							if (subGbDocflowList != null && subGbDocflowList.size() > 0) {
								logger.info("彙併辦子案簽章" + subGbDocflowList.size());
								// Each sub-case is queued with its own doDeptno and doSno but the
								// parent's orgNo, version and jobNo, and with no gbDocflowId.
								for (int i = 0; i < subGbDocflowList.size(); i++) {
									JSONObject subObjet = (JSONObject) subGbDocflowList.get(i);
									JSONObject subFile = new JSONObject();
									subFile.put("orgNo", data.get("orgNo"));
									subFile.put("doDeptno", subObjet.get("doDeptno"));
									subFile.put("doSno", subObjet.get("doSno"));
									subFile.put("version", data.get("version"));
									subFile.put("jobNo", data.get("jobNo"));
									subFile.put("gbDocflowId", null);
									Window.chtSignMap.add(subFile);
								}
							}
							// Any error recorded under this document's key turns the reply into a
							// failure even though the local steps finished.
							String error = Common.get(Util.ERROR_MAP.get(Common.get(data.get("doDeptno")) + Common.get(data.get("doSno"))));
							if (error.length() == 0) {
								json.put("status", "1");
								json.put("message", data.get("doSno") + "簽章清單準備完成");
							} else {
								json.put("status", "-1");
								json.put("message", error);
							}
						}
						// Cleared on every valid package so the next request for the same document
						// starts clean.
						Util.ERROR_MAP.remove(Common.get(data.get("doDeptno")) + Common.get(data.get("doSno")));
					}
				} catch (ParseException e) {
					// 例外處理
					json.put("status", -1);
					json.put("message", "D0001:JSON格式錯誤"); // 回覆JSON格式錯誤
					logger.debug("D0001:JSON格式錯誤");
					// A malformed package also discards the pending sign objects.
					Window.clearChtSignObject();
				}
			} else if ("get".equalsIgnoreCase(exchange.getRequestMethod())) {
				// 處理get資料
				Window.clearChtSignObject();
			} else {
				json.put("status", -1);
				json.put("message", "不明錯誤");
				logger.debug("不明錯誤");
				Window.clearChtSignObject();
			}
		}
		// The reply is always HTTP 200; success or failure is carried in the JSON status field,
		// and errors while writing are ignored.
		try {
			Headers responseHeaders = exchange.getResponseHeaders();
			responseHeaders.set("Access-Control-Allow-Headers", "*");
			responseHeaders.set("Content-Type", "application/json");
			String returnStr = json.toJSONString();
			responseHeaders.set("Access-Control-Allow-Origin", Util.docOrigin());
			// Must be the UTF-8 byte count rather than the character count, because each Chinese
			// character in the message takes several bytes.
			exchange.sendResponseHeaders(200, returnStr.getBytes(Charset.forName("UTF-8")).length); // 這邊一定要是正確的長度
			OutputStream os = exchange.getResponseBody();
			os.write(returnStr.getBytes(Charset.forName("UTF-8")));
			os.close();
		} catch (Exception e) {
		}

	}

	/**
	 * Collects one message per empty required field, joined by a full-width comma. For example, an
	 * empty orgNo and jobNo give "orgNo：…，jobNo：…". A pageFiles value that is not an array, and
	 * entries that are not objects, are not checked.
	 */
	public String checkSignData(JSONObject json) {
		String result = "";

		if (Common.get(json.get("orgNo")).length() == 0) {
			result += (result.length() == 0 ? "" : "，") + "orgNo：機關代碼不得為空值";
		}
		if (Common.get(json.get("doSno")).length() == 0) {
			result += (result.length() == 0 ? "" : "，") + "doSno：公文文號不得為空值";
		}
		if (Common.get(json.get("doDeptno")).length() == 0) {
			result += (result.length() == 0 ? "" : "，") + "doDeptno：承辦單位不得為空值";
		}
		if (Common.get(json.get("version")).length() == 0) {
			result += (result.length() == 0 ? "" : "，") + "version： 簽核版本不得為空值";
		}
		if (Common.get(json.get("jobNo")).length() == 0) {
			result += (result.length() == 0 ? "" : "，") + "jobNo：職務代碼不得為空值";
		}
		if (json.get("pageFiles") instanceof JSONArray) {
			JSONArray pageFiles = (JSONArray) json.get("pageFiles");
			String finishPath = GetOS.baseDir() + "FinishPage";
			for (int i = 0; i < pageFiles.size(); i++) {
				if (pageFiles.get(i) instanceof JSONObject) {
					String fileName = Common.get(((JSONObject) pageFiles.get(i)).get("fileName"));
					// Each page name plus ".pdf" must resolve inside FinishPage; the check stops
					// at the first bad name, so the message appears only once.
					if (!isInsideFolder(finishPath, fileName + ".pdf")) {
						result += (result.length() == 0 ? "" : "，") + "pageFiles：頁面檔名稱格式錯誤";
						break;
					}
				}
			}
		}

		return result;

	}

	/**
	 * Compares canonical paths, so "a/../b.pdf" is accepted while "../b.pdf" or a name resolving
	 * to the folder itself is rejected. Any IOException also counts as outside.
	 */
	private static boolean isInsideFolder(String folder, String name) {
		try {
			File base = new File(folder).getCanonicalFile();
			File target = new File(base, name).getCanonicalFile();
			return !target.equals(base) && target.toPath().startsWith(base.toPath());
		} catch (IOException e) {
			return false;
		}
	}
}
