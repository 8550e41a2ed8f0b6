package com.elrorel.weidian.entity;

/**
 * A user (waiter) of the store; userCode 000 is the guest account.
 */
public class UserEx {
	private String seqId = "";
	private String userCode = "";
	private String userName = "";

	public String getSeqId() {
		return seqId;
	}

	public void setSeqId(String seqId) {
		this.seqId = seqId;
	}

	public String getUserCode() {
		return userCode;
	}

	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

}
