/*
 * Holds the parsed fields of one main-list line. id and desc can only be set here, while tag and
 * name are also read back.
 */
package com.calrifen.spbtamilsongs.model;

/**
 * One line of res/raw/maincontent: "id|tag|name|desc".
 */
public class MainModel {
	private int id;
	private String tag;
	private String name;
	private String desc;

	public void setId(int id) {
		this.id = id;
	}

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

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
