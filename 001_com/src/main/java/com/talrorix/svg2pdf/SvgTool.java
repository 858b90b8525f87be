/*
 * Converts SVG markup into PDF or raster image files, and cuts a tall TIFF in the scratch
 * directory into fixed-height slices. Before converting, toPdf and fileTo parse the SVG with
 * Batik. They wrap the leading non-CJK run of each text-only text or tspan element in an <a>
 * marker, turn the escaped markers back into tags, and raise opacity 0.6 to 1. If the markup holds
 * any UTF-16 surrogate char, the SVG is posted Base64-encoded to a remote converter and written
 * from its JSON reply. Otherwise Batik renders temp.svg locally and getDivide2A4Pdf lays the
 * result out on A4 pages. defaultPath is the scratch directory and finishPath the output
 * directory, so both must be set before any conversion.
 */
package com.talrorix.svg2pdf;

import com.talrorix.gpki.app.Common;
import com.talrorix.gpki.app.GetOS;
import com.talrorix.gpki.app.Window;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSmartCopy;
import com.lowagie.text.pdf.PdfWriter;
import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.TIFFEncodeParam;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.image.renderable.ParameterBlock;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Paths;

import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.apps.rasterizer.DestinationType;
import org.apache.batik.apps.rasterizer.SVGConverter;
import org.apache.batik.transcoder.Transcoder;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.util.XMLResourceDescriptor;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.fop.svg.PDFTranscoder;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.svg.SVGDocument;
import org.xml.sax.SAXException;

public class SvgTool {

	/**
	 * Scratch directory holding temp.svg, temp.pdf, temp.tiff and the TIFF slices; toPdf and
	 * fileTo iterate its file listing directly, so it must name an existing directory.
	 */
	private String defaultPath = "";
	/**
	 * Output directory used by getDivide2A4Pdf and by the server branch of toPdf; fileTo
	 * overwrites it with the parent of its target file, and the change persists for later calls.
	 */
	private String finishPath  = "";
	private static Logger logger = LoggerFactory.getLogger(SvgTool.class);
	
	public String getDefaultPath() {
		return defaultPath;
	}

	public void setDefaultPath(String defaultPath) {
		this.defaultPath = defaultPath;
	}

	public String getFinishPath() {
		return finishPath;
	}

	public void setFinishPath(String finishPath) {
		this.finishPath = finishPath;
	}
	
	// 伺服器端轉換
	private void svgToPdf(String svgFile, String destPdfFileName) throws IOException {
		// A null or empty svg makes this a no-op: nothing is written and no exception is raised.
		if (svgFile != null && svgFile.length()>0) {
			 
			try {
								
				logger.info("svgToPdf() svgFile len="+Common.get(svgFile.length())+",destFile="+destPdfFileName);
				
				StringBuilder sb = new StringBuilder();
				// The body is a single form field whose value is URL-safe Base64 without padding,
				// so the value needs no further form encoding.
				sb.append("srcFile=").append(Base64.encodeBase64URLSafeString(svgFile.getBytes("UTF-8")));
				
				JSONParser parser = new JSONParser(); 
				String url = Window.DOC_URL;
				
				// Joins DOC_URL and the converter path with exactly one slash: a base ending in
				// "/" gets "public/converter.jsp", any other base gets "/public/converter.jsp".
				if (Window.DOC_URL.endsWith("/"))
    		        url = Window.DOC_URL + "public/converter.jsp";
				else
					url = Window.DOC_URL + "/public/converter.jsp";
				
				logger.info("svgToPdf() call converter.jsp length="+Common.get(sb.length()));
				
				String r = Common.sendPOST(url, sb.toString());
				
				logger.info("svgToPdf() call converter.jsp result="+r);
				
				// Replies of 10 chars or fewer are not parsed; the file check below then turns
				// them into an IOException carrying the reply text.
				if (r != null && r.length() > 10) {
			        Object obj = parser.parse(r);
			        JSONObject json = (JSONObject) obj;
			        String flag = Common.get(json.get("flag")); 
			        String result = Common.get(json.get("result")); 
			        
			        // Only flag "Y" with a non-empty result writes the file, whose bytes are the
			        // Base64-decoded result.
			        if (flag.equals("Y") && result.length() > 0) {
			        	FileUtils.writeByteArrayToFile(new File(destPdfFileName), Base64.decodeBase64(result));
			        }
				}
			    
				// Success is judged only by a regular file existing at destPdfFileName once the
				// reply has been handled.
				if (!new File(destPdfFileName).isFile()) {
					throw new IOException("伺服器端轉檔失敗：" + r);
				}
			} catch (Exception e) {			 
				// All failures, including JSON parse errors, are printed and reach the caller.
				e.printStackTrace();
				throw new IOException(e.getMessage(), e);
			}
		}

	}
	
