/*
 * Plain holder for one store-server notification; Util.sendNoti picks the title from its type,
 * shows tableName as text, and links orderId to OrderActivity when it is set.
 */
package com.elrorel.weidian.entity;

/**
 * A notification of the store server.
 */
public class NfMsg {
	/**
	 * Util.sendNoti casts this to int and uses it as both the notification id and the
	 * PendingIntent request code.
	 */
	private long time;
	private int type;
	private String orderId = "";
	private String storeId = "";
	private String userId = "";
	private String tableName = "";

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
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

}
