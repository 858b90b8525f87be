/*
 * Serves a local HTTP request that lets the user pick a directory and then reports whether the XML
 * digital signatures in its .SI and .XML files verify. handle accepts only local callers
 * (Util.checkLocalOnly) and shows a directory chooser. checkDir then walks the tree, sending .SI
 * files through checkSi to checkSiValue and .XML files to checkXml; for a 封裝檔電子簽章 list, checkXml
 * also calls checkSiValue with isSiFile false. Every signature check recomputes SHA-256 digests of
 * its references, parses the embedded X.509 certificate, verifies SHA256withRSA over the
 * canonicalized SignedInfo, and requires CACard.isTrusted. The text report returns as the JSON
 * message.
 */
package com.talrorix.gpki.server;

import com.talrorix.gpki.app.Base64;
import com.talrorix.gpki.app.CACard;
import com.talrorix.gpki.app.Common;
import com.talrorix.gpki.app.GetOS;
import com.talrorix.gpki.app.XmlUtil;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.xml.bind.DatatypeConverter;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.json.simple.JSONObject;

import tw.com.norvato.CryptoUtil;

/**
 * The instance keeps the card only so handle can update its status text; the trust decision in
 * every check goes through the static CACard.isTrusted, so checkDir and the check methods work
 * without a card.
 */
public class DoCheckDC implements HttpHandler {
    private static int resultChoose;
    private CACard cACard;
    private static Logger logger = Logger.getLogger(DoCheckDC.class);

    /**
     * main passes null here, which is enough for checkDir because only handle dereferences cACard.
     */
    public DoCheckDC(CACard cACard) {
        this.cACard = cACard;
    }

