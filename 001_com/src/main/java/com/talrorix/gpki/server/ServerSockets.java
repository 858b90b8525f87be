package com.talrorix.gpki.server;

import com.talrorix.gpki.app.CACard;
import com.sbix.jnotify.NPosition;
import com.sbix.jnotify.NoticeType;
import com.sbix.jnotify.NoticeWindow;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * The Class ServerSockets.
 */
public class ServerSockets extends Thread{
	
	/** The logger. */
	private static Logger logger = Logger.getLogger(ServerSockets.class);
	
	/** The c A card. */
	private CACard cACard;
	
	/** The port. */
	private int port;
	
	/** The server. */
	private HttpServer server;
	
	/**
	 * Instantiates a new server sockets.
	 *
	 * @param port the port
	 */
	public ServerSockets(final int port){
		this.port = port;
	}
	
	/**
	 * Gets the c A card.
	 *
	 * @return the c A card
	 */
	public CACard getcACard() {
		return cACard;
	}

	/**
	 * Sets the c A card.
	 *
	 * @param cACard the new c A card
	 */
	public void setcACard(CACard cACard) {
		this.cACard = cACard;
	}
	
	/**
	 * The main method.
	 *
	 * @param arg the arguments
	 */
	public static void main(String[] arg) throws Exception {
		ServerSockets ss = new ServerSockets(16888);
		ss.setcACard(new CACard());
		ss.start();
	}

	/**
	 * Server stop.
	 */
	public void ServerStop() {  
	    server.stop(0);  
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		try {
			server = HttpServer.create(new InetSocketAddress(port), 0);
			
			//虛擬卡資料發送
			server.createContext("/doPostMsg", new PostMsgHandler(cACard));
			//驗證pinCode並取得憑證資料
			server.createContext("/doReg", new RegHandler(cACard));
			
			server.createContext("/doLogin", new LoginHandler(cACard));
			//電子文件簽章
			server.createContext("/doSignature", new SignatureHandler(cACard));
			//XMLDsig簽名作業
			server.createContext("/doXMLSignTemplate", new XMLSignTemplateHandler(cACard));
			//doReSignTemplate 補簽功能
			server.createContext("/doReSign", new ReSignTemplateHandler(cACard));	
			//doLoadFile 上傳檔案
			server.createContext("/doFile", new DoFileHandler(cACard));
			//doChek 檢查元件用
			server.createContext("/doCheck", new DoCheck());
			//doQuit 關閉元件端
			server.createContext("/doQuit", new DoQuit());
			server.createContext("/getStatus", new DoStatus(cACard));
			//doCheckDC 檢查憑證
			server.createContext("/doCheckDC", new DoCheckDC(cACard));
			//檢查版本號
			server.createContext("/getVersion",  new GetVersion());
			//檢查VA憑證
			server.createContext("/doCheckVAStatus",  new DoCheckVAStatus());
			//驗證VA憑證
			server.createContext("/doVAValidation",  new DoVAValidation());
			// 電子簽章
			server.createContext("/doChtSignature", new ChtSignatureHandler(cACard));
			//doChtSign 電子簽章(開啟檢視畫面)
			server.createContext("/doChtSign", new ChtSignTemplateHandler(cACard));
			//doChtSignFinish 電子簽章(送出執行)
			server.createContext("/doChtSignFinish", new ChtSignFinishTemplateHandler(cACard));
			//doChtReSign 電子補簽(開啟檢視畫面)
			server.createContext("/doChtReSign", new ChtReSignTemplateHandler(cACard));
			//doChtReSignFinish 電子補簽(送出執行)
			server.createContext("/doChtReSignFinish", new ChtReSignFinishTemplateHandler(cACard));
			//doChtXMLSign 憑證修改作業(開啟檢視畫面)
			server.createContext("/doChtXMLSign", new ChtXMLSignTemplateHandler(cACard));
			//doChtXMLSignFinish 憑證修改作業(送出執行)
			server.createContext("/doChtXMLSignFinish", new ChtXMLSignFinishTemplateHandler(cACard));
			//doChtGetPinCode 取得PinCode
			server.createContext("/doChtGetPinCode", new ChtGetPincodeTemplateHandler(cACard));			
			
			server.createContext("/jquery", new JqueryHandler());
			server.createContext("/doGetImg", new doGetImgHandler());
		     
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();		
		} catch (BindException e) {
			
		    new NoticeWindow(NoticeType.DEFAULT_NOTIFICATION, "無法建立"+port, 2500, NPosition.BOTTOM_RIGHT);
		    
		    logger.error(e.toString());
		    
		    System.exit(10);
		}catch (IOException e) {
		
		    new NoticeWindow(NoticeType.DEFAULT_NOTIFICATION, "IOException", 2500, NPosition.BOTTOM_RIGHT);
		    
		    logger.error(e.toString());
		    
		    System.exit(10);
		}
		 
	}
 
 
}
