package com.talrorix.gpki.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.log4j.Logger;

/**
 * 大型附件 FTP 傳輸. A remote directory given to upload or downloadAsFile is joined with the file
 * name; an empty one means the current working directory.
 */
public class FtpRouter extends FTPClient {

	private static Logger logger = Logger.getLogger(FtpRouter.class);

	private final String host;
	private final int port;
	private final boolean activeMode;
	private final CACard cACard;

	public FtpRouter(String host, int port, boolean activeMode, CACard cACard) {
		this.host = host;
		this.port = port;
		this.activeMode = activeMode;
		this.cACard = cACard;
		setControlEncoding("UTF-8");
	}

	public void openSession(String user, String password) throws IOException {
		if (!isConnected()) {
			connect(host, port);
		}
		if (!login(user, password)) {
			disconnect();
			throw new IOException("FTP登入失敗:" + getReplyString());
		}
		if (!activeMode) {
			enterLocalPassiveMode();
		}
		setFileType(FTP.BINARY_FILE_TYPE);
	}

	private static String remotePath(String remoteDir, String fileName) {
		return remoteDir == null || remoteDir.length() == 0 ? fileName : remoteDir + "/" + fileName;
	}

	private void status(String text) {
		logger.info(text);
		if (cACard != null) {
			cACard.setNowStatus(text);
		}
	}

	public boolean upload(String remoteDir, String fileName, File file) throws IOException {
		status("上傳檔案:" + fileName);
		try (InputStream in = new FileInputStream(file)) {
			return storeFile(remotePath(remoteDir, fileName), in);
		}
	}

	/**
	 * @return the file saved in localDir, or null when the server has no such file
	 */
	public File downloadAsFile(String remoteDir, String fileName, File localDir) throws IOException {
		status("下載檔案:" + fileName);
		File file = new File(localDir, fileName);
		boolean done;
		try (OutputStream out = new FileOutputStream(file)) {
			done = retrieveFile(remotePath(remoteDir, fileName), out);
		}
		if (!done) {
			file.delete();
			return null;
		}
		return file;
	}

	/**
	 * @return the names in the current working directory, null on failure
	 */
	public String[] listFileNames() throws IOException {
		return listNames();
	}

	public String getCurrentRemoteWorkingDirectory() throws IOException {
		return printWorkingDirectory();
	}

	public void closeSession() throws IOException {
		logout();
	}
}
