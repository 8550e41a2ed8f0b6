/*
 * Holds one category record in seven private fields, each with a plain getter and setter that
 * store any value as given, null strings included. Nothing is checked or derived. The get/set
 * naming lets a bean-style mapper read and write it by property name.
 */
package com.elrorel.weidian.entity;

public class CategoryEx {
	private String seqId;
	private String storeId;
	private String categoryName;
	private String assistCode;
	private String pinyin;//首字母
	/**
	 * Both int fields read 0 until they are set.
	 */
	private int displayOrder;
	private int printRule;
	public String getSeqId() {
		return seqId;
	}

	public void setSeqId(String seqId) {
		this.seqId = seqId;
	}

	public String getStoreId() {
		return storeId;
	}

	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getAssistCode() {
		return assistCode;
	}

	public void setAssistCode(String assistCode) {
		this.assistCode = assistCode;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public int getDisplayOrder() {
		return displayOrder;
	}

	public void setDisplayOrder(int displayOrder) {
		this.displayOrder = displayOrder;
	}

	public int getPrintRule() {
		return printRule;
	}

	public void setPrintRule(int printRule) {
		this.printRule = printRule;
	}

}
