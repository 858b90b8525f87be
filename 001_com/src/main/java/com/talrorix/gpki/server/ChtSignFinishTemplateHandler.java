/*
 * Completes one signature for a local HTTP client: it takes the client's signature value and
 * certificate for a pending tagId, writes them into the XML that ChtSignTemplateHandler stored in
 * Window.SignMap, and uploads the XML with certificate details through DocServiceUtil.SaveSiValue.
 * The tagId must already be in Window.SignMap and Window.chtSignFinishMap, so the template handler
 * has to run first for each signature. After a successful upload the entries for that tagId are
 * removed and the PIN may be recorded. If Window.chtSignMap still queues jobs, getNextSignMap
 * prepares the next one in the same response so the client can go on signing. Most failure paths
 * set status -1 and call Window.clearChtSignObject.
 */
package com.talrorix.gpki.server;

import com.talrorix.gpki.app.Base64;
import com.talrorix.gpki.app.CACard;
import com.talrorix.gpki.app.Common;
import com.talrorix.gpki.app.DocServiceUtil;
import com.talrorix.gpki.app.InitialCode;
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
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ChtSignFinishTemplateHandler implements HttpHandler {
	/**
	 * Used only to show progress text through setNowStatus.
	 */
	private CACard cACard;

	private static Logger   logger  = Logger.getLogger( ChtSignFinishTemplateHandler.class );
	
	public ChtSignFinishTemplateHandler(CACard cACard) {
		this.cACard = cACard;
	}
	
	@SuppressWarnings({ "unchecked" })
	@Override
	public void handle(HttpExchange exchange) throws IOException {
		JSONObject json = new JSONObject();
		logger.info( "執行doChtSignFinish" );
		// A failed local-only check puts entries into json, so the size test below skips all
		// processing and the error goes straight to the response.
		if( !Util.checkLocalOnly( exchange ) ){
			json.put( "status" , "-1" );
			json.put( "message" , "非本地執行錯誤" );
			logger.error( "非本地執行錯誤" );
			
		}
		
		// json is still empty only when the local-only check passed.
		if( json.size() == 0 ){
			if ("post".equalsIgnoreCase(exchange.getRequestMethod())) { // POST 取得參數
				Map<String, Object> parameters = 
						(Map<String, Object>)exchange.getAttribute("parameters");
				String query = Util.getPostData( exchange );
				// The POST body is merged into the exchange's parameters map; kdPackage carries a
				// JSON object string.
				parameters = Util.parseQuery( query , parameters );
				
		        String kdPackage = Common.get( parameters.get("kdPackage") );
		        
		        cACard.setNowStatus( "簽章初始化作業中" );
		        
		        // Later paths set status again, but the success path does not replace this message
		        // unless getNextSignMap does.
		        json.put( "status" , -1 );
		        json.put( "message" , "初始化未處理" );
		        
		        try{
			        JSONObject data = (JSONObject)new JSONParser().parse( kdPackage );
			        
			        
			        cACard.setNowStatus( "SI資訊整理中" );
			
					String tagId = Common.get(data.get("tagId"));
					// An unknown tagId gives a null siXml, and its getBytes call below throws,
					// which ends in a CHT0001 reply.
					String siXml = Window.SignMap.get(tagId);					
					String tagIdXml = Common.get(data.get("tagIdXml"));
					String certb64 = Common.get(data.get("certb64"));
					String cardNo = Common.get(data.get("pinNo"));
					String remeber = Common.get(data.get("remeber"));
					String pinCode = Common.get(data.get("pinCode"));
					String signEmpNo = Common.get(data.get("signEmpNo"));// 簽署經辦
					String signatureValue = "";
					
					
					// jsonSign is the very JSON object the template step stored, so the puts below
					// change that stored object in place before it is uploaded. If it is missing,
					// the get on the next line throws and the outer catch answers with 不明錯誤.
					JSONObject jsonSign = Window.chtSignFinishMap.get(tagId);
					String doSno = Common.get(jsonSign.get("doSno"));
					String doDeptno = Common.get(jsonSign.get("doDeptno"));
					
					try {
				//把簽章存回去
				Calendar nowTime = Calendar.getInstance();
				
				InputStream in = new ByteArrayInputStream(siXml.getBytes("UTF-8"));
				XmlUtil xmlUtil = new XmlUtil(in);	
				
				Element root = xmlUtil.getDocument().getRootElement();	
				Element signature = null;
				// "SignId_null" is what the template step builds when version is null ("SignId_" +
				// null), so that case falls back to the last Signature in the document.
				if(tagId!=null && !tagId.equals("SignId_null")){
					signature = xmlUtil.findNodeByExpression("//Signature[@Id='" + tagId + "']");	
				}else{
					//如果沒有設定id的情況下，就抓最底下那筆
					signature = xmlUtil.findNodeByExpression("//Signature[last()]");
				}
				
				Element x509Element = xmlUtil.findNodeByExpression( signature , "KeyInfo/X509Data/X509Certificate");		
				// The client's base64 certificate goes into KeyInfo as it was sent.
				x509Element.setText(certb64);
				
				Element signatureInfoElement = xmlUtil.findNodeByExpression( signature , "SignedInfo");
				Element signatureElement = xmlUtil.findNodeByExpression( signature , "SignatureValue");		
				// Here the incoming tagIdXml is stored as the SignatureValue; in the template
				// step's reply the same key held the SignedInfo digest.
				signatureElement.setText(tagIdXml);

				siXml = xmlUtil.getDocument().asXML();
				
				logger.debug( siXml );
				
				// The XML is dropped before the upload, so if the upload fails no XML remains
				// under this tagId.
				Window.SignMap.remove(tagId);
				json.put("value",siXml);
				CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
				byte[] bencoded = DatatypeConverter.parseBase64Binary( certb64 );
                InputStream inCert = new ByteArrayInputStream( bencoded );
                // The same base64 text is decoded again to read serial, subject and issuer for the
                // metadata.
                X509Certificate certificate =(X509Certificate) certFactory.generateCertificate( inCert );
                inCert.close();
				//取得序號
                String serialNumber = certificate.getSerialNumber().toString( 16 ).toUpperCase();

				// The hex serial is left-padded with zeros to 32 characters; serial 255 gives
				// "FF", which becomes 30 zeros followed by "FF". A longer serial stays as it is.
				while( serialNumber.length() < 32 ){
					serialNumber = "0" + serialNumber ;
				}
				// 憑證序號
				jsonSign.put("serialNumber", serialNumber);

				//憑證內容
				jsonSign.put("x509Certificate","-----BEGIN CERTIFICATE-----\r\n"+Base64.encode(certificate.getEncoded())+"\r\n-----END CERTIFICATE-----");
				
				// The subject DN supplies both the cn and the sdn fields.
				String sdn = certificate.getSubjectDN().getName();

				// The cn is the text after the first "CN=" up to the next comma, or to the end if
				// there is none; "CN=Sample, OU=Dept, C=TW" gives "Sample".
				if(sdn.indexOf("CN=")>-1){
					String cn = sdn.substring(sdn.indexOf("CN=")+"CN=".length());
					//去掉逗號
					if(cn.indexOf(",")>-1){
						cn = cn.substring(0,cn.indexOf(","));
					}
					jsonSign.put("cn", cn);
				}
				// Unlike serialNumber, checkSn uses the serial as Common.get converts it, with
				// "CRL" in front.
				jsonSign.put("checkSn","CRL"+Common.get(certificate.getSerialNumber()));	//憑證序號對照用
				jsonSign.put("sdn", sdn);	//憑證主體名稱
				// Double quotes in the issuer DN are changed to single quotes before it is stored
				// in the JSON.
				jsonSign.put("idn", certificate.getIssuerDN().toString().replaceAll("\"","'"));	// 發卡行
				jsonSign.put("signEmpNo", signEmpNo);	// 簽署經辦

				DocServiceUtil ws = new DocServiceUtil( Window.URL );
				// The XML is sent base64-encoded and jsonSign as JSON text, including the
				// certificate fields just added.
				ReturnObj uploadObj = ws.SaveSiValue(Base64.encode(siXml), jsonSign.toJSONString());

				if(!Common.get(uploadObj.getStatus()).equals("1")){
					// The error is kept in Util.ERROR_MAP under doDeptno followed by doSno, for
					// example "A01" and "123" give "A01123".
					Util.ERROR_MAP.put(doDeptno+doSno, uploadObj.getError());	
					json.put("status",-1);
					json.put("message",uploadObj.getError());	
				}else{
					json.put("status",1);
					Window.SignMap.remove(tagId);
					Window.chtSignFinishMap.remove(tagId);

					cACard.setNowStatus( "SI資訊整理結束" );

					// 找下一個案件是否有簽章
					if( Window.chtSignMap.size() > 0 ){
						//取得下一筆的簽章主檔
						getNextSignMap( json );
						// getNextSignMap writes into this same response object, so its tagId,
						// tagIdXml, message and status replace the current ones; if it fails,
						// status becomes -1 even though this upload succeeded.
						json.put("doNext","Y");
					}else{
						json.put("doNext","N");
					}
					
						// Only the exact value "Y" stores the PIN.
						if( remeber.equals("Y")){
							InitialCode pinCodeTemp = new InitialCode();
					        pinCodeTemp.Init();
							Map<String, String> pinMap = pinCodeTemp.readAll();
							// The lookup key is the current date as yyyyMMdd followed by the card
							// number, and appendData runs only when readAll has no entry under
							// that key.
							String key = Common.getCurrentDate("yyyyMMdd") + cardNo;
					        if( pinMap.get( key ) == null ){
								pinCodeTemp.appendData(cardNo, pinCode);
							}
					}
					
					cACard.setNowStatus("公文文號：" + doDeptno + doSno + "更新SI檔完成" ); 
				}
			
				} catch (Exception e) {
					e.printStackTrace();
					json.put("status",-1);
					json.put("message","CHT0001:" + e.toString());
					logger.debug( "CHT0001:" + e.toString() );
					
					// A failure after parsing clears the shared signing state, so queued jobs are
					// not left half-processed.
					Window.clearChtSignObject();
				}
	
		        }catch( ParseException e ){
		        	// Only malformed JSON ends up here; valid JSON that is not an object throws a
		        	// ClassCastException instead and goes to the generic catch.
		        	json.put("status",-1);
		    		json.put("message","D0001:JSON格式錯誤");
		    		logger.debug( "D0001:JSON格式錯誤" );
		    		
		    		Window.clearChtSignObject();
		        } catch( Exception e ){
		        	json.put("status" , -1 );
					json.put("message" , "不明錯誤" + e.toString() );
					logger.debug( "不明錯誤" + e.toString() );
					
					Window.clearChtSignObject();
				}
			}else if (    "get".equalsIgnoreCase(exchange.getRequestMethod()) ) {
				// Only POST is processed; GET and any other method get an error and clear the
				// signing state.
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
		    // The length is the UTF-8 byte count, not the string length, because the messages hold
		    // non-ASCII text; "非" is one char but three bytes.
		    exchange.sendResponseHeaders(200,returnStr.getBytes(Charset.forName("UTF-8")).length);
		    OutputStream os = exchange.getResponseBody();
		    os.write(returnStr.getBytes(Charset.forName("UTF-8")));
		    os.close();
	    }catch( Exception e ){
		    // If the reply cannot be written, the error is logged and the exchange is closed so
		    // the connection is not left open.
		    logger.error(e.toString());
		    exchange.close();
	    }
	    
	}
	
	/**
	 * Reads the whole file and ends every line, the last included, with "\n"; the finally block
	 * closes the reader on every path.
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
	
	/**
	 * Prepares the next queued job the same way ChtSignTemplateHandler does, writing its results
	 * into the caller's response object nextJson. It fetches the job's XML, refreshes the
	 * reference digests, hashes SignedInfo for the client to sign, and stores the XML and nextJson
	 * under the new tagId. The caller must make sure Window.chtSignMap is not empty.
	 */
	public void getNextSignMap(JSONObject nextJson){
		try{
			JSONObject signStr = Window.chtSignMap.get(0);
			Common.get(signStr.get("doDeptno"));
			Common.get(signStr.get("doSno"));
			
			nextJson.put("signTemp", "N"); //N表示沒有樣板
			
			nextJson.put("doSno", Common.get(signStr.get("doSno")));
			nextJson.put("doDeptno", Common.get(signStr.get("doDeptno")));
			nextJson.put("orgNo", Common.get(signStr.get("orgNo")));
			nextJson.put("version", Common.get(signStr.get("version")));
			nextJson.put("jobNo", Common.get(signStr.get("jobNo")));
			nextJson.put("gbDocflowId", Common.get(signStr.get("gbDocflowId")) );
			
			DocServiceUtil ws = new DocServiceUtil( Window.URL );
			// nextJson is the caller's whole response, so everything already in it, such as value,
			// is serialized into this request as well.
			ReturnObj siValue = ws.GetSiValue(nextJson.toJSONString());
			
			String xml = new String(siValue.getValue());
			String content = xml;
			// The tagId comes from the job's version: version 3 gives "SignId_3".
			String tagId = Common.get(("SignId_" + signStr.get("version")));
			String signatureValue = "";
			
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
					// Only references whose URI contains "#" are recomputed; "#Doc" finds the
					// element whose Id attribute is "Doc".
					if (URI.indexOf("#") > -1){
						//取得該URI XML
						Element URIElement = xmlUtil.findNodeByExpression("//*[@Id='" + URI.replaceAll("#","") + "']");
						
						// createCopy gives a detached deep copy, which is canonicalized and hashed
						// without changing the document.
						Element newElement = URIElement.createCopy();
						
						String URIXml = XmlUtil.xmlCanonicalizer(newElement.asXML());
						
						String digestValue = XmlUtil.getDigestString(URIXml , "SHA-256");
						
						// The digests must be written before SignedInfo is canonicalized, because
						// SignedInfo contains these DigestValue elements.
						xmlUtil.setText(e,"DigestValue",digestValue);
						
						System.out.println("URI="+URI.replaceAll("#","")+"  DigestValue="+digestValue);
					}
				}
			}

			Element signatureInfoElement = xmlUtil.findNodeByExpression( signature , "SignedInfo");
			Element signatureElement = xmlUtil.findNodeByExpression( signature , "SignatureValue");		
					
			System.out.println("=========Signature Init Data Start============");
			signatureValue = XmlUtil.xmlCanonicalizer(signatureInfoElement.asXML());
			System.out.println("修改前:" + signatureValue);
			
			//組出SignedInfo 給API來簽章
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// SHA-256 of the canonical SignedInfo as UTF-8 is 32 bytes, so this base64 string is
			// 44 characters long.
			signatureValue = java.util.Base64.getEncoder().encodeToString(digest.digest( signatureValue.getBytes("UTF-8") ) );
			
			System.out.println("=========Signature Init Data Finish===========");
			
			System.out.println("修改後:" + signatureValue);
			
			content = xmlUtil.getDocument().asXML();
			
			//幫我們組好簽章資訊
			nextJson.put("signTemp", "N"); //N表示沒有樣板
			nextJson.put("status",1);
			nextJson.put("tagId",tagId);
			nextJson.put("tagIdXml",signatureValue);
			nextJson.put("message","簽章資料產生完成");
			nextJson.put("doNext","Y");
			
			// The refreshed XML is stored under tagId for the finish step, and the job is taken
			// off the queue only after all the work above has succeeded.
			Window.SignMap.put(tagId,content);
			Window.chtSignMap.remove(0);//把清單第一筆撤掉
			
			//把紀錄檔MAP也重新put
			Window.chtSignFinishMap.put(tagId,nextJson);
		}catch(Exception e){
			e.printStackTrace();
			// On failure only status changes; the job stays queued if the exception came before
			// the remove call.
			nextJson.put("status",-1);
		}
		
	}
}
