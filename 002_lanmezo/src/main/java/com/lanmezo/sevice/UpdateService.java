/*
 * Checks a remote version against the version stored in config.properties and, on request,
 * replaces a local file with a downloaded copy whose MD5 checksum matches a published value. The
 * constructor loads the properties into the shared prop object and derives the local and online
 * paths. isNeedUpdate fetches the online version into onlineKdappVersion. startUpdate downloads,
 * verifies and moves the file, then writes onlineKdappVersion back as KDAPP_VERSION, so
 * isNeedUpdate must run before startUpdate.
 */
package com.lanmezo.sevice;

import com.lanmezo.util.Util;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Properties;

/*
 * 檢查是否需要更新
 *
 * */
public class UpdateService {

    /**
     * Full address of the file to download: KDAPP_URL with FILE_NAME appended.
     */
    String mOnlineURL;
    /**
     * Path of the file to replace; the default is overwritten with LOCAL_PATH plus FILE_NAME once
     * the properties load.
     */
    String mLocalURL = "./lib/";
    /**
     * Address whose body is the expected checksum of the downloaded file.
     */
    String mChecksumURL;
    /**
     * Version read from config.properties at construction; isNeedUpdate compares against this
     * value, not a fresh read of the file.
     */
    String mKdappVersion;
    /**
     * Address of the semicolon-separated version document that subStringField parses.
     */
    String mKdappLastestVersionURL;
    String mFileName;

    //create Properties class
    Properties prop = new Properties();
    /**
     * Set only by isNeedUpdate and written out by updateKdappVersionValue, so it is null until a
     * version check has run.
     */
    String onlineKdappVersion;