	public void toPdf(String svg, String fileName, boolean isPrint) throws Exception {
		
		// Every file in defaultPath is deleted before processing, including temp.tiff and any
		// slices left by tifcut.
		logger.info("toPdf() svg length="+Common.get(svg.length())+",fileName="+fileName);
		
		// 刪除暫存檔
        for(File f : new File(defaultPath).listFiles()) { f.delete(); } 
        
		// 將<text>、<tspan>開頭的非中文部分加上<a>標籤
		svg = processXml(svg);
        
		/** 還原被跳脫的<a>標籤 */
        svg = svg.replace("&lt;a&gt;", "<a>"); 
        // setTextContent in nodeProcess stores the markers as character data, so serialization
        // escapes them; these two replaces turn them back into real <a> elements before
        // conversion.
        svg = svg.replace("&lt;/a&gt;", "</a>"); 
        
        // Only the exact attribute text opacity="0.6" is changed; other spellings such as 0.60 or
        // single quotes stay as they are.
        svg = svg.replace("opacity=\"0.6\"", "opacity=\"1\""); 
        
		/** 外字Flag */
		boolean isSurrogate = false; 		
		
		// A single high or low surrogate, meaning any code point above U+FFFF, is enough to choose
		// the server branch; the scan stops at the first one.
		for(int i = 0; i < svg.length(); i++) { 
			char c = svg.charAt(i); 
			if(Character.isHighSurrogate(c) || Character.isLowSurrogate(c)) { 
				isSurrogate = true;
				break;
			} 
		} 
		
		/** 輸出的PDF檔案 */
		File outputFile = new File(defaultPath + File.separator + "temp.pdf");
		
		if (isSurrogate) {
			logger.info("toPdf() 伺服器端轉換 ");
			// The server path writes straight to finishPath/fileName.pdf and skips A4 splitting;
			// on failure an IOException reaches the caller.
			svgToPdf(svg, finishPath+File.separator+fileName+".pdf");		
		} else {
			logger.info("toPdf() 本地端轉換 ");	
			
			String temppath=defaultPath + File.separator + "temp.svg";
			
			// The markup is written as UTF-8 so that Batik reads the same text that was processed
			// above.
			FileUtils.writeStringToFile(new File(temppath),svg,"utf-8");	
			
			logger.info("toPdf() 產生來源暫存檔, 檔案大小["+Common.get(svg.length())+"]");
			
			SVGConverter imgToPdf = new SVGConverter();
			imgToPdf.setDestinationType(DestinationType.PDF);
			imgToPdf.setSources(new String[] { defaultPath + File.separator + "temp.svg" });
			imgToPdf.setDst(outputFile);
		    
			logger.info("toPdf() 開始執行轉換暫存檔成PDF");
			// Renders temp.svg into temp.pdf in defaultPath; failures here propagate to the
			// caller.
			imgToPdf.execute();
			
			logger.info("toPdf() 傳換暫存檔成PDF完成, 檔案大小["+Common.get(outputFile.length())+"]");
			// The returned File is not used; getDivide2A4Pdf writes the final file into finishPath
			// itself and catches its own errors.
			getDivide2A4Pdf(outputFile, fileName);
		}
	}

