/*
 * Packs every file gathered by generateFileList into a zip archive written beside the folder,
 * named with the folder's path plus ".zip", then removes the source files and the folder. Callers
 * build the object with the folder, call generateFileList (normally on that same folder) to fill
 * the shared fileList with canonical paths, and then call zipIt. zipIt reads only that list, so
 * skipping the first step gives an archive with no entries.
 */
package com.talrorix.util;

import com.talrorix.gpki.app.GetOS;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

/**
 * 壓縮工具，用來壓縮指定資料夾
 */
public class ZipUtils {
	private static Logger logger = Logger.getLogger(ZipUtils.class);
	private List<String> fileList;
	private File dir;

	/**
	 * 建構子
	 * 
	 * @param dir : 儲存資料夾的File物件
	 */
	public ZipUtils(File dir) {
		this.dir = dir;
		fileList = new ArrayList<String>();
	}

	/**
	 * 開始壓縮動作
	 * 
	 * @throws IOException 壓縮失敗時
	 */
	public void zipIt() throws IOException {

		byte[] buffer = new byte[1024];

		FileOutputStream fos = null;
		ZipOutputStream zos = null;

		try {

			fos = new FileOutputStream(dir.getCanonicalPath() + ".zip");

			// 依作業系統決定Zip內檔名的編碼
			if (GetOS.getType() == GetOS.OPERATING_SYSTEM_WIN)
				zos = new ZipOutputStream(fos, Charset.forName("MS950"));
			else
				zos = new ZipOutputStream(fos);

			logger.info("Output to Zip : " + dir.getCanonicalPath() + ".zip");

			FileInputStream in = null;

			for (String file : this.fileList) {
				logger.info("File Added : " + file.replace(dir.getCanonicalPath(), "").substring(1));

				// The entry name is the path relative to the folder. With dir /data/out and file
				// /data/out/a/b.txt, removing the prefix leaves /a/b.txt, and substring(1) drops
				// the leading separator to give a/b.txt.
				ZipEntry ze = new ZipEntry(file.replace(dir.getCanonicalPath(), "").substring(1));
				zos.putNextEntry(ze);
				try {
					in = new FileInputStream(file);
					int len;
					while ((len = in.read(buffer)) > 0) {
						zos.write(buffer, 0, len);
					}
					// Each source file is deleted only once it is copied into the archive.
					new File(file).delete();
				} finally {
					if (in != null)
						in.close();
				}
			}

			// putNextEntry closes the previous entry itself, so only the last entry still needs
			// closing here.
			zos.closeEntry();
			
			// This runs only after every file has been written. An IOException skips it and leaves
			// the folder in place.
			rmdir(dir);
			logger.info("Folder successfully compressed");
		} catch (IOException ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			try {
				if (zos != null)
					zos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 遞迴取得所有要放至Zip的檔案
	 * 
	 * @param node
	 * @throws IOException
	 */
	public void generateFileList(File node) throws IOException {
		if (node.isFile()) {
			fileList.add(node.getCanonicalPath());
		}

		if (node.isDirectory()) {
			String[] subNote = node.list();
			for (String filename : subNote) {
				generateFileList(new File(node, filename));
			}
		}
	}

	/**
	 * 遞迴刪除欲壓縮資料夾以及其中檔案
	 * 
	 * @param folder
	 */
	public static void rmdir(File folder) {
		// Children are removed depth-first because File.delete cannot remove a non-empty
		// directory. Only a failure on the folder itself is logged, and a non-directory argument
		// is left alone.
		if (folder.isDirectory()) {
			File[] list = folder.listFiles();
			if (list != null) {
				for (int i = 0; i < list.length; i++) {
					File tmpF = list[i];
					if (tmpF.isDirectory()) {
						rmdir(tmpF);
					}
					tmpF.delete();
				}
			}

			if (!folder.delete()) {
				logger.error("can't delete folder : " + folder);
			}
		}
	}
}
