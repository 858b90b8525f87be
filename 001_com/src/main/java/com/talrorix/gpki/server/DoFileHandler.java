/*
 * Runs a local HTTP endpoint. It takes a POST parameter kdPackage holding a JSON command, performs
 * the file task named by its action field, and returns that same JSON object with status and
 * message filled in. handle first rejects callers that are not on this machine and checks required
 * fields with checkSignData. It then branches on action into Swing file dialogs, local file reads
 * and writes bounded by inside(), FTP transfers configured by an encrypted biginfo value, or a
 * POST to the document system through upload. Every dialog branch passes its result through the
 * static resultChoose field and reads it right after its own chooser closes. Every reply is sent
 * with HTTP 200; success or failure travels only in the JSON status field, "1" or "-1".
 */
package com.talrorix.gpki.server;

import com.talrorix.gpki.app.Base64;
import com.talrorix.gpki.app.CACard;
import com.talrorix.gpki.app.Common;
import com.talrorix.gpki.app.DiFileProcess;
import com.talrorix.gpki.app.FtpRouter;
import com.talrorix.gpki.app.GetOS;
import com.talrorix.gpki.app.Window;
import com.talrorix.svg2pdf.SvgTool;
import com.talrorix.util.StringEncrypter;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.rmi.dgc.VMID;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import sun.net.www.protocol.http.HttpURLConnection;

public class DoFileHandler implements HttpHandler{
	
	/**
	 * Receives progress text through setNowStatus and is handed to every DcFileProcess,
	 * DiFileProcess and FtpRouter this handler creates.
	 */
	private CACard cACard;
	private static Logger logger = Logger.getLogger(DoFileHandler.class);
	
	/**
	 * Keeps the card for status updates and helper processes; this constructor does no logging
	 * setup.
	 */
	public DoFileHandler(CACard cACard) {

		this.cACard = cACard;

	}
	
	/**
	 * Configures log4j from the classpath resource Log4j.properties; cACard is left unset by this
	 * constructor.
	 */
	public DoFileHandler() {

		PropertyConfigurator.configure(getClass().getClassLoader().getResource("Log4j.properties"));

	}