	public void pdf2rtf() 
	{
	}
	
	/**
	 * 將Pdf依A4大小分頁輸出
	 * @param src
	 * @param fileName
	 * @return
	 */
	public File getDivide2A4Pdf(File src, String fileName) {

		// Each source page is cut into A4-height strips from top to bottom, and each strip goes on
		// its own A4 page. Every strip places the whole imported page shifted vertically, so
		// anything outside the A4 area is clipped.
		try {
			
			logger.info("getDivide2A4Pdf() 來源檔大小["+Common.get(src.length())+"],目的檔名:"+fileName+".pdf");
			
			PdfReader reader = new PdfReader(src.getAbsolutePath());

			/** 判斷目前的PDF檔案,是幾頁*/ 
			int n = reader.getNumberOfPages();
			
			Rectangle pageSize = reader.getPageSize(1);			
			Rectangle newSize = PageSize.A4;
			File newFile;

			// A name already containing ".pdf" anywhere is used unchanged; otherwise ".pdf" is
			// appended.
			if (fileName.indexOf(".pdf")!=-1)
				newFile=new File(finishPath + File.separator + fileName);
			else newFile= new File(finishPath + File.separator + fileName+".pdf");

			// Zero margins make template offsets equal to page coordinates.
			Document d1 = new Document(newSize, 0, 0, 0, 0);
			PdfWriter writer = PdfWriter.getInstance(d1, new FileOutputStream(newFile));
			d1.open();
			
			PdfContentByte content = writer.getDirectContent();

			/** 以頁數為單位進行擷取 */
			for (int i = 0; i < n;) {

				// iText ignores newPage on a page that is still empty, so these calls do not add
				// blank pages between source pages.
				d1.newPage();
				// Incremented before use because PdfReader numbers pages from 1.
				i++;					
				pageSize = reader.getPageSize(i);
				newSize = PageSize.A4;
				
				float offset_x = 0;
				float offset_i;
				// 由上而下依A4高度逐段擷取, 每段間隔8
				for (offset_i = -pageSize.getHeight() + newSize.getHeight(); offset_i <= 0; offset_i += newSize.getHeight(), offset_i += 8) { 
					d1.newPage();
					PdfImportedPage page = writer.getImportedPage(reader, i);
					content.addTemplate(page, 1, 0, 0, 1, offset_x, offset_i);
				}
				// offset_i is now positive, so the final strip holds the bottom of the page,
				// aligned to the top of the A4 sheet with blank space below.
				d1.newPage();
				PdfImportedPage page = writer.getImportedPage(reader, i);
				content.addTemplate(page, 1, 0, 0, 1, offset_x, offset_i);
			}//end of for i 

			d1.close();
			
			/** 將分割後的PDF檔產出 */
			return newFile;
		}
		
		catch (Exception de) {
			
			// On any failure the unsplit source, temp.pdf in the scratch directory, is returned,
			// and a partly written output file may remain in finishPath.
			logger.error("getDivide2A4Pdf() Exeption:"+de.toString());
			de.printStackTrace();
			
			/** 分割失敗時, 直接回傳原始輸出的PDF檔 */
			return src;
		}//end of try

	}//end of Divide2A4Pdf
	
