/*
 * Lets the user pick a temporary certificate file through blocking Swing dialogs. selectTempCa
 * lists every entry of the Certificate folder under GetOS.baseDir(), after a leading import entry,
 * and returns "import", the chosen file's full path, or an empty string on cancel.
 * importCaFromDisk fills that same folder: it copies a user-chosen file there and returns the
 * copy's absolute path, or an empty string.
 */
package com.talrorix.gpki.app;

import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * 暫時憑證的選擇與匯入
 *
 */
public class TempCaList {

	private static Logger logger = Logger.getLogger(TempCaList.class);
	// 檔案選擇視窗的結果
	private static int resultChoose;

	/**
	 * 開啟視窗，選擇暫時憑證來源
	 * 
	 * @return 回傳的字串代表憑證的來源(匯入/位置路徑)
	 */
	public String selectTempCa() {
		String btnString1 = "確定";
		String btnString2 = "取消";
		File tempCertDir = new File(GetOS.baseDir() + "Certificate");
		// 列出已存在的憑證檔，第一項為匯入
		JComboBox files = new JComboBox();
		files.setEditable(false);
		// Index 0 is always this import entry, which is why a selected index of 0 later maps to
		// "import" rather than to a file path.
		files.addItem("憑證匯入");
		// Every entry in the Certificate directory is listed, with no filtering by extension;
		// none while the directory does not exist yet.
		File[] certFiles = tempCertDir.listFiles();
		for (File file : certFiles == null ? new File[0] : certFiles) {
			files.addItem(file.getName());
		}
		// Invisible always-on-top frame that only serves as the modal dialog's owner; it is
		// disposed as soon as the dialog returns.
		JFrame tempWindow = new JFrame();
		tempWindow.setAlwaysOnTop(true);
		// 欲顯示的內容，可以使用Component、_或是Object[]。
		Object[] messageContent = { "請選擇臨憑?", files };
		// 設定選項的內容，可以使用Component、_或是Object[]。
		Object[] options = { btnString1, btnString2 };
		// 建立JOptionPane物件
		final JOptionPane optionPane = new JOptionPane(messageContent, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null, options, options[0]);
		// 建立放置JOptionPane的對話框
		final JDialog dialog = new JDialog(tempWindow, "臨時憑證作業", true);
		dialog.setAlwaysOnTop(true);
		dialog.setContentPane(optionPane);
		dialog.setSize(200, 100);
		dialog.setIconImage(Common.createImage("images/TAIPEI.gif", "KD icon"));
		// Closing the window does nothing, and the listener below shows the dialog again, so only
		// the two buttons end it.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent we) {
				dialog.setVisible(true);
			}
		});
		optionPane.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent e) {
				String prop = e.getPropertyName();
				// A button press sets the pane's value to its label; this branch swaps the label
				// for YES_OPTION or NO_OPTION and hides the dialog. The nested change fired by
				// setValue carries an Integer, matches neither label and just hides the dialog
				// again.
				if (dialog.isVisible() && e.getSource() == optionPane && prop.equals(JOptionPane.VALUE_PROPERTY)) {
					if (e.getNewValue().equals(btnString1)) {
						optionPane.setValue(JOptionPane.YES_OPTION);
					} else if (e.getNewValue().equals(btnString2)) {
						optionPane.setValue(JOptionPane.NO_OPTION);
					}
					dialog.setVisible(false);
				}
			}
		});
		dialog.setLocationRelativeTo(null);
		dialog.setResizable(false);
		// 顯示pane
		dialog.pack();
		// The dialog is modal, so this call blocks until the listener hides it.
		dialog.setVisible(true);
		tempWindow.dispose();
		// The cast holds because the listener has already replaced the button label with an
		// Integer.
		int value = ((Integer) optionPane.getValue()).intValue();
		if (value == JOptionPane.YES_OPTION) {
			if (files.getSelectedIndex() == 0) {
				return "import";
			} else {
				// Example: choosing "a.pfx" returns the base directory, then Certificate, the
				// separator and a.pfx.
				return GetOS.baseDir() + "Certificate" + File.separator + files.getSelectedItem().toString();
			}
		} else {
			return "";
		}
	}

	/**
	 * 用來從本機匯入暫時的憑證，並將該憑證存成檔案，回傳路徑
	 * 
	 * @return 暫時憑證的儲存位置
	 */
	public String importCaFromDisk() {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle("匯入憑證");
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY); // 設定選擇模式為：僅檔案
		chooser.setAcceptAllFileFilterUsed(true); // 選擇所有類型檔案
		chooser.setMultiSelectionEnabled(false); // 禁止多選
		// Only .pfx files are shown by default, but the accept-all filter enabled above stays
		// selectable, so any file can be chosen.
		FileNameExtensionFilter filter = new FileNameExtensionFilter("軟體憑證", "pfx", "pfx");
		chooser.setFileFilter(filter);
		// 依作業系統類型決定是否在事件派送執行緒上開啟檔案選擇視窗
		if (GetOS.getType() == GetOS.OPERATING_SYSTEM_MAC) {
			try {
				EventQueue.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						// resultChoose is static because the anonymous Runnable cannot assign a
						// local variable; invokeAndWait returns only after the dialog has closed.
						resultChoose = chooser.showOpenDialog(null);
					}
				});
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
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
			try {
				File file = chooser.getSelectedFile();
				// The copy keeps the source file name, so importing a name that already exists in
				// the Certificate folder replaces that file; the copy then shows up in
				// selectTempCa's list.
				File destFile = new File(GetOS.baseDir() + "Certificate" + File.separator + file.getName());
				FileUtils.copyFile(file, destFile);
				return destFile.getAbsolutePath();
			} catch (IOException e) {
				// A copy failure is logged and reported as an empty string, the same value a
				// cancelled choice gives.
				logger.error("匯入失敗：" + e.toString());
				return "";
			}
		} else {
			return "";
		}
	}
}
