/*
 * Drives the local server's /doFile by POSTing kdPackage JSON with func "doc" and an action name,
 * against the FTP and document servers started once in @BeforeAll. biginfo is DES-encrypted JSON
 * that tells the server how to reach FTP and which document folder, PATH, to use. Actions that
 * open a file chooser need Dialogs.answer queued before the POST. All tests share tmp, ftpHome and
 * the working directory's config.properties, which
 * downloadBigTriesBigThenAttachAndNamesTheFilesByTheirKeys overwrites.
 */
package com.talrorix.gpki.server;

import static com.talrorix.gpki.StandIns.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.ftpserver.FtpServer;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;
import com.sun.net.httpserver.HttpServer;
import com.talrorix.gpki.StandIns;
import com.talrorix.gpki.app.CACard;
import com.talrorix.gpki.app.Dialogs;
import com.talrorix.gpki.app.Window;
import com.talrorix.util.StringEncrypter;

import stubs.FtpStandIn;

/** The file jobs of /doFile, with the FTP and document-server stand-ins. */
class FileJobsTest {

    /**
     * Static and shared by all tests, so each test writes its files under its own subfolder name.
     */
    @TempDir
    static File tmp;
    static File ftpHome;
    static int ftpPort;
    static FtpServer ftp;
    static HttpServer docServer;
    static ServerSockets server;
    static int port;

    @BeforeAll
    static void start() throws Exception {
        // The page folders are created relative to the working directory before any page export or
        // conversion runs.
        new File("TempPages").mkdirs();
        new File("FinishPage").mkdirs();
        docServer = StandIns.docServer(new File(tmp, "docserver"));
        ftpPort = StandIns.freePort();
        ftpHome = new File(tmp, "ftp");
        // The document folder that PATH names exists before the FTP server starts, so later
        // uploads into it have their parent.
        new File(ftpHome, "docs/379000000A/A1/1140000801").mkdirs();
        ftp = FtpStandIn.start(ftpPort, "ftpuser", "ftppd", ftpHome);
        port = StandIns.freePort();
        // localServer returns only once the server is listening, so the first POST cannot arrive
        // too early.
        server = StandIns.localServer(port, new CACard());
    }

    @AfterAll
    static void stop() {
        // Stops the local server first, then the servers it talks to.
        server.ServerStop();
        ftp.stop();
        docServer.stop(0);
    }

    /**
     * FTP path of the test document. The zip name checked in the last test joins its first and
     * last segments, 379000000A and 1140000801.
     */
    static final String PATH = "/docs/379000000A/A1/1140000801";

    static String biginfo(String key) throws Exception {
        // Encrypts with the given key. The tests pass a plain string such as "not encrypted"
        // instead of this value to make decryption fail.
        return new StringEncrypter("DES", key).encrypt("{\"serverIp\":\"127.0.0.1\",\"ftpPort\":\"" + ftpPort
                + "\",\"userName\":\"ftpuser\",\"psswd\":\"ftppd\",\"path\":\"" + PATH + "\",\"serverDir\":\"/\"}");
    }

    @SuppressWarnings("unchecked")
    static JSONObject request(String action, Object... fields) {
        // Fields come as key-value pairs. func and action are put afterwards, so they override any
        // field of the same name.
        JSONObject data = file(fields);
        data.put("func", "doc");
        data.put("action", action);
        return data;
    }