	/**
	 * Shrinks imgSize to fit inside boundary while keeping its aspect ratio, and never enlarges
	 * it; integer division truncates. Example: 1600x1200 into 800x800 gives width 800 and height
	 * 800*1200/1600 = 600. Example: 1000x2000 gives 800x1600, then the height is capped to 800 and
	 * the width becomes 800*1000/2000 = 400.
	 */
	Dimension getScaledDimension(Dimension imgSize, Dimension boundary) {

        int original_width = imgSize.width;
        int original_height = imgSize.height;
        int bound_width = boundary.width;
        int bound_height = boundary.height;
        int new_width = original_width;
        int new_height = original_height;
        // first check if we need to scale width
        if (original_width > bound_width) {
            //scale width to fit
            new_width = bound_width;
            //scale height to maintain aspect ratio
            new_height = (new_width * original_height) / original_width;
        }
        // then check if we need to scale even with the new height
        if (new_height > bound_height) {
            //scale height to fit instead
            new_height = bound_height;
            //scale width to maintain aspect ratio
            new_width = (new_height * original_width) / original_height;
        }
        return new Dimension(new_width, new_height);
    }

	/**
	 * Reads temp.tiff from defaultPath and writes each slice back into defaultPath as an
	 * uncompressed TIFF named by the current time to the millisecond; finishPath is only created
	 * if missing.
	 */
	public void tifOpinionCut(File source) throws FileNotFoundException,
			IOException {

		StringBuilder tifPath = new StringBuilder(defaultPath);
		tifPath.append(File.separator).append("temp.tiff");

		StringBuilder savetifPath = new StringBuilder(finishPath);
		if (!new File(savetifPath.toString()).isDirectory()) {
			new File(savetifPath.toString()).mkdirs();
		}
		// 取得檔案放到imager物件當中
		FileSeekableStream stream = new FileSeekableStream(tifPath.toString());

		/** 尺寸設定 */
		PlanarImage in = JAI.create("stream", stream);
		float destWidth;
		float destHeight;
		destWidth = 793f;
		destHeight = 1132.5f;
		// 取得比數
		int page;
		// The page count is the ceiling of height/1132.5. For height 2500 the remainder is
		// nonzero, so floor(2.207)+1 = 3. For height 2265 the remainder is zero, and integer
		// division by 1132 (the cast truncates 1132.5) gives 2.
		if (in.getHeight() % destHeight == 0) {
			page = in.getHeight() / (int) (destHeight);// mod 為餘數
		} else {

			page = (int) Math.floor(in.getHeight() / destHeight) + 1; // floor是沒有則捨去的意思
		}

		for (int i = 0; i < page; ++i) {
			ParameterBlock pb = new ParameterBlock();

			pb.addSource(in); // 來源檔案			
			// One crop per slice, inside the image: the last slice takes this height only where it fits.
			if (((i + 1) == page) && i * destHeight + 1105.5197f <= in.getHeight()) {
				pb.add((float) 0);
				pb.add((float) i * destHeight);

				pb.add(destWidth);
				pb.add(1105.5197f);
			}
			else if ((i == 0)) {
				pb.add((float) 0);
				pb.add(i * destHeight);

				pb.add(destWidth);
				pb.add((float) 1125.0001);

			} else {

				// A middle slice takes the full height only while the next slice boundary still
				// lies inside the image; otherwise it takes the remaining height.
				if ((i + 1) * destHeight < in.getHeight()) {
					pb.add((float) 0);
					// Slices after the first start at 1126, and each further slice adds 1132.5
					// plus 0.6; for example, i=3 starts at 1126+2*1133.1 = 3392.2.
					pb.add(1126 + (i - 1) * destHeight + (i - 1)*0.6f);

					pb.add(destWidth);
					pb.add(destHeight);

				} else {

					pb.add((float) 0);
					pb.add(1126 + (i - 1) * destHeight + (i - 1)*0.6f);

					pb.add(destWidth);
					pb.add(in.getHeight() - (1126 + (i - 1) * destHeight + (i - 1)*0.6f));
				}
			}
			String cutPath = defaultPath + File.separator
					+ Common.getCurrentDate("yyyyMMddHHmmssSSS") + ".tiff";
			PlanarImage out = JAI.create("crop", pb, null);
			OutputStream os = new FileOutputStream(cutPath);
			TIFFEncodeParam param = new TIFFEncodeParam();
			param.setCompression(TIFFEncodeParam.COMPRESSION_NONE);		

			ImageEncoder enc = ImageCodec.createImageEncoder("tiff", os, param);
			enc.encode(out);
			// Each stream is closed per slice, while the shared input stream stays open until
			// every slice has been encoded.
			os.close();
		}//end for
		stream.close();
	}
 
