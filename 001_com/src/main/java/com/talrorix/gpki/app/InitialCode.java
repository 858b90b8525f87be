/*
 * Keeps a day-scoped map of encrypted job numbers to encrypted PIN codes in CodeTemp.properties
 * under GetOS.baseDir(). Init loads the file into the shared prop field, or creates an empty file
 * if it cannot be read. Init must run before any other method, because they all use prop. Each
 * write method edits prop and then rewrites the whole file from it; readAll returns today's
 * entries decrypted and removes the rest from the file.
 */
package com.talrorix.gpki.app;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class InitialCode {
	private static Logger logger = Logger.getLogger(InitialCode.class);
	Properties prop;
	public void Init() {		
		prop = new Properties();
		InputStream input = null;
		OutputStream output=null;
		try {
			logger.info("卡號簽證記錄檔="+GetOS.baseDir() + "CodeTemp.properties");
			input = new FileInputStream(GetOS.baseDir() + "CodeTemp.properties");
			
			// load a properties file
			prop.load(input);
			input.close();
		} catch (FileNotFoundException e) {
			 // When the file is missing, it is created empty in append mode and prop stays empty;
			 // the read-failure branch below does the same.
			 try {
				output = new FileOutputStream(GetOS.baseDir() + "CodeTemp.properties", true);
				output.close();
			} catch (FileNotFoundException e1) {
				logger.error("無法產生CodeTemp.properties");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} catch (IOException e) {
			try {
				output = new FileOutputStream(GetOS.baseDir() + "CodeTemp.properties", true);
				output.close();
			} catch (FileNotFoundException e1) {
				logger.error("無法產生CodeTemp.properties");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}
		
	/**
	 * The key is AES.Encrypt of today's yyyyMMdd string followed by the job number, so the same
	 * job on another day gets a different key, and a second call on the same day overwrites the
	 * first PIN.
	 */
	public void appendData(String jobNo,String pinCode) throws Exception{
		
		// Opening this stream truncates the file before prop is stored, so afterwards the file
		// holds exactly what prop holds.
		OutputStream output = new FileOutputStream(GetOS.baseDir() + "CodeTemp.properties");

		prop.setProperty(AES.Encrypt(Common.getCurrentDate("yyyyMMdd")+jobNo),AES.Encrypt(pinCode));
	    
	    prop.store(output, null);
	    output.close();	    
	}
	
	public void removeData(String jobNo) throws Exception{
		
		OutputStream output = new FileOutputStream(GetOS.baseDir() + "CodeTemp.properties");
	    // Only today's entry for the job can be removed, because the key is rebuilt with the
	    // current date.
	    prop.remove(AES.Encrypt(Common.getCurrentDate("yyyyMMdd")+jobNo));
	    
	    prop.store(output, null);
	    output.close();	    
	}
	
	public void removeAllData() throws Exception{
		
		OutputStream output = new FileOutputStream(GetOS.baseDir() + "CodeTemp.properties");
		// The keys are copied first so that removing entries from prop does not disturb the loop.
		Set<Object> allKeys=new HashSet<Object>(prop.keySet());
	    for(Object k:allKeys){
	    	try{
	    		prop.remove(k);
	    	}catch (Exception e) {
	    		logger.error(e.toString());
			}	    			    	
	    }
	    
	    prop.store(output, null);
	    output.close();	    
	}
	
	public Map<String,String> readAll()
	{		
		Map<String,String> myMap=new HashMap<String,String>();
		Set<Object> allKeys=prop.keySet();
		List clearData=new ArrayList();
	    for(Object k:allKeys){
	    	try{
		    	String key=AES.Decrypt((String)k);
		    	logger.info("key:"+key);
				if(key==null){
					clearData.add(k);
					continue;
				}
				
		    	// The first eight characters of the decrypted key are its day, and only keys from
		    	// today are returned, mapped to their decrypted PINs. Keys that decrypt to null,
		    	// belong to another day, or throw are queued and then removed from the file below.
		    	if(key.substring(0, 8).compareTo(Common.getCurrentDate("yyyyMMdd"))==(0)){		    	
		    		myMap.put(key,AES.Decrypt(this.prop.getProperty((String)k)));
		    	}else{
		    		
		    		clearData.add(k);
		    	}
	    	}catch (Exception e) {
	    		clearData.add(k);
	    		logger.error(e.toString());
			}
	    }
	    
	  //清除日期不符之資料
	    try{	    	
		    for(Object cd:clearData){			    	
		    	prop.remove(cd);
		    }
			OutputStream output = new FileOutputStream(GetOS.baseDir() + "CodeTemp.properties");
			prop.store(output, null);	  
			output.close();	
	    }catch (Exception e) {
	    		logger.error(e.toString());
		}
	    
	    return myMap;
	}
}
