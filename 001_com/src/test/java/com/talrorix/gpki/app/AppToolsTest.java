package com.talrorix.gpki.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import com.talrorix.util.ZipUtils;

/** The shared app classes; the program's working directory (baseDir "" on Linux) is target/run. */
class AppToolsTest {

    @Test
    void xmlUtilSelfTestPrintsTheCanonicalDigestAndTrue() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            XmlUtil.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals(XmlUtil.testStr() + System.lineSeparator() + "true", printed.toString().trim());
    }

    @Test
    void xmlWithDisallowedCharactersIsRepairedAndSavedInPlace() throws Exception {
        File file = new File("repair.xml");
        java.nio.file.Files.writeString(file.toPath(), "<a>x\u0001y \ud840\udc00</a>");
        XmlUtil xml = new XmlUtil(file);
        assertEquals("xy \ud840\udc00", xml.getDocument().getRootElement().getText());
        xml.getDocument().getRootElement().setText("改");
        xml.saveOrUpdate();
        assertTrue(java.nio.file.Files.readString(file.toPath()).contains("<a>改</a>"));
    }

    @Test
    void pinStoreKeepsTodaysEntriesAndRemovesThem() throws Exception {
        InitialCode store = new InitialCode();
        store.Init();
        store.removeAllData();
        store.appendData("card1", "123456");
        store.appendData("card2", "654321");

        InitialCode reread = new InitialCode();
        reread.Init();
        Map<String, String> today = reread.readAll();
        String date = Common.getCurrentDate("yyyyMMdd");
        assertEquals("123456", today.get(date + "card1"));
        assertEquals(2, today.size());
        assertFalse(Files.readString(new File("CodeTemp.properties").toPath()).contains("123456"));

        reread.removeData("card1");
        InitialCode third = new InitialCode();
        third.Init();
        assertEquals(Map.of(date + "card2", "654321"), third.readAll());
        third.removeAllData();
        InitialCode empty = new InitialCode();
        empty.Init();
        assertTrue(empty.readAll().isEmpty());
    }

    @Test
    void zipUtilsZipsAFolderBesideIt() throws Exception {
        File dir = new File("zipme");
        FileUtils.deleteQuietly(dir);
        FileUtils.writeStringToFile(new File(dir, "a.txt"), "甲", "UTF-8");
        FileUtils.writeStringToFile(new File(dir, "sub/b.txt"), "乙", "UTF-8");
        ZipUtils zip = new ZipUtils(dir);
        zip.generateFileList(dir);
        zip.zipIt();
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream("zipme.zip"))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                names.add(e.getName().replace('\\', '/'));
            }
        }
        names.sort(null);
        assertEquals(List.of("a.txt", "sub/b.txt"), names);
    }

    @Test
    void firstRunMakesEveryFolderAndTheSettingsThroughTheDialog() throws Exception {
        for (String name : new String[] { "config.properties", "siTemp", "logs", "fileSystem", "Certificate", "DOC_DIR",
                "TempPages", "FinishPage", "Log4j.properties" }) {
            FileUtils.deleteQuietly(new File(name));
        }
        Dialogs.answer("確定", "17001");
        GetOS.build();
        for (String dir : new String[] { "siTemp", "logs", "fileSystem", "Certificate", "DOC_DIR", "TempPages", "FinishPage" }) {
            assertTrue(new File(dir).isDirectory(), dir);
        }
        Properties config = new Properties();
        try (FileInputStream in = new FileInputStream("config.properties")) {
            config.load(in);
        }
        assertEquals("17001", config.getProperty("port"));
        Properties log4j = new Properties();
        try (FileInputStream in = new FileInputStream("Log4j.properties")) {
            log4j.load(in);
        }
        assertEquals("logs" + File.separator + "log.log4j", log4j.getProperty("log4j.appender.dailyFile.File"));
    }
}