	/**
	 * Same slicing as tifOpinionCut, without its special last-slice height, and with a whole-image
	 * branch for short images.
	 */
	public void tifcut(File source) throws FileNotFoundException, IOException {		
		StringBuilder tifPath = new StringBuilder(defaultPath);
		tifPath.append(File.separator).append("temp.tiff");

		StringBuilder savetifPath = new StringBuilder(finishPath);
		if (!new File(savetifPath.toString()).isDirectory()) {
			new File(savetifPath.toString()).mkdirs();
		}
		// 取得檔案放到imager物件當中
		FileSeekableStream stream = new FileSeekableStream(tifPath.toString());

		
		/** 尺寸設定 */
		PlanarImage in = JAI.create("stream", stream);
		float destWidth = 793f;
		float destHeight = 1132.5f;
		float topHeight = 1125.0001f;
		//影像高度不足一頁時, 直接以原高度輸出不裁切
		if (in.getHeight() < destHeight){
			destHeight = in.getHeight();		 		 
			topHeight = in.getHeight() ;
		 }					
		
		// 取得比數
		int page;
		if (in.getHeight() % destHeight == 0) {
			page = in.getHeight() / (int) (destHeight);// mod 為餘數
		} else {
			page = (int) Math.floor(in.getHeight() / destHeight) + 1; // floor是沒有則捨去的意思
		}
		for (int i = 0; i < page; ++i) {
			ParameterBlock pb = new ParameterBlock();
			pb.addSource(in); // 來源檔案
			// The first slice uses topHeight, which is 1125.0001 unless the image is shorter than
			// one slice.
			if ((i == 0)) {
				pb.add((float) 0);
				pb.add(i * destHeight);
				pb.add(destWidth);
				pb.add(topHeight);

			} else {

				if ((i + 1) * destHeight < in.getHeight()) {
					pb.add((float) 0);
					pb.add(1126 + (i - 1) * destHeight + (i - 1)*0.6f);
					pb.add(destWidth);
					pb.add(destHeight);

				} else {
					pb.add((float) 0);
					pb.add(1126 + (i - 1) * destHeight + (i - 1)*0.6f);
					pb.add(destWidth);
					pb.add(in.getHeight() - (1126 + (i - 1) * destHeight + (i - 1)*0.6f));
				}
			}
			String cutPath = defaultPath + File.separator
					+ Common.getCurrentDate("yyyyMMddHHmmssSSS") + ".tiff";
			PlanarImage out = JAI.create("crop", pb, null);

			OutputStream os = new FileOutputStream(cutPath);
			TIFFEncodeParam param = new TIFFEncodeParam();
			param.setCompression(TIFFEncodeParam.COMPRESSION_NONE);
			ImageEncoder enc = ImageCodec.createImageEncoder("tiff", os, param);
			enc.encode(out);
			os.close();
		}
		stream.close();
	}

