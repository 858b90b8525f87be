/*
 * Immutable holder of one service reply's status, value and error strings, as built by
 * DocServiceUtil.
 */
package com.talrorix.kdSignApp.service;

/**
 * 公文 web service 的回傳值: status "-1" 失敗, "0" 取值成功, "1" 存檔成功
 */
public class ReturnObj {

	private String status;
	private String value;
	private String error;

	public ReturnObj(String status, String value, String error) {
		this.status = status;
		this.value = value;
		this.error = error;
	}

	public String getStatus() {
		return status;
	}

	public String getValue() {
		return value;
	}

	public String getError() {
		return error;
	}
}