    /**
     * Any failure while reading is printed and swallowed, leaving the fields at their defaults,
     * most of them null.
     */
    public UpdateService() {
        try {
            //load a properties file
            String path = "config.properties";
            FileInputStream fis = new FileInputStream(path);
            prop.load(fis);
            mFileName= prop.getProperty("FILE_NAME");
            mLocalURL= prop.getProperty("LOCAL_PATH") + mFileName;
            mOnlineURL= prop.getProperty("KDAPP_URL") + mFileName;
            mChecksumURL= prop.getProperty("KDAPP_CHECKSUM_URL");
            mKdappVersion= prop.getProperty("KDAPP_VERSION");
            mKdappLastestVersionURL= prop.getProperty("KDAPP_LASTEST_VERSION_URL");

            // Writes the just-loaded entries straight back to the same file, rewriting it in
            // Properties format with no custom header.
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(path);
                //save properties to project root folder
                prop.store(out, null);
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // On success out is already closed and this second close does nothing; it matters
                // when the write threw before out.close().
                close(out);
            }

            //get the property value and print it out
            System.out.println("prop:" + mOnlineURL);
            System.out.println("prop:" +mFileName);
            System.out.println("prop:" + mLocalURL);
            System.out.println("prop:" + mKdappVersion);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true only when the online version is strictly newer: local 1.3.3 with online 1.3.21
     * gives true, while equal versions or an older online version give false. An empty version on
     * either side throws, and so does a non-numeric version part, so callers must handle
     * exceptions.
     */
    public boolean isNeedUpdate() throws Exception {
        //檢查相同


        String path = "config.properties";
        String localKdappVersion = mKdappVersion;
        System.out.println("localKdappVersion:" + localKdappVersion);
        onlineKdappVersion = getKdappOnlineVersion();
        System.out.println("onlineKdappVersion:" + onlineKdappVersion);

        boolean isupdate = false;

        if ("".equals(localKdappVersion) || "".equals(onlineKdappVersion)) {
            throw new Exception();
        } else {

            /*讀取檔案*/
            FileInputStream fis = new FileInputStream(path);
            OutputStream output = null;
            //load a properties file
            prop.load(fis);


            if(!localKdappVersion.equals(onlineKdappVersion))
                //檢查線上版本問題
            {
                System.out.println(localKdappVersion);
                String localVersion = localKdappVersion.replace(".", "");
                String onlineVersion = onlineKdappVersion.replace(".", "");
                System.out.println(localVersion);
                System.out.println(onlineVersion);

                // Compares each part as a number rather than as text, so 21 beats 3.
                if (compareVersions(onlineKdappVersion, localKdappVersion) > 0) {
                    System.out.println("Yes");
                    isupdate = true;
                } else {
                    System.out.println("No");
                    isupdate = false;
                }
            }
            System.out.println("localKdappVersion.equals(onlineKdappVersion):" + localKdappVersion.equals(onlineKdappVersion));
            return isupdate;
        }

    }

    // compares dotted version strings part by part, missing parts count as 0
    private static int compareVersions(String first, String second) {
        // split takes a regex, so the dot is escaped; 1.3 against 1.3.0 compares 1 with 1, 3 with
        // 3 and 0 with 0, and returns 0.
        String[] firstParts = first.split("\\.");
        String[] secondParts = second.split("\\.");
        int length = Math.max(firstParts.length, secondParts.length);
        for (int i = 0; i < length; i++) {
            // Integer.parseInt throws NumberFormatException on a non-numeric part, and that
            // exception escapes through isNeedUpdate.
            int firstNo = i < firstParts.length ? Integer.parseInt(firstParts[i]) : 0;
            int secondNo = i < secondParts.length ? Integer.parseInt(secondParts[i]) : 0;
            if (firstNo != secondNo) {
                return firstNo > secondNo ? 1 : -1;
            }
        }
        return 0;
    }


    /**
     * Downloads to a sibling .download file first, so the existing file changes only after the
     * checksum matches. On a mismatch or a failed move the temporary file is deleted and the
     * recorded version stays old, so the next check still reports an update.
     */
    public void startUpdate() {
        File target = new File(mLocalURL);
        File download = new File(mLocalURL + ".download");
        downloadFile(mOnlineURL, download.getPath());

        String expectedChecksum = getOnlineFileChecksum();
        String actualChecksum = getFileChecksum(download);
        // An empty actual checksum, which getFileChecksum returns when hashing fails, counts as a
        // mismatch; the comparison ignores letter case.
        if (expectedChecksum == null || expectedChecksum.isEmpty()
                || actualChecksum == null || actualChecksum.isEmpty()
                || !expectedChecksum.equalsIgnoreCase(actualChecksum.trim())) {
            System.out.println("checksum mismatch, update not applied");
            download.delete();
            return;
        }

        try {
            Files.move(download.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
            download.delete();
            return;
        }
        // Runs only after a successful move, so the stored version never runs ahead of the
        // installed file.
        updateKdappVersionValue();
    }

    /**
     * Sets KDAPP_VERSION to onlineKdappVersion in prop and rewrites config.properties with all of
     * prop's entries.
     */
    private void updateKdappVersionValue() {
        String path = "config.properties";
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            //set the properties value
            prop.setProperty("KDAPP_VERSION", onlineKdappVersion);

            //save properties to project root folder
            prop.store(out, null);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(out);
        }
    }


    /**
     * Accepts a null stream and prints any IOException instead of throwing it, so it can be called
     * from finally blocks.
     */
    private static void close(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the stream in 1024-byte chunks. An IOException is printed and swallowed, which can
     * leave a missing or partial file, so startUpdate relies on the checksum to reject it.
     */
    private void downloadFile(String urlStr, String desStr) {

        BufferedInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new BufferedInputStream(new URL(urlStr).openStream());
            out = new FileOutputStream(desStr);
            final byte dataBuffer[] = new byte[1024];
            int bytesRead;
            while ((bytesRead = in.read(dataBuffer, 0, 1024)) != -1) {
                out.write(dataBuffer, 0, bytesRead);
            }
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(in);
            close(out);
        }
    }

    private String getOnlineFileChecksum() {
        String checksum = Util.getWebBody(mChecksumURL);

        if(checksum!=null) {


            checksum = checksum.trim();
        }

        return checksum;
    }

    private String getKdappOnlineVersion() {


        String onlineVersion = Util.getWebBody(mKdappLastestVersionURL);

        if(onlineVersion!=null) {

            onlineVersion = onlineVersion.trim();
            onlineVersion=subStringField(onlineVersion,"version",2);
            System.out.println(onlineVersion.trim());

        }
        return onlineVersion;
    }

    /**
     * Returns the value of field kind, where count is the number of the semicolon that ends it.
     * For {"retryupdatecount":3;"version":1.3.21;"updatenumber":13} with count 2, end moves from
     * 21 to 38. start finds the quote before version at 22, and adding the name length plus 3
     * skips both quotes and the colon to reach 32. substring(32, 38) then gives 1.3.21. A body
     * with no semicolon is returned whole.
     */
    private String subStringField(String body,String kind,int count)
    {//kind:是哪方面的資訊  count:找;的個數

        //{"retryupdatecount":3;
        //"version":1.3.21;
        //"updatenumber":13}
        String finalvalue="";
        int end=0;
        int start=0;
        body=body.trim();
        end=body.indexOf(";");
        if(end==-1)
        {
            finalvalue=body;
        }else {
            if(body!=null) {
                if(count!=1) {
                    for (int i = 0; i < count - 1; i++) {
                        start = end;
                        end = body.indexOf(";", end + 1);
                    }
                    // The name is searched from the previous semicolon onward, so only the field
                    // just before end is matched.
                    start = body.indexOf("\"" + kind + "\":", start) + kind.length() + 3;
                    finalvalue = body.substring(start, end);
                }else {
                    finalvalue = body.substring(body.indexOf("\"" + kind + "\":") + kind.length() + 3, end);
                }

            }
        }
        System.out.println(finalvalue);
        return finalvalue;
    }


    /**
     * Reads the first field, retryupdatecount, from the version document.
     */
    private  String getKdappOnlineRetry() {


        String maxRetry = Util.getWebBody(mKdappLastestVersionURL);

        if(maxRetry!=null)
        {
            maxRetry = maxRetry.trim();
            maxRetry=subStringField(maxRetry,"retryupdatecount",1);
            System.out.println(maxRetry.trim());

        }
        return maxRetry;

    }

    /**
     * Reads the third field, updatenumber, from the version document.
     */
    private String getUpdateNumber() {
        String updateNumber = Util.getWebBody(mKdappLastestVersionURL);


        if(updateNumber!=null) {

            updateNumber = updateNumber.trim();
            updateNumber=subStringField(updateNumber,"updatenumber",3);
            System.out.println(updateNumber.trim());

        }
        return updateNumber;
    }

    private String getLocalFileChecksum() {
        return getFileChecksum(new File(mLocalURL));
    }

    /**
     * Any exception while hashing yields the empty string, which startUpdate treats as a mismatch.
     */
    private String getFileChecksum(File file) {
        String checksum = "";

        try {
            MessageDigest md5Digest = MessageDigest.getInstance("MD5");
            checksum = Util.getFileChecksum(md5Digest, file);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return checksum;
    }
}