	/**
	 * 將多個pdf合併成一個pdf
	 * @param files:要合併的pdf集合
	 * @param result:合併後pdf文件名
	 * @param smart
	 * @throws DocumentException
	 */
	public void mergeFiles(String[] files, String result, boolean smart) throws DocumentException {
		// The output file is opened before files is checked, so a null or empty array still
		// creates the file but never opens the document.
		Document document = new Document();
		PdfCopy copy = null;
		try {
			if (smart) {
				// PdfSmartCopy reuses resources that are byte-identical across pages, at the cost
				// of comparing them.
				copy = new PdfSmartCopy(document, new FileOutputStream(result));
			} else {
				copy = new PdfCopy(document, new FileOutputStream(result));
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new DocumentException(e);
		}
		if (files != null && files.length > 0) {

			document.open();
			for (int i = 0; i < files.length; i++) {
				// Null entries and entries of one char or less are skipped.
				if( files[i]==null || files[i].length() <=1 )
					continue;
				try {
					PdfReader reader = new PdfReader(files[i]);
					int n = reader.getNumberOfPages();					
					for (int j = 1; j <= n; j++) {
						document.newPage();
						PdfImportedPage page = copy.getImportedPage(reader, j);						
						copy.addPage(page);
					}
				} catch (FileNotFoundException e) {
					// An unreadable input is printed and skipped, and merging goes on with the
					// remaining files.
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			document.close();
		}
	}
	
	/**
	* 判斷字串是否為中文字
	*/
	public static boolean isCht( String text ){
	        // String.matches must match the whole text, so only a non-empty string made entirely
	        // of chars from U+4E00 to U+9FA5 counts; the trailing $ adds nothing.
	        boolean isTrue = false;
	        String regex = "[\u4e00-\u9fa5]+$";		 
		    isTrue = text.matches(regex);			
			if(text.equals("\\.")) isTrue=false;
	        return isTrue;
	}
	
	/**
	* 將text、tspan開頭不是中文的部分挑選出來並加上<a>標籤</a>
	*/
	public static String processXml(String xml) throws SAXException, org.dom4j.DocumentException, UnsupportedEncodingException, IOException{
		
		String parser = XMLResourceDescriptor.getXMLParserClassName();
		SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(parser);
		// Batik parses with an empty document URI, so relative references in the SVG have no base.
		SVGDocument document = factory.createSVGDocument("", new ByteArrayInputStream(xml.getBytes("UTF-8")));
		
		NodeList nodelist = document.getElementsByTagName("text");
		// text elements are handled before tspan; a text element with tspan children is left alone
		// by nodeProcess, and its tspans are handled in the second pass.
		nodeProcess(nodelist);
		
		NodeList nodelist2= document.getElementsByTagName("tspan");
		nodeProcess(nodelist2);
		
		return document2Str(document);
	}
	
	/**
	* 從XML DOM結構將其還原成字串
	*/
	public static String document2Str(SVGDocument doc) {

	        // Returns null when doc is null or the transform fails, after printing the exception.
	        String docStr = null;
	        if ( doc == null ) {
	            return docStr;
	        }
	        
	        TransformerFactory tFactory = TransformerFactory.newInstance();
	        try {
	        	Transformer transformer = tFactory.newTransformer();
	            DOMSource source = new DOMSource( doc );
	            
	            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
	            StreamResult result = new StreamResult( byteStream );
	 
	            String SVG_MEDIA_TYPE = "image/svg+xml";
	            transformer.setOutputProperty(OutputKeys.MEDIA_TYPE, SVG_MEDIA_TYPE);
	            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
	            // Indentation may add whitespace text between elements in the output.
	            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
	 
	            transformer.transform( source, result );
	 
	            docStr = new String(byteStream.toByteArray(), "UTF-8");
	        }
	        catch ( Exception ex ) {
	            ex.printStackTrace();
	        }
	 
	        return docStr;
	}
	
	/**
	* 將text開頭不是中文的部分挑選出來並加上<a>標籤</a>的內部判斷,對 node text分隔成單一字元 , 若發現特殊符號則進行跳脫並一字一字地加入到一個空字串
	*/
	public static void nodeProcess(NodeList nodelist) {
		
		for(int i = 0; i < nodelist.getLength(); i++) {
		    Node node = nodelist.item(i);
		    String nodeString = node.getTextContent();
		    
		    // Only nodes holding text alone are changed, so a child element (a tspan) and text mixed
		    // with child elements stay as they are.
		    if (node.getChildNodes() == null || node.getChildNodes().getLength() == 0
		    		|| (node.getChildNodes().getLength() == 1 && node.getFirstChild().getNodeType() == Node.TEXT_NODE)) {
		        String tempString = "";
		        
				// Collects chars up to the first CJK char and regex-escapes + [ ] ? \ * ( ) so
				// that tempString can be used as a pattern.
				for (int k=0;k<nodeString.length();k++){ //逐字感測
					String val = nodeString.substring(k,k+1);
					if (isCht(val)){ //遇到中文字即停止
						break;
					}else{
						if (val.equals("+")){
							tempString+="\\+";
						}else if (val.equals("[")) {
							tempString+="\\[";
						}else if (val.equals("]")) {
							tempString+="\\]";
						}else if (val.equals("?")) {
							tempString+="\\?";
						}else if (val.equals("\\")) {
							tempString+="\\\\";
						}else if (val.equals("*")) {
							tempString+="\\*";
						}else if (val.equals("(")) {
							tempString+="\\(";
						}else if (val.equals(")")) {
							tempString+="\\)";
						}else{
							tempString+=val;
						}
					}	
				}
				// Skips empty prefixes, prefixes containing a blank line, and a prefix of exactly
				// one space.
				if ( tempString.length() > 0 && tempString.indexOf("\n\n") == -1 && !tempString.equals(" ") ) {
					try {
						// 以跳脫後的字串為正規式, 將開頭部分包上<a>標籤
						nodeString = nodeString.replaceFirst(tempString, "<a>"+tempString.replace("\n ", "")+"</a>");
						node.setTextContent(nodeString);
					} catch (Exception e) {			 
						e.printStackTrace();
					}
				}
		    }
		}
	}
	
	/**
	 * 
	 * @param svg
	 * @param fileName
	 * @throws Exception 
	 */
	public void fileTo( String svg, File fileName ) throws Exception {	
		
		// 刪除暫存檔
        for(File f : new File(defaultPath).listFiles()) { f.delete(); } 
        
		// 將<text>、<tspan>開頭的非中文部分加上<a>標籤
		svg = processXml(svg);
        
		/** 還原被跳脫的<a>標籤 */
        svg = svg.replace("&lt;a&gt;", "<a>"); 
        svg = svg.replace("&lt;/a&gt;", "</a>"); 
        
        svg = svg.replace("opacity=\"0.6\"", "opacity=\"1\""); 
        
		/** 外字Flag */
		boolean isSurrogate = false; 
		for(int i = 0; i < svg.length(); i++) { 
			char c = svg.charAt(i); 
			if(Character.isHighSurrogate(c) || Character.isLowSurrogate(c)) { 
				isSurrogate = true;
				break;
			} 
		} 		
		
		// temp.svg is written in every case, although the server branch sends the string itself.
		FileUtils.writeStringToFile(new File(defaultPath + File.separator + "temp.svg"), svg, "utf-8");			
		
		SVGConverter imgToPdf = new SVGConverter();		
		
		// This test is case-sensitive, unlike the image tests below, so an extension like "PDF"
		// falls through to the image branch and, matching none of those tests, is written as TIFF.
		if (FilenameUtils.getExtension(fileName.getName()).equals("pdf")){
		
		/** 輸出的PDF檔案 */
		File outputFile = new File(defaultPath + File.separator + "temp.pdf");
		 
		if (isSurrogate) {
			// With surrogates present, the PDF comes from the server straight to fileName and
			// skips A4 splitting; opening it depends on desktop support.
			svgToPdf(svg, fileName.getPath());
			if (Desktop.isDesktopSupported()) Desktop.getDesktop().open(Paths.get(fileName.getPath()).toFile());			
			return;
		} else {
			// Windows uses the Batik rasterizer, and other systems use the FOP PDFTranscoder; both
			// write temp.pdf in defaultPath.
			if (GetOS.getType()==GetOS.OPERATING_SYSTEM_WIN){
				logger.info("本地端轉換");
				imgToPdf.setDestinationType(DestinationType.PDF);
				imgToPdf.setSources(new String[] { defaultPath + File.separator + "temp.svg" });
				imgToPdf.setDst(outputFile);
		    
				imgToPdf.execute();
				logger.info("轉換完成");
			}else{
				Transcoder transcoder = new PDFTranscoder();
				TranscoderInput transcoderInput = new TranscoderInput(new FileInputStream(new File(defaultPath + File.separator + "temp.svg")));
				TranscoderOutput transcoderOutput = new TranscoderOutput(new FileOutputStream(outputFile));
				transcoder.transcode(transcoderInput, transcoderOutput);
			}//end of 2
		}//end of os type check
		
		/** 執行檔案複製與多頁分割 */
		finishPath = fileName.getParent();
		File pdf = getDivide2A4Pdf(outputFile, fileName.getName());
			Desktop.getDesktop().open(pdf);
		}else{
			
			boolean useMacTiff = false;
			
			if ((FilenameUtils.getExtension(fileName.getName()).toLowerCase().equals("tif") ||
				 FilenameUtils.getExtension(fileName.getName()).toLowerCase().equals("tiff"))) {
				
				if  (GetOS.getType()==GetOS.OPERATING_SYSTEM_WIN) {
				    imgToPdf.setDestinationType(DestinationType.TIFF);	
				}else{ // 先輸出png再轉成tif
					  // Outside Windows the path is lowercased and the tif or tiff ending is
					  // replaced with png. The rasterizer writes PNG, which is converted to TIFF
					  // afterwards.
					  fileName		= new File(fileName.getCanonicalPath().toLowerCase().replaceAll(".tiff",".png").replaceAll(".tif",".png"));
					  imgToPdf.setDestinationType(DestinationType.PNG);	
					  useMacTiff	= true;
				}//end of 1
			}
			else if ((FilenameUtils.getExtension(fileName.getName()).toLowerCase().equals("jpg"))){
			    imgToPdf.setDestinationType(DestinationType.JPEG);	
			}else if ((FilenameUtils.getExtension(fileName.getName()).toLowerCase().equals("png"))){
			    imgToPdf.setDestinationType(DestinationType.PNG);	
			}else{
			    // Any extension other than tif, tiff, jpg or png is rendered as TIFF under its
			    // given name.
			    imgToPdf.setDestinationType(DestinationType.TIFF);	
		    }
		    imgToPdf.setSources(new String[] { defaultPath + File.separator + "temp.svg" });
			imgToPdf.setDst(fileName);
			imgToPdf.execute();
			
			if (useMacTiff){
				String newFile = fileName.getCanonicalPath().toLowerCase().replaceAll(".png",".tif");
				// The TIFF gets the PNG's lowercased path with a .tif ending, and the intermediate
				// PNG is removed when the JVM exits.
				PdfConvertTiffUtil.png2tiff(fileName.getCanonicalPath(),newFile);
				fileName.deleteOnExit();
				Desktop.getDesktop().open(new File(newFile));
			}else{
				Desktop.getDesktop().open(fileName);	
			}
			
		}//end of output file type
	}
	
    /**
     * Runs toPdf on one SVG file read from disk, with an output name built from the current time.
     */
    public static void main(String[] args) throws Exception {
    	
    	SvgTool tool = new SvgTool();
    	tool.setDefaultPath(GetOS.baseDir()+"TempPages");
    	
        String filename="C:\\Users\\User\\AppData\\Local\\KdApp\\TempPages\\3.svg";
        
        String svg = FileUtils.readFileToString(new File(filename), "utf-8");
        
        // finishPath is left empty here, so getDivide2A4Pdf writes to File.separator followed by
        // fout, and fout is used unchanged because it already contains ".pdf".
        String fout = "d:\\temp\\svg\\"+Common.getCurrentDate("hhmmss")+".pdf";
        tool.toPdf(svg, fout, false);
    }
}