	@SuppressWarnings("unchecked")
	@Override
	public void handle(HttpExchange t) throws IOException {

		OutputStream os = null;
		// json starts empty. Only the local-only check writes to it before the POST test, so an
		// empty json means that check passed.
		JSONObject json = new JSONObject();
		logger.info("執行doFile");
		//判斷是否為本機執行
		if (!Util.checkLocalOnly(t)){
			
			json.put("status", "-1");
			json.put("message", "非本地執行錯誤");
			logger.error("非本地執行錯誤");
				
		}
		// Resets the card status at the start of each request, whether or not the request was
		// accepted.
		cACard.setNowStatus("等待中");
		
		// Only a POST from a local caller is processed; any other method gets an empty "{}" with
		// status 200.
		if (json.size() == 0 && "post".equalsIgnoreCase(t.getRequestMethod())) {

			//透過post參數判斷使用者要做那些事情
			Map<String,Object> parameters = (Map<String,Object>)t.getAttribute("parameters");
			String query = Util.getPostData(t);
			parameters = Util.parseQuery(query, parameters);
			// String.valueOf turns a missing kdPackage into the text "null". The JSON parser reads
			// that as null, so the first field access throws and the general catch below answers
			// with a 一般性錯誤 message.
			String kdPackage = String.valueOf(parameters.get("kdPackage"));
			
			
			try {
								
				JSONParser parser = new JSONParser();
				// A malformed package throws ParseException, which is answered with code D0001.
				JSONObject data = (JSONObject) parser.parse(kdPackage);
				
				//必要參數檢查
				String checkSignData = this.checkSignData(data);			
				
				// Any missing required field stops processing; the list from checkSignData gets
				// the S0001 prefix.
				if(checkSignData.length()>0){
					
					data.put("status", "-1");
					data.put("message", "S0001:"+checkSignData);
					
				}
				else if("doExportDC".equals(Common.get(data.get("action")))){
					
					//產出DC					
					DcFileProcess dc = new DcFileProcess(cACard);
					// downloadDC works on the package itself; this branch adds no status of its
					// own.
					dc.downloadDC(data);
					
				}
				else if("doExportAll".equals(Common.get(data.get("action")))){
					
					//匯出來文整包					
					DcFileProcess dc = new DcFileProcess(cACard);
					dc.downloadAll(data);
					// Unlike the other branches, the reply here is a fresh object, so none of the
					// request's fields are echoed back.
					data = new JSONObject();
					data.put("status", "1");
					data.put("message", "正常完成");
					
				}
				else if("doImport".equals(Common.get(data.get("action")))){
					
					//匯入DI
					JFileChooser chooser = new JFileChooser();
					// The chooser picks a single .di or .xdi file, starting in defaultPath; the
					// all-files filter is off so only these extensions are listed.
					chooser.setCurrentDirectory(new java.io.File(Common.get(data.get("defaultPath"))));
					chooser.setDialogTitle("匯入DI");
					chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
					chooser.setAcceptAllFileFilterUsed(false);
					chooser.setMultiSelectionEnabled(false);
					FileNameExtensionFilter filter = new FileNameExtensionFilter("DI檔案", "di", "xdi", "DI", "XDI");
					chooser.setFileFilter(filter);
					
					// On Mac the chooser runs on the AWT event thread through invokeAndWait, which
					// blocks this handler thread until the user closes it; on other systems it
					// runs directly on the handler thread. The JDialog built around the chooser is
					// never shown; the visible window is the one showOpenDialog opens.
					if(GetOS.getType()==GetOS.OPERATING_SYSTEM_MAC){

						EventQueue.invokeAndWait(new Runnable() {
						    @Override
						    public void run() {
								// the dialog

								JDialog dialog = new JDialog();
								dialog.setAlwaysOnTop(true);
								dialog.setTitle("Open Dir");
								dialog.setModal(true);
								dialog.add(chooser);
								dialog.pack();
								dialog.setLocationRelativeTo(null);
								
								// An anonymous Runnable cannot assign a local variable of handle,
								// so the result goes into the static resultChoose and is read
								// after invokeAndWait returns.
								resultChoose = chooser.showOpenDialog(chooser);
								
						    }
						});
						
					}
					else{
						
						JDialog dialog = new JDialog();
						dialog.setAlwaysOnTop(true);
						dialog.setTitle("Open Dir");
						dialog.setModal(true);
						dialog.add(chooser);
						dialog.pack();
						dialog.setLocationRelativeTo(null);
						
						resultChoose = chooser.showOpenDialog(chooser);
						
					}
					
					
					// APPROVE_OPTION hands the file and package to DiFileProcess.returnToMaker.
					// CANCEL_OPTION and any other result, such as ERROR_OPTION, set status -1.
					if(resultChoose==JFileChooser.APPROVE_OPTION){
						
						File file = chooser.getSelectedFile();
						
						DiFileProcess diProcess = new DiFileProcess(file, cACard);
						diProcess.returnToMaker(data);
						
					}
					else if(resultChoose==JFileChooser.CANCEL_OPTION){
						
						data.put("status", "-1");
						data.put("message", "使用者取消");
						
					}
					else{
						
						data.put("status", "-1");
						data.put("message", "無法取得結果");
						
					}
				
				}
				else if("uploadFile".equals(Common.get(data.get("action")))){
					//上傳附件
					String error = "";
					// Each attachment carries fileKey (the name shown to the user), fileName (the
					// name on the server) and filePath (the local source).
					JSONArray attachs = (JSONArray)data.get("attachs");
					JSONObject jsonBigInfo = new JSONObject();
					
					try {
						
						// biginfo arrives encrypted; after DES decryption it is JSON with
						// serverIp, ftpPort, userName, psswd and path for the file host.
						String biginfo = Common.get(data.get("biginfo"));
						StringEncrypter stringEncrypter = new StringEncrypter("DES", "DES_KEY_PLACEHOLDER");
						biginfo = stringEncrypter.decrypt(biginfo);			
	
						parser = new JSONParser();
						jsonBigInfo = (JSONObject)parser.parse(biginfo);
						cACard.setNowStatus("檔案主機連線中");
						// One FTP session serves every attachment in this branch and is closed
						// after the loop. A non-numeric ftpPort throws NumberFormatException,
						// which reaches the general catch.
						FtpRouter ftp = new FtpRouter(Common.get(jsonBigInfo.get("serverIp")), Integer.parseInt(Common.get(jsonBigInfo.get("ftpPort"))), false, cACard);
						ftp.openSession(Common.get(jsonBigInfo.get("userName")), Common.get(jsonBigInfo.get("psswd")));		
						
						for(int i=0;i<attachs.size();i++){
							
	
							JSONObject fileJson = (JSONObject) attachs.get(i);
							
							// Each pass changes back to the base path before entering attach, so
							// every file starts from the same working directory; makeDirectory is
							// called on every pass.
							if(ftp.changeWorkingDirectory(Common.get(jsonBigInfo.get("path")))){
								ftp.makeDirectory("attach");
								ftp.changeWorkingDirectory("attach");
								Window.showWindowsMessage(fileJson.get("fileKey")+"上傳中",false);
								boolean upload = ftp.upload(Common.get(jsonBigInfo.get("path")+"/attach"), Common.get(fileJson.get("fileName")), new File(Common.get(fileJson.get("filePath"))));
								if(upload){
									Window.showWindowsMessage(fileJson.get("fileKey")+"上傳完成", false);
								}
								else{
									// Failed keys are joined with 、. For example, failures on A
									// and C give error "A、C" and the final message "上傳失敗:A、C".
									error+= (error.length()>0?"、":"")+fileJson.get("fileKey");
								}
							}
							else{
								error+= (error.length()>0?"、":"")+fileJson.get("fileKey");
							}
							
						}
						
						ftp.disconnect();
					
					} catch (StringEncrypter.EncryptionException e) {

						e.printStackTrace();
						error = e.toString();

						data.put("status", "-1");
						data.put("message", "上傳失敗:"+e.toString());

					}
					
					// Status is 1 only when decryption succeeded and no attachment failed; an
					// empty attachs list yields status 1 without any upload.
					if(error.length()>0){
						
						data.put("status", "-1");
						data.put("message", "上傳失敗:"+error);
						
					}
					else{
						
						data.put("status", "1");
						data.put("message", "");
						
					}
					
				}
				else if ("open".equals(Common.get(data.get("action")))) {
					
					//開啟來文對話框
					JFileChooser chooser = new JFileChooser();
					// The chosen directory, not defaultPath/folder, is the base for the listed
					// files in this branch.
					chooser.setCurrentDirectory(new java.io.File(Common.get(data.get("defaultPath"))));
					chooser.setDialogTitle("開啟舊檔資料夾");
					chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					chooser.setAcceptAllFileFilterUsed(false);
					File dir = null;
									
					if(GetOS.getType()==GetOS.OPERATING_SYSTEM_MAC){

						EventQueue.invokeAndWait(new Runnable() {
						    @Override
						    public void run() {
								// the dialog

								JDialog dialog = new JDialog();
								dialog.setAlwaysOnTop(true);
								dialog.setTitle("Open Dir");
								dialog.setModal(true);
								dialog.add(chooser);
								dialog.pack();
								dialog.setLocationRelativeTo(null);
														
								resultChoose = chooser.showOpenDialog(chooser);
								
						    }
						});
						
					}
					else{
						
						JDialog dialog = new JDialog();
						dialog.setAlwaysOnTop(true);
						dialog.setTitle("Open Dir");
						dialog.setModal(true);
						dialog.add(chooser);
						dialog.pack();
						dialog.setLocationRelativeTo(null);
						
						resultChoose = chooser.showOpenDialog(chooser);
						
					}
															
					if(resultChoose==JFileChooser.APPROVE_OPTION){
						
						dir = chooser.getSelectedFile();
						JSONArray files = (JSONArray) data.get("files");
						// Each file is read as UTF-8 from chosen/folderName/fileName, or from
						// chosen/fileName when folderName is empty. A missing file throws
						// IOException, which is answered with the 檔案存取 message.
						if (dir.exists()) {
							for (int i=0;i<files.size();i++) {
								JSONObject fileJson = (JSONObject) files.get(i);
								String filePath = "";
								if(Common.get(fileJson.get("folderName")).length()>0){
									
									filePath = Common.get(fileJson.get("folderName"))+File.separator+Common.get(fileJson.get("fileName"));
									
								}
								else{
									
									filePath = Common.get(fileJson.get("fileName"));
									
								}			
								File file = new File(dir.getAbsolutePath()+File.separator+filePath);
								fileJson.put("fileContent", FileUtils.readFileToString(file, "UTF-8"));
								files.set(i, fileJson);
							}
							// localPath reports the chosen directory back to the caller.
							data.put("localPath", dir.getAbsolutePath());
							data.put("files", files);
						}
						
					}

					// Status is 1 whether the user approved, cancelled or picked a directory that
					// does not exist.
					data.put("status", "1");
					data.put("message", "");			
					
				} else if ("saveDialog".equals(Common.get(data.get("action")))) {
					
					//另存來文對話框
					JFileChooser chooser = new JFileChooser();
					chooser.setCurrentDirectory(new java.io.File(Common.get(data.get("defaultPath"))));
					chooser.setDialogTitle("另存資料夾");
					chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					chooser.setAcceptAllFileFilterUsed(false);
					File destDir = null;
					
					// dialogResult stays -1 on non-Mac systems, so there only the chooser result
					// decides.
					int dialogResult = -1;
					
					if(GetOS.getType()==GetOS.OPERATING_SYSTEM_MAC){

						// On Mac the user is first asked whether to save straight to defaultPath;
						// YES skips the chooser and selects defaultPath itself.
						dialogResult = JOptionPane.showConfirmDialog(new JOptionPane(), "是否直接儲存至預設路徑?", "SaveAs",
									JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, new ImageIcon(Window.class.getResource("images/TAIPEI.gif"), "KD icon"));
						
						//選擇路徑
						if (dialogResult == JOptionPane.YES_OPTION) {
							
							chooser.setSelectedFile(new File(Common.get(data.get("defaultPath"))));
							
						} else {
							
							EventQueue.invokeAndWait(new Runnable() {
							    @Override
							    public void run() {
									// the dialog

									JDialog dialog = new JDialog();
									dialog.setAlwaysOnTop(true);
									dialog.setTitle("saveAs");
									dialog.setModal(true);
									dialog.add(chooser);
									dialog.pack();
									dialog.setLocationRelativeTo(null);
															
									resultChoose = chooser.showOpenDialog(chooser);
									
							    }
							});
									
						}
						
					}
					else{
						
						JDialog dialog = new JDialog();
						dialog.setAlwaysOnTop(true);
						dialog.setTitle("saveAs");
						dialog.setModal(true);
						dialog.add(chooser);
						dialog.pack();
						dialog.setLocationRelativeTo(null);
						
						resultChoose = chooser.showOpenDialog(chooser);
						
						
					}			
					

					// Proceeds when either the chooser was approved or the Mac prompt got YES. In
					// the YES case resultChoose is not written during this request, so the prompt
					// alone decides.
					if(!(resultChoose==JFileChooser.APPROVE_OPTION)&&!(dialogResult == JOptionPane.YES_OPTION)){
						
						data.put("status", "-1");
						data.put("message", "使用者取消");
							
					}else{
						
										
						destDir = chooser.getSelectedFile();
						// The copy target is the selected directory plus the to name; newPath
						// reports its absolute path even when the source turns out to be missing.
						File f1 = new File(destDir.getPath()+File.separator+Common.get(data.get("to")));
						f1.mkdir();
						String fromPath = Common.get(data.get("from"));
						File fromDir = new File(fromPath);
						data.put("newPath", f1.getAbsolutePath());
						if (fromDir.exists()) {
	
							// copyDirectory copies the whole from tree into the target,
							// overwriting files of the same name and keeping the others.
							FileUtils.copyDirectory(fromDir, f1);
							data.put("status", "1");
							data.put("message", "");
	
						} else {
	
							data.put("status", "-1");
							data.put("message", "找不到來源");
	
						}
					}					
					
				} else if ("openDialog".equals(Common.get(data.get("action")))) {
					// checkSignData has already required defaultPath for this action.
					JFileChooser chooser = new JFileChooser();
					chooser.setCurrentDirectory(new java.io.File(Common.get(data.get("defaultPath"))));
					chooser.setDialogTitle("上傳附件");
					chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
					chooser.setAcceptAllFileFilterUsed(true);
					chooser.setMultiSelectionEnabled(true);
					
					if(GetOS.getType()==GetOS.OPERATING_SYSTEM_MAC){

						EventQueue.invokeAndWait(new Runnable() {
						    @Override
						    public void run() {
								// the dialog

								JDialog dialog = new JDialog();
								dialog.setAlwaysOnTop(true);
								dialog.setTitle("Open Dir");
								dialog.setModal(true);
								dialog.add(chooser);
								dialog.pack();
								dialog.setLocationRelativeTo(null);
														
								resultChoose = chooser.showOpenDialog(chooser);
								
						    }
						});
						
					}
					else{
						
						JDialog dialog = new JDialog();
						dialog.setAlwaysOnTop(true);
						dialog.setTitle("Open Dir");
						dialog.setModal(true);
						dialog.add(chooser);
						dialog.pack();
						dialog.setLocationRelativeTo(null);
						
						resultChoose = chooser.showOpenDialog(chooser);
						
					}
					
															
					if(resultChoose==JFileChooser.APPROVE_OPTION){
						
						File[] files = chooser.getSelectedFiles();			
	
						JSONArray fileArray = (JSONArray) data.get("files");
						String orgNo = Common.get(data.get("orgNo"));
						String defaultDir = Common.get(data.get("defaultPath")) + File.separator + Common.get(data.get("folder"))+File.separator+Common.get(data.get("sort"));
						// The caller's files list is emptied and rebuilt, so afterwards it
						// describes only this selection.
						fileArray.clear();
	
						for (File file : files) {
	
							JSONObject fileJson = new JSONObject();
							String ext = FilenameUtils.getExtension(file.getName());
							VMID id = new VMID();
							// New names avoid clashes by using a VMID with colons turned into
							// underscores. For example, orgNo "A01", VMID text "x:y:z" and file
							// report.pdf give "A01x_y_z.pdf".
							String newName = orgNo + id.toString().replaceAll(":", "_") + "."+ext;
							
							fileJson.put("fileContent", "");
							// fileKey keeps the original name passed through Common.fixXmlString;
							// fileName is the generated name used on disk.
							fileJson.put("fileKey", Common.fixXmlString(file.getName()));
							fileJson.put("fileName", newName);
							fileJson.put("fileSize", file.length());
							fileJson.put("fileType", ext);
							// Entries are tagged with folderName attach, while the copy itself is
							// written under the sort subfolder named in the request.
							fileJson.put("folderName", "attach");
							fileJson.put("operateTime", Common.getCurrentDate("yyyy/MM/dd HH:mm:ss"));
							fileJson.put("personnel", "");
	
							fileArray.add(fileJson);
	
							File destFile = new File(defaultDir + File.separator + newName);
							FileUtils.copyFile(file, destFile);
						}
	
						data.put("files", fileArray);
						
					}
					 
					
				} else if ("read".equals(Common.get(data.get("action")))) {
					
					//讀取檔案內容
					JSONArray fileArray = (JSONArray) data.get("files");
					// inside(data, "") is the work folder defaultPath/folder. If it is missing,
					// the branch still answers status 1 with files unchanged.
					File dir = inside(data, "");
					if (dir.exists()) {
	
						// Every entry path goes through inside, so an entry resolving outside
						// defaultPath throws IOException and aborts the whole read.
						for (int i=0;i<fileArray.size();i++) {
	
							JSONObject fileJson = (JSONObject) fileArray.get(i);
							String filePath = "";
							if(Common.get(fileJson.get("folderName")).length()>0){
								
								filePath = Common.get(fileJson.get("folderName"))+File.separator+Common.get(fileJson.get("fileName"));
								
							}
							else{
								
								filePath = Common.get(fileJson.get("fileName"));
								
							}			
							File file = inside(data, filePath);
							fileJson.put("fileContent", FileUtils.readFileToString(file, "UTF-8"));
							fileArray.set(i, fileJson);
	
						}
						data.put("files", fileArray);
	
					}
					data.put("status", "1");
					data.put("message", "");
					
				} else if ("write".equals(Common.get(data.get("action")))) {
					
					//寫入檔案
					File dir = inside(data, "");
					// File.mkdir creates only the last level, so defaultPath must already exist
					// for a new folder to be made; otherwise the reply names the folder that could
					// not be created.
					if (dir.exists() || dir.mkdir()) {
	
						JSONArray fileArray = (JSONArray) data.get("files");
						for (int i=0;i<fileArray.size();i++) {
	
							JSONObject fileJson = (JSONObject) fileArray.get(i);
							String filePath = "";
							if(Common.get(fileJson.get("folderName")).length()>0){
								
								filePath = Common.get(fileJson.get("folderName"))+File.separator+Common.get(fileJson.get("fileName"));
								
							}
							else{
								
								filePath = Common.get(fileJson.get("fileName"));
								
							}			
							File file = inside(data, filePath);
							// Text is written as UTF-8, and commons-io creates any missing parent
							// folders such as attach. A missing fileContent is written as the text
							// "null" by String.valueOf.
							FileUtils.writeStringToFile(file, String.valueOf(fileJson.get("fileContent")), "UTF-8");
	
						}
						
						//附件檔案複製
						JSONArray attchArray = (JSONArray) data.get("attachs");
						// attachs is optional here. Entries without filePath are skipped; the
						// others are copied to folder/attach/fileName.
						if(attchArray!=null){
							
							for(int i=0;i<attchArray.size();i++){
								
								JSONObject fileJson = (JSONObject) attchArray.get(i);
								String filePath = Common.get(fileJson.get("filePath"));
								
								if(filePath.length()>0){
								
									File destFile = inside(data, "attach"+File.separator+Common.get(fileJson.get("fileName")));
									FileUtils.copyFile(new File(filePath), destFile);
									
								}
								
							}
							
						}
						data.put("status", "1");
						data.put("message", "");
						// workPath returns the resolved work folder.
						data.put("workPath", dir.getAbsolutePath());
					} else {
	
						data.put("status", "-1");
						data.put("message", dir.getAbsolutePath()+"目錄無法建立");
	
					}				
					
				} else if ("exec".equals(Common.get(data.get("action")))) {
					
					//判斷檔名是不是存在，如果存在開啟該檔案
					File dir = inside(data, "");
					JSONArray fileArray = (JSONArray) data.get("files");
					
					// Each listed file that exists is opened with its desktop default application.
					// Status is set once per opened file, so the last one decides it; when no file
					// exists or the desktop is unsupported, this branch sets no status.
					if(dir.exists()){
						for(int i=0;i<fileArray.size();i++){
							JSONObject fileJson = (JSONObject) fileArray.get(i);
							String filePath = "";
							if(Common.get(fileJson.get("folderName")).length()>0){
								
								filePath = Common.get(fileJson.get("folderName"))+File.separator+Common.get(fileJson.get("fileName"));
								
							}
							else{
								
								filePath = Common.get(fileJson.get("fileName"));
								
							}	
							
							File myFile = inside(data, filePath);

					        if(myFile.exists() && Desktop.isDesktopSupported()) {
						        
						        try {
					        	   
					        	  // Desktop.open throws IOException when no application is
					        	  // registered for the file type.
					        	  Desktop.getDesktop().open(myFile); 
					        	  data.put("status", "1");
					        	  data.put("message", "");
						          
						        } catch (IOException ex) {
						        	
						           data.put("status", "-1");
					  			   data.put("message", " no application registered for ext");
					  			   
						        }
	
					        }
							
						}
						
					}else{
						
						data.put("status", "-1");
			  			data.put("message", "can't find this file.");
						
					}
					
				} else if ("upload".equals(Common.get(data.get("action")))) {
					
					//上傳檔案
					boolean isFail = false;
					File dir = inside(data, "");
					if(dir.exists()){
						
						JSONArray fileArray = (JSONArray) data.get("files");
						
						for(int i=0;i<fileArray.size();i++){
							
							JSONObject fileJson = (JSONObject) fileArray.get(i);
							String filePath = "";
							if(Common.get(fileJson.get("folderName")).length()>0){
								
								filePath = Common.get(fileJson.get("folderName"))+File.separator+Common.get(fileJson.get("fileName"));
								
							}
							else{
								
								filePath = Common.get(fileJson.get("fileName"));
								
							}			
							File file = inside(data, filePath);
							// Document files travel as UTF-8 text in fileContent, while
							// attachments below travel as Base64 of their bytes.
							fileJson.put("fileContent", FileUtils.readFileToString(file, "UTF-8"));
							fileArray.set(i, fileJson);
							
						}
						
						JSONArray attachArray = (JSONArray) data.get("attachs");
						
						for(int i=0;i<attachArray.size();i++){
							
							JSONObject fileJson = (JSONObject) attachArray.get(i);
							String filePath = "";
							if(Common.get(fileJson.get("folderName")).length()>0){
								
								filePath = Common.get(fileJson.get("folderName"))+File.separator+Common.get(fileJson.get("fileName"));
								
							}
							else{
								
								filePath = Common.get(fileJson.get("fileName"));
								
							}	
							// An attachment not yet in the work folder is first copied there from
							// its filePath, and its bytes are then read from that source path.
							File file = inside(data, filePath);
							if(!file.exists()){
								
								File saveLocal = inside(data, filePath);
								filePath = Common.get(fileJson.get("filePath"));
								file = new File(filePath);
								FileUtils.copyFile(file, saveLocal);
								
							}
							
							InputStream in = new FileInputStream(file);
							byte[] buffer = new byte[in.available()];
							in.read(buffer);
							// The bytes read into the buffer are Base64-encoded into fileContent.
							fileJson.put("fileContent", Base64.encode(buffer));
							attachArray.set(i, fileJson);
							
						}
	
						data.put("status", "1");
						data.put("message", "");
						
					}
					else{
						
						isFail = true;
						
						data.put("status", "-1");
						data.put("message", dir.getAbsolutePath()+"目錄不存在");
						logger.error(data.get("message"));
						
					}
					
					if(!isFail){
						
						// upload POSTs the whole package, contents included. On failure it leaves
						// the server's reason in message, which gets the 上傳失敗： prefix here.
						if(this.upload(data, "POST")){
							
							data.put("status", "1");
							data.put("message", "");
							
						}
						else{
							
							data.put("status", "-1");
							data.put("message", "上傳失敗："+data.get("message"));
							logger.error(data.get("message"));
							
						}

	
					}	
					
				} else if ("uploadBig".equals(Common.get(data.get("action")))) {
					
					//上傳大型附件
					String error = "";
					// Same flow as uploadFile, except that a new FTP session is opened and closed
					// for each attachment and files go into a big subfolder of path.
					JSONArray attachs = (JSONArray)data.get("attachs");
					JSONObject jsonBigInfo = new JSONObject();

					try {
						
						String biginfo = Common.get(data.get("biginfo"));
						StringEncrypter stringEncrypter = new StringEncrypter("DES", "DES_KEY_PLACEHOLDER");
						biginfo = stringEncrypter.decrypt(biginfo);			
	
						parser = new JSONParser();
						jsonBigInfo = (JSONObject)parser.parse(biginfo);
						
						for(int i=0;i<attachs.size();i++){
							
							JSONObject fileJson = (JSONObject) attachs.get(i);
							
							
							FtpRouter ftp = new FtpRouter(Common.get(jsonBigInfo.get("serverIp")), Integer.parseInt(Common.get(jsonBigInfo.get("ftpPort"))), false, cACard);
							ftp.openSession(Common.get(jsonBigInfo.get("userName")), Common.get(jsonBigInfo.get("psswd")));
							
							if(ftp.changeWorkingDirectory(Common.get(jsonBigInfo.get("path")))){				
								
								ftp.makeDirectory("big");
								ftp.changeWorkingDirectory("big");					
								Window.showWindowsMessage(fileJson.get("fileKey")+"上傳中",false);
								boolean upload = ftp.upload(Common.get(jsonBigInfo.get("path")+"/big"), Common.get(fileJson.get("fileName")), new File(Common.get(fileJson.get("filePath"))));			
								if(upload){
									Window.showWindowsMessage(fileJson.get("fileKey")+"上傳完成", false);
								}
								else{
									error+= (error.length()>0?"、":"")+fileJson.get("fileKey");
								}				
								
							}
							else{
								error+= (error.length()>0?"、":"")+fileJson.get("fileKey");
							}
							
							ftp.disconnect();
						
						}
					
					} catch (StringEncrypter.EncryptionException e) {

						e.printStackTrace();
						error = e.toString();

						data.put("status", "-1");
						data.put("message", "上傳失敗:"+e.toString());

					}
					
					if(error.length()>0){
						
						data.put("status", "-1");
						data.put("message", "上傳失敗:"+error);
						
					}
					else{
						
						data.put("status", "1");
						data.put("message", "");
						
					}
										
				} else if ("openBig".equals(Common.get(data.get("action")))) {
					
					//開啟大型附件對話框
					JFileChooser chooser = new JFileChooser();
					// Nothing is copied in this branch; the entries only record where each chosen
					// file lives, for a later uploadBig.
					chooser.setCurrentDirectory(new java.io.File(System.getProperty("user.home")));
					chooser.setDialogTitle("選取大型附件");
					chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
					chooser.setAcceptAllFileFilterUsed(true);
					chooser.setMultiSelectionEnabled(true);
					
					if(GetOS.getType()==GetOS.OPERATING_SYSTEM_MAC){

						EventQueue.invokeAndWait(new Runnable() {
						    @Override
						    public void run() {
								// the dialog

								JDialog dialog = new JDialog();
								dialog.setAlwaysOnTop(true);
								dialog.setTitle("Open Dir");
								dialog.setModal(true);
								dialog.add(chooser);
								dialog.pack();
								dialog.setLocationRelativeTo(null);
														
								resultChoose = chooser.showOpenDialog(chooser);
								
						    }
						});
						
					}
					else{
						
						JDialog dialog = new JDialog();
						dialog.setAlwaysOnTop(true);
						dialog.setTitle("Open Dir");
						dialog.setModal(true);
						dialog.add(chooser);
						dialog.pack();
						dialog.setLocationRelativeTo(null);
						
						resultChoose = chooser.showOpenDialog(chooser);
						
					}
														
					if(resultChoose==JFileChooser.APPROVE_OPTION){
						
						File[] files = chooser.getSelectedFiles();			
						JSONArray fileArray = (JSONArray) data.get("attachs");
						// attachs is cleared and rebuilt. Each entry gets the canonical filePath,
						// a VMID-based fileName without the orgNo prefix, and folderName big.
						fileArray.clear();
	
						for (File file : files) {
	
							JSONObject fileJson = new JSONObject();
							String ext = FilenameUtils.getExtension(file.getName());
							VMID id = new VMID();
							String newName = id.toString().replaceAll(":", "_") + "."+ext;
							
							fileJson.put("fileContent", "");
							fileJson.put("filePath", file.getCanonicalPath());
							fileJson.put("fileKey", Common.fixXmlString(file.getName()));
							fileJson.put("fileName", newName);
							fileJson.put("fileSize", file.length());
							fileJson.put("fileType", ext);
							fileJson.put("folderName", "big");
							fileJson.put("operateTime", Common.getCurrentDate("yyyy/MM/dd HH:mm:ss"));
							fileJson.put("personnel", "");
	
							fileArray.add(fileJson);
	
						}
	
						data.put("attachs", fileArray);
						
					}
					
				} else if ("downloadBig".equals(Common.get(data.get("action")))) {
					
					//下載大型附件對話框
					JSONObject jsonBigInfo = new JSONObject();
					// biginfo is decrypted as in uploadFile. An exception outside the inner loop,
					// such as a decryption, parse or config-file failure, reaches the outer catch,
					// which only shows 無下載路徑 and sets no status.
					String biginfo = Common.get(data.get("biginfo"));
					
					try {
							
						StringEncrypter stringEncrypter = new StringEncrypter("DES", "DES_KEY_PLACEHOLDER");
						biginfo = stringEncrypter.decrypt(biginfo);
	
						parser = new JSONParser();
						jsonBigInfo = (JSONObject)parser.parse(biginfo);
	
						JFileChooser chooser = new JFileChooser();
						chooser.setCurrentDirectory(new java.io.File(System.getProperty("user.home")));
						chooser.setDialogTitle("下載大型附件");
						chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
						chooser.setAcceptAllFileFilterUsed(false);
						int dialogResult = -1;
						
						if(GetOS.getType()==GetOS.OPERATING_SYSTEM_MAC){

							// On Mac, dialogResult is fixed to 0, which equals
							// JOptionPane.YES_OPTION, so Downloads is preselected and no chooser
							// appears. On other systems the dialog is built but resultChoose is
							// set to APPROVE_OPTION directly.
							dialogResult = 0;
							
							//選擇路徑
							if (dialogResult == JOptionPane.YES_OPTION) {
								
								chooser.setSelectedFile(new File(System.getProperty("user.home")+File.separator + "Downloads"+File.separator));
								
							} else {
								EventQueue.invokeAndWait(new Runnable() {
								    @Override
								    public void run() {
										// the dialog

										JDialog dialog = new JDialog();
										dialog.setAlwaysOnTop(true);
										dialog.setTitle("Open Dir");
										dialog.setModal(true);
										dialog.add(chooser);
										dialog.pack();
										dialog.setLocationRelativeTo(null);
																
										resultChoose = chooser.showOpenDialog(chooser);
										
								    }
								});
								
							}
							
						}
						else{
							
							JDialog dialog = new JDialog();
							dialog.setAlwaysOnTop(true);
							dialog.setTitle("Open Dir");
							dialog.setModal(true);
							dialog.add(chooser);
							dialog.pack();
							dialog.setLocationRelativeTo(null);
							
							resultChoose = JFileChooser.APPROVE_OPTION;
							
						}
															
						
						if(resultChoose==JFileChooser.APPROVE_OPTION || dialogResult==JOptionPane.YES_OPTION){
	
							Properties prop = new Properties();
							InputStream input = null;
							// The target folder does not come from the chooser. ATT_DIR from
							// config.properties under GetOS.baseDir() is used when set, otherwise
							// the user's Downloads folder; mkdir creates it only if its parent
							// exists.
							input = new FileInputStream(GetOS.baseDir()+"config.properties");
							prop.load(input);
							String loc = Common.get(prop.getProperty("ATT_DIR"));
							File dir = null;
	
							if(!"".equals(loc)){
	
	
								logger.info("download to attach file location:"+loc);
								dir = new File(loc);
	
							}else{
	
								
								logger.info("download to default location");
								dir = new File(System.getProperty("user.home")+File.separator + "Downloads"+File.separator);
	
							}
							if(dir!=null){
	
								dir.mkdir();
	
							}
	
							JSONArray attachs = (JSONArray)data.get("attachs");
							
							try{
							
								for(int i=0;i<attachs.size();i++){
									
									JSONObject fileJson = (JSONObject) attachs.get(i);
									
									// Each attachment gets its own FTP session, starting in
									// serverDir.
									FtpRouter ftp = new FtpRouter(Common.get(jsonBigInfo.get("serverIp")), Integer.parseInt(Common.get(jsonBigInfo.get("ftpPort"))), false, cACard);
									ftp.openSession(Common.get(jsonBigInfo.get("userName")), Common.get(jsonBigInfo.get("psswd")));
									
									if(ftp.changeWorkingDirectory(Common.get(jsonBigInfo.get("serverDir")))){				
	
										Window.showWindowsMessage(fileJson.get("fileKey")+"下載中",false);	
	
										// Lookup falls back through up to three remote folders.
										// With folderName attach it tries path/attach, then
										// path/big, then path/refAttach; with big it tries big,
										// attach, refAttach; any other folderName is followed by
										// big, then refAttach.
										File file = ftp.downloadAsFile(Common.get(jsonBigInfo.get("path")+"/"+fileJson.get("folderName")), Common.get(fileJson.get("fileName")), dir);
	
										//檔案如果找不到，判斷路徑big attach，如果還找不到則下載原始資料
										String folderName = Common.get(fileJson.get("folderName")).equals("big")?"attach":"big";
										// The working directory is reset to serverDir before each
										// retry, so every attempt starts from the same place.
										ftp.changeWorkingDirectory(Common.get(jsonBigInfo.get("serverDir")));
	
	
										file=file==null?ftp.downloadAsFile(Common.get(jsonBigInfo.get("path")+"/"+folderName), Common.get(fileJson.get("fileName")), dir):file;
										
										ftp.changeWorkingDirectory(Common.get(jsonBigInfo.get("serverDir")));
										
										file=file==null?ftp.downloadAsFile(Common.get(jsonBigInfo.get("path")+"/"+"refAttach"), Common.get(fileJson.get("fileName")), dir):file;
										
										if(file!=null){
											
											Thread.sleep(1);
											Window.showWindowsMessage(fileJson.get("fileKey")+"下載完成",false);
											logger.info("下載至 : "+dir.getCanonicalFile()+File.separator);
											// newFile is the original name (fileKey) in the target
											// folder. ServerFileName is the downloaded name
											// (fileName), used as the fallback when the renamed
											// file is absent.
											File newFile = new File(dir.getCanonicalFile()+File.separator+fileJson.get("fileKey"));
											File ServerFileName = new File(dir.getCanonicalFile()+File.separator+fileJson.get("fileName"));
											
											// When the names differ, any existing file with the
											// original name is deleted and the download is renamed
											// to it. renameTo does not change the File object, so
											// deleteOnExit applies to the old server-named path.
											if(!newFile.getName().equals(file.getName())){
												if (newFile.exists())newFile.delete();
												file.renameTo(new File(dir.getCanonicalFile()+File.separator+fileJson.get("fileKey")));
												file.deleteOnExit();
											}
											
											if(Desktop.isDesktopSupported()) {
												
												Boolean fileDownload = true; //若下載失敗無法開啟該檔案
												
												try {									
													
													File fileName = new File(newFile.toString());
													System.out.println(newFile.toString());																									
													// The renamed file is opened if it exists; otherwise
													// the file under its server name is opened.
													fileDownload = fileName.exists();
													
													if(fileDownload) {
														
														Desktop.getDesktop().open(newFile);													
														
													}
													else {
														
														Desktop.getDesktop().open(ServerFileName);
														
													}
												}
												catch(Exception e) {
													
													Window.showWindowsMessage(fileJson.get("fileKey")+"下載失敗，請確認電腦環境是否有權限可讀取簽章元件預設之下載儲存目錄資料夾", true);
													e.printStackTrace();
		
												}
												
											}										
	
										}
										else{
	
											Thread.sleep(50);
											Window.showWindowsMessage(fileJson.get("fileKey")+"下載失敗", true);
	
										}
	
									}
									else{
										
										// A serverDir that cannot be entered shows a message for
										// that attachment, and the loop moves on to the next one.
										Window.showWindowsMessage("下載失敗，找不到路徑", true);
	
									}
	
									ftp.disconnect();
								}					
							
							}catch(Exception e){	
													
								// The first exception inside the loop ends it, and the remaining
								// attachments are not downloaded.
								Window.showWindowsMessage("下載失敗，請確認電腦環境是否有權限可讀取簽章元件預設之下載儲存目錄資料夾", true);
								e.printStackTrace();
								
							}
	
						}
					
					}catch(Exception e){
						
						Window.showWindowsMessage("無下載路徑", false);								
						
					}										
					
				} else if ("fileto".equals(Common.get(data.get("action")))) {
					
					//XML轉為PDF					
					JFileChooser chooser = new JFileChooser();
					// Exports the xml text through SvgTool to a file named by name in the chosen
					// folder, with TempPages under GetOS.baseDir() as SvgTool's default path.
					chooser.setCurrentDirectory(new java.io.File(System.getProperty("user.home")));
					chooser.setDialogTitle("匯出");
					chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					chooser.setAcceptAllFileFilterUsed(false);
					
					int dialogResult = -1;
	
					if(GetOS.getType()==GetOS.OPERATING_SYSTEM_MAC){
					
						// On Mac, YES exports straight to the home directory; on other systems a
						// save dialog picks the folder.
						dialogResult = JOptionPane.showConfirmDialog(new JOptionPane(), "是否直接儲存至預設路徑"+System.getProperty("user.home")+"?", "SaveAs",
								JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, new ImageIcon(Window.class.getResource("images/TAIPEI.gif"), "KD icon"));
						
						//選擇路徑
						if (dialogResult == JOptionPane.YES_OPTION) {
							
							chooser.setSelectedFile(new File(System.getProperty("user.home")));
							
						} else {
							
							EventQueue.invokeAndWait(new Runnable() {
							    @Override
							    public void run() {
									// the dialog

									JDialog dialog = new JDialog();
									dialog.setAlwaysOnTop(true);
									dialog.setTitle("Open Dir");
									dialog.setModal(true);
									dialog.add(chooser);
									dialog.pack();
									dialog.setLocationRelativeTo(null);
															
									resultChoose = chooser.showOpenDialog(chooser);
									
							    }
							});
									
						}
						
					}
					else{
						
						JDialog dialog = new JDialog();
						dialog.setAlwaysOnTop(true);
						dialog.setTitle("Open Dir");
						dialog.setModal(true);
						dialog.add(chooser);
						dialog.pack();
						dialog.setLocationRelativeTo(null);
						
						resultChoose = chooser.showSaveDialog(chooser);
						
						
					}		
					
					if(resultChoose==JFileChooser.APPROVE_OPTION || dialogResult==JOptionPane.YES_OPTION){
						
						File dir = chooser.getSelectedFile();
						
						SvgTool tool = new SvgTool();
						tool.setDefaultPath(GetOS.baseDir()+"TempPages");
						String xml = Common.get(data.get("xml"));
						
						try {
							
							logger.info("匯出中："+Common.getCurrentDate("yyyy/MM/dd HH:mm:ss"));
							tool.fileTo(xml, new File(dir.getPath()+File.separator+Common.get(data.get("name"))));
							logger.info("匯出完成："+Common.getCurrentDate("yyyy/MM/dd HH:mm:ss"));
	
						} catch (Exception e) {
							
							// Export failures are only printed; this branch puts no status into
							// the reply.
							e.printStackTrace();
							
						}	
											
											
					}
					
				}else if ("doExport".equals(Common.get(data.get("action")))) {
				
					// Gathers a package into a chosen folder. Attachments and sw files go into an
					// attch subfolder, di files go into the folder itself, and the folder is then
					// opened on the desktop.
					JFileChooser chooser = new JFileChooser();
					chooser.setCurrentDirectory(new java.io.File(System.getProperty("user.home")));
					chooser.setDialogTitle("匯出");
					chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					chooser.setAcceptAllFileFilterUsed(false);
					
					int dialogResult = -1;
	
	
					if(GetOS.getType()==GetOS.OPERATING_SYSTEM_MAC){					
		
						dialogResult = JOptionPane.showConfirmDialog(new JOptionPane(), "是否直接儲存至預設路徑"+System.getProperty("user.home")+"?", "SaveAs",
								JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, new ImageIcon(Window.class.getResource("images/TAIPEI.gif"), "KD icon"));
						//選擇路徑
						if (dialogResult == JOptionPane.YES_OPTION) {
							
							chooser.setSelectedFile(new File(System.getProperty("user.home")));							
						} else {
							EventQueue.invokeAndWait(new Runnable() {
							    @Override
							    public void run() {
									// the dialog

									JDialog dialog = new JDialog();
									dialog.setAlwaysOnTop(true);
									dialog.setTitle("Open Dir");
									dialog.setModal(true);
									dialog.add(chooser);
									dialog.pack();
									dialog.setLocationRelativeTo(null);
															
									resultChoose = chooser.showOpenDialog(chooser);
									
							    }
							});									
						}
						
					}
					else{
						
						JDialog dialog = new JDialog();
						dialog.setAlwaysOnTop(true);
						dialog.setTitle("Open Dir");
						dialog.setModal(true);
						dialog.add(chooser);
						dialog.pack();
						dialog.setLocationRelativeTo(null);
						
						resultChoose = chooser.showSaveDialog(chooser);
						
						
					}
					
					if(resultChoose==JFileChooser.APPROVE_OPTION || dialogResult==JOptionPane.YES_OPTION){
						
						File dir = chooser.getSelectedFile();
						if(!dir.exists()){
							
							// mkdirs also creates any missing parents of the chosen folder.
							dir.mkdirs();
							
						}				
											
						JSONArray attachs = (JSONArray)data.get("attachs");
						JSONArray files = (JSONArray)data.get("files");
						JSONObject serverInfo = null;
						JSONObject fileJson;
						String biginfo = "";
																										
						//讀取大型服務器資訊，透過biginfo取得
						biginfo = Common.get(data.get("biginfo"));
						// A biginfo that is missing or fails to decrypt or parse leaves serverInfo
						// null, which selects the local copy path below; the exception is
						// discarded.
						try{
							
							StringEncrypter stringEncrypter = new StringEncrypter("DES", "DES_KEY_PLACEHOLDER");
							biginfo = stringEncrypter.decrypt(biginfo);			
		
							parser = new JSONParser();
							serverInfo = (JSONObject)parser.parse(biginfo);
							
						}
						catch(Exception e){										
							
						}
						//如果獲取biginfo失敗，從本機目錄複製附件
						if(serverInfo==null){
							
							// attch is the subfolder name every step of this branch writes
							// attachments into.
							File attach = new File(dir,"attch");
							
					        if(!attach.exists()){
					        	
					        	attach.mkdirs();
					        	
					        }
					        
							// Local mode copies each attachment from
							// defaultPath/folder/folderName/fileName, or without folderName when
							// it is empty. If defaultPath/folder does not exist, every attachment
							// is skipped.
							for(int i=0;attachs!=null&&i<attachs.size();i++){
								
								fileJson = (JSONObject) attachs.get(i);
								File dirLocal = new File(Common.get(data.get("defaultPath")) + File.separator + Common.get(data.get("folder")));
								
								if (dirLocal.exists()) {
	
									String filePath = "";
									if(Common.get(fileJson.get("folderName")).length()>0){
										
										filePath = Common.get(fileJson.get("folderName"))+File.separator+Common.get(fileJson.get("fileName"));
										
									}
									else{
										
										filePath = Common.get(fileJson.get("fileName"));
										
									}			
									File file = new File(dirLocal.getAbsolutePath()+File.separator+filePath);
									File destFile = new File(attach, Common.get(fileJson.get("fileName")));
									FileUtils.copyFile(file, destFile);
									
								}
								
							}
							
						}//透過biginfo資訊從檔案主機下載附件
						else if (attachs!=null&&attachs.size()>0) {
							
							File attach = new File(dir,"attch");
							
					        if(!attach.exists()){
					        	
					        	attach.mkdirs();
					        	
					        }
					        
							for(int i=0;i<attachs.size();i++){
								
								fileJson = (JSONObject) attachs.get(i);
								
								// Server mode opens one FTP session per attachment and fetches it
								// by fileName from path/attach into attch; a remote folder that
								// cannot be entered skips that attachment.
								FtpRouter ftp = new FtpRouter(Common.get(serverInfo.get("serverIp")), Integer.parseInt(Common.get(serverInfo.get("ftpPort"))), false, cACard);
								ftp.openSession(Common.get(serverInfo.get("userName")), Common.get(serverInfo.get("psswd")));
								
								System.out.println(ftp.getCurrentRemoteWorkingDirectory());
								
								if(ftp.changeWorkingDirectory(Common.get(serverInfo.get("path")+"/attach"))){				
		
									ftp.downloadAsFile("", Common.get(fileJson.get("fileName")),attach);
									
								}
								
							}
							
						}
					
						//將base64檔案解開，轉換為utf-8文字檔
						if (files!=null&&files.size()>0) {
							for(int i=0;i<files.size();i++){
								
								fileJson = (JSONObject) files.get(i);
								
								// Only entries with non-empty fileContent are written. Content is
								// Base64-decoded and stored as UTF-8 text: type di into the chosen
								// folder, sw into attch, other types ignored.
								if(!fileJson.get("fileContent").equals("")){
									
									String content = new String(Base64.decode(Common.get(fileJson.get("fileContent"))),"utf-8");
									
									if("di".equals(Common.get(fileJson.get("fileType")))){
										
										Common.writeStringToFile(content, new File(dir, Common.get(fileJson.get("fileName"))),"utf-8");
										
									}
									else if("sw".equals(Common.get(fileJson.get("fileType")))){
									
										File attach = new File(dir,"attch");
								        if(!attach.exists())attach.mkdirs();
										Common.writeStringToFile(content, new File(attach, Common.get(fileJson.get("fileName"))),"utf-8");
										
									}
									
								}
								
								
							}
							
						}
						
						// Opens the export folder in the system's file manager.
						Desktop.getDesktop().open(dir);
						
					}	
					
				}
				
				// The reply is the request package itself, carrying whatever fields each branch
				// added or changed.
				json = data;
				

			} catch (ParseException e) {

				// Each catch answers with status -1, and the message prefix tells the kind of
				// failure. D0001 marks bad JSON, 檔案存取 marks file I/O, and 一般性錯誤 marks anything
				// else, including the InvocationTargetException invokeAndWait throws when a dialog
				// task fails.
				json.put("status", "-1");
				json.put("message", "D0001:JSON格式錯誤");
				logger.debug("D0001:JSON格式錯誤");

			} catch (IOException e) {

				json.put("status", "-1");
				json.put("message", "檔案存取："+e.toString());
				logger.debug(e.toString());
				
			}catch (InvocationTargetException e) {

				json.put("status", "-1");
				json.put("message", "一般性錯誤："+e.toString());
				logger.debug(e.toString());
				
			}catch (InterruptedException e) {

				json.put("status", "-1");
				json.put("message", "一般性錯誤："+e.toString());
				logger.debug(e.toString());
				
			}catch (Exception e) {

				json.put("status", "-1");
				json.put("message", "一般性錯誤："+e.toString());
				logger.debug(e.toString());
				
			}

		}

		try {

			Headers responseHeaders = t.getResponseHeaders();
			// Any request header is allowed, and the allowed origin is Util.docOrigin(), the same
			// origin upload requires.
			responseHeaders.set("Access-Control-Allow-Headers", "*");
			responseHeaders.set("Content-Type", "application/json; charset=UTF-8");

			String returnStr = json.toJSONString();
			responseHeaders.set("Access-Control-Allow-Origin", Util.docOrigin());
			// The declared length is the UTF-8 byte count, not the character count. For example,
			// {"m":"中"} is 9 characters but 11 bytes, since 中 takes 3 bytes.
			t.sendResponseHeaders(200, returnStr.getBytes(Charset.forName("UTF-8")).length);
			os = t.getResponseBody();
			
			if(os==null){
				
				logger.info("os = null");
				
			}
			
			os.write(returnStr.getBytes(Charset.forName("UTF-8")));
			
			os.close();

		} catch (Exception e) {

			// If writing the reply fails, a second reply carrying the exception message is
			// attempted on the same exchange.
			json.put("status", "-1");
			json.put("message", e.getMessage());

			Headers responseHeaders = t.getResponseHeaders();
			responseHeaders.set("Access-Control-Allow-Headers", "*");
			responseHeaders.set("Content-Type", "application/json; charset=UTF-8");
			
			String returnStr = json.toJSONString();		
			responseHeaders.set("Access-Control-Allow-Origin", Util.docOrigin());
			t.sendResponseHeaders(200, returnStr.getBytes(Charset.forName("UTF-8")).length);
			
			os = t.getResponseBody();
			os.write(returnStr.getBytes(Charset.forName("UTF-8")));
			
			os.close();

		}

	}
	
