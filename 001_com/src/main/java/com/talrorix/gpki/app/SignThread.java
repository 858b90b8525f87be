/*
 * Runs a background loop that scans the siTemp folder under the base directory every 500 ms and
 * works through each .si file in turn. For each file it reads document fields from the file name
 * and logs in with either the inserted card or a chosen software certificate. It then builds a
 * JSON request from that certificate; for the card only, it asks the document service for a
 * revocation check and checks the expiry date. Next it fetches the SI content, signs it as XML,
 * Base64-encodes the result and uploads it. Failures are recorded per document number in
 * Util.ERROR_MAP and shown in a message window, and the loop ends only when the card object's stop
 * flag is set.
 */
package com.talrorix.gpki.app;

import com.talrorix.gpki.server.Util;
import com.talrorix.kdSignApp.service.ReturnObj;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

import tw.com.norvato.Token;

/**
 * 簽章元件類別.
 * <p>
 * 1.讀取 siTemp 資料夾內的 .si 檔案，由檔名取得公文資訊.<br/>
 * 2.以實體卡或軟體憑證登入.<br/>
 * 3.檢核憑證是否廢止或過期.<br/>
 * 4.向公文管理取得 SI 內容並進行 XML 簽章.<br/>
 * 5.用Base64編碼.<br/>
 * 6.上傳至公文管理.
 * </p>
 */
public class SignThread extends Thread {
	/** 執行緒，判斷簽章元件運作需要控制一次一個，不能同時存在 */
	private boolean runningFlag = false;
	/** CA操作物件 */
	private CACard smartCard;
	/** 公文管理 URL 位址 */
	private String url = "";
	/**
	 * Shared logger for the scan loop; revocation results, signed XML and failures are written
	 * here.
	 */
	private static Logger logger = Logger.getLogger(SignThread.class);