    @SuppressWarnings("unchecked")
    static JSONObject file(Object... fields) {
        JSONObject file = new JSONObject();
        // Reads the arguments two at a time. An odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < fields.length; i += 2) {
            file.put(fields[i], fields[i + 1]);
        }
        return file;
    }

    @SuppressWarnings("unchecked")
    static JSONArray list(JSONObject... items) {
        JSONArray array = new JSONArray();
        for (JSONObject item : items) {
            array.add(item);
        }
        return array;
    }

    static JSONObject doFile(JSONObject data) throws Exception {
        // Posts to the local server's port, and the answer body must parse as a JSON object.
        return (JSONObject) new JSONParser().parse(post(port, "/doFile", data.toJSONString()));
    }

    static File write(File file, String text) throws Exception {
        // Creates missing parent folders, so callers can write into nested new paths.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    @Test
    void writeThenReadFilesAndAttachments() throws Exception {
        File att = write(new File(tmp, "src/附件.txt"), "附件內容");
        // write stores fileContent as doc1/doc.di under defaultPath. It copies the attachment from
        // filePath into doc1/attach, renamed to its fileName.
        JSONObject written = doFile(request("write", "defaultPath", tmp.getPath(), "folder", "doc1",
                "files", list(file("fileName", "doc.di", "fileContent", "<函>公文</函>")), "attachs", list(file("filePath", att.getPath(), "fileName", "a1.txt"))));
        assertEquals("1", written.get("status"));
        assertEquals("附件內容", Files.readString(new File(tmp, "doc1/attach/a1.txt").toPath()));
        JSONObject read = doFile(request("read", "defaultPath", tmp.getPath(), "folder", "doc1",
                "files", list(file("fileName", "doc.di"), file("fileName", "a1.txt", "folderName", "attach"))));
        assertEquals("<函>公文</函>", ((JSONObject) ((JSONArray) read.get("files")).get(0)).get("fileContent"));
        assertEquals("附件內容", ((JSONObject) ((JSONArray) read.get("files")).get(1)).get("fileContent"));
        // exec opens doc.di on the desktop, and the desktop log records its absolute path after
        // the mark.
        long mark = StandIns.OPENED.length();
        assertEquals("1", doFile(request("exec", "defaultPath", tmp.getPath(), "folder", "doc1", "files", list(file("fileName", "doc.di")))).get("status"));
        String path = new File(tmp, "doc1/doc.di").getAbsolutePath();
        assertTrue(StandIns.opened(mark, path).contains(path));
        // A folder that does not exist gives status "-1".
        assertEquals("-1", doFile(request("exec", "defaultPath", tmp.getPath(), "folder", "none", "files", list())).get("status"));
        // A file name that climbs out of the folder with ../ is refused, and the next assert
        // checks nothing was written above tmp.
        assertEquals("-1", doFile(request("write", "defaultPath", tmp.getPath(), "folder", "doc1",
                "files", list(file("fileName", "../../outside.di", "fileContent", "x")))).get("status"));
        assertTrue(!new File(tmp.getParentFile(), "outside.di").exists());
    }

    @Test
    void uploadSendsTheDraftToTheDocumentServer() throws Exception {
        write(new File(tmp, "doc2/doc.di"), "<函>草稿</函>");
        write(new File(tmp, "doc2/attach/a1.txt"), "附件");
        // upload sends doc.di and its attachment to the given url. The document server stores them
        // under drafts/<doSno>, and doSno is returned in the answer.
        JSONObject answer = doFile(request("upload", "defaultPath", tmp.getPath(), "folder", "doc2", "url", Window.DOC_URL + "rest/upload",
                "files", list(file("fileName", "doc.di")), "attachs", list(file("fileName", "a1.txt", "folderName", "attach"))));
        assertEquals("1", answer.get("status"));
        File draft = new File(tmp, "docserver/drafts/" + answer.get("doSno"));
        assertEquals("<函>草稿</函>", Files.readString(new File(draft, "doc.di").toPath()));
        assertEquals("附件", Files.readString(new File(draft, "attach/a1.txt").toPath()));
        // A url on another host fails with this message and never reaches the document server.
        answer = doFile(request("upload", "defaultPath", tmp.getPath(), "folder", "doc2", "url", "http://localhost:1/rest/upload",
                "files", list(file("fileName", "doc.di")), "attachs", list()));
        assertEquals("上傳失敗：url不是公文系統", answer.get("message"));
    }

    @Test
    void attachmentsGoByFtpAndABadServerInfoIsAFailure() throws Exception {
        File att = write(new File(tmp, "src/big.bin"), "大型附件");
        JSONArray attachs = list(file("fileKey", "大型附件.bin", "fileName", "x1.bin", "filePath", att.getPath()));
        // uploadFile puts the file in PATH/attach and uploadBig puts it in PATH/big, each under
        // its fileName x1.bin. A biginfo that cannot be decrypted gives "-1" for both.
        assertEquals("1", doFile(request("uploadFile", "biginfo", biginfo("DES_KEY_PLACEHOLDER"), "attachs", attachs)).get("status"));
        assertEquals("1", doFile(request("uploadBig", "biginfo", biginfo("DES_KEY_PLACEHOLDER"), "attachs", attachs)).get("status"));
        assertEquals("大型附件", Files.readString(new File(ftpHome, PATH + "/attach/x1.bin").toPath()));
        assertEquals("大型附件", Files.readString(new File(ftpHome, PATH + "/big/x1.bin").toPath()));
        assertEquals("-1", doFile(request("uploadFile", "biginfo", "not encrypted", "attachs", attachs)).get("status"));
        assertEquals("-1", doFile(request("uploadBig", "biginfo", "not encrypted", "attachs", attachs)).get("status"));
    }

    @Test
    void downloadBigTriesBigThenAttachAndNamesTheFilesByTheirKeys() throws Exception {
        // b1.bin exists only in big and b2.bin only in attach. Both are asked for in big, so
        // b2.bin is found only by falling back to attach.
        write(new File(ftpHome, PATH + "/big/b1.bin"), "在big");
        write(new File(ftpHome, PATH + "/attach/b2.bin"), "在attach");
        File attDir = new File(tmp, "downloads");
        // The downloads go to ATT_DIR from config.properties, and each file is named by its
        // fileKey.
        Files.writeString(new File("config.properties").toPath(), "ATT_DIR=" + attDir.getPath() + "\n");
        doFile(request("downloadBig", "biginfo", biginfo("DES_KEY_PLACEHOLDER"), "attachs", list(file("fileKey", "一.bin", "fileName", "b1.bin", "folderName", "big"),
                file("fileKey", "二.bin", "fileName", "b2.bin", "folderName", "big"))));
        assertEquals("在big", Files.readString(new File(attDir, "一.bin").toPath()));
        assertEquals("在attach", Files.readString(new File(attDir, "二.bin").toPath()));
    }

    @Test
    void choosersOpenSaveAndPickFiles() throws Exception {
        File chosen = write(new File(tmp, "pick/選.txt"), "選取");
        write(new File(tmp, "opened/doc.di"), "<函/>");
        // The Open chooser is answered with the folder, and open reads doc.di from there.
        Dialogs.answer("Open", new File(tmp, "opened").getPath());
        JSONObject opened = doFile(request("open", "defaultPath", tmp.getPath(), "files", list(file("fileName", "doc.di"))));
        assertEquals("<函/>", ((JSONObject) ((JSONArray) opened.get("files")).get(0)).get("fileContent"));

        new File(tmp, "saved").mkdirs();
        Dialogs.answer("Open", new File(tmp, "saved").getPath());
        // saveDialog copies the from folder into the chosen folder under the name given in to.
        JSONObject saved = doFile(request("saveDialog", "defaultPath", tmp.getPath(), "from", new File(tmp, "opened").getPath(), "to", "copy"));
        assertEquals("1", saved.get("status"));
        assertTrue(new File(tmp, "saved/copy/doc.di").isFile());

        Dialogs.answer("Open", chosen.getPath());
        // openDialog copies the picked file into defaultPath/folder/sort, here doc3/1, under a
        // name the server returns, tagged as an attachment.
        JSONObject picked = doFile(request("openDialog", "defaultPath", tmp.getPath(), "folder", "doc3", "sort", "1", "orgNo", "379", "files", list()));
        JSONObject attach = (JSONObject) ((JSONArray) picked.get("files")).get(0);
        assertEquals("attach", attach.get("folderName"));
        assertEquals("選取", Files.readString(new File(tmp, "doc3/1/" + attach.get("fileName")).toPath()));

        Dialogs.answer("Open", chosen.getPath());
        // openBig returns the picked file's canonical path, tagged "big".
        JSONObject big = (JSONObject) ((JSONArray) doFile(request("openBig", "attachs", list())).get("attachs")).get(0);
        assertEquals("big", big.get("folderName"));
        assertEquals(chosen.getCanonicalPath(), big.get("filePath"));
    }

    @Test
    void pageIsExportedAndDocumentsWithAttachmentsToo() throws Exception {
        // fileto renders the SVG and saves it as page.png in the folder chosen in the Save dialog.
        Dialogs.answer("Save", new File(tmp, "export").getPath());
        doFile(request("fileto", "xml", "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"400\" height=\"300\"><text x=\"10\" y=\"30\">公文</text></svg>",
                "name", "page.png"));
        assertTrue(new File(tmp, "export/page.png").isFile());

        write(new File(ftpHome, PATH + "/attach/e1.bin"), "附件檔");
        Dialogs.answer("Save", new File(tmp, "exportDoc").getPath());
        // fileContent is Base64 of the UTF-8 text and is written decoded. The listed attachment is
        // fetched from PATH/attach on FTP into the export's attch subfolder.
        doFile(request("doExport", "biginfo", biginfo("DES_KEY_PLACEHOLDER"), "attachs", list(file("fileName", "e1.bin")),
                "files", list(file("fileType", "di", "fileName", "doc.di", "fileContent", java.util.Base64.getEncoder().encodeToString("<函>匯出</函>".getBytes("UTF-8"))))));
        assertEquals("<函>匯出</函>", Files.readString(new File(tmp, "exportDoc/doc.di").toPath()));
        assertEquals("附件檔", Files.readString(new File(tmp, "exportDoc/attch/e1.bin").toPath()));
    }

    @Test
    void diFileIsImportedWithItsAttachments() throws Exception {
        File dir = new File(tmp, "di");
        write(new File(dir, "attch/說明.sw"), "<?xml version=\"1.0\" encoding=\"utf-8\"?><說明>附件說明</說明>");
        write(new File(dir, "attch/附件.pdf"), "pdf");
        // A Big5-encoded DI file whose DOCTYPE declares two entities naming files in the attch
        // folder. The 附件名 attribute refers to both entities.
        String di = "<?xml version=\"1.0\" encoding=\"big5\"?>\n<!DOCTYPE 函 [\n<!NOTATION DI SYSTEM \"\">\n<!NOTATION _X SYSTEM \"\">\n"
                + "<!ENTITY ATTCH1 SYSTEM \"說明.sw\" NDATA DI>\n<!ENTITY ATTCH2 SYSTEM \"附件.pdf\" NDATA _X>\n]>\n"
                + "<函><主旨>匯入公文測試</主旨><附件><附件檔名 附件名=\"ATTCH1 ATTCH2\"/></附件></函>";
        File diFile = new File(dir, "公文.di");
        Files.write(diFile.toPath(), di.getBytes(Charset.forName("Big5")));
        Dialogs.answer("Open", diFile.getPath());
        JSONObject imported = doFile(request("doImport", "defaultPath", dir.getPath(), "biginfo", biginfo("<DES_KEY_PLACEHOLDER>")));
        // The message shows errorMsg when the import fails.
        assertEquals("1", imported.get("status"), String.valueOf(imported.get("errorMsg")));
        JSONArray files = (JSONArray) imported.get("files");
        assertTrue(new String(java.util.Base64.getDecoder().decode(String.valueOf(((JSONObject) files.get(0)).get("fileContent"))), "UTF-8").contains("匯入公文測試"));
        // Two file entries come back, the first holding the document as Base64 UTF-8. The
        // attachment is uploaded to PATH/attach on FTP under the name returned.
        assertEquals(2, files.size());
        String uploaded = String.valueOf(((JSONObject) ((JSONArray) imported.get("attachs")).get(0)).get("fileName"));
        assertTrue(new File(ftpHome, PATH + "/attach/" + uploaded).isFile());

        // With FTP suspended the attachment upload fails, so the import gives "-1". FTP is resumed
        // in finally so that other tests still reach it.
        ftp.suspend();
        try {
            Dialogs.answer("Open", diFile.getPath());
            assertEquals("-1", doFile(request("doImport", "defaultPath", dir.getPath(), "biginfo", biginfo("<DES_KEY_PLACEHOLDER>"))).get("status"));
        } finally {
            ftp.resume();
        }
    }

    @Test
    void signedFilesAndTheWholeDocumentAreExported() throws Exception {
        // doExportDC copies PATH/DC/1140000801.si from FTP into the chosen folder.
        write(new File(ftpHome, PATH + "/DC/1140000801.si"), "<線上簽核/>");
        Dialogs.answer("Save", new File(tmp, "dc").getPath());
        doFile(request("doExportDC", "biginfo", biginfo("DES_KEY_PLACEHOLDER")));
        assertEquals("<線上簽核/>", Files.readString(new File(tmp, "dc/1140000801.si").toPath()));

        // Builds a one-page PDF as the file fetched from PATH/org for the export.
        Document pdf = new Document();
        new File(ftpHome, PATH + "/org").mkdirs();
        PdfWriter.getInstance(pdf, new FileOutputStream(new File(ftpHome, PATH + "/org/o1.pdf")));
        pdf.open();
        pdf.add(new Paragraph("original"));
        pdf.close();
        // The page and the attachment share the group 來文, which becomes the folder inside the zip.
        // The attachment is stored under its fileKey, beside the 合併版.pdf entry the assert below
        // expects.
        JSONArray pages = list(file("fileName", "1140000801_opinion", "group", "來文", "fileContent",
                "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"793\" height=\"600\"><text x=\"10\" y=\"30\">意見</text></svg>"));
        JSONArray attachs = list(file("group", "來文", "tidyName", "", "fileName", "o1.pdf", "fileKey", "來文本文.pdf", "folderName", "org"));
        Dialogs.answer("Save", new File(tmp, "all").getPath());
        assertEquals("1", doFile(request("doExportAll", "biginfo", biginfo("DES_KEY_PLACEHOLDER"), "pageFiles", pages, "attachs", attachs)).get("status"));
        List<String> names = new ArrayList<>();
        File zip = new File(tmp, "all/379000000A1140000801.zip");
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                names.add(e.getName());
            }
        }
        assertTrue(names.contains("來文/合併版.pdf"), names.toString());
        assertTrue(names.contains("來文/來文本文.pdf"), names.toString());
    }
}
