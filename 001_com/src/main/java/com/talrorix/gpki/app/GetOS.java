/*
 * Works out which operating system the JVM runs on, derives a per-user application folder from
 * that, and lays the folder out on disk. getType classifies the lowercased os.name. baseDir turns
 * that type into a path prefix ending in a separator. build uses the prefix to create the working
 * subfolders, runs PIN-code and config initialisation when their files are absent, and writes a
 * Log4j.properties whose file appenders point into the logs folder.
 */
package com.talrorix.gpki.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * OS 系統判斷
 * OS版本為win or mac
 *
 */
public class GetOS {

	/**
	 * Read and lowercased once at class load, so every getType call tests the same string.
	 */
	private static String OPERATING_SYSTEM = System.getProperty("os.name").toLowerCase();
	
	/**
	 * Codes returned by getType; 0 means no test matched.
	 */
	public static final int OPERATING_SYSTEM_WIN = 1;
	public static final int OPERATING_SYSTEM_LINUX = 2;
	public static final int OPERATING_SYSTEM_SUNOS = 3;
	public static final int OPERATING_SYSTEM_MAC = 4;
	/**
	 * Names of entries directly under baseDir(); they are appended without a separator because
	 * baseDir() already ends with one.
	 */
	public static final String DIR_SITEMP="siTemp";
	public static final String DIR_LOGDIR="logs";
	public static final String FILE_CONFIG="config.properties";
	public static final String DIR_FILESYSTEM="fileSystem";
	public static final String DIR_CERTIFICATE="Certificate";
	public static final String FILE_PINCODETEMP="PinCodeTemp";
	public static final String DIR_DOCDIR="DOC_DIR";
	public static final String DIR_TEMPPAGES="TempPages";
	public static final String DIR_FINISHPAGE="FinishPage";
	
	private static Logger logger = Logger.getLogger(GetOS.class);	
	/**
     * @return  - 回傳OS版本 ( WIN, LINUX, SUNOS, MAC, 其他為0 )
     */
	public static int getType(){
		// The tests run in this order and the first hit wins: "windows 10" contains "win" and
		// gives 1, "mac os x" gives 4, and "linux" matches "nux" and gives 2.
		if(OPERATING_SYSTEM.indexOf("win") >= 0){
			return OPERATING_SYSTEM_WIN;
		}else if(OPERATING_SYSTEM.indexOf("mac") >= 0){
			return OPERATING_SYSTEM_MAC;
		}else if(OPERATING_SYSTEM.indexOf("nix") >= 0 || OPERATING_SYSTEM.indexOf("nux") >= 0 || OPERATING_SYSTEM.indexOf("aix") >= 0){
			return OPERATING_SYSTEM_LINUX;
		}else if(OPERATING_SYSTEM.indexOf("sunos") >= 0){
			return OPERATING_SYSTEM_SUNOS;
		}else{
			return 0;
		}

	}
	