	/**
	 * Keeps the card object that supplies the token, PIN state, login, signing and the stop flag,
	 * and takes the service address from Window.URL.
	 */
	public SignThread(CACard smartCard) {
		this.smartCard = smartCard;

		Properties prop = new Properties();
		InputStream input = null;

		try {
			// The properties file is resolved against GetOS.baseDir(); if opening or loading
			// fails, the stack trace is printed, construction still finishes and url stays as the
			// empty string.
			input = new FileInputStream(GetOS.baseDir() + "config.properties");
			// load a properties file
			prop.load(input);

			// 公文管理平台位址
			this.url = Window.URL;

		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Each pass lists siTemp and handles its files one by one, sleeping 500 ms between passes
	 * until smartCard.isStopFlag() turns true.
	 */
	@Override
	public void run() {
		String algorithm = "SHA256withRSA";
		String doSno = "";
		try {
			// Files already in siTemp when the thread starts are marked for deletion at JVM exit;
			// a missing folder makes listFiles return null, and the resulting exception is only
			// logged.
			File siDirFirst = new File(GetOS.baseDir() + "siTemp");
			File[] listFirst = siDirFirst.listFiles();
			for (File temp : listFirst) {
				temp.deleteOnExit();
			}
		} catch (Exception e) {
			logger.error("無法前次失敗的檔案：" + e.toString());
		}
		// 讀取系統傳入的檔案
		while (!smartCard.isStopFlag()) { // 檢查要不要結束執行緒
			try { // 檢查有沒有中斷執行緒，有的話要知道啊
				// runningFlag is set during the card branch of a file and cleared after the whole
				// list is processed or after an unexpected exception, so a pass that finds it set
				// only logs and sleeps.
				if (!runningFlag) {
					doSno = "";
					boolean useSoftCA = false;
					// auth stays true unless a login loop below gives up or is cancelled.
					boolean auth = true;
					File siDir = new File(GetOS.baseDir() + "siTemp");
					File[] list = siDir.listFiles();
					for (File temp : list) {
						// 讀取PinCode設定檔
						InitialCode pinCodeTemp = new InitialCode();
						pinCodeTemp.Init();
						Map<String, String> pinMap = pinCodeTemp.readAll();

						String cardNo = "";

						String fileName = temp.getName();
						// If the bytes cannot be read the whole block is skipped and the file
						// stays in the folder, so it is tried again on the next pass.
						byte[] fileContent = CACard.getFileBytes(temp
								.getAbsolutePath());// 一個一個取出作簽章
						// The counter is created again for each file, so every file allows three
						// prompts: i values 0, 1 and 2 prompt, and at 3 the loop sets auth to
						// false.
						int i = 0;// 憑證登入重試計數器
						if (fileContent != null) { // 如果檔案有問題，請不要跳脫
							X509Certificate softCert = null;
							JSONObject json = new JSONObject();
							try {
								// Only the first ".si" is removed from the name before it is split
								// on "_", and at least six parts are needed. For example
								// "A_B_C_D_E_F.si" gives orgNo A, doDeptno B, doSno C, version D,
								// jobNo E and gbDocflowId F. A shorter name throws and is handled
								// by the generic catch below.
								String[] docValue = fileName
										.replace(".si", "").split("_");// 取到DocSno
								doSno = docValue[2];
								// In the job number each "星" is turned back into "*".
								docValue[4] = docValue[4].replaceAll("星",
										"\\*");

								/**
								 * 檔名規則 1.單位 2.資料夾 3.文號 4.UUID 5.JOB_NO 6.交換編號
								 */
								json.put("doSno", docValue[2]); // 公文文號
								json.put("doDeptno", docValue[1]); // 資料夾(用來解析是發文還是收文)
								json.put("orgNo", docValue[0]); // 發文單位代碼
								json.put("version", docValue[3]); // UUID
								json.put("jobNo", docValue[4]); // JOB_NO(用來驗證簽完章後掛傳之檔案是否封存)
								json.put("gbDocflowId", docValue[5]); // 交換編號
								// **************************登入驗證*************************************//

								try {
									// The card serial is taken as lowercase hex; with no card or
									// token it becomes "", and the PIN map is then keyed by the
									// date alone.
									cardNo = smartCard.getToken()
											.getCert(Token.ID_SIGN)
											.getSerialNumber().toString(16);
								} catch (Exception e) {
									cardNo = "";
								}
								// Remembered PINs are keyed by today's date in yyyyMMdd form
								// followed by the hex serial, so an entry only applies on the day
								// it was saved.
								String pinCodeFormFile = pinMap.get(Common
										.getCurrentDate("yyyyMMdd") + cardNo);
								if (pinCodeFormFile != null
										&& pinCodeFormFile.length() > 0) {
									// A stored PIN that differs from the one in use forces a
									// logout, so the card branch below logs in again with the
									// stored PIN; with no stored PIN the PIN is cleared, which
									// leads to a prompt.
									if (!pinCodeFormFile.equals(smartCard
											.getPinCode())) {
										smartCard.logout();
									}
									smartCard.setPinCode(pinCodeFormFile);
								} else {
									smartCard.logout();
									smartCard.setPinCode("");
								}
								System.out.println(cardNo);

								String tempCaPath = "";
								String[] tempCode = new String[2];

								// With no token present, the user picks a software certificate; an
								// empty path means cancel, and "import" first imports a
								// certificate from disk.
								if (!smartCard.isTokenPresent()) { // 未插入實體卡=>軟體自然人憑證
									smartCard.logout(); // 先登出目前gpkcsapi.Card設定
									TempCaList tempCaTool = new TempCaList();
									while (true) {
										if (i++ >= 3) {
											auth = false;
											break;
										}
										// 重新登入先呼叫登入視窗
										tempCaPath = tempCaTool
												.selectTempCa();
										if (tempCaPath.equals("")) {
											auth = false;
											break;
										}
										if (tempCaPath.equals("import")) {
											// 從磁碟匯入憑證
											tempCaPath = tempCaTool
													.importCaFromDisk();
											if (tempCaPath.equals("")) {
												auth = false;
												break;
											}
										}
										File tempCert = new File(tempCaPath);
										// A path that does not exist repeats the loop without a
										// message but still uses up one of the three attempts.
										if (tempCert.exists()) {
											// 取得PIN碼
											tempCode = Common.inputPinCode();
											softCert = smartCard.softLogin(
													tempCaPath, tempCode[0]);
											if (softCert != null) {
												useSoftCA = true;
												tempCert = null;
												break;
											}
											Common.alertMessage("軟體臨憑檢核",
													"臨憑檢核，密碼錯誤");
										}
									}
									// 驗證不通過就跳過
								} else {
									// An empty PIN means a fresh card or no remembered PIN, so the
									// user is prompted, and an empty entry cancels.
									if (Common.get(smartCard.getPinCode())
											.length() <= 0) { // 若尚未輸入或剛插卡時進行登入PINCODE
										while (true) {
											if (i++ >= 3) {
												auth = false;
												break;
											}
											String[] pinCode = Common
													.inputPinCode();
											if (Common.get(pinCode[0]).length() == 0) {
												auth = false;
												break;
											}
											try {
												cardNo = smartCard.getToken()
														.getCert(Token.ID_SIGN)
														.getSerialNumber()
														.toString(16);
											} catch (Exception e) {
												cardNo = "";
											}

											if (smartCard.login(pinCode[0])) {
												// The PIN is saved to the file and the map only when
												// the user chose "Y" and no entry exists yet for
												// today and this card.
												if (pinMap.get(Common
														.getCurrentDate("yyyyMMdd")
														+ cardNo) == null
														&& pinCode[1]
																.equals("Y")) {// 記住密碼為是
													pinCodeTemp.appendData(
															cardNo, pinCode[0]);
													pinMap.put(
															Common
																	.getCurrentDate("yyyyMMdd")
																	+ cardNo,
															pinCode[0]);
												}
												smartCard
														.setPinCode(pinCode[0]);
												break;
											} else {
												// A wrong PIN removes any stored entry, so a stale
												// remembered PIN is not reused.
												pinCodeTemp.removeData(cardNo);
												pinMap.remove(Common
														.getCurrentDate("yyyyMMdd")
														+ cardNo);
												Common.alertMessage("卡片檢核",
														"Pin碼錯誤，若連續錯誤三次，將會鎖卡");
											}
										}
									} else { // 若pin碼不正確換狀態直接出Dialog.若錯三次=> 返回上一層設定
										// A PIN is already set, so it is tried first; if it fails,
										// the stored entry is dropped and the user is prompted up
										// to three times.
										if (!smartCard
												.login(smartCard.getPinCode())) {
											pinCodeTemp.removeData(cardNo);
											pinMap.remove(Common
													.getCurrentDate("yyyyMMdd")
													+ cardNo);
											smartCard.logout();
											while (true) {
												if (i++ >= 3) {
													auth = false;
													break;
												}
												String[] pinCode = Common
														.inputPinCode();
												if (smartCard
														.login(pinCode[0])) {
													if (pinMap.get(Common
															.getCurrentDate("yyyyMMdd")
															+ cardNo) == null
															&& pinCode[1]
																	.equals("Y")) {// 記住密碼為是
														pinCodeTemp.appendData(
																cardNo,
																pinCode[0]);
														pinMap.put(
																Common
																		.getCurrentDate("yyyyMMdd")
																		+ cardNo,
																pinCode[0]);
													}
													smartCard
															.setPinCode(pinCode[0]);
													break;
												} else {
													pinCodeTemp
															.removeData(cardNo);
													pinMap
															.remove(Common
																	.getCurrentDate("yyyyMMdd")
																	+ cardNo);
													Common.alertMessage("卡片檢核",
															"Pin碼錯誤，若連續錯誤三次，將會鎖卡");
												}
											}
										}
									}
								}
								// **************************登入驗證End********************************//

								String sdn = "";

								// A cancelled or failed login records the error, deletes the file
								// and skips to the next file.
								if(!auth){
									smartCard.setNowStatus("取消簽章或密碼不正確");
									Util.ERROR_MAP.put(doSno,
											"取消簽章或密碼不正確");
									temp.delete();
									continue;
								}

								// The revocation and expiry checks below run only for the card
								// certificate, not for a software certificate.
								if (useSoftCA) { // 軟體自然人憑證
									json.put(
											"x509Certificate",
											"-----BEGIN CERTIFICATE-----\r\n"
													+ Base64.encode(softCert
															.getEncoded())
													+ "\r\n-----END CERTIFICATE-----");
									json.put("serialNumber", softCert
											.getSerialNumber()
											.toString(16).toUpperCase());
									sdn = softCert.getSubjectDN().getName();
									// The common name runs from "CN=" up to the next comma, e.g.
									// "CN=Name, O=Org" gives "Name"; without "CN=" no cn field is
									// sent.
									if (sdn.indexOf("CN=") > -1) {
										String cn = sdn.substring(sdn
												.indexOf("CN=")
												+ "CN=".length());
										if (cn.indexOf(",") > -1) {
											cn = cn.substring(0, cn
													.indexOf(","));
										}
										json.put("cn", cn);
									}

									json.put("sdn", sdn);
									json.put(
											"idn",
											softCert.getIssuerDN().toString()
													.replaceAll("\"", "'"));
								} else {
									// 取得憑證資料
									json
											.put(
													"x509Certificate",
													"-----BEGIN CERTIFICATE-----\r\n"
															+ Base64.encode(smartCard
																	.getToken()
																	.getCert(
																			Token.ID_SIGN)
																	.getEncoded())
															+ "\r\n-----END CERTIFICATE-----");
									json
											.put(
													"serialNumber",
													smartCard
															.getToken()
															.getCert(
																	Token.ID_SIGN)
															.getSerialNumber()
															.toString(16)
															.toUpperCase());
									sdn = smartCard.getToken().getCert(
											Token.ID_SIGN).getSubjectDN()
											.getName();
									if (sdn.indexOf("CN=") > -1) {
										String cn = sdn.substring(sdn
												.indexOf("CN=")
												+ "CN=".length());
										if (cn.indexOf(",") > -1) {
											cn = cn.substring(0, cn
													.indexOf(","));
										}
										json.put("cn", cn);
									}

									// checkSn is "CRL" followed by the card certificate's serial,
									// formatted through Common.get.
									json.put("checkSn", "CRL"
											+ Common.get(smartCard.getToken()
													.getCert(Token.ID_SIGN)
													.getSerialNumber()));
									json.put("sdn", sdn);
									json
											.put(
													"idn",
													smartCard
															.getToken()
															.getCert(
																	Token.ID_SIGN)
															.getIssuerDN()
															.toString()
															.replaceAll("\"",
																	"'"));
									logger.info(json.toJSONString());
									runningFlag = true;
									// 以下為撰寫 WS 法 檢核憑證
									DocServiceUtil wsCheck = new DocServiceUtil(
											Window.URL);
									// A status of "-1" means the service reports the certificate
									// as revoked; any other status, or a null result, lets signing
									// continue.
									ReturnObj certValue = wsCheck.checkCrl(json.toJSONString());
									if (certValue != null
											&& certValue.getStatus()
													.equals("-1")) {
										Common
												.alertMessage("簽章失敗!",
														"簽章失敗，文號：" + doSno
																+ "\n"
																+ " 憑證已廢止！");
										Util.ERROR_MAP.put(doSno,
												"簽章失敗，文號：" + doSno
														+ "\n" + " 憑證已廢止！");
										temp.delete();
										smartCard.setNowStatus("簽章失敗，文號：" + doSno
												+ "\n" + " 憑證已廢止！");
										logger.error(certValue.getValue());
										continue;
									}
									// 驗證憑證是否過期
									Date NotAfter = smartCard.getToken()
											.getCert(Token.ID_SIGN)
											.getNotAfter();
									logger.info(NotAfter.toString());
									// compareTo returns below 1 when NotAfter is at or before the
									// current time, so a certificate that expires this very
									// millisecond is also rejected.
									if (NotAfter.compareTo(new Date()) < 1) {
										Common.alertMessage("簽章失敗!", "簽章失敗，文號："
												+ doSno + "\n" + "憑證已過期！");
										Util.ERROR_MAP.put(doSno,
												"簽章失敗，文號：" + doSno
														+ "\n" + "憑證已過期！");
										temp.delete();
										smartCard.setNowStatus("簽章失敗，文號：" + doSno
												+ "\n" + "憑證已過期！");
										continue;
									}
								}

								// Reaching this point clears any error left for this document
								// number by an earlier attempt.
								Util.ERROR_MAP.remove(doSno);

								// 取得 SI 內容
								String sixml = "";
								// signTemp is "Y" when the subject DN contains "臨時卡" or a software
								// certificate is in use.
								if (sdn.contains("臨時卡") || useSoftCA)
									json.put("signTemp", "Y");
								else
									json.put("signTemp", "N");

								DocServiceUtil ws = new DocServiceUtil(
										Window.URL);
								ReturnObj siValue = ws
										.GetSiValue(json.toJSONString());
								String xml = new String(siValue.getValue());

								// Only status "0" from GetSiValue leads to signing; the signature
								// id is "SignId_" followed by the UUID part of the file name.
								if (siValue.getStatus().equals("0")) {
									if (useSoftCA) { // 軟體自然人憑證
										sixml = smartCard.softSginXML(tempCaPath, tempCode[0], xml, "SignId_" + docValue[3]);
										logger.info(sixml);
									} else {
										sixml = smartCard
												.doSginXML(
														smartCard
																.getToken(),
														algorithm, xml, "SignId_" + docValue[3]); // 取得DocSignature內容
										logger.info(sixml);
									}
									
									// The status text joins the folder and document number with no
									// separator.
									smartCard.setNowStatus("公文文號："
											+ docValue[1] + docValue[2] + "簽章完成");
									// 修改SI檔程序
									ReturnObj uploadObj = ws.SaveSiValue(
											Base64.encode(sixml), json
											.toJSONString()); // 上傳DocSignature
									// Any upload status other than "1" stores the service's error
									// for this document, but the file is still deleted afterwards.
									if (!Common.get(uploadObj.getStatus())
											.equals("1")) {
										Util.ERROR_MAP.put(doSno, uploadObj
												.getError());
									}
									temp.delete();
									// 帶入成功
									smartCard.setNowStatus("公文文號："
											+ docValue[1] + docValue[2]
											+ "更新SI檔完成");
								} else {
									// This path uses continue, which skips the delete after the
									// catch blocks, so the file stays for the next pass.
									Util.ERROR_MAP.put(doSno,
											"簽章失敗，文號：" + doSno + "\n"
													+ siValue.getError());
									logger.debug("簽章失敗，文號："
											+ doSno + "\n"
											+ siValue.getError());
									Window.showWindowsMessage("簽章失敗，文號："
											+ doSno + "\n"
											+ siValue.getError(), true);
									// 保留檔案，下一輪再處理
									continue;
								}
							} catch (InterruptedException e) {
								// Each catch records the document's error, logs it and shows a
								// window, then the delete that follows removes the file.
								Util
										.ERROR_MAP.put(doSno, "簽章失敗，文號："
												+ doSno + "\n"
												+ "無法連線至公文管理！");
								logger.debug("簽章失敗，文號："
										+ doSno + "\n"
										+ "無法連線至公文管理！");
								Window.showWindowsMessage("簽章失敗，文號："
										+ doSno + "\n"
										+ "無法連線至公文管理！", true);
							} catch (UnsupportedEncodingException e) {
								Util.ERROR_MAP.put(doSno, "簽章失敗，文號："
										+ doSno + "\n" + "編碼錯誤！");
								logger.debug("簽章失敗，文號："
										+ doSno + "\n"
										+ "編碼錯誤！");
								Window.showWindowsMessage("簽章失敗，文號："
										+ doSno + "\n" + "編碼錯誤！！", true);
							} catch (NullPointerException e) {
								Util.ERROR_MAP.put(doSno, "簽章失敗，文號："
										+ doSno + "\n" + "請確認卡片是否插入正確！");
								logger.debug("簽章失敗，文號："
										+ doSno + "\n"
										+ "請確認卡片是否插入正確！");
								Window.showWindowsMessage("簽章失敗，文號："
										+ doSno + "\n"
										+ "請確認卡片是否插入正確！", true);
							} catch (Exception e) {
								Util.ERROR_MAP.put(doSno, "簽章失敗，文號："
										+ doSno + "\n" + "不明錯誤："
										+ e.toString());
								e.printStackTrace();
								logger.debug("簽章失敗，文號："
										+ doSno + "\n" + "不明錯誤："
										+ e.toString());
								Window.showWindowsMessage("簽章失敗，文號："
										+ doSno + "\n" + "不明錯誤："
										+ e.toString(), true);
							}
							// Reached after success or after any caught exception, but not after
							// an earlier continue.
							temp.delete();
						}
						// 一輪工作結束,就離開迴圈重新檢查一次
					}
					// Cleared only after every file in this listing has been handled.
					runningFlag = false;
				} else {
					logger.info("簽章中>>>>>>>>>>>>>>>");
				}
				// An interrupt during this sleep is only logged and the loop keeps running, so
				// stopping depends on the stop flag.
				sleep(500);
			} catch (java.lang.InterruptedException e) {
				logger.info("簽章執行緒已終止");
			} catch (Exception e) {
				// Any other failure in a pass resets runningFlag so the next pass scans again.
				runningFlag = false;
				Window.showWindowsMessage("簽章失敗，文號：" + doSno + "\n"
						+ "不明錯誤：" + e.toString(), true);
			}
		}
		// Reached only after the stop flag is set; the final window reports that the component has
		// stopped.
		logger.info("簽章元件已停止>>>>>>>>>>>>>>>");
		Window.showWindowsMessage("簽章元件已停止", false);
	}
}
