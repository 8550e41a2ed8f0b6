/*
 * Bean of 27 settings fields, each with a plain getter and setter and no initializer, so strings
 * read null and numbers read 0 until set. Nothing is validated or derived here. Field names do not
 * match their types: the dateN and numN groups mix String, long, double and int. A caller must use
 * the type each accessor declares.
 */
package com.elrorel.weidian.entity;

public class ExSetting {
	private String yue;
	private String jfgg;
	private String gr;
	private String wr;
	/**
	 * Money-like amounts are doubles and default to 0.0.
	 */
	private double deliverFee;
	private double minDeliver;
	private String date7;
	private String intime;
	private String mjtime;
	private String zktime;
	private double waimaiMin;
	/**
	 * These four are longs and read 0 until set.
	 */
	private long monthDate;
	private long picDate;
	private long printDate;
	private long staticCodeDate;
	/**
	 * The only int besides num1; defaults to 0.
	 */
	private int userAmount;
	/**
	 * Both plain Strings, stored as given.
	 */
	private String payQRCode;
	private String zfbStr;
	/**
	 * The date fields do not share a type: date2 is a long, date4 a double, and date1, date3,
	 * date5, date6 and date7 are Strings.
	 */
	private String date1;
	private long date2;
	private String date3;
	private double date4;
	private String date5;
	private String date6;
	/**
	 * num1 is an int, while num2 and num3 are Strings despite the name.
	 */
	private int num1;
	private String num2;
	private String num3;
	
	
	public String getYue() {
		return yue;
	}

	public void setYue(String yue) {
		this.yue = yue;
	}

	public String getJfgg() {
		return jfgg;
	}

	public void setJfgg(String jfgg) {
		this.jfgg = jfgg;
	}

	public String getGr() {
		return gr;
	}

	public void setGr(String gr) {
		this.gr = gr;
	}

	public String getWr() {
		return wr;
	}

	public void setWr(String wr) {
		this.wr = wr;
	}

	public double getDeliverFee() {
		return deliverFee;
	}

	public void setDeliverFee(double deliverFee) {
		this.deliverFee = deliverFee;
	}

	public double getMinDeliver() {
		return minDeliver;
	}

	public void setMinDeliver(double minDeliver) {
		this.minDeliver = minDeliver;
	}

	public String getDate7() {
		return date7;
	}

	public void setDate7(String date7) {
		this.date7 = date7;
	}

	public String getIntime() {
		return intime;
	}

	public void setIntime(String intime) {
		this.intime = intime;
	}

	public String getZktime() {
		return zktime;
	}

	public void setZktime(String zktime) {
		this.zktime = zktime;
	}

	public String getMjtime() {
		return mjtime;
	}

	public void setMjtime(String mjtime) {
		this.mjtime = mjtime;
	}

	public double getWaimaiMin() {
		return waimaiMin;
	}

	public void setWaimaiMin(double waimaiMin) {
		this.waimaiMin = waimaiMin;
	}

	public long getMonthDate() {
		return monthDate;
	}

	public void setMonthDate(long monthDate) {
		this.monthDate = monthDate;
	}

	public long getPicDate() {
		return picDate;
	}

	public void setPicDate(long picDate) {
		this.picDate = picDate;
	}

	public long getPrintDate() {
		return printDate;
	}

	public void setPrintDate(long printDate) {
		this.printDate = printDate;
	}

	public long getStaticCodeDate() {
		return staticCodeDate;
	}

	public void setStaticCodeDate(long staticCodeDate) {
		this.staticCodeDate = staticCodeDate;
	}

	public int getUserAmount() {
		return userAmount;
	}

	public void setUserAmount(int userAmount) {
		this.userAmount = userAmount;
	}

	public String getPayQRCode() {
		return payQRCode;
	}

	public void setPayQRCode(String payQRCode) {
		this.payQRCode = payQRCode;
	}

	public String getZfbStr() {
		return zfbStr;
	}

	public void setZfbStr(String zfbStr) {
		this.zfbStr = zfbStr;
	}

	public String getDate1() {
		return date1;
	}

	public void setDate1(String date1) {
		this.date1 = date1;
	}

	public long getDate2() {
		return date2;
	}

	public void setDate2(long date2) {
		this.date2 = date2;
	}

	public String getDate3() {
		return date3;
	}

	public void setDate3(String date3) {
		this.date3 = date3;
	}

	public double getDate4() {
		return date4;
	}

	public void setDate4(double date4) {
		this.date4 = date4;
	}

	public String getDate5() {
		return date5;
	}

	public void setDate5(String date5) {
		this.date5 = date5;
	}

	public String getDate6() {
		return date6;
	}

	public void setDate6(String date6) {
		this.date6 = date6;
	}

	public int getNum1() {
		return num1;
	}

	public void setNum1(int num1) {
		this.num1 = num1;
	}

	public String getNum2() {
		return num2;
	}

	public void setNum2(String num2) {
		this.num2 = num2;
	}

	public String getNum3() {
		return num3;
	}

	public void setNum3(String num3) {
		this.num3 = num3;
	}

}
