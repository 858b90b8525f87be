/*
 * Exports a document's files from an FTP server into a folder the user picks, using connection
 * details decrypted from the request's biginfo field. downloadDC fetches the names listed in the
 * remote DC subfolder. downloadAll renders page SVGs to PDFs, sorts them into group folders and
 * merges after-clean and opinion pages. It then downloads attachments, merges the original
 * document with the opinion PDF and zips the result. Both methods choose the folder through the
 * same Mac-aware dialog flow, share the static resultChoose, and use isInside to reject names that
 * would resolve outside the target folder.
 */
package com.talrorix.gpki.server;

import com.talrorix.gpki.app.CACard;
import com.talrorix.gpki.app.Common;
import com.talrorix.gpki.app.FtpRouter;
import com.talrorix.gpki.app.GetOS;
import com.talrorix.gpki.app.Window;
import com.talrorix.svg2pdf.SvgTool;
import com.talrorix.util.StringEncrypter;
import com.talrorix.util.ZipUtils;
import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class DcFileProcess {
    /**
     * Smart-card session object handed to each FtpRouter and updated with progress text through
     * setNowStatus.
     */
    private CACard cACard;
    private static Logger logger = Logger.getLogger(DcFileProcess.class);
    /**
     * Result of the latest JFileChooser dialog; static so the anonymous Runnable run on the event
     * thread can write it, which also makes it shared across all instances and calls.
     */
    private static int resultChoose;

    public DcFileProcess(CACard cACard) {
        this.cACard = cACard;
    }

    /**
     * Tells whether target resolves to base or somewhere beneath it, after canonicalising both so
     * ".." and symbolic links are resolved. The separator is appended to the prefix so a sibling
     * such as /home/u/outer is not treated as inside /home/u/out, while /home/u/out/../x becomes
     * /home/u/x and fails.
     */
    private static boolean isInside(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    /**
     * Downloads the files of the remote DC folder into a user-chosen directory and opens that
     * directory afterwards.
     */
    public void downloadDC(JSONObject data) {
        try {
            JSONObject jsonBigInfo = new JSONObject();
            // biginfo arrives encrypted; after decryption it is JSON holding serverIp, ftpPort,
            // userName, psswd and path.
            String biginfo = Common.get(data.get("biginfo"));
            StringEncrypter stringEncrypter = new StringEncrypter("DES", "DES_KEY_PLACEHOLDER");
            biginfo = stringEncrypter.decrypt(biginfo);
            jsonBigInfo = (JSONObject) new JSONParser().parse(biginfo);

            final JFileChooser chooser = new JFileChooser();
            // Stays -1 unless the Mac confirm dialog runs; since YES_OPTION is 0, a non-Mac run
            // can only proceed through resultChoose.
            int dialogResult = -1;
            chooser.setCurrentDirectory(new File(System.getProperty("user.home")));
            chooser.setDialogTitle("下載簽核檔");
            chooser.setFileSelectionMode(1);//JFileChooser.DIRECTORIES_ONLY
            chooser.setAcceptAllFileFilterUsed(false);
            if (GetOS.getType() == GetOS.OPERATING_SYSTEM_MAC) {
                dialogResult = JOptionPane.showConfirmDialog(new JOptionPane(), "是否直接儲存至預設路徑" + System.getProperty("user.home") + "?", "SaveAs", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, new ImageIcon(Window.class.getResource("images/TAIPEI.gif"), "KD icon"));
                if (dialogResult == JOptionPane.YES_OPTION) {
                    // Answering yes skips the chooser entirely and uses the home directory as the
                    // target.
                    chooser.setSelectedFile(new File(System.getProperty("user.home")));
                } else {
                    // invokeAndWait blocks this thread until the chooser closes on the event
                    // thread, so resultChoose holds the user's answer before the check below reads
                    // it.
                    EventQueue.invokeAndWait(new Runnable() {
                        public void run() {
                            JDialog fileChooser = new JDialog();
                            fileChooser.setAlwaysOnTop(true);
                            fileChooser.setTitle("Open Dir");
                            fileChooser.setModal(true);
                            fileChooser.add(chooser);
                            fileChooser.pack();
                            fileChooser.setLocationRelativeTo(null);
                            resultChoose = chooser.showOpenDialog(chooser);
                        }
                    });
                }
            } else {
                JDialog fileChooser = new JDialog();
                fileChooser.setAlwaysOnTop(true);
                fileChooser.setTitle("Open Dir");
                fileChooser.setModal(true);
                fileChooser.add(chooser);
                fileChooser.pack();
                fileChooser.setLocationRelativeTo(null);
                // showSaveDialog is modal, so this returns only after the user approves or
                // cancels.
                resultChoose = chooser.showSaveDialog(chooser);
            }
            // Either an approved chooser or the Mac "save to default" answer continues; cancelling
            // either dialog ends the method with nothing downloaded.
            if (resultChoose == JFileChooser.APPROVE_OPTION || dialogResult == JOptionPane.YES_OPTION) {
                File dir = chooser.getSelectedFile();
                // A typed folder name that does not exist yet is created, including missing
                // parents.
                if (!dir.exists()) dir.mkdirs();
                try {
                    // A non-numeric ftpPort throws NumberFormatException here, which the catch
                    // below only prints.
                    FtpRouter ftp = new FtpRouter(Common.get(jsonBigInfo.get("serverIp")), Integer.parseInt(Common.get(jsonBigInfo.get("ftpPort"))), false, this.cACard);
                    ftp.openSession(Common.get(jsonBigInfo.get("userName")), Common.get(jsonBigInfo.get("psswd")));
                    if (ftp.changeWorkingDirectory(Common.get(jsonBigInfo.get("path")))) {
                        // DC is created before entering it so the listing has a directory to run
                        // in even when none existed; the results of both calls are not checked.
                        ftp.makeDirectory("DC");
                        ftp.changeWorkingDirectory("DC");
                        Window.showWindowsMessage("簽核檔下載中", false);
                        String[] dcFiles = ftp.listFileNames();
                        // A null listing counts as failure, while an empty array still reports
                        // completion and opens the folder.
                        if (dcFiles != null) {
                            for (String fileName : dcFiles) {
                                // Skips remote names such as "../x" that would land outside the
                                // chosen directory.
                                if (!isInside(dir, new File(dir, Common.get(fileName)))) {
                                    continue;
                                }
                                // The remote directory is the decrypted path plus "/DC", matching
                                // the working directory entered above.
                                ftp.downloadAsFile(Common.get(jsonBigInfo.get("path") + "/" + "DC"), Common.get(fileName), dir);
                                Thread.sleep(50L);
                            }
                            Window.showWindowsMessage("簽核檔下載完成", false);
                            if (Desktop.isDesktopSupported()) {
                                try {
                                    Desktop.getDesktop().open(dir);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            Thread.sleep(50L);
                            Window.showWindowsMessage("簽核檔下載失敗", true);
                        }
                    } else {
                        Window.showWindowsMessage("下載失敗，找不到路徑", true);
                    }
                    // The session is closed only when the steps above finish without an exception.
                    ftp.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // Decryption, JSON parsing or dialog failures all land here and are reported with the
            // same message.
            Window.showWindowsMessage("無下載路徑", false);
        }
    }

    /**
     * Concatenates every page of each input PDF, in array order, into newfile and returns true
     * once all pages are copied. files must hold at least one path: an empty array throws at
     * files[0], which is caught and yields false.
     */
    public static boolean mergePdfFiles(String[] files, String newfile) {
        boolean retValue = false;
        Document document = null;
        try {
            PdfReader firstReader = new PdfReader(files[0]);
            // The output document's page size is taken from page 1 of the first file.
            document = new Document(firstReader.getPageSize(1));
            PdfCopy copy = new PdfCopy(document, new FileOutputStream(newfile));
            document.open();
            for (int i = 0; i < files.length; i++) {
                PdfReader reader = new PdfReader(files[i]);
                int countpage = reader.getNumberOfPages();
                // PDF page numbers start at 1, so a 3-page file imports pages 1, 2 and 3.
                for (int j = 1; j <= countpage; j++) {
                    document.newPage();
                    PdfImportedPage page = copy.getImportedPage(reader, j);
                    copy.addPage(page);
                }
            }
            retValue = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The document is closed in finally so it is closed even when an input fails partway.
            if (document != null) {
                document.close();
            }
        }
        return retValue;
    }

    /**
     * Exports a whole document: page PDFs and attachments go into a subfolder of the chosen
     * directory, which is then zipped before the chosen directory is opened.
     */
    public void downloadAll(JSONObject data) {
        try {
            JSONObject jsonBigInfo = new JSONObject();
            String biginfo = Common.get(data.get("biginfo"));
            String OpinionPdf = "";
            StringEncrypter stringEncrypter = new StringEncrypter("DES", "DES_KEY_PLACEHOLDER");
            biginfo = stringEncrypter.decrypt(biginfo);
            jsonBigInfo = (JSONObject) new JSONParser().parse(biginfo);

            final JFileChooser chooser = new JFileChooser();
            int dialogResult = -1;

            chooser.setCurrentDirectory(new File(System.getProperty("user.home")));
            chooser.setDialogTitle("匯出公文資料");
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setAcceptAllFileFilterUsed(false);
            if (GetOS.getType() == GetOS.OPERATING_SYSTEM_MAC) {
                dialogResult = JOptionPane.showConfirmDialog(new JOptionPane(), "是否直接儲存至預設路徑" + System.getProperty("user.home") + "?", "SaveAs", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, new ImageIcon(Window.class.getResource("images/TAIPEI.gif"), "KD icon"));
                if (dialogResult == JOptionPane.YES_OPTION) {
                    chooser.setSelectedFile(new File(System.getProperty("user.home")));
                } else {
                    // Same blocking hand-off as in downloadDC, so resultChoose is set before it is
                    // read.
                    EventQueue.invokeAndWait(new Runnable() {
                        public void run() {
                            JDialog fileChooser = new JDialog();
                            fileChooser.setAlwaysOnTop(true);
                            fileChooser.setTitle("Open Dir");
                            fileChooser.setModal(true);
                            fileChooser.add(chooser);
                            fileChooser.pack();
                            fileChooser.setLocationRelativeTo(null);
                            resultChoose = chooser.showOpenDialog(chooser);
                        }
                    });
                }
            } else {
                logger.info("選擇整批下載的儲存目錄");
                JDialog fileChooser = new JDialog();
                fileChooser.setAlwaysOnTop(true);
                fileChooser.setTitle("Open Dir");
                fileChooser.setModal(true);
                fileChooser.add(chooser);
                fileChooser.pack();
                fileChooser.setLocationRelativeTo(null);
                resultChoose = chooser.showSaveDialog(chooser);
            }
            // Continues on an approved chooser or the Mac yes answer, as in downloadDC.
            if (resultChoose == JFileChooser.APPROVE_OPTION || dialogResult == JOptionPane.YES_OPTION) {
                logger.info("開始執行整批下載=======================>");
                File dir = chooser.getSelectedFile();
                // Kept separately because dir is replaced by the per-document subfolder below,
                // while the folder opened at the end is the one the user chose.
                File selectDir = chooser.getSelectedFile();
                if (!dir.exists()) dir.mkdirs();
                // The subfolder name joins the third and fifth parts of the remote path:
                // "/a/b/c/d" splits into "", "a", "b", "c", "d", giving "bd". A path yielding
                // fewer than five parts throws here, outside the inner try, and shows the "無下載路徑"
                // message.
                String[] arr = Common.get(jsonBigInfo.get("path")).split("/");
                File dirSno = new File(dir, arr[2] + arr[4]);
                dirSno.mkdirs();
                // 儲存目錄
                dir = dirSno;

                try {
                    // 公文頁面
                    JSONArray pageFiles = (JSONArray) data.get("pageFiles");
                    if (pageFiles != null && pageFiles.size() > 0) {
                        SvgTool tool = new SvgTool();
                        // Page SVGs are converted through SvgTool, with TempPages and FinishPage
                        // under the application base directory as its working folders.
                        tool.setDefaultPath(GetOS.baseDir() + "TempPages");
                        tool.setFinishPath(GetOS.baseDir() + "FinishPage");
                        // These hold the FinishPage PDF paths of the latest page of each kind;
                        // afterPage and OpinionPage are combined once another page arrives for a
                        // group whose folder already exists.
                        String beforePage = "";
                        String afterPage = "";
                        String OpinionPage = "";
                        String finalPage = "";
                        String tidyPage = "";


                        int pageFilesSize = pageFiles.size();
                        // Progress text goes both to the card object for display and to the log.
                        cACard.setNowStatus("產生頁面中(共" + String.valueOf(pageFilesSize) + "個檔案)");
                        logger.info("產生頁面中(共" + String.valueOf(pageFilesSize) + "個檔案)");

                        for (int i = 0; i < pageFiles.size(); i++) {
                            JSONObject fileObj = (JSONObject) pageFiles.get(i);
                            String fileName = Common.get(fileObj.get("fileName"));
                            // Skips a page whose group folder would fall outside the export folder
                            // or whose PDF path would leave FinishPage.
                            if (!isInside(dir, new File(dir, Common.get(fileObj.get("group"))))
                                    || !isInside(new File(GetOS.baseDir() + "FinishPage"), new File(GetOS.baseDir() + "FinishPage" + File.separator + fileName + ".pdf"))) {
                                logger.error("頁面檔路徑錯誤:" + fileName);
                                continue;
                            }
                            // Classification goes by substrings of the name, checked in this
                            // order, so a name containing both "after" and "opinion" counts as an
                            // after page; anything unmatched becomes finalPage.
                            if (fileName.indexOf("清稿後") > -1 || fileName.indexOf("after") > -1) {
                                afterPage = GetOS.baseDir() + "FinishPage" + File.separator + fileName + ".pdf";
                            } else if (fileName.indexOf("意見") > -1 || fileName.indexOf("opinion") > -1) {
                                OpinionPage = GetOS.baseDir() + "FinishPage" + File.separator + fileName + ".pdf";
                            } else if (fileName.indexOf("tidy") > -1) {
                                tidyPage = GetOS.baseDir() + "FinishPage" + File.separator + fileName + ".pdf";
                            } else {
                                finalPage = GetOS.baseDir() + "FinishPage" + File.separator + fileName + ".pdf";
                            }
                            // A failed conversion is logged and the page still goes on to the
                            // filing steps below.
                            try {
                                cACard.setNowStatus("產生頁面檔" + String.valueOf(pageFilesSize) + "之" + String.valueOf((i + 1)) + ":<br>" + fileName + ".pdf");
                                logger.info("產生頁面檔" + String.valueOf(pageFilesSize) + "之" + String.valueOf((i + 1)) + ":" + fileName + ".pdf");
                                tool.toPdf(String.valueOf(fileObj.get("fileContent")), fileName, false);
                            } catch (Exception svg) {
                                logger.error("頁面檔轉pdf失敗");
                                svg.printStackTrace();
                            }
                            logger.info("產生頁面檔" + String.valueOf(pageFilesSize) + "之" + String.valueOf((i + 1)) + ":" + fileName + ".pdf" + "結束");
                            // Tidy pages are copied into their group folder and the FinishPage
                            // copy deleted, however many pages there are.
                            if (fileName.indexOf("tidy") > -1) {
                                System.out.println(fileObj.get("fileContent"));
                                File pageDir = new File(dir, Common.get(fileObj.get("group")));
                                if (!pageDir.exists() && !pageDir.isDirectory()) pageDir.mkdir();
                                File tidyPageFile = new File(tidyPage);
                                FileUtils.copyFile(tidyPageFile, new File(pageDir, tidyPageFile.getName()));
                                tidyPageFile.delete();
                            } else if (1 == pageFiles.size()) {
                                try {
                                    File pageDir = new File(dir, Common.get(fileObj.get("group")));
                                    if (!pageDir.exists() && !pageDir.isDirectory()) {
                                        pageDir.mkdir();
                                        logger.info("建立資料夾:" + pageDir.mkdir()); //建立資料夾
                                    }
                                    File OpinionPageFile = new File(OpinionPage);
                                    FileUtils.copyFile(OpinionPageFile, new File(pageDir, OpinionPageFile.getName()));
                                    OpinionPageFile.delete();
                                    OpinionPdf = OpinionPageFile.getName();
                                    if (fileName.indexOf("tidy") > -1) {
                                        System.out.println(fileObj.get("fileContent"));
                                        pageDir = new File(dir, Common.get(fileObj.get("group")));
                                        if (!pageDir.exists() && !pageDir.isDirectory()) pageDir.mkdir();
                                        File tidyPageFile = new File(tidyPage);
                                        FileUtils.copyFile(tidyPageFile, new File(pageDir, tidyPageFile.getName()));
                                        tidyPageFile.delete();
                                    }
                                } catch (Exception e) {
                                    logger.error("意見合併失敗");
                                    // A filing failure stops processing the remaining pages, but
                                    // attachments are still downloaded and zipped.
                                    break;
                                }
                            } else {
                                try {
                                    File pageDir = new File(dir, Common.get(fileObj.get("group")));
                                    // A missing group folder means this is the first page seen for
                                    // that group, so the folder is created and, for a group whose
                                    // name contains 來文, the opinion PDF is moved into it.
                                    if (!pageDir.exists() && !pageDir.isDirectory()) {
                                        pageDir.mkdir();
                                        String groupName = Common.get(fileObj.get("group"));
                                        if (pageDir.toString().indexOf("來文") > -1 && groupName.indexOf("來文") > -1) {
                                            File OpinionPageFile = new File(OpinionPage);
                                            FileUtils.copyFile(OpinionPageFile, new File(pageDir, OpinionPageFile.getName()));
                                            OpinionPageFile.delete();
                                            OpinionPdf = OpinionPageFile.getName();
                                        }
                                        if (fileName.indexOf("tidy") > -1) {
                                            System.out.println(fileObj.get("fileContent"));
                                            pageDir = new File(dir, Common.get(fileObj.get("group")));
                                            if (!pageDir.exists() && !pageDir.isDirectory()) pageDir.mkdir();
                                            File tidyPageFile = new File(tidyPage);
                                            FileUtils.copyFile(tidyPageFile, new File(pageDir, tidyPageFile.getName()));
                                            tidyPageFile.delete();
                                        }
                                    } else {
                                        // 合併清稿後頁面與意見頁面
                                        tool.mergeFiles(new String[]{afterPage, OpinionPage}, afterPage + "F", true);
                                        // 刪除原來的afterPage的檔
                                        File oldAfterPage = new File(afterPage);
                                        oldAfterPage.delete();
                                        // 原名
                                        File newAfterPage = new File(afterPage + "F");
                                        // The rename can take the original name because the old
                                        // after page was deleted just above.
                                        newAfterPage.renameTo(new File(afterPage));

                                        // 刪除意見頁面
                                        File OpinionPageFile = new File(OpinionPage);
                                        OpinionPageFile.delete();
                                        // 清稿後
                                        File afterPageFile = new File(afterPage);
                                        pageDir = new File(dir, Common.get(fileObj.get("group")));
                                        if (!pageDir.exists() && !pageDir.isDirectory()) pageDir.mkdir();
                                        FileUtils.copyFile(afterPageFile, new File(pageDir, afterPageFile.getName()));

                                        // Clearing the paths makes the next group gather its own
                                        // after and opinion pages instead of reusing these.
                                        beforePage = "";
                                        afterPage = "";
                                        OpinionPage = "";
                                        finalPage = "";
                                        // The FinishPage copy is removed when the JVM exits rather
                                        // than now.
                                        afterPageFile.deleteOnExit();

                                        newAfterPage = null;
                                        System.gc();
                                    }
                                } catch (Exception e) {
                                    logger.error("意見合併失敗");
                                    break;
                                }
                            }
                        }
                    }

                    // 附件
                    JSONArray attachs = (JSONArray) data.get("attachs");
                    String OrgPdf = "";
                    try {
                        if (attachs != null) {
                            String Orgurl = "";
                            for (int i = 0; i < attachs.size(); i++) {
                                JSONObject fileJson = (JSONObject) attachs.get(i);
                                // An attachment goes into its group folder, or into group/tidyName
                                // when tidyName is present.
                                File groupDir = new File(dir, Common.get(fileJson.get("group")));
                                File tidyDir = fileJson.get("tidyName") != null ? new File(dir, Common.get(fileJson.get("group") + "/" + fileJson.get("tidyName"))) : groupDir;
                                // All three target paths built from fileName and fileKey are
                                // checked before any connection is opened; one outside the export
                                // folder skips just this attachment.
                                if (!isInside(dir, new File(dir, Common.get(fileJson.get("fileName"))))
                                        || !isInside(dir, new File(groupDir, String.valueOf(fileJson.get("fileKey"))))
                                        || !isInside(dir, new File(tidyDir, String.valueOf(fileJson.get("fileKey"))))) {
                                    Window.showWindowsMessage(fileJson.get("fileKey") + "下載失敗", true);
                                    continue;
                                }
                                // Each attachment opens and closes its own FTP session.
                                FtpRouter ftp = new FtpRouter(Common.get(jsonBigInfo.get("serverIp")), Integer.parseInt(Common.get(jsonBigInfo.get("ftpPort"))), false, this.cACard);
                                ftp.openSession(Common.get(jsonBigInfo.get("userName")), Common.get(jsonBigInfo.get("psswd")));
                                if (ftp.changeWorkingDirectory(Common.get(jsonBigInfo.get("path")))) {
                                    ftp.changeWorkingDirectory(Common.get(fileJson.get("folderName")));
                                    Window.showWindowsMessage(fileJson.get("fileKey") + "下載中", false);
                                    // The file is first downloaded under its remote name directly
                                    // into the export folder and then moved into place below.
                                    File file = ftp.downloadAsFile(Common.get(jsonBigInfo.get("path") + "/" + fileJson.get("folderName")), Common.get(fileJson.get("fileName")), dir);
                                    if (file != null) {
                                        Thread.sleep(50L);
                                        Window.showWindowsMessage(fileJson.get("fileKey") + "下載完成", false);
                                        File pageDir = new File(dir, Common.get(fileJson.get("group")));
                                        File TidyAttachDir = new File(dir, Common.get(fileJson.get("group")));
                                        if (fileJson.get("tidyName") != null) {
                                            System.out.println(fileJson.get("tidyName"));
                                            //建子目錄
                                            TidyAttachDir = new File(dir, Common.get(fileJson.get("group") + "/" + fileJson.get("tidyName")));
                                            if (!TidyAttachDir.exists() && !TidyAttachDir.isDirectory()) TidyAttachDir.mkdir();
                                        }

                                        if (!pageDir.exists() && !pageDir.isDirectory()) pageDir.mkdir();

                                        String fName = "";
                                        // Round-trips fileKey through MS950: a name made only of
                                        // characters MS950 can encode is kept as is, otherwise
                                        // unencodable characters come back as the charset's
                                        // replacement, so the local name uses only characters
                                        // MS950 can represent.
                                        if (fileJson.get("fileKey").toString().equals(new String(fileJson.get("fileKey").toString().getBytes("MS950"), "MS950"))) {
                                            fName = fileJson.get("fileKey").toString();
                                        } else {
                                            fName = new String(fileJson.get("fileKey").toString().getBytes("MS950"), "MS950");
                                        }

                                        // An absent tidyName is null, which also differs from "",
                                        // so it takes this branch too, where TidyAttachDir equals
                                        // the group folder; only an empty tidyName uses pageDir.
                                        if (!("").equals(fileJson.get("tidyName"))) {
                                            File newFile = new File(TidyAttachDir.getCanonicalFile() + File.separator + fName);
                                            // An earlier file with the same name is deleted first
                                            // so the rename is not blocked by it, since
                                            // File.renameTo does not reliably replace an existing
                                            // target.
                                            if (newFile.exists()) newFile.delete();
                                            file.renameTo(new File(TidyAttachDir.getCanonicalFile() + File.separator + fName));
                                            file.deleteOnExit();
                                        } else {
                                            File newFile = new File(pageDir.getCanonicalFile() + File.separator + fName);
                                            if (newFile.exists()) newFile.delete();
                                            file.renameTo(new File(pageDir.getCanonicalFile() + File.separator + fName));
                                            file.deleteOnExit();
                                        }
                                        // A file outside the attach and refAttach folders in the
                                        // 來文 group is recorded as the original document for the
                                        // final merge; a later match overwrites an earlier one.
                                        if (!("attach").equals(fileJson.get("folderName").toString()) && !("refAttach").equals(fileJson.get("folderName").toString())) {
                                            if (("來文").equals(fileJson.get("group").toString())) {
                                                Orgurl = pageDir.toString();
                                                OrgPdf = fName;
                                            }
                                        }
                                        // The merge runs only while handling the last attachment,
                                        // and only when that attachment downloaded and an original
                                        // was recorded; it looks up the opinion PDF by name in the
                                        // same 來文 folder and writes 來文/合併版.pdf.
                                        if ((i == attachs.size() - 1) && !("").equals(OrgPdf)) {
                                            try {
                                                String[] mergePdf = {Orgurl + File.separator + OrgPdf, Orgurl + File.separator + OpinionPdf};
                                                mergePdfFiles(mergePdf, dir.toString() + File.separator + "來文" + File.separator + "合併版.pdf");
                                            } catch (Exception e) {
                                                Window.showWindowsMessage("合併本文失敗", true);
                                            }
                                        }

                                    } else {
                                        Thread.sleep(50L);
                                        Window.showWindowsMessage(fileJson.get("fileKey") + "下載失敗", true);
                                    }
                                } else {
                                    Window.showWindowsMessage("下載失敗，找不到路徑", true);
                                }
                                ftp.disconnect();
                            } //end of for
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The file list is gathered from the export folder before zipIt writes the
                    // archive.
                    ZipUtils appZip = new ZipUtils(dir);
                    appZip.generateFileList(dir);
                    appZip.zipIt();
                    if (Desktop.isDesktopSupported()) {
                        try {
                            // Opens the folder the user chose, which contains the per-document
                            // subfolder, not the subfolder itself.
                            Desktop.getDesktop().open(selectDir);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    System.gc();
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
        } catch (Exception e) {
            // Failures before the inner try, including decryption, parsing and the path split, end
            // here.
            Window.showWindowsMessage("無下載路徑", false);
        }
    }

}