    /**
     * Always answers 200 with a JSON body holding status and message: "-1" for a non-local caller,
     * and "1" both when a directory was checked and when the user cancelled, so callers tell those
     * two apart only by the message text.
     */
    @Override
    public void handle(HttpExchange t) throws IOException {
        JSONObject json = new JSONObject();
        logger.info("執行doCheckDC");

        // A non-local request never opens a dialog; it goes straight to the response block with
        // the error fields set.
        if (!Util.checkLocalOnly(t)) {
            json.put("status", "-1");
            json.put("message", "非本地執行錯誤");
            logger.error("非本地執行錯誤");
        } else {
            // The card status is set before the chooser opens, because showOpenDialog below blocks
            // this handler thread until the user closes it.
            cACard.setNowStatus("選取檢核目錄中");
            JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle("開啟檢核目錄");
            // Mode 1 is JFileChooser.DIRECTORIES_ONLY, so only a folder can be approved and
            // checkDir always gets a directory.
            chooser.setFileSelectionMode(1);
            chooser.setAcceptAllFileFilterUsed(false);

            File dir = null;
            if (GetOS.getType() == GetOS.OPERATING_SYSTEM_MAC) {
                try {
                    JDialog dialog = new JDialog();
                    dialog.setAlwaysOnTop(true);
                    dialog.setTitle("Open Dir");
                    dialog.setModal(true);
                    dialog.add(chooser);
                    dialog.pack();
                    dialog.setLocationRelativeTo(null);
                    // showOpenDialog blocks until the user closes the chooser and returns
                    // APPROVE_OPTION only when a directory was selected.
                    resultChoose = chooser.showOpenDialog(chooser);
                }
                catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            else {
                // The non-Mac path builds the same dialog but has no try, so an exception here
                // leaves handle before any response is written.
                JDialog dialog = new JDialog();
                dialog.setAlwaysOnTop(true);
                dialog.setTitle("Open Dir");
                dialog.setModal(true);
                dialog.add(chooser);
                dialog.pack();
                dialog.setLocationRelativeTo(null);
                resultChoose = chooser.showOpenDialog(chooser);
            }
            
            if (resultChoose == JFileChooser.APPROVE_OPTION) {
                dir = chooser.getSelectedFile();
                // The report uses "\n" between lines; replacing them with <BR> lets the caller
                // drop the message straight into HTML.
                json.put("message", checkDir(dir).replaceAll("\n", "<BR>"));
                json.put("status", "1");
            }
            else {
                // Cancelling is reported with status "1", the same status as a completed check.
                json.put("message", "使用者取消");
                json.put("status", "1");
            }
        }

        // Headers must be set before sendResponseHeaders, since the exchange sends them at that
        // call.
        try {
            Headers responseHeaders = t.getResponseHeaders();
            responseHeaders.set("Access-Control-Allow-Headers", "*");
            responseHeaders.set("Content-Type", "application/json");

            String returnStr = json.toJSONString();
            // The allowed origin comes from Util.docOrigin rather than a wildcard, so only that
            // page's origin can read the result.
            responseHeaders.set("Access-Control-Allow-Origin", Util.docOrigin());
            // The length is the UTF-8 byte count, not the character count: the Chinese messages
            // take three bytes per character, so a 10-character message is 30 bytes, and a char
            // count would cut the body short.
            t.sendResponseHeaders(200, returnStr.getBytes(Charset.forName("UTF-8")).length);
            OutputStream os = t.getResponseBody();
            os.write(returnStr.getBytes(Charset.forName("UTF-8")));
            os.close();
        }
        catch (Exception e) {
            // A failure while writing the response is only printed; the client gets no other
            // signal.
            e.printStackTrace();
        }
    }

    /**
     * Depth-first walk that concatenates one report per matching file, subdirectories inline where
     * they occur in listFiles order. src must be a readable directory: listFiles returns null
     * otherwise and reading .length throws. Files that are neither .SI nor .XML add nothing.
     */
    public String checkDir(File src) {
        StringBuilder sb = new StringBuilder();
        File[] filelist = src.listFiles();
        File[] files = filelist;
        int length = filelist.length;

        for (int i = 0; i < length; i++) {
            File file = files[i];
            // Directories recurse, so nested folders are checked to any depth; their output is
            // appended directly without its own header line.
            if (file.exists() && file.isDirectory()) {
                sb.append(checkDir(file));
            } else {
                try {
                    // The extension test upper-cases the name first, so "a.si", "A.Si" and "a.SI"
                    // all match.
                    if (file.getName().toUpperCase().endsWith(".SI")) {
                        sb.append(checkSi(file) + "\n");
                    } else if (file.getName().toUpperCase().endsWith(".XML")) {
                        sb.append(checkXml(file) + "\n");
                    }
                }
                catch (Exception e) {
                    sb.append(file.getName() + e.toString() + "\n");
                }
            }
        }

        return sb.toString();
    }

    /**
     * Parses the XML and chooses one check by structure: any 封裝檔電子簽章 nodes first, otherwise the
     * root name 移轉封裝檔, 媒體封裝檔 or 電子封裝檔. When nothing set hasError, the detailed lines are dropped
     * and only "path =>正確" is returned; a root matching none of these yields that same line
     * because no check runs.
     */
    public String checkXml(File src) throws FileNotFoundException {
        StringBuilder sb = new StringBuilder();
        InputStream in = new FileInputStream(src);
        XmlUtil xmlUtil = new XmlUtil(in);
        Element rootElement = xmlUtil.getDocument().getRootElement();
        sb.append(src.getAbsolutePath() + "\n");
        boolean hasError = false;

        Iterator refIterator;
        Element ref;
        // Each 封裝檔電子簽章 holds its own Signature, and each is checked on its own with its own
        // reference list and error flag.
        List<Element> checkSign = xmlUtil.findNodeListByExpression(rootElement, "封裝檔電子簽章");
        if (checkSign != null && checkSign.size() > 0) {
            for (Iterator signIterator = checkSign.iterator(); signIterator.hasNext(); ) {
                Element sign = (Element) signIterator.next();
                boolean refError = false;
                StringBuilder sbref = new StringBuilder();
                // Every Reference under this signature's SignedInfo is checked before the
                // signature itself, so the report shows each reference's digest result under the
                // signature line.
                List<Element> reference = xmlUtil.findNodeListByExpression(sign, "Signature/SignedInfo/Reference");
                refIterator = reference.iterator();

                while (refIterator.hasNext()) {
                    ref = (Element) refIterator.next();
                    String URI = ref.attributeValue("URI");
                    Element RefDigestValue = xmlUtil.findNodeByExpression(ref, "DigestValue");
                    // A "#" URI points into this same document. The element is found by its Id
                    // anywhere in the document, and the reference passes if the stored DigestValue
                    // matches the SHA-256 of either the whitespace-stripped or the unstripped
                    // canonical form.
                    if (URI.startsWith("#")) {
                        Element URIElement = xmlUtil.findNodeByExpression("//*[@Id='" + URI.replaceAll("#", "") + "']");
                        String URIXml = XmlUtil.xmlCanonicalizer(FixData(URIElement.asXML()));
                        String digestValue = XmlUtil.getDigestString(URIXml, "SHA-256");
                        String URIXml2 = XmlUtil.xmlCanonicalizer(URIElement.asXML());
                        String digestValue2 = XmlUtil.getDigestString(URIXml2, "SHA-256");
                        if (!RefDigestValue.getText().equals(digestValue) && !RefDigestValue.getText().equals(digestValue2)) {
                            sbref.append("\t" + ref.attributeValue("URI") + " 雜湊值不正確\n");
                            refError = true;
                        } else {
                            sbref.append("\t" + ref.attributeValue("URI") + " 雜湊值正確\n");
                        }
                    } else {
                        // Any other URI is taken as a file path relative to the XML file's own
                        // directory and hashed as a whole file.
                        File srcFile = new File(src.getParent() + File.separator + URI);
                        // The length test matters: an empty URI yields the parent directory plus a
                        // separator, which exists, so without it an empty URI would be hashed as
                        // that directory instead of reported missing.
                        if (srcFile.exists() && URI.length() > 0) {
                            String digestValue = XmlUtil.getDigestString(srcFile, "SHA-256");
                            if (RefDigestValue.getText().equals(digestValue)) {
                                sbref.append("\t" + ref.attributeValue("URI") + " 雜湊值正確\n");
                            } else {
                                sbref.append("\t" + ref.attributeValue("URI") + " 雜湊值不正確\n");
                                refError = true;
                            }
                        } else {
                            sbref.append("\t" + ref.attributeValue("URI") + " 檔案不存在\n");
                            refError = true;
                        }
                    }
                }

                X509Certificate certificate = null;
                Element signature = null;
                // The signer's certificate is read from the signature's own KeyInfo, so each
                // signature is verified against the key it carries.
                Element cert = xmlUtil.findNodeByExpression(sign, "Signature/KeyInfo/X509Data/X509Certificate");

                try {
                    CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                    // The certificate text is Base64 DER; parseBase64Binary decodes it and
                    // generateCertificate throws for bytes that are not a certificate, which leads
                    // to the catch below.
                    byte[] bencoded = DatatypeConverter.parseBase64Binary(cert.getStringValue());
                    InputStream inCert = new ByteArrayInputStream(bencoded);
                    certificate = (X509Certificate) certFactory.generateCertificate(inCert);
                    Element signatureInfoElement = xmlUtil.findNodeByExpression(sign, "Signature/SignedInfo");
                    // The signed bytes are the canonical SignedInfo after FixData removes
                    // whitespace between tags, encoded as UTF-8; the unstripped form is tried only
                    // if this one fails.
                    String signatureValue = XmlUtil.xmlCanonicalizer(FixData(signatureInfoElement.asXML()));
                    byte[] tbs = signatureValue.getBytes("UTF-8");
                    Element SignatureValue = xmlUtil.findNodeByExpression(sign, "Signature/SignatureValue");
                    // The parent of SignatureValue is the Signature element, whose Id labels the
                    // report lines; it stays null if an earlier step threw, and the catch then
                    // falls back to the Id of sign.
                    signature = SignatureValue.getParent();
                    if (Common.get(SignatureValue.getStringValue()).length() > 0) {
                        // Line breaks are removed before decoding because signature values are
                        // often wrapped over several lines.
                        byte[] sig = Base64.decode(SignatureValue.getStringValue().replaceAll("\n", ""));
                        boolean hashCheck = CryptoUtil.verify(certificate, tbs, sig, "SHA256withRSA");
                        // retry with the SignedInfo as written, without whitespace removal
                        if (!hashCheck) {
                            String signatureValueNoFix = XmlUtil.xmlCanonicalizer(signatureInfoElement.asXML());
                            tbs = signatureValueNoFix.getBytes("UTF-8");
                            hashCheck = CryptoUtil.verify(certificate, tbs, sig, "SHA256withRSA");
                        }
                        // Success needs all three conditions at once: the RSA signature verifies,
                        // no reference digest failed, and the certificate is trusted; failing any
                        // one gives the same failure line with the reference details.
                        if (hashCheck && !refError && CACard.isTrusted(certificate)) {
                            sb.append("Signature Id:" + signature.attributeValue("Id") + " 驗簽成功\n" + sbref.toString());
                        } else {
                            sb.append("Signature Id:" + signature.attributeValue("Id") + " 驗簽失敗\n" + sbref.toString());
                            hasError = true;
                        }
                        continue;
                    }

                    sb.append("Signature Id:" + signature.attributeValue("Id") + " 驗簽失敗：Base64字串中的無效字元。(演算法，金鑰長度：0)\n");
                    hasError = true;
                    continue;
                }
                catch (Exception e) {
                    if (signature != null) {
                        // The certificate text is compared with the literal "$X509Certificate" to
                        // choose the Base64-invalid message over the plain failure message.
                        if (Common.get(cert.getStringValue()).equals("$X509Certificate")) {
                            sb.append("Signature Id:" + signature.attributeValue("Id") + " 驗簽失敗：Base64字串中的無效字元。(演算法，金鑰長度：0)\n" + sbref.toString());
                        } else {
                            sb.append("Signature Id:" + signature.attributeValue("Id") + " 驗簽失敗\n" + sbref.toString());
                        }
                    } else if (Common.get(cert.getStringValue()).equals("$X509Certificate")) {
                        sb.append("Signature Id:" + sign.attributeValue("Id") + " 驗簽失敗：Base64字串中的無效字元。(演算法，金鑰長度：0)\n" + sbref.toString());
                    } else {
                        sb.append("Signature Id:" + sign.attributeValue("Id") + " 驗簽失敗\n" + sbref.toString());
                    }
                    hasError = true;
                }
            }

            // Once every signature is done, the nested 線上簽核 section is checked with isSiFile
            // false, which returns "" when clean. Its result does not touch hasError here, so it
            // shows up in the return value only when a signature above already failed.
            sb.append(checkSiValue(src, xmlUtil, xmlUtil.findNodeByExpression(rootElement, "封裝檔內容/電子檔案/線上簽核"), false));
        } else if ("移轉封裝檔".equals(rootElement.getName())) {
            boolean refError = false;
            StringBuilder sbref = new StringBuilder();
            List<Element> reference = xmlUtil.findNodeListByExpression(rootElement, "Signature/SignedInfo/Reference");
            refIterator = reference.iterator();

            while (refIterator.hasNext()) {
                ref = (Element) refIterator.next();
                String URI = ref.attributeValue("URI");
                Element RefDigestValue = xmlUtil.findNodeByExpression(ref, "DigestValue");
                if (URI.startsWith("#")) {
                    Element URIElement = xmlUtil.findNodeByExpression("//*[@Id='" + URI.replaceAll("#", "") + "']");
                    String URIXml = XmlUtil.xmlCanonicalizer(FixData(URIElement.asXML()));
                    String digestValue = XmlUtil.getDigestString(URIXml, "SHA-256");
                    String URIXml2 = XmlUtil.xmlCanonicalizer(URIElement.asXML());
                    String digestValue2 = XmlUtil.getDigestString(URIXml2, "SHA-256");
                    if (!RefDigestValue.getText().equals(digestValue) && !RefDigestValue.getText().equals(digestValue2)) {
                        sbref.append("\t" + ref.attributeValue("URI") + " 雜湊值不正確\n");
                        refError = true;
                    } else {
                        sbref.append("\t" + ref.attributeValue("URI") + " 雜湊值正確\n");
                    }
                } else {
                    File srcFile = new File(src.getParent() + File.separator + URI);
                    if (srcFile.exists() && URI.length() > 0) {
                        String digestValue = XmlUtil.getDigestString(srcFile, "SHA-256");
                        if (RefDigestValue.getText().equals(digestValue)) {
                            sbref.append("\t" + ref.attributeValue("URI") + " 雜湊值正確\n");
                        } else {
                            sbref.append("\t" + ref.attributeValue("URI") + " 雜湊值不正確\n");
                            refError = true;
                        }
                    } else {
                        sbref.append("\t" + ref.attributeValue("URI") + " 檔案不存在\n");
                        refError = true;
                    }
                }
            }

            X509Certificate certificate = null;
            Element signatureX = null;
            // The certificate, SignedInfo and SignatureValue are all looked up from the root,
            // matching the single Signature whose references were collected above.
            Element cert = xmlUtil.findNodeByExpression(rootElement, "Signature/KeyInfo/X509Data/X509Certificate");

            try {
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                byte[] bencoded = DatatypeConverter.parseBase64Binary(cert.getStringValue());
                InputStream inCert = new ByteArrayInputStream(bencoded);
                certificate = (X509Certificate) certFactory.generateCertificate(inCert);
                Element signatureInfoElement = xmlUtil.findNodeByExpression(rootElement, "Signature/SignedInfo");
                String signatureValue = XmlUtil.xmlCanonicalizer(FixData(signatureInfoElement.asXML()));
                byte[] tbs = signatureValue.getBytes("UTF-8");
                Element SignatureValue = xmlUtil.findNodeByExpression(rootElement, "Signature/SignatureValue");
                signatureX = SignatureValue.getParent();
                if (Common.get(SignatureValue.getStringValue()).length() > 0) {
                    byte[] sig = Base64.decode(SignatureValue.getStringValue().replaceAll("\n", ""));
                    boolean hashCheck = CryptoUtil.verify(certificate, tbs, sig, "SHA256withRSA");
                    // The same two-form retry as the first branch: verify over the stripped
                    // SignedInfo, then over the unstripped one.
                    if (!hashCheck) {
                        String signatureValueNoFix = XmlUtil.xmlCanonicalizer(signatureInfoElement.asXML());
                        tbs = signatureValueNoFix.getBytes("UTF-8");
                        hashCheck = CryptoUtil.verify(certificate, tbs, sig, "SHA256withRSA");
                    }

                    if (hashCheck && !refError && CACard.isTrusted(certificate)) {
                        sb.append("Signature Id:" + src.getName() + " 驗簽成功\n" + sbref.toString());
                    } else {
                        sb.append("Signature Id:" + src.getName() + " 驗簽失敗\n" + sbref.toString());
                        hasError = true;
                    }
                } else {
                    // Unlike the other lines of this branch, the empty-value message is labelled
                    // with the Signature's Id attribute.
                    sb.append("Signature Id:" + signatureX.attributeValue("Id") + " 驗簽失敗：Base64字串中的無效字元。(演算法，金鑰長度：0)\n");
                    hasError = true;
                }
            }
            catch (Exception e) {
                if (signatureX != null) {
                    if (Common.get(cert.getStringValue()).equals("$X509Certificate")) {
                        sb.append("Signature Id:" + src.getName() + " 驗簽失敗：Base64字串中的無效字元。(演算法，金鑰長度：0)\n" + sbref.toString());
                    } else {
                        sb.append("Signature Id:" + src.getName() + " 驗簽失敗\n" + sbref.toString());
                    }
                } else if (Common.get(cert.getStringValue()).equals("$X509Certificate")) {
                    sb.append("Signature Id:" + src.getName() + " 驗簽失敗：Base64字串中的無效字元。(演算法，金鑰長度：0)\n" + sbref.toString());
                } else {
                    sb.append("Signature Id:" + src.getName() + " 驗簽失敗\n" + sbref.toString());
                }
                hasError = true;
            }
        } else if ("媒體封裝檔".equals(rootElement.getName())) {
            boolean refError = false;
            StringBuilder sbref = new StringBuilder();
            List<Element> reference = xmlUtil.findNodeListByExpression(rootElement, "Signature/SignedInfo/Reference");
            refIterator = reference.iterator();

            while (refIterator.hasNext()) {
                ref = (Element) refIterator.next();
                String URI = ref.attributeValue("URI");
                Element RefDigestValue = xmlUtil.findNodeByExpression(ref, "DigestValue");
                if (URI.startsWith("#")) {
                    Element URIElement = xmlUtil.findNodeByExpression("//*[@Id='" + URI.replaceAll("#", "") + "']");
                    String URIXml = XmlUtil.xmlCanonicalizer(FixData(URIElement.asXML()));
                    String digestValue = XmlUtil.getDigestString(URIXml, "SHA-256");
                    String URIXml2 = XmlUtil.xmlCanonicalizer(URIElement.asXML());
                    String digestValue2 = XmlUtil.getDigestString(URIXml2, "SHA-256");
                    if (!RefDigestValue.getText().equals(digestValue) && !RefDigestValue.getText().equals(digestValue2)) {
                        sbref.append("\t" + ref.attributeValue("URI") + " 雜湊值不正確\n");
                        refError = true;
                    } else {
                        sbref.append("\t" + ref.attributeValue("URI") + " 雜湊值正確\n");
                    }
                } else {
                    File srcFile = new File(src.getParent() + File.separator + URI);
                    if (srcFile.exists() && URI.length() > 0) {
                        String digestValue = XmlUtil.getDigestString(srcFile, "SHA-256");
                        if (RefDigestValue.getText().equals(digestValue)) {
                            sbref.append("\t" + ref.attributeValue("URI") + " 雜湊值正確\n");
                        } else {
                            sbref.append("\t" + ref.attributeValue("URI") + " 雜湊值不正確\n");
                            refError = true;
                        }
                    } else {
                        sbref.append("\t" + ref.attributeValue("URI") + " 檔案不存在\n");
                        refError = true;
                    }
                }
            }

            X509Certificate certificate = null;
            Element signatureX = null;
            Element cert = xmlUtil.findNodeByExpression(rootElement, "Signature/KeyInfo/X509Data/X509Certificate");

            try {
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                byte[] bencoded = DatatypeConverter.parseBase64Binary(cert.getStringValue());
                InputStream inCert = new ByteArrayInputStream(bencoded);
                certificate = (X509Certificate) certFactory.generateCertificate(inCert);
                Element signatureInfoElement = xmlUtil.findNodeByExpression(rootElement, "Signature/SignedInfo");
                String signatureValue = XmlUtil.xmlCanonicalizer(FixData(signatureInfoElement.asXML()));
                byte[] tbs = signatureValue.getBytes("UTF-8");
                Element SignatureValue = xmlUtil.findNodeByExpression(rootElement, "Signature/SignatureValue");
                signatureX = SignatureValue.getParent();
                if (Common.get(SignatureValue.getStringValue()).length() > 0) {
                    byte[] sig = Base64.decode(SignatureValue.getStringValue().replaceAll("\n", ""));
                    boolean hashCheck = CryptoUtil.verify(certificate, tbs, sig, "SHA256withRSA");
                    if (!hashCheck) {
                        String signatureValueNoFix = XmlUtil.xmlCanonicalizer(signatureInfoElement.asXML());
                        tbs = signatureValueNoFix.getBytes("UTF-8");
                        hashCheck = CryptoUtil.verify(certificate, tbs, sig, "SHA256withRSA");
                    }

                    if (hashCheck && !refError && CACard.isTrusted(certificate)) {
                        sb.append("Signature Id:" + src.getName() + " 驗簽成功\n" + sbref.toString());
                    } else {
                        sb.append("Signature Id:" + src.getName() + " 驗簽失敗\n" + sbref.toString());
                        hasError = true;
                    }
                } else {
                    sb.append("Signature Id:" + signatureX.attributeValue("Id") + " 驗簽失敗：Base64字串中的無效字元。(演算法，金鑰長度：0)\n");
                    hasError = true;
                }
            }
            catch (Exception e) {
                if (signatureX != null) {
                    if (Common.get(cert.getStringValue()).equals("$X509Certificate")) {
                        sb.append("Signature Id:" + src.getName() + " 驗簽失敗：Base64字串中的無效字元。(演算法，金鑰長度：0)\n" + sbref.toString());
                    } else {
                        sb.append("Signature Id:" + src.getName() + " 驗簽失敗\n" + sbref.toString());
                    }
                } else if (Common.get(cert.getStringValue()).equals("$X509Certificate")) {
                    sb.append("Signature Id:" + src.getName() + " 驗簽失敗：Base64字串中的無效字元。(演算法，金鑰長度：0)\n" + sbref.toString());
                } else {
                    sb.append("Signature Id:" + src.getName() + " 驗簽失敗\n" + sbref.toString());
                }
                hasError = true;
            }
        } else if ("電子封裝檔".equals(rootElement.getName())) {
            boolean refError = false;
            StringBuilder sbref = new StringBuilder();
            // Because the path is absolute, references from every matching 檔案管理單位點收簽章 in the
            // document are collected into this one list and share a single refError.
            List<Element> reference = xmlUtil.findNodeListByExpression(rootElement, "//*/檔案管理單位點收簽章/Signature/SignedInfo/Reference");
            refIterator = reference.iterator();

            while (refIterator.hasNext()) {
                ref = (Element) refIterator.next();
                String URI = ref.attributeValue("URI");
                Element RefDigestValue = xmlUtil.findNodeByExpression(ref, "DigestValue");
                if (URI.startsWith("#")) {
                    Element URIElement = xmlUtil.findNodeByExpression("//*[@Id='" + URI.replaceAll("#", "") + "']");
                    String URIXml = XmlUtil.xmlCanonicalizer(FixData(URIElement.asXML()));
                    String URIXml2 = XmlUtil.xmlCanonicalizer(URIElement.asXML());
                    String digestValue = XmlUtil.getDigestString(URIXml, "SHA-256");
                    String digestValue2 = XmlUtil.getDigestString(URIXml2, "SHA-256");
                    if (!RefDigestValue.getText().equals(digestValue) && !RefDigestValue.getText().equals(digestValue2)) {
                        sbref.append("\t" + ref.attributeValue("URI") + " 雜湊值不正確\n");
                        refError = true;
                    } else {
                        sbref.append("\t" + ref.attributeValue("URI") + " 雜湊值正確\n");
                    }
                } else {
                    File srcFile = new File(src.getParent() + File.separator + URI);
                    if (srcFile.exists() && URI.length() > 0) {
                        String digestValue = XmlUtil.getDigestString(srcFile, "SHA-256");
                        if (RefDigestValue.getText().equals(digestValue)) {
                            sbref.append("\t" + ref.attributeValue("URI") + " 雜湊值正確\n");
                        } else {
                            sbref.append("\t" + ref.attributeValue("URI") + " 雜湊值不正確\n");
                            refError = true;
                        }
                    } else {
                        sbref.append("\t" + ref.attributeValue("URI") + " 檔案不存在\n");
                        refError = true;
                    }
                }
            }

            X509Certificate certificate = null;
            Element signatureX = null;
            // Certificate, SignedInfo and SignatureValue use the same absolute prefix, so they are
            // located the same way as the references above.
            Element cert = xmlUtil.findNodeByExpression(rootElement, "//*/檔案管理單位點收簽章/Signature/KeyInfo/X509Data/X509Certificate");

            try {
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                byte[] bencoded = DatatypeConverter.parseBase64Binary(cert.getStringValue());
                InputStream inCert = new ByteArrayInputStream(bencoded);
                certificate = (X509Certificate) certFactory.generateCertificate(inCert);
                Element signatureInfoElement = xmlUtil.findNodeByExpression(rootElement, "//*/檔案管理單位點收簽章/Signature/SignedInfo");
                String signatureValue = XmlUtil.xmlCanonicalizer(FixData(signatureInfoElement.asXML()));
                byte[] tbs = signatureValue.getBytes("UTF-8");
                Element SignatureValue = xmlUtil.findNodeByExpression(rootElement, "//*/檔案管理單位點收簽章/Signature/SignatureValue");
                signatureX = SignatureValue.getParent();
                if (Common.get(SignatureValue.getStringValue()).length() > 0) {
                    byte[] sig = Base64.decode(SignatureValue.getStringValue().replaceAll("\n", ""));
                    boolean hashCheck = CryptoUtil.verify(certificate, tbs, sig, "SHA256withRSA");
                    if (!hashCheck) {
                        String signatureValueNoFix = XmlUtil.xmlCanonicalizer(signatureInfoElement.asXML());
                        tbs = signatureValueNoFix.getBytes("UTF-8");
                        hashCheck = CryptoUtil.verify(certificate, tbs, sig, "SHA256withRSA");
                    }

                    if (hashCheck && !refError && CACard.isTrusted(certificate)) {
                        sb.append("Signature Id:" + src.getName() + " 驗簽成功\n" + sbref.toString());
                    } else {
                        sb.append("Signature Id:" + src.getName() + " 驗簽失敗\n" + sbref.toString());
                        hasError = true;
                    }
                } else {
                    sb.append("Signature Id:" + signatureX.attributeValue("Id") + " 驗簽失敗：Base64字串中的無效字元。(演算法，金鑰長度：0)\n");
                    hasError = true;
                }
            }
            catch (Exception e) {
                if (signatureX != null) {
                    if (Common.get(cert.getStringValue()).equals("$X509Certificate")) {
                        sb.append("Signature Id:" + src.getName() + " 驗簽失敗：Base64字串中的無效字元。(演算法，金鑰長度：0)\n" + sbref.toString());
                    } else {
                        sb.append("Signature Id:" + src.getName() + " 驗簽失敗\n" + sbref.toString());
                    }
                } else if (Common.get(cert.getStringValue()).equals("$X509Certificate")) {
                    sb.append("Signature Id:" + src.getName() + " 驗簽失敗：Base64字串中的無效字元。(演算法，金鑰長度：0)\n" + sbref.toString());
                } else {
                    sb.append("Signature Id:" + src.getName() + " 驗簽失敗\n" + sbref.toString());
                }
                hasError = true;
            }
        }

        // With no error the detailed report is discarded; a failing file returns its path line
        // followed by every signature and reference line gathered above.
        if (hasError) {
            return sb.toString();
        } else {
            return src.getAbsolutePath() + " =>正確\n";
        }
    }

    /**
     * The three-argument form is the .SI entry point and always asks for the .SI output format.
     */
    public String checkSiValue(File src, XmlUtil xmlUtil, Element rootElement) {
        return this.checkSiValue(src, xmlUtil, rootElement, true);
    }

    /**
     * Checks two groups in turn: each 簽核點定義 under 線上簽核資訊, then each 補簽人員 under 補簽追認, whose
     * signature sits one level deeper under 簽章資料. isSiFile sets the clean result: " =>正確\n" for an
     * .SI file (appended to the path by checkSi), or "" inside checkXml.
     */
    public String checkSiValue(File src, XmlUtil xmlUtil, Element rootElement, boolean isSiFile) {
        boolean hasError = false;
        StringBuilder sb = new StringBuilder();
        // The path is relative to rootElement, so checkXml can pass its 線上簽核 node and checkSi the
        // document root.
        List<Element> checkSign = xmlUtil.findNodeListByExpression(rootElement, "線上簽核資訊/簽核點定義");
        Iterator signIterator = checkSign.iterator();

        List<Element> reference;
        Iterator refIterator;
        Element ref;

        List<Element> checkReSign;
        while (signIterator.hasNext()) {
            Element sign = (Element) signIterator.next();
            boolean refError = false;
            StringBuilder sbref = new StringBuilder();
            reference = xmlUtil.findNodeListByExpression(sign, "Signature/SignedInfo/Reference");
            refIterator = reference.iterator();

            while (refIterator.hasNext()) {
                ref = (Element) refIterator.next();
                String URI = ref.attributeValue("URI");
                Element RefDigestValue = xmlUtil.findNodeByExpression(ref, "DigestValue");
                // "#" references are looked up by Id across the whole document and accepted if
                // either the stripped or the unstripped canonical digest matches.
                if (URI.startsWith("#")) {
                    Element URIElement = xmlUtil.findNodeByExpression("//*[@Id='" + URI.replaceAll("#", "") + "']");
                    String URIXml = XmlUtil.xmlCanonicalizer(FixData(URIElement.asXML()));
                    String URIXml2 = XmlUtil.xmlCanonicalizer(URIElement.asXML());
                    String digestValue = XmlUtil.getDigestString(URIXml, "SHA-256");
                    String digestValue2 = XmlUtil.getDigestString(URIXml2, "SHA-256");
                    if (!RefDigestValue.getText().equals(digestValue) && !RefDigestValue.getText().equals(digestValue2)) {
                        sbref.append("\t" + ref.attributeValue("URI") + " 雜湊值不正確\n");
                        refError = true;
                    } else {
                        sbref.append("\t" + ref.attributeValue("URI") + " 雜湊值正確\n");
                    }
                } else {
                    // Other URIs are resolved against the directory of the file being checked,
                    // with the same empty-URI guard as checkXml.
                    File srcFile = new File(src.getParent() + File.separator + URI);
                    if (srcFile.exists() && URI.length() > 0) {
                        String digestValue = XmlUtil.getDigestString(srcFile, "SHA-256");
                        if (RefDigestValue.getText().equals(digestValue)) {
                            sbref.append("\t" + ref.attributeValue("URI") + " 雜湊值正確\n");
                        } else {
                            sbref.append("\t" + ref.attributeValue("URI") + " 雜湊值不正確\n");
                            refError = true;
                        }
                    } else {
                        sbref.append("\t" + ref.attributeValue("URI") + " 檔案不存在\n");
                        refError = true;
                    }
                }
            }

            X509Certificate certificate = null;
            Element signature = null;
            Element cert = xmlUtil.findNodeByExpression(sign, "Signature/KeyInfo/X509Data/X509Certificate");

            try {
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                byte[] bencoded = DatatypeConverter.parseBase64Binary(cert.getStringValue());
                InputStream inCert = new ByteArrayInputStream(bencoded);
                certificate = (X509Certificate) certFactory.generateCertificate(inCert);
                Element signatureInfoElement = xmlUtil.findNodeByExpression(sign, "Signature/SignedInfo");
                String signatureValue = XmlUtil.xmlCanonicalizer(FixData(signatureInfoElement.asXML()));
                byte[] tbs = signatureValue.getBytes("UTF-8");
                Element SignatureValue = xmlUtil.findNodeByExpression(sign, "Signature/SignatureValue");
                signature = SignatureValue.getParent();
                // Unlike checkXml, this pass also treats a null certificate as the empty-value
                // case; continue then moves to the next 簽核點定義, skipping verification.
                if (certificate == null || Common.get(SignatureValue.getStringValue()).length() <= 0) {
                    sb.append("Signature Id:" + signature.attributeValue("Id") + " 驗簽失敗：Base64字串中的無效字元。(演算法，金鑰長度：0)\n");
                    hasError = true;
                    continue;
                }

                byte[] sig = Base64.decode(SignatureValue.getStringValue().replaceAll("\n", ""));
                boolean hashCheck = CryptoUtil.verify(certificate, tbs, sig, "SHA256withRSA");
                if (!hashCheck) {
                    String signatureValueNoFix = XmlUtil.xmlCanonicalizer(signatureInfoElement.asXML());
                    tbs = signatureValueNoFix.getBytes("UTF-8");
                    hashCheck = CryptoUtil.verify(certificate, tbs, sig, "SHA256withRSA");
                }

                // The same three-way success rule as checkXml: verified signature, all reference
                // digests matched, trusted certificate.
                if (hashCheck && !refError && CACard.isTrusted(certificate)) {
                    sb.append("Signature Id:" + signature.attributeValue("Id") + " 驗簽成功\n" + sbref.toString());
                } else {
                    sb.append("Signature Id:" + signature.attributeValue("Id") + " 驗簽失敗\n" + sbref.toString());
                    hasError = true;
                }
            }
            catch (Exception e) {
                if (signature != null) {
                    if (Common.get(cert.getStringValue()).equals("$X509Certificate")) {
                        sb.append("Signature Id:" + signature.attributeValue("Id") + " 驗簽失敗：Base64字串中的無效字元。(演算法，金鑰長度：0)\n" + sbref.toString());
                    } else {
                        sb.append("Signature Id:" + signature.attributeValue("Id") + " 驗簽失敗\n" + sbref.toString());
                    }
                } else if (Common.get(cert.getStringValue()).equals("$X509Certificate")) {
                    sb.append("Signature Id:" + sign.attributeValue("Id") + " 驗簽失敗：Base64字串中的無效字元。(演算法，金鑰長度：0)\n" + sbref.toString());
                } else {
                    sb.append("Signature Id:" + sign.attributeValue("Id") + " 驗簽失敗\n" + sbref.toString());
                }
                hasError = true;
            }
        }

        // The second pass runs after every 簽核點定義 has been checked, and its errors feed the same
        // hasError and report.
        checkReSign = xmlUtil.findNodeListByExpression(rootElement, "線上簽核資訊/補簽追認/補簽人員");
        signIterator = checkReSign.iterator();

        // The loop ends only through the returns at its top, once the 補簽人員 iterator is exhausted;
        // with no 補簽人員 nodes the result is decided here at once from the first pass.
        while (true) {
            if (!signIterator.hasNext()) {
                if (isSiFile) {
                    if (hasError) {
                        // For .SI files the report is framed by newlines so it starts on a new
                        // line after the path that checkSi writes first.
                        return "\n" + sb.toString() + "\n";
                    }

                    return " =>正確\n";
                }

                if (hasError) {
                    return sb.toString() + "\n";
                }

                return "";
            }

            Element sign = (Element) signIterator.next();
            boolean refError = false;
            StringBuilder sbref = new StringBuilder();
            // Each 補簽人員 wraps its signature in a 簽章資料 element, so every path in this pass carries
            // that extra step.
            reference = xmlUtil.findNodeListByExpression(sign, "簽章資料/Signature/SignedInfo/Reference");
            refIterator = reference.iterator();

            while (refIterator.hasNext()) {
                ref = (Element) refIterator.next();
                String URI = ref.attributeValue("URI");
                Element RefDigestValue = xmlUtil.findNodeByExpression(ref, "DigestValue");
                // The same dual-digest rule as the other reference checks: a match of either
                // canonical form passes.
                if (URI.startsWith("#")) {
                    Element URIElement = xmlUtil.findNodeByExpression("//*[@Id='" + URI.replaceAll("#", "") + "']");
                    String URIXmlNone = XmlUtil.xmlCanonicalizer(URIElement.asXML());
                    String URIXml = XmlUtil.xmlCanonicalizer(FixData(URIElement.asXML()));
                    String digestValue = XmlUtil.getDigestString(URIXml, "SHA-256");
                    String digestValueNone = XmlUtil.getDigestString(URIXmlNone, "SHA-256");
                    if (!RefDigestValue.getText().equals(digestValue) && !RefDigestValue.getText().equals(digestValueNone)) {
                        sbref.append("\t" + ref.attributeValue("URI") + " 雜湊值不正確\n");
                        refError = true;
                    } else {
                        sbref.append("\t" + ref.attributeValue("URI") + " 雜湊值正確\n");
                    }
                } else {
                    File srcFile = new File(src.getParent() + File.separator + URI);
                    if (srcFile.exists() && URI.length() > 0) {
                        String digestValue = XmlUtil.getDigestString(srcFile, "SHA-256");
                        if (RefDigestValue.getText().equals(digestValue)) {
                            sbref.append("\t" + ref.attributeValue("URI") + " 雜湊值正確\n");
                        } else {
                            sbref.append("\t" + ref.attributeValue("URI") + " 雜湊值不正確\n");
                            refError = true;
                        }
                    } else {
                        sbref.append("\t" + ref.attributeValue("URI") + " 檔案不存在\n");
                        refError = true;
                    }
                }
            }

            X509Certificate certificate = null;
            Element signature = null;
            Element cert = xmlUtil.findNodeByExpression(sign, "簽章資料/Signature/KeyInfo/X509Data/X509Certificate");

            try {
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                byte[] bencoded = DatatypeConverter.parseBase64Binary(cert.getStringValue());
                InputStream inCert = new ByteArrayInputStream(bencoded);
                certificate = (X509Certificate) certFactory.generateCertificate(inCert);
                Element signatureInfoElement = xmlUtil.findNodeByExpression(sign, "簽章資料/Signature/SignedInfo");
                String signatureValue = XmlUtil.xmlCanonicalizer(FixData(signatureInfoElement.asXML()));
                byte[] tbs = signatureValue.getBytes("UTF-8");
                Element SignatureValue = xmlUtil.findNodeByExpression(sign, "簽章資料/Signature/SignatureValue");
                signature = SignatureValue.getParent();
                if (Common.get(SignatureValue.getStringValue()).length() > 0) {
                    byte[] sig = Base64.decode(SignatureValue.getStringValue().replaceAll("\n", ""));
                    boolean hashCheck = CryptoUtil.verify(certificate, tbs, sig, "SHA256withRSA");
                    if (!hashCheck) {
                        String signatureValueNoFix = XmlUtil.xmlCanonicalizer(signatureInfoElement.asXML());
                        tbs = signatureValueNoFix.getBytes("UTF-8");
                        hashCheck = CryptoUtil.verify(certificate, tbs, sig, "SHA256withRSA");
                    }

                    if (hashCheck && !refError && CACard.isTrusted(certificate)) {
                        sb.append("Signature Id:" + signature.attributeValue("Id") + " 驗簽成功\n" + sbref.toString());
                    } else {
                        // Failure lines in this pass are labelled with the element name
                        // (sign.getName()) instead of an Id; only the success line and the catch
                        // use Id attributes.
                        sb.append("Signature Id:" + sign.getName() + " 驗簽失敗\n" + sbref.toString());
                        hasError = true;
                    }
                } else {
                    // Unlike the first pass, the empty-value message here also carries the
                    // reference lines.
                    sb.append("Signature Id:" + sign.getName() + " 驗簽失敗：Base64字串中的無效字元。(演算法，金鑰長度：0)\n" + sbref.toString());
                    hasError = true;
                }
            }
            catch (Exception e) {
                if (signature != null) {
                    if (Common.get(cert.getStringValue()).equals("$X509Certificate")) {
                        sb.append("Signature Id:" + signature.attributeValue("Id") + " 驗簽失敗：Base64字串中的無效字元。(演算法，金鑰長度：0)\n" + sbref.toString());
                    } else {
                        sb.append("Signature Id:" + signature.attributeValue("Id") + " 驗簽失敗\n" + sbref.toString());
                    }
                } else if (Common.get(cert.getStringValue()).equals("$X509Certificate")) {
                    sb.append("Signature Id:" + sign.attributeValue("Id") + " 驗簽失敗：Base64字串中的無效字元。(演算法，金鑰長度：0)\n" + sbref.toString());
                } else {
                    sb.append("Signature Id:" + sign.attributeValue("Id") + " 驗簽失敗\n" + sbref.toString());
                }
                hasError = true;
            }
        }
    }

    /**
     * The absolute path starts the report and checkSiValue's text follows on the same line, so a
     * clean file reads "path =>正確". The file stream is handed to XmlUtil for parsing.
     */
    public String checkSi(File src) throws FileNotFoundException {
        StringBuilder sb = new StringBuilder();
        sb.append(src.getAbsolutePath());
        InputStream in = new FileInputStream(src);
        XmlUtil xmlUtil = new XmlUtil(in);
        Element rootElement = xmlUtil.getDocument().getRootElement();
        sb.append(checkSiValue(src, xmlUtil, rootElement));
        return sb.toString();
    }

    // Removes whitespace between adjacent tags
    public static String FixData(String src) {
        // For each match of ">\s+<", every occurrence of that exact matched text is replaced with
        // "><". The pattern has no groups, so groupCount is 0 and the inner loop runs once, on the
        // whole match. Example: "<a>\n  <b> </b></a>" becomes "<a><b></b></a>". Space-only text
        // between a start and end tag is removed as well.
        String newValue = src;
        String patternStr = ">\\s+<";
        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(src);

        // The matcher runs over the original src while replacements build newValue, so match
        // positions stay valid as the string shrinks.
        for (boolean matchFound = matcher.find(); matchFound; matchFound = matcher.find()) {
            for (int i = 0; i <= matcher.groupCount(); ++i) {
                String groupStr = matcher.group(i);
                newValue = newValue.replace(groupStr, "><");
            }

            // Returns early once a match ends at or beyond the last character of src, where no
            // further match can start.
            if (matcher.end() + 1 > src.length()) {
                return newValue;
            }
        }

        return newValue;
    }

    /**
     * Runs checkDir on a fixed local directory with a null card and prints the text report,
     * without HTTP or a chooser.
     */
    public static void main(String[] arg) {
        DoCheckDC aa = new DoCheckDC(null);
        System.out.println(aa.checkDir(new File("F:\\R03-100-電子檔案清查初始資料-附錄5格式\\不正確")));
    }
}
