package com.elrorel.weidian.entity;

/**
 * A table of the store; 外卖, 自提 and 堂食 are tables by name.
 */
public class TableEx {
	private String seqId = "";
	private String tableName = "";

	public String getSeqId() {
		return seqId;
	}

	public void setSeqId(String seqId) {
		this.seqId = seqId;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

}
