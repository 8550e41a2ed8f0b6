/*
 * Holds one rule record of 11 fields: two ids, a bill footer, a date-change time and several int
 * settings. Each field has a plain getter and setter with no checks. The int fields read 0 and the
 * Strings null until set.
 */
package com.elrorel.weidian.entity;

public class RuleEx {
	
	private String seqId;
	
	/**
	 * Most settings are ints with no range enforced here, so any int value is kept as given.
	 */
	private int requireCustomerNumber;

	private int othersOrder;
	
	private int cookingTime;
	
	private int amountControl;
	
	private int zeroControl;
	
	private String billFooter;
	
	private int payUpfront;
	/**
	 * Kept as a String; nothing here parses or checks its format.
	 */
	private String dateChangeTime;
	
	/**
	 * printMode, like the other int settings, reads 0 until set.
	 */
	private int printMode;
	
	
	public int getPrintMode() {
		return printMode;
	}

	public void setPrintMode(int printMode) {
		this.printMode = printMode;
	}

	public String getDateChangeTime() {
		return dateChangeTime;
	}

	public void setDateChangeTime(String dateChangeTime) {
		this.dateChangeTime = dateChangeTime;
	}

	public int getPayUpfront() {
		return payUpfront;
	}

	public void setPayUpfront(int payUpfront) {
		this.payUpfront = payUpfront;
	}

	public String getBillFooter() {
		return billFooter;
	}

	public void setBillFooter(String billFooter) {
		this.billFooter = billFooter;
	}

	public int getZeroControl() {
		return zeroControl;
	}

	public void setZeroControl(int zeroControl) {
		this.zeroControl = zeroControl;
	}

	public int getAmountControl() {
		return amountControl;
	}

	public void setAmountControl(int amountControl) {
		this.amountControl = amountControl;
	}

	public int getCookingTime() {
		return cookingTime;
	}

	public void setCookingTime(int cookingTime) {
		this.cookingTime = cookingTime;
	}

	/**
	 * Declared among the accessors but it is an ordinary field, like seqId.
	 */
	private String storeId;
	
	

	public String getStoreId() {
		return storeId;
	}

	public String getSeqId() {
		return seqId;
	}

	public void setSeqId(String seqId) {
		this.seqId = seqId;
	}

	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}

	public int getRequireCustomerNumber() {
		return requireCustomerNumber;
	}

	public void setRequireCustomerNumber(int requireCustomerNumber) {
		this.requireCustomerNumber = requireCustomerNumber;
	}

	public int getOthersOrder() {
		return othersOrder;
	}

	public void setOthersOrder(int othersOrder) {
		this.othersOrder = othersOrder;
	}
	
}
