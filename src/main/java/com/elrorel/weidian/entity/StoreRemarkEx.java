/*
 * Bean holding two strings, tkey and tsn, each with a plain getter and setter; both read null
 * until set.
 */
package com.elrorel.weidian.entity;

public class StoreRemarkEx {
	private  String tkey;
	private   String tsn;
	
	public String getTsn() {
		return tsn;
	}

	public void setTsn(String tsn) {
		this.tsn = tsn;
	}

	public String getTkey() {
		return tkey;
	}

	public void setTkey(String tkey) {
		this.tkey = tkey;
	}

}
