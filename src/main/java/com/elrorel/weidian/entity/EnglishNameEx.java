/*
 * Bean with three properties, guige, guigeType and en, each with a plain getter and setter; en is
 * an int and reads 0 until set.
 */
package com.elrorel.weidian.entity;

public class EnglishNameEx {
	private String guige;
	private String guigeType;
	
	
	public String getGuigeType() {
		return guigeType;
	}

	public void setGuigeType(String guigeType) {
		this.guigeType = guigeType;
	}

	private int en;

	public int getEn() {
		return en;
	}

	public void setEn(int en) {
		this.en = en;
	}

	public String getGuige() {
		return guige;
	}

	public void setGuige(String guige) {
		this.guige = guige;
	}
	
}
