/*
 * Serves a local HTTP endpoint that prepares a document for signing. It reads a JSON kdPackage
 * from the POST body and validates it. It then converts the SVG page files the package carries
 * into PDFs, merges them in groups of four and uploads them. Finally it writes a .si job file into
 * siTemp and waits until that directory is empty before replying. Progress goes into the shared
 * CACard status, the upload target is kept in the static Window.URL, and per-document errors are
 * read from Util.ERROR_MAP keyed by doSno.
 */
package com.talrorix.gpki.server;

import com.talrorix.gpki.app.CACard;
import com.talrorix.gpki.app.Common;
import com.talrorix.gpki.app.DocServiceUtil;
import com.talrorix.gpki.app.GetOS;
import com.talrorix.gpki.app.Window;
import com.talrorix.svg2pdf.SvgTool;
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

import javax.xml.rpc.ServiceException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import tw.com.norvato.Module;

public class SignatureHandler implements HttpHandler {

	/**
	 * Card passed in by the caller; handle reads and fills its token and writes progress text into
	 * it.
	 */
	private CACard cACard;
	private static Logger logger = Logger.getLogger(SignatureHandler.class);

	public SignatureHandler(final CACard cACard) {
		this.cACard = cACard;
	}

	/**
	 * Only configures log4j from Log4j.properties on the classpath; cACard is left unset.
	 */
	public SignatureHandler() {
		PropertyConfigurator.configure(getClass().getClassLoader().getResource("Log4j.properties"));
	}

