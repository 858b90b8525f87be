/*
 * Starts a signature for a local HTTP client: it takes the first job queued in Window.chtSignMap,
 * fetches its XML through DocServiceUtil.GetSiValue, and refreshes each local reference's SHA-256
 * digest. It then answers with a tagId and, as tagIdXml, the base64 SHA-256 of the canonical
 * SignedInfo for the client to sign. The XML goes into Window.SignMap and the reply object into
 * Window.chtSignFinishMap under that tagId, and the job is dequeued, so
 * ChtSignFinishTemplateHandler can later insert the signature. The request's kdPackage must be
 * valid JSON, but the job itself comes from the queue.
 */
package com.talrorix.gpki.server;

import com.talrorix.gpki.app.CACard;
import com.talrorix.gpki.app.Common;
import com.talrorix.gpki.app.DocServiceUtil;
import com.talrorix.gpki.app.Window;
import com.talrorix.gpki.app.XmlUtil;
import com.talrorix.kdSignApp.service.ReturnObj;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ChtSignTemplateHandler implements HttpHandler {
	private CACard cACard;

	private static Logger   logger  = Logger.getLogger( ChtSignTemplateHandler.class );
	
	public ChtSignTemplateHandler(CACard cACard) {
		this.cACard = cACard;
	}
	
	@SuppressWarnings({ "unchecked" })
	@Override
	public void handle(HttpExchange exchange) throws IOException {
		JSONObject json = new JSONObject();
		logger.info( "執行doChtSign" );
		if( !Util.checkLocalOnly( exchange ) ){
			json.put( "status" , "-1" );
			json.put( "message" , "非本地執行錯誤" );
			logger.error( "非本地執行錯誤" );
			
		}
		
		// json is still empty only when the local-only check passed; otherwise that error goes
		// straight to the reply.
		if( json.size() == 0 ){
			if ("post".equalsIgnoreCase(exchange.getRequestMethod())) { // POST 取得參數
				Map<String, Object> parameters = 
						(Map<String, Object>)exchange.getAttribute("parameters");
				String query = Util.getPostData( exchange );
				parameters = Util.parseQuery( query , parameters );
				
		        String kdPackage = Common.get( parameters.get("kdPackage") );
		        
		        cACard.setNowStatus( "簽章初始化作業中" );
				logger.info( "簽章初始化作業中" );
				
		        try{
			        JSONObject data = (JSONObject)new JSONParser().parse( kdPackage );
			        String algorithm = "SHA256withRSA";
			        
			        cACard.setNowStatus( "簽章作業中" );
					
					//取簽章主檔第一筆給前端來簽
					JSONObject signStr = Window.chtSignMap.get(0);
					// If the queue is empty, the lookup above or the get here throws, and the
					// outer catch replies with 不明錯誤 and clears the signing state.
					String doDeptno = Common.get(signStr.get("doDeptno"));
					String doSno = Common.get(signStr.get("doSno"));
					
					json.put("signTemp", "N"); //N表示沒有樣板
					
					json.put("doSno", Common.get(signStr.get("doSno")));
					json.put("doDeptno", Common.get(signStr.get("doDeptno")));
					json.put("orgNo", Common.get(signStr.get("orgNo")));
					json.put("version", Common.get(signStr.get("version")));
					json.put("jobNo", Common.get(signStr.get("jobNo")));
					json.put("gbDocflowId", Common.get(signStr.get("gbDocflowId")) );
					
					DocServiceUtil ws = new DocServiceUtil( Window.URL );
					// The request carries the job fields just copied into json, so the service can
					// find the matching XML.
					ReturnObj siValue = ws.GetSiValue(json.toJSONString());
					
					String xml = new String(siValue.getValue());
					String content = xml;
					// Version 3 gives "SignId_3"; a null version gives "SignId_null", which
					// selects the last Signature below.
					String tagId = Common.get(("SignId_" + signStr.get("version")));
					String signatureValue = "";
					
					try {

						Calendar nowTime = Calendar.getInstance();
							
						InputStream in = new ByteArrayInputStream(content.getBytes("UTF-8"));
						XmlUtil xmlUtil = new XmlUtil(in);	
						
						Element root = xmlUtil.getDocument().getRootElement();	
						Element signature = null;
						if(tagId!=null && !tagId.equals("SignId_null")){
							signature = xmlUtil.findNodeByExpression("//Signature[@Id='" + tagId + "']");	
						}else{
							//如果沒有設定id的情況下，就抓最底下那筆
							signature = xmlUtil.findNodeByExpression("//Signature[last()]");
						}
						
						List<Element> references = xmlUtil.findNodeListByExpression(signature, "SignedInfo/Reference"); 
						
						if (references != null && !references.isEmpty()){
							for (Element e : references){
								String URI = e.attributeValue("URI");
								// Only same-document references containing "#" are recomputed;
								// "#Doc" finds the element whose Id is "Doc".
								if (URI.indexOf("#") > -1){
									//取得該URI XML
									Element URIElement = xmlUtil.findNodeByExpression("//*[@Id='" + URI.replaceAll("#","") + "']");
									
									Element newElement = URIElement.createCopy();
									
									String URIXml = XmlUtil.xmlCanonicalizer(newElement.asXML());
									
									String digestValue = XmlUtil.getDigestString(URIXml , "SHA-256");
									
									// Digests must be set before SignedInfo is hashed below,
									// because SignedInfo contains them.
									xmlUtil.setText(e,"DigestValue",digestValue);
									
									System.out.println("URI="+URI.replaceAll("#","")+"  DigestValue="+digestValue);
								}
							}
						}
			
						Element signatureInfoElement = xmlUtil.findNodeByExpression( signature , "SignedInfo");
						Element signatureElement = xmlUtil.findNodeByExpression( signature , "SignatureValue");		
								
						logger.debug("=========Signature Init Data Start============");
						signatureValue = XmlUtil.xmlCanonicalizer(signatureInfoElement.asXML());
						
						//組出SignedInfo 給API來簽章
						MessageDigest digest = MessageDigest.getInstance("SHA-256");
						// 32 digest bytes give a 44-character base64 value, which is returned as
						// tagIdXml.
						signatureValue = Base64.getEncoder().encodeToString(digest.digest( signatureValue.getBytes("UTF-8") ) );
						
						logger.debug(signatureValue);
						logger.debug("=========Signature Init Data Finish===========");
						
						content = xmlUtil.getDocument().asXML();
						
						//幫我們組好簽章資訊
						json.put("status",1);
						json.put("tagId",tagId);
						json.put("tagIdXml",signatureValue);
						json.put("message","簽章資料產生完成");
						
						
						// The XML and the reply object itself are stored under tagId; the finish
						// handler reads and changes that same object as its metadata.
						Window.SignMap.put(tagId,content);
						Window.chtSignMap.remove(0);//把清單第一筆撤掉
						
						//把紀錄檔MAP也重新put
						Window.chtSignFinishMap.put(tagId,json);
						
					} catch (Exception e) {
						// A failure here sets a D0009 error but does not clear the signing state,
						// and the job stays queued if the remove was not reached.
						e.printStackTrace();
						json.put("status",-1);
						json.put("message","D0009:" + e.getMessage() );
						logger.debug("D0009:" + e.getMessage());
					}
			
		        	
					// This status text is shown whether or not the digest step succeeded.
					String finalMsg = "簽章資料作業結束，請按「取消」";
					
					cACard.setNowStatus( finalMsg );
					logger.info( finalMsg );
		        	
		        }catch( ParseException e ){
		        	json.put("status",-1);
		    		json.put("message","D0001:JSON格式錯誤");
		    		logger.debug( "D0001:JSON格式錯誤" );
		    		
		    		// A malformed kdPackage clears the shared signing state.
		    		Window.clearChtSignObject();
		        } catch( Exception e ){
		        	json.put("status" , -1 );
					json.put("message" , "不明錯誤" + e.toString() );
					logger.debug( "不明錯誤" + e.toString() );
					
					Window.clearChtSignObject();
				}
			}else if (    "get".equalsIgnoreCase(exchange.getRequestMethod()) ) {
				// Only POST is processed; any other method gets an error and clears the signing
				// state.
				json.put("status",-1);
				json.put("message","GET不明錯誤");
				logger.debug( "GET不明錯誤" );
				
				Window.clearChtSignObject();
				
			}else{
				json.put("status" , -1 );
				json.put("message" , "不明錯誤" );
				logger.debug( "不明錯誤" );
				
				Window.clearChtSignObject();
			}
		}
		
	    try{
		    Headers responseHeaders = exchange.getResponseHeaders();
		    responseHeaders.set("Access-Control-Allow-Headers", "*");
		    responseHeaders.set("Content-Type", "application/json");

		    String returnStr = json.toJSONString();
		    responseHeaders.set("Access-Control-Allow-Origin", Util.docOrigin());
		    // The UTF-8 byte count is sent as the length, since the messages hold non-ASCII
		    // characters.
		    exchange.sendResponseHeaders(200,returnStr.getBytes(Charset.forName("UTF-8")).length);
		    OutputStream os = exchange.getResponseBody();
		    os.write(returnStr.getBytes(Charset.forName("UTF-8")));
		    os.close();
	    }catch( Exception e ){}
	    
	}
	
	/**
	 * Reads the whole file and ends every line, the last included, with "\n"; the reader is closed
	 * in finally.
	 */
	String readFile(String fileName) throws IOException {
	    BufferedReader br = new BufferedReader(new FileReader(fileName));
	    try {
	        StringBuilder sb = new StringBuilder();
	        String line = br.readLine();

	        while (line != null) {
	            sb.append(line);
	            sb.append("\n");
	            line = br.readLine();
	        }
	        return sb.toString();
	    } finally {
	        br.close();
	    }
	}
}