	//檢查必要參數
	@SuppressWarnings("unchecked")
	public String checkSignData(JSONObject json){
		
		// Collects every missing field rather than stopping at the first, joined with a full-width
		// comma; an empty result means the package is complete. For example, empty func and action
		// give "func：func不得為空值，action：action不得為空值".
		String result = "";
		
		if(Common.get(json.get("func")).length()==0){
			
			result+=(result.length()==0?"":"，")+"func：func不得為空值";
			
		}
		if(Common.get(json.get("action")).length()==0){
			
			result+=(result.length()==0?"":"，")+"action：action不得為空值";
			
		}
		// openDialog also needs defaultPath, and write needs both defaultPath and folder; other
		// actions need only func and action.
		if("openDialog".equals(Common.get(json.get("action")))){
			
			if(Common.get(json.get("defaultPath")).length()==0){
				
				result+=(result.length()==0?"":"，")+"defaultPath：defaultPath不得為空值";
				
			}			
			
		}
		else if("write".equals(Common.get(json.get("action")))){
			
			if(Common.get(json.get("defaultPath")).length()==0){
				
				result+=(result.length()==0?"":"，")+"defaultPath：defaultPath不得為空值";
				
			}
			if(Common.get(json.get("folder")).length()==0){
				
				result+=(result.length()==0?"":"，")+"folder：folder不得為空值";
				
			}
			
		}
		
		return result;
		
	}
	