	/**
     * @return  - 回傳OS預設路徑
     */
	public static String baseDir(){		
		// Both supported branches end in File.separator so a bare name can be appended; any other
		// system gets an empty prefix, which leaves the names below relative to the working
		// directory.
		if(GetOS.getType()==GetOS.OPERATING_SYSTEM_WIN){
			return System.getProperty("user.home")+File.separator
					+"AppData"+File.separator
					+"Local"+File.separator
					+"KdApp"+File.separator;
		}else if(getType()==GetOS.OPERATING_SYSTEM_MAC){
			return System.getProperty("user.home")+File.separator
					+"Documents"+File.separator
					+"KdApp"+File.separator;
		}else
			return "";
	}
	/**
     * 判斷OS以建立檔案路徑
     */
	public static void build(){
		
		File base = new File(baseDir());
		File datDir= new File(baseDir()+DIR_SITEMP); 
		File logDir= new File(baseDir()+DIR_LOGDIR);
		File cfgFile= new File(baseDir()+FILE_CONFIG);
		File fsDir= new File(baseDir()+DIR_FILESYSTEM);
		File cerDir= new File(baseDir()+DIR_CERTIFICATE);
		File codFile= new File(baseDir()+FILE_PINCODETEMP);
		File docDir= new File(baseDir()+DIR_DOCDIR);
		File temppagesDir= new File(baseDir()+DIR_TEMPPAGES);
		File finishpageDir= new File(baseDir()+DIR_FINISHPAGE);
		
		// Each entry is created only when it is absent or is not a directory; the base directory
		// first, with its missing parents, then the folders in it. The results are not checked.
		// base directory
		if ((!base.exists()) || (!base.isDirectory())) {
			base.mkdirs();
			base=null;
			System.gc();
		}
		if ((!temppagesDir.exists()) || (!temppagesDir.isDirectory())) {
			temppagesDir.mkdir();
			temppagesDir=null;
			System.gc();
		}
		
		if ((!finishpageDir.exists()) || (!finishpageDir.isDirectory())) {
			finishpageDir.mkdir();
			finishpageDir=null;
			System.gc();
		}
		
		// siTemp
		if ((!datDir.exists()) || (!datDir.isDirectory())) {
			datDir.mkdir();
			datDir=null;
			System.gc();
		}
		// fileSystem
		if ((!fsDir.exists()) || (!fsDir.isDirectory())) {
			fsDir.mkdir();
			fsDir=null;
			System.gc();
		}
		// certificate
		if ((!cerDir.exists()) || (!cerDir.isDirectory())) {
			cerDir.mkdir();
			cerDir=null;
			System.gc();
		}
		// log
		if ((!logDir.exists()) || (!logDir.isDirectory())) {
			logDir.mkdir();
			logDir=null;
			System.gc();
		}
		// docDir
		if ((!docDir.exists()) || (!docDir.isDirectory())) {
			docDir.mkdir();
			docDir=null;
			System.gc();
		}
		// Pin Code
		if ((!codFile.exists()) || (!codFile.isFile())) {
			// The PIN code store is set up by InitialCode.Init, which loads or creates its
			// properties file under baseDir.
			codFile=null;
			System.gc();
			InitialCode initialCode=new InitialCode();
			initialCode.Init();
			
		}
		// config.properties
		if ((!cfgFile.exists()) || (!cfgFile.isFile())) {
			cfgFile=null;
			System.gc();
			// Producing a missing config.properties is left to InitialObject.initial().
			InitialObject.initial();
		}
				
		 InputStream in;
		 	try {
		 		in = GetOS.class.getResourceAsStream("Log4j.properties");
				byte[] buf = new byte[in.available()];  
		        in.read(buf);  
	            File fileTest = new File(GetOS.baseDir()+"Log4j.properties");   		
		        OutputStream ops = new FileOutputStream(fileTest);  	           
		        ops.write(buf);  
		        ops.close();   
		        in.close();		        
		        Properties prop = new Properties();
		        prop.load(new FileInputStream(GetOS.baseDir()+"Log4j.properties"));  
		       
		        	// All three appenders write to the same file, log.log4j in the logs folder
		        	// created above.
		        	prop.setProperty("log4j.appender.rollingFile.File",GetOS.baseDir()+DIR_LOGDIR+File.separator+"log.log4j");
		        	prop.setProperty("log4j.appender.logFile.File",GetOS.baseDir()+DIR_LOGDIR+File.separator+"log.log4j");	    
		        	prop.setProperty("log4j.appender.dailyFile.File",GetOS.baseDir()+DIR_LOGDIR+File.separator+"log.log4j");

		        // Storing over the copy replaces its whole content with the edited properties;
		        // Properties.store writes only key=value lines under a timestamp comment, so
		        // comments from the resource are dropped.
		        FileOutputStream output = new FileOutputStream(GetOS.baseDir()+"Log4j.properties");
		        prop.store(output, null);
		        output.close();
		        
			} catch (IOException e) {
				e.printStackTrace();
			}
		 	
		System.gc();
	}	
}