	@Override
	public void handle(HttpExchange httpExchange) throws IOException {
		final JSONObject json = new JSONObject();

		logger.info("執行doSignature");
		// A non-local caller gets an error put into json, which makes the json.size() check below
		// skip all request processing and go straight to the response.
		if (!Util.checkLocalOnly(httpExchange)) {
			json.put("status", "-1");
			json.put("message", "非本地執行錯誤");
			logger.error("非本地執行錯誤");
		}

		// 設定卡片連接
		if (cACard.getToken() == null) {
			Module module = Module.getInstance();
			// With no token on the card, the first token the module lists is attached; if the
			// module lists none, the token stays null.
			if (module.getTokens().length > 0) {
				cACard.setToken(module.getToken(module.getTokens()[0]));
			}
		}
		
		if (json.size() == 0) {
			if ("post".equalsIgnoreCase(httpExchange.getRequestMethod())) {
				@SuppressWarnings("unchecked")
				Map<String, Object> parameters = (Map<String, Object>) httpExchange.getAttribute("parameters");
				final String query = Util.getPostData(httpExchange);

				parameters = Util.parseQuery(query, parameters);

				// kdPackage carries the whole request as a JSON string; if it fails to parse, the
				// reply is D0001.
				final String kdPackage = Common.get(parameters.get("kdPackage"));

				cACard.setNowStatus("簽章初始化作業中");

				try {
					JSONObject data = (JSONObject) new JSONParser().parse(kdPackage);

					String checkSignData = checkSignData(data);

					// checkSignData returns an empty string only when all five required fields are
					// present.
					if (checkSignData.length() > 0) {
						json.put("status", -1);
						json.put("message", "S0001:參數格式錯誤" + checkSignData);
					} else {
						logger.info(kdPackage);
						String siFile = "";
						boolean isFinish = true;

						if (data.get("host") != null) {
							// Window.URL is static, so this host stays in effect for later
							// requests too, including the upload below and
							// XMLSignTemplateHandler's CRL check.
							Window.URL = data.get("host") + "/" + "tcqb" + "/xws/KdSignAppService?wsdl";
						}

						/* 產生page檔 Start */
						// 設定轉檔路徑
						siFile = GetOS.baseDir() + "siTemp" + File.separator + data.get("orgNo") + "_" + data.get("doDeptno") + "_" + data.get("doSno") + "_" + data.get("version") + "_" + data.get("jobNo") + "_" + data.get("gbDocflowId") + ".si";
						// The job file name joins orgNo, doDeptno, doSno, version, jobNo and
						// gbDocflowId with underscores under siTemp. Any error already stored for
						// this doSno is cleared first, so the wait loop below cannot report a
						// previous run's result.
						Util.ERROR_MAP.remove(Common.get(data.get("doSno")));
						JSONArray pageFiles = (JSONArray) data.get("pageFiles");
						// An asterisk is replaced the same way here and at the write, so both see
						// one path. A name escaping siTemp nulls pageFiles and clears isFinish, so
						// nothing is converted, uploaded or written.
						if (!isInside(GetOS.baseDir() + "siTemp", siFile.replaceAll("\\*", "星"))) {
							json.put("status", -1);
							json.put("message", "S0001:參數格式錯誤");
							isFinish = false;
							pageFiles = null;
						}
						// With no pageFiles, the package goes straight to writing the job file.
						if (pageFiles != null && pageFiles.size() > 0) {
							SvgTool tool = new SvgTool();
							tool.setDefaultPath(GetOS.baseDir() + "TempPages"); // 轉檔暫存目錄
							tool.setFinishPath(GetOS.baseDir() + "FinishPage"); // 轉完 pdf 檔案目錄

							String beforePage = "";
							String afterPage = "";
							String OpinionPage = "";
							String finalPage = "";

							List<String> uploadFile = new ArrayList<>();
							int pageFilesSize = pageFiles.size();
							cACard.setNowStatus("產生頁面中(共" + String.valueOf(pageFilesSize) + "個檔案");
							// Each entry fills one of four slots by a substring of its name:
							// before, after, opinion, or otherwise the final page. A later file
							// matching the same slot replaces the earlier path.
							for (int i = 0; i < pageFiles.size(); i++) {
								JSONObject subObjet = (JSONObject) pageFiles.get(i);
								// 轉檔 SVG to PDF
								String fileName = Common.get(subObjet.get("fileName"));
								// The PDF output name and the temp name must both stay inside
								// their directories; one bad name ends the loop and prevents the
								// upload.
								if (!isInside(GetOS.baseDir() + "FinishPage", GetOS.baseDir() + "FinishPage" + File.separator + fileName + ".pdf")
										|| !isInside(GetOS.baseDir() + "TempPages", GetOS.baseDir() + "TempPages" + File.separator + fileName)) {
									logger.error("頁面檔名稱錯誤");
									json.put("status", -1);
									json.put("message", "S0001:參數格式錯誤");
									isFinish = false;
									break;
								}
								// 組合出檔案路徑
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
									cACard.setNowStatus("產生頁面檔" + String.valueOf(pageFilesSize) + "之" + String.valueOf(i + 1) + ":<br>" + fileName + ".pdf");
									tool.toPdf(String.valueOf(subObjet.get("fileContent")), fileName, false);
								} catch (Exception e) {
									logger.error("頁面檔轉pdf失敗");
									e.printStackTrace();
									isFinish = false;
									json.put("status", -1);
									json.put("message", "頁面檔轉pdf失敗：" + e.toString());
								}
								logger.info("產生頁面檔:" + fileName + "結束!");
								// 每四個檔案一組，合併清稿與意見
								if (i % 4 == 3) {
									// After every fourth file (i = 3, 7, 11, ...) the opinion PDF
									// is appended to both the before and the after PDF. Each merge
									// is written to the name plus F and then renamed over the
									// original, and the three resulting paths are queued. With six
									// files, entries 4 and 5 are converted but not queued.
									try {
										// 清稿前與意見合併
										tool.mergeFiles(new String[] { beforePage, OpinionPage }, beforePage + "F", true);
										File oldBeforePage = new File(beforePage);
										oldBeforePage.delete();
										File newBeforePage = new File(beforePage + "F");
										newBeforePage.renameTo(new File(beforePage));

										// 清稿後與意見合併
										tool.mergeFiles(new String[] { afterPage, OpinionPage }, afterPage + "F", true);
										File oldAfterPage = new File(afterPage);
										oldAfterPage.delete();
										File newAfterPage = new File(afterPage + "F");
										newAfterPage.renameTo(new File(afterPage));

										// 意見刪除
										File OpinionPageFile = new File(OpinionPage);
										OpinionPageFile.delete();

										uploadFile.add(beforePage);
										uploadFile.add(afterPage);
										uploadFile.add(finalPage);

										// Slots are emptied so the next group of four starts
										// fresh.
										beforePage = "";
										afterPage = "";
										OpinionPage = "";
										finalPage = "";
										newBeforePage = null; // 為解決檔案isUsing情形
										newAfterPage = null; // 為解決檔案isUsing情形
										System.gc(); // 為解決檔案isUsing情形
									} catch (DocumentException e) {
										logger.error("頁面檔與意見合併失敗");
										json.put("status", -1);
										json.put("message", "頁面檔與意見合併失敗：" + e.toString());
										isFinish = false;
										break;
									}

								}
							}
							// 頁面檔都產生成功才上傳
							if (isFinish) try {
								// Uploading runs only when every conversion and merge succeeded.
								// Each queued PDF is sent together with the full kdPackage, then
								// updateSI receives doSno, doDeptno and version.
								cACard.setNowStatus("上傳頁面中");
								DocServiceUtil ws = new DocServiceUtil(Window.URL);
								for (String filePath : uploadFile) {
									ws.uploadFile(kdPackage, new File(filePath));
								}
								JSONObject sendData = new JSONObject();
								sendData.put("doSno", data.get("doSno"));
								sendData.put("doDeptno", data.get("doDeptno"));
								sendData.put("version", data.get("version"));
								ws.updateSI(sendData.toJSONString());
							} catch (ServiceException e) {
								isFinish = false;
								json.put("status", -1);
								json.put("message", "頁面檔上傳失敗：" + e.toString());
								cACard.setNowStatus("頁面檔上傳失敗：" + e.toString());
							}
						}

						/* 產生page檔 End */
						if (isFinish) {

							try {
								// The package is written as UTF-8 JSON into siTemp. The status 1
								// reply set here is replaced by the outcome of the wait loop.
								FileUtils.writeStringToFile(new File(siFile.replaceAll("\\*", "星")), data.toJSONString(), "utf-8");
								cACard.setNowStatus("公文文號：" + data.get("doDeptno") + data.get("doSno") + "簽章進行中");
								json.put("status", "1");
								json.put("message", data.get("doSno") + "已等待簽章");

								JSONArray subGbDocflowList = (JSONArray) data.get("subGbDocflowList");
								if (subGbDocflowList != null && subGbDocflowList.size() > 0) {
									logger.info("彙併辦子案簽章" + subGbDocflowList.size());
									for (int i = 0; i < subGbDocflowList.size(); i++) {
										JSONObject subObjet = (JSONObject) subGbDocflowList.get(i);
										// Each sub-case gets an empty file named like the main
										// one, but with its own doDeptno and doSno and the literal
										// text null as the last segment. Names outside siTemp are
										// skipped without failing the request.
										String subFile = GetOS.baseDir() + "siTemp/" + data.get("orgNo") + "_" + subObjet.get("doDeptno") + "_" + subObjet.get("doSno") + "_" + data.get("version") + "_" + data.get("jobNo") + "_" + null;
										if (!isInside(GetOS.baseDir() + "siTemp", subFile)) {
											logger.error("彙併辦子案參數格式錯誤");
											continue;
										}
										FileUtils.writeStringToFile(new File(subFile), "", "utf-8");
									}
								}

								// 等待 siTemp 目錄內的檔案全部處理完畢
								while (true) {
									// Polls once a second and leaves only when siTemp has no
									// entries at all, so the reply waits on every pending file,
									// not just this request's. The ERROR_MAP entry for doSno then
									// decides success or failure and is removed.
									File filedir = new File(GetOS.baseDir() + "siTemp" + File.separator);
									if (filedir.list().length == 0) {
										String error = Common.get(Util.ERROR_MAP.get(Common.get(data.get("doSno"))));
										if (error.length() == 0) {
											json.put("status", "1");
											json.put("message", data.get("doSno") + "簽章完成");
										} else {
											json.put("status", "-1");
											json.put("message", error);
										}
										Util.ERROR_MAP.remove(Common.get(data.get("doSno")));

										break;
									}
									filedir = null;
									System.gc(); // 為解決檔案isUsing情形
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							} catch (IOException e) {
								json.put("status", "-1");
								json.put("message", "S0002:簽核檔案無法產生" + siFile + "," + e.toString());
								logger.debug("S0002:簽核檔案無法產生" + siFile + "," + e.toString());
							}

						}

					}

				} catch (ParseException e) {
					json.put("status", -1);
					json.put("message", "D0001:JSON格式錯誤");
					logger.debug("D0001:JSON格式錯誤");
				}

			} else if ("get".equalsIgnoreCase(httpExchange.getRequestMethod())) {

			} else {
				json.put("status", -1);
				json.put("message", "不明錯誤");
				logger.debug("不明錯誤");
			}
		}

		try {
			// The body length is counted in UTF-8 bytes because the Chinese messages take several
			// bytes per character. Success and error both use HTTP 200, with the client reading
			// the status field. A GET leaves json empty and returns {}, and a failure while
			// sending is swallowed.
			Headers responseHeaders = httpExchange.getResponseHeaders();
			responseHeaders.set("Access-Control-Allow-Headers", "*");
			responseHeaders.set("Content-Type", "application/json");
			String returnStr = json.toJSONString();
			responseHeaders.set("Access-Control-Allow-Origin", Util.docOrigin());
			httpExchange.sendResponseHeaders(200, returnStr.getBytes(Charset.forName("UTF-8")).length);
			OutputStream os = httpExchange.getResponseBody();
			os.write(returnStr.getBytes(Charset.forName("UTF-8")));
			os.close();
		} catch (Exception e) {

		}
	}

	/**
	 * Resolves both paths canonically, then requires the target to lie strictly below dir. For
	 * base /a/siTemp, /a/siTemp/../x.si resolves to /a/x.si and is rejected; dir itself is also
	 * rejected, and an IOException counts as outside.
	 */
	private static boolean isInside(String dir, String path) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Adds a message for each of orgNo, doSno, doDeptno, version and jobNo that is empty, joined
	 * by a full-width comma. Missing orgNo and jobNo give two messages with one comma between
	 * them; a complete package gives an empty string.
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
		return result;
	}

}
