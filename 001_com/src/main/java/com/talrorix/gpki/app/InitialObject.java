/*
 * Runs the client's settings dialog and its startup cleanup. initial() reads config.properties
 * under GetOS.baseDir() and fills a modal option pane with the port, the temporary-card source,
 * the draft folder, the attachment folder and the startup-clear choice. On OK it writes the edited
 * values back and creates the chosen folders; on Cancel it rewrites the values it loaded.
 * clearDownloadTempDirs() reads the CLEAR_DOWNLOAD_DIR_ON_STARTUP flag that initial() stores, and
 * clearLogs() prunes old files in the logs folder.
 */
package com.talrorix.gpki.app;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

public class InitialObject {

	private static Logger logger = Logger.getLogger(InitialObject.class);
	/**
	 * Result code of the most recent folder chooser, written by both folder buttons' listeners and
	 * read right after showOpenDialog returns; being static, it is shared by every dialog in the
	 * process.
	 */
	private static int resultChoose;

	/**
	 * Shows the pin code dialog.
	 *
	 * @return always false
	 */
	protected static boolean registerVA() {
		String okText = "確定";
		String cancelText = "取消";

		final JTextField pinField = new JTextField();
		final JFrame checkWindow = new JFrame();
		String pinLabel = "pinCode";
		Object[] array = {pinLabel, pinField};
		Object[] options = {okText, cancelText};
		// The pane's buttons carry the two label strings, so its raw value is a String until the
		// listener below maps it to an Integer option code.
		final JOptionPane optionPane = new JOptionPane(array,
				JOptionPane.PLAIN_MESSAGE, JOptionPane.YES_NO_OPTION, null,
				options, options[0]);
		final JDialog dialog = new JDialog(checkWindow, "憑證作業", true);
		dialog.setContentPane(optionPane);
		dialog.setSize(200, 100);
		dialog.setIconImage(Common.createImage("images/TAIPEI.gif", "App icon"));
		// Closing through the title bar only hides the dialog and leaves the pane without an
		// Integer value, so the result reads as Cancel.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				logger.info("Thwarted user attempt to close window.");
				dialog.setVisible(false);
			}
		});
		optionPane.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				String prop = e.getPropertyName();
				// The setValue call inside this handler fires a nested VALUE_PROPERTY event whose
				// Integer matches neither label; that nested call only hides the dialog, and the
				// Integer stays as the pane's value.
				if (dialog.isVisible() && (e.getSource() == optionPane)
						&& (prop.equals(JOptionPane.VALUE_PROPERTY))) {
					if (e.getNewValue().equals(okText)) {
						optionPane
								.setValue(JOptionPane.OK_OPTION);
					} else if (e.getNewValue().equals(cancelText)) {
						optionPane
								.setValue(JOptionPane.CANCEL_OPTION);
					}
					dialog.setVisible(false);
				}
			}
		});
		dialog.setLocationRelativeTo(null);
		dialog.setResizable(false);
		dialog.pack();
		// Blocks here because the dialog is modal; control returns once a listener hides it.
		dialog.setVisible(true);
		// A closed window leaves no Integer value; it counts as Cancel.
		int value = optionPane.getValue() instanceof Integer ? ((Integer) optionPane.getValue()).intValue() : JOptionPane.CANCEL_OPTION;

		if (value == JOptionPane.OK_OPTION) {
			return false;
		} else if (value == JOptionPane.CANCEL_OPTION) {
			return false;
		}
		return false;
	}

	/**
	 * Initial Action
	 * 
	 * @return
	 */
	protected static boolean initial() {
		String okText = "確定";
		String cancelText = "取消";

		final JTextField portField = new JTextField();
		final JTextField docUserIdField = new JTextField();
		final JPasswordField docUserTokenField = new JPasswordField();
		final JTextField docDirField = new JTextField();
		// Index 0 is saved as USE_TEMP_CARD_FROM "S" and index 1 as "C"; on load, any stored value
		// other than "S" selects index 1.
		final JComboBox tempCard = new JComboBox();

		tempCard.setEditable(false);
		tempCard.addItem("伺服器端");
		tempCard.addItem("本機端");

		final JTextField attDirField = new JTextField();
		final Properties prop = new Properties();
		InputStream input = null;
		OutputStream output = null;
		// These keep the values as loaded from disk, so the Cancel path can write them back
		// unchanged.
		String port = "";
		String doc_user_id = "";
		String doc_user_token = "";

		final String downloadDirLabel = "啟動時自動清除下載附件儲存目錄資料";
		// Index 0 stands for "false" and index 1 for "true" in CLEAR_DOWNLOAD_DIR_ON_STARTUP; on
		// load, any stored value other than exactly "false" selects index 1.
		JComboBox downloadTempDir = new JComboBox();
		downloadTempDir.setEditable(false);
		downloadTempDir.addItem("否");
		downloadTempDir.addItem("是");

		try {
			input = new FileInputStream(GetOS.baseDir() + "config.properties");
			prop.load(input);
			input.close();
			port = Common.get(prop.getProperty("port")).trim();
			// An empty or missing port falls back to 16888 before it is shown in the field.
			if("".equals(port)) {
				port = "16888";
				prop.setProperty("port", port);
			}
			portField.setText(prop.getProperty("port"));
			docUserIdField.setText(prop.getProperty("doc_user_id"));
			doc_user_id = prop.getProperty("doc_user_id");
			doc_user_token = prop.getProperty("doc_user_token"); // SHA-1
			if (Common.get(prop.getProperty("USE_TEMP_CARD_FROM")).equals("S")) {
				tempCard.setSelectedIndex(0);
			} else {
				tempCard.setSelectedIndex(1);
			}
			// An empty DOC_DIR is shown as baseDir + "DOC_DIR", while an empty ATT_DIR stays
			// empty.
			docDirField
					.setText(Common.get(prop.getProperty("DOC_DIR")).equals("") ? GetOS
							.baseDir() + "DOC_DIR"
							: prop.getProperty("DOC_DIR"));
			attDirField.setText(Common.get(prop.getProperty("ATT_DIR")).equals(
					"") ? ""
					: prop.getProperty("ATT_DIR"));

			if (Common
					.get(prop.getProperty("CLEAR_DOWNLOAD_DIR_ON_STARTUP"))
					.equals("false")) {
				downloadTempDir.setSelectedIndex(0);
			} else {
				downloadTempDir.setSelectedIndex(1);
			}

			input.close();
		} catch (FileNotFoundException e1) {
			try {
				output = new FileOutputStream(GetOS.baseDir()
						+ "config.properties");
			} catch (FileNotFoundException e2) {
				logger.error("無法產生config.properties");
			}
		} catch (IOException e1) {
			try {
				output = new FileOutputStream(GetOS.baseDir()
						+ "config.properties");
			} catch (FileNotFoundException e2) {
				logger.error("無法產生config.properties");
			}
		}

		final JFrame checkWindow = new JFrame();
		String portLabel = "LocalServer Port[Default:16888]";
		String tempCardLabel = "使用臨時憑證";
		String docDirLabel = "公文草稿儲存目錄";
		final String tempDirLabel = "目前儲存目錄";
		final String attDirLabel = "下載附件儲存目錄";
		final JButton attDirButton = new JButton("設定");

		JLabel tempCardLabelComp = new JLabel(tempCardLabel);
		tempCardLabelComp.setBorder(BorderFactory.createCompoundBorder(
				tempCardLabelComp.getBorder(),
				BorderFactory.createEmptyBorder(12, 0, 5, 0)));

		JLabel downloadDirLabelComp = new JLabel(downloadDirLabel);
		downloadDirLabelComp.setBorder(BorderFactory.createCompoundBorder(
				downloadDirLabelComp.getBorder(),
				BorderFactory.createEmptyBorder(12, 0, 5, 0)));

		final JButton docDirButton = new JButton("設定");
		JPanel docDirPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		docDirPanel.add(new JLabel(docDirLabel));
		docDirPanel.add(docDirButton);
		docDirPanel.setBorder(BorderFactory.createCompoundBorder(
				docDirPanel.getBorder(),
				BorderFactory.createEmptyBorder(8, 0, 0, 0)));

		JPanel attDirPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		attDirPanel.add(new JLabel(attDirLabel));
		attDirPanel.add(attDirButton);
		attDirPanel.setBorder(BorderFactory.createCompoundBorder(
				attDirPanel.getBorder(),
				BorderFactory.createEmptyBorder(8, 0, 0, 0)));

		// Opens a folder-only chooser at the current field text and, on approval, replaces the
		// field with the chosen folder's canonical path. If canonicalisation fails, the field
		// falls back to the stored DOC_DIR or to baseDir + "DOC_DIR".
		docDirButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				chooser.setCurrentDirectory(new File(Common.get(docDirField
						.getText())));
				chooser.setDialogTitle("開啟儲存目錄");
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				// disable the "All files" option.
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
						// showOpenDialog opens its own modal chooser window and blocks until the
						// user approves or cancels.
						resultChoose = chooser.showOpenDialog(chooser);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				} else {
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
					try {
						docDirField.setText(dir.getCanonicalPath());
					} catch (IOException e1) {
						docDirField
								.setText(Common.get(prop.getProperty("DOC_DIR"))
										.equals("") ? GetOS.baseDir()
										+ "DOC_DIR" : prop
										.getProperty("DOC_DIR"));
					}
				}
			}

		});

		// Same flow as the draft-folder button, but it fills the attachment field; its
		// canonical-path fallback takes the same DOC_DIR value as the draft button.
		attDirButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				chooser.setCurrentDirectory(new File(Common.get(attDirField
						.getText())));
				chooser.setDialogTitle("開啟附件儲存目錄");
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				// disable the "All files" option.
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
						resultChoose = chooser.showOpenDialog(chooser);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				} else {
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
					try {
						attDirField.setText(dir.getCanonicalPath());
					} catch (IOException e1) {
						attDirField
								.setText(Common.get(prop.getProperty("DOC_DIR"))
										.equals("") ? GetOS.baseDir()
										+ "DOC_DIR" : prop
										.getProperty("DOC_DIR"));
					}
				}
			}

		});

		// JOptionPane lays out each element of this array as one row in this order, showing
		// strings as labels and components as they are.
		Object[] array = {portLabel, portField, tempCardLabelComp, tempCard,
				docDirPanel, docDirField, attDirPanel, attDirField,
				downloadDirLabelComp, downloadTempDir};
		Object[] options = {okText, cancelText};
		final JOptionPane optionPane = new JOptionPane(array,
				JOptionPane.PLAIN_MESSAGE, JOptionPane.YES_NO_OPTION, null,
				options, options[0]);
		// Modal, so setVisible(true) below blocks until a listener hides it.
		final JDialog dialog = new JDialog(checkWindow, "初始化作業", true);
		dialog.setContentPane(optionPane);
		dialog.setSize(200, 100);
		dialog.setIconImage(Common.createImage("images/TAIPEI.gif", "App icon"));
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				logger.info("Thwarted user attempt to close window.");
				dialog.setVisible(false);
			}
		});
		optionPane.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				String prop = e.getPropertyName();
				if (dialog.isVisible() && (e.getSource() == optionPane)
						&& (prop.equals(JOptionPane.VALUE_PROPERTY))) {
					if (e.getNewValue().equals(okText)) {
						optionPane.setValue(JOptionPane.OK_OPTION);
					} else if (e.getNewValue().equals(cancelText)) {
						optionPane.setValue(JOptionPane.CANCEL_OPTION);
					}
					dialog.setVisible(false);
				}
			}
		});
		dialog.setLocationRelativeTo(null);
		dialog.setResizable(false);
		dialog.pack();
		dialog.setVisible(true);
		// The cast fails when the pane holds no Integer, for example after the close box leaves
		// the initial value in place; that case becomes Cancel.
		int value = JOptionPane.CANCEL_OPTION;
		try {
			value = ((Integer) optionPane.getValue()).intValue();
		} catch (Exception e) {
			value = JOptionPane.CANCEL_OPTION;
		}

		if (value == JOptionPane.OK_OPTION) {
			try {
				// Blank fields get defaults: an empty port is saved as 16888, and an empty draft
				// folder as baseDir + "DOC_DIR".
				prop.setProperty("port", portField.getText().equals("")?"16888":portField.getText());
				prop.setProperty("doc_user_id", docUserIdField.getText()
						.equals("") ? "" : docUserIdField.getText());
				// An empty password field keeps the previously stored token; otherwise the typed
				// text is stored as its SHA-1 digest string from Common.getDigestString, not as
				// typed.
				prop.setProperty("doc_user_token", new String(
						docUserTokenField.getPassword()).equals("") ? Common.get(prop
						.getProperty("doc_user_token")) : Common
						.getDigestString(
								new String(docUserTokenField.getPassword()),
								"SHA-1"));
				prop.setProperty("USE_TEMP_CARD_FROM",
						tempCard.getSelectedIndex() == 0 ? "S" : "C");
				prop.setProperty("CLEAR_DOWNLOAD_DIR_ON_STARTUP",
						downloadTempDir.getSelectedIndex() == 0 ? "false"
								: "true");
				prop.setProperty("DOC_DIR", docDirField.getText().equals("") ? GetOS
						.baseDir()
						+ "DOC_DIR"
						: docDirField.getText());
				prop.setProperty("ATT_DIR", attDirField.getText().equals("") ? ""
						: attDirField.getText());
				// The file is written before the folder checks below, so it holds the paths
				// exactly as entered.
				output = new FileOutputStream(GetOS.baseDir()
						+ "config.properties");
				prop.store(output, null);

				// A path that exists but is not a folder is reported in a dialog and in the log; a
				// missing path is created with mkdirs(), and a failure there is reported the same
				// way.
				File tempDir = new File(Common.get(prop.getProperty("DOC_DIR")));
				if (tempDir.exists()) {
					if (!tempDir.isDirectory()) {
						JOptionPane.showMessageDialog(null, "預設儲存目錄"
								+ Common.get(prop.getProperty("DOC_DIR"))
								+ "不是目錄", "預設儲存目錄"
								+ Common.get(prop.getProperty("DOC_DIR"))
								+ "不是目錄", JOptionPane.ERROR_MESSAGE);
						logger.error("預設儲存目錄"
								+ Common.get(prop.getProperty("DOC_DIR"))
								+ "不是目錄");
					} else {
						prop.setProperty("DOC_DIR", GetOS.baseDir()
								+ "DOC_DIR");
					}
				} else {
					if (tempDir.mkdirs()) {
						logger.info("預設儲存目錄"
								+ Common.get(prop.getProperty("DOC_DIR"))
								+ "建立成功");
					} else {
						JOptionPane.showMessageDialog(null, "預設儲存目錄"
								+ Common.get(prop.getProperty("DOC_DIR"))
								+ "建立失敗", "預設儲存目錄"
								+ Common.get(prop.getProperty("DOC_DIR"))
								+ "建立失敗", JOptionPane.ERROR_MESSAGE);
						logger.error("預設儲存目錄"
								+ Common.get(prop.getProperty("DOC_DIR"))
								+ "建立失敗");
						prop.setProperty("DOC_DIR", GetOS.baseDir()
								+ "DOC_DIR");
					}
				}

				// The attachment folder gets the same check, but an empty ATT_DIR gives a
				// zero-length path and is neither created nor reported.
				File tempAttDir = new File(Common.get(prop.getProperty("ATT_DIR")));
				if (tempAttDir.exists()) {
					if (!tempAttDir.isDirectory()) {
						JOptionPane.showMessageDialog(null, "預設附件儲存目錄"
								+ Common.get(prop.getProperty("ATT_DIR"))
								+ "不是目錄", "預設件儲儲存目錄"
								+ Common.get(prop.getProperty("ATT_DIR"))
								+ "不是目錄", JOptionPane.ERROR_MESSAGE);
						logger.error("預設件儲儲存目錄"
								+ Common.get(prop.getProperty("ATT_DIR"))
								+ "不是目錄");
					} else {
						prop.setProperty("ATT_DIR", "");
					}
				} else if (tempAttDir.getPath().length() > 0) {
					if (tempAttDir.mkdirs()) {
						logger.info("預設件儲儲存目錄"
								+ Common.get(prop.getProperty("ATT_DIR"))
								+ "建立成功");
					} else {
						JOptionPane.showMessageDialog(null, "預設件儲儲存目錄"
								+ Common.get(prop.getProperty("ATT_DIR"))
								+ "建立失敗", "預設件儲儲存目錄"
								+ Common.get(prop.getProperty("ATT_DIR"))
								+ "建立失敗", JOptionPane.ERROR_MESSAGE);
						logger.error("預設件儲儲存目錄"
								+ Common.get(prop.getProperty("ATT_DIR"))
								+ "建立失敗");
						prop.setProperty("DOC_DIR", GetOS.baseDir()
								+ "DOC_DIR");
					}
				}

				// Only a successful save after OK yields true; an IOException while writing
				// returns false after an error dialog.
				return true;
			} catch (IOException e1) {
				JOptionPane.showMessageDialog(null, "無法儲存config.properties",
						"無法儲存config.properties", JOptionPane.ERROR_MESSAGE);
				logger.error("無法儲存config.properties");
				return false;
			}
		}
		// Cancel or a closed dialog writes back the loaded values instead of the field contents,
		// so edits are dropped. ATT_DIR and CLEAR_DOWNLOAD_DIR_ON_STARTUP keep whatever prop
		// already held, and a blank DOC_DIR is filled with baseDir + "DOC_DIR".
		prop.setProperty("port", Common.get(port));
		prop.setProperty("doc_user_id", Common.get(doc_user_id));
		prop.setProperty("doc_user_token", Common.get(doc_user_token));
		prop.setProperty("USE_TEMP_CARD_FROM",
				Common.get(prop.getProperty("USE_TEMP_CARD_FROM")));
		prop.setProperty("DOC_DIR", Common.get(prop.getProperty("DOC_DIR")).equals("") ? GetOS
				.baseDir()
				+ "DOC_DIR"
				: prop.getProperty("DOC_DIR"));
		try {
			output = new FileOutputStream(GetOS.baseDir()
					+ "config.properties");
			prop.store(output, null);
		} catch (IOException e1) {
			// A failed write here is only printed, and the method still returns false.
			e1.printStackTrace();
		}
		return false;
	}


	/**
	 * Delete log files not modified in the last 15 days.
	 *
	 */
	public static void clearLogs() {
		File dir = new File(GetOS.baseDir() + "logs");
		dir.listFiles();
		Calendar time = Calendar.getInstance();
		// The cutoff is now minus 15 days: run at noon on the 20th, it deletes a file last
		// modified at noon on the 4th and keeps one from the 6th.
		time.add(Calendar.DAY_OF_YEAR, -15);
		// If the logs folder is missing, listFiles() returns null and this loop throws
		// NullPointerException; File.delete() leaves non-empty subfolders in place.
		for (File file : dir.listFiles()) {
			Date lastModified = new Date(file.lastModified());
			if (lastModified.before(time.getTime())) {
				file.delete();
			}
		}
	}

	/**
	 * Clear Download Temp Directory.
	 * 
	 * @throws Exception
	 */
	public static void clearDownloadTempDirs() throws Exception {
		File dir = new File(new StringBuilder(String.valueOf(System.getProperty("user.home")))
				.append(File.separator).append("DocTemp").toString());
		final Properties prop = new Properties();
		InputStream input = null;
		dir.listFiles();
		// A missing config.properties throws FileNotFoundException to the caller before anything
		// is deleted.
		input = new FileInputStream(new StringBuilder(String.valueOf(GetOS.baseDir())).append(
				"config.properties").toString());
		prop.load(input);

		// Only the exact string "true", as initial() writes it, triggers deletion; only direct
		// entries of DocTemp are removed, and non-empty subfolders survive File.delete().
		if (Common.get(prop.getProperty("CLEAR_DOWNLOAD_DIR_ON_STARTUP"))
				.equals("true")) {
			// If DocTemp does not exist, listFiles() returns null and this loop throws
			// NullPointerException.
			for (File file : dir.listFiles()) {
				file.delete();
			}
		}
	}
}
