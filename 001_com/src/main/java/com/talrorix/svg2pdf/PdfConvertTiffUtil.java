/*
 * Converts one PNG file to an LZW-compressed TIFF. It creates the PNG reader and TIFF writer from
 * their service providers directly, instead of looking them up by format name. It returns true
 * once the write completes and false on any exception. Either way, the finally block disposes the
 * reader and writer and closes the streams.
 */
package com.talrorix.svg2pdf;

import com.sun.imageio.plugins.png.PNGImageReaderSpi;
import com.sun.media.imageioimpl.plugins.tiff.TIFFImageWriterSpi;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

public class PdfConvertTiffUtil {
	/**
	 * 將png的文件的画面，转为 tiff档案
	 */
	public static boolean png2tiff(String filePaht, String outPutPath) {
		InputStream fis = null;
		ImageInputStream iis = null;
		ImageOutputStream ios = null;
		ImageReader reader = null;
		ImageWriter writer = null;
		try {
			// Refreshes ImageIO's plugin registry from the classpath before any conversion work.
			ImageIO.scanForPlugins();
			
			File fInputFile = new File(filePaht);
			fis = new BufferedInputStream(new FileInputStream(fInputFile));
			PNGImageReaderSpi spi = new PNGImageReaderSpi();
			reader = spi.createReaderInstance();
			iis = ImageIO.createImageInputStream(fis);
			// Seeking forward only is enough, since just image index 0, the first image, is read.
			reader.setInput(iis, true);
			BufferedImage bi = reader.read(0);
			
			TIFFImageWriterSpi tiffspi = new TIFFImageWriterSpi();
            writer = tiffspi.createWriterInstance();
            ImageWriteParam param = writer.getDefaultWriteParam();
            // setCompressionType throws IllegalStateException unless the mode is explicit, so this
            // call must come first.
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionType("LZW");
            // 1F asks for the highest quality setting the LZW compressor offers.
            param.setCompressionQuality(1F);
			File fOutputFile = new File(outPutPath);
			ios = ImageIO.createImageOutputStream(fOutputFile);
			writer.setOutput(ios);
			// No stream metadata, thumbnails or image metadata are written, only the pixels of bi.
			writer.write(null, new javax.imageio.IIOImage(bi, null, null), param);
			return true;
		} catch (Exception e) {
			// Missing files, unreadable PNGs and write errors all collapse into false, with no
			// message.
			return false;
		} finally {
			// 成功或失敗都關閉檔案並釋放 reader 與 writer
			try {
				if (reader != null) reader.dispose();
				if (writer != null) writer.dispose();
				if (iis != null) iis.close();
				if (fis != null) fis.close();
				if (ios != null) ios.close();
			} catch (java.io.IOException e) {
			}
		}
	}
}
