/*
 * Plain data holder for one order, shared through Util.orderList; Util reads its remark JSON,
 * table seq, discount, state and pay time, and rewrites seqId in place when the server assigns a
 * new id.
 */
package com.elrorel.weidian.entity;

/**
 * One order (点菜单) of the store. Strings start as "", numbers at 0; orderState 0 = open, 2 = paid.
 */
public class OrderEx {
	/**
	 * Replaced by Util.updateId when the server answers "updateId#new#old"; order lines and
	 * pending commands are switched along with it.
	 */
	private String seqId = "";
	private String storeId = "";
	private String userId = "";//开单人
	/**
	 * Resolved to a name through Util.tableNameOf; an unknown seq reads as "" there.
	 */
	private String tableName = "";//桌台的seqId，餐号单为""
	/**
	 * Util.getOrderCodeString takes the display code from the remark JSON, not from this field.
	 */
	private String orderCode = "";//结单人
	private String remark = "";//ExRemark的JSON
	private int numberCustomer;//人数
	private int orderState;//0 未结 2 已结
	private int discard;//1 已删除
	private double total;
	/**
	 * Subtracted in checkTotal's realTotal, after moling and before packaging and delivery fees
	 * are added.
	 */
	private double discount;//减免
	private long checkinTime;
	private long checkoutTime;
	/**
	 * checkUnreadOrder counts state-2 orders whose payTime is later than the saved stUnreadTime.
	 */
	private long payTime;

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

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getOrderCode() {
		return orderCode;
	}

	public void setOrderCode(String orderCode) {
		this.orderCode = orderCode;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getNumberCustomer() {
		return numberCustomer;
	}

	public void setNumberCustomer(int numberCustomer) {
		this.numberCustomer = numberCustomer;
	}

	public int getOrderState() {
		return orderState;
	}

	public void setOrderState(int orderState) {
		this.orderState = orderState;
	}

	public int getDiscard() {
		return discard;
	}

	public void setDiscard(int discard) {
		this.discard = discard;
	}

	public double getTotal() {
		return total;
	}

	public void setTotal(double total) {
		this.total = total;
	}

	public double getDiscount() {
		return discount;
	}

	public void setDiscount(double discount) {
		this.discount = discount;
	}

	public long getCheckinTime() {
		return checkinTime;
	}

	public void setCheckinTime(long checkinTime) {
		this.checkinTime = checkinTime;
	}

	public long getCheckoutTime() {
		return checkoutTime;
	}

	public void setCheckoutTime(long checkoutTime) {
		this.checkoutTime = checkoutTime;
	}

	public long getPayTime() {
		return payTime;
	}

	public void setPayTime(long payTime) {
		this.payTime = payTime;
	}

}
