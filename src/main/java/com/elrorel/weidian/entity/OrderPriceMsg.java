/*
 * Holds a price breakdown for one order: the order itself, its item list, its ExRemark, and many
 * amounts, including three indexed subtotal groups, discount and rounding values and old and new
 * totals. It has only plain getters and setters, so how the amounts relate to each other is
 * decided by whatever code fills the object. All numbers default to 0, the booleans to false and
 * the objects to null.
 */
package com.elrorel.weidian.entity;

import java.util.ArrayList;

public class OrderPriceMsg {
	/**
	 * Same name as ExRemark's extra-fee field, but this copy must be set separately.
	 */
	private double canhefei;
	private String tableName;
	/**
	 * detailsum0-2, subTotal0-2 and sum0-2 form three parallel groups keyed by the trailing digit.
	 * The sums are ints and the other two are doubles.
	 */
	private double detailsum0;
	private double detailsum1;
	private double detailsum2;
	/**
	 * The getter is isGetManjian, so under bean naming the property is called getManjian.
	 */
	private boolean getManjian;
	private boolean youhuiIsManjian;
	/**
	 * jian and man are plain doubles with no link between them enforced here.
	 */
	private double jian;
	private double man;

	/**
	 * A double here, while ExRemark.zhekou is a String that defaults to "100".
	 */
	private double zhekou;
	private double moling;

	private double deliverFee;
	private double youhuiPartTotal;
	private double totalNoYouhui;
	private double youhuiPartAfterYouhui;
	private double normalPartTotal;
	/**
	 * Both the old and the current totals are kept side by side, and nothing here keeps them in
	 * step.
	 */
	private double oldRealTotal;
	private double oldTotal;
	private double realTotal;
	private double total;
	

	public double getCanhefei() {
		return canhefei;
	}

	public void setCanhefei(double canhefei) {
		this.canhefei = canhefei;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public double getDetailsum0() {
		return detailsum0;
	}

	public void setDetailsum0(double detailsum0) {
		this.detailsum0 = detailsum0;
	}

	public double getDetailsum1() {
		return detailsum1;
	}

	public void setDetailsum1(double detailsum1) {
		this.detailsum1 = detailsum1;
	}

	public double getDetailsum2() {
		return detailsum2;
	}

	public void setDetailsum2(double detailsum2) {
		this.detailsum2 = detailsum2;
	}

	public boolean isGetManjian() {
		return getManjian;
	}

	public void setGetManjian(boolean getManjian) {
		this.getManjian = getManjian;
	}

	public boolean isYouhuiIsManjian() {
		return youhuiIsManjian;
	}

	public void setYouhuiIsManjian(boolean youhuiIsManjian) {
		this.youhuiIsManjian = youhuiIsManjian;
	}

	public double getJian() {
		return jian;
	}

	public void setJian(double jian) {
		this.jian = jian;
	}

	public double getMan() {
		return man;
	}

	public void setMan(double man) {
		this.man = man;
	}

	public double getZhekou() {
		return zhekou;
	}

	public void setZhekou(double zhekou) {
		this.zhekou = zhekou;
	}

	public double getMoling() {
		return moling;
	}

	public void setMoling(double moling) {
		this.moling = moling;
	}

	public double getDeliverFee() {
		return deliverFee;
	}

	public void setDeliverFee(double deliverFee) {
		this.deliverFee = deliverFee;
	}

	public double getNormalPartTotal() {
		return normalPartTotal;
	}

	public void setNormalPartTotal(double normalPartTotal) {
		this.normalPartTotal = normalPartTotal;
	}

	public double getTotalNoYouhui() {
		return totalNoYouhui;
	}

	public void setTotalNoYouhui(double totalNoYouhui) {
		this.totalNoYouhui = totalNoYouhui;
	}

	public double getYouhuiPartAfterYouhui() {
		return youhuiPartAfterYouhui;
	}

	public void setYouhuiPartAfterYouhui(double youhuiPartAfterYouhui) {
		this.youhuiPartAfterYouhui = youhuiPartAfterYouhui;
	}

	public double getYouhuiPartTotal() {
		return youhuiPartTotal;
	}

	public void setYouhuiPartTotal(double youhuiPartTotal) {
		this.youhuiPartTotal = youhuiPartTotal;
	}

	public double getOldRealTotal() {
		return oldRealTotal;
	}

	public void setOldRealTotal(double oldRealTotal) {
		this.oldRealTotal = oldRealTotal;
	}

	public double getOldTotal() {
		return oldTotal;
	}

	public void setOldTotal(double oldTotal) {
		this.oldTotal = oldTotal;
	}

	public double getRealTotal() {
		return realTotal;
	}

	public void setRealTotal(double realTotal) {
		this.realTotal = realTotal;
	}

	public double getTotal() {
		return total;
	}

	public void setTotal(double total) {
		this.total = total;
	}

	/**
	 * Returns the stored list itself, so changes a caller makes to it show up in this object.
	 */
	public ArrayList<OrderItemEx> getOil() {
		return oil;
	}

	public void setOil(ArrayList<OrderItemEx> oil) {
		this.oil = oil;
	}

	public OrderEx getOrder() {
		return order;
	}

	public void setOrder(OrderEx order) {
		this.order = order;
	}

	public ExRemark getRemark() {
		return remark;
	}

	public void setRemark(ExRemark remark) {
		this.remark = remark;
	}

	public double getSubTotal0() {
		return subTotal0;
	}

	public void setSubTotal0(double subTotal0) {
		this.subTotal0 = subTotal0;
	}

	public double getSubTotal1() {
		return subTotal1;
	}

	public void setSubTotal1(double subTotal1) {
		this.subTotal1 = subTotal1;
	}

	public double getSubTotal2() {
		return subTotal2;
	}

	public void setSubTotal2(double subTotal2) {
		this.subTotal2 = subTotal2;
	}

	public int getSum0() {
		return sum0;
	}

	public void setSum0(int sum0) {
		this.sum0 = sum0;
	}

	public int getSum1() {
		return sum1;
	}

	public void setSum1(int sum1) {
		this.sum1 = sum1;
	}

	public int getSum2() {
		return sum2;
	}

	public void setSum2(int sum2) {
		this.sum2 = sum2;
	}

	/**
	 * Declared after their accessors, which Java allows; oil, order and remark are null until set.
	 */
	private ArrayList<OrderItemEx> oil;
	private OrderEx order;
	private ExRemark remark;
	
	private double subTotal0;
	private double subTotal1;
	private double subTotal2;
	
	/**
	 * Counts are ints, unlike the double subtotals above.
	 */
	private int sum0;
	private int sum1;
	private int sum2;

}
