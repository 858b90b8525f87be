/*
 * Holds static helpers shared across the app: Swing dialogs that collect the PIN and push
 * settings, plain HTTP POST and reachability checks, file download and writing, and cleanup of
 * text for XML. inputApnLife reads config.properties and writes it back with the new period,
 * keeping the other keys it loaded.
 */
package com.talrorix.gpki.app;

import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HexFormat;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.xerces.util.XMLChar;

/**
 * 共用工具
 */
public class Common {

	private static Logger logger = Logger.getLogger(Common.class);

	/**
	 * null 回傳空字串, 其他為字串值
	 */
	public static String get(Object o) {
		return o == null ? "" : String.valueOf(o);
	}

	public static String getCurrentDate(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/**
	 * 讀取本套件下的圖檔
	 */
	public static Image createImage(String path, String description) {
		return new ImageIcon(Common.class.getResource(path), description).getImage();
	}

	/**
	 * 輸入Pin碼
	 * @return [Pin碼(取消時為空字串), 記住Pin碼時為"Y"]
	 */
	public static String[] inputPinCode() {
		JPasswordField pinField = new JPasswordField(12);
		JCheckBox remember = new JCheckBox("記住Pin碼(當日有效)");
		int option = JOptionPane.showConfirmDialog(null, new Object[] { "請輸入卡片Pin碼：", pinField, remember },
				"Pin碼驗證", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		// Closing the dialog counts as cancel too and yields an empty PIN with "N", so callers
		// test for the empty string rather than null.
		if (option != JOptionPane.OK_OPTION) {
			return new String[] { "", "N" };
		}
		return new String[] { new String(pinField.getPassword()), remember.isSelected() ? "Y" : "N" };
	}

	/**
	 * 推播設定
	 * @return [帳號, 臨時金鑰], 取消時為 null
	 */
	public static String[] inputApnCode() {
		JTextField userField = new JTextField(12);
		JPasswordField keyField = new JPasswordField(12);
		int option = JOptionPane.showConfirmDialog(null, new Object[] { "公文系統帳號：", userField, "臨時金鑰：", keyField },
				"推播設定", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (option != JOptionPane.OK_OPTION) {
			return null;
		}
		return new String[] { userField.getText().trim(), new String(keyField.getPassword()) };
	}

	/**
	 * 推播週期(分鐘), 存入 config.properties 的 apn_life_mins, 0 為停止推播
	 * @return [分鐘數], 取消時為 null
	 */
	public static String[] inputApnLife() throws IOException {
		Properties prop = new Properties();
		File config = new File(GetOS.baseDir() + GetOS.FILE_CONFIG);
		// Without a config file the prompt starts empty, and the file is created when the value is
		// stored.
		if (config.exists()) {
			try (InputStream in = new FileInputStream(config)) {
				prop.load(in);
			}
		}
		String mins = JOptionPane.showInputDialog(null, "推播週期(分鐘, 0為停止推播)：", get(prop.getProperty("apn_life_mins")));
		if (mins == null) {
			return null;
		}
		// parseInt normalizes the entry, so " 05 " is stored as "5"; non-numeric input throws
		// NumberFormatException before anything is written.
		mins = String.valueOf(Integer.parseInt(mins.trim()));
		prop.setProperty("apn_life_mins", mins);
		try (OutputStream out = new FileOutputStream(config)) {
			prop.store(out, null);
		}
		return new String[] { mins };
	}

	public static String sendPOST(String url, String body) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		// The content type is chosen by the first character: a body starting with "{" is sent as
		// JSON, anything else as form data.
		con.setRequestProperty("Content-Type",
				body.startsWith("{") ? "application/json; charset=UTF-8" : "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream out = con.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		// For an error status, getInputStream throws an IOException, so the caller never sees the
		// error body.
		try (InputStream in = con.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * 第一張有實體位址的網路卡 MAC
	 */
	public static String getMacAddress() throws SocketException {
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			byte[] mac = ni.getHardwareAddress();
			// Interfaces with no hardware address and loopback ones are skipped; the bytes 0x0A
			// and 0xFF would format as "0A-FF".
			if (mac != null && mac.length > 0 && !ni.isLoopback()) {
				return HexFormat.ofDelimiter("-").withUpperCase().formatHex(mac);
			}
		}
		// No suitable interface gives the empty string, not null.
		return "";
	}

	/**
	 * 連線測試, 回應 200 為正常
	 */
	public static boolean checkWebServiceSoap(boolean useSSL, String url) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(useSSL ? url.replaceFirst("^http:", "https:") : url).openConnection();
			con.setConnectTimeout(3000);
			con.setReadTimeout(5000);
			return con.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			logger.error("連線失敗:" + url + " " + e);
			return false;
		}
	}

	/**
	 * 下載檔案至目錄, 檔名為網址最後一段
	 */
	public static void downloadFile(String url, String destDir) throws IOException {
		// The file name is the text after the last slash, so ".../a/b.zip" is saved as "b.zip" in
		// destDir.
		String name = url.substring(url.lastIndexOf('/') + 1);
		FileUtils.copyURLToFile(new URL(url), new File(destDir, name));
	}

	public static void alertMessage(String title, String message) {
		JOptionPane.showMessageDialog(null, message, title, JOptionPane.INFORMATION_MESSAGE);
	}

	public static String getDigestString(String text, String algorithm) {
		return XmlUtil.getDigestString(text, algorithm);
	}

	public static String getVMID() {
		return new java.rmi.dgc.VMID().toString().replaceAll(":", "_");
	}

	/**
	 * 移除 XML 不允許的字元
	 */
	public static String fixXmlString(String text) {
		StringBuilder sb = new StringBuilder();
		// Null input gives an empty string; each char is kept only when XMLChar accepts it.
		for (char c : get(text).toCharArray()) {
			if (XMLChar.isValid(c)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static void writeStringToFile(String content, File file, String charset) throws IOException {
		FileUtils.writeStringToFile(file, content, charset);
	}
}
