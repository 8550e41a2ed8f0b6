/*
 * Plain data holder for one order line, kept in Util.orderItemList or fetched per order;
 * Util.checkTotal sums price × amount for each line according to its status and cookingTime.
 */
package com.elrorel.weidian.entity;

/**
 * One line of an order. itemStatus: 0 选好, 1 下单, 2 上桌, 3/4 退菜. cookingTime 2 marks a discountable line.
 */
public class OrderItemEx {
	/**
	 * Util.dataOf matches this against Command.id for "orderitem" commands.
	 */
	private String seqId = "";
	/**
	 * Util.updateId switches it to the new order id; checkTotal uses it to pick the local lines of
	 * an order.
	 */
	private String orderId = "";
	private String itemId = "";
	private String itemName = "";
	private String itemRemark = "";
	private String categoryName = "";
	private String unitName = "";
	private int itemStatus;
	/**
	 * Value 2 puts the line's price × amount into the youhui part, where zhekou or manjian
	 * applies; any other value goes to the normal part.
	 */
	private int cookingTime;
	private double price;
	/**
	 * A double, so part portions work: 0.5 × 30 gives 15.
	 */
	private double amount;

	public String getSeqId() {
		return seqId;
	}

	public void setSeqId(String seqId) {
		this.seqId = seqId;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getItemRemark() {
		return itemRemark;
	}

	public void setItemRemark(String itemRemark) {
		this.itemRemark = itemRemark;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getUnitName() {
		return unitName;
	}

	public void setUnitName(String unitName) {
		this.unitName = unitName;
	}

	public int getItemStatus() {
		return itemStatus;
	}

	public void setItemStatus(int itemStatus) {
		this.itemStatus = itemStatus;
	}

	public int getCookingTime() {
		return cookingTime;
	}

	public void setCookingTime(int cookingTime) {
		this.cookingTime = cookingTime;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

}
