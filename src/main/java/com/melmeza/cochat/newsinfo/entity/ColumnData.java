/*
 * Serializable bean for a column entry with four string fields, APP_ID, APP_SORT, SUBJECT and
 * Name, each with a plain getter and setter and no validation; the no-argument constructor leaves
 * all four null.
 */
package com.melmeza.cochat.newsinfo.entity;

import java.io.Serializable;

/**
 * 栏目
 */
public class ColumnData implements Serializable {
	private String APP_ID;
	private String APP_SORT;
	private String SUBJECT;
	private String Name;

	public ColumnData() {
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getAPP_ID() {
		return APP_ID;
	}

	public void setAPP_ID(String APP_ID) {
		this.APP_ID = APP_ID;
	}

	public String getAPP_SORT() {
		return APP_SORT;
	}

	public void setAPP_SORT(String APP_SORT) {
		this.APP_SORT = APP_SORT;
	}

	public String getSUBJECT() {
		return SUBJECT;
	}

	public void setSUBJECT(String SUBJECT) {
		this.SUBJECT = SUBJECT;
	}
}
