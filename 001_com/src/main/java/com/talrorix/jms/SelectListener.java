/*
 * Mouse listener that, on click, opens the document system's auth page in the default browser. The
 * page gets a token built from Common.getMacAddress and the current timestamp as JSON,
 * DES-encrypted, Base64-encoded, then URL-encoded. The other mouse events do nothing.
 */
package com.talrorix.jms;

import com.talrorix.gpki.app.Common;
import com.talrorix.gpki.app.Window;
import com.talrorix.util.StringEncrypter;
import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import java.awt.Desktop;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import javax.swing.JComponent;

import org.json.simple.JSONObject;

public class SelectListener extends JComponent implements MouseListener {
	public void mouseClicked(MouseEvent ev) { //滑鼠點選
        try {
        	JSONObject jsonParam = new JSONObject();
            jsonParam.put("uid", Common.getMacAddress());
        	jsonParam.put("date", Common.getCurrentDate("yyyyMMddHHmmss"));
        	
        	StringEncrypter des = new StringEncrypter("DES", "DES_KEY_PLACEHOLDER_0000");
        	// The encrypter's output string is turned into bytes with the platform default charset
        	// before Base64 encoding.
        	String token = Base64.encode(des.encrypt(jsonParam.toJSONString()).getBytes());
        	
        	// URL-encoding keeps Base64's '+', '/' and '=' intact in the query string.
        	Desktop.getDesktop().browse(new URI(Window.DOC_URL + "auth.jsp?token=" + URLEncoder.encode(token, "UTF-8")));
        } catch (IOException | URISyntaxException | StringEncrypter.EncryptionException x) {
            System.err.println("Caught: " + x);
        }
	}

	public void mousePressed(MouseEvent ev) { //滑鼠按鍵壓下
		
	}

	public void mouseReleased(MouseEvent ev) { //滑鼠按鍵釋放
		
	}

	public void mouseEntered(MouseEvent ev) { //滑鼠攔停在標籤上方
		
	}

	public void mouseExited(MouseEvent ev) { //滑鼠從標籤上方離開
		
	}
}
