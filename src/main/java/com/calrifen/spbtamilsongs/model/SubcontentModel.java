/*
 * Plain holder for a song row's tag, name and detail text. Each field has its own getter and
 * setter, with no checks or defaults.
 */
package com.calrifen.spbtamilsongs.model;

/**
 * One song row of a content file: "tag|name|song|detail...".
 */
public class SubcontentModel {
	private String tag;
	private String name;
	private String detail;

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}
}
