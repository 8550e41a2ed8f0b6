/*
 * Plain holder of the update info; Util.getAppUpdateInfo passes its JSON to a handler as a string,
 * and keys missing there stay "".
 */
package com.elrorel.weidian.update;

/**
 * The newest version that the server offers.
 */
public class VersionMsg {
	private String code = "";
	private String msg = "";
	private String url = "";

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
