/*
 * Builds a SOAP envelope by hand with dom4j for each operation, posts it to the endpoint taken
 * from the WSDL address and reads status, value and error from the reply into a ReturnObj. Every
 * public operation goes through call, which catches any exception and answers status "-1" with the
 * message; only uploadFile can throw, while reading the local file.
 */
package com.talrorix.gpki.app;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.rpc.ServiceException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

import com.talrorix.kdSignApp.service.ReturnObj;

/**
 * 公文管理 web service (KdSignAppService) 的 SOAP 1.1 用戶端.
 * Each operation is an element of the service namespace with its arguments arg0, arg1, ...; the
 * answer's return element holds status, value and error. A call that fails answers status "-1".
 */
public class DocServiceUtil {

	public static final String NAMESPACE = "http://service.kdSignApp.talrorix.com/";
	private static final Namespace SOAP = new Namespace("soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
	private static Logger logger = Logger.getLogger(DocServiceUtil.class);

	private final URL endpoint;

	/**
	 * @param wsdlUrl 服務位址 (…/KdSignAppService?wsdl)
	 */
	public DocServiceUtil(String wsdlUrl) throws ServiceException {
		try {
			// Stripping a trailing "?wsdl" gives the address the requests are posted to, so
			// ".../KdSignAppService?wsdl" becomes ".../KdSignAppService"; a malformed address
			// surfaces as ServiceException.
			endpoint = new URL(wsdlUrl.replaceFirst("\\?wsdl$", ""));
		} catch (MalformedURLException e) {
			throw new ServiceException(e);
		}
	}

	public ReturnObj getInfo() {
		return call("getInfo");
	}

	public ReturnObj RegValue(String json) {
		return call("RegValue", json);
	}

	public ReturnObj checkCrl(String json) {
		return call("checkCrl", json);
	}

	public ReturnObj GetSiValue(String json) {
		return call("GetSiValue", json);
	}

	public ReturnObj SaveSiValue(String siXml, String json) {
		return call("SaveSiValue", siXml, json);
	}

	public ReturnObj updateSI(String json) {
		return call("updateSI", json);
	}

	/**
	 * 上傳檔案 (檔名與 Base64 內容)
	 */
	public ReturnObj uploadFile(String kdPackage, File file) throws IOException {
		// The whole file is read into memory and sent as Base64 text in the third argument.
		return call("uploadFile", kdPackage, file.getName(), Base64.encode(Files.readAllBytes(file.toPath())));
	}

	private ReturnObj call(String operation, String... args) {
		try {
			Document request = DocumentHelper.createDocument();
			Element body = request.addElement(new QName("Envelope", SOAP)).addElement(new QName("Body", SOAP));
			// The operation element carries the service namespace under the prefix "ser";
			// arguments go in as unqualified arg0, arg1 in call order.
			Element op = body.addElement(new QName(operation, new Namespace("ser", NAMESPACE)));
			for (int i = 0; i < args.length; i++) {
				// A null argument is sent as an empty element, not omitted.
				op.addElement("arg" + i).setText(Common.get(args[i]));
			}
			HttpURLConnection con = (HttpURLConnection) endpoint.openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setConnectTimeout(10000);
			con.setReadTimeout(60000);
			con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			// SOAP 1.1 expects a SOAPAction header, here sent as an empty quoted string.
			con.setRequestProperty("SOAPAction", "\"\"");
			try (OutputStream out = con.getOutputStream()) {
				out.write(request.asXML().getBytes(StandardCharsets.UTF_8));
			}
			// A fault usually arrives with status 500; reading the error stream lets its body
			// still be parsed for faultstring.
			InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
			Document response;
			try {
				response = DocumentHelper.parseText(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			} finally {
				in.close();
			}
			// The first child of Body is either the operation's response element or a Fault.
			Element answer = (Element) response.getRootElement().element(new QName("Body", SOAP)).elements().get(0);
			Element ret = answer.element("return");
			if (ret == null) {
				// A reply without a return element is treated as a fault: status "-1" and the
				// faultstring as the error.
				return new ReturnObj("-1", "", answer.elementTextTrim("faultstring"));
			}
			return new ReturnObj(ret.elementText("status"), ret.elementText("value"), ret.elementText("error"));
		} catch (Exception e) {
			logger.error("公文管理服務呼叫失敗 " + operation + ": " + e);
			return new ReturnObj("-1", "", "無法連線至公文管理！" + e.getMessage());
		}
	}
}
