/*
 * Plain data holder for one menu dish, filled by Jackson from server JSON or from the itemList
 * JSON in login.cfg through Util.getItemList. Util.dataOf finds a dish by seqId for "item"
 * commands, and addCommand then takes a JSON snapshot of all its fields.
 */
package com.elrorel.weidian.entity;

/**
 * A dish of the menu. stock -100 means not counted; decimals is the packaging fee of one.
 */
public class ItemEx {
	/**
	 * Util.dataOf compares this with Command.id for "item" commands; Util.updateId rewrites order
	 * ids only, never this one.
	 */
	private String seqId = "";
	/**
	 * Strings start as "", and the mapper fills only keys that are present, so a JSON object
	 * without a key leaves "" rather than null.
	 */
	private String storeId = "";
	private String itemName = "";
	private String englishName = "";//EnglishNameEx的JSON（规格）
	private String categoryId = "";
	private String tagId = "";
	private String unitId = "";
	private String assistCode = "";//编号
	private String acronym = "";//拼写
	private String commentary = "";
	/**
	 * Unit price of the dish; checkTotal sums the price stored on each OrderItemEx line, not this
	 * value.
	 */
	private double price;
	private double stock;
	private double decimals;//餐盒费
	private int discontinued;
	private int cookingTime;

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

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getEnglishName() {
		return englishName;
	}

	public void setEnglishName(String englishName) {
		this.englishName = englishName;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getTagId() {
		return tagId;
	}

	public void setTagId(String tagId) {
		this.tagId = tagId;
	}

	public String getUnitId() {
		return unitId;
	}

	public void setUnitId(String unitId) {
		this.unitId = unitId;
	}

	public String getAssistCode() {
		return assistCode;
	}

	public void setAssistCode(String assistCode) {
		this.assistCode = assistCode;
	}

	public String getAcronym() {
		return acronym;
	}

	public void setAcronym(String acronym) {
		this.acronym = acronym;
	}

	public String getCommentary() {
		return commentary;
	}

	public void setCommentary(String commentary) {
		this.commentary = commentary;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getStock() {
		return stock;
	}

	public void setStock(double stock) {
		this.stock = stock;
	}

	public double getDecimals() {
		return decimals;
	}

	public void setDecimals(double decimals) {
		this.decimals = decimals;
	}

	public int getDiscontinued() {
		return discontinued;
	}

	public void setDiscontinued(int discontinued) {
		this.discontinued = discontinued;
	}

	public int getCookingTime() {
		return cookingTime;
	}

	public void setCookingTime(int cookingTime) {
		this.cookingTime = cookingTime;
	}

}