	//defaultPath 下 folder 內的檔案, 不可跳出該目錄
	private static File inside(JSONObject data, String filePath) throws IOException {
		// Base and target are both made canonical, so ".." and symbolic links are resolved before
		// comparing. With defaultPath /docs and folder A, filePath ../../etc/x resolves to /etc/x
		// and throws, while ../B/f resolves to /docs/B/f and passes, because the bound is
		// defaultPath.
		File base = new File(Common.get(data.get("defaultPath"))).getCanonicalFile();
		File file = new File(base, Common.get(data.get("folder")) + File.separator + filePath).getCanonicalFile();
		// Path.startsWith compares whole name elements, so /docs2 does not count as inside /docs.
		if (!file.toPath().startsWith(base.toPath())) {
			throw new IOException(filePath + "不在" + base + "內");
		}
		return file;
	}

	//上傳對接 (只送往公文系統)
	public boolean upload(JSONObject data, String method){

		try {
		
			// The package is sent only when the origin of its url equals Util.docOrigin();
			// otherwise message explains why and nothing is sent.
			if (!Util.origin(Common.get(data.get("url"))).equals(Util.docOrigin())) {
				data.put("message", "url不是公文系統");
				return false;
			}
			String totalValue = "";
			URL url = new URL(Common.get(data.get("url")));	    
		
			// https URLs use HttpsURLConnection; apart from the connection type, both branches do
			// the same steps.
			if( Common.get(data.get("url")).toLowerCase().startsWith("https")){
				
				HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
		
				conn.setDoOutput(true);
				conn.setRequestMethod(method);
				conn.setRequestProperty("Content-Type", "application/json");
		
				OutputStream os = conn.getOutputStream();
				// The body wraps the package as {input: followed by its JSON text and a closing
				// brace.
				os.write ( ( "{input:"+data.toJSONString()+"}" ).getBytes (  Charset.forName ("UTF-8")  ) );			
				os.flush();
				logger.info(( "{input:"+data.toJSONString()+"}" ).getBytes (  Charset.forName ("UTF-8")  ));
		
				// A status other than 201 Created is only logged and the body is still read. For
				// error statuses getInputStream throws IOException, which makes the method return
				// false.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_CREATED) {
					logger.info("Failed : HTTP error code : "
							+ conn.getResponseCode());
				}
		
				BufferedReader br = new BufferedReader(new InputStreamReader(
						(conn.getInputStream()), "UTF-8"));
				
				String output;
				while ((output = br.readLine()) != null) {
					
					totalValue += output;
					
				}
		
				conn.disconnect();
				
			} else {
		
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		
				conn.setDoOutput(true);
				conn.setRequestMethod(method);
				conn.setRequestProperty("Content-Type", "application/json");
		
				OutputStream os = conn.getOutputStream();
				os.write ( ( "{input:"+data.toJSONString()+"}" ).getBytes (  Charset.forName ("UTF-8")  ) );	
				os.flush();
				logger.info(( "{input:"+data.toJSONString()+"}" ).getBytes (  Charset.forName ("UTF-8")  ));
		
				if (conn.getResponseCode() != HttpURLConnection.HTTP_CREATED) {
					logger.info("Failed : HTTP error code : "
							+ conn.getResponseCode());
				}
		
				BufferedReader br = new BufferedReader(new InputStreamReader(
						(conn.getInputStream()), "UTF-8"));
				
				String output;
				while ((output = br.readLine()) != null) {
					
					totalValue += output;
					
				}
		
				conn.disconnect();
		
			}
			
			logger.info(totalValue);
			
			try {
				
				// The reply must be JSON with a boolean success. When success is false the
				// server's message is copied into data; when true, doSno is copied.
				JSONObject revObj = (JSONObject) new JSONParser().parse(totalValue);
				
				if(!((boolean)revObj.get("success"))){
					
					data.put("message",Common.get(revObj.get("message")));
					return false;
					
				}
				else{

					data.put("doSno", Common.get(revObj.get("doSno")));
					return true;	
					
				}
	
			} catch (ParseException e) {
	
				e.printStackTrace();
				return false;
				
			}	
	
		} catch (MalformedURLException e) {
	
			e.printStackTrace();
			return false;
			
		} catch (IOException e) {
	
			e.printStackTrace();
			return false;
			
		}
	}	
	
	/**
	 * Static, so every handler instance and request shares it; each dialog branch writes it and
	 * reads it right afterwards.
	 */
	private static int resultChoose;

}
