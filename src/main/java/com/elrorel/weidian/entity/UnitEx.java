/*
 * Plain holder of a unit's seqId and name; Util.getUnitList rebuilds the list from the unitList
 * JSON in login.cfg.
 */
package com.elrorel.weidian.entity;

/**
 * A unit of measure of the menu.
 */
public class UnitEx {
	private String seqId = "";
	private String unitName = "";

	public String getSeqId() {
		return seqId;
	}

	public void setSeqId(String seqId) {
		this.seqId = seqId;
	}

	public String getUnitName() {
		return unitName;
	}

	public void setUnitName(String unitName) {
		this.unitName = unitName;
	}

}
