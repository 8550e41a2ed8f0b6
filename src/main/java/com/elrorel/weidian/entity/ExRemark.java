/*
 * Holds order-level extra data: customer and contact fields, a discount string, payment type,
 * rounding and fee amounts, and two parallel sets of payment ids and statuses with some QR-related
 * values. Every field has a plain getter and setter with no logic. Most fields start with a
 * non-null default, so a freshly built object gives empty strings and zeros instead of nulls.
 */
package com.elrorel.weidian.entity;

public class ExRemark {
	/**
	 * guestId has no initializer, unlike the other String fields, so it is the only string that
	 * reads null on a fresh object.
	 */
	private  String guestId;
	public String getGuestId() {
		return guestId;
	}

	public void setGuestId(String guestId) {
		this.guestId = guestId;
	}

	private int point;
	
	public int getPoint() {
		return point;
	}

	public void setPoint(int point) {
		this.point = point;
	}

	//附加费用
	private double canhefei = 0;
	public double getCanhefei() {
		return canhefei;
	}

	public void setCanhefei(double canhefei) {
		this.canhefei = canhefei;
	}

	//付款码支付
	private String sqbPayId2 = "";
	/**
	 * These "2" fields are separate from sqbPayId, sqbId and payStatus below; setting one set
	 * never changes the other.
	 */
	private String sqbId2 = "";
	private String payStatus2 = "";
	/**
	 * qrTotal and qrTime are longs starting at 0, while realTotal and the fee fields are doubles.
	 */
	private long qrTotal = 0;
	private long qrTime = 0;
	private String qrMsg = "";
	private String qrMsg2 = "";

	public String getSqbPayId2() {
		return sqbPayId2;
	}

	public void setSqbPayId2(String sqbPayId2) {
		this.sqbPayId2 = sqbPayId2;
	}

	public String getSqbId2() {
		return sqbId2;
	}

	public void setSqbId2(String sqbId2) {
		this.sqbId2 = sqbId2;
	}

	public String getPayStatus2() {
		return payStatus2;
	}

	public void setPayStatus2(String payStatus2) {
		this.payStatus2 = payStatus2;
	}

	public long getQrTotal() {
		return qrTotal;
	}

	public void setQrTotal(long qrTotal) {
		this.qrTotal = qrTotal;
	}

	public long getQrTime() {
		return qrTime;
	}

	public void setQrTime(long qrTime) {
		this.qrTime = qrTime;
	}

	public String getQrMsg() {
		return qrMsg;
	}

	public void setQrMsg(String qrMsg) {
		this.qrMsg = qrMsg;
	}

	public String getQrMsg2() {
		return qrMsg2;
	}

	public void setQrMsg2(String qrMsg2) {
		this.qrMsg2 = qrMsg2;
	}

	/**
	 * Every String here starts as "", so getters return "" and not null until a setter stores
	 * something else.
	 */
	private String id="";
	private String remark = "";
	private String address = "";
	private String name = "";
	private String phone = "";
	/**
	 * Stored as the String "100" by default, not as a number; OrderPriceMsg keeps its zhekou as a
	 * double, so any conversion happens outside this class.
	 */
	private String zhekou = "100";
	private int  payType = 0;
	private double moling = 0;
	private long time = 0;
	private double realTotal = 0;
	
	
	
	private String orderCode = "";
	private String sqbPayId = "";
	private String sqbId = "";
	private String payStatus = "";
	/**
	 * int and double fields default to 0, so an unset changeMode or deliverFee reads as 0.
	 */
	private int changeMode = 0;
	private double deliverFee = 0;

	
	
	
	
	public int getChangeMode() {
		return changeMode;
	}

	public void setChangeMode(int changeMode) {
		this.changeMode = changeMode;
	}

	public double getDeliverFee() {
		return deliverFee;
	}

	public void setDeliverFee(double deliverFee) {
		this.deliverFee = deliverFee;
	}

	public double getRealTotal() {
		return realTotal;
	}

	public void setRealTotal(double realTotal) {
		this.realTotal = realTotal;
	}

	public String getOrderCode() {
		return orderCode;
	}

	public void setOrderCode(String orderCode) {
		this.orderCode = orderCode;
	}

	public String getSqbPayId() {
		return sqbPayId;
	}

	public void setSqbPayId(String sqbPayId) {
		this.sqbPayId = sqbPayId;
	}

	public String getSqbId() {
		return sqbId;
	}

	public void setSqbId(String sqbId) {
		this.sqbId = sqbId;
	}

	public String getPayStatus() {
		return payStatus;
	}

	public void setPayStatus(String payStatus) {
		this.payStatus = payStatus;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getZhekou() {
		return zhekou;
	}

	public void setZhekou(String zhekou) {
		this.zhekou = zhekou;
	}

	public int getPayType() {
		return payType;
	}

	public void setPayType(int payType) {
		this.payType = payType;
	}

	public double getMoling() {
		return moling;
	}

	public void setMoling(double moling) {
		this.moling = moling;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}





	
}
