/*
 * Plain data holder for one store category: its sequence id, store id, name, instruction text and
 * display order, each exposed through a getter and setter.
 */
package com.elrorel.weidian.entity;

public class TagEx {

	private String seqId;
	private String storeId;		// ID of restaurant
	private String tagName;		// Category name
	private String instruction;
	/**
	 * Defaults to 0 until set.
	 */
	private int displayOrder;	// order of category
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
	public String getTagName() {
		return tagName;
	}
	public void setTagName(String tagName) {
		this.tagName = tagName;
	}
	public String getInstruction() {
		return instruction;
	}
	public void setInstruction(String instruction) {
		this.instruction = instruction;
	}
	public int getDisplayOrder() {
		return displayOrder;
	}
	public void setDisplayOrder(int displayOrder) {
		this.displayOrder = displayOrder;
	}
}
